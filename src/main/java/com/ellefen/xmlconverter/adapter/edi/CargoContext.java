package com.ellefen.xmlconverter.adapter.edi;

/**
 * Error context within a Cargo-IMP line. The address follows the CARGO layout: position, its
 * repetition, component, its repetition and subcomponent (CARGO.POS ... CARGO.TRI).
 */
public class CargoContext extends EDIContext {

  public CargoContext(CargoSegment seg, int pos, int posRep, int sub, int subRep, int tri) {
    super(seg);
    m_addr = new int[5];
    m_addr[CARGO.POS] = pos;
    m_addr[CARGO.POSREP] = posRep;
    m_addr[CARGO.SUB] = sub;
    m_addr[CARGO.SUBREP] = subRep;
    m_addr[CARGO.TRI] = tri;
  }

  public int getPos() {
    return m_addr[CARGO.POS];
  }

  public int getSub() {
    return m_addr[CARGO.SUB];
  }

  public int getTri() {
    return m_addr[CARGO.TRI];
  }

  /** @return the repetition of the position */
  public int getPosRep() {
    return m_addr[CARGO.POSREP];
  }
}
