/*
 * Hands out wrapped segments by id and takes the dialect to use.
 */
package com.ellefen.xmlconverter.adapter.edi;

import java.io.IOException;

public interface Segmenter {
	public SegWrapper getSegment(int segid) throws IOException;
	public int getEatenEolLately();
	public void setDialect(Dialect dialect);
}
