/*
 * Holds the outcome of one HTTP read as plain public fields, with both lengths starting at zero.
 */
package com.lanteza.io;

/**
 * One HTTP response as read: the raw bytes, the header length, and the body length that follows the header.
 */
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
