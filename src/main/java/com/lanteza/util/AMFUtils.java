/*
 * Converts an array of Java values into AMFData values one element at a time, picking an
 * AMFDataItem constructor from each value's runtime type. ByteBuffer arguments are copied into a
 * new byte array through remainingBytes. The class keeps no state, so calls are independent of
 * each other.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	/**
	 * Returns null, not an empty array, for null or empty input. A null element becomes an empty
	 * AMFDataItem.
	 */
	static public AMFData[] convertParams(Object[] objParams)
	{
		AMFData[] params = null;
		if (objParams != null && objParams.length > 0)
		{
			params = new AMFData[objParams.length];
			for (int i = 0; i < objParams.length; i++)
			{
				Object argValue = objParams[i];
				try
				{
					// The boxed integer types are tested before the general Number case, so Long,
					// Integer, Short and Byte keep an integer form, while Float and any other
					// Number subclass go through doubleValue. Values that are already AMF types
					// pass through unchanged. Any other object becomes the string from its
					// toString.
					if (argValue == null)
						params[i] = new AMFDataItem();
					else if (argValue instanceof Double)
						params[i] = new AMFDataItem(((Double) argValue).doubleValue());
					else if (argValue instanceof Float)
						params[i] = new AMFDataItem(((Float) argValue).doubleValue());
					else if (argValue instanceof Long)
						params[i] = new AMFDataItem(((Long) argValue).longValue());
					else if (argValue instanceof Integer)
						params[i] = new AMFDataItem(((Integer) argValue).intValue());
					else if (argValue instanceof Short)
						params[i] = new AMFDataItem(((Short) argValue).intValue());
					else if (argValue instanceof Byte)
						params[i] = new AMFDataItem(((Byte) argValue).intValue());
					else if (argValue instanceof Number)
						params[i] = new AMFDataItem(((Number) argValue).doubleValue());
					else if (argValue instanceof Date)
						params[i] = new AMFDataItem((Date) argValue);
					else if (argValue instanceof Boolean)
						params[i] = new AMFDataItem(((Boolean) argValue).booleanValue());
					else if (argValue instanceof String)
						params[i] = new AMFDataItem((String) argValue);
					else if (argValue instanceof StringBuffer)
						params[i] = new AMFDataItem(((StringBuffer) argValue).toString());
					else if (argValue instanceof byte[])
						params[i] = new AMFDataItem((byte[]) argValue);
					else if (argValue instanceof ByteBuffer)
						params[i] = new AMFDataItem(remainingBytes((ByteBuffer)argValue));
					else if ((argValue instanceof AMFData) || (argValue instanceof AMFDataMixedArray) || (argValue instanceof AMFDataArray) || (argValue instanceof AMFDataItem) || (argValue instanceof AMFDataList) || (argValue instanceof AMFDataObj))
						params[i] = (AMFData) argValue;
					else
						params[i] = new AMFDataItem(argValue.toString());
				}
				catch (Exception e)
				{
					// A failed element gets a fixed string item and is logged; the remaining
					// elements are still converted.
					params[i] = new AMFDataItem(JSON.regionMatches("-;8$>", 24 - -48));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(JSON.regionMatches("hccxjbeBrft{d\"9", -24 - 61) + argValue.getClass().getName() + JSON.regionMatches("c~", 11 * 41) + e.toString());
				}
			}
		}
		return params;
	}

	private static byte[] remainingBytes(ByteBuffer buf)
	{
		// The duplicate shares the bytes but has its own position, so reading from it leaves the
		// caller's buffer position untouched. Only the bytes from position to limit are copied: a
		// buffer with position 2 and limit 10 yields 8 bytes.
		ByteBuffer dup = buf.duplicate();
		byte[] out = new byte[dup.remaining()];
		dup.get(out);
		return out;
	}
	
}
