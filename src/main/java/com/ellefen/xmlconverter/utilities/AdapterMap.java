package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.adapter.sef.SEF;
import com.ellefen.xmlconverter.adapter.simple.Mbox;
import com.ellefen.xmlconverter.adapter.simple.WindowsWrite;

/**
 * Maps the adapter names of converter URLs to adapter classes. Names are matched ignoring case,
 * and every call builds a new adapter, so no two conversions share one.
 */
public class AdapterMap {
    // Prevent instantiation of class.
    private AdapterMap() {
    }

    /**
     * @param name the adapter name, e.g. "EDI"; "ConvertToXML" is the name used when a converter
     *             URL carries only a description file
     * @return a new adapter, or null when the name is unknown
     */
    public static AdapterBase getAdapterInstance(String name) {
        if (name == null) {
            return null;
        }
        if (name.equalsIgnoreCase("EDI")) {
            return new EDI();
        }
        if (name.equalsIgnoreCase("SEF")) {
            return new SEF();
        }
        if (name.equalsIgnoreCase("MBox")) {
            return new Mbox();
        }
        if (name.equalsIgnoreCase("WinWrite")) {
            return new WindowsWrite();
        }
        if (name.equalsIgnoreCase("ConvertToXML")) {
            return new Flat();
        }
        return null;
    }
}
