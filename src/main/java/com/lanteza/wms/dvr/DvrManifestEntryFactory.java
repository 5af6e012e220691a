/*
 * Rebuilds manifest entries from the binary records the entry classes write. It reads a version
 * byte and a type, then dispatches: types 8, 9 and 18 become chunk entries, 0 a metadata entry,
 * 998 a time map entry, 999 a codec entry, and any other type returns null. Versions above 1 also
 * carry packet and UTC time, older ones leave them at 0. Any exception is logged and null is
 * returned; on success the buffer position is left just after the fields read.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory 
{
	private static final Class<DvrManifestEntryFactory> CLASSREF = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		return deserialize(buffer);
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer buffer)
	{
		try
		{
			int type = 0;
			int index = 0;
			long dvrStart = 0;
			long dvrStop = 0;
			long packetTime = 0;
			long utcTime = 0;
			
			// The version is read first because it decides whether packet and UTC time follow the
			// timecodes.
			byte currentVersion = buffer.get();
	    	type = buffer.getInt();
	    	
	    	switch(type)
	    	{
	    	// chunk entries
	    	case 8:
	    	case 9:
	    	case 18:
	    	{	
		    	index = buffer.getInt();
		    	dvrStart = buffer.getLong();
		    	dvrStop = buffer.getLong();
		    	// Example: a version 1 chunk record goes straight from the stop time to the
		    	// container length, and both times stay 0.
		    	if(currentVersion > 1)
		    	{
		    		packetTime = buffer.getLong();
		    		utcTime = buffer.getLong();
		    	}
		    	
	    		DvrChunkArtifact file = null;	    		
		    	int fileNameSize = 0;
		    	String containerStr = null;
		    	String artifactStr = null;
		    	
		    	// Each name is length-prefixed; a length of 0 leaves it null.
		    	fileNameSize = buffer.getInt(); 
		    	if(fileNameSize > 0)
		    	{
		    		byte data[] = new byte[fileNameSize];
			    	buffer.get(data, 0, fileNameSize);
			    	// new String(byte[]) decodes with the platform default charset.
			    	containerStr = new String(data);
		    	}
		    	
		    	fileNameSize = buffer.getInt();
		    	if (fileNameSize > 0)
		    	{
		    		byte data[] = new byte[fileNameSize];
			    	buffer.get(data, 0, fileNameSize);
			    	artifactStr = new String(data);
		    	}
		    	
		    	int size = buffer.getInt();
		    		
		    	// The artifact is built only when both names are present; otherwise it stays null
		    	// and the size just read is discarded.
		    	if (containerStr != null && artifactStr != null)
		    		file = new DvrChunkArtifact(containerStr, artifactStr, size);
		    	
		    	DvrEncryptionInfoHolder encryptInfo = null;	   	
		    	
		    	// The same variable is reused for the encryption block length; 0 means no holder.
		    	fileNameSize = buffer.getInt();		    	
		    	if(fileNameSize > 0)
		    	{
		    		byte encryptionData[] = new byte[fileNameSize];
			    	buffer.get(encryptionData, 0, fileNameSize);
			    	
			    	encryptInfo = new DvrEncryptionInfoHolder();
			    	// The holder decodes from its own copy of the bytes and catches its own
			    	// errors, so a bad block gives a partly filled holder and does not disturb
			    	// this buffer's position.
			    	encryptInfo.deserialize(encryptionData);
		    	}

		    	return new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, file, encryptInfo);
	    	}
	    	// metadata entry
	    	case 0:
	    	{
		    	// Metadata records carry no stop time.
		    	index = buffer.getInt();
		    	dvrStart = buffer.getLong();
		    	if(currentVersion > 1)
		    	{
		    		packetTime = buffer.getLong();
		    		utcTime = buffer.getLong();
		    	}
		    	
	    		DvrChunkArtifact file = null;	    		
		    	int fileNameSize = 0;
		    	String containerStr = null;
		    	String artifactStr = null;
		    	
		    	fileNameSize = buffer.getInt(); 
		    	if(fileNameSize > 0)
		    	{
		    		byte data[] = new byte[fileNameSize];
			    	buffer.get(data, 0, fileNameSize);
			    	containerStr = new String(data);
		    	}
		    	
		    	fileNameSize = buffer.getInt();
		    	if (fileNameSize > 0)
		    	{
		    		byte data[] = new byte[fileNameSize];
			    	buffer.get(data, 0, fileNameSize);
			    	artifactStr = new String(data);
		    	}
		    	
		    	int size = buffer.getInt();
		    		
		    	if (containerStr != null && artifactStr != null)
		    		file = new DvrChunkArtifact(containerStr, artifactStr, size);
		    	
		    	// A zero metadata length returns null instead of an entry without metadata.
		    	fileNameSize = buffer.getInt();
		    	if(fileNameSize > 0)
		    	{
		    		byte[] metaData = new byte[fileNameSize];
		    		buffer.get(metaData, 0, fileNameSize);
		    		return new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, file, metaData);
		    	}
		    	else
		    	{
		    		return null;
		    	}
		    	
	    	}
	    	// time map entry
	    	case 998:
	    		index = buffer.getInt();
				dvrStart = buffer.getLong();
				
				int timeMapRecordIndex = 0;
				
				// Newer records put the time map record index before the packet and UTC times, so
				// this read order must match the writer.
				if(currentVersion > 1)
				{
					timeMapRecordIndex = buffer.getInt();
					packetTime = buffer.getLong();
		    		utcTime = buffer.getLong();
				}
				
				TimeMapRecord timeMapRecord = null;
				
				int size = 0;
		    	size = buffer.getInt(); 
		    	
		    	if(size > 0)
		    	{
		    		byte data[] = new byte[size];
				    buffer.get(data, 0, size);
				    timeMapRecord = new TimeMapRecord();
				    // The record is decoded from its own slice; a size of 0 leaves it null in the
				    // entry.
				    timeMapRecord.deserialize(data, 0, size);
		    	}

				return new DvrManifestTimeMapEntry(index, timeMapRecordIndex, dvrStart, packetTime, utcTime, timeMapRecord);	    		
	    	// codec entry
	    	case 999:
	    		index = buffer.getInt();
		    	dvrStart = buffer.getLong();
		    	if(currentVersion > 1)
		    	{
		    		packetTime = buffer.getLong();
		    		utcTime = buffer.getLong();
		    	}

	    		MediaCodecInfoVideo videoCodec = null;
	    		MediaCodecInfoAudio audioCodec = null;
	    		// Video comes before audio, matching DvrManifestCodecEntry.serialize.
	    		int videoLen = buffer.getInt();
	    		if (videoLen > 0)
	    		{
	    			byte[] vcodec = new byte[videoLen];
	    			buffer.get(vcodec, 0, videoLen);
	    			videoCodec = new MediaCodecInfoVideo();
	    			videoCodec.deserialize(vcodec, 0, videoLen);
	    		}
	    		
	    		int audioLen = buffer.getInt();
	    		if (audioLen > 0)
	    		{
	    			byte[] acodec = new byte[audioLen];
	    			buffer.get(acodec, 0, audioLen);
	    			audioCodec = new MediaCodecInfoAudio();
	    			audioCodec.deserialize(acodec, 0, audioLen);
	    		}
	    		
	    		return new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, audioCodec, videoCodec);
			// An unknown type returns null with the rest of the record unread.
			default:
				return null;
			}
		}
		catch (Exception e)
		{
			// Truncated input ends here, and the method falls through to return null.
			WMSLoggerFactory.getLogger(CLASSREF).error(Base64.subSequence(43*53,"") + e.toString());
			e.printStackTrace();
		}
		
		return null;
	}
}
