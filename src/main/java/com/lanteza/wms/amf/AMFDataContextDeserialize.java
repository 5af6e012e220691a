/*
 * Tracks what a reader needs across one message: the current encoding, a one-shot slot for an AMF3
 * header already read, and separate reference tables for AMF0 objects and for AMF3 objects,
 * strings and traits. Readers add entries in read order and look them up by index. Lookups throw
 * IllegalArgumentException when the index is out of range.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one deserialization: the current object encoding (0: AMF0, 3: AMF3) and the reference tables.
 * The AMF3 tables start afresh at each switch from AMF0 to AMF3.
 */
public class AMFDataContextDeserialize
{
	/** The traits of an AMF3 object: class name, sealed member names, dynamic and externalizable flags. */
	public static class Traits
	{
		public String className = "";
		public boolean dynamic = false;
		public boolean externalizable = false;
		public List<String> names = new ArrayList<String>();
	}

	private int objectEncoding = 0;
	private boolean intDataSet = false;
	private int intData = 0;

	/**
	 * The AMF0 table is never cleared, so AMF0 references count across every AMF3 switch in the
	 * message.
	 */
	private List<AMFData> amf0Objects = new ArrayList<AMFData>();
	private List<AMFData> amf3Objects = new ArrayList<AMFData>();
	private List<String> amf3Strings = new ArrayList<String>();
	private List<Traits> amf3Traits = new ArrayList<Traits>();

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// Only a move away from 0 clears the tables, so setting 3 while already in AMF3 keeps
		// them.
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			amf3Objects.clear();
			amf3Strings.clear();
			amf3Traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/** Holds an AMF3 header (U29) already read by AMFData.deserializeInnerObject for the object being built. */
	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	/**
	 * Returns the stored header and frees the slot, so isIntData is false until setIntData is
	 * called again.
	 */
	public int clearIntData()
	{
		intDataSet = false;
		return intData;
	}

	public void addObject(AMFData obj)
	{
		// The table is chosen by the current encoding, so objects read inside an AMF3 switch land
		// in the AMF3 table.
		if (isAMF0())
			amf0Objects.add(obj);
		else
			amf3Objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		// Lookups follow the same rule as addObject, so an AMF3 reference never reaches an AMF0
		// object.
		List<AMFData> objects = isAMF0() ? amf0Objects : amf3Objects;
		if (index < 0 || index >= objects.size())
			throw new IllegalArgumentException("AMF object reference out of range: " + index);
		return objects.get(index);
	}

	public void addString(String value)
	{
		// Only non-empty inline strings arrive here, because deserializeString skips empty ones,
		// so indexes follow that order.
		amf3Strings.add(value);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= amf3Strings.size())
			throw new IllegalArgumentException("AMF3 string reference out of range: " + index);
		return amf3Strings.get(index);
	}

	public void addTraits(Traits traits)
	{
		amf3Traits.add(traits);
	}

	public Traits getTraits(int index)
	{
		if (index < 0 || index >= amf3Traits.size())
			throw new IllegalArgumentException("AMF3 traits reference out of range: " + index);
		return amf3Traits.get(index);
	}
}
