/*
 * Resolves prefixes and namespace URIs for at most one bound prefix and URI pair, plus the fixed
 * xml and xmlns bindings from XMLConstants. setNamespace stores the pair, and setInNamespaceScope
 * decides whether it counts. getNamespaceURI, getPrefix, getPrefixes and getNamespaceCount check
 * the pair first, and only while the flag is true. Otherwise they fall back to the fixed bindings.
 * The fields are plain mutable state, so answers change whenever a caller toggles the scope or
 * replaces the pair.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

class SimpleNamespaceContext implements  NamespaceContext 
{
    protected String m_namespace = ""; //$NON-NLS-1$
    protected String m_prefix = ""; //$NON-NLS-1$
    protected boolean m_inNamespaceScope = false;

    void setInNamespaceScope(boolean val) {
       m_inNamespaceScope = val;
    }
    /**
     * Setting the pair does not put it in scope; callers must also call setInNamespaceScope(true)
     * before the lookups see it.
     */
    void setNamespace(String prefix, String namespaceURI) {
       m_prefix = prefix;
       m_namespace = namespaceURI;
       
    }
    public String getNamespaceURI(String prefix) 
    {
       if (prefix == null)
           throw new IllegalArgumentException(Translate.format("io.stax!3")); //$NON-NLS-1$
       // The bound pair is checked before the fixed bindings, so it shadows them if it reuses the
       // xml or xmlns prefix.
       if (m_inNamespaceScope && m_prefix.equals(prefix))
          return m_namespace;
       if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
          return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
       }
       else if (prefix.equals(XMLConstants.XML_NS_PREFIX) ) {
          return XMLConstants.XML_NS_URI;
       }
       // An unknown prefix yields NULL_NS_URI, not null, matching the NamespaceContext contract
       // for unbound prefixes.
       return XMLConstants.NULL_NS_URI;
    }

    public String getPrefix(String namespaceURI) 
    {
       if (namespaceURI == null)
           throw new IllegalArgumentException(Translate.format("io.stax!4")); //$NON-NLS-1$
       if (m_inNamespaceScope && m_namespace.equals(namespaceURI) )
          return m_prefix;
       
       // Simple implementation since we only support a single namespace in scope.
       if (namespaceURI.equals(XMLConstants.XML_NS_URI)) 
           return XMLConstants.XML_NS_PREFIX;
       if (namespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) 
           return XMLConstants.XMLNS_ATTRIBUTE;
       
       // Unlike getNamespaceURI, an unbound URI yields null here.
       return null;
    }

    public Iterator getPrefixes(String namespaceURI)
    {
       // An empty URI is rejected here, although getPrefix accepts it and searches normally.
       if (namespaceURI == null || namespaceURI.length() == 0) 
           throw new IllegalArgumentException(Translate.format("convImpl.getPrefixes")); //$NON-NLS-1$
       return new SimpleIterator(namespaceURI); 
    }

    /**
     * Yields at most one prefix, chosen when the iterator is built, so a later setNamespace does
     * not affect an iterator already handed out.
     */
    private class SimpleIterator implements Iterator {
       private String m_boundPrefix; 
       public SimpleIterator( String namespaceURI ) {
           if (m_inNamespaceScope && m_namespace.equals(namespaceURI)) {
               m_boundPrefix = m_prefix;
           }
           else if (namespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
               m_boundPrefix = XMLConstants.XMLNS_ATTRIBUTE;
           }
           else if (namespaceURI.equals(XMLConstants.XML_NS_URI)) {
               m_boundPrefix = XMLConstants.XML_NS_PREFIX;
           }
       }
       public boolean hasNext() {
           return m_boundPrefix != null;
       }
       public Object next() {
          String prefix = m_boundPrefix;
          // Clearing the prefix makes hasNext false after one element, and a further next()
          // returns null instead of throwing.
          m_boundPrefix = null;
          return prefix;
       }
       public void remove() {
       }
    }
    
    int getNamespaceCount() {
        // A pair whose URI is empty counts as no declaration, even while in scope.
        if (m_inNamespaceScope && m_namespace.length() > 0) {
            return 1;
        }
        else {
            return 0;
        }
    }
 }
