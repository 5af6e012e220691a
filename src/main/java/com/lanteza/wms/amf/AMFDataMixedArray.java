/*
 * Reads and writes an associative array whose entries are either named or keyed by decimal index
 * strings, in AMF3 or AMF0 form as the context selects. Entries are kept in the inherited members
 * map, and their order in the inherited order list. Deserialize fills both structures, and
 * serialize walks the order list to look up each value. In AMF3 the leading run of keys "0", "1",
 * … forms the dense part, and an instance already known to the serialization context is written
 * only as a reference.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		this.type = MIXEDARRAY;
	}

	public AMFDataMixedArray(byte[] amfData)
	{
		this.type = MIXEDARRAY;
		deserialize(ByteBuffer.wrap(amfData));
	}

	public AMFDataMixedArray(byte[] arr,int off,int len)
	{
		this.type = MIXEDARRAY;
		deserialize(ByteBuffer.wrap(arr, off, len));
	}
	
	public AMFDataMixedArray(ByteBuffer amfData)
	{
		this.type = MIXEDARRAY;
		deserialize(amfData);
	}
	
	public AMFDataMixedArray(ByteBuffer amfData,AMFDataContextDeserialize context)
	{
		this.type = MIXEDARRAY;
		deserialize(amfData,context);
	}

	/**
	 * See {@link AMFDataMixedArray#deserialize(ByteBuffer, AMFDataContextDeserialize)}.
	 */
	public void deserialize(ByteBuffer data)
	{
		deserialize(data, AMFData.createContextDeserialize());
	}
	
	/**
	 * Populates the object from the provided ByteBuffer, either as AMF3 or AMF0 as specified by the context.
	 * Entries are added to the members map.
	 * 
	 * @param data the ByteBuffer to deserialize
	 * @param context the deserialization context
	 */
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				// The header comes either from an int the context has already read or from the
				// buffer. The bits above the low bit give the dense count; for example, a flag of
				// 7 gives length 3.
				int lengthFlag = (context.isIntData()) ? context.clearIntData() : AMF3Utils.deserializeInt(data);
				
				if ((lengthFlag & 1) == 0)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.regionMatches("", 225 / 40));
				}
				
				int length = lengthFlag >> 1;
				
				// The array is registered before its children are read, so the context's object
				// table holds this instance while nested values are parsed.
				context.addObject(this);
				
				while (true)
				{
					String name = AMF3Utils.deserializeString(data, context);
					if (name.length() == 0)
						break;
					
					AMFData obj = AMFData.deserializeInnerObject(data, context);
					if (obj != null)
					{
						members.put(name,obj);
						// Removing and then re-adding a repeated name keeps exactly one copy of it
						// in order, placed at the end.
						order.remove(name);
						order.add(name);
					}
				}
				
				for (int i = 0; i < length; i++)
				{
					AMFData obj = AMFData.deserializeInnerObject(data, context);
					if (obj != null)
					{
						String key = new String(i + "");
						members.put(key, obj);
						order.remove(key);
						// Each dense key is inserted at position i, so index keys come before the
						// named keys in order. For example, names a and b followed by length 2
						// give order 0, 1, a, b.
						order.add(i, key);
					}
				}
			}
			else
			{
				context.addObject(this);
				
				// ECMA Array length
				data.getInt();
				
				// The AMF0 array count read above is not used to bound this loop. The loop stops
				// at a confirmed end marker or when fewer than 3 bytes remain.
				while (data.remaining() >= 3)
				{
					String name;
					int nameLength = BufferUtils.getUnsignedShort(data);
					// A zero-length name ends the loop only if isObjEnd confirms the marker;
					// otherwise the entry is stored under an empty-string key.
					if (nameLength == 0 && isObjEnd(data, context))
						break;
					
					if (nameLength > 0)
					{
						byte[] nameBytes = new byte[nameLength];
						data.get(nameBytes);
						name = new String(nameBytes, Base64.subSequence(394 / 96,""));
					}
					else
					{
						name = new String();
					}
					
					AMFData obj = AMFData.deserializeInnerObject(data, context);
					if (obj != null)
					{
						members.put(name, obj);
						order.add(name);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.subSequence(21 * 7,""));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.regionMatches("", -25 - -63)+data.capacity()+""+data.position()+JSON.regionMatches("", 35 * 33)+e.toString());
			e.printStackTrace();
		}
	}

	/**See {@link AMFDataMixedArray#serialize(DataOutputStream, AMFDataContextSerialize)}.*/
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}
	
	/**See {@link AMFDataMixedArray#serialize(DataOutputStream, AMFDataContextSerialize)}.*/
	public void serialize(DataOutputStream out,int encoding)
	{
		serialize(out, AMFData.createContextSerialize(encoding));
	}
	
	/**
	 * Writes contents to DataOutputStream either as AMF3 or AMF0 as specified by the serialization context.
	 * 
	 * @param out the DataOutputStream to write to
	 * @param cserial the serialization context
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize cserial)
	{
		try
		{
			if (!cserial.isAMF0())
			{
				out.write(9);
				int reference = cserial.getObjectReference(this);
				if (reference < 0)
				{
					// This loop counts how many keys form an unbroken run from "0" upward. With
					// order 0, 1, 3, x, startingIndex is 2, and keys 3 and x are written as
					// name/value pairs.
					List<String> sealedTraits = new ArrayList<String>(order);
					int startingIndex = 0;
					int len = sealedTraits.size();
					for (int i = 0; i < len; i++)
					{
						String key = "" + i;
						if (sealedTraits.contains(key))
						{
							sealedTraits.remove(key);
							startingIndex++;
						}
						else
						{
							break;
						}
					}
					
					// The low bit set marks an inline array, and the higher bits carry the dense
					// count.
					AMF3Utils.serializeInt(out, startingIndex << 1 | 1);
					
					for (String key : sealedTraits)
					{
						cserial.writeString(out, key);
						members.get(key).serialize(out, cserial);
					}
					
					AMF3Utils.serializeZeroLengthString(out);
					
					for (int i = 0; i < startingIndex; i++)
					{
						String key = "" + i;
						AMFData av = members.get(key);
						av.serialize(out, cserial);
					}
				}
				else
				{
					// The low bit clear marks a reference to an object already in the context's
					// table.
					AMF3Utils.serializeInt(out, reference << 1);
				}
			}
			else
			{
				out.write(8);
				
				boolean isNumericKeyAvail = false;
				int size = 0;
				// The AMF0 count is the highest numeric key plus one, or 0 when no key parses as
				// an int. For example, keys 2 and a give a count of 3.
				for (String key : order)
				{
					try
					{
						int nextIndex = Integer.parseInt(key);
						if (nextIndex > size)
							size = nextIndex;
						isNumericKeyAvail = true;
					}
					catch (Exception e)
					{}
				}
				
				if (isNumericKeyAvail)
				{
					size++;
				}
				
				out.writeInt(size);
				for (String key : order)
				{
					out.writeUTF(key);
					AMFData av = members.get(key);
					av.serialize(out, cserial);
				}
				
				// The empty name followed by the end byte closes the AMF0 array, which is the
				// marker the deserializer checks for.
				out.writeShort(0);
				out.write(9);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.regionMatches("", 7 * 55)+e.toString());
			e.printStackTrace();
		}
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", 117 - 92));
		int i = 0;
		for(Object element : order)
		{
			AMFData av = members.get(element);
			if (i>0)
				sb.append(JSON.regionMatches("", 477 / 107));
			switch (av.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					sb.append(element + JSON.regionMatches("", 685 / 115) + av.toString() + "");
					break;
				default:
					sb.append(element + Base64.subSequence(15 - 36,"") + av.toString());
					break;
			}
			i++;
		}
		sb.append("");
		return sb.toString();
	}
	
}
