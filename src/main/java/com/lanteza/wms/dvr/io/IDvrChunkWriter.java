/*
 * Declares the write side of the chunk reader. Once init binds it to an artifact name, it is
 * opened, written from byte-array slices and closed, and each I/O step may throw IOException.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes the bytes of one chunk artifact into storage.
 */
public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public void open() throws IOException;
	public void write(byte[] buf, int off, int size) throws IOException;
	public void close() throws IOException;
}
