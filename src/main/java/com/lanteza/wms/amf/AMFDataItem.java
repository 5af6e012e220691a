/*
 * Wraps one scalar AMF value as a type code plus a boxed value (Double, Boolean, String or Date;
 * no value for NULL) and converts it in both directions. Reading goes through
 * AMFData.deserializeInnerObject and copies the parsed item's type and value. Writing asks the
 * shared serialize context for the current encoding and emits AMF0 or AMF3, using the context's
 * tables for AMF3 strings, XML and dates. The typed accessors convert across types instead of
 * failing and return 0 or false for values that don't convert.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A simple AMF value: number, boolean, string, date, XML, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		this.type = NULL;
	}

	public AMFDataItem(String value)
	{
		if (value == null)
			this.type = NULL;
		else
		{
			this.type = STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		this.type = NUMBER;
		// All numbers, including those built from int and long, are kept as a Double.
		// serializeAMF3 decides later whether the value fits an AMF3 integer.
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			this.type = NULL;
		else
		{
			this.type = DATE;
			this.value = value;
		}
	}

	/** Reads the value from its AMF0 serialized form. */
	public AMFDataItem(byte[] amfData)
	{
		// Starts as NULL, so a buffer that parses to nothing, or to a non-scalar, leaves a null
		// item.
		this.type = NULL;
		deserialize(ByteBuffer.wrap(amfData), createContextDeserialize());
	}

	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		AMFData obj = AMFData.deserializeInnerObject(data, context);
		// Only a scalar result is taken over. An object or array is logged and this item keeps its
		// type and value, and a null result is passed over silently.
		if (obj instanceof AMFDataItem)
		{
			this.type = obj.type;
			this.value = ((AMFDataItem)obj).value;
		}
		else if (obj != null)
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.deserialize: not a simple value: " + obj.getType());
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		// UNDEFINED counts as null here too, so callers such as AMFDataObj.getString treat both
		// alike.
		return type == NULL || type == UNDEFINED;
	}

	public double doubleValue()
	{
		// A boolean becomes 1 or 0 and a date its epoch milliseconds. Text is parsed after
		// trimming. Anything else, or text that isn't a number, becomes 0; for example, " 2.5 "
		// gives 2.5 and "abc" gives 0.
		switch (type)
		{
			case NUMBER:
				return ((Double)value).doubleValue();
			case BOOLEAN:
				return ((Boolean)value).booleanValue() ? 1 : 0;
			case DATE:
				return ((Date)value).getTime();
			case STRING:
			case XML:
			case XMLE4X:
				try
				{
					return Double.parseDouble(((String)value).trim());
				}
				catch (NumberFormatException e)
				{
					return 0;
				}
			default:
				return 0;
		}
	}

	public long longValue()
	{
		// Dates and integer strings are taken exactly, without passing through double, so
		// "9007199254740993" keeps its last digit. Other strings fall through to doubleValue and
		// are truncated toward zero; for example, "12.7" gives 12.
		if (type == DATE)
			return ((Date)value).getTime();
		if (type == STRING)
		{
			try
			{
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return (long)doubleValue();
	}

	public int intValue()
	{
		// The narrower getters cast the long and keep only its low bits: 4294967297L as an int is
		// 1.
		return (int)longValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)longValue();
	}

	public byte byteValue()
	{
		return (byte)longValue();
	}

	public boolean booleanValue()
	{
		switch (type)
		{
			case BOOLEAN:
				return ((Boolean)value).booleanValue();
			case NUMBER:
				return ((Double)value).doubleValue() != 0;
			case STRING:
			{
				String str = ((String)value).trim();
				// Only "true" in any case, or a number other than zero, is true; "false", "yes"
				// and "0.0" all give false.
				if (str.equalsIgnoreCase("true"))
					return true;
				try
				{
					return Double.parseDouble(str) != 0;
				}
				catch (NumberFormatException e)
				{
					return false;
				}
			}
			case DATE:
				// Any date is true. NULL, UNDEFINED and XML values are false.
				return true;
			default:
				return false;
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(out, context);
			else
				serializeAMF3(out, context);
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown, so a failed value may leave part of its bytes in the
			// stream.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out, AMFDataContextSerialize context) throws Exception
	{
		switch (type)
		{
			case NUMBER:
				out.write(NUMBER);
				out.writeDouble(((Double)value).doubleValue());
				break;
			case BOOLEAN:
				out.write(BOOLEAN);
				out.write(((Boolean)value).booleanValue() ? 1 : 0);
				break;
			case STRING:
			{
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				// The limit applies to the UTF-8 byte count, not the character count. Longer
				// strings take the LONGSTRING marker with a 4 byte length; the rest take a 2 byte
				// length.
				if (bytes.length > 0xffff)
				{
					out.write(LONGSTRING);
					out.writeInt(bytes.length);
				}
				else
				{
					out.write(STRING);
					out.writeShort(bytes.length);
				}
				out.write(bytes);
				break;
			}
			case XML:
			{
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				out.write(XML);
				// XML always carries a 4 byte length, whatever its size.
				out.writeInt(bytes.length);
				out.write(bytes);
				break;
			}
			case DATE:
				out.write(DATE);
				out.writeDouble(((Date)value).getTime());
				// The two bytes after the milliseconds are the time zone field, always written as
				// 0.
				out.writeShort(0);
				break;
			case UNDEFINED:
				out.write(UNDEFINED);
				break;
			case XMLE4X:
				// no AMF0 form: written as AMF3
				out.write(AMF3_SWITCH);
				// Entering AMF3 empties the context's reference tables, so this value cannot refer
				// to anything written earlier. The finally returns the context to AMF0 even when
				// the AMF3 write throws, so the values that follow are still written as AMF0.
				context.setObjectEncoding(3);
				try
				{
					serializeAMF3(out, context);
				}
				finally
				{
					context.setObjectEncoding(0);
				}
				break;
			default:
				out.write(NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws Exception
	{
		switch (type)
		{
			case NUMBER:
			{
				double d = ((Double)value).doubleValue();
				// A value goes out as an AMF3 integer only when it is whole, lies between MININT
				// and MAXINT, and is not negative zero (1 / -0.0 is negative infinity). For
				// example, 5.0 becomes an integer, while 2.5, NaN and -0.0 become doubles.
				if (d == Math.rint(d) && d >= AMF3Utils.MININT && d <= AMF3Utils.MAXINT && !(d == 0 && 1 / d < 0))
				{
					out.write(AMF3_INTEGER);
					AMF3Utils.serializeInt(out, (int)d);
				}
				else
				{
					out.write(AMF3_DOUBLE);
					out.writeDouble(d);
				}
				break;
			}
			case BOOLEAN:
				out.write(((Boolean)value).booleanValue() ? AMF3_TRUE : AMF3_FALSE);
				break;
			case STRING:
				out.write(AMF3_STRING);
				context.writeString(out, (String)value);
				break;
			case XML:
			case XMLE4X:
			{
				out.write(type == XML ? AMF3_XMLDOC : AMF3_XML);
				// XML and dates are entered in the object table by the identity of this item.
				// Writing the same item twice in one AMF3 run sends a reference the second time,
				// while an equal but separate item is written in full.
				int reference = context.getObjectReference(this);
				if (reference >= 0)
					AMF3Utils.serializeInt(out, reference << 1);
				else
					AMF3Utils.serializeStringValue(out, (String)value);
				break;
			}
			case DATE:
			{
				out.write(AMF3_DATE);
				int reference = context.getObjectReference(this);
				if (reference >= 0)
					AMF3Utils.serializeInt(out, reference << 1);
				else
				{
					// The integer 1 marks an inline date (low bit 1), followed by its epoch
					// milliseconds as a double.
					AMF3Utils.serializeInt(out, 1);
					out.writeDouble(((Date)value).getTime());
				}
				break;
			}
			case UNDEFINED:
				out.write(AMF3_UNDEFINED);
				break;
			default:
				out.write(AMF3_NULL);
				break;
		}
	}

	public String toString()
	{
		switch (type)
		{
			case NUMBER:
			{
				double d = ((Double)value).doubleValue();
				// Whole numbers smaller than 1e15 in size print without a fraction: 3.0 gives "3",
				// while 2.5 gives "2.5" and 1e16 gives "1.0E16".
				if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
					return Long.toString((long)d);
				return Double.toString(d);
			}
			case NULL:
				return "null";
			case UNDEFINED:
				return "undefined";
			default:
				// Strings and XML return their text, booleans return "true" or "false", and dates
				// use Date.toString.
				return value.toString();
		}
	}
}
