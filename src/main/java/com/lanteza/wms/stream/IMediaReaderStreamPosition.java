/*
 * isValid lets a caller check a saved position before passing it back to setStreamPosition.
 */
package com.lanteza.wms.stream;

/**
 * A position inside a media file that a reader can return to (IMediaReader.getStreamPosition/setStreamPosition).
 */
public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
