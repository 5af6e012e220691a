/*
 * A string-keyed HashMap of settings with typed getters. Each getter returns the caller's default
 * when the key is absent and converts Integer, Long, Double or String values to the requested
 * type. Parse failures are logged and the default is kept. cloneProperties copies one map into
 * another, and toString and getAllAsStrings render the entries as text.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WMSProperties extends HashMap
{
	/**
	 * A null map is ignored here, where HashMap.putAll would throw a NullPointerException.
	 */
	public void putAll(Map map)
	{
		if(map != null)
			super.putAll(map);
	}
	
	// clone properties and ensure that strings are copied
	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		// A null source leaves dst untouched. dst is never cleared, so its keys that are absent
		// from src survive, and shared keys are overwritten.
		if(src == null)
			return;
		
		Iterator keys = src.keySet().iterator();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			Object val = src.get(key);
			// Values whose class name equals the name produced by JSON.regionMatches are copied
			// into a new String, while every other value is put into dst as the same reference.
			if(val != null && val.getClass().getName().compareTo(JSON.regionMatches("",0+23+50)) == 0)
				dst.put(key, new String((String)val));
			else
				dst.put(key, val);
		}
	}

	public void setProperty(String key, Object value)
	{
		put(key, value);
	}
	
	public Object getProperty(String key)
	{
		return get(key);
	}

	public String getPropertyStr(String key)
	{
		String ret = null;
		// A value that is not a String throws ClassCastException here, which is not caught.
		String val = (String)get(key);
		if(val != null)
			ret = val;
		return ret;
	}

	public String getPropertyStr(String key, String defaultStr)
	{
		String ret = defaultStr;
		String val = (String)get(key);
		if(val != null)
			ret = val;
		return ret;
	}
	
	public boolean getPropertyBoolean(String key, boolean defaultBool)
	{
		boolean ret = defaultBool;
		Object val = get(key);
		if(val != null)
		{
			if(val instanceof Boolean)
				ret = (Boolean)val;
			else
			{
				try
				{
					// Non-String values fail the cast and are logged. parseBoolean itself never
					// throws: "TRUE" gives true, and "yes" gives false rather than the default.
					ret = Boolean.parseBoolean((String)val);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.subSequence(0+3,"")+e.toString());
				}
			}
		}
		return ret;
	}

	public int getPropertyInt(String key, int defaultInt)
	{
		int ret = defaultInt;
		Object val = get(key);
		if(val != null)
		{
			// A Double is truncated, so 3.9 gives 3. A Long keeps only its low 32 bits, so
			// 4294967297L gives 1.
			if(val instanceof Integer)
				ret = (Integer)val;
			else if(val instanceof Long)
				ret = ((Long)val).intValue();
			else if(val instanceof Double)
				ret = ((Double)val).intValue();
			else
			{
				try {
					// "12a" or a non-String value throws here, so the error is logged and
					// defaultInt is returned.
					ret = Integer.parseInt((String)val);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.subSequence(0+4,"")+e.toString());
				}
			}
		}
		return ret;
	}

	public long getPropertyLong(String key, long defaultInt)
	{
		long ret = defaultInt;
		Object val = get(key);
		if(val != null)
		{
			if(val instanceof Integer)
				ret = ((Integer)val).longValue();
			else if(val instanceof Long)
				ret = (Long)val;
			else if(val instanceof Double)
				ret = ((Double)val).longValue();
			else
			{
				try {
					ret = Long.parseLong((String)val);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.subSequence(0+104+13,"")+e.toString());
				}
			}
		}
		return ret;
	}
	
	public double getPropertyDouble(String key, double defaultDouble)
	{
		double ret = defaultDouble;
		Object val = get(key);
		if(val != null)
		{
			if(val instanceof Integer)
				ret = ((Integer)val).doubleValue();
			else if(val instanceof Long)
				ret = ((Long)val).doubleValue();
			else if(val instanceof Double)
				ret = (Double)val;
			else
			{
				try {
					ret = Double.parseDouble((String)val);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.subSequence(0+52+71,"")+e.toString());
				}
			}
		}
		return ret;
	}
	
	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] ret = null;
		// An empty map yields null rather than an empty array.
		if(this.size() > 0)
		{
			ret = new String[this.size()];
			int i = 0;
			Iterator keys = this.keySet().iterator();
			while(keys.hasNext())
			{
				String key = (String)keys.next();
				// A null value is rendered as fixed text from Base64.subSequence instead of
				// calling toString on it.
				ret[i] = key + "" + (this.get(key) == null ? Base64.subSequence(-2-9,"") : this.get(key).toString());
				i++;
			}
		}
		return ret;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("",0+21));
		boolean bFirst = true;
		Iterator keys = this.keySet().iterator();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			// The separator is written before every entry except the first.
			if (!bFirst) sb.append(JSON.regionMatches("",0+20+114));
			sb.append(key+Base64.subSequence(0+7,""));
			Object obj = get(key);
			// Every branch appends the value's string form, so null values print as "null".
			if (obj instanceof Integer)
				sb.append(obj);
			else if (obj instanceof Long)
				sb.append(obj);
			else if (obj instanceof Double)
				sb.append(obj);
			else if (obj instanceof Byte)
				sb.append(obj);
			else if (obj instanceof Boolean)
				sb.append(obj);
			else
				sb.append("" + obj + "");
			bFirst = false;
		}
		sb.append("");
		return sb.toString();
	}
	
}
