/*
 * Finds a named entry inside a zip archive and leaves the shared random-access reader positioned
 * at the first byte of that entry's stored data. The constructor reads the
 * end-of-central-directory record, which yields the start of the central directory.
 * seekToExistingEntry then walks the central file headers until one matches by name, and follows
 * that header's offset to the local header, skipping the local name and extra fields. All three
 * record helpers share m_ramac and its file position, so each read depends on the seek made just
 * before it. After a successful seek, callers read the entry bytes through getRamac.
 */
package com.ellefen.xmlconverter.utilities;

import java.io.File;
import java.io.IOException;

public class ZipFile {

    File m_jarFile;
    PdsFile.RandomAccess m_ramac;

    CenEndRec m_endRec = new CenEndRec();
    CenFileHeader m_fileHdr = new CenFileHeader();
    LocalHdr m_localHdr = new LocalHdr();


    /**
     * Reads the end record at construction, so a file without one fails here with an IOException,
     * after the file is closed again.
     */
    public ZipFile(File jarfile) throws IOException {
        m_jarFile = jarfile;
        m_ramac = new PdsFile.FileRandomAccess(m_jarFile);
        try {
            m_endRec.load();
        } catch (IOException e) {
            close();
            throw e;
        }
    }
	public PdsFile.RandomAccess getRamac() { return m_ramac; }

    public void close() {
        try {
            if (m_ramac != null) {m_ramac.close();}
        } catch (Exception ignore) {
        }
        m_ramac = null;
    }

    public boolean seekToExistingEntry(String name) throws IOException {
        if (!m_fileHdr.findpds(name)) {
            throw new IOException(Translate.format("pdsFile.notFound", name, m_jarFile.getPath()));
        }
        // A false result means no local header signature was found at the recorded offset. A true
        // result leaves m_ramac at the start of the entry data.
        return m_localHdr.seekToData(m_fileHdr.getOffset());
    }

    /**
     * Little-endian 16-bit read: bytes 0x34, 0x12 give 0x1234. Masking each byte with 0xff stops
     * sign extension of negative bytes.
     */
    private static int get2(byte[] buff, int offset) {
        return (0x00ff & buff[offset])       | (0x00ff & buff[offset+1])<<8;
    }
    
    /**
     * The top byte lands in the sign bit, so unsigned values of 2^31 or more come out negative.
     */
    private static int get4(byte[] buff, int offset) {
        return (0x00ff & buff[offset])       | (0x00ff & buff[offset+1])<<8
            | (0x00ff & buff[offset+2])<<16 | (0x00ff & buff[offset+3])<<24;
    }
    /**
     * Java evaluates operands left to right, so the first byte read becomes the lowest-order byte.
     */
    private static int readZip4(PdsFile.RandomAccess ramac) throws IOException {
    	return     ramac.readUnsignedByte()        | ramac.readUnsignedByte()  <<8
            | ramac.readUnsignedByte() <<16 | ramac.readUnsignedByte() <<24;
    }

    /**
     * The magic is compared byte by byte in little-endian order, matching the byte layout that
     * get4 decodes.
     */
    private boolean isMagic(byte[] buf, int offset, int magic) {
    	return buf[offset  ] == (byte)(   magic & 0xff)
    	    && buf[offset+1] == (byte)(0xff & magic >> 8)
    	    && buf[offset+2] == (byte)(0xff & magic >> 16)
    	    && buf[offset+3] == (byte)(0xff & magic >> 24);
    }

    private static int CEN_ENDREC_LENGTH = 22;
    private static int CEN_SEARCH_FRAME = 0x1f40;
    private static int CEN_ENDREC_MAGIC = 0x06054b50;
    private class CenEndRec {
        int m_magic, m_diskNum, m_diskStrt,
            m_numEntries, m_totEntries,
            m_size, m_offset, m_commentLen;
        long m_seek = -1;
        long m_filelength, m_cenStart;
        long getFirstCen() { return m_cenStart; }

        void load() throws IOException {
            m_seek = -1;
            m_filelength = m_ramac.length();
            // The search is limited to the last 0x1f40 (8000) bytes. A 100-byte file is read
            // whole, with frameSize 100 and offset 0.
            int frameSize = (int)Math.min(m_filelength,CEN_SEARCH_FRAME);
            byte[] buf = new byte[frameSize];
            long offset = m_filelength - frameSize;
            m_ramac.seek(offset);
            m_ramac.readFully(buf);

            // scan backwards from the end of the file for the end-of-central-directory record
            int idx = frameSize - CEN_ENDREC_LENGTH;
            // The scan starts at frameSize - 22, the last position where a complete 22-byte record
            // still fits in the buffer.
            while (idx >= 0 && ! isMagic(buf,idx,CEN_ENDREC_MAGIC)) {idx--;}
            if (idx < 0) {
                throw new IOException(Translate.format("pdsFile.zipEndRec", m_jarFile.getPath()));
            }

            m_seek = offset + idx;
            m_numEntries = get2(buf,idx+8);
            m_totEntries = get2(buf,idx+10);
            m_size      = get4(buf,idx+12);
            m_offset    = get4(buf,idx+16);
            m_commentLen =get2(buf,idx+20);
            // The directory is taken to end right where the end record begins, so its start is the
            // end record's position minus the directory size.
            m_cenStart   = m_seek - m_size;
        }
    } // class CenEndRec

    /**
     * The buffer holds the record after its 4-byte signature, so each field offset used below is 4
     * less than its offset in the record.
     */
    private static int CEN_FILE_LEN = 46 - 4;
    private static int CEN_FILE_MAGIC = 0x02014b50;
    private class CenFileHeader {
        byte[] m_buffer = new byte[CEN_FILE_LEN];
        String m_name;
        int m_magic, m_vers, m_versext,
            m_flag, m_compressMthd, m_time, m_date,
            m_crc, m_szCompressed, m_szUncompressed, 
            m_nameLen, m_extraLen, m_commentLen,
            m_diskStart, m_intAttr, m_extAttr, m_offset;

        /**
         * Returns -1 when no header signature is found, which ends the directory walk; 0 when the
         * name differs; 1 on a match. Only a match fills the size, method and offset fields.
         */
        int load(long offset, String name) throws IOException {
            m_ramac.seek(offset);
            if (readZip4(m_ramac) != CEN_FILE_MAGIC) {return -1;}

            m_ramac.readFully(m_buffer);

            m_nameLen  =                  get2(m_buffer, 24);
            m_extraLen =                  get2(m_buffer, 26);
            m_commentLen =                get2(m_buffer, 28);

            // verify the file name...
            if (m_nameLen != name.length()) {return 0;}
            for (int idx=0; idx<m_nameLen; idx++) {
                // Each stored name byte is compared as a char against the requested name.
                if (((char)m_ramac.read()) != name.charAt(idx)) {return 0;}
            }
            // we have the right name..
            m_name = name;
            
            m_compressMthd = get2(m_buffer, 6);
            m_szCompressed = get4(m_buffer, 16);
            m_szUncompressed = get4(m_buffer, 20);
            m_offset = get4(m_buffer, 38) ;
            
            return 1;
        }
        public long getOffset() {
	        return m_offset; 
        }
        
        int getLength() {
            // Gives the full header size used to step to the next header. For example, a 10-byte
            // name with no extra field or comment gives 4+42+10 = 56.
            return 4+CEN_FILE_LEN + m_nameLen + m_extraLen + m_commentLen;
        }

        boolean findpds(String name) throws IOException {
            long first = m_endRec.getFirstCen();
            for (int rc = load(first,name);rc >= 0;rc = load(first,name)) {
                if (rc > 0) {
                    // Only stored entries, with method 0, are accepted, because the caller reads
                    // the data bytes directly.
                    if (m_compressMthd != 0) {
                        throw new IOException(Translate.format("pdsFile.zippedPdsIsCompressed", m_jarFile.getPath(), m_name));
                    }
                    return true;
                }
                first += getLength();
            }
            return false;
        }
    } // class CenFileHeader

    private static int LOCAL_HDR_LEN = 30 - 4;
    private static int LOCAL_HDR_MAGIC = 0x04034b50;
    private class LocalHdr {
        byte[] m_buffer = new byte[LOCAL_HDR_LEN];
        int m_version, m_flag, m_compression,
            m_modtime, m_moddate, m_crc,
            m_szCompressed, m_szUncompress,
            m_namelen, m_extralen;

        boolean seekToData(long offset) throws IOException {
            m_ramac.seek(offset);
            if (readZip4(m_ramac) != LOCAL_HDR_MAGIC) {return false;}
 
            m_ramac.readFully(m_buffer);

            m_namelen      = get2(m_buffer, 22);
            m_extralen     = get2(m_buffer, 24);
            // Uses the local header's own name and extra lengths. For example, offset 100 with an
            // 8-byte name and 4 extra bytes gives 100+26+4+8+4 = 142.
            long dataoffset = offset + LOCAL_HDR_LEN + 4 + m_namelen + m_extralen;
            m_ramac.seek(dataoffset);
            return true;
        }
    }
}
