/*
 * Represents a manifest entry that ties a chunk index to a TimeMapRecord. The constructor passes a
 * fixed 998 and the caller's type to the superclass, hands dvrTimecode over twice, and keeps the
 * chunk index in its own field. serialize writes a binary record with the time-map record embedded
 * as a length-prefixed byte block. getManifestRepresentation prints the chunk index, the record's
 * DVR time and, when present, its name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry 
{
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapping = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int type, int chunkIndex, long dvrTimecode, long packetTimecode, long timecode90, TimeMapRecord timeMapping)
	{
		super(998, type, dvrTimecode, dvrTimecode, packetTimecode, timecode90);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}

	public TimeMapRecord getTimeMapping()
	{
		return this.timeMapping;
	}

	public int getChunkIndex()
	{
		return this.chunkIndex;
	}

	@Override
	public String getManifestRepresentation()
	{
		// Reads timeMapping fields directly, so a non-null record is a precondition here, whereas
		// serialize accepts null.
		String startChunkStr = String.format(JSON.regionMatches("", -21 - 24), Base64.subSequence(3 * 13, ""), this.chunkIndex,Base64.subSequence(3 - -7, ""), timeMapping.dvrTime);
		String nameStr = "";
		// The name part is appended only when the record's name is non-empty.
		if(!StringUtils.isEmpty(timeMapping.name))
			nameStr = String.format(Base64.subSequence(320 / 65, ""), JSON.regionMatches("", 23 * 37), timeMapping.name);
		return getCommonInitialTextRepString() + startChunkStr + nameStr + JSON.regionMatches("", 92 + 2);
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try 
		{
			out.writeByte(2);
			
			out.writeInt(this.type);
			out.writeInt(this.index);
			out.writeLong(this.dvrStart);
			// chunkIndex sits between DVR start and packet time, so from this point on the layout
			// differs from the on-metadata entry's record.
			out.writeInt(this.chunkIndex);
			out.writeLong(this.packetTime);
			out.writeLong(this.utcTime);
			
			if(this.timeMapping == null)
				out.writeInt(0);
			else
			{
				// The record fills a buffer sized by getSerializeSize and is written after its
				// length, so a reader knows how many bytes belong to it; a null record leaves only
				// a zero length.
				int recLength = timeMapping.getSerializeSize();
				byte[] recData = new byte[recLength];
				timeMapping.serialize(recData,0);
				
				out.writeInt(recLength);
				out.write(recData);			
			}
		}
		catch(Exception e)
		{
			// Errors are logged and swallowed, leaving a possibly partial record in the stream.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(3 * 7, "") + e.toString());
			e.printStackTrace();
		}		
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(202 / 42, ""),Base64.subSequence(50 + 49, ""), this.type, this.index, this.dvrStart, this.chunkIndex, this.timeMapping);
	}
	
}
