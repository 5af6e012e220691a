/*
 * Abstract base for manifest entries, holding the type, index, start and stop timecodes, packet
 * time and UTC time that every subclass shares. Each subclass writes its binary record through
 * serialize(DataOutputStream) and its text line through getManifestRepresentation; serialize()
 * collects that binary record into a byte array. getCommonInitialTextRepString and encodeBytes
 * give subclasses a shared text prefix and a Base64 helper.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry 
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";	
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * Subclasses write this first; the factory reads packet and UTC time only when the version is
	 * above 1, so version 1 records load with both at 0.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
	
	protected int index;
	protected int type;
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;
	
	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}
	
	public long getStartTimecode()
	{
		return dvrStart;
	}
	
	public long getStopTimecode()
	{
		return dvrStop;
	}
	
	public long getPacketStartTime()
	{
		return packetTime;
	}
	
	public long getUtcStartTime()
	{
		return utcTime;
	}
	
	/**
	 * Zero for codec entries, whose stop always equals their start.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}
	
	public abstract void serialize(DataOutputStream out);
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baostream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baostream);
		// Subclass writers catch their own errors, so the returned bytes may be a partial record
		// rather than an exception.
		serialize(out);
		return baostream.toByteArray();
	}
	
	public abstract String getManifestRepresentation();
	
	/**
	 * Covers index, type, start, packet time and UTC time but not the stop, which chunk entries
	 * append themselves.
	 */
	protected String getCommonInitialTextRepString()
	{
		String fmt = Base64.subSequence(-55-(-31), "");
		String indexName = JSON.regionMatches("", 119+35);
		String typeName = Base64.subSequence(482/119, "");
		String startName = Base64.subSequence(23*51, "");
		String packetTimeName =  JSON.regionMatches("", 5*3);
		String utcTimeName =  Base64.subSequence(59*43, "");
		return String.format(fmt, indexName, index, typeName, type, startName, dvrStart, packetTimeName, packetTime, utcTimeName, utcTime);
	}
	
	protected String encodeBytes(byte[] b)
	{
		String retval = "";
		
		// Null or empty input yields an empty string without calling the encoder.
		if (!(b == null || b.length==0))
			retval = Base64.encodeBytes(b);

		return retval;
	}
	
}
