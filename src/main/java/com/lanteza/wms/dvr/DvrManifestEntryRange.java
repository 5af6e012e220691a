/*
 * Pairs an entry type with an IndexRange of entry indexes and converts it to and from a 13-byte
 * layout: version byte 1, then type, start index and end index as ints (1 + 4 + 4 + 4). Range
 * queries such as isInRange and isEmpty are passed to the held IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange 
{
	private static final Class<DvrManifestEntryRange> CLASSREF = DvrManifestEntryRange.class;

	/**
	 * Until a constructor or readFrom sets them, the type is -1 and the range comes from
	 * IndexRange's no-argument constructor.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{
	}
	
	DvrManifestEntryRange(int type)
	{
		// Both indexes are -1.
		this(type, -1, -1);
	}
	
	public DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{
		this.type = type;
		// an end index below the start index is raised to the start index
		if(endIndex < startIndex)
		{
			// Example: start 7 and end 3 give the range 7..7.
			endIndex = startIndex;
		}
		
		this.range = new IndexRange(startIndex, endIndex);
	}
	
	public int getType()
	{
		return type;
	}
	
	public IndexRange getRange()
	{
		return range;
	}
	
	public void setRange(IndexRange range)
	{
		this.range = range;
	}
	
	public int getStartIndex()
	{
		return range.getStartIndex();
	}
	
	public int getEndIndex()
	{
		return range.getEndIndex();
	}
	
	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}
	
	private final void writeTo(DataOutputStream out)
	{
		try
		{
			out.writeByte(1); // current version
			
			out.writeInt(type);
			out.writeInt(range.getStartIndex());
			out.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASSREF).error(Base64.subSequence(646/156,"") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baostream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baostream);
		writeTo(out);
		return baostream.toByteArray();
	}
	
	public void deserialize(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		readFrom(buffer);
	}
	
	private final void readFrom(ByteBuffer buffer)
	{
		try
		{
			// Skips the version byte without checking it.
			buffer.get();

			type = buffer.getInt();
			int s = buffer.getInt();
			int e = buffer.getInt();
	    	// Unlike the constructor, this does not raise an end below the start, so the stored
	    	// values are used as they are.
	    	range = new IndexRange(s, e);
		}
		catch (Exception e)
		{
			// If the read fails after the type, the type has already changed while the old range
			// stays.
			WMSLoggerFactory.getLogger(CLASSREF).error(Base64.subSequence(59*3,"") + buffer.capacity() + "" + buffer.position() + JSON.regionMatches("", 53*17) + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isEmpty()
	{
		return range.isEmpty();
	}
	
	public String toString()
	{
		String fmt = Base64.subSequence(39*17, "");
		String typeName = JSON.regionMatches("", 11-(-21));
		return String.format(fmt, typeName, type, range.getStartIndex(), range.getEndIndex());
	}
}
