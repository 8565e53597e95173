/*
 * Wraps an input stream and keeps a running total of the bytes obtained through its read and skip
 * calls, which getCount returns. All other calls pass straight to the wrapped stream.
 * End-of-stream results add nothing to the total.
 */
package com.ellefen.xmlconverter.adapter.platform;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream
{
  public CountingInputStream(InputStream  is)
  {
    m_is    = is;
    m_count = 0;
  }

  public int read() throws IOException
  {
    int res = m_is.read();
    // Only an actual byte counts; -1 marks end of stream.
    if( res != -1 ) ++m_count;

    return res;
  }

  public int available() throws IOException
  {
    return m_is.available();
  }

  public void close() throws IOException
  {
    m_is.close();
  }

  public synchronized void mark(int readLimit)
  {
    m_is.mark(readLimit);
  }

  public boolean markSupported()
  {
    return m_is.markSupported();
  }

  public int read(byte b[], int off, int len) throws IOException
  {
    int n = m_is.read(b, off, len);
    if( n != -1 ) m_count += n;

    return n;
  }

  public int read(byte b[]) throws IOException
  {
    int n = m_is.read(b);
    if( n != -1 ) m_count += n;

    return n;
  }

  public synchronized void reset()
    throws IOException
  {
    m_is.reset();
  }

  public long skip(long n)
    throws IOException
  {
    long s= m_is.skip(n);
    if( s != -1 ) m_count += s;

    return s;
  }

  public long getCount()
  {
    return m_count;
  }

  private InputStream m_is;
  private long m_count;
}
