/*
 * Gives access to a reader's MediaReaderEncInfo: its encryption method and PlayReady key.
 */
package com.lanteza.wms.stream;

/**
 * A media reader that knows how its file is encrypted.
 */
public interface IMediaReaderEncInfo
{
	public MediaReaderEncInfo getEncInfo();
}
