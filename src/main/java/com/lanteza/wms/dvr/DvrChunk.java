/*
 * Holds one recorded DVR chunk: the payload bytes, four start times (dvrStart, utcStart,
 * packetStart, packetStart90), duration, bitrate, audio and video codec info and an encryption
 * holder. serialize writes these fields into a versioned, length-prefixed binary layout, and
 * deserialize reads them back in the same order, so the two methods must change together. deepCopy
 * builds an independent copy by copying the codec info, cloning the encryption entries and copying
 * the byte array. equals and hashCode cover the same fields, so equal chunks hash equally.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;	
	
	private byte[] data = null;
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart =-1;
	private long packetStart90 =-1;
	
	private int duration = 0;
	private int bitrate = 0;
	
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	
	/**
	 * Starts as an empty holder rather than null, so serialize and toString have a holder to work
	 * with unless setEncrypts is given null.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
	
	public long getDvrStart()
	{
		return dvrStart;
	}
	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}
	public long getUtcStart()
	{
		return utcStart;
	}
	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}
	public int getDuration()
	{
		return duration;
	}
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	public long getPacketStart() {
		return packetStart;
	}
	public void setPacketStart(long packetStart) {
		this.packetStart = packetStart;
	}
	public long getPacketStart90() {
		return packetStart90;
	}
	public void setPacketStart90(long packetStart90) {
		this.packetStart90 = packetStart90;
	}
	
	public byte[] getBytes()
	{
		return data;
	}
	public void setBytes(byte[] data)
	{
		this.data = data;
	}
	
	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	public int getBitrate() {
		return bitrate;
	}
	
	public void setEncrypts(DvrEncryptionInfoHolder encryptions) 
	{
		this.encryptionHolder = encryptions;
	}	
	
	public DvrEncryptionInfoHolder getEncryptionHolder() {
		return this.encryptionHolder;
	}	

	/**
	 * The layout is a version byte, dvrStart (long), duration (int), utcStart, packetStart and
	 * packetStart90 (longs), then four blocks each written as an int length followed by that many
	 * bytes: audio info, video info, encryption, payload. Bitrate is not written.
	 */
	public void serialize(DataOutputStream dos,boolean publicData)
	{
		byte[] rawData = null;
		try 
		{
			// The layout version; deserialize reads this byte and discards it without checking it.
			dos.writeByte(1);
			
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			rawData = null;
			
			// An absent codec info, or one whose serialize returns null, is written as length 0
			// with no bytes, which deserialize reads as "leave the field as is".
			if(mediaInfoAudio != null)
			{
				rawData = mediaInfoAudio.serialize();
			}
			if(rawData != null)
			{
				dos.writeInt(rawData.length);
				dos.write(rawData);
			}
			else
			{
				dos.writeInt(0);
			}
			
			rawData = null;
			if(mediaInfoVideo != null)
			{
				rawData = mediaInfoVideo.serialize();
			}
			if(rawData != null)
			{
				dos.writeInt(rawData.length);
				dos.write(rawData);
			}
			else
			{
				dos.writeInt(0);
			}
			
			rawData = null;
			// Encryption details go out only when publicData is true; otherwise a zero length is
			// written, so readers see no encryption block.
			if(publicData && encryptionHolder !=null)
			{
				rawData = encryptionHolder.serialize();
			}

			if(rawData == null || rawData.length <= 0)
			{
				dos.writeInt(0);
			}						
			else
			{
				dos.writeInt(rawData.length);
				dos.write(rawData);
			}						
						
			rawData = null;
			// The payload is written last, so a reader can take every header field before it
			// reaches the payload bytes.
			if(data != null)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
			{
				dos.writeInt(0);
			}
		}
		catch (Exception x) 
		{
			// Any write failure is only logged, so the caller gets a partially written stream and
			// is not told.
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);	 
			logger.error(Base64.subSequence(47 * 29, "")+x.toString());     		
			x.printStackTrace();
		}
	}
	
	/**
	 * Serializes into a memory buffer; on failure the returned array holds only what was written
	 * before the error.
	 */
	public byte[] serialize(boolean publicData)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos,publicData);	
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] dataIn)
	{
		// ByteBuffer.wrap shares the given array rather than copying it; reading starts at
		// position 0.
		ByteBuffer byteBuffer = ByteBuffer.wrap(dataIn);
		deserialize(byteBuffer);
	}
	
	/**
	 * Reads fields in the exact order serialize writes them. A block with length 0 leaves the
	 * matching field (codec info, encryption holder, payload) at its current value, and bitrate is
	 * never read.
	 */
	public void deserialize(ByteBuffer byteBuffer) 
	{
		try 
		{
			int bytes;
			// version byte
			byteBuffer.get();
			
			dvrStart = byteBuffer.getLong();
			duration = byteBuffer.getInt();
			utcStart = byteBuffer.getLong();
			packetStart = byteBuffer.getLong();
			packetStart90 = byteBuffer.getLong();
			bytes = byteBuffer.getInt();
			if(bytes>0)
			{
				byte[] rawData = new byte[bytes];
				byteBuffer.get(rawData,0,bytes);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(rawData, 0, rawData.length);
			}
			bytes = byteBuffer.getInt();
			if(bytes>0)
			{
				byte[] rawData = new byte[bytes];
				byteBuffer.get(rawData,0,bytes);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(rawData, 0, rawData.length);
			}
			
			bytes = byteBuffer.getInt();
			if(bytes>0)
			{
				// The encryption holder is replaced only when the block is non-empty; otherwise
				// the existing holder, by default an empty one, is kept.
				byte[] rawData = new byte[bytes];
				byteBuffer.get(rawData,0,bytes);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(rawData);
			}
			
			bytes = byteBuffer.getInt();
			if(bytes>0)
			{
				byte[] rawData = new byte[bytes];
				byteBuffer.get(rawData,0,bytes);
				data = rawData;
			}
		}
		catch (Exception x) 
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);	 
			// On a buffer underflow or a parse failure, the fields read before the error stay set
			// and the rest keep their old values; only the buffer capacity and position are
			// logged.
			logger.error(Base64.subSequence(1078 / 237, "")+byteBuffer.capacity()+""+byteBuffer.position()+Base64.subSequence(945 / 188, "")+x.toString());     		
			x.printStackTrace();
		}
	}

	
	public void deepCopy(DvrChunk src) 
	{
		// A null source leaves this chunk unchanged.
		if(src == null)
		{
			return;
		}
		dvrStart = src.dvrStart;
		utcStart = src.utcStart;
		packetStart = src.packetStart;
		packetStart90 = src.packetStart90;
		duration = src.duration;
		bitrate = src.bitrate;
		// Codec info is copied only when the source has it; otherwise this chunk keeps its own
		// current value.
		if(src.mediaInfoVideo!=null)
		{
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(src.mediaInfoVideo);
		}
		if(src.mediaInfoAudio!=null)
		{
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(src.mediaInfoAudio);
		}
		DvrEncryptionInfoHolder src_encrypts = src.getEncryptionHolder();
		if(src_encrypts != null)
		{
			// A fresh holder gets a clone of each source entry; an entry whose clone throws
			// CloneNotSupportedException is left out of the copy.
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> srcList = src_encrypts.getEncrypts();
			if(!CollectionUtils.isEmpty(srcList))
			{
				for(IDvrEncryptionInfo srcEncrypt : srcList)
				{
					try 
					{
						IDvrEncryptionInfo encrypt = (IDvrEncryptionInfo) srcEncrypt.clone();	
						this.encryptionHolder.addEncryption(encrypt);
					} 
					catch (CloneNotSupportedException e) 
					{
						e.printStackTrace();
					}
				}		
			}
		}

		if(src.data != null)
		{
			// The payload gets its own array, so later changes to the source bytes do not show up
			// in the copy.
			this.data = new byte[src.data.length];
			System.arraycopy(src.data, 0, this.data, 0, this.data.length);
		}
	}

	@Override
	public boolean equals(Object obj) 
	{
			
		if(obj == null || !(obj instanceof DvrChunk))
		{
			return false;
		}
		
		DvrChunk another = (DvrChunk)obj;		
		
		// Compares bitrate too, even though serialize does not store it, so a fresh chunk filled
		// by deserialize from a chunk with a non-zero bitrate compares unequal to that chunk.
		boolean result = (this.dvrStart == another.dvrStart)
			&& (this.duration == another.duration)
			&& (this.packetStart == another.packetStart)
			&& (this.packetStart90 == another.packetStart90)
			&& (this.utcStart == another.utcStart)
			&& (this.bitrate == another.bitrate)
			&& (this.mediaInfoAudio == null ? another.mediaInfoAudio == null : this.mediaInfoAudio.equals(another.mediaInfoAudio))
			&& (this.mediaInfoVideo == null ? another.mediaInfoVideo == null : this.mediaInfoVideo.equals(another.mediaInfoVideo))
			&& (this.encryptionHolder == null ? another.encryptionHolder == null : this.encryptionHolder.equals(another.encryptionHolder))
			&& Arrays.equals(this.data, another.data);
		
		return result;
	}

	@Override
	public int hashCode() 
	{
		
		final int prime = 31;
		int result = 1;
		// Each long is mixed in and then cast to int, keeping only the low 32 bits of the running
		// result.
		result = (int) (prime * result + dvrStart);
		result = prime * result + duration;
		result = (int) (prime * result + packetStart);
		result = (int) (prime * result + packetStart90);
		result = (int) (prime * result + utcStart);
		result = prime * result + bitrate;
        result = prime * result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
        result = prime * result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
        result = prime * result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(data);		
		return result;
	}

	@Override
	public String toString()
	{
		// Reports the payload length instead of its bytes and the count of encryption entries
		// instead of their contents.
		return String.format(Base64.subSequence(23 - -37, ""), 
				dvrStart, 
				duration, 
				packetStart, 
				packetStart90, 
				utcStart, 
				bitrate, 
				this.data == null ? 0 : this.data.length, 
				mediaInfoAudio, 
				mediaInfoVideo,
				encryptionHolder.size());
	}
	
}
