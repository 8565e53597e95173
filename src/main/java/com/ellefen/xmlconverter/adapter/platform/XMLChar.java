package com.ellefen.xmlconverter.adapter.platform;

/**
 * The character classes of XML 1.0 (fifth edition): characters allowed in a document, and those
 * that may start or continue a name without a colon (NCName).
 */
public class XMLChar
{
    /**
     * True for a character allowed in an XML document.
     */
    public static boolean isValid(int c)
    {
        return c == 0x9 || c == 0xA || c == 0xD
            || c >= 0x20 && c <= 0xD7FF
            || c >= 0xE000 && c <= 0xFFFD
            || c >= 0x10000 && c <= 0x10FFFF;
    }

    /**
     * True for a character that may start an NCName.
     */
    public static boolean isNCNameStart(int c)
    {
        return c >= 'A' && c <= 'Z' || c == '_' || c >= 'a' && c <= 'z'
            || c >= 0xC0 && c <= 0xD6 || c >= 0xD8 && c <= 0xF6 || c >= 0xF8 && c <= 0x2FF
            || c >= 0x370 && c <= 0x37D || c >= 0x37F && c <= 0x1FFF || c >= 0x200C && c <= 0x200D
            || c >= 0x2070 && c <= 0x218F || c >= 0x2C00 && c <= 0x2FEF || c >= 0x3001 && c <= 0xD7FF
            || c >= 0xF900 && c <= 0xFDCF || c >= 0xFDF0 && c <= 0xFFFD || c >= 0x10000 && c <= 0xEFFFF;
    }

    /**
     * True for a character that may continue an NCName.
     */
    public static boolean isNCName(int c)
    {
        return isNCNameStart(c) || c == '-' || c == '.' || c >= '0' && c <= '9' || c == 0xB7
            || c >= 0x300 && c <= 0x36F || c >= 0x203F && c <= 0x2040;
    }
}
