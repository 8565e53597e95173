package com.ellefen.xmlconverter.adapter.dbase;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  The proxy Adapter for producing records from the Source To Target.
 *
 */
interface DbfAdapter
{
    /**
     *  The producer calls this method when it needs more bytes for the feed into the record parser.
     */
    InputStream proxyGetInputStream() throws IOException;

    /**
     * The producer calls this method to obtain the output stream to write to.
     */
    OutputStream proxyGetOutputStream() throws ConverterException;

    /**
     * The producer calls this method when it is finished supplying input from SAX.
     */
    void proxySetInputFromSAXFinished() throws IOException;
}
