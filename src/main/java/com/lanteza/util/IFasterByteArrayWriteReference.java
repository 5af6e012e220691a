/*
 * Lets a writer pass a buffer without a copy where the stream supports it;
 * FasterByteArrayOutputStream copies when byReference is false.
 */
package com.lanteza.util;

/**
 * An output stream that can take bytes by reference: with byReference the array is kept, not copied, and must
 * not change until the stream has been sent.
 */
public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int offset, int len, boolean byReference);
}
