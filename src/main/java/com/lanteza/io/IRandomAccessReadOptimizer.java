/*
 * Declares how read requests are queued with addRequest and then served by flushReads; setReader
 * and setBufferSize configure those reads.
 */
package com.lanteza.io;

/**
 * Collects read requests (position, length, target buffer) on a reader and serves them with as few reads as it can.
 */
public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);

	public void setBufferSize(int bufferSize);

	public void setContextStr(String contextStr);

	public void addRequest(long position, int length, byte[] buffer, int offset);

	public void flushReads();
}
