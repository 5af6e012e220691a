/*
 * Looks up reader definitions by exact, case-sensitive key in the live map that callers fill
 * through getMediaReaderDefs.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media reader definitions of a vhost, by name (the file extension they read, in lower case).
 */
public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		// HashMap accepts a null key, so this check keeps a null name from matching one.
		if (name == null)
			return null;
		return mediaReaderDefs.get(name);
	}
}
