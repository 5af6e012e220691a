/*
 * Holds an AMF object as a name-to-value map plus a list of names in insertion order. Every
 * iteration follows that list: serialize, toString, getKeys and index access. Deserialize reads
 * either the AMF0 name/value list up to the end marker or the AMF3 traits form, registering the
 * object in the deserialize context first. Serialize writes a typed or plain AMF0 object, or in
 * AMF3 a dynamic object with inline traits, sharing the context's reference tables.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members kept in the order they were added.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Invariant: order holds each key of members exactly once. put adds a key to order only when
	 * it is new, and remove takes it out of both.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		this.type = OBJECT;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public List<String> getKeys()
	{
		// Returns a copy, so callers may change the list without touching the object's order.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public AMFData remove(String key)
	{
		order.remove(key);
		return members.remove(key);
	}

	public void put(String key, AMFData value)
	{
		if (value == null)
			value = new AMFDataItem();
		// Replacing an existing member keeps its original position. Null values were turned into
		// NULL items above, so member values are never null.
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	private AMFDataItem getItem(String key)
	{
		AMFData data = members.get(key);
		if (data instanceof AMFDataItem)
			return (AMFDataItem)data;
		return null;
	}

	/** The member as a string, null when it is missing or null. */
	public String getString(String key)
	{
		AMFData data = members.get(key);
		if (data == null)
			return null;
		// Objects and arrays are returned as their toString text, not as null.
		if (data instanceof AMFDataItem && ((AMFDataItem)data).isNull())
			return null;
		return data.toString();
	}

	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		// A missing member, or one that isn't a scalar, gives 0, as does text that isn't a number.
		return item == null ? 0 : item.intValue();
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.doubleValue();
	}

	public Object getValue()
	{
		return members;
	}

	/**
	 * Consumes the object end marker (0x09) that follows an empty member name; the name's length
	 * has already been read.
	 */
	protected boolean isObjEnd(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// Peeks at the next byte without moving the position and consumes it only when it is the
		// end marker.
		if (data.hasRemaining() && data.get(data.position()) == OBJECTEND)
		{
			data.get();
			return true;
		}
		return false;
	}

	/**
	 * Reads the members (the type marker has been read), as AMF0 or AMF3 as the context says.
	 */
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				// The object is registered before its members are read, so it takes its place in
				// the context's table ahead of any nested object.
				context.addObject(this);
				// Fewer than 3 bytes cannot hold a name length plus a type marker, so the loop
				// stops there without an end marker.
				while (data.remaining() >= 3)
				{
					int nameLength = BufferUtils.getUnsignedShort(data);
					// An empty name that is not followed by the end marker is read as a member
					// with the empty name.
					if (nameLength == 0 && isObjEnd(data, context))
						break;

					String name = readUTF8(data, nameLength);
					AMFData obj = AMFData.deserializeInnerObject(data, context);
					// A member that doesn't parse ends the object; the members read so far are
					// kept.
					if (obj == null)
						break;
					put(name, obj);
				}
			}
			else
				deserializeAMF3(data, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	private void deserializeAMF3(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// When the context holds an int (isIntData), the value from clearIntData is the header;
		// otherwise the header is read from the buffer.
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(data);
		context.addObject(this);

		AMFDataContextDeserialize.Traits traits;
		// When the low two bits are 01, the traits come from the context's table at index header
		// >> 2. Otherwise they are inline: bit 2 means externalizable, bit 3 means dynamic, and
		// header >> 4 sealed names follow the class name. For example, 0x0B gives a dynamic object
		// with no sealed members.
		if ((header & 3) == 1)
			traits = context.getTraits(header >> 2);
		else
		{
			traits = new AMFDataContextDeserialize.Traits();
			traits.externalizable = (header & 4) != 0;
			traits.dynamic = (header & 8) != 0;
			int count = header >> 4;
			traits.className = AMF3Utils.deserializeString(data, context);
			for (int i = 0; i < count; i++)
				traits.names.add(AMF3Utils.deserializeString(data, context));
			// Inline traits are added to the table so that later objects can refer to them by
			// index.
			context.addTraits(traits);
		}

		// An empty class name leaves className as it was.
		if (traits.className.length() > 0)
			this.className = traits.className;

		if (traits.externalizable)
		{
			// the Flex collection wrappers hold one value: their source
			AMFData source = AMFData.deserializeInnerObject(data, context);
			put("source", source);
			return;
		}

		// Sealed member values follow in the same order as the names in the traits.
		for (String name : traits.names)
			put(name, AMFData.deserializeInnerObject(data, context));

		if (traits.dynamic)
		{
			while (true)
			{
				String name = AMF3Utils.deserializeString(data, context);
				// An empty name ends the dynamic members.
				if (name.length() == 0)
					break;
				put(name, AMFData.deserializeInnerObject(data, context));
			}
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				// A non-empty class name makes this a typed object, with the name written before
				// the members.
				if (className != null && className.length() > 0)
				{
					out.write(TYPEDOBJECT);
					out.writeUTF(className);
				}
				else
					out.write(OBJECT);
				for (String key : order)
				{
					out.writeUTF(key);
					// writeUTF limits names to 65535 encoded bytes. A longer name throws; the
					// exception is caught and logged below, leaving the object partly written.
					members.get(key).serialize(out, context);
				}
				// An empty name followed by the end marker closes the object.
				out.writeShort(0);
				out.write(OBJECTEND);
			}
			else
			{
				out.write(AMF3_OBJECT);
				// A repeat of the same object in this AMF3 run is written as a reference to its
				// index.
				int reference = context.getObjectReference(this);
				if (reference >= 0)
				{
					AMF3Utils.serializeInt(out, reference << 1);
					return;
				}
				// inline traits, dynamic, no sealed members
				AMF3Utils.serializeInt(out, 0x0B);
				// A null class name is written as the empty string, which marks an anonymous
				// object.
				context.writeString(out, className == null ? "" : className);
				for (String key : order)
				{
					// An empty key would read back as the end of the dynamic members, so it is
					// left out.
					if (key.length() == 0)
						continue;
					context.writeString(out, key);
					members.get(key).serialize(out, context);
				}
				// The empty string ends the dynamic members.
				AMF3Utils.serializeZeroLengthString(out);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{Obj[]: ");
		int i = 0;
		for (String key : order)
		{
			AMFData value = members.get(key);
			if (i++ > 0)
				sb.append(", ");
			// Strings, dates and XML appear in quotes.
			if (value.getType() == STRING || value.getType() == DATE || value.getType() == XML)
				sb.append(key + ": \"" + value.toString() + "\"");
			else
				sb.append(key + ": " + value.toString());
		}
		sb.append("}");
		return sb.toString();
	}
}
