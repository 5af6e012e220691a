/*
 * Implemented by a stream that lets a caller clear its timecode state with one call that takes no
 * arguments.
 */
package com.lanteza.wms.stream;

/**
 * A live stream whose timecode bookkeeping can be started over, e.g. when its source reconnects.
 */
public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
