package com.ellefen.xmlconverter.adapter;

/**
 * Marks an object that tells where in the data a conversion problem occurred (for EDI the
 * interchange, group, message, segment and element of EDIContext).
 */
public interface ConverterContext
{
}
