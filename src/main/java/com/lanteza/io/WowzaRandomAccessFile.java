/*
 * Opens a RandomAccessFile after a static helper picks the mode, since the mode must be known
 * before the super constructor runs.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The random access file that the writers and recorders open. A mode other than RandomAccessFile's own
 * ("r", "rw", "rws", "rwd"), e.g. an empty one, opens the file for writing where it can be written
 * (or does not exist yet) and for reading otherwise.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, checkMode(file, mode));
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		this(new File(name), mode);
	}

	private static String checkMode(File file, String mode)
	{
		if ("r".equals(mode) || "rw".equals(mode) || "rws".equals(mode) || "rwd".equals(mode))
			return mode;
		// "rw" creates a missing file, as RandomAccessFile does. An existing read-only file falls
		// back to "r", so opening it does not fail.
		if (!file.exists() || file.canWrite())
			return "rw";
		return "r";
	}
}
