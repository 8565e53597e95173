package com.ellefen.xmlconverter.adapter.edi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The EDI input: a character source with look-ahead. Bytes are decoded with the "encoding"
 * parameter; no encoding, or "raw" (the adapter's native encoding), reads the bytes as
 * ISO-8859-1. A leading byte order mark is skipped.
 */
public class UnoReader extends UnoBuffer {

	public UnoReader(EDI edi, Reader in) throws IOException {
		super(in);
		if (peekChar(0) == '\uFEFF') {
			read();
		}
	}

	public UnoReader(EDI edi, InputStream in, String encoding) throws IOException {
		this(edi, new InputStreamReader(in, javaEncoding(encoding)));
	}

	/**
	 * The Java name of an adapter encoding parameter.
	 */
	static String javaEncoding(String encoding) {
		if (encoding == null || encoding.trim().length() == 0 || encoding.trim().equalsIgnoreCase("raw")) {
			return "ISO-8859-1";
		}
		return encoding.trim();
	}
}
