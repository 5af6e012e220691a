/*
 * Keeps one MapFile per absolute path in a process-wide singleton. A file is parsed again whenever
 * its modification time, its length or the global name delimiter differs from the last load. Each
 * load builds a fresh map and swaps it in whole under the MapFile's lock, so lookups see either
 * the old or the new contents. The delimiter is static and guarded by the class lock; changing it
 * makes every file reparse on its next access.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The BuyDRM stream map files of the server, one instance each, read again when they change.
 *
 * A map file has a line per stream: the stream name, the content id, and optionally the media id (default:
 * the stream name) and the key id, separated by the name delimiter (setNameDelimeter; "," when none is set).
 * Empty lines and lines starting with '#' are skipped. A line with an empty content id marks a stream that is
 * played in the clear.
 */
public class BuyDRMStreamNameMapFiles
{
	public static final String DEFAULT_NAMEDELIMITER = ",";

	/**
	 * Read and written only under the class lock.
	 */
	private static String nameDelimiter = DEFAULT_NAMEDELIMITER;
	private static final BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();

	private Map<String, MapFile> mapFiles = new HashMap<String, MapFile>();

	public static class MapFile
	{
		private File file = null;
		private long lastModified = -1;
		private long lastSize = -1;
		private String loadedDelimiter = null;
		/**
		 * Replaced whole by loadIfChanged, never modified in place.
		 */
		private Map<String, BuyDRMKeyInfo> entries = new HashMap<String, BuyDRMKeyInfo>();

		MapFile(File file)
		{
			this.file = file;
		}

		public File getFile()
		{
			return file;
		}

		/**
		 * The key info of streamName, null if the file has no line for it.
		 */
		public BuyDRMKeyInfo lookup(String streamName)
		{
			// Runs before the read, so an edited file is picked up by the lookup itself.
			loadIfChanged();
			synchronized(this)
			{
				return entries.get(streamName);
			}
		}

		public synchronized int size()
		{
			return entries.size();
		}

		synchronized void loadIfChanged()
		{
			String delimiter = getNameDelimeter();
			long modified = file.exists() ? file.lastModified() : -1;
			long size = file.exists() ? file.length() : -1;
			// The first call always loads because loadedDelimiter starts null. After that, a
			// missing file stays at -1/-1 and is not warned about again on each call.
			if (modified == lastModified && size == lastSize && delimiter.equals(loadedDelimiter))
				return;

			Map<String, BuyDRMKeyInfo> newEntries = new HashMap<String, BuyDRMKeyInfo>();
			// A missing file loads as empty, dropping every earlier entry.
			if (modified >= 0)
			{
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new FileReader(file));
					String line;
					while ((line = reader.readLine()) != null)
						parseLine(line, delimiter, newEntries);
				}
				catch (Exception e)
				{
					// A read error keeps the lines parsed before it, and the file's time and size
					// are still recorded, so the file is not reread until it changes again.
					WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFiles.class).error("BuyDRMStreamNameMapFiles.load[" + file.getPath() + "]: " + e.toString());
				}
				finally
				{
					try
					{
						if (reader != null)
							reader.close();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFiles.class).warn("BuyDRMStreamNameMapFiles.load: stream map file not found: " + file.getPath());

			entries = newEntries;
			lastModified = modified;
			lastSize = size;
			loadedDelimiter = delimiter;
		}
	}

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static synchronized void setNameDelimeter(String delimiter)
	{
		nameDelimiter = (delimiter == null || delimiter.length() == 0) ? DEFAULT_NAMEDELIMITER : delimiter;
	}

	public static synchronized String getNameDelimeter()
	{
		return nameDelimiter;
	}

	/**
	 * The map file at file's path, read (again) if it is new or has changed.
	 */
	public MapFile getMapFile(File file)
	{
		MapFile mapFile = null;
		synchronized(mapFiles)
		{
			// Keyed by absolute path, so different spellings of one path share a MapFile.
			String key = file.getAbsolutePath();
			mapFile = mapFiles.get(key);
			if (mapFile == null)
			{
				mapFile = new MapFile(file);
				mapFiles.put(key, mapFile);
			}
		}
		// Loading runs after mapFiles is released, holding only this MapFile's lock.
		mapFile.loadIfChanged();
		return mapFile;
	}

	static void parseLine(String line, String delimiter, Map<String, BuyDRMKeyInfo> entries)
	{
		String tmp = line.trim();
		if (tmp.length() == 0 || tmp.startsWith("#"))
			return;

		// Pattern.quote makes the delimiter literal (e.g. "|" or "."), and limit -1 keeps trailing
		// empty fields. Example: a.mp4,c1 gives content id c1, media id a.mp4 and no key id.
		String[] fields = tmp.split(Pattern.quote(delimiter), -1);
		String streamName = fields[0].trim();
		if (streamName.length() == 0)
			return;

		String contentId = fields.length > 1 ? fields[1].trim() : "";
		String mediaId = fields.length > 2 ? fields[2].trim() : "";
		String keyId = fields.length > 3 ? fields[3].trim() : "";

		// A repeated stream name keeps the later line.
		entries.put(streamName, new BuyDRMKeyInfo(keyId.length() > 0 ? keyId : null, contentId, mediaId.length() > 0 ? mediaId : streamName));
	}
}
