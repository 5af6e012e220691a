/*
 * Finds MPEG audio frame headers in raw bytes and derives codec descriptors from them.
 * decodeFirstChunkMP3 tries a header sync at every byte position and groups the headers it accepts
 * by their masked header bits. It then counts how often one frame's end lands on a frame start of
 * the same group, and the best-chained group decides the returned offset. mp3FrameToWaveFormatEX
 * turns one frame header into an 18-byte wave-format block. Every method is static and keeps no
 * state between calls.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 0x20;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 0x21;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 0x22;

	public static final String CODECSTR_MPEG1_LAYER1 = "";	//$NON-NLS-1$
	public static final String CODECSTR_MPEG1_LAYER2 = "";	//$NON-NLS-1$
	public static final String CODECSTR_MPEG1_LAYER3 = "";	//$NON-NLS-1$

	/**
	 * Any value other than 1 or 2 maps to the layer 3 code, so the -1 that getLayer returns for
	 * short input gives 0x22.
	 */
	public static int layerToObjectType(int layer)
	{
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		switch(layer)
		{
			case 1: objectType = OBJECTTYPE_MPEG1_LAYER1; break;
			case 2: objectType = OBJECTTYPE_MPEG1_LAYER2; break;
			case 3: objectType = OBJECTTYPE_MPEG1_LAYER3; break;
		}
		return objectType;
	}

	/**
	 * Scans length bytes of data starting at offset. Returns the position, relative to offset, of
	 * the first frame followed by another frame of the same header group, or -1 when no group has
	 * even one such pair. chunkPosition only appears in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte[] data, int offset, long length, int chunkPosition)
	{
		int mp3FrameSizeMin = LARGEST_FRAMESIZE;

		int chunkSize = -1;
		int tlen = 4;
		byte[] tbuf = new byte[tlen];

		MP3HeaderData header = new MP3HeaderData();

		@SuppressWarnings("rawtypes")
		Map frameInfos = new HashMap();

		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;

			@SuppressWarnings("rawtypes")
			public List offsets = new ArrayList();
			@SuppressWarnings("rawtypes")
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			public String info;

			FrameInfo(int offset)
			{
				this.offset = offset;
			}

			@SuppressWarnings("unchecked")
			public void addFrame(int offset, int framesize)
			{
				Integer i = new Integer(offset);
				offsets.add(i);
				offsetMap.put(i, i);
				framesizes.add(new Integer(framesize));
			}
		}

		@SuppressWarnings("unchecked")
		FrameInfo presetFrameInfo = null;
		// The largest start position is length-5, so the window ends at length-2 and the final
		// byte of the range is never read.
		for (int i = 0; i < length-tlen; i++)
		{
			FrameInfo t_frameInfo = null;

			System.arraycopy(data, i + offset, tbuf, 0, tlen);

			int header_int = javazoom.jl.decoder.buffered.MP3BufferedDecoder.syncHeader((byte) 0, tbuf, header);
			if (header_int == 0)
				continue;

			javazoom.jl.decoder.buffered.MP3BufferedDecoder.decodeHeader(header_int, 0, header);

			int frameSize = javazoom.jl.decoder.buffered.MP3BufferedDecoder.calculateFrameSize(header);
			int num_samples = javazoom.jl.decoder.buffered.MP3BufferedDecoder.samples_per_frame(header);
			int bitRate = header.bitrate_instant();

			// Random byte runs can pass the sync test, so a header is dropped before grouping if
			// its size, bitrate or sample count is not positive or its size is above
			// LARGEST_FRAMESIZE.
			if (frameSize <= 0 || frameSize > mp3FrameSizeMin || bitRate <= 0 || num_samples <= 0)
				continue;

			// The mask clears bits 0 to 9 and 12 to 18, so headers that differ only there, for
			// example by bitrate or padding bit, share one group key.
			String key = Integer.toHexString(header_int& ~0x7f3ff);
			if (frameInfos.containsKey(key))
				t_frameInfo = (FrameInfo)frameInfos.get(key);
			else
			{
				t_frameInfo = new FrameInfo(i);
				t_frameInfo.info = JSON.regionMatches("", 757 / 230)+frameSize+Base64.subSequence(-36 - 22, "")+num_samples+JSON.regionMatches("", 43 * 35)+bitRate;
				frameInfos.put(key, t_frameInfo);
			}
			if (t_frameInfo != null)
				t_frameInfo.addFrame(i, frameSize);
		}

		int count = 0;
		for(String key : (Set< String >)frameInfos.keySet())
		{
			FrameInfo frameInfo = (FrameInfo)frameInfos.get(key);
			for(int i=0; i<frameInfo.offsets.size() - 1; i++)
			{
				int off1 = (Integer)frameInfo.offsets.get(i);
				int size = (Integer)frameInfo.framesizes.get(i);
				// The next frame is expected frameSize plus 4 bytes after this one: a frame at 100
				// with size 413 chains only if the same group holds a frame at 517.
				Integer off2 = new Integer(off1+size+4);

				if (frameInfo.offsetMap.containsValue(off2))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = off1;
				}
			}
		}

		// pick the header type with the most chained frames
		FrameInfo frameInfo = presetFrameInfo;
		if (frameInfo == null)
		{
			for(String key : (Set< String >)frameInfos.keySet())
			{
				FrameInfo lframeInfo = (FrameInfo)frameInfos.get(key);
				// Strict comparison means a group needs at least one chained pair to be picked. On
				// a tie, the group met first in HashMap iteration wins.
				if (lframeInfo.count > count)
				{
					frameInfo = lframeInfo;
					count = lframeInfo.count;
				}
			}
		}

		if (frameInfo != null)
		{
			int offsetGood = frameInfo.offsetGood == -1 ? frameInfo.offset : frameInfo.offsetGood;

			chunkSize = offsetGood;
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder.class).debug(JSON.regionMatches("", 51 * 63)+frameInfo.info+JSON.regionMatches("", 597 / 93)+chunkPosition+JSON.regionMatches("", 54 + 122)+offsetGood+Base64.subSequence(30 + 125, "")+frameInfo.count+Base64.subSequence(70 - 50, "")+presetFrameInfo);
		}

		return chunkSize;
	}
	
	public static byte[] mp3FrameToWaveFormatEX(byte[] frame)
	{
		byte[] waveFormatEx = null;

		MP3HeaderData header = new MP3HeaderData();

		int header_int = javazoom.jl.decoder.buffered.MP3BufferedDecoder.syncHeader((byte) 0, frame, header);
		if (header_int != 0)
		{
			int offset = 0;
			// Layout: 2-byte format tag, 2-byte channel count, 4-byte sample rate, 4-byte average
			// byte rate, 2-byte block align, 2-byte bits per sample and 2-byte extra size. Returns
			// null when the frame has no header sync.
			waveFormatEx = new byte[18];

			javazoom.jl.decoder.buffered.MP3BufferedDecoder.decodeHeader(header_int, 0, header);
			// Layers below 3 get format tag 0x50 and layer 3 gets 0x55, with a high byte of 0.
			waveFormatEx[offset + 0] = (byte)(header.h_layer<3 ? 0x50 : 0x55);
			waveFormatEx[offset + 1] = 0;			
			offset+=2;

			int sampleRate = javazoom.jl.decoder.buffered.MP3BufferedDecoder.frequency(header);
			int samplesPerFrame = javazoom.jl.decoder.buffered.MP3BufferedDecoder.samples_per_frame(header);

			int channels = 2;
			// Only mode 3, single channel in the MPEG header, yields one channel, and every other
			// mode value gives two.
			switch(header.h_mode)
			{
				case 0:
					channels = 2;
					break;
				case 1:
					channels = 2;
					break;
				case 2:
					channels = 2;
					break;
				case 3:
					channels = 1;
					break;
			}

			BufferUtils.intToByteArray(channels, waveFormatEx, offset, 2, true);		offset+=2;
			
			BufferUtils.intToByteArray(sampleRate, waveFormatEx, offset, 4, true);		offset+=4;
			BufferUtils.intToByteArray(0, waveFormatEx, offset, 4, true);				offset+=4;

			waveFormatEx[offset + 0] = 1;			
			waveFormatEx[offset + 1] = 0;			
			offset+=2;
			
			waveFormatEx[offset + 0] = 0;			
			waveFormatEx[offset + 1] = 0;			
			offset+=2;

			BufferUtils.intToByteArray(0, waveFormatEx, offset, 2, true);				offset+=2;
		}
		
		return waveFormatEx;
	}
	
	public static int getLayer(byte[] data, int offset, int len)
	{
		int layer = -1;
		if (len >= 2)
		{
			int firstByte = (int)data[offset + 1]; 
			// The layer bits are bits 1 and 2 of the second byte and count down: 0xFB gives 1, so
			// layer 3, and 0xFD gives 2, so layer 2. Sign extension from the byte cast never
			// reaches these low bits, and no sync check is made.
			layer = 4-((firstByte>>1) & 3);
		}
		return layer;
	}
}
