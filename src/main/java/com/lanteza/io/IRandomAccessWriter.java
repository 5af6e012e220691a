/*
 * Declares a single write call that copies bytes from the current position into an
 * IFasterByteArrayOutputStream.
 */
package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

/**
 * Copies bytes from the current position straight into an output stream; returns the count written, or -1 at the end.
 */
public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream targetBuffer, int targetOffset, int targetLength, int arg2, int arg3);
}
