package com.lanteza.wms.media.h263;

/**
 * The picture header fields of an H.263 frame. frameType is the FLV frame type: 1 intra, 2 inter, 3 B (disposable).
 */
public class H263Frame
{
	public int frameType = 2;
}
