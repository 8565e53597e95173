package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.ConversionStatus;

/**
 * The status of one Job: RUNNING until the job finishes or fails; a failure keeps its cause.
 * Job changes it only under its own lock on this object.
 */
public class JobStatus extends ConversionStatus
{
    private int       m_status = RUNNING;
    private Throwable m_exception;

    JobStatus()
    {
    }

    public synchronized int getStatus()
    {
        return m_status;
    }

    public synchronized Throwable getException()
    {
        return m_exception;
    }

    synchronized void setFinished()
    {
        m_status = FINISHED;
    }

    synchronized void setException(Throwable t)
    {
        m_status = FAILED;
        m_exception = t;
    }
}
