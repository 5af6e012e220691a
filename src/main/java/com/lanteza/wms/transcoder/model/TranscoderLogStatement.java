/*
 * Holds one native log line in public fields, with defaults of level 0, context type and index -1,
 * and empty text.
 */
package com.lanteza.wms.transcoder.model;

/**
 * One log statement of the native transcoder, filled by TranscoderSessionNative.getLogStatements: its level
 * (1 debug, 2 info, 3 warn, 4 error, 5 fatal), the context it belongs to (type and index, negative for none)
 * and the text.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = "";
}
