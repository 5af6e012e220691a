/*
 * Collects one output chunk as an ordered list of byte blocks. The size field is kept equal to the
 * sum of block lengths by addBlock and insertBlock. Around the blocks it stores timing, counts,
 * encryption and codec fields set by its caller. addRTMPHeader and addRTMPFooter wrap a payload in
 * an FLV-style tag: an 11-byte header before the payload and a 4-byte tag length after it.
 * addMDATHeader prepends an 8-byte box header from the current size. It must therefore run after
 * every other block has been added.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk 
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Total bytes across blocks, headers and footers included; setSize and setBlockList can make
	 * it differ from the list.
	 */
	private int size = 0;
	/**
	 * Tracked apart from size, only through setDataSize and incDataSize.
	 */
	private int dataSize = 0;
	/**
	 * -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] data, int offset, int length)
	{
		blockList.add(new LiveStreamingSanJoseBlock(data,offset,length));
		size += length;
	}

	/**
	 * Shifts later blocks right; size grows just as with addBlock.
	 */
	public void insertBlock(int index, byte[] data, int offset, int length)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(data,offset,length));
		size += length;
	}


	public int getSize() 
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}
	
	/**
	 * Replaces the list without recomputing size.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}
	
	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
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
	
	public int getDataSize()
	{
		return dataSize;
	}
	
	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int len)
	{
		dataSize += len;
	}
	
	public boolean isWritePAT()
	{
		return writePAT;
	}
	
	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}
	
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}
	
	public int getVideoCount()
	{
		return videoCount;
	}
	
	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}
	
	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}
	
	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * The caller adds the payload blocks after this and then addRTMPFooter with the same
	 * payloadSize. For example, payloadSize 300 is written as the bytes 00 01 2C.
	 */
	public void addRTMPHeader(int type, int payloadSize, long timecode)
	{
		// 11-byte tag header
		byte[] headerBuffer = new byte[11];
		
		int p = 0;
		
		// insert tag type
		headerBuffer[p + 0] = (byte)type;
		p++;
		
		// insert payload length
		headerBuffer[p + 0] = (byte)(0xff & (payloadSize >> 16));
		headerBuffer[p + 1]= (byte)(0xff & (payloadSize >> 8));
		headerBuffer[p + 2]= (byte)(0xff & (payloadSize));
		p += 3;
		
		// insert timecode
		headerBuffer[p + 0] = (byte)((timecode >> 16) & 0xffL);
		headerBuffer[p + 1] = (byte)((timecode >> 8) & 0xffL);
		headerBuffer[p + 2] = (byte)(timecode & 0xffL);
		headerBuffer[p + 3] = (byte)((timecode >> 24) & 0xffL);
		p += 4;
		
		// insert stream ID
		headerBuffer[p + 0] = 0;
		headerBuffer[p + 1] = 0;
		headerBuffer[p + 2] = 0;
		p += 3;
		
		// add to list of blocks
		addBlock(headerBuffer, 0, headerBuffer.length);
	}
	
	/**
	 * Writes header plus payload length as a big-endian 32-bit value; payloadSize 300 gives 311,
	 * bytes 00 00 01 37.
	 */
	public void addRTMPFooter(int payloadSize)
	{
		byte[] footerBuffer = new byte[4];
					
		int p = 0;
	
		int tagLength = payloadSize + 11;
		
		// insert tag length
		footerBuffer[p + 0] = (byte)(0xff & (tagLength >> 24));
		footerBuffer[p + 1]= (byte)(0xff & (tagLength >> 16));
		footerBuffer[p + 2]= (byte)(0xff & (tagLength >> 8));
		footerBuffer[p + 3]= (byte)(0xff & (tagLength));

		addBlock(footerBuffer, 0, footerBuffer.length);
	}

	public void addMDATHeader()
	{
		byte[] dst = new byte[8];
		// The length field counts the 8 header bytes; size 1000 writes 1008, and insertBlock then
		// raises size to 1008.
		BufferUtils.intToByteArray(size+8, dst, 0, 4);

		String boxType = JSON.regionMatches(". $2", 51 * 49);
		// Copies the first four bytes of the box type string into bytes 4-7 of the header.
		System.arraycopy(boxType.getBytes(), 0, dst, 4, 4);
		
		insertBlock(0, dst, 0, dst.length);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
	
	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}
	
	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
	
}
