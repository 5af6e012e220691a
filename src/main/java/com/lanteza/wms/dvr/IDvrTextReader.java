/*
 * Declares a text reader that init binds to an application, a stream, a file system and an
 * artifact name. A caller checks exists, opens the reader, reads chars into a buffer slice and
 * closes it, and length reports the size.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a text file (a manifest) of a DVR file system.
 */
public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name);
	public boolean exists();
	public void open() throws IOException;
	public long length();
	public int read(char[] buf, int off, int size) throws IOException;
	public void close() throws IOException;
}
