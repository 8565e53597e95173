package com.ellefen.xmlconverter.adapter.edi;

/**
 * What a listener may read about the segment a notice or an error belongs to: its values by
 * position (element, component, subcomponent, repetition, each from 1) and the dialect, message and
 * version context.
 */
public interface EDISegmentDetails {

	public String getContentData(int element);

	public String getContentData(int element, int compnt);

	public String getContentData(int element, int compnt, int subcmpt);

	public String getContentData(int element, int compnt, int subcmpt, int subelem);

	public String getDialect();

	public String getSegment();

	public String getTransactionSet();

	public String getSyntaxLevel();

	public String getSyntaxRelease();

	public String getMessageVersion();

	public String getMessageRelease();

	public String getCodeListVersion();

	public String getHeaderVersion();

	public String getControllingAgency();

	public String getSystemVersion();
}
