package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.SAXException;

/**
 * Base of the dialects whose segments are cut by separator characters (element, component,
 * repetition, release) and read into StandardSegment and StandardTokenTree objects, which are
 * Dialect's defaults. Each such dialect implements the dialect methods itself, but for those
 * given here: messages that run from the segment getMessageStartName names to the one
 * getMessageEndName names, tables keyed by the message version alone, and the writing of schema
 * and template.
 */
public abstract class StandardDialect extends Dialect {

	/** message type of the open message, returned again at its end */
	private String m_msg = null;

	StandardDialect(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
		super(edi, out, parser);
	}

	/**
	 * A message starts at the segment getMessageStartName names; its type is kept for the end.
	 * @return the message type, or null when the segment starts no message
	 */
	String getMessageStart(Segment segment) throws ConverterException {
		if (!segment.name().equals(getMessageStartName())) {
			return null;
		}
		m_msg = getMessageType();
		return m_msg;
	}

	/** @return the type of the message the segment getMessageEndName names closes, else null */
	String getMessageEnd(Segment segment) {
		if (!segment.name().equals(getMessageEndName())) {
			return null;
		}
		String msg = m_msg;
		m_msg = null;
		return msg;
	}

	boolean isMessageStart(String name) {
		return name.equals(getMessageStartName());
	}

	boolean isMessageEnd(String name) {
		return name.equals(getMessageEndName());
	}

	/** The message version alone keys the tables; there is no release. */
	String getVerRel(String version, String release) {
		return version == null ? "" : version;
	}

	/**
	 * Add external to the comma-separated list buf when the message table of kind exists for the
	 * internal version; a table that cannot be read counts as missing.
	 */
	void listVersion(StrBuilder buf, String kind, String internal, String external) {
		try {
			if (getResource(kind, internal, null, false) != null) {
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(external);
			}
		}
		catch (IOException e) {
		}
	}

	/**
	 * Write the schema of the flags to xwriter and the dialect's template to twriter, either of
	 * them null to skip it, and flush both. A SAXException leaves as an IOException: its own
	 * cause when that is one, else wrapping it.
	 */
	static void emitSchema(Dialect dialect, XWriter xwriter, Writer twriter, Flags flags) throws Exception {
		try {
			if (xwriter != null) {
				new Schema(flags).emitSchema(xwriter);
			}
			if (twriter != null) {
				dialect.emitTemplate(twriter, flags);
			}
		}
		catch (SAXException e) {
			if (e.getException() instanceof IOException) {
				throw (IOException) e.getException();
			}
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
		finally {
			if (xwriter != null) {
				xwriter.flush();
			}
			if (twriter != null) {
				twriter.flush();
			}
		}
	}
}
