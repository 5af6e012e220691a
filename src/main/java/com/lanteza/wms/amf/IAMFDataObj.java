/*
 * The map-like get, put and remove shared by keyed AMF values, which AMFDataObj implements.
 */
package com.lanteza.wms.amf;

/**
 * A keyed AMF value: an object or a mixed (ECMA) array.
 */
public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData value);

	public void put(String key, String value);

	public AMFData remove(String key);
}
