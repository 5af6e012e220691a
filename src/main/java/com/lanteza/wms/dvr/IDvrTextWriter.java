/*
 * Declares a text writer that init binds the same way as the text reader. setAppend chooses the
 * mode, then the writer is opened, written with strings and closed, and each I/O step may throw
 * IOException.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes a text file (a manifest) of a DVR file system, appending or replacing.
 */
public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name);
	public void setAppend(boolean append);
	public void open() throws IOException;
	public void write(String text) throws IOException;
	public void close() throws IOException;
}
