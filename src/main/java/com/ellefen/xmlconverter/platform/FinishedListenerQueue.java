package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.IFinishable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The pieces of a job to finish when it ends. Each is held once, however often it is added.
 */
public class FinishedListenerQueue
{
    private final List<IFinishable> m_listeners = new ArrayList<IFinishable>();

    public synchronized void addListener(IFinishable listener)
    {
        if (!m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    /**
     * Finishes every listener in the order added. All are finished even when one fails; the
     * first failure is thrown afterwards.
     */
    public synchronized void sendFinished() throws IOException
    {
        IOException first = null;
        for (IFinishable listener : m_listeners)
        {
            try
            {
                listener.finished();
            }
            catch (IOException e)
            {
                if (first == null)
                    first = e;
            }
        }
        if (first != null)
            throw first;
    }
}
