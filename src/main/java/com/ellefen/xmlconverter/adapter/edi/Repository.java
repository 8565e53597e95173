/*
 * Loads and caches lookup tables and extender definitions for the EDI adapter. Versioned tables
 * come from one of four PdsFile repositories, chosen by the first letter of the table name, and
 * each repository has its own name-to-table map. Custom tables are read as ".properties" files
 * from the CustomEDI folder under the bin directory. Extenders are built from a StreamSource, or
 * from a name resolved against that folder, and are cached by canonical name in soft references;
 * extenders from local files are checked against the file's last-modified time. All caches are
 * static and shared.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterResolver;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.PdsFile;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import javax.xml.transform.stream.StreamSource;

public class Repository
{
   /**
    * Indexes into m_pdsName, m_pdsFiles and m_mapReference, so the three arrays must keep the same
    * order.
    */
   private static final int EDIFACT_ENTRY = 0;
   private static final int HL7_ENTRY = 1;
   private static final int IATA_ENTRY = 2;
   private static final int X12_ENTRY = 3;

   /**
    * Names passed to the PdsFile constructor; the two arrays below are sized from this one, so
    * entry i here pairs with entry i there.
    */
   private static String[] m_pdsName = {"EDIFACT", "HL7", "IATA", "X12"};
   private static PdsFile[] m_pdsFiles = new PdsFile[m_pdsName.length];
   private static HashMap[] m_mapReference = new HashMap[m_pdsName.length];
   /**
    * Incremented whenever a soft reference in the versioned-table cache or the extender cache is
    * found cleared; nothing here resets it.
    */
   public static long m_softFailCount = 0;

   /**
    * Opens each repository on first use and keeps it for the life of the process; its only caller
    * is synchronized, so two threads cannot both create one.
    */
   private static PdsFile getPds(int entry) throws IOException
   {
      if (m_pdsFiles[entry] == null)
         m_pdsFiles[entry] = new PdsFile(m_pdsName[entry]);
      return m_pdsFiles[entry];
   }

   /**
    * Each map value is either NO_TABLE_MARKER for a known miss or a SoftReference to a loaded Bag.
    */
   private static HashMap getMap(int entry)
   {
      HashMap map;
      if (m_mapReference[entry] != null && (map = m_mapReference[entry]) != null)
         return map;
      map = new HashMap();
      m_mapReference[entry] = map;
      return map;
   }

   /**
    * Custom tables keyed by name, holding the Bag strongly or NO_TABLE_MARKER; getCustomTable
    * creates the map on first use.
    */
   private static HashMap m_mapCustom = null;

   /**
    * Misses are cached as NO_TABLE_MARKER. Hits are held by SoftReference so memory pressure can
    * drop them, and a dropped table is counted in m_softFailCount and reloaded. The name must be
    * non-empty; one starting with none of the letters below has no repository and gives null.
    */
   static synchronized Bag getVersionedTable(String name) throws IOException
   {
      PdsFile pds = null;
      HashMap map = null;
      // the first character of the table name selects the repository
      switch (name.charAt(0))
      {
      // Names starting with 'C' or 'I' share the IATA repository and map, just as 'E', 'G', 'N'
      // and 'T' below all share EDIFACT.
      case 'C':
      case 'I':
         pds = getPds(IATA_ENTRY);
         map = getMap(IATA_ENTRY);
         break;
      case 'X':
         pds = getPds(X12_ENTRY);
         map = getMap(X12_ENTRY);
         break;
      case 'H':
         pds = getPds(HL7_ENTRY);
         map = getMap(HL7_ENTRY);
         break;

      case 'E':
      case 'G':
      case 'N':
      case 'T':
         pds = getPds(EDIFACT_ENTRY);
         map = getMap(EDIFACT_ENTRY);
         break;

      default:
         return null;
      }
      Bag bag = null;
      Object obj = map.get(name);
      if (obj == Dialect.NO_TABLE_MARKER)
         return null;
      // A cleared reference leaves bag null, so the table is read again from the repository and
      // re-cached below.
      if (obj instanceof SoftReference)
      {
         bag = (Bag) ((SoftReference) obj).get();
         if (bag == null)
            m_softFailCount++;
      }
      if (bag != null)
         return (bag);
      int index = pds.getPdsIndex(name);
      // Recording the miss lets later calls for the same name skip the repository lookup.
      if (index < 0)
      {
         map.put(name, Dialect.NO_TABLE_MARKER);
         return null;
      }

      // A binary entry becomes a one-entry Bag whose key "$MD" holds the parsed MessageDefinition.
      // A text entry is loaded into a Bag sized from the repository's entry count.
      if (pds.isBinaryData(index))
      {
         bag = new Bag(1);
         bag.put("$MD", new MessageDefinition(pds.getBinaryData(index)));
      }
      else
      {
         InputStream iStr = null;
         try
         {
            iStr = pds.getInputStream(index);
            int entryCount = pds.getEntryCount(index);
            bag = new Bag(entryCount);
            bag.load(iStr);
         }
         finally
         {
            // If load throws, the stream is still closed and nothing is cached, so the next call
            // tries again.
            if (iStr != null)
               iStr.close();
         }
      }

      map.put(name, new SoftReference(bag));
      return (bag);
   }

   /**
    * Custom tables are held strongly, so they stay cached for the life of the process. For
    * example, name "ORDERS" reads "ORDERS.properties". A miss is cached, so a file that appears
    * later is not seen by this method.
    */
   static synchronized Bag getCustomTable(String name) throws IOException
   {
      if (m_mapCustom == null)
         m_mapCustom = new HashMap();
      Bag bag = null;
      Object obj = m_mapCustom.get(name);
      if (obj == Dialect.NO_TABLE_MARKER)
         return null;
      if (obj != null)
         return (Bag) obj;

      InputStream iStr = getCustomStream(name + ".properties", false);
      if (iStr == null)
      {
         m_mapCustom.put(name, Dialect.NO_TABLE_MARKER);
         return null;
      }

      bag = new Bag();
      try
      {
         bag.load(iStr);
      }
      finally
      {
         iStr.close();
      }
      m_mapCustom.put(name, bag);
      return bag;
   }

   /**
    * Only FileNotFoundException is turned into null, and only when errorIfNotFound is false; other
    * IOExceptions propagate.
    */
   static InputStream getCustomStream(String fileName, boolean errorIfNotFound) throws IOException
   {
      ConverterResolver resolver = FileHelpers.getStaticResolver();
      String baseUrl = "file:///" + FileHelpers.getBinDir() + "/CustomEDI/";
      InputStream result = null;
      try
      {
         result = resolver.createInputStream(fileName, baseUrl);
      }
      catch (FileNotFoundException e)
      {
         if (errorIfNotFound)
            throw e;
         return null;
      }
      return result;
   }

   /**
    * The cache is tried first by system ID. A supplied stream or reader is parsed and cached under
    * the system ID, if there is one. A source with only a system ID is loaded by name. A source
    * with none of these raises ConverterException.
    */
   static Extender getExtender(StreamSource streamSource) throws IOException
   {
      if (streamSource.getSystemId() != null)
      {
         Extender cached = getCachedExtender(streamSource.getSystemId());
         if (cached != null)
            return cached;
      }        
      if (streamSource.getInputStream() != null || streamSource.getReader() != null)
      {
         Extender extender = Extender.createExtender(streamSource);
         if (streamSource.getSystemId() != null)
            putCachedExtender(streamSource.getSystemId(), extender);
         return extender;
      }
      else if (streamSource.getSystemId() != null)
      {
         // Passing true makes a missing file surface as FileNotFoundException instead of null.
         return getExtender(streamSource.getSystemId(), true);
      }
      else
      {
         throw new ConverterException(Translate.format("edi.extender.emptySS"));
      }
   }
   
   private static Extender getCachedExtender(String systemUrl)
   {
      // A different location/URL, but the same
      // actual file could try to use the same file.
      // To avoid this, we canonify the file, and
      // then check the file date.
      StUrl url;
      // Any IOException while resolving the URL or its canonical path is treated as a cache miss.
      try
      {
         url = StUrl.newInstance(systemUrl, "file:///" + FileHelpers.getBinDir() + "/CustomEDI/");
         String localFilePath = url.getLocalFilePath();
         if (localFilePath != null)
         {
            File file = new File(localFilePath);
            return getCachedExtender(file, file.getCanonicalPath());         
         }
         else
         {   
            String canonical = url.getCanonical();
            return getCachedExtender(null, canonical);         
         }
      }
      catch (IOException e)
      {
      }
      return null;
   }

   private static void putCachedExtender(String systemUrl, Extender extender) throws IOException
   {
      StUrl url;
      // A failure here only skips caching; the caller still returns the extender it built.
      try
      {
         url = StUrl.newInstance(systemUrl, "file:///" + FileHelpers.getBinDir() + "/CustomEDI/");
         String localFilePath = url.getLocalFilePath();
         if (localFilePath != null)
         {
            File file = new File(localFilePath);
            putCachedExtender(file, file.getCanonicalPath(), extender);         
         }
         else
         {   
            String canonical = url.getCanonical();
            putCachedExtender(null, canonical, extender);         
         }
      }
      catch (IOException e)
      {
      } 
   }

   
   static Extender getExtender(String name, boolean errorIfNotFound) throws IOException
   {
      InputStream iStr = null;
      try
      {
         // A local file is keyed by its canonical path and checked for staleness. Any other URL is
         // keyed by its canonical form and opened through the resolver with no base.
         StUrl url = StUrl.newInstance(name, "file:///" + FileHelpers.getBinDir() + "/CustomEDI/");
         String localFilePath = url.getLocalFilePath();
         String canonical = url.getCanonical();
         if (localFilePath != null)
         {
            File file = new File(localFilePath);
            String fileName = file.getCanonicalPath();
            Extender cached = getCachedExtender(file, fileName);
            if (cached != null)
               return cached;
            // The stream opened here is closed in the finally block, whether createExtender
            // returns or throws.
            iStr = new FileInputStream(file);
            Extender extension = Extender.createExtender(canonical, iStr);
            putCachedExtender(file, fileName, extension);
            return extension;
         }
         else
         {
            Extender cached = getCachedExtender(null, canonical);         
            if (cached != null)
               return cached;
         
            ConverterResolver resolver = FileHelpers.getStaticResolver();
            iStr = resolver.createInputStream(canonical, null);
            Extender extension = Extender.createExtender(canonical, iStr);
            putCachedExtender(null, canonical, extension);
            return extension;
            
         }
         
      }
      catch (FileNotFoundException e)
      {
         // Other IOExceptions, including those from parsing, propagate to the caller.
         if (errorIfNotFound)
            throw e;
         return null;
      }
      finally
      {
         if (iStr != null)
            iStr.close();
      }
   }
   
   /**
    * Pairs an extender with the file's lastModified value at load time, or 0 when there is no
    * local file.
    */
   private static class CachedExtender
   {
      public long m_stamp;
      public Extender m_extender;
      
      public CachedExtender(long stamp, Extender extender)
      {
         m_stamp = stamp;
         m_extender = extender;
      }     
      
   }
   private static HashMap s_extensionCache = null;
   
   /**
    * Returns null when the entry is absent, collected, or stale. For example, an entry stamped
    * 1000 for a file now modified at 2000 gives null, so the caller reloads it and overwrites the
    * entry. The map is created here on first lookup.
    */
   private static synchronized Extender getCachedExtender(File file, String fileName)
   {
      if (s_extensionCache == null)
         s_extensionCache = new HashMap();
      Object obj = s_extensionCache.get(fileName);
      CachedExtender result = null;
      if (obj != null)
      {
         result = (CachedExtender) ((SoftReference)obj).get();
         if (result == null)
            m_softFailCount++;
      }
         
      if (result == null)
         return null;
      
      if (file != null)
      {
         long timestamp = file.lastModified();
         if (result.m_stamp != timestamp)
            return null;
      }
      return result.m_extender;
         
   }
   
   /**
    * Overwrites any earlier entry for the same name. Entries with no file get stamp 0, and their
    * staleness is never checked.
    */
   private static synchronized void putCachedExtender(File file, String fileName, Extender extender)
   {
      long timestamp = file != null ? file.lastModified() : 0; 
      CachedExtender cached = new CachedExtender(timestamp, extender);
      s_extensionCache.put(fileName, new SoftReference(cached));
   }

}
