/*
 * Holds an ordered list of AMF values and reads or writes it in whichever encoding the context is
 * in. Reading registers the array in the context before its items, so nested references to it
 * resolve. A failed read keeps the items gathered so far and logs the error.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A dense AMF array (AMF0 strict array).
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = ARRAY;
	}

	public AMFDataArray(ByteBuffer amfData, AMFDataContextDeserialize context)
	{
		this.type = ARRAY;
		deserialize(amfData, context);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData data)
	{
		// A null is stored as an empty AMFDataItem, so the list never holds null and serialize and
		// toString can call every item.
		items.add(data == null ? new AMFDataItem() : data);
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	public Object getValue()
	{
		// This is the live list, not a copy.
		return items;
	}

	/** Reads the items (the type marker has been read), as AMF0 or AMF3 as the context says. */
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		try
		{
			int count;
			if (context.isAMF0())
			{
				// Registered before the count and the items, so an item that refers back to this
				// array finds it.
				context.addObject(this);
				count = data.getInt();
			}
			else
			{
				// The header comes from the context when deserializeAMF3Array has already read it,
				// and is read here otherwise; count is its upper bits.
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(data);
				context.addObject(this);
				count = header >> 1;
				// an associative part has no place in a dense array: read past it
				while (AMF3Utils.deserializeString(data, context).length() > 0)
					AMFData.deserializeInnerObject(data, context);
			}

			for (int i = 0; i < count; i++)
			{
				AMFData obj = AMFData.deserializeInnerObject(data, context);
				// A null item, from the buffer's end or an unknown marker, ends the read early, so
				// the array may hold fewer than count items.
				if (obj == null)
					break;
				items.add(obj);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(ARRAY);
				out.writeInt(items.size());
			}
			else
			{
				out.write(AMF3_ARRAY);
				// A non-negative result means this array was already written in this context, so
				// only its index goes out, as an even U29.
				int reference = context.getObjectReference(this);
				if (reference >= 0)
				{
					AMF3Utils.serializeInt(out, reference << 1);
					return;
				}
				// Writes the inline header, then an empty key to end the associative part; e.g. 3
				// items write 0x07, then 0x01.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (AMFData item : items)
				item.serialize(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(items.get(i).toString());
		}
		sb.append("]");
		return sb.toString();
	}
}
