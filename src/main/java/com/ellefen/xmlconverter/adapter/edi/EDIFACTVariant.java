package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Bag;

import java.io.IOException;

/**
 * Base of the EDIFACT dialects with tables of their own (NCPDP, EDIG@S): the table kinds start
 * with the dialect's letter (getCode()) instead of E, the header tables are keyed by the header
 * version calculateHeaderVersion gives and load normal, the body tables prepend. Header
 * tables the dialect lacks are those of EDIFACT.
 */
public abstract class EDIFACTVariant extends EDIFACT {

    EDIFACTVariant(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
        super(edi, out, parser);
    }

    /** @return the table kind of this dialect, e.g. "SH" gives "NSH" for NCPDP */
    private String kind(String rest) {
        return getCode() + rest;
    }

    /**
     * The dialect's own tables come first; header tables and the syntax tables (third letter H)
     * fall back on the EDIFACT ones.
     */
    public Bag getResource(String kind, String version, String name, boolean must) throws IOException {
        if (kind.charAt(0) == getCode()) {
            Bag bag = super.getResource(kind, version, name, false);
            if (bag != null) {
                return bag;
            }
            if (kind.charAt(2) == 'H') {
                bag = super.getResource('E' + kind.substring(1), version, name, false);
                if (bag != null) {
                    return bag;
                }
            }
        }
        return super.getResource(kind, version, name, must);
    }

    String[] loadDictionary(String hv, String bv, String msg) throws IOException {
        if (hv == null) {
            hv = calculateHeaderVersion(bv);
        }
        if (bv == null) {
            loadSegments(kind("SH"), hv, normal);
            loadComposites(kind("CH"), hv, normal);
            loadElements(kind("EH"), hv, normal);
        }
        else {
            loadGroups(kind("GB"), bv, msg, normal);
            loadSegments(kind("SH"), hv, normal);
            loadSegments(kind("SB"), bv, prepend);
            loadComposites(kind("CH"), hv, normal);
            loadComposites(kind("CB"), bv, prepend);
            loadElements(kind("EH"), hv, normal);
            loadElements(kind("EB"), bv, prepend);
        }
        return new String[] { hv, null };
    }

    public MessageDefinition getMessageDefinition(String version, String message, boolean strict) throws IOException {
        loadGroups(kind("GB"), version, message, normal);
        return getMessageDefinition();
    }

    public void loadSegmentCache(String version) throws IOException {
        loadSegments(kind("SH"), calculateHeaderVersion(version), normal);
        loadSegments(kind("SB"), version, prepend);
    }

    public void loadCompositeCache(String version) throws IOException {
        loadComposites(kind("CH"), calculateHeaderVersion(version), normal);
        loadComposites(kind("CB"), version, prepend);
    }

    public void loadElementCache(String version) throws IOException {
        loadElements(kind("EH"), calculateHeaderVersion(version), normal);
        loadElements(kind("EB"), version, prepend);
    }

    public void loadMessageCache(String version, String message) throws IOException {
        loadMessages(kind("MB"), version, normal);
    }
}
