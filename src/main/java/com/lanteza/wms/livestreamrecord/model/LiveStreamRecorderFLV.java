/*
 * Records a live stream's audio, video and optional data packets into FLV files, optionally cut
 * into segments by size, duration, crontab schedule or a split request. startRecording stops any
 * previous worker, resolves the output path (append, delete or versioned name), opens the file,
 * writes an FLV header with the metadata and starts a daemon LiveStreamRecorderWorker. work()
 * reads the stream's play packets under writeLock, resumes after the last written sequence number,
 * picks a start packet, filters packets and writes each with a timecode relative to that start.
 * splitSegment closes the current file and opens the next one. closeOutput patches the duration
 * into the finished file and notifies the app instance, and onPublish/onUnPublish reset the timing
 * state between publish sessions.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> loggerClass = LiveStreamRecorderMP4.class;

	private FileOutputStream outputStream = null;
	/**
	 * Added to every relative timecode so an appended file or a republished session continues
	 * after the last written tag; set from the file's last tag or carried over from totalDuration
	 * in resetState.
	 */
	private long baseTimecode = 0;			// base timecode for file segment
	/**
	 * While this is -1 no start packet has been chosen, and work() writes nothing.
	 */
	private long startTimecode = -1;		// start timecode for file segment
	private boolean awaitingVideoKeyFrame = true;		// flag if awaiting the next video keyframe
	/**
	 * work() uses this to find where to resume in the play packet list on its next pass.
	 */
	private long lastSeq = -1;				// sequence number of the last processed packet
	/**
	 * -1 means nothing has been written; closeOutput only patches the file's duration when this is
	 * set.
	 */
	private long totalDuration = -1;		// total recording duration in ms
	private int videoPacketCount = 0;		// the number of video packets examined while looking for the start
	/**
	 * With start-on-keyframe, an audio packet becomes the start once more than 20 audio/video
	 * packets were seen without any video; both counters accumulate across passes until a start is
	 * found.
	 */
	private int packetCount = 0;			// the number of audio/video packets examined while looking for the start
	private boolean audioConfigPending = true;	// flag if the audio config packet has not been written yet
	private boolean videoConfigPending = true;	// flag if the video config packet has not been written yet
	
	private boolean videoSeen = false;		// flag if any video packets have been seen
	/**
	 * Makes sure each segment's completion is reported to the app instance and segment listeners
	 * once.
	 */
	private boolean segmentOpen = true;		// flag if the current segment has not been reported complete yet
	
	/**
	 * Kept so splitSegment can write the same header metadata into every new segment.
	 */
	private Map<String, Object> metadata = null;
	
	private long lastAudioTimecode = -1;	// for timecode discontinuity detection
	private long lastVideoTimecode = -1;	// for timecode discontinuity detection
	private long lastCuePointTimecode = -1;	// for cue discontinuity detection
	private int audioDropCount = 0;			// the number of audio packets that have been dropped because of timecode discontinuities
	private int videoDropCount = 0;			// the number of video packets that have been dropped because of timecode discontinuities
	/**
	 * True means the next backwards timecode will be logged; cleared after logging and set again
	 * by resetState or a discontinuity reset.
	 */
	private boolean audioWarningLogged = true;	// only warn on the first in a sequence of discontinuities
	private boolean videoWarningLogged = true;	// only warn on the first in a sequence of discontinuities
	
	/**
	 * Closes under writeLock, then, only if the close succeeded, patches the duration in the file
	 * and reports the finished segment.
	 */
	private final void closeOutput()
	{
		boolean closed = false;
		synchronized(writeLock)
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
					closed = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.subSequence(47*43, "")+e.toString());
				}
			}

			// Cleared even when close threw, so work() stops writing to this stream.
			outputStream = null;
		}

		if (closed)
		{
			File file = new File(filePath);
			if (totalDuration != -1)
			{
				// since FLV is a streaming format, we need to fixup the file duration
				// in the metadata after the file is closed.
				double duration = totalDuration / 1000.0;
				// For example a totalDuration of 90500 ms is written as 90.5 seconds.
				if (file.exists())
					FLVUtils.writeDuration(file,duration);
			}
			
			// notify the app instance when the recording is complete
			if (stream != null && segmentOpen)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
				notifySegmentEnd(this);
				segmentOpen = false;
			}
		}
	}

	/**
	 * If the stream cannot be created the field keeps its previous value and no segment start is
	 * reported; callers check outputStream before writing.
	 */
	private final void openFile(File file, boolean appendFile)
	{
		try
		{
			outputStream = new FileOutputStream(file, appendFile);
			
			notifySegmentStart(this);
			segmentOpen = true;
			
			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.subSequence(8, "")+ file+Base64.subSequence(45*63, "")+e.toString());
		}
	}
	
	/**
	 * quit is requested under writeLock so it does not land in the middle of a work() pass; with
	 * wait set, polls every millisecond until the worker reports it is no longer running.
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
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr+JSON.regionMatches("", 79-63)+e.toString());
				}
			}			
		}
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean appendFile)
	{
		startRecording(stream,null,appendFile, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendFile)
	{
		startRecording(stream,filePath,appendFile, null);
	}

	/**
	 * Split type 2 splits by file size; scheduleOn 1 also enables splitting on timecode
	 * discontinuities.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> metadata, long sizeLimit)
	{
		segmentSize = sizeLimit;
		splitType = 2;
		
		startRecording(stream, filePath, false, metadata, 1);
	}
	
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> metadata, long durationLimit)
	{
		// Split type 3 splits once the timecode relative to the segment start reaches this limit
		// in ms.
		segmentDuration = durationLimit;
		splitType = 3;
		
		startRecording(stream, filePath, false, metadata, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> metadata, String segmentSchedule)
	{
		// Split type 1 has no case in work()'s switch, so scheduled splits only happen through
		// splitNow.
		segmentScheduler = CrontabParser.parseString(segmentSchedule, debugLog);
		segmentScheduler.setEventHandler(this);
		segmentScheduler.setLastRun();
		segmentScheduler.start();
		
		splitType = 1;
		startRecording(stream, filePath, false, metadata, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendFile, Map<String, Object> metadata)
	{
		startRecording(stream, filePath, appendFile, metadata, 0);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendFile, Map<String, Object> metadata, int scheduleOn)
	{
		try
		{
			// The old worker and file are shut down first so nothing writes to the old output
			// while the fields below are reset.
			stopWorker(false);
			worker = null;
			closeOutput();
			
			this.stream = stream;
			this.appendFile = appendFile;
	
			if (filePath == null)
				this.filePath = stream.getStreamFileForWrite(stream.getName(),JSON.regionMatches("", 799/191),stream.getQueryStr()).getAbsolutePath();
			else
				this.filePath = filePath;
			
			baseFilePath = this.filePath;
			recordStartTime = DateTime.now();
			segmentNumber = 0;
			
			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);
			
			startTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastSeq = -1;
			totalDuration = -1;
			baseTimecode = 0;
			
			videoPacketCount = 0;
			packetCount = 0;

			// scheduleOn 0 leaves splitOnTcDiscontinuity as it was.
			if (scheduleOn == 1)
				splitOnTcDiscontinuity = true;
			else if (scheduleOn == 2)
				splitOnTcDiscontinuity = false;

			// get base timecode from append file
			boolean fileOpen = false;
			File file = new File(this.filePath);
			// Appending is only done when not segmenting and the file already exists; baseTimecode
			// then starts from the last tag so new tags follow it.
			if (appendFile && (file.exists() && splitType == 0))
			{
				fileOpen = true;
				baseTimecode = FLVUtils.getLastTC(file);
			}

			if (!fileOpen)
			{
				// The else below belongs to this if: without versioning an existing file is
				// deleted, with versioning a new versioned name is taken when segmenting or when
				// the file exists.
				if (!versionFile)	
					try
					{
						file.delete();
					} 
					catch (Exception e) {}
				else if ((versionFile && splitType != 0) || (splitType == 0 && file.exists()))
				{
					if (fileVersionDelegate == null)
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					
					file = new File(fileVersionDelegate.getFilename(this));
					this.filePath = file.getAbsolutePath();
				}
			}

			// fileOpen doubles as the append flag, so a new or versioned file is created empty.
			openFile(file, fileOpen);
			this.file = file;
			
			if (outputStream != null)
			{
				// An appended file already has a header, so metadata is only written for a new
				// file.
				if (!fileOpen)
				{
					if (this.stream != null)
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, metadata);
					
					this.metadata = metadata;
					FLVUtils.writeHeader(outputStream, 0, metadata);
				}
				
				// The worker is only started when the file could be opened.
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr+JSON.regionMatches("", 19*21)+e.toString());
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
			stopWorker(true);			
			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.subSequence(-1 - -8, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Clears everything tied to the current segment's timing but carries totalDuration into
	 * baseTimecode, so if a session ended at 60000 ms the next one's first tag is written at
	 * 60000.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			if (totalDuration != -1)
				baseTimecode = totalDuration;
			
			startTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastSeq = -1;
			totalDuration = -1;

			videoPacketCount = 0;
			packetCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			audioDropCount = 0;
			videoDropCount = 0;
			audioWarningLogged = true;
			videoWarningLogged = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			currentDuration = 0;
			currentSize = 0;
		}
	}
	
	@Override
	public void onPublish()
	{
		synchronized (writeLock)
		{
			resetState();
			
			// Reopens the same path in append mode so a republished stream continues in the same
			// file.
			openFile(new File(filePath), true);
		}
	}

	@Override
	public void onUnPublish()
	{
		synchronized (writeLock)
		{
			// Closing happens before resetState so the duration patch still sees this session's
			// totalDuration.
			closeOutput();
			resetState();
		}
	}
	
	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			closeOutput();
		}
		
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}
	
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	/**
	 * Each pass writes every new packet from the stream's play packet list; all state used here is
	 * guarded by writeLock.
	 */
	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			if (stream == null || outputStream == null)
				return;
			
			List<AMFPacket> playPackets = getPlayPackets();
			if (playPackets == null)
				return;
			
			int cnt = playPackets.size();
			if (cnt == 0)
				return;
			
			
			int startPos = 0;
	
			AMFPacket packet = playPackets.get(0);
			long firstPacketSeq = packet.getSeq();
			if (lastSeq != -1)
			{
				// For example lastSeq 105 and first packet seq 100 give startPos 6, the first
				// packet not yet examined; a negative result means older packets already left the
				// list.
				startPos = (int)(lastSeq-firstPacketSeq+1);
				if (startPos < 0)
					startPos = 0;
			}
			
			if (startPos >= cnt)
				return;
			
			// Searching from the newest packet backwards starts the recording at the most recent
			// video keyframe instead of an old one; types 9 and 8 are FLV video and audio.
			if (startTimecode == -1)
			{
				// search backwards for the packet to start recording from
				for(int i=cnt-1; i>=0; i--)
				{
					packet = playPackets.get(i);
					int type = packet.getType();
					if (type != 9 && type != 8)
						continue;
					
					packetCount++;
					if (isStartOnKeyFrame())
					{
						if (type == 9)
						{
							videoPacketCount++;
							if(FLVUtils.isVideoKeyFrame(packet))
							{
								startPos = i;
								startTimecode = packet.getAbsTimecode();
								break;
							}
						}
						else
						{
							if (videoPacketCount == 0 && packetCount > 20)
							{
								startPos = i;
								startTimecode = packet.getAbsTimecode();
								break;
							}
						}
					}
					else
					{
						startPos = i;
						startTimecode = packet.getAbsTimecode();
						break;
					}
				}
			}
			
			// No suitable start packet yet, so the next pass searches again.
			if (startTimecode < 0)
				return;
			
			for(int i=startPos; i<cnt; i++)
			{
				packet = playPackets.get(i);
				int type = packet.getType();
				
				// Updated before any filtering so dropped packets are not examined again next
				// pass.
				lastSeq = packet.getSeq();
				
				int packetSize = packet.getSize();
				
				if (isRecordData() || type == 9 || type == 8)
				{
					if (type == 9)
						videoSeen = true;
					
					boolean goodPacket = true;
					
					// Video before the first keyframe is dropped so the file begins with a
					// decodable picture.
					if (awaitingVideoKeyFrame && type == 9)
					{
						goodPacket = false;
						if (FLVUtils.isVideoKeyFrame(packet))
						{
							goodPacket = true;
							awaitingVideoKeyFrame = false;
						}
					}
	
					if (type == 9 && packetSize >= 2)
					{
						int byte1 = packet.getFirstByte();
						int byte2 = packet.getSecondByte();
						
						if (packetSize == 2 && ((byte1 & 0x50) == 80))
						{
							if (byte2 == 0 || byte2 == 1)
								goodPacket = false;
						}
						
						// For AVC (codec 7) only packets with AVC packet type 1 pass; the codec
						// config is written separately from the stream's config packet.
						if (FLVUtils.getVideoCodec(byte1) == 7 && byte2 != 1)
							goodPacket = false;
						
					}
					
					if (type == 8 && packetSize >= 2)
					{
						int byte1 = packet.getFirstByte();
						int byte2 = packet.getSecondByte();
	
						// Likewise for AAC (codec 10), only packets with AAC packet type 1 pass.
						if (FLVUtils.getAudioCodec(byte1) == 10 && byte2 != 1)
							goodPacket = false;
					}
																
					if (goodPacket)
					{
						// convert absolute to FLV timecode
						long timecode = packet.getAbsTimecode() - startTimecode;
						// Packets older than the start packet are skipped.
						if (timecode < 0)
							continue;
						
						currentDuration = timecode;
						currentSize = file.length()+packet.getSize();
						
						// For example start 10000, packet 15000 and base 60000 give timecode 5000
						// and tag time 65000.
						totalDuration = timecode + baseTimecode;
						
						boolean splitSegment = false;
						switch(splitType)
						{
						case 2:
							// Splits when this packet would push the file past segmentSize.
							if (file.length()+packet.getSize() > segmentSize)
								splitSegment = true;
							break;
						case 3:
							if (timecode >= segmentDuration)
								splitSegment = true;
							break;
						default:
							// do nothing
							break;
						}
						
						if (splitNow)
							splitSegment = true;
						
						if (type == 8)
						{
							// A backwards audio timecode drops the packet and ends the pass;
							// lastSeq already points past it, so the next pass resumes with the
							// following packet.
							if (lastAudioTimecode >= 0 && packet.getAbsTimecode() < lastAudioTimecode)
							{
								if (audioWarningLogged)
								{
									WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.regionMatches("", 7*53)+contextStr+Base64.subSequence(35*11, "")+packet.getAbsTimecode()+""+lastAudioTimecode);
									audioWarningLogged = false;
								}
								this.audioDropCount++;
								break;
							}
							this.lastAudioTimecode = packet.getAbsTimecode();
							this.audioDropCount = 0;
							
							if (splitSegment)
							{
								// Once video has been seen, splits wait for a video keyframe
								// instead.
								if (!videoSeen)
								{
									debug(loggerClass, JSON.regionMatches("", 127+34)+timecode+JSON.regionMatches("", 3*19)+file.getName()+JSON.regionMatches("", 109+21)+file.length()+Base64.subSequence(39*5, "")+packetSize);
									splitSegment(packet);
									// splitSegment made this packet the new start with base 0, so
									// its tag time becomes 0.
									totalDuration = packet.getAbsTimecode() - startTimecode + baseTimecode;
								}
							}
							
							// Once per segment the stream's AAC config is written before the first
							// audio packet; the flag is cleared even for other codecs, so only the
							// first audio packet is checked.
							if (audioConfigPending)
							{
								if (FLVUtils.getAudioCodec(packet.getFirstByte()) == 10)
								{
									try
									{
										AMFPacket configPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
										if (configPacket != null)
										{
											FLVUtils.writeChunk(outputStream,configPacket.getDataBuffer(),configPacket.getSize(),totalDuration,(byte)configPacket.getType());
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(loggerClass).error(contextStr+JSON.regionMatches("", 27+81)+e.toString());
									}
								}
								
								audioConfigPending = false;
							}
							
						}
						else if (type == 9)
						{
							if (lastVideoTimecode >= 0 && packet.getAbsTimecode() < lastVideoTimecode)
							{
								if (videoWarningLogged)
								{
									WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.regionMatches("", 16 - -28)+contextStr+JSON.regionMatches("", 1359/216)+packet.getAbsTimecode()+""+lastVideoTimecode);
									videoWarningLogged = false;
								}
								this.videoDropCount++;
								break;
							}
							this.lastVideoTimecode = packet.getAbsTimecode();
							this.videoDropCount = 0;
							
							// Video segments are only cut at a keyframe so each file starts
							// decodable.
							if (FLVUtils.isVideoKeyFrame(packet))
							{
								if (splitSegment)
								{
									debug(loggerClass, JSON.regionMatches("", -7 - -53)+timecode+Base64.subSequence(933/142, "")+file.getName()+JSON.regionMatches("", -34 - -12)+file.length()+Base64.subSequence(-43 - -19, "")+packetSize);
									splitSegment(packet);
									totalDuration = packet.getAbsTimecode() - startTimecode + baseTimecode;
								}
							}
		
							if (videoConfigPending)
							{
								if (FLVUtils.getVideoCodec(packet.getFirstByte()) == 7)
								{
									// add video config
									try
									{
										AMFPacket configPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
										if (configPacket != null)
										{
											FLVUtils.writeChunk(outputStream,configPacket.getDataBuffer(),configPacket.getSize(),totalDuration,(byte)configPacket.getType());
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.subSequence(959/222, "")+e.toString());
									}
								}
								videoConfigPending = false;
							}
							
						}
	
						// Data packets of type 18 or 15 that go backwards end the pass; the others
						// get their cue point timecode rewritten to the recording timecode.
						if (type == 18 || type == 15)
						{
							if (lastCuePointTimecode >= 0 && packet.getAbsTimecode() < lastCuePointTimecode)
								break;
							this.lastCuePointTimecode = packet.getAbsTimecode();
							// rewrite the data packet's timecode to the recording timecode
							AMFPacket modPacket = FLVUtils.updateOnCuePointTimecode(packet, totalDuration);

							if (modPacket != null)
								packet = modPacket;
						}
						FLVUtils.writeChunk(outputStream, packet.getDataBuffer(), packet.getSize(), totalDuration, (byte)packet.getType());
					}
				}
			}	
			
			// Drop counters accumulate across passes and reset on each accepted packet, so more
			// than 10 consecutive drops clears the tracking and lets later packets through.
			if (this.audioDropCount > 10 || this.videoDropCount > 10)
			{
				// Too many packets dropped because of timecode discontinuities:
				// reset the discontinuity tracking and optionally split the recording.
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(52 - -14, "")+contextStr+Base64.subSequence(185/42, "")+audioDropCount+""+videoDropCount+JSON.regionMatches("", 730/236));
				this.audioDropCount = 0;
				this.videoDropCount = 0;
				audioDropCount = 0;
				videoDropCount = 0;
				audioWarningLogged = true;
				videoWarningLogged = true;
				lastAudioTimecode = -1;
				lastVideoTimecode = -1;
				lastCuePointTimecode = -1;
				
				if (splitOnTcDiscontinuity)
				{
					WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).info(JSON.regionMatches("", 112+1)+contextStr+JSON.regionMatches("", 68+97));
					// The last handled packet becomes the start of the new segment.
					splitSegment(packet);
				}
				
			}
		}
	}

	/**
	 * Splits at startPacket: closes and reports the current file, then opens the next versioned
	 * file with a fresh header and restarts timecodes at this packet.
	 */
	private final void splitSegment(AMFPacket startPacket)
	{
		// resetState clears lastSeq; restoring it keeps work() from writing already recorded
		// packets into the new file.
		long lastSeqTemp = lastSeq;
		
		// close out old file
		closeOutput();
		resetState();
		
		// reset so that next file starts at 0 timecode
		baseTimecode = 0;
		// The split happens at a keyframe, or in audio-only or discontinuity cases where waiting
		// is not needed.
		awaitingVideoKeyFrame = false;
		lastSeq = lastSeqTemp;
		segmentNumber++;
		
		// open new file
		if (fileVersionDelegate == null)
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		file = new File(fileVersionDelegate.getFilename(this));
		filePath = file.getAbsolutePath();

		debug(loggerClass, Base64.subSequence(811/228, "")+filePath);
		
		// remove any existing file
		if (file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+JSON.regionMatches("", 831/250)+e);
			}
		}
		openFile(file, false);
		
		if (outputStream != null)
		{
			if (this.stream != null)
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, metadata);
			FLVUtils.writeHeader(outputStream, 0, metadata);
		}
		
		// This packet gets timecode 0 in the new file; splitNow is cleared so the requested split
		// happens once.
		startTimecode = startPacket.getAbsTimecode();
		splitNow = false;
	}
}
