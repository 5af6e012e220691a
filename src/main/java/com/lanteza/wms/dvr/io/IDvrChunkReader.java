/*
 * Declares a byte reader for one named chunk artifact, bound by init to an application, a stream
 * and a file system. It is opened, read into buffer slices and closed, and each I/O step may throw
 * IOException.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads the bytes of one stored chunk artifact.
 */
public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public String getMediaName();
	public void open() throws IOException;
	public long length();
	public int read(byte[] buf, int off, int size) throws IOException;
	public void close() throws IOException;
}
