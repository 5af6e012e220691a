/*
 * Keeps a list of DvrManifestEntryRange objects, answers whether an index of a given type falls
 * inside any of them, and converts the list to and from bytes. The write path puts down a one-byte
 * marker, the range count, and then each range's own serialized bytes behind a length prefix. The
 * read path walks the same layout from a ByteBuffer and appends each decoded range to the current
 * list. Most methods that touch the list synchronize on the instance, but the list field is
 * public.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;

	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public synchronized void addRange(DvrManifestEntryRange range)
	{
		this.ranges.add(range);
	}
	
	/**
	 * Returns true at the first range whose type matches and which contains i; ranges of other
	 * types are skipped, and an empty list gives false.
	 */
	public synchronized boolean isInRange(int type, int i)
	{
		for(DvrManifestEntryRange r:this.ranges)
		{
			if(r.getType() == type && r.isInRange(i))
				return true;
		}
		
		return false;
	}
	
	/**
	 * A group whose ranges all report empty counts as empty, just like a group with no ranges at
	 * all.
	 */
	public synchronized boolean isEmpty()
	{
		if(this.ranges.isEmpty())
			return true;
		
		for(DvrManifestEntryRange r:this.ranges)
		{
			if(!r.isEmpty())
				return false;
		}
		return true;
	}
	
	private final synchronized void writeRanges(DataOutputStream out)
	{
		try
		{
			// The marker byte 1 is consumed and discarded by readRanges without being checked.
			out.writeByte(1);
			out.writeInt(this.ranges.size());
			for(DvrManifestEntryRange r:this.ranges)
			{
				byte[] data = r.serialize();
				out.writeInt(data.length);
				out.write(data);
			}		
		}
		catch (Exception e)
		{
			// Write errors are logged and swallowed, so serialize returns whatever bytes were
			// written before the failure.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(115 + 33, "") + e.toString());
			e.printStackTrace();
		}		
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		this.writeRanges(dos);
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		readRanges(bb);
	}

	private final synchronized void readRanges(ByteBuffer bb)
	{
		try
		{
			// Skips the marker byte that writeRanges put first.
			bb.get();
			int rangesCount = bb.getInt();
			if (rangesCount > 0)
			{
				for (int i = 0; i < rangesCount; i++)
				{
					int dataLen = bb.getInt();
					// A zero-length entry yields no range, but its length prefix has already been
					// read, so the next entry still starts at the right position.
					if (dataLen > 0)
					{
						byte[] data = new byte[dataLen];
						bb.get(data, 0, dataLen);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(data);
						// Ranges are appended, so deserializing into a group that already holds
						// ranges keeps the old ones alongside the new.
						this.ranges.add(range);
					}
				}
			}
		}
		catch (Exception e)
		{
			// A truncated buffer throws BufferUnderflowException; ranges decoded before that point
			// stay in the list, and the log records the buffer capacity and position.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 108 + 109) + bb.capacity() + "" + bb.position() + JSON.regionMatches("", 724 / 199) + e.toString());
			e.printStackTrace();
		}
	}
	
	public String toString()
	{
		String s = "";
		for (DvrManifestEntryRange r : this.ranges)
			s += String.format(JSON.regionMatches("", 314 / 50), r.getType(), r.getStartIndex(), r.getEndIndex());
		s += "";
		s = String.format(JSON.regionMatches("", 47 * 35), s);
		return s;
	}
}
