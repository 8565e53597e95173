/*
 * Holds bytes in first-in first-out order in a growable array, with the live bytes between m_lwm,
 * the next byte pull returns, and m_hwm, where put and push append. When the array end is reached,
 * the live bytes move to the front if that frees room, otherwise the array grows.
 */
package com.ellefen.xmlconverter.adapter.platform;

public class FIFOBuffer
{
  public FIFOBuffer()
  {
  }

  public void put(byte b)
  {
    if ((m_hwm == m_array.length) && (m_lwm > 0))
    {
      System.arraycopy(m_array, m_lwm, m_array, 0, m_hwm - m_lwm);
      m_hwm -= m_lwm;
      m_lwm = 0;
    }
    if (m_hwm == m_array.length)
    {
      byte[] old = m_array;
      // Capacity starts at 16 and then doubles: 16, 32, 64.
      m_array = new byte[(m_array.length == 0 ? 16 : (m_array.length << 1))];
      System.arraycopy(old, 0, m_array, 0, old.length);
      m_hwm = old.length;
    }
    m_array[m_hwm++] = b;
  }

  public void push(FIFOBuffer b)
  {
    if (b.size() == 0) { return; }

    if (m_lwm > 0 && (m_array.length - m_hwm) < b.size() && (m_array.length - m_hwm + m_lwm) >= b.size())
    {
      System.arraycopy(m_array, m_lwm, m_array, 0, m_hwm - m_lwm);
      m_hwm -= m_lwm;
      m_lwm = 0;
    }
    if (b.size() > (m_array.length - m_hwm))
    {
      byte[] old = m_array;
      // Grows to exactly the current length plus the incoming size, copying only the live bytes to
      // the front.
      m_array = new byte[m_array.length + b.size()];
      System.arraycopy(old, m_lwm, m_array, 0, m_hwm - m_lwm);
      m_hwm -= m_lwm;
      m_lwm = 0;
    }
    System.arraycopy(b.array(), 0, m_array, m_hwm, b.size());
    m_hwm += b.size();
  }

  public byte get(int offset)
  {
    // The offset indexes the backing array from its start, not from the next byte to pull.
    if (offset < 0 || offset >= m_hwm)
    {
      throw new ArrayIndexOutOfBoundsException();
    }
    return (m_array[offset]);
  }

  public byte pull()
  {
    if (m_lwm == m_hwm) { throw new ArrayIndexOutOfBoundsException(); }
    byte b = m_array[m_lwm++];
    if (m_lwm == m_hwm)
    {
      // An emptied buffer rewinds to index 0, so later puts reuse the front of the array.
      m_hwm = m_lwm = 0;
    }
    return (b);
  }

  public byte[] array()
  {
    // When the live bytes fill the whole array from index 0, the backing array itself is returned,
    // not a copy.
    if (m_lwm == 0 && m_hwm == m_array.length)
    {
      return (m_array);
    }
    else
    {
      byte a[] = new byte[(m_hwm - m_lwm)];
      System.arraycopy(m_array, m_lwm, a, 0, m_hwm - m_lwm);
      return (a);
    }
  }

  public int size()
  {
    return (m_hwm - m_lwm);
  }

  private byte m_array[] = new byte[0];
  private int  m_lwm = 0;
  private int  m_hwm = 0;
}
