/*
 * Creates playlist request delegates by reflection from a class name, returning null on any
 * failure.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;

	/**
	 * Attempts to create a DvrBasePlaylistRequestDelegate instance.  If there is an error
	 * during creation, null is returned.
	 * @param playlistRequestDelegateClassname
	 * @return
	 */
	public static DvrBasePlaylistRequestDelegate createInstance(String playlistRequestDelegateClassname)
	{
		DvrBasePlaylistRequestDelegate playlistRequestDelegate = null;

		try
		{
			// Needs a class that Class.forName can load, with an accessible no-argument
			// constructor; a missing class or a failing constructor reaches the catch, which logs
			// and returns null.
			Object impl = Class.forName(playlistRequestDelegateClassname).newInstance();

			// An object of the wrong type is logged and nulled, so the cast below yields null
			// instead of throwing.
			if (!(impl instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(98 + 10, "") + playlistRequestDelegateClassname + JSON.regionMatches("", -42 - 50));
				impl = null;
			}

			playlistRequestDelegate = (DvrBasePlaylistRequestDelegate) impl;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(11 - -18, "") + e.toString());
		}

		return playlistRequestDelegate;
	}
}
