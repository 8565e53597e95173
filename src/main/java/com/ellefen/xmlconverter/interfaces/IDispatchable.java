package com.ellefen.xmlconverter.interfaces;

/**
 * The main dispatch runner shall invoke the next method in a loop which will then drive the dispatcher of parsed data.
 *
 *
*/
public interface IDispatchable
{
    /**
     * The runner calls this repeatedly in a loop. runToEnd instead dispatches everything in one
     * call.
     */
    boolean next() throws Exception ;

    void runToEnd() throws Exception;
}
