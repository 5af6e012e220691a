/*
 * A mutable box for one long, read back after the call returns.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A long passed by reference: the native transcoder methods write their second result into value.
 */
public class TranscoderLongByReference
{
	/**
	 * Starts at 0, so it still reads 0 if the call never writes it.
	 */
	public long value = 0;
}
