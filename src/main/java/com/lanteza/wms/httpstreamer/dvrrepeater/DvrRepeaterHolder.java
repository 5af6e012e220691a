/*
 * Builds and parses the framed messages that carry DVR manifest data, added entries, removed entry
 * ranges, store state and text messages. serialize writes a body and passes it through
 * encryptPayload. The body holds the type byte, timecode, sequence, stream name and a
 * type-specific length-prefixed block. serialize then puts a four-byte header in front: a two-byte
 * body length, a version byte of 1, and a flag byte whose low bit marks encryption. deserialize
 * reverses these steps with decryptPayload, while sniffForEncryption reads only the flag bit.
 * addEntriesToRepeaterHolders splits long entry lists into several holders before they are
 * serialized.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	static private final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

    // repeater types
    public static final int REPEATER_START                    = 1;
    public static final int REPEATER_END                      = 2;
    public static final int REPEATER_RESET                    = 3;
	/**
	 * serialize writes the type as one byte and deserialize reads it back with readByte, so every
	 * value here, 100 included, fits in a signed byte; only 4, 5, 6, 7 and 100 carry a block after
	 * the common fields when deserialized.
	 */
	public static final int REPEATER_INITIAL_MANIFEST         = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES     = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES  = 6;
	public static final int REPEATER_STATE_INFO               = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END     = 8;
	public static final int REPEATER_MSG                      = 100;
	
	public static final String PING_MSG = "";
	
	/**
	 * Only deserialize assigns this field; holders built by the constructors or factories here
	 * keep 0, which is still written into every body.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	/**
	 * Each constructor sets at most one of the four payload fields, but serialize chooses what to
	 * write from repeaterType alone, so a payload that does not match the type is not written.
	 */
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	
	/**
	 * The stream name starts empty rather than null because serialize passes it to writeUTF, which
	 * cannot write null.
	 */
	public DvrRepeaterHolder()
	{
		super();
		this.versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;	
		this.manifest = manifest;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	/**
	 * Tests the low bit of the flag byte at offset+3, which comes after the two-byte length and
	 * the version byte; buffers shorter than 4 bytes, and reads that throw, report false.
	 */
	public static boolean sniffForEncryption(byte[] bytesReceived, int offset, int len)
	{
		boolean isEncrypted = false;
		
		try
		{
			if (len >= 4)
			{
				int pos = 0;
				pos += 2;
				
				isEncrypted = (bytesReceived[offset + pos+1]&0x01) == 0x01;
			}
		}
		catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 59 * 63) + e.toString());
			e.printStackTrace();
			isEncrypted = false;
    	}
		
		return isEncrypted;
	}
	
	
	/**
	 * Returns an empty holder with type 0 when len is under 4 or the declared body size is larger
	 * than len-2, and null when any read or decode step throws.
	 */
	public static DvrRepeaterHolder deserialize(byte[] bytesReceived, int offset, int len, String repeaterKey)
    {
		DvrRepeaterHolder mod = new DvrRepeaterHolder();
    	try
    	{
    		if (len >= 4)
    		{
    		
        		int pos = 0;
        		// This is the body length that serialize wrote with writeShort, so it counts only
        		// the bytes after the four-byte header.
        		int sz = BufferUtils.byteArrayToInt(bytesReceived, offset+pos, 2);
        		pos += 2;
        		
        		if (sz > len-pos)
        		{
        			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 63 * 55)+sz+""+len);
        			return mod;
        		}
        		
        		int version = BufferUtils.byteArrayToInt(bytesReceived, offset+pos, 1);
        		pos += 1;
        		
        		int flags = bytesReceived[offset+pos];
        		pos += 1;
        		
        		boolean isEncrypted = (flags&0x01) == 0x01;

        		// The body is copied into its own array so that decryptPayload receives exactly sz
        		// bytes, whatever follows in the receive buffer.
        		byte[] encryptedData = new byte[sz];
				System.arraycopy(bytesReceived, offset+pos, encryptedData, 0, sz);
				
				// With a null or empty key the body is used as received, so the key must be the
				// one serialize was given for the transform to line up.
				byte[] data = decryptPayload(encryptedData, repeaterKey);
				
				
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				
				// The read order must mirror serialize exactly (type byte, two longs, a UTF
				// string, then the type block), or every later field is misread.
				mod.repeaterType = dis.readByte();
				mod.timecode = dis.readLong();
				mod.sequence = dis.readLong();
				mod.versionedStreamName = dis.readUTF();
				
				
				// Types without a case here (start, end, reset, initial manifest end) carry
				// nothing more; a size or count of zero or less leaves the matching field null.
				switch (mod.repeaterType)
				{
					case REPEATER_INITIAL_MANIFEST:
						int manifestSz = dis.readInt();
						if (manifestSz > 0)
						{
							byte[] sfb = readBlock(dis, manifestSz);
							mod.manifest = new DvrInternalManifest();
							mod.manifest.deserialize(sfb);
						}
						break;
					case REPEATER_ADD_MANIFEST_ENTRIES:
						int ent = dis.readInt();
						if (ent > 0)
						{
							List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
							// An entry whose size is zero or negative is skipped without being
							// added, so the list can end up shorter than ent.
							for(int i=0; i<ent;i++)
							{
								int entrySz = dis.readInt();
								if (entrySz > 0)
								{
									byte[] sfb = readBlock(dis, entrySz);
									DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(sfb);
									entries.add(entry);
								}
							}
							mod.manifestEntries = entries;
						}
						break;
					case REPEATER_REMOVE_MANIFEST_ENTRIES:
						int rngSz = dis.readInt();
						if (rngSz > 0)
						{
							byte[] rngb = readBlock(dis, rngSz);
							
							mod.entryRanges = new DvrManifestEntryRangeGroup();
							mod.entryRanges.deserialize(rngb);
						}
						break;
					case REPEATER_STATE_INFO:
						int stSz = dis.readInt();
						if (stSz > 0)
						{
							byte[] stb = readBlock(dis, stSz);
							mod.state = DvrStreamStoreState.deserialize(stb);
						}
						break;
					case REPEATER_MSG:
						mod.repeaterMessage = dis.readUTF();
						break;	
				}
    		}
    	}
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 1237 / 254)+e.toString());
			mod = null;
    	}
    	return mod;
    }

	public static DvrRepeaterHolder deserialize(byte[] bytesReceived, int inBufferOffset,
			int inBufferLength)
	{
		return deserialize(bytesReceived, inBufferOffset, inBufferLength, null);
	}

	/**
	 * Checking the size against available() before allocating means a corrupt length throws
	 * EOFException, which deserialize turns into null, instead of allocating an oversized array.
	 */
	private static byte[] readBlock(DataInputStream dis, int size) throws IOException
	{
		if (size > dis.available())
			throw new EOFException();
		byte[] block = new byte[size];
		dis.readFully(block);
		return block;
	}
	
	
	
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder mod = new DvrRepeaterHolder();
		mod.setRepeaterType(REPEATER_MSG);
		mod.setRepeaterMessage(msg);
		return mod;
	}

	/**
	 * The timestamp goes into sequence, not timecode, so it is carried in the sequence field of
	 * the body.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(long timestamp, String msg)
	{
		DvrRepeaterHolder mod = new DvrRepeaterHolder();
		mod.setRepeaterType(REPEATER_MSG);
		mod.setRepeaterMessage(msg);
		mod.sequence = timestamp;
		return mod;
	}
	
	
	/**
	 * Appends one add-entries holder per run of up to 100 entries, all with the same sequence. For
	 * example, 250 entries give holders for 0–99, 100–199 and 200–249. The holders keep subList
	 * views of entries, so that list must not be structurally changed before they are serialized.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> entries)
	{
		if(entries == null || entries.isEmpty())
			return;
		
		int sz = entries.size();
		int segSz = 100;
		
		for(int i=0; i<sz; i+=segSz)
		{
			int endIndex = i+segSz;
			endIndex = Math.min(endIndex, sz);
			DvrRepeaterHolder packet = new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, entries.subList(i, endIndex));
			repeaterHolders.add(packet);
		}
	}

	/**
	 * Exceptions are logged and never thrown. On failure the result keeps only timecode and type
	 * and has no header, so callers should check header.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKey)
	{
		DvrRepeaterHolderSerialized mrSer = new DvrRepeaterHolderSerialized();
		mrSer.timecode = this.timecode;
		mrSer.type = this.repeaterType;
    	try
    	{
    		
    		// This flag is set from the same empty-key test that encryptPayload uses, so the
    		// header bit always agrees with whether the key transform ran.
    		byte isEncrypted = 1;
    		if (StringUtils.isEmpty(repeaterKey))
        		isEncrypted = 0;
    		
    		
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(baos);
    		dos.writeByte(this.repeaterType);
    		dos.writeLong(this.timecode);
    		dos.writeLong(this.sequence);
    		dos.writeUTF(this.versionedStreamName);
    		
    		// Every listed case sets the serialized type to 9; an unlisted value such as
    		// REPEATER_RESET keeps its own number and gets no block.
    		switch (this.repeaterType)
    		{
    			case REPEATER_START:
    				mrSer.type = 9;
    				break;
    			case REPEATER_END:
    				mrSer.type = 9;
    				break;
    			case REPEATER_INITIAL_MANIFEST:
    				mrSer.type = 9;

					if (this.manifest != null)
					{						
						byte[] sfb = this.manifest.serialize(true);
						dos.writeInt(sfb.length);
						dos.write(sfb);
					}
					else
						dos.writeInt(0);
    				break;
    			case REPEATER_ADD_MANIFEST_ENTRIES:
    				mrSer.type = 9;
    				if (this.manifestEntries != null && !this.manifestEntries.isEmpty())
					{
    					
						dos.writeInt(this.manifestEntries.size());
						for(DvrManifestEntry entry : this.manifestEntries)
						{
							byte[] sfb = entry.serialize();
							dos.writeInt(sfb.length);
							dos.write(sfb);
						}
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					mrSer.type = 9;
					if (this.entryRanges != null)
					{
						byte[] sfb = this.entryRanges.serialize();
						dos.writeInt(sfb.length);
						dos.write(sfb);
					}
					else
						dos.writeInt(0);
					break;
    			case REPEATER_STATE_INFO:
    				mrSer.type = 9;
    				// Unlike the other cases, a null state writes no size int, so the body ends
    				// right after the common fields.
    				if (this.state != null)
					{
						byte[] sfb = this.state.serialize();
						dos.writeInt(sfb.length);
						dos.write(sfb);
					}
    				break;
    			case REPEATER_INITIAL_MANIFEST_END:
    				mrSer.type = 9;
    				break;
				case REPEATER_MSG:
					mrSer.type = 9;
					// A null message makes writeUTF throw, and the catch below then returns a
					// result without a header.
					dos.writeUTF(this.repeaterMessage);
					break;
				default:
					break;
    		}

    		
    		byte[] data = encryptPayload(baos, repeaterKey);
    		
    		
    		int sz = data.length;
    		
    		baos = new ByteArrayOutputStream();
    		dos = new DataOutputStream(baos);
    		// writeShort keeps only the low 16 bits of sz, so the size is framed correctly only
    		// for bodies up to 65535 bytes.
    		dos.writeShort(sz);
    		dos.writeByte(1);
    		dos.writeByte(isEncrypted);
    		dos.write(data);
    		

    		byte[] allData = baos.toByteArray();
    		sz = allData.length;
    		// The header holds the whole frame, which is 4 bytes plus the body; a 50-byte body
    		// gives hlen 54 at offset 0.
    		mrSer.header = allData;
    		mrSer.hoffset = 0;
    		mrSer.hlen = sz;
    	}
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 63 * 41)+e.toString());
			e.printStackTrace();
    	}
    	return mrSer;
	}

	/**
	 * With a non-empty key the body bytes go through CupertinoEncInfo.repeaterKeyToEncryptionKey;
	 * otherwise the raw bytes are returned as they are.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream baos, String repeaterKey)
	{
		byte[] data = null;

		if (!StringUtils.isEmpty(repeaterKey))
		{
			data = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), repeaterKey);
    	}
		else
		{
			data = baos.toByteArray();
		}
    	
		return data;
	}

	/**
	 * This is the inverse path to encryptPayload: a non-empty key goes through
	 * CupertinoEncInfo.encryptionKeyToRepeaterKey, and otherwise the input array itself is
	 * returned.
	 */
	private static byte[] decryptPayload(byte[] sfb, String repeaterKey)
	{
		byte[] data = null;
		if (!StringUtils.isEmpty(repeaterKey))
		{
			data = CupertinoEncInfo.encryptionKeyToRepeaterKey(sfb, repeaterKey);
    	}
		else
		{
			data = sfb;
		}
    	
		return data;
	}

	public long getSequence()
	{
		return this.sequence;
	}

	public void setSequence(long segment)
	{
		this.sequence = segment;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterMessageType)
	{
		this.repeaterType = repeaterMessageType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return this.versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	public DvrStreamStoreState getState()
	{
		return this.state;
	}

	public static String repeaterTypeToString(int repeaterType)
	{
		// Values with no case below keep this initial string.
		String typeStr = JSON.regionMatches("", 35 * 55);
		
		switch (repeaterType)
		{
			case REPEATER_START:
				typeStr = JSON.regionMatches("", 84 + 27);
				break;
			case REPEATER_END:
				typeStr = Base64.subSequence(21 * 31, "");
				break;
			case REPEATER_RESET:
				typeStr = JSON.regionMatches("", 4 - -35);
				break;
			case REPEATER_INITIAL_MANIFEST:
				typeStr = JSON.regionMatches("", 420 / 61);
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				typeStr = Base64.subSequence(67 + 89, "");
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				typeStr = Base64.subSequence(23 - 24, "");
				break;
			case REPEATER_STATE_INFO:
				typeStr = JSON.regionMatches("", 668 / 108);
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				typeStr = JSON.regionMatches("", 39 + 34);
				break;
			case REPEATER_MSG:
				typeStr = Base64.subSequence(817 / 188, "");
				break;
		}

		return typeStr;
	}

	@Override
    public String toString()
    {
    	// The entry count is 0 when manifestEntries is null, so this works for holders of any
    	// type.
    	return String.format(JSON.regionMatches("", 569 / 122),sequence,timecode,repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, this.manifestEntries == null ? 0 : this.manifestEntries.size());
    }
}
