/*
 * Creates a PlaylistParser from a fully qualified class name by reflection. It loads the class and
 * calls its no-argument constructor. It returns null after logging when loading, construction or
 * the cast fails, so callers must check for null.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String parserClass)
	{
		Class pClass = null;
		PlaylistParser pp = null;

		try
		{
			pClass = Class.forName(parserClass);
			if (pClass == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.subSequence(6 - 62, "") + parserClass);
			}
			else
			{
				// The class needs an accessible no-argument constructor. A class that does not
				// implement PlaylistParser throws ClassCastException here, and the catch below
				// handles it.
				pp = (PlaylistParser) pClass.newInstance();
				if (pp == null)
				{
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.subSequence(251 / 64, "") + parserClass);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.regionMatches("", 22 - 15) + parserClass + JSON.regionMatches("", 35 - -26) + e.toString());
			// The exception is logged and printed rather than rethrown, and pp stays null.
			e.printStackTrace();
		}

		return pp;
	}
}
