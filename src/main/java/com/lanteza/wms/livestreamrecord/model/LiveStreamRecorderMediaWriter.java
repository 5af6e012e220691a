/*
 * Records a live stream by repeatedly reading the stream's play packets, picking a start point and
 * passing audio, video and data buffers with per-track timecode deltas to a media writer from
 * MediaWriterFactory. A LiveStreamRecorderWorker thread calls work at intervals, and each pass
 * resumes after the last sequence number it examined. startRecording tears down the previous
 * worker and writer before opening new ones. onPublish and onUnPublish reopen or close the writer
 * and reset state so that a republished stream continues from the last written timecode. The
 * mutable recording state is read and changed under writeLock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{

	private static final Class<LiveStreamRecorderMediaWriter> logClass = LiveStreamRecorderMediaWriter.class;

	/**
	 * Added to every output timecode; resetState sets it to the last written timecode so output
	 * time keeps rising across republishes.
	 */
	private long timeOffset = 0;
	/**
	 * -1 means no start point has been chosen yet, and work searches for one before writing
	 * anything.
	 */
	private long startTimecode = -1;
	private boolean waitForKeyFrame = true;
	/**
	 * Sequence number of the last packet examined, so the next pass skips packets already handled;
	 * -1 means start from the head of the list.
	 */
	private long lastSeq = -1;
	private long lastTimecode = -1;
	/**
	 * These two counters are used only during the start-point search and keep counting across
	 * passes until a start is found.
	 */
	private int videoPacketCount = 0;
	private int packetCount = 0;
	/**
	 * Makes sure at most one codec config packet per track is queued, just before the first audio
	 * or video packet after a reset.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;

	/**
	 * Passed to writePackets and cleared after the first flush that writes; resetState sets it
	 * again.
	 */
	boolean firstWrite = true;
	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;
	
	/**
	 * Key passed to MediaWriterFactory, so it must be set before a writer is opened.
	 */
	private String mediaWriterType = null;
	
	public void setMediaWriterType(String mediaWriterType)
	{
		this.mediaWriterType = mediaWriterType;
	}
	
	/**
	 * Batches buffers between flushes. Timecodes are stored as deltas from the previous packet of
	 * the same track: audio at 1000 and then 1023 is stored as 1000 and then 23. The last* fields
	 * survive flushes, so deltas stay continuous until a new context is created.
	 */
	class WriterContext
	{
		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;
		int bufferCount;
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();
		long lastAudioTimecode = 0;
		long lastVideoTimecode = 0;
		long lastDataTimecode = 0;

		public void addAudio(ByteBuffer buffer, long timecode)
		{
			audioBuffers.add(buffer);
			audioTimecodes.add(new Long(timecode - lastAudioTimecode));
			lastAudioTimecode = timecode;
			bufferCount++;
		}

		public void addVideo(ByteBuffer buffer, long timecode)
		{
			videoBuffers.add(buffer);
			videoTimecodes.add(new Long(timecode - lastVideoTimecode));
			lastVideoTimecode = timecode;
			bufferCount++;
		}

		public void addData(ByteBuffer buffer, long timecode)
		{
			dataBuffers.add(buffer);
			dataTimecodes.add(new Long(timecode - lastDataTimecode));
			lastDataTimecode = timecode;
			bufferCount++;
		}

		/**
		 * Writes only when a writer exists and something is queued or force is set. The lists are
		 * cleared either way, so buffers queued with no writer are discarded.
		 */
		final void flush(boolean force)
		{
			if (owner.mediaWriter != null && (bufferCount > 0 || force))
			{
				owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, owner.firstWrite, force);
				owner.firstWrite = false;
			}
			bufferCount = 0;
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}

	}

	/**
	 * Forces a final flush before dropping the reference, so pending buffers reach the writer.
	 */
	private final void closeWriter()
	{
		writerContext.flush(true);
		mediaWriter = null;
	}

	/**
	 * A fresh WriterContext restarts the per-track deltas at 0, matching a new writer.
	 */
	private final void openWriter(boolean wasResumed)
	{
		stream.setAppend(wasResumed);
		writerContext = new WriterContext();
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);		
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForKeyFrame);
	}

	/**
	 * Signals quit under the lock. When wait is set, it polls every millisecond until the worker
	 * reports it is no longer running, which happens only after the worker has called workStop.
	 */
	private final void stopWorker(boolean wait)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && wait)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.subSequence(45 * 9, "") + e.toString());
				}
			}
		}
	}

	/**
	 * A null pathName makes the four-argument overload take the path from the stream's write file.
	 */
	@Override
	public void startRecording(IMediaStream stream, boolean wasResumed)
	{
		startRecording(stream, (String) null, wasResumed, (Map<String, Object>) null);
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean wasResumed)
	{
		startRecording(stream, fileName, wasResumed, (Map<String, Object>) null);
	}

	/**
	 * This segmenting variant, like the two after it and the five-argument startRecording, only
	 * logs a warning and records nothing.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String pathName, Map<String, Object> params, long maxSize)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.regionMatches("", 60 + 12));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String pathName, Map<String, Object> params, long maxDuration)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.regionMatches("", 941 / 157));
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String pathName, Map<String, Object> params, String schedule)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.subSequence(-1 - -25, ""));
	}

	@Override
	public void startRecording(IMediaStream stream, String pathName, boolean wasResumed, Map<String, Object> params, int recordingType)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.subSequence(12 - -45, ""));
	}

	@Override
	public void startRecording(IMediaStream stream, String pathName, boolean wasResumed, Map<String, Object> params)
	{
		try
		{
			// The old worker is asked to quit without waiting, and the old writer is flushed and
			// closed before its state is replaced.
			stopWorker(false);
			worker = null;

			closeWriter();

			this.stream = stream;
			this.appendFile = wasResumed;

			if (pathName == null)
				filePath = stream.getStreamFileForWrite().getAbsolutePath();
			else
				filePath = pathName;

			currentOutputFile = filePath;

			streamNotifier = new LiveStreamRecordActionNotifier(this);

			this.stream.addClientListener(streamNotifier);

			// Restarts the start-point search. timeOffset goes back to 0 here, unlike in
			// resetState, so a new recording begins at time zero.
			startTimecode = -1;
			waitForKeyFrame = true;

			lastSeq = -1;
			lastTimecode = -1;
			timeOffset = 0;
			videoPacketCount=0;
			packetCount = 0;
			openWriter(wasResumed);

			// Daemon, so a running recorder thread does not keep the JVM alive.
			worker = new LiveStreamRecorderWorker(this);
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.regionMatches("", -30 - -9) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			if (segmentScheduler != null)
				segmentScheduler.stop();

			// Waits for the worker to exit; the worker's exit path calls workStop, which closes
			// the writer and removes the listener.
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.subSequence(19 * 43, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void splitRecordingNow()
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.regionMatches("", 539 / 131));
	}

	/**
	 * Example: if the last written timecode was 5000, timeOffset becomes 5000, so the first packet
	 * after republish is written at 5000 rather than 0.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			if (lastTimecode != -1)
				timeOffset = lastTimecode;

			startTimecode = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			videoPacketCount=0;
			packetCount = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			firstWrite = true;
		}		
	}


	@Override
	public void onPublish()
	{
		synchronized(writeLock)
		{
			resetState();
			// Opens with append set, so output continues in the same file.
			openWriter(true);
		}
	}

	@Override
	public void onUnPublish()
	{
		synchronized(writeLock)
		{
			// Closing first flushes pending buffers before the counters and flags are reset.
			closeWriter();
			resetState();
		}
	}

	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeWriter();
		}

		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}
	
	@SuppressWarnings("unchecked")
	protected List<AMFPacket> getPlayPackets() {
		return stream.getPlayPackets();
	}

	/**
	 * Each pass queues every new packet from the chosen start and then flushes once.
	 */
	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			if (stream == null || mediaWriter == null)
				return;
			
			List<AMFPacket> playPackets = getPlayPackets();
			if (playPackets == null)
				return;

			int size = playPackets.size();
			if (size == 0)
				return;

			int firstIndex = 0;
			long firstSeq = playPackets.get(firstIndex).getSeq();
			int offset;

			// Example: if lastSeq is 104 and the first buffered packet has seq 100, offset is 5,
			// the index of seq 105. A negative result means older packets have left the list, so
			// it is clamped to 0.
			if (lastSeq == -1)
				offset = 0;
			else
				offset = (int) (lastSeq - firstSeq + 1);

			AMFPacket packet = null;

			if (offset < 0)
				offset = 0;

			if (offset >= size)
				return;

			// packet types: 9 = video, 8 = audio
			if (startTimecode == -1)
			{
				// Scans backwards from the newest packet. Without start-on-keyframe it takes the
				// newest audio or video packet. Otherwise it takes the newest video keyframe, or
				// the newest audio packet once more than 20 audio/video packets have been counted
				// with no video. If none matches, lastSeq stays unchanged and the next pass
				// searches again.
				for (int i = size - 1; i >= 0; i--)
				{
					packet = playPackets.get(i);
					int type = packet.getType();

					if (type == 9 || type == 8)
					{
						packetCount++;
						if (isStartOnKeyFrame() == false)
						{
							offset = i;
							startTimecode = packet.getAbsTimecode();
							break;
						}
						if (type == 9)
						{
							videoPacketCount++;
							if (FLVUtils.isVideoKeyFrame(packet))
							{
								offset = i;
								startTimecode = packet.getAbsTimecode();
								break;
							}
						}
						else if (videoPacketCount == 0 && packetCount > 20)
						{
							offset = i;
							startTimecode = packet.getAbsTimecode();
							break;
						}
					}
				}
			}

			if (startTimecode >= 0)
			{
				for (int i = offset; i < size; i++)
				{
					packet = playPackets.get(i);
					int type = packet.getType();
					// lastSeq advances for every packet, including packets skipped below, so
					// skipped packets are not examined again.
					lastSeq = packet.getSeq();
					
					int dataSize = packet.getSize();

					// Packets other than audio or video are written only when isRecordData is
					// true.
					boolean write = isRecordData() 
									|| (type == 9 
									|| type == 8);

					if (type == 9 
						&& dataSize >= 2)
					{
						int packetByte0 = packet.getFirstByte();
						int packetByte1 = packet.getSecondByte();

						// A two-byte video packet whose first byte has both 0x50 bits set and
						// whose second byte is 0 or 1 is not written.
						if (dataSize == 2
							&& (packetByte0 & 0x50) == 0x50 
							&& (packetByte1 == 0 || packetByte1 == 1)) 
							write = false;
					}
						
					if (!write)
						continue;

					long absTime = packet.getAbsTimecode();

					long timecode = absTime - startTimecode;
					// Packets older than the chosen start are skipped.
					if (timecode < 0)
						continue;

					// Example: startTimecode 10000, packet at 10500 and timeOffset 5000 give 5500.
					lastTimecode = timeOffset + timecode;
					
					if (type == 8)
					{
						// For codec id 0x0A, the config packet in effect at this packet's time is
						// queued at the same timecode, ahead of the packet. The flag is cleared
						// whatever the codec is, and even if the lookup throws.
						if (needAudioConfig)
						{
							int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
							if (audioCodecId == 0x0A)
							{
								try
								{
									AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if (audioConfigPacket != null)
										writerContext.addAudio(audioConfigPacket.getDataBuffer(), lastTimecode);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.regionMatches("", 497 / 77) + e.toString());
								}
							}

							needAudioConfig = false;
						}

					}
					else if (type == 9)
					{
						if (needVideoConfig)
						{
							int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
							// The same as for audio, but for video codec id 0x07.
							if (videoCodecId == 0x07)
							{
								try
								{
									AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
									if (videoConfigPacket != null)
										writerContext.addVideo(videoConfigPacket.getDataBuffer(), lastTimecode);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.subSequence(53 - 10, "") + e.toString());
								}
							}

							needVideoConfig = false;
						}
					}

					// Types 18 and 15 are replaced by a copy carrying the output timecode when
					// FLVUtils returns one; a null return keeps the original packet.
					if (type == 18 || type == 15)
					{
						AMFPacket onCuePointPacket = FLVUtils.updateOnCuePointTimecode(packet, lastTimecode);
						if (onCuePointPacket != null)
							packet = onCuePointPacket;
					}

					switch(type)
					{
						case 8:
							writerContext.addAudio(packet.getDataBuffer(), lastTimecode);
							break;
						case 9:
							writerContext.addVideo(packet.getDataBuffer(), lastTimecode);
							break;
						// Any type that passed the write check and is neither 8 nor 9.
						default:
							writerContext.addData(packet.getDataBuffer(), lastTimecode);
							break;
					}
				}
			}

			// A non-forced flush, so a pass that queued nothing writes nothing.
			writerContext.flush(false);
		}

	}

}
