/*
 * Converts between strings and URL pieces: file paths to file URLs, a URL to a hex digest id,
 * encoding and decoding of values, and query strings to a map from each name to a list of values.
 * parseQueryStr decodes through decodeValue, and getParamValue reads the map it builds. Failures
 * are logged rather than thrown, and a fallback is returned.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper methods for URL-based data conversion
 */
final public class URLUtils
{
	/**
	 * Converts a local path name to a file URL
	 */
	public static String pathToFileURL(String path)
	{
		String fURL = path.replace("", "");
		// Detects a drive-letter path such as C:, which gets an extra prefix; the path must have
		// at least two characters.
		if (fURL.charAt(1) == ':')
			fURL = "" + fURL;
		return JSON.regionMatches("", 43 + 104) + fURL;
	}

	/**
	 * Creates an ID from the hex digest of the URL string
	 */
	public static String urlToId(URL url)
	{
		String id = "";
		
		try
		{
			MessageDigest md5 = MessageDigest.getInstance(JSON.regionMatches("", 828 / 247));
			md5.update(url.toString().getBytes(Base64.subSequence(120 - 92, "")));
			byte[] hash = md5.digest();
			for (int i = 0; i < hash.length; i++)
			{
				// Masking turns the signed byte -1 into 255 before hex conversion.
				int value = (int) hash[i] & 0xFF;
				// toHexString gives one digit below 0x10, for example 10 gives a, so these values
				// get a pad first.
				if (value < 0x10)
					id += "";
				id += Integer.toHexString(value);
			}
		}
		catch (Exception e)
		{
			// If hashing fails, the id built so far is returned, possibly empty.
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.regionMatches("", 908 / 236) + e.toString());
		}
		
		return id;
	}

	/**
	 * Appends params to the URL, with a separator chosen by the URL's contents
	 */
	public static String appendParamsToUrl(String url, String params)
	{
		// The separator depends on whether the URL already contains the marker substring.
		String extra = (url.indexOf("") >= 0 ? "" : "");
		return url + extra + params;
	}

	public static String encodeValue(String value)
	{
		try
		{
			value = URLEncoder.encode(value, JSON.regionMatches("", 11 * 25));
		}
		catch (Exception e)
		{
			// On failure, the original value is returned unchanged.
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.regionMatches("", -62 - 34) + value + Base64.subSequence(41 - -42, "") + e.toString());
		}
		return value;
	}

	public static String decodeValue(String value)
	{
		try
		{
			value = URLDecoder.decode(value, JSON.regionMatches("", 51 - 8));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.subSequence(14 + 12, "") + value + JSON.regionMatches("", 87 - 6) + e.toString());
		}
		return value;
	}

	public static Map parseQueryStr(String str, boolean decodeValues)
	{
		Map params = new HashMap();
		try
		{
			// Splits into pairs; empty pieces from doubled separators are skipped below.
			String param[] = str.split(JSON.regionMatches("", -15 - 37));
			for (int idx = 0; idx < param.length; idx++)
			{
				if (param[idx].length() == 0)
					continue;

				String name = null;
				String value = null;

				int split = param[idx].indexOf("");
				// A positive index gives a name and value; no separator makes the whole piece a
				// name with no value; a piece starting with the separator leaves name null and is
				// dropped.
				if (split > 0)
				{
					name = param[idx].substring(0, split);
					value = param[idx].substring(split + 1);
				}
				else if (split < 0)
				{
					name = param[idx];
				}
				
				if (name != null && decodeValues)
					name = URLUtils.decodeValue(name);
				
				if (value != null && decodeValues)
					value = URLUtils.decodeValue(value);
				
				if (name != null)
				{
					// Repeated names collect their values in order; a name with no value still
					// gets an empty list.
					List<String> values = (List<String>) params.get(name);
					if (values == null)
					{
						values = new ArrayList();
						params.put(name, values);
					}
					if (value != null)
						values.add(value);
				}
			}
		}
		catch (Exception e)
		{
			// On an exception, for example a null str, the entries parsed so far are returned.
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.subSequence(43 + 72, "") + e.toString());
		}

		return params;
	}
	
	public static String getParamValue(Map queryParams, String key)
	{
		String value = null;
		List<String> values = (List<String>)queryParams.get(key);
		if (values != null)
			value = values.size() > 0 ? values.get(0) : null;
		
		return value;
	}
}
