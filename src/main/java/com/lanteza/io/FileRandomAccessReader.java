/*
 * Reads bytes of a local media file through a RandomAccessFile that it opens on demand, starting
 * at the position kept in the base class. The file is chosen on first use and cached: the plain
 * name when it is a regular file, otherwise the base class path with the extension added. open
 * must come before read. Each read seeks to the shared position and advances it by the bytes it
 * got.
 */
package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a media file on the local file system: basePath/mediaName, or basePath/mediaName.extension when
 * the name alone names no file. RandomAccessReaderFactory creates it where the reader class setting names it.
 */
public class FileRandomAccessReader extends RandomAccessReaderBase
{
	private File file = null;
	private RandomAccessFile randomAccessFile = null;

	public String getPath()
	{
		return getFile().getPath();
	}

	private File getFile()
	{
		if (file == null)
		{
			// With a null parent, java.io.File uses the child alone, so an empty base path leaves
			// the name relative to the working directory.
			File plain = new File(basePath == null || basePath.length() == 0 ? null : basePath, mediaName == null ? "" : mediaName);
			// Chosen on the first call only, so a file that appears later under the other name is
			// not picked up.
			file = plain.isFile() ? plain : new File(super.getPath());
		}
		return file;
	}

	public void open() throws IOException
	{
		// A second open keeps the existing handle and does not seek again.
		if (randomAccessFile != null)
			return;
		randomAccessFile = new RandomAccessFile(getFile(), "r");
		randomAccessFile.seek(pos);
	}

	public void close() throws IOException
	{
		RandomAccessFile raf = randomAccessFile;
		// Cleared before closing, so isOpen reports false even if close throws.
		randomAccessFile = null;
		if (raf != null)
			raf.close();
	}

	public boolean isOpen()
	{
		return randomAccessFile != null;
	}

	public boolean exists()
	{
		return getFile().isFile();
	}

	public long length()
	{
		return getFile().length();
	}

	public long lastModified()
	{
		return getFile().lastModified();
	}

	/**
	 * Reads up to length bytes at the position; returns the count read, or -1 at the end or on failure.
	 */
	public int read(byte[] buf, int offset, int length)
	{
		if (randomAccessFile == null)
			return -1;
		try
		{
			int total = 0;
			// seek on this reader only stores pos, so the file pointer is moved here before every
			// read.
			randomAccessFile.seek(pos);
			while (total < length)
			{
				int n = randomAccessFile.read(buf, offset + total, length - total);
				if (n < 0)
					break;
				total += n;
			}
			// Zero bytes for a nonzero request means the end of the file. A zero-length request
			// returns 0, and a partial read returns its count.
			if (total == 0 && length > 0)
				return -1;
			pos += total;
			return total;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(FileRandomAccessReader.class).error("FileRandomAccessReader.read[" + getPath() + "]: " + e.toString());
		}
		// After an IOException, pos is left where it was.
		return -1;
	}
}
