package com.ellefen.xmlconverter.adapter.edi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The EDI output of an XML to EDI conversion. Characters are encoded with the "encoding"
 * parameter; no encoding, or "raw", writes them as ISO-8859-1.
 */
public class UnoWriter extends Writer {

	private Writer m_out;

	public UnoWriter(EDI edi, Writer out) {
		m_out = out;
	}

	public UnoWriter(EDI edi, OutputStream out, String encoding) throws IOException {
		this(edi, new OutputStreamWriter(out, UnoReader.javaEncoding(encoding)));
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		m_out.write(cbuf, off, len);
	}

	public void flush() throws IOException {
		m_out.flush();
	}

	public void close() throws IOException {
		m_out.close();
	}
}
