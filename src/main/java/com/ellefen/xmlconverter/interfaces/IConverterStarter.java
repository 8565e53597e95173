package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.adapter.AdapterBase;

/**
 * initTo may throw any Exception, so callers must treat a failure as the conversion not having
 * started.
 */
public interface IConverterStarter
{
    /**
     * Connects the conversion to the target adapter.
     * @param target Adapter to connect.
     * @throws Exception if the conversion cannot be started.
    */
    void initTo(AdapterBase target) throws Exception;
}
