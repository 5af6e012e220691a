/*
 * Holds the per-message state that the AMF serializers share while writing values. They check
 * isAMF0 to choose the format. In AMF3 they pass strings through writeString and objects through
 * getObjectReference, so that repeats become table references. Both tables grow for the life of
 * the context and are emptied only when setObjectEncoding moves from 0 to another encoding.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialization: the current object encoding (0: AMF0, 3: AMF3), the encoding the
 * message may switch to (target encoding) and the AMF3 reference tables, which start afresh at each
 * switch from AMF0 to AMF3.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;

	private Map<String, Integer> strings = new HashMap<String, Integer>();
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();

	public AMFDataContextSerialize(int encoding)
	{
		this.objectEncoding = encoding;
		this.targetEncoding = encoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// Only the move out of AMF0 empties the tables. Setting 3 while already at 3, or going
		// back to 0, keeps them, so each AMF0-to-AMF3 switch starts a run with empty tables.
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			strings.clear();
			objects.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Returns the reference index of an object already written in this AMF3 section, or -1 after
	 * entering it in the table.
	 */
	public int getObjectReference(Object obj)
	{
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		// The index is the table size before the put, so objects are numbered 0, 1, 2 in the order
		// they are first written. The lookup is by identity, so two equal but distinct objects get
		// separate entries.
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	/** Writes an AMF3 string, as a reference when it was written before. */
	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// Empty and null strings are never entered in the table, so they never use up an index.
		if (value == null || value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}

		Integer index = strings.get(value);
		if (index != null)
		{
			// A reference is the index shifted left, with the low bit 0. For example, the third
			// distinct string has index 2 and is written as the integer 4.
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}

		// Numbered the same way as objects, but keyed by string equality, so any equal string
		// written later becomes a reference.
		strings.put(value, Integer.valueOf(strings.size()));
		AMF3Utils.serializeStringValue(out, value);
	}
}
