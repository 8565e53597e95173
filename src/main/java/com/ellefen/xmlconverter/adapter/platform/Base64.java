/*
 * Converts between bytes and Base64 text with the JDK's standard encoder and decoder, and reports
 * malformed text as an IOException that carries the decoder's error as its cause.
 */
package com.ellefen.xmlconverter.adapter.platform;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648, with padding) between bytes and characters.
 */
public class Base64
{
    public static char[] toBase64(byte[] data, int offset, int length)
    {
        // The encoder only takes a whole array, so the requested slice is copied out first.
        byte[] part = java.util.Arrays.copyOfRange(data, offset, offset + length);
        return new String(java.util.Base64.getEncoder().encode(part), StandardCharsets.US_ASCII).toCharArray();
    }

    /**
     * @throws IOException when the text is not Base64
     */
    public static byte[] fromBase64(char[] text, int offset, int length) throws IOException
    {
        try
        {
            return java.util.Base64.getDecoder().decode(new String(text, offset, length));
        }
        catch (IllegalArgumentException e)
        {
            IOException ioe = new IOException(Translate.format("base64.invalid"));
            // Keeps the decoder's own message, such as the illegal character found, behind the
            // translated one.
            ioe.initCause(e);
            throw ioe;
        }
    }
}
