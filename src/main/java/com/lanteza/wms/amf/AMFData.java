/*
 * Base of the AMF value tree and the entry point for reading. deserializeInnerObject reads one
 * type marker and builds an AMFDataItem, AMFDataObj, AMFDataArray, AMFDataMixedArray or
 * AMFDataByteArray; the container classes call back into it for nested values. One
 * AMFDataContextDeserialize is passed through the whole read and holds the current encoding and
 * the reference tables, so nested readers must share it. Writing goes through each subclass's
 * serialize with an AMFDataContextSerialize, and the convenience overloads start one in AMF0.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A value in Action Message Format. The data types are the AMF0 type markers; values read from
 * AMF3 are mapped onto them (AMF3 integers become numbers, AMF3 XML documents XML).
 */
public abstract class AMFData
{
	public static final int NUMBER = 0;
	public static final int BOOLEAN = 1;
	public static final int STRING = 2;
	public static final int OBJECT = 3;
	public static final int MOVIECLIP = 4;
	public static final int NULL = 5;
	public static final int UNDEFINED = 6;
	public static final int REFERENCE = 7;
	public static final int MIXEDARRAY = 8;
	public static final int OBJECTEND = 9;
	public static final int ARRAY = 10;
	public static final int DATE = 11;
	public static final int LONGSTRING = 12;
	public static final int UNSUPPORTED = 13;
	public static final int RECORDSET = 14;
	public static final int XML = 15;
	public static final int TYPEDOBJECT = 16;
	public static final int AMF3_SWITCH = 17;
	public static final int BYTEARRAY = 33;
	public static final int XMLE4X = 34;

	// AMF3 type markers
	protected static final int AMF3_UNDEFINED = 0x00;
	protected static final int AMF3_NULL = 0x01;
	protected static final int AMF3_FALSE = 0x02;
	protected static final int AMF3_TRUE = 0x03;
	protected static final int AMF3_INTEGER = 0x04;
	protected static final int AMF3_DOUBLE = 0x05;
	protected static final int AMF3_STRING = 0x06;
	protected static final int AMF3_XMLDOC = 0x07;
	protected static final int AMF3_DATE = 0x08;
	protected static final int AMF3_ARRAY = 0x09;
	protected static final int AMF3_OBJECT = 0x0A;
	protected static final int AMF3_XML = 0x0B;
	protected static final int AMF3_BYTEARRAY = 0x0C;

	/**
	 * Subclasses set this in their constructors, and the reader overwrites it on items to mark
	 * XML, XMLE4X or UNDEFINED.
	 */
	protected int type = UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0));
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A fresh context on each call, so references never span two serialize() results.
		serialize(new DataOutputStream(bytes), createContextSerialize(0));
		return bytes.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int encoding)
	{
		return new AMFDataContextSerialize(encoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/** True for the values that are written in AMF3 once a message targets AMF3: the complex ones. */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		switch (data.getType())
		{
			case OBJECT:
			case MIXEDARRAY:
			case ARRAY:
			case TYPEDOBJECT:
			case BYTEARRAY:
			case XMLE4X:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Reads one value (its type marker first) in the context's encoding. An AMF0 switch marker reads
	 * the next value as AMF3 and returns to the former encoding.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// An exhausted buffer gives null, which the container readers take as the end of their
		// items.
		if (!data.hasRemaining())
			return null;

		// In AMF3 mode deserializeAMF3 reads the marker, so this one method serves both encodings.
		if (!context.isAMF0())
			return deserializeAMF3(data, context);

		int marker = data.get() & 0xff;
		switch (marker)
		{
			case NUMBER:
				return new AMFDataItem(data.getDouble());
			case BOOLEAN:
				return new AMFDataItem(data.get() != 0);
			case STRING:
				// STRING has an unsigned 16-bit length, while LONGSTRING and XML have a 32-bit
				// one; readUTF8 reads nothing for a length of zero or below.
				return new AMFDataItem(readUTF8(data, data.getShort() & 0xffff));
			case LONGSTRING:
				return new AMFDataItem(readUTF8(data, data.getInt()));
			case XML:
			{
				AMFDataItem item = new AMFDataItem(readUTF8(data, data.getInt()));
				item.type = XML;
				return item;
			}
			case NULL:
				return new AMFDataItem();
			case UNDEFINED:
			// UNDEFINED and UNSUPPORTED both come back as an item whose type is forced to
			// UNDEFINED.
			case UNSUPPORTED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = UNDEFINED;
				return item;
			}
			case DATE:
			{
				// The milliseconds are a double, truncated toward zero by the cast to long.
				double millis = data.getDouble();
				data.getShort(); // time zone, not used
				return new AMFDataItem(new Date((long)millis));
			}
			case OBJECT:
			{
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(data, context);
				return obj;
			}
			case TYPEDOBJECT:
			{
				// A typed object is a plain object whose class name is read before its members.
				String className = readUTF8(data, data.getShort() & 0xffff);
				AMFDataObj obj = new AMFDataObj();
				obj.setClassName(className);
				obj.deserialize(data, context);
				return obj;
			}
			case MIXEDARRAY:
				return new AMFDataMixedArray(data, context);
			case ARRAY:
				return new AMFDataArray(data, context);
			case REFERENCE:
				// The 16-bit index counts the AMF0 objects registered so far in this context; an
				// index out of range makes getObject throw IllegalArgumentException.
				return context.getObject(data.getShort() & 0xffff);
			case AMF3_SWITCH:
			{
				// Moving from 0 to 3 clears the AMF3 tables. The finally block restores AMF0 even
				// when the read throws, so only this one value is read as AMF3.
				context.setObjectEncoding(3);
				try
				{
					return deserializeAMF3(data, context);
				}
				finally
				{
					context.setObjectEncoding(0);
				}
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF0 type: " + marker);
				// Jumping to the limit stops all further reading: the next call sees no remaining
				// bytes and returns null.
				data.position(data.limit());
				return null;
		}
	}

	private static AMFData deserializeAMF3(ByteBuffer data, AMFDataContextDeserialize context)
	{
		int marker = data.get() & 0xff;
		switch (marker)
		{
			case AMF3_UNDEFINED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = UNDEFINED;
				return item;
			}
			case AMF3_NULL:
				return new AMFDataItem();
			case AMF3_FALSE:
				return new AMFDataItem(false);
			case AMF3_TRUE:
				return new AMFDataItem(true);
			case AMF3_INTEGER:
				// AMF3 integers are widened to double so they look like AMF0 numbers.
				return new AMFDataItem((double)AMF3Utils.deserializeSignedInt(data));
			case AMF3_DOUBLE:
				return new AMFDataItem(data.getDouble());
			case AMF3_STRING:
				// Strings go to the string table inside deserializeString, not to the object
				// table.
				return new AMFDataItem(AMF3Utils.deserializeString(data, context));
			case AMF3_XMLDOC:
			case AMF3_XML:
			case AMF3_DATE:
			case AMF3_ARRAY:
			case AMF3_OBJECT:
			case AMF3_BYTEARRAY:
			{
				// Every complex AMF3 type starts with a U29 whose low bit says inline (1) or
				// reference (0).
				int header = AMF3Utils.deserializeInt(data);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);

				switch (marker)
				{
					case AMF3_XMLDOC:
					case AMF3_XML:
					{
						// For XML, the header's upper bits are the byte length of the text.
						AMFDataItem item = new AMFDataItem(readUTF8(data, header >> 1));
						item.type = (marker == AMF3_XML) ? XMLE4X : XML;
						// XML, dates and byte arrays are registered in the object table in read
						// order, so later references can find them by index.
						context.addObject(item);
						return item;
					}
					case AMF3_DATE:
					{
						// The date header carries only the inline flag; the value follows as a
						// double of milliseconds.
						AMFDataItem item = new AMFDataItem(new Date((long)data.getDouble()));
						context.addObject(item);
						return item;
					}
					case AMF3_BYTEARRAY:
					{
						byte[] bytes = new byte[header >> 1];
						data.get(bytes);
						AMFDataByteArray item = new AMFDataByteArray(bytes);
						context.addObject(item);
						return item;
					}
					case AMF3_ARRAY:
						return deserializeAMF3Array(data, context, header);
					default:
					{
						// The header is already consumed, so it is handed to the object reader
						// through the context.
						context.setIntData(header);
						AMFDataObj obj = new AMFDataObj();
						obj.deserialize(data, context);
						return obj;
					}
				}
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF3 type: " + marker);
				data.position(data.limit());
				return null;
		}
	}

	// an AMF3 array with an associative part becomes a mixed array, a dense one an array
	private static AMFData deserializeAMF3Array(ByteBuffer data, AMFDataContextDeserialize context, int header)
	{
		int start = data.position();
		// The absolute get peeks without moving the position. A first byte of 0x01 is an empty
		// first key, so there is no associative part; e.g. header 0x07 followed by 0x01 becomes an
		// AMFDataArray of 3 items.
		boolean associative = (data.get(start) & 0xff) != 0x01;
		// The header goes into the context so the array constructor does not read it a second
		// time.
		context.setIntData(header);
		if (associative)
			return new AMFDataMixedArray(data, context);
		return new AMFDataArray(data, context);
	}

	protected static String readUTF8(ByteBuffer data, int len)
	{
		// A length of zero or below yields an empty string and consumes nothing; a length past the
		// remaining bytes throws BufferUnderflowException.
		if (len <= 0)
			return "";
		byte[] bytes = new byte[len];
		data.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
