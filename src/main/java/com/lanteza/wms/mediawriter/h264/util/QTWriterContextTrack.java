/*
 * Keeps the sample bookkeeping for one track. Incoming packets are queued by reference until the
 * context decides to cut a chunk. flush then writes them one after another to the output file and
 * records the chunk's file offset (STCO), its sample count (STSC), each sample's size (STSZ), the
 * key frames (STSS), the time deltas (STTS) and the composition offsets (CTTS). The append
 * counters shift sample and chunk numbers so that they continue after those already in a file
 * being appended to. Codec configs supply the frame size when none is set and give the count
 * passed with each chunk.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;
	
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	public static final int SAMPLE_SPEEX = 5;
	
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	/**
	 * -1 means unset, so getWidth and getHeight fall back to the codec configs.
	 */
	private int width = -1;
	private int height = -1;
	
	private int trackType = TRACK_UNKNOWN;
	private int sampleType = SAMPLE_H264;
	
	private QTWriterContext context = null;
	/**
	 * The track's own timescale, separate from the movie timescale. Timestamps passed to addPacket
	 * are counted in these units.
	 */
	private long timescale = 90000L;
	private long chunkCount = 0;
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	private long sampleCount = 0;
	/**
	 * lastTimestamp stays -1 until the first packet, and timeDelta stays -1 until the second
	 * packet, so a delta exists only from the second packet on.
	 */
	private long lastTimestamp = -1;
	private long duration = 0;
	private long timeDelta = -1;
	/**
	 * Each holder keeps the caller's array rather than a copy, so the bytes must stay unchanged
	 * until the next flush writes them.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	private QTWriterTmpItem trakAtomTmpItem = null;
	
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS cttsAtom = null;
	private QTWriterContextTrackSTCO stcoAtom = null;
	private QTWriterContextTrackSTSC stscAtom = null;
	private QTWriterContextTrackSTSS stssAtom = null;
	private QTWriterContextTrackSTSZ stszAtom = null;
	private QTWriterContextTrackSTTS sttsAtom = null;
	
	private List<QTWriterContextTrackCodecConfig> codecList = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		// Any other track type keeps the SAMPLE_H264 default.
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}

		cttsAtom = new QTWriterContextTrackCTTS(this);
		stcoAtom = new QTWriterContextTrackSTCO(this);
		stscAtom = new QTWriterContextTrackSTSC(this);
		stssAtom = new QTWriterContextTrackSTSS(this);
		stszAtom = new QTWriterContextTrackSTSZ(this);
		sttsAtom = new QTWriterContextTrackSTTS(this);	
	}
	
	public int getCodecConfigCount()
	{
		int count = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecList)
			count += codecConfig.getItemCount();
		return count;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> result = new ArrayList<QTWriterContextTrackCodecConfig>();
		result.addAll(codecList);
		return result;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig config)
	{
		codecList.add(config);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsAtom;
	}
	
	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoAtom;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscAtom;
	}
	
	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssAtom;
	}
	
	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszAtom;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsAtom;
	}
	
	public boolean isVideo() { return trackType == TRACK_VIDEO; }
	public boolean isAudio() { return trackType == TRACK_AUDIO; }
	public boolean isData() { return trackType == TRACK_DATA; }

	public int getTrackType()
	{
		return trackType;
	}
	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}
	public QTWriterContext getContext()
	{
		return context;
	}
	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}

	public byte[] getOnTimeCoordInfoPacket(double timecode)
	{
		byte[] result = null;
		try
		{
			// setup the meta data packet
			AMFDataObj timeInfo = new AMFDataObj();
			timeInfo.put(Base64.subSequence(665 / 154, ""), new AMFDataItem(timecode));

			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(JSON.regionMatches("", 33 - -51)));
			dataList.add(timeInfo);
			// Serializes a two-item AMF list: a string item followed by an object that holds the
			// timecode. If this throws, the error is logged and null is returned.
			result = dataList.serialize(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.regionMatches("", 7 * 59)+context.getOutPath()+Base64.subSequence(100 + 90, "")+e.toString());
		}
		return result;		
	}
	
	public void addPacket(RandomAccessFile out, byte[] data, int offs, int size, boolean isVideoKeyFrame, long packetTimestamp)
	{
		addPacket(out, data, offs, size, isVideoKeyFrame, packetTimestamp, 0);
	}
	
	public void addPacket(RandomAccessFile out, byte[] data, int offs, int size, boolean isVideoKeyFrame, long packetTimestamp, long ctoffset)
	{
		// The packet is queued before the context is told about it. A packet that reaches the
		// chunk boundary is therefore written in the chunk being closed.
		packets.add(new PacketHolder(data, offs, size));
		
		// Converts the timestamp to the movie timescale. For example, 48000 at a track timescale
		// of 48000 becomes 90000 at 90000.
		long adjustedTimestamp = packetTimestamp * context.getTimescale() / timescale;
		context.addPacket(out, size, adjustedTimestamp);
		
		if (isVideoKeyFrame)
		{
			// Sync sample numbers start at 1 and continue after appended samples. With 100
			// appended samples and none written yet, the first key frame is 101.
			stssAtom.addSyncSample(appendSampleCount + sampleCount + 1);
		}
		
		stszAtom.addSize(size);
		cttsAtom.addOffset(ctoffset);

		// Each delta is stored for the previous sample, so the last sample has no duration entry
		// until flush adds one.
		if (lastTimestamp != -1)
		{
			timeDelta = packetTimestamp - lastTimestamp;
			sttsAtom.addDuration(timeDelta);
		}
		lastTimestamp = packetTimestamp;
		// Holds the last timestamp in track units. The last sample's length is added only by flush
		// with trackUpdates.
		duration = lastTimestamp;
		
		sampleCount++;
	}
	
	public void flush(RandomAccessFile out, boolean trackUpdates)
	{
		if (packets.size() > 0)
		{
			long offset = 0;
			try
			{
				// The file position before the packets are written becomes this chunk's offset. If
				// reading the position fails, 0 is recorded.
				offset = out.getFilePointer();
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.regionMatches("", 290 / 57)+context.getOutPath()+JSON.regionMatches("", 1071 / 245)+e.toString());
			}

			stcoAtom.addOffset(offset);
			// Chunk numbers start at 1 and continue after appended chunks. The packet count is the
			// number of samples in this chunk.
			stscAtom.addChunk(appendChunkCount + chunkCount + 1, packets.size(), codecList.size());
			
			for(PacketHolder packetHolder : packets)
				try
				{
					out.write(packetHolder.buffer, packetHolder.offset, packetHolder.size);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.regionMatches("", 45 * 51)+context.getOutPath()+JSON.regionMatches("", 59 * 27)+e.toString());
				}
			chunkCount++;
			// Clearing the queue releases the caller buffers and makes the next chunk start empty.
			packets.clear();
		}
		
		if (trackUpdates)
		{
			// The last sample is given the same length as the previous delta. For example,
			// timestamps 0, 3000 and 6000 get a third entry of 3000, and duration becomes 9000. A
			// track with one sample gets 0. Each call with trackUpdates true adds one more entry
			// and extends duration again.
			if (timeDelta != -1)
			{
				sttsAtom.addDuration(timeDelta);
				duration += timeDelta;				
			}
			else
				sttsAtom.addDuration(0);
			
			cttsAtom.flush();
			stcoAtom.flush();
			stscAtom.flush();
			stssAtom.flush();
			stszAtom.flush();
			sttsAtom.flush();
		}
	}
	
	public long getDuration()
	{
		// The context's append duration is in movie units and is converted to track units. For
		// example, 90000 at movie timescale 90000 becomes 48000 at track timescale 48000, and the
		// track's own duration is then added.
		return context.getAppendDuration()*timescale/context.getTimescale() + duration;
	}

	public long getDuration(long timescale)
	{
		// Rescales from the track timescale to the requested one.
		return getDuration() * timescale / this.timescale;
	}

	public long getTimescale()
	{
		return timescale;
	}
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	public long millisToTimecode(long millis)
	{
		// For example, 1500 ms at timescale 90000 gives 135000.
		return millis * timescale / 1000;
	}
	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}
	public long getSampleCount()
	{
		return sampleCount;
	}
	public int getSampleType()
	{
		return sampleType;
	}
	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}
	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}
	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}
	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}
	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}
	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}
	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public int getWidth()
	{
		// An explicit width wins. Otherwise the first codec config with a non-negative width is
		// used, and 0 is returned if there is none.
		if (width >= 0)
			return width;

		int result = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecList)
		{
			if (codecConfig.getVideoWidth() >= 0)
			{
				result = codecConfig.getVideoWidth();
				break;
			}
		}
		return result;
	}
	
	public int getHeight()
	{
		if (height >= 0)
			return height;

		int result = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecList)
		{
			// Chooses the config by its width, as getWidth does, so both values come from the same
			// config.
			if (codecConfig.getVideoWidth() >= 0)
			{
				result = codecConfig.getVideoHeight();
				break;
			}
		}
		return result;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}


	/**
	 * Points to a slice of a caller's array: size bytes starting at offset.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}
}
