/*
 * Declares the reader contract: init gives the location and the stream, and open and close bracket
 * the reads. seek and read move through the bytes by position. The file reader shown returns -1
 * from read at the end.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access to the bytes of a media file, wherever it is (local file, HTTP, DVR store).
 * Direction (setDirecton, 1 forward, else backward) tells a buffering reader which way to read ahead.
 */
public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public boolean exists();

	public long length();

	public long lastModified();

	public long getFilePointer();

	/**
	 * In the base class, seek only stores the position, and the file reader applies it at the next
	 * read.
	 */
	public void seek(long pos);

	public int read(byte[] buf, int offset, int length);

	public void setDirecton(int direction);

	public String getPath();

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();
}
