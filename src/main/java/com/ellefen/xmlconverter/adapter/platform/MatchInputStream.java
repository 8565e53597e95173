package com.ellefen.xmlconverter.adapter.platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes bytes through until a line break is followed by the match string. It then returns -1
 * until restart(), which replays the matched bytes first.
 */
public class MatchInputStream extends InputStream
{
  public MatchInputStream(InputStream  is, String match)
  {
    m_box = is;
    m_match = new byte[match.length()];
    for (int i = 0; i < match.length(); i++)
    {
      m_match[i] = (byte)match.charAt(i);
    }
  }

  /**
   * Returns false after end of stream. Otherwise the held match bytes become the next data.
   */
  public boolean restart()
  {
    if (m_eof) { return (false); }
    m_read = m_next;
    m_pause = false;
    return (true);
  }

  public int available() throws IOException
  {
    return (m_read.size());
  }

  /**
   * Leaves the wrapped stream open.
   */
  public void close() throws IOException
  {
  }

  public boolean markSupported()
  {
    return (false);
  }

  public int read() throws IOException
  {
    int b;
    if (m_read.size() > 0)
    {
      b = m_read.pull();
    }
    else if (m_pause || m_eof)
    {
      return (-1);
    }
    else
    {
      b = (m_back != -1) ? m_back : m_box.read();
      m_back = -1;
      if (b == -1)
      {
        m_eof = true;
        m_pause = true;
        return (-1);
      }
      else if (b == '\r' || b == '\n')
      {
        int d = b;
        b = -1;
        if (d == '\r')
        {
          b = m_box.read();
          if (b == -1)
          {
            m_eof = true;
            // A CR at end of stream is still returned; the next read gives -1.
            return ('\r');
          }
          else if (m_match.length > 0 && b == m_match[0])
          {
            /* keep the character so it is tried against the match */
          }
          else if (b == '\n')
          {
            /* CR-LF: the LF is returned on the next read */
            m_read.put((byte)b);
            b = -1;
          }
          else
          {
            m_back = b;
            return ('\r');
          }
        }
        // On a mismatch, the bytes matched so far are queued and the failing byte is held back, so
        // no input is lost and a failing line break is tested again. The line break is returned.
        FIFOBuffer buf = new FIFOBuffer();
        int t = b;
        b = d;
        for (int i = 0; i < m_match.length;)
        {
          if (t == -1)
          {
            t = m_box.read();
          }
          if (t == m_match[i])
          {
            buf.put((byte)t);
            t = -1;
            i++;
          }
          else
          {
            m_read.push(buf);
            if (t != -1) 
            {
              m_back = t;
            }
            return (b);
          }
        }
        // m_read is drained before the pause takes effect, so an LF queued from CR-LF is still
        // returned.
        m_pause = true;
        m_next = buf;
      }
    }
    return (b);
  }

  public int read(byte b[], int off, int len) throws IOException
  {
    int n = 0;
    // Stops at the first -1, so a pause ends a bulk read early.
    while (len-- > 0)
    {
      int j = read();
      if (j == -1)
      {
        if (n == 0) { return (-1); }
        return (n);
      }
      else
      {
        b[off + n++] = (byte)j;
      }
    }
    return (n);
  }

  public int read(byte b[]) throws IOException
  {
    return (read(b, 0, b.length));
  }

  public long skip(long n) throws IOException
  {
    long l = 0;
    while (n-- > 0)
    {
      if (read() == -1) 
      { 
        if (l == 0) { l = -1; }
        break; 
      }
      l++;
    }
    return (l);
  }

  private InputStream m_box;
  private byte        m_match[];
  private FIFOBuffer  m_read = new FIFOBuffer();
  private FIFOBuffer  m_next = new FIFOBuffer();
  private int         m_back = -1;      // a byte read ahead, read again before the stream
  private boolean     m_eof = false;
  private boolean     m_pause = false;
}
