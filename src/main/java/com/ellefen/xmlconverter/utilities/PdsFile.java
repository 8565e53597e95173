package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.exception.PdsSearchException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A dictionary repository: one UTF-8 text file made of sections. A line "[NAME]" starts the
 * member NAME (e.g. "ESB-D96A" or "EGB-D96A-ORDERS"); its body, up to the next such line, is
 * java.util.Properties text. The file "&lt;name&gt;.pds" is looked up in the bin directory first,
 * then as the class path resource com/ellefen/xmlconverter/pds/&lt;name&gt;.pds. Members are all
 * text, so none is binary.
 */
public class PdsFile {
    private static final String RESOURCE_FOLDER = "com/ellefen/xmlconverter/pds/";

    /** member bodies as UTF-8 bytes, in file order */
    private List m_bodies = new ArrayList();
    /** number of entry lines of each member */
    private List m_counts = new ArrayList();
    /** member name to index; a name that comes again continues its member */
    private HashMap m_index = new HashMap();

    public PdsFile(String name) throws IOException {
        List searchList = new ArrayList();
        InputStream in = null;
        String binDir = FileHelpers.getBinDir();
        if (binDir != null) {
            File file = new File(binDir, name + ".pds");
            searchList.add(file.getPath());
            if (file.isFile()) {
                in = new FileInputStream(file);
            }
        }
        if (in == null) {
            String resource = RESOURCE_FOLDER + name + ".pds";
            searchList.add(resource);
            ClassLoader loader = PdsFile.class.getClassLoader();
            in = (loader != null) ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
        }
        if (in == null) {
            throw new PdsSearchException(Translate.format("pdsFile.search", name), searchList);
        }
        try {
            parse(new String(FileHelpers.bufferStream(in), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    /** Splits the text into members at the "[NAME]" lines. */
    private void parse(String text) {
        String member = null;
        StrBuilder body = new StrBuilder();
        int count = 0;
        int start = 0;
        // A byte order mark at the start is not part of the first line.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            start = 1;
        }
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            String trimmed = line.trim();
            if (trimmed.length() > 2 && trimmed.charAt(0) == '[' && trimmed.charAt(trimmed.length() - 1) == ']') {
                addMember(member, body, count);
                member = trimmed.substring(1, trimmed.length() - 1).trim();
                body.setLength(0);
                count = 0;
                continue;
            }
            if (member == null) {
                continue;
            }
            body.append(line).append('\n');
            if (trimmed.length() > 0 && trimmed.charAt(0) != '#' && trimmed.charAt(0) != '!') {
                count++;
            }
        }
        addMember(member, body, count);
    }

    /**
     * A member whose name came before is joined to the earlier body, so that on equal keys the
     * later entry wins when the body is loaded.
     */
    private void addMember(String member, StrBuilder body, int count) {
        if (member == null) {
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        Integer index = (Integer) m_index.get(member);
        if (index == null) {
            m_index.put(member, Integer.valueOf(m_bodies.size()));
            m_bodies.add(bytes);
            m_counts.add(Integer.valueOf(count));
            return;
        }
        int i = index.intValue();
        byte[] earlier = (byte[]) m_bodies.get(i);
        byte[] joined = new byte[earlier.length + bytes.length];
        System.arraycopy(earlier, 0, joined, 0, earlier.length);
        System.arraycopy(bytes, 0, joined, earlier.length, bytes.length);
        m_bodies.set(i, joined);
        m_counts.set(i, Integer.valueOf(((Integer) m_counts.get(i)).intValue() + count));
    }

    /** @return the index of the member, -1 when the repository has none of that name */
    public int getPdsIndex(String member) {
        Integer index = (Integer) m_index.get(member);
        return index == null ? -1 : index.intValue();
    }

    /** Members are text. */
    public boolean isBinaryData(int index) {
        return false;
    }

    /** @return the member's body as UTF-8 bytes */
    public byte[] getBinaryData(int index) {
        return ((byte[]) m_bodies.get(index)).clone();
    }

    /** @return the member's body (Properties text, UTF-8) */
    public InputStream getInputStream(int index) {
        return new ByteArrayInputStream((byte[]) m_bodies.get(index));
    }

    /** @return the number of entry lines of the member (a sizing hint) */
    public int getEntryCount(int index) {
        return ((Integer) m_counts.get(index)).intValue();
    }
}
