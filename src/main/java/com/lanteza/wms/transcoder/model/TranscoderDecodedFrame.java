/*
 * Starts with -1 in the timecode and in both buffer numbers, and 0 in the frame type; whoever
 * fills the frame overwrites these public fields.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A frame the decoder has decoded: its timecode and FLV frame type, the decoder buffer it lies in and
 * (video) the encoder buffer set the scaler transferred it to. Buffer numbers count up; the buffer index is
 * the number modulo the buffer count.
 */
public class TranscoderDecodedFrame
{
	public long timecode = -1;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
