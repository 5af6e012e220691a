/*
 * Assembles a published stream's audio, video and data packets from fragments, queues them per
 * track, and hands them in time-based chunks to a background writer. Each add*Data method fills a
 * per-track buffer up to the declared packet size. The matching flush*Packet method then stores
 * the packet and its time delta and calls flushReadyChunks. Once publishing is on and enough time
 * is buffered, flushReadyChunks detaches the queued lists and passes them to a
 * MediaStreamRecordWriter that runs on a single-thread executor. Data packets that match a
 * metadata method and handler pair are written to the media writer as metadata instead of being
 * queued. publish() sends the rest as the last chunk, waits for the writer, keeps the duration and
 * resets all per-session state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{	
	/**
	 * Minimum chunk length, in the same units as packet timecodes; the stream's buffer time is
	 * used instead when it is larger.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	
	IMediaStream stream = null;
	/**
	 * Per-track buffer for the packet being assembled; it is null between packets, and a non-null
	 * value means a packet is partly filled.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	/**
	 * Parallel queues: packet i of a track goes with timestamp i, and dataTypes runs parallel to
	 * dataPackets. Each chunk commit swaps in new lists.
	 */
	private List audioPackets = new ArrayList();
	private List videoPackets = new ArrayList();
	private List dataPackets = new ArrayList();
	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();
	private List dataTypes = new ArrayList();
	/**
	 * Last absolute timecode per track, or -1 before the first packet; it turns incoming timecodes
	 * into deltas.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * The first*Time fields hold a track's first absolute time. The *EndTime fields add each later
	 * delta to it, so they track the time of the latest packet.
	 */
	private long audioEndTime = -1;
	private long firstAudioTime = -1;
	private long videoEndTime = -1;
	private long dataEndTime = -1;
	private long firstVideoTime = -1;
	private long firstDataTime = -1;
	/**
	 * Packets seen per track since the last reset; chunk commits never lower these counts.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;
	/**
	 * Start of the chunk being filled, or -1 until one is chosen; each committed chunk moves it
	 * forward by the chunk length.
	 */
	private long chunkStartTime = -1;
	private long baseTime = -1;
	private boolean firstChunk = true;
	/**
	 * These flags record whether a track's first queued timestamp has already been shifted by
	 * timestampOffset, so each track is shifted only once.
	 */
	private boolean audioTsAdjusted = false;
	private boolean videoTsAdjusted = false;
	private boolean dataTsAdjusted = false;
	private long timestampOffset = 0;
	private long duration = 0;
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	/**
	 * recording decides whether finished packets are queued at all; publishing decides whether
	 * chunks may be committed.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;		
	private boolean waitForVideoKeyFrame = false;		
	/**
	 * Guards only the two codec id fields.
	 */
	private Object lock = new Object();
	/**
	 * Codec ids stay -1 until a complete packet of non-zero size arrives or a setter is called.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		super();
		this.stream = stream;
	}
	
    /**
     * Created lazily with one thread and an unbounded queue, so chunks run one at a time in the
     * order they were submitted.
     */
    private final ThreadPoolExecutor getExecutor()
    {
    	if (executor == null)
    		executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    	
    	return executor;
    }
    
    /**
     * Lets queued chunks finish and logs any failure. The field is cleared afterwards, so the next
     * chunk gets a new executor.
     */
    private final void shutdownExecutor()
    {
    	if (executor != null)
    	{
			try
	    	{
				executor.shutdown();
	    	}
			catch(Exception e)
	    	{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence(656 / 107, "")+e.toString());
	    	}
    	}
    	executor = null;
    }
    
    /**
     * The lowercased stream extension picks the writer from the virtual host's media writer
     * settings. versionFile and waitForVideoKeyFrame are copied at creation, so their setters only
     * take effect for writers created afterwards.
     */
    private final IMediaWriter createMediaWriter(IMediaStream stream)
    {  
    	String ext = stream.getExt().toLowerCase();
    	IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
    	return mediaWriter;
    }    	
    
	public void init()
	{
		recording = true;
	}
	
	/**
	 * After publish() has ended a session, recording is false, so state is reset here before the
	 * new session begins.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}	
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Partial packet buffers, codec ids, duration and the recording/publishing flags are left as
	 * they are.
	 */
	public void resetRecord()
	{
		audioPackets = new ArrayList();
		videoPackets = new ArrayList();
		dataPackets = new ArrayList();
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		audioEndTime = -1;
		firstAudioTime = -1;
		videoEndTime = -1;
		dataEndTime = -1;
		firstVideoTime = -1;
		firstDataTime = -1;
		audioCount = 0;
		videoCount = 0;
		dataCount = 0;
		chunkStartTime = -1;
		baseTime = -1;
		firstChunk = true;
		audioTsAdjusted = false;
		videoTsAdjusted = false;
		dataTsAdjusted = false;
		timestampOffset = 0;
		// Clearing both writers makes the next packet create fresh ones through openMediaWriter.
		mediaWriter = null;
		recordWriter = null;
	}
	
    /**
     * Opens the writers once per session. If creation throws, mediaWriter stays null and the next
     * packet tries again. Until then recordWriter is null, so flushReadyChunks and publish hand
     * nothing off.
     */
    private final void openMediaWriter()
    {
    	if (mediaWriter != null)
    		return;
    	
    	try
    	{
    		mediaWriter = createMediaWriter(stream);
        	recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
	    	duration = 0;
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.regionMatches("", 7 * 49)+e.toString());
			e.printStackTrace();
    	}
    }
    
	/**
	 * Drops a packet left half-assembled, with a warning, before a new one starts.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(43 * 39, ""));
			videoBuffer = null;
		}
	}
	
	/**
	 * Appends one fragment. The buffer is sized to the whole packet on the first fragment, and the
	 * packet is flushed when its position equals size. A fragment longer than the space left
	 * throws, and the exception is logged.
	 */
	public void addVideoData(byte buf[], int ofs, int len, int size, long timecode)
	{
    	openMediaWriter();
		
		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(size);

			videoBuffer.put(buf, ofs, len);
			if (videoBuffer.position() == size)
			{
				if (size>0)
				{
					// The codec id comes from the low four bits of the first byte; for example,
					// 0x17 gives 7.
					int codecId = (videoBuffer.get(0) & 0xF);
					synchronized (lock)
					{
						videoCodecId = codecId;
					}
				}
				flushVideoPacket(timecode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.regionMatches("", 80 - 20)+e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(20 - -54, ""));
			dataBuffer = null;
		}
	}
	
	/**
	 * Assembles data packets the same way, but first inspects a complete packet to see whether it
	 * is metadata.
	 */
	public void addDataData(byte buf[], int ofs, int len, int size, long timecode)
	{
    	openMediaWriter();
		
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(size);

			dataBuffer.put(buf, ofs, len);
			if (dataBuffer.position() == size)
			{
				boolean flushData = true;
				try
				{	
					// flip sets the limit to the packet length and rewinds, ready for parsing here
					// and for queueing later.
					dataBuffer.flip();
	
					// Matching metadata packets go straight to the media writer instead of being queued
					byte[] metaData = dataBuffer.array(); 
					if (metaData != null && metaData.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped before AMF decoding.
						if (metaData[0] == 0)
							offset++;
						AMFDataList amfList = new AMFDataList(metaData, offset, metaData.length - offset);		
						// Metadata needs at least three values, the first two of them strings; the
						// third value's entries are written key by key.
						if (amfList.size() >= 3 && amfList.get(0).getType() == AMFData.STRING && amfList.get(1).getType() == AMFData.STRING)
						{
							String method = amfList.getString(0);
							String handler = amfList.getString(1);
							
							if (method.equals(JSON.regionMatches("", 21 * 61)) && handler.equals(Base64.subSequence(59 * 59, "")))
							{
								// This is cleared before the entries are written, so an exception
								// while writing them still drops the packet instead of queueing
								// it.
								flushData = false;
								
								if (amfList.get(2).getType() == AMFData.OBJECT)
								{
									AMFDataObj dataObj = (AMFDataObj)amfList.get(2);
									List<String> keys = dataObj.getKeys();
									for(String key : keys)
									{
										AMFData data = dataObj.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, data);
									}
								}
								else if (amfList.get(2).getType() == AMFData.MIXEDARRAY)
								{
									AMFDataMixedArray dataObj = (AMFDataMixedArray)amfList.get(2);
									List<String> keys = dataObj.getKeys();
									for(String key : keys)
									{
										AMFData data = dataObj.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, data);
									}                                                    
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A parse failure only logs a warning; flushData stays true and the packet is
					// queued as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.regionMatches("", 71 + 123) + e.toString());
				}
                
				if (flushData)
				{	
					flushDataPacket(timecode, stream.getDataType());
				}
				else
				{
					dataBuffer = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence(46 + 14, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(3 * 47, ""));
			audioBuffer = null;
		}
	}
	
	/**
	 * Works like addVideoData, but a zero-length fragment is skipped, so an empty packet (size 0)
	 * completes on its first call.
	 */
	public void addAudioData(byte buf[], int ofs, int len, int size, long timecode)
	{
    	openMediaWriter();
		
		try
		{
			if (audioBuffer == null)
			{
				audioBuffer = ByteBuffer.allocate(size);
			}
			
			if (len > 0)
				audioBuffer.put(buf, ofs, len);
			
			if (audioBuffer.position() == size)
			{
				if (size>0)
				{
					// The codec id comes from the high four bits of the first byte; for example,
					// 0xAF gives 10.
					int codecId = (audioBuffer.get(0) >> 4) & 0xF;
					synchronized (lock)
					{
						audioCodecId = codecId;
					}
				}
				
				flushAudioPacket(timecode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.regionMatches("", 307 / 47)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Timecodes become deltas per track, with the first packet keeping its absolute time. For
	 * example, 1000, 1033 and 1066 are stored as 1000, 33 and 33.
	 */
	private final void flushVideoPacket(long time)
	{
		long delta = (lastVideoTime == -1)?time:(time-lastVideoTime);
		lastVideoTime = time;		
		// When not recording, lastVideoTime still advances but the packet is discarded.
		if (recording)
		{
			// Rewinds to position 0 so the writer reads the packet from its start.
			videoBuffer.rewind();
			videoPackets.add(videoBuffer);
			videoTimestamps.add(new Long(delta));
			flushReadyChunks(-1, delta, -1);
		}
		videoBuffer = null;
	}
	
	private final void flushDataPacket(long time, int dataType)
	{
		long delta = (lastDataTime == -1)?time:(time-lastDataTime);
		lastDataTime = time;		
		if (recording)
		{
			dataBuffer.rewind();
			dataPackets.add(dataBuffer);
			dataTimestamps.add(new Long(delta));
			dataTypes.add(new Integer(dataType));
			flushReadyChunks(-1, -1, delta);
		}
		dataBuffer = null;
	}
	
	private final void flushAudioPacket(long time)
	{
		long delta = (lastAudioTime == -1)?time:(time-lastAudioTime);
		lastAudioTime = time;		
		if (recording)
		{
			audioBuffer.rewind();
			audioPackets.add(audioBuffer);
			audioTimestamps.add(new Long(delta));
			flushReadyChunks(delta, -1, -1);
		}
		audioBuffer = null;
	}
	
	/**
	 * Each call carries exactly one non-negative argument, the delta of the track that just
	 * received a packet; the other two are -1.
	 */
	private final void flushReadyChunks(long audiots, long videots, long datats)
	{
    	openMediaWriter();
    	
    	// For example, a buffer time of 8000 makes the chunk length 8000, while 3000 keeps it at
    	// 5000.
    	int chunkTime = RECORD_CHUNKTIME;
    	int bufferTime = stream.getBufferTime();
    	chunkTime = Math.max(chunkTime, bufferTime);
    	
		// End time is the first time plus the sum of later deltas. With firstAudioTime 1000 and
		// deltas 23 and 23, audioEndTime becomes 1046.
		if (audiots >= 0)
		{
			audioCount++;
			if (firstAudioTime == -1)
			{
				firstAudioTime = audiots;
				audioEndTime = firstAudioTime;
			}
			else
			{
				audioEndTime += audiots;
			}
		}
		else if (videots >= 0)
		{
			videoCount++;
			if (firstVideoTime == -1)
			{
				firstVideoTime = videots;
				videoEndTime = firstVideoTime;
			}
			else
			{
				videoEndTime += videots;
			}
		}
		else if (datats >= 0)
		{
			dataCount++;
			if (firstDataTime == -1)
			{
				firstDataTime = datats;
				dataEndTime = firstDataTime;
			}
			else
			{
				dataEndTime += datats;
			}
		}
		
		// Once all three tracks have packets, the chunk starts at the earliest of their first
		// times.
		if (chunkStartTime == -1)
		{
			if (audioCount > 0 && videoCount > 0 && dataCount > 0)
				chunkStartTime = Math.min(Math.min(firstAudioTime,firstVideoTime), firstDataTime);
		}
		
		// Otherwise the first track with packets, checked in the order audio, video, data, sets
		// the start once it spans more than chunkTime. For example, audio first at 1000 with
		// chunkTime 5000 sets chunkStartTime to 1000 when audioEndTime passes 6000.
		if (chunkStartTime == -1)
		{
			if (audioCount > 0)
			{
				if (audioEndTime > (firstAudioTime+chunkTime))
					chunkStartTime = firstAudioTime;
			}
			else if (videoCount > 0)
			{
				if (videoEndTime > (firstVideoTime+chunkTime))
					chunkStartTime = firstVideoTime;
			}
			else if (dataCount > 0)
			{
				if (dataEndTime > (firstDataTime+chunkTime))
					chunkStartTime = firstDataTime;
			}
		}

		// A chunk is committed when the earlier of the audio and video end times reaches
		// chunkStartTime + chunkTime.
		if (publishing && chunkStartTime >= 0)
		{
			// A track with no packets counts as Long.MAX_VALUE, so it never holds a commit back.
			long audioEndCheck = Long.MAX_VALUE;
			long videoEndCheck = Long.MAX_VALUE;
			long dataEndCheck = Long.MAX_VALUE;
			
			if (audioCount > 0)
				audioEndCheck = audioEndTime;
			if (videoCount > 0)
				videoEndCheck = videoEndTime;
			if (dataCount > 0)
				dataEndCheck = dataEndTime;
				
			if (Math.min(audioEndCheck, videoEndCheck) >= (chunkStartTime+(long)chunkTime))
			{
				
				// These sizes are taken before any lists are changed and record which tracks
				// already have packets in this chunk.
				int audioCommitCount = audioTimestamps.size();
				int videoCommitCount = videoTimestamps.size();
				int dataCommitCount = dataTimestamps.size();
				
				// On the first chunk, baseTime is the earliest first time of the tracks seen. The
				// offset returned by FLVUtils is kept for any track that has no packets yet.
				if (firstChunk)
				{
					long firstAudioTS = audioCount>0?firstAudioTime:Long.MAX_VALUE;
					long firstVideoTS = videoCount>0?firstVideoTime:Long.MAX_VALUE;
					long firstDataTS = dataCount>0?firstDataTime:Long.MAX_VALUE;
					
					baseTime = Math.min(firstAudioTS, firstVideoTS);
					baseTime = Math.min(baseTime, firstDataTS);
					
					timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
					audioTsAdjusted = audioCommitCount > 0;
					videoTsAdjusted = videoCommitCount > 0;
					dataTsAdjusted = dataCommitCount > 0;
				}

			    // A track whose first packet arrives after the first chunk gets that same offset
			    // subtracted from its first timestamp, once.
			    if (!audioTsAdjusted && audioCommitCount > 0)
			    {
			    	long origTS = ((Long)audioTimestamps.get(0)).longValue();
			    	audioTimestamps.set(0, new Long(origTS-timestampOffset));
			    	audioTsAdjusted = true; 
			    }
			    
			    if (!videoTsAdjusted && videoCommitCount > 0)
			    {	
			    	long origTS = ((Long)videoTimestamps.get(0)).longValue();
			    	videoTimestamps.set(0, new Long(origTS-timestampOffset));
			    	videoTsAdjusted = true; 
			    }
			    
			    if (!dataTsAdjusted && dataCommitCount > 0)
			    {	
			    	long origTS = ((Long)dataTimestamps.get(0)).longValue();
			    	dataTimestamps.set(0, new Long(origTS-timestampOffset));
			    	dataTsAdjusted = true; 
			    }
                
				// Takes the filled lists for handoff and installs new empty ones, so the writer
				// works on lists this receiver no longer adds to.
				List currentAudioPackets = audioPackets;
				List currentVideoPackets = videoPackets;
				List currentDataPackets = dataPackets; 
				List currentAudioTimestamps = audioTimestamps;
				List currentVideoTimestamps = videoTimestamps;
				List currentDataTimestamps = dataTimestamps;
				List currentDataTypes = dataTypes;
				                                               
				audioPackets = new ArrayList();
				videoPackets = new ArrayList();
				dataPackets = new ArrayList();
				audioTimestamps = new ArrayList();
				videoTimestamps = new ArrayList();
				dataTimestamps = new ArrayList();
				dataTypes = new ArrayList();
				
				Object audioTime = null;
				Object audioPacket = null;
				Object videoTime = null;
				Object videoPacket = null;
				Object dataTime = null;
				Object dataPacket = null;
				Object dataType = null;
                     
				// move audio packets after chunkTime to next file				
				ListIterator audioTimePos = currentAudioTimestamps.listIterator(currentAudioTimestamps.size());
				ListIterator audioPacketPos = currentAudioPackets.listIterator(currentAudioPackets.size());
				// Walks back from the tail and moves entries whose baseTime plus stored timestamp
				// reaches the chunk end into the new lists. Each moved entry is inserted at index
				// 0, which keeps the original order. The walk stops at the first entry that stays.
				while (audioTimePos.hasPrevious() && audioPacketPos.hasPrevious())
				{
					audioTime = audioTimePos.previous();
					audioPacket = audioPacketPos.previous();
					long timestamp = ((Long)audioTime).longValue();
					if (baseTime + timestamp >= (chunkStartTime+(long)chunkTime))
					{
						audioTimestamps.add(0, audioTime);
						audioPackets.add(0, audioPacket);
						audioTimePos.remove();
						audioPacketPos.remove();
					}
					else
						break;
				}
				
				// move video packets after chunkTime to next file				
				ListIterator videoTimePos = currentVideoTimestamps.listIterator(currentVideoTimestamps.size());
				ListIterator videoPacketPos = currentVideoPackets.listIterator(currentVideoPackets.size());
				while (videoTimePos.hasPrevious() && videoPacketPos.hasPrevious())
				{
					videoTime = videoTimePos.previous();
					videoPacket = videoPacketPos.previous();
					long timestamp = ((Long)videoTime).longValue();
					if (baseTime + timestamp >= (chunkStartTime+(long)chunkTime))
					{
						videoTimestamps.add(0, videoTime);
						videoPackets.add(0, videoPacket);
						videoTimePos.remove();
						videoPacketPos.remove();
					}
					else
						break;
				}

				// move data packets after chunkTime to next file				
				ListIterator dataTimePos = currentDataTimestamps.listIterator(currentDataTimestamps.size());
				ListIterator dataTypePos = currentDataTypes.listIterator(currentDataTypes.size());
				ListIterator dataPacketPos = currentDataPackets.listIterator(currentDataPackets.size());
				while (dataTimePos.hasPrevious() && dataPacketPos.hasPrevious() && dataTypePos.hasPrevious())
				{
					dataTime = dataTimePos.previous();
					dataType = dataTypePos.previous();
					dataPacket = dataPacketPos.previous();
					
					long timestamp = ((Long)dataTime).longValue();
					if (baseTime + timestamp >= (chunkStartTime+(long)chunkTime))
					{
						dataTimestamps.add(0, dataTime);
						dataTypes.add(0, dataType);
						dataPackets.add(0, dataPacket);
						dataTimePos.remove();
						dataPacketPos.remove();
					}
					else
						break;
				}
				
				// Handing off under the writer's monitor keeps add and the running check atomic
				// with publish(). The writer is submitted only when it is not already running.
				if (recordWriter != null)
				{
					synchronized(recordWriter)
					{
						recordWriter.add(currentAudioPackets,currentVideoPackets,currentDataPackets,currentAudioTimestamps,currentVideoTimestamps,currentDataTimestamps,currentDataTypes,firstChunk,false);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
				}
				
				// Chunk boundaries advance by fixed steps: with start 1000 and length 5000, the
				// next chunk begins at 6000.
				firstChunk = false;
				chunkStartTime += (long)chunkTime;
			}
		}
	}

	/**
	 * Returns the bytes still needed to finish the current packet; with size 1200 and 500 bytes
	 * buffered, it returns 700. When no packet is in progress, it returns the full size.
	 */
	public int getAudioMissing(int size)
	{
		if (audioBuffer != null)
			size -= audioBuffer.position();
		return size;
	}

	public int getVideoMissing(int size)
	{
		if (videoBuffer != null)
			size -= videoBuffer.position();
		return size;
	}

	public int getDataMissing(int size)
	{
		if (dataBuffer != null)
			size -= dataBuffer.position();
		return size;
	}

	/**
	 * Ends the session: the remaining queued packets go as the last chunk, and the method blocks
	 * until the writer stops running.
	 */
	public void publish()
	{
		try
		{
			// Returns at once if recording is off or no packet has arrived since the last reset.
			// The finally block still runs and resets state.
			if (!recording || (audioCount+videoCount+dataCount) <= 0)
				return;

	    	openMediaWriter();
			if (recordWriter != null)
			{
				synchronized(recordWriter)
				{
					int audioCommitCount = audioTimestamps.size();
					int videoCommitCount = videoTimestamps.size();
					int dataCommitCount = dataTimestamps.size();
					// If no chunk was ever committed, the first-chunk offset is computed here on
					// the queued packets.
					if (firstChunk && (audioCommitCount+videoCommitCount+dataCommitCount)>0)
					{
						long firstAudioTS = audioCount>0?firstAudioTime:Long.MAX_VALUE;
						long firstVideoTS = videoCount>0?firstVideoTime:Long.MAX_VALUE;
						long firstDataTS = dataCount>0?firstDataTime:Long.MAX_VALUE;
						baseTime = Math.min(firstAudioTS, firstVideoTS);
						baseTime = Math.min(baseTime, firstDataTS);
						timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
						audioTsAdjusted = audioCommitCount > 0;
						videoTsAdjusted = videoCommitCount > 0;
						dataTsAdjusted = dataCommitCount > 0;
					}

				    if (!audioTsAdjusted && audioCommitCount > 0)
				    {
				    	long origTS = ((Long)audioTimestamps.get(0)).longValue();
				    	audioTimestamps.set(0, new Long(origTS-timestampOffset));
				    	audioTsAdjusted = true; 
				    }
				    if (!videoTsAdjusted && videoCommitCount > 0)
				    {	
				    	long origTS = ((Long)videoTimestamps.get(0)).longValue();
				    	videoTimestamps.set(0, new Long(origTS-timestampOffset));
				    	videoTsAdjusted = true; 
				    }
				    if (!dataTsAdjusted && dataCommitCount > 0)
				    {	
				    	long origTS = ((Long)dataTimestamps.get(0)).longValue();
				    	dataTimestamps.set(0, new Long(origTS-timestampOffset));
				    	dataTsAdjusted = true; 
				    }
        
					// The last argument is true only here, marking this hand-off as the final
					// chunk.
					recordWriter.add(audioPackets,videoPackets,dataPackets,audioTimestamps,videoTimestamps,dataTimestamps,dataTypes,firstChunk,true);
					if (!recordWriter.isRunning())
					{
						recordWriter.setRunning(true);
						getExecutor().execute(recordWriter);
					}
				}
				// Waits on the writer's monitor only while it reports running, then reads its
				// duration once the executor is shut down.
				synchronized(recordWriter)
				{
					if (recordWriter.isRunning())
						recordWriter.wait();
				}
				shutdownExecutor();
				duration = recordWriter.getDuration();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence(39 * 47, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit, so the next startPublishing call sees recording false and resets
			// again.
			recording = false;
			publishing = false;
			resetRecord();
		}
	}

    public long getDuration()
    {
    	return duration;
    }

    public void setDuration(long duration)
    {
    	this.duration = duration;
    }
    
    /**
     * Runs only when a specific global log value is set. On a match, it publishes the file path,
     * its last segment, the file size (0 if absent) and the duration in seconds; otherwise it
     * publishes zero size and duration.
     */
    public void updateLoggingValues()
    {
		String logValue = (String)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 107 - 6));
		if (logValue != null)
		{
			if (logValue.equals(Base64.subSequence(1354 / 223, "")))
			{
				File recordFile = stream.getStreamFileForRead();
				String recordFileName = recordFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(41 * 25, ""),recordFileName);
				
				// The last piece of the split path is published only when it is non-empty.
				String[] recordFileNameParts = recordFileName.split(JSON.regionMatches("", 71 + 116));
				String recordFileNameSimple = "";
				if (recordFileNameParts.length > 0)
					recordFileNameSimple = recordFileNameParts[recordFileNameParts.length-1];
				if (recordFileNameSimple.length()>0)
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-40 - 29, ""), recordFileNameSimple);
				
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 7 * 19), new Long(recordFile.exists()?recordFile.length():0));
	
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(51 - 33, ""), new Double(((double)this.duration)/1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 768 / 241), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 21 * 51), new Double(0));
			}
		}
    }
    
    /**
     * Duration in seconds; 12500 gives 12.5.
     */
    public double length()
    {
    	return ((double)this.duration)/1000.0;
    }
    
    /**
     * Returns 0 when the stream has no file or the file does not exist.
     */
    public long size()
    {
    	long ret=0;
   		File f = stream.getStreamFileForRead();
   		if (f != null)
   			ret = f.exists()?f.length():0;
   		return ret;
    }

    public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
    /**
     * Read under the lock because the packet methods set these ids.
     */
    public int getVideoCodecId()
    {
    	synchronized(lock)
    	{
    		return videoCodecId;
    	}
    }

    public int getAudioCodecId()
    {
    	synchronized(lock)
    	{
    		return audioCodecId;
    	}
    }
    
    public void setVideoCodecId(int videoCodecId)
    {
    	synchronized (lock)
    	{
    		this.videoCodecId = videoCodecId;
    	}
    }
    
    public void setAudioCodecId(int audioCodecId)
    {
    	synchronized (lock)
    	{
    		this.audioCodecId = audioCodecId;
    	}
    }

}
