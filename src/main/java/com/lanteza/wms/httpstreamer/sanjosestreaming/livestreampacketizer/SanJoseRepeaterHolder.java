/*
 * Holds one repeater record (stream start, stream end, TS or metadata data, reset, video or audio
 * codec info, or a text message) and converts it to and from a binary header. The constructors and
 * createRepeaterMessage set repeaterType, and serialize and deserialize both switch on it to
 * decide which fields follow the common header. serialize builds a header of a two-byte length
 * prefix, a version byte, the type, timecode, sequence and chunk id, then the type's own fields.
 * For TS and metadata records the media bytes are not copied into the header but returned by
 * reference next to it. deserialize reads that layout back and treats whatever follows the header
 * in the buffer as that media payload.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes written as the second header byte. serialize and deserialize must agree on which
	 * extra fields each code carries.
	 */
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * Set only for REPEATER_TS and REPEATER_METADATA records; serialize reads its type, duration,
	 * codec, key flag and block range.
	 */
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * serialize writes null as "" and deserialize turns "" back into null, so after a round trip
	 * an empty URL becomes null.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	
	public SanJoseRepeaterHolder()
	{
	}

	/**
	 * Builds a REPEATER_START record carrying the stream mode, both codec ids, the URL and
	 * optional extra bytes.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		repeaterType = REPEATER_START;
	}

	/**
	 * Builds a REPEATER_END record, which serialize writes with only the common header.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		repeaterType = REPEATER_END;
	}

	/**
	 * Builds a REPEATER_TS record, taking its timecode from the holder so the header and the
	 * payload agree.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}

	/**
	 * Builds a REPEATER_RESET record; chunkId and timecode stay 0, and serialize writes only the
	 * common header for it.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Gives the label for each known type code; any other value keeps the default label assigned
	 * first.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String result = JSON.regionMatches("", -30 - 49);
		switch(repeaterType)
		{
			case REPEATER_RESET:
		        result = Base64.subSequence(76 + 31, "");
				break;
			case REPEATER_TS:
		        result = Base64.subSequence(125 - 98, "");
				break;
			case REPEATER_START:
		        result = JSON.regionMatches("", 65 - 54);
				break;
			case REPEATER_END:
		        result = Base64.subSequence(-11 - 24, "");
				break;
			case REPEATER_SETCODECINFOAUDIO:
				result = JSON.regionMatches("", 98 + 121);
				break;
			case REPEATER_SETCODECINFOVIDEO:
				result = Base64.subSequence(115 + 10, "");
				break;
			case REPEATER_METADATA:
				result = Base64.subSequence(38 + 86, "");
				break;
			case REPEATER_MSG:
				result = JSON.regionMatches("", 59 * 17);
				break;
			
		}
		
		return result;
	}

    /**
     * Parses a record written by serialize from buf[offset, offset+len). Input shorter than 4
     * bytes, or a length prefix larger than the bytes left, yields an empty holder of type 0,
     * while a read failure yields null. For example, an END record has a 24-byte header whose
     * prefix is 22: chunkLen is 22, it must be at most len-2, and ptr ends at 24.
     */
    public static SanJoseRepeaterHolder deserialize(byte[] buf, int offset, int len)
    {
        SanJoseRepeaterHolder result = new SanJoseRepeaterHolder();
        
        try
		{
        	if (len < 4)
        		return result;
        	
        	int ptr = 0;

        	// two byte length prefix of the header
        	int chunkLen = BufferUtils.byteArrayToInt(buf, offset+ptr, 2);
        	ptr += 2;
        	
        	// The prefix counts the header without its own two bytes, so it is compared against
        	// what is left after them.
        	if (chunkLen > len-ptr)
        	{
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(39 + 76, "") + chunkLen + "" + len);
        		return result;
        	}
        	
			ByteArrayInputStream bais = new ByteArrayInputStream(buf, offset+ptr, chunkLen);
			DataInputStream dis = new DataInputStream(bais);
        	
			// ptr now points past the header; for TS and metadata records the bytes from here to
			// len are the media payload.
			ptr += chunkLen;
			
        	// format version
        	dis.readByte();
        	int repeaterType = dis.readByte();
        	long timecode = dis.readLong();
        	long sequence = dis.readLong();
        	int chunkId = dis.readInt();
        	int bytesLen;
    		SanJoseTSHolder sHolder;
    		
    		result.repeaterType = repeaterType;
    		result.timecode = timecode;
    		result.sequence = sequence;
    		result.chunkId = chunkId;
    		
    		switch(repeaterType)
    		{
    			case REPEATER_START:
    	        	result.streamMode = dis.readInt();
    	        	result.videoCodec = dis.readInt();
    	        	result.audioCodec = dis.readInt();
    	        	result.encUrl = dis.readUTF();
    	        	// Undoes serialize writing "" for a null URL.
    	        	if (result.encUrl != null && result.encUrl.length() <= 0)
    	        		result.encUrl = null;
    	        	// A zero length leaves encRepeaterBytes null, matching serialize writing 0
    	        	// when there were no bytes.
    	        	bytesLen = dis.readShort();
    	        	if (bytesLen > 0)
    	        	{
    	        		result.encRepeaterBytes = new byte[bytesLen];
    	        		dis.read(result.encRepeaterBytes);
    	        	}
    				break;
    				
    			case REPEATER_END:
    				break;
    				
    			case REPEATER_TS:
    			case REPEATER_METADATA:
    				byte tsType = dis.readByte();
    				int mpegDurationMS = dis.readInt();
    				byte mpegVideoCodec = dis.readByte();
    				boolean mpegFrameIsKey = (dis.readByte() != 0);
		    		// The holder refers to the caller's buffer from offset+ptr over the remaining
		    		// len-ptr bytes rather than a copy, so buf must not be reused while the holder
		    		// is alive.
		    		sHolder = new SanJoseTSHolder(tsType,mpegVideoCodec,buf,offset+ptr,len-ptr,timecode);
		    		sHolder.setKey(mpegFrameIsKey);
		    		sHolder.setDuration(mpegDurationMS);
		    		result.holder = sHolder;
    				break;
    				
    			case REPEATER_SETCODECINFOVIDEO:
    				result.codecInfoVideo = new MediaCodecInfoVideo();
    				int videoSerializeLen = dis.readInt();
    				if (videoSerializeLen > 0)
    				{
    					// Checking the declared size against the bytes left in the header before
    					// allocating turns a bad length into an EOFException, which the catch
    					// below turns into a null result.
    					if (videoSerializeLen > dis.available())
    						throw new EOFException();
    					byte[] videoSerializeBuf = new byte[videoSerializeLen];
    					dis.read(videoSerializeBuf);
    					result.codecInfoVideo.deserialize(videoSerializeBuf, 0, videoSerializeLen);
    				}
 					break;

    			case REPEATER_SETCODECINFOAUDIO:
    				result.codecInfoAudio = new MediaCodecInfoAudio();
    				int audioSerializeLen = dis.readInt();
    				if (audioSerializeLen > 0)
    				{
    					if (audioSerializeLen > dis.available())
    						throw new EOFException();
    					byte[] audioSerializeBuf = new byte[audioSerializeLen];
    					dis.read(audioSerializeBuf);
    					result.codecInfoAudio.deserialize(audioSerializeBuf, 0, audioSerializeLen);
    				}
 					break;
    			case REPEATER_MSG:
    				result.repeaterMessage = dis.readUTF();
    				break;
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 55 * 23) + e.toString());
			// Callers must handle null here, as distinct from the empty holder returned for short
			// input.
			result = null;
		}

        
        return result;
    }  
    
    /**
     * The record keeps sequence, chunkId and timecode at 0 and carries only the text.
     */
    public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
    {
    	SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
    	holder.setRepeaterType(REPEATER_MSG);
    	holder.setRepeaterMessage(msg);
    	return holder;
    }


	/**
	 * Builds the header for this record. For TS and metadata records the media block is returned
	 * through data, doffset and dlen instead of being copied. The result type becomes 9 for every
	 * type except REPEATER_RESET and REPEATER_MSG, which keep repeaterType. If writing fails the
	 * error is logged and the holder comes back without a header.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized serializedHolder = new SanJoseRepeaterHolderSerialized();
		serializedHolder.timecode = timecode;
		serializedHolder.type = repeaterType;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			// length placeholder, filled in once the header is complete
			os.writeShort(0);
			// format version
			os.writeByte(1);
			os.writeByte(repeaterType);
			os.writeLong(timecode);
			os.writeLong(sequence);
			os.writeInt(chunkId);
			switch (repeaterType)
			{
				case REPEATER_START:
					serializedHolder.type = 9;
					os.writeInt(streamMode);
					os.writeInt(videoCodec);
					os.writeInt(audioCodec);
					// readUTF on the reading side needs a string, so a null URL is written as
					// empty.
					os.writeUTF(encUrl != null ? encUrl : "");
					if (encRepeaterBytes != null)
					{
						os.writeShort(encRepeaterBytes.length);
						os.write(encRepeaterBytes);
					}
					else
					{
						os.writeShort(0);						
					}
					break;
				case REPEATER_END:
					serializedHolder.type = 9;
					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					serializedHolder.type = 9;
					os.writeByte(holder.getType());
					os.writeInt(holder.getDuration());
					os.writeByte(holder.getCodec());
					os.writeByte(holder.isKey()?1:0);
					serializedHolder.data = holder.getBlock();
					serializedHolder.doffset = holder.getOffset();
					serializedHolder.dlen = holder.getLen();					
					break;
				case REPEATER_SETCODECINFOVIDEO:
					serializedHolder.type = 9;
					if (codecInfoVideo != null)
					{
						int serializeSize = codecInfoVideo.getSerializeSize();
						os.writeInt(serializeSize);
	    				// The codec object fills a buffer of exactly its reported size, and the
	    				// size is written first so deserialize knows how many bytes to read back.
	    				byte[] codecBuf = new byte[serializeSize];
	    				codecInfoVideo.serialize(codecBuf, 0);
	    				os.write(codecBuf);
					}
					else
					{
	    				os.writeInt(0);						
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					serializedHolder.type = 9;
					if (codecInfoAudio != null)
					{
						int serializeSize = codecInfoAudio.getSerializeSize();
						os.writeInt(serializeSize);
	    				byte[] codecBuf = new byte[serializeSize];
	    				codecInfoAudio.serialize(codecBuf, 0);
	    				os.write(codecBuf);
					}
					else
					{
	    				os.writeInt(0);						
					}
					break;

				case REPEATER_MSG:
					os.writeUTF(repeaterMessage);
					break;

			}
			byte[] data = baos.toByteArray();
			int dlen = data.length;
			// Overwrites the placeholder with the length excluding the prefix itself; for example
			// a 24-byte END header stores 22.
			BufferUtils.intToByteArray(dlen-2, data, 0, 2);
			serializedHolder.header = data;
			serializedHolder.hoffset = 0;
			serializedHolder.hlen = dlen;
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(972 / 242, "") + e.toString());
		}

		return serializedHolder;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changing the type after construction changes which fields serialize writes, so the fields
	 * that type needs must be set as well.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}
	
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;		
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	/**
	 * Used with REPEATER_MSG records, which serialize as the common header followed by this
	 * string.
	 */
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}


}
