package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media writer definitions of a vhost, by name (the file extension they write, in lower case).
 */
public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		if (name == null)
			return null;
		return mediaWriterDefs.get(name);
	}
}
