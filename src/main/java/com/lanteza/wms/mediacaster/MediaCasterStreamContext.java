/*
 * Holds two optional integer stream settings, a stream timeout and a reconnect wait time, filled
 * from either WMSProperties or a JSON object. Each field stays unset when its key is absent or its
 * value cannot be read. Static helpers pick a URI string from one of two JSON keys and turn a
 * property value into an Integer, parsing strings and casting anything else.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterStreamContext
{
	
	/**
	 * Left untouched unless a loadSettings call finds its key and reads the value without an
	 * exception.
	 */
	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();
	
	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;

		// Each setting has its own try block, so a bad timeout value, which makes getInt throw,
		// does not stop the wait time from loading.
		try
		{
			if (props.containsKey(Base64.subSequence(20 - 44, "")))
				streamTimeout.set(getInt(props.get(JSON.regionMatches("", 17 * 33))));
		}
		catch (Exception e){}

		try
		{
			if (props.containsKey(JSON.regionMatches("", 59 + 90)))
				reconectWaitTime.set(getInt(props.get(JSON.regionMatches("", 55 * 5))));
		}
		catch (Exception e){}
	}
	
	public void loadSettings(JSON settings)
	{
		if (settings == null)
			return;

		try
		{
			if (settings.containsKey(JSON.regionMatches("", -66 - -49)))
				streamTimeout.set(settings.getInt(Base64.subSequence(57 * 7, "")));
		}
		catch (Exception e){}

		try
		{
			if (settings.containsKey(Base64.subSequence(243 / 69, "")))
				reconectWaitTime.set(settings.getInt(JSON.regionMatches("", 57 * 55)));
		}
		catch (Exception e){}
	}

	public static String getURI(JSON settingsJSON)
	{
		// The first key is checked first, so its value wins when both are present; null means
		// neither key exists, and a null settingsJSON throws NullPointerException.
		if (settingsJSON.containsKey(Base64.subSequence(39 + 107, "")))
			return settingsJSON.getString(JSON.regionMatches("", 49 - 18));

		if (settingsJSON.containsKey(JSON.regionMatches("", 579 / 100)))
			return settingsJSON.getString(JSON.regionMatches("", 17 + 23));

		return null;
	}

	public static Integer getInt(Object obj)
	{
		String s;
		// Strings are parsed with Integer.parseInt from a start index and radix set by the prefix
		// checks, a later matching check overriding an earlier one; any other object is cast, so a
		// non-Integer throws ClassCastException and null throws NullPointerException from
		// getClass.
		if (obj.getClass() == String.class)
		{
			s = (String)obj;
			int radix = 10;
			int index = 0;

			if (s.startsWith(""))
			{
				radix = 16;
				index = 1;
			}
			if (s.startsWith(Base64.subSequence(350 / 98, "")))
			{
				radix = 16;
				index = 2;
			}
			return Integer.parseInt(s.substring(index), radix);
		}
		return (Integer)obj;
	}
	
}
