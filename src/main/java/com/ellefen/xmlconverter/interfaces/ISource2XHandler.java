package com.ellefen.xmlconverter.interfaces;

/**
 * The XHandler set here receives the converted data as SAX-style events.
 */
public interface ISource2XHandler
{
    /**
    * Sets the XHandler which will receive the data
    * for post-conversion parsing.
    *
    * @param myStreamer the XHandler to send data to.
    *
    */
    void setXHandler(XHandler myStreamer);
}
