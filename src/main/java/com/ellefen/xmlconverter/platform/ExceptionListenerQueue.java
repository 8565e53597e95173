package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.ICancellable;

import java.util.ArrayList;
import java.util.List;

/**
 * The pieces of a job to cancel when it fails. Each is held once, however often it is added.
 */
public class ExceptionListenerQueue
{
    private final List<ICancellable> m_listeners = new ArrayList<ICancellable>();

    public synchronized void addListener(ICancellable listener)
    {
        if (!m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    /**
     * Cancels every listener in the order added; what one throws does not stop the others.
     */
    public synchronized void sendException(Throwable cause)
    {
        for (ICancellable listener : m_listeners)
        {
            try
            {
                listener.cancel(cause);
            }
            catch (Exception e)
            {
            }
        }
    }
}
