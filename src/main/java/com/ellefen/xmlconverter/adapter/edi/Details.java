/*
 * Captures a dialect's message and syntax descriptors, plus its current segment, once at
 * construction and exposes them through the EDISegmentDetails getters. The descriptor strings are
 * copied into fields, so later changes to the dialect do not show here. Content lookups instead go
 * through the stored segment each time they are called.
 */
package com.ellefen.xmlconverter.adapter.edi;

/// this class is immutable
public class Details implements EDISegmentDetails {

    /**
     * Whatever dialect.current() returned at construction; null when built without a dialect,
     * which makes every content and segment getter return null.
     */
    private Segment m_segment;
    private String m_dialectName;
    private String m_dialectMessageType;
    private String m_dialectSyntaxVersion;
    private String m_dialectSyntaxRelease;
    private String m_dialectMessageVersion;
    private String m_dialectMessageRelease;
    private String m_dialectCodeListVersion;
    private String m_dialectHeaderSegments;
    private String m_dialectControllingAgency;
    private String m_dialectSystemVersion;

    /**
     * A null dialect leaves every field null rather than failing, so callers must expect null from
     * each getter.
     */
    Details(Dialect dialect) {
        this.m_segment = dialect == null ? null : dialect.current();
        this.m_dialectName = dialect == null ? null : dialect.getName();
        this.m_dialectMessageType = dialect == null ? null : dialect.getMessageType();
        this.m_dialectSyntaxVersion = dialect == null ? null : dialect.getSyntaxVersion();
        this.m_dialectSyntaxRelease = dialect == null ? null : dialect.getSyntaxRelease();
        this.m_dialectMessageVersion = dialect == null ? null : dialect.getMessageVersion();
        this.m_dialectMessageRelease = dialect == null ? null : dialect.getMessageRelease();
        this.m_dialectCodeListVersion = dialect == null ? null : dialect.getCodeListVersion();
        this.m_dialectHeaderSegments = dialect == null ? null : dialect.getHeaderSegments();
        this.m_dialectControllingAgency = dialect == null ? null : dialect.getControllingAgency();
        this.m_dialectSystemVersion = dialect == null ? null : dialect.getSystemVersion();
    }

    /**
     * One-, two- and three-index forms delegate to the matching getValueRep1 overload of the
     * stored segment, returning null when there is no segment.
     */
    public String getContentData(int element) {
        String s = null;
        if (m_segment != null) {
            s = m_segment.getValueRep1(element);
        }
        return s;
    }

    public String getContentData(int element, int compnt) {
        String s = null;
        if (m_segment != null) {
            s = m_segment.getValueRep1(element, compnt);
        }
        return s;
    }

    public String getContentData(int element, int compnt, int subcmpt) {
        String s = null;
        if (m_segment != null) {
            s = m_segment.getValueRep1(element, compnt, subcmpt);
        }
        return s;
    }

    /**
     * Unlike the shorter forms, the four-index lookup uses getTokenValue on the segment.
     */
    public String getContentData(int element, int compnt, int subcmpt, int subelem) {
        String s = null;
        if (m_segment != null) {
            s = m_segment.getTokenValue(element, compnt, subcmpt, subelem);
        }
        return s;
    }

    public String getDialect() {
        return m_dialectName;
    }

    public String getSegment() {
        return (m_segment == null) ? null : m_segment.name();
    }

    /**
     * Interface names differ from the dialect's: transaction set is the message type.
     */
    public String getTransactionSet() {
        return m_dialectMessageType;
    }

    /**
     * Syntax level is the dialect's syntax version.
     */
    public String getSyntaxLevel() {
        return m_dialectSyntaxVersion;
    }

    public String getSyntaxRelease() {
        return m_dialectSyntaxRelease;
    }

    public String getMessageVersion() {
        return m_dialectMessageVersion;
    }

    public String getMessageRelease() {
        return m_dialectMessageRelease;
    }

    public String getCodeListVersion() {
        return m_dialectCodeListVersion;
    }

    /**
     * Header version is the dialect's header segments string.
     */
    public String getHeaderVersion() {
        return m_dialectHeaderSegments;
    }

    public String getControllingAgency() {
        return m_dialectControllingAgency;
    }

    public String getSystemVersion() {
        return m_dialectSystemVersion;
    }
}
