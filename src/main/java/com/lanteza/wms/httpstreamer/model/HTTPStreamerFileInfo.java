/*
 * Stores a file's name, size and length, and derives its lowercase extension once at construction
 * through extensionOf; the getters only read these values back.
 */
package com.lanteza.wms.httpstreamer.model;

// the file behind a VOD HTTP session, for the access log: name, size in bytes and length in seconds
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		this.fileExt = extensionOf(fileName);
	}

	// "mp4:name" names its type by prefix, else the part after the last '.' of the file name
	private static String extensionOf(String fileName)
	{
		if (fileName == null)
			return null;
		// Only a colon after the first character counts as a prefix, so mp4:clip.mov gives mp4.
		int colon = fileName.indexOf(':');
		if (colon > 0)
			return fileName.substring(0, colon).toLowerCase();
		// The dot must come after the last path separator and must not be the last character:
		// dir/clip.MP4 gives mp4, while dir.v1/clip and clip. give null.
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int dot = fileName.lastIndexOf('.');
		if (dot > slash && dot < fileName.length() - 1)
			return fileName.substring(dot + 1).toLowerCase();
		return null;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
