package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * List of {@link AMFData} objects.  Deserialization is dependent on the 
 * context of this list.
 *
 */
public class AMFDataList extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>(); 
	
	public AMFDataList()
	{
		this.type = ARRAY;
	}

	public AMFDataList(byte[] amfData)
	{
		this.type = ARRAY;
		deserialize(ByteBuffer.wrap(amfData));
	}
	
	public AMFDataList(byte[] arr,int off,int len)
	{
		this.type = ARRAY;
		deserialize(ByteBuffer.wrap(arr, off, len));
	}

	public AMFDataList(ByteBuffer amfData)
	{
		this.type = ARRAY;
		deserialize(amfData);
	}
	
	public AMFDataList(ByteBuffer amfData,AMFDataContextDeserialize context)
	{
		this.type = ARRAY;
		deserialize(amfData,context);
	}
	
	public AMFData remove(int index)
	{
		if (index < items.size())
			return items.remove(index);
		
		return null;
	}
	
	public int size()
	{
		return items.size();
	}
	
	public void add(AMFData data)
	{
		items.add(data);
	}
	
	public void add(String data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(double data)
	{
		items.add(new AMFDataItem(data));
	}
	
	public void add(int data)
	{
		items.add(new AMFDataItem(data));
	}
	
	public void add(long data)
	{
		items.add(new AMFDataItem(data));
	}
	
	public void add (java.util.Date data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(boolean data)
	{
		items.add(new AMFDataItem(data));
	}
	
	public void add(int index,AMFData data)
	{
		items.add(index, data);
	}
	
	public void add(int index,String data)
	{
		items.add(index, new AMFDataItem(data));
	}

	public void add(int index,double data)
	{
		items.add(index, new AMFDataItem(data));
	}
	
	public void add(int index,int data)
	{
		items.add(index, new AMFDataItem(data));
	}
	
	public void add(int index,long data)
	{
		items.add(index, new AMFDataItem(data));
	}
	
	public void add (int index,java.util.Date data)
	{
		items.add(index, new AMFDataItem(data));
	}

	public void add(int index,boolean data)
	{
		items.add(index, new AMFDataItem(data));
	}

	public void set(int index,AMFData data)
	{
		items.set(index, data);
	}
	
	public void set(int index,String data)
	{
		items.set(index, new AMFDataItem(data));
	}

	public void set(int index,double data)
	{
		items.set(index, new AMFDataItem(data));
	}
	
	public void set(int index,int data)
	{
		items.set(index, new AMFDataItem(data));
	}
	
	public void set(int index,long data)
	{
		items.set(index, new AMFDataItem(data));
	}
	
	public void set(int index,java.util.Date data)
	{
		items.set(index, new AMFDataItem(data));
	}

	public void set(int index,boolean data)
	{
		items.set(index, new AMFDataItem(data));
	}

	/**
	 * Returns the type of the {@link AMFData} object
	 * @param index the index of the desired object
	 * @return the type of the object, otherwise -1 if not found
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;
				
			AMFData item = items.get(index);
			if (item==null)
				return -1;
			
			return item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.subSequence(7 - -54,"")+e.toString());
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Returns an {@link AMFData} object
	 * @param index the index of the desired object
	 * @return the requested object, otherwise null if not found
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;
				
			return items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.subSequence(63 + 87,"")+e.toString());
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Returns a string value of the object
	 * @param index the index of the desired object
	 * @return the requested string value, otherwise null if not found
	 */
	public String getString(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.toString();
		
		return null;
	}
	
	/**
	 * Returns a int value of the object
	 * @param index the index of the desired object
	 * @return the requested int value, otherwise 0 if not found
	 */
	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.intValue();
		
		return 0;
	}

	/**
	 * Returns a long value of the object
	 * @param index the index of the desired object
	 * @return the requested long value, otherwise 0 if not found
	 */
	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.longValue();
		
		return 0;
	}
	
	/**
	 * Returns a double value of the object
	 * @param index the index of the desired object
	 * @return the requested double value, otherwise 0 if not found
	 */
	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.doubleValue();
		
		return 0;
	}

	/**
	 * Returns a float value of the object
	 * @param index the index of the desired object
	 * @return the requested float value, otherwise 0 if not found
	 */
	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.floatValue();
		
		return 0;
	}

	/**
	 * Returns a short value of the object
	 * @param index the index of the desired object
	 * @return the requested short value, otherwise 0 if not found
	 */
	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.shortValue();
		
		return 0;
	}

	/**
	 * Returns a byte value of the object
	 * @param index the index of the desired object
	 * @return the requested byte value, otherwise 0 if not found
	 */
	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.byteValue();
		
		return 0;
	}

	/**
	 * Returns a boolean value of the object
	 * @param index the index of the desired object
	 * @return the requested boolean value, otherwise false if not found
	 */
	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.booleanValue();
		
		return false;
	}

	/**
	 * Returns a java.util.Date value of the object
	 * @param index the index of the desired object
	 * @return the requested java.util.Date value. If the object is not of the date type or the index is past the end of the list then null is returned
	 */
	public Date getDate(int index)
	{
		Date dateValue = null;
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
		{
			if (item.getType() == DATE)
				dateValue = (Date)item.getValue();
		}
		
		return dateValue;
	}

	/**
	 * Returns an {@link AMFDataObj} object.
	 * @param index the index of the desired object
	 * @return the requested object, otherwise null if not found
	 */
	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj)get(index);
	}
	
	/**
	 * See {@link AMFDataList#deserialize(ByteBuffer, AMFDataContextDeserialize)}
	 */
	public void deserialize(ByteBuffer data)
	{
		deserialize(data, AMFData.createContextDeserialize());
	}
	
	/**
	 * Enumerates through the ByteBuffer adding each {@link AMFData} it finds to this list.  
	 * The object encoding of the context is reset to AMF0 after each item.
	 * @param data the ByteBuffer to deserialize
	 * @param context the deserialization context
	 */
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		try
		{
			while (data.hasRemaining())
			{	
				AMFData obj = AMFData.deserializeInnerObject(data, context);
				if (obj != null)
					items.add(obj);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.regionMatches("", 62 + 61));
				
				context.setObjectEncoding(0);		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.regionMatches("", 126 + 112)+data.position()+""+data.limit()+Base64.subSequence(29 * 7,"")+e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.subSequence(12 - 9,"")+DebugUtils.formatBytes(data.array())+JSON.regionMatches("", 61 * 19));
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * See {@link AMFDataList#serialize(DataOutputStream, AMFDataContextSerialize, byte[] prefix)}
	 */
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	/**
	 * See {@link AMFDataList#serialize(DataOutputStream, AMFDataContextSerialize, byte[] prefix)}
	 */
	public void serialize(DataOutputStream out,int encoding)
	{
		serialize(out, AMFData.createContextSerialize(encoding), null);
	}
	
	/**
	 * See {@link AMFDataList#serialize(DataOutputStream, AMFDataContextSerialize, byte[] prefix)}
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize cserial)
	{
		serialize(out, cserial, null);
	}
	
	/**
	 * Enumerates through the item list and serializes the contents to the DataOutputStream.
	 * @param out the DataOutputStream to write to
	 * @param cserial the context to serialize in
	 * @param prefix bytes written before the items, or null
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize cserial, byte[] prefix)
	{
		try
		{
			if (prefix != null)
				out.write(prefix);
			
			int targetEncoding = cserial.getTargetEncoding();
			for (AMFData item : items)
			{
				if (cserial.getObjectEncoding() < targetEncoding && triggerAMF3Switch(item))
				{
					out.write(17);
					cserial.setObjectEncoding(targetEncoding);
				}
				item.serialize(out, cserial);
				cserial.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.subSequence(26 + 61,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * See {@link AMFDataList#serialize(AMFDataContextSerialize, byte[] prefix)}
	 */
	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}
	
	/**
	 * See {@link AMFDataList#serialize(AMFDataContextSerialize, byte[] prefix)}
	 */
	public byte[] serialize(int encoding)
	{
		return serialize(AMFData.createContextSerialize(encoding));
	}

	/**
	 * See {@link AMFDataList#serialize(AMFDataContextSerialize, byte[] prefix)}
	 */
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}
	
	/**
	 * See {@link AMFDataList#serialize(DataOutputStream, AMFDataContextSerialize, byte[] prefix)}
	 */
	public byte[] serialize(AMFDataContextSerialize context, byte[] prefix)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(new DataOutputStream(out), context, prefix);
		return out.toByteArray();
	}
	
	public Object getValue()
	{
		return items;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(10 - -1,""));
		int i=0;
		for(AMFData item : items)
		{
			if (item.getType() == OBJECT)
				sb.append(""+(i++)+Base64.subSequence(110 + 85,"")+item.toString()+"\n");
			else
				sb.append(""+(i++)+Base64.subSequence(-41 - 10,"")+item.toString()+"\n");
		}
		return sb.toString();
	}
}
