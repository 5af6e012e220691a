/*
 * File system helpers: copying, recursive delete and traversal, moving a file aside under a
 * numbered name, and making a string usable as a file name. Apart from copyFile2, failures are
 * logged or returned rather than thrown. closeQuietly swallows close failures, so a close in a
 * finally block never hides the first exception.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
	/**
	 * Copies the bytes of src to dst (made or overwritten).
	 */
	public static void copyFile2(File src, File dst) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[64 * 1024];
			int len;
			// read returns -1 at end of file, which ends the loop.
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		}
		finally
		{
			// Both streams are closed even when opening dst or a write fails; a stream that never
			// opened is null and is skipped.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Deletes dir with all it holds; true when it is gone.
	 */
	public static boolean deleteDirectory(File dir)
	{
		if (dir == null || !dir.exists())
			return true;
		File[] files = dir.listFiles();
		// listFiles is null for a plain file or an I/O error, so a plain file passed as dir is
		// simply deleted below.
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else if (!file.delete())
					WMSLoggerFactory.getLogger(FileUtils.class).warn("FileUtils.deleteDirectory: cannot delete " + file.getPath());
			}
		}
		return dir.delete();
	}

	/**
	 * Calls fileProcess.onFile for each file in dir and below it.
	 */
	public static void traverseDirectory(File dir, IFileProcess fileProcess)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isDirectory())
				traverseDirectory(file, fileProcess);
			else
				fileProcess.onFile(file);
		}
	}

	/**
	 * Moves an existing file out of the way to the first free name "name_N.ext" (N from 0) in its directory,
	 * so that a new file can be written under its name; returns the new name, or null when nothing was moved.
	 */
	public static File versionFile(File file)
	{
		if (file == null || !file.exists())
			return null;
		String name = file.getName();
		String ext = "";
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the name: "clip.mp4" tries "clip_0.mp4", then
		// "clip_1.mp4" and so on, while ".hidden" becomes ".hidden_0".
		if (dot > 0)
		{
			ext = name.substring(dot);
			name = name.substring(0, dot);
		}
		File dir = file.getAbsoluteFile().getParentFile();
		for (int version = 0; ; version++)
		{
			File versioned = new File(dir, name + "_" + version + ext);
			if (versioned.exists())
				continue;
			// Only the first free name is tried; if the rename fails, no further number is tried.
			if (file.renameTo(versioned))
				return versioned;
			WMSLoggerFactory.getLogger(FileUtils.class).warn("FileUtils.versionFile: cannot rename " + file.getPath() + " to " + versioned.getPath());
			return null;
		}
	}

	/**
	 * name with each character that a file name may not hold (path separators, : * ? " < > | and control
	 * characters) replaced by '_'.
	 */
	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuffer ret = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0)
				ret.append('_');
			else
				ret.append(c);
		}
		return ret.toString();
	}

	public static void closeQuietly(Closeable closeable)
	{
		if (closeable == null)
			return;
		try
		{
			closeable.close();
		}
		catch (IOException e)
		{
		}
	}
}
