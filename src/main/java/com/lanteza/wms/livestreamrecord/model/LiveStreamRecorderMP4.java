/*
 * Records a live stream's FLV-style packets into an MP4 file and can split the output into
 * numbered segments by size, duration, schedule or timecode discontinuity. A start call picks the
 * output path, opens the output and a temporary side file through openFile, and starts a daemon
 * worker. Each work pass reads the stream's packet buffer, picks a start packet, filters packets
 * and passes AAC, MP3 or Speex audio, H.264 video and AMF data to per-track writers. closeFiles
 * flushes the side file and writes the moov atom before closing, and splitFile chains closeFiles,
 * resetState and openFile. work, closeFiles and resetState change file and track state only while
 * holding writeLock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabParser;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase {

	private static final Class<LiveStreamRecorderMP4> loggerClass = LiveStreamRecorderMP4.class;

	/**
	 * outputFile gets the header, samples and final moov atom. tempOutputFile is the writer
	 * context's side file; it is flushed into outputFile on close and then deleted.
	 */
	private RandomAccessFile outputFile = null;
	private RandomAccessFile tempOutputFile = null;
	private File tempFile = null;

	/**
	 * Absolute timecode of the packet the current file starts from. It is -1 until work chooses
	 * one, and every written sample time is taken relative to it.
	 */
	private long startTimecode = -1;
	private boolean waitingForKeyFrame = true;
	/**
	 * Sequence number of the last packet work looked at, so the next pass resumes after it. -1
	 * means start from the first buffered packet.
	 */
	private long lastSeq = -1;
	/**
	 * Used only while searching for a start packet. These counters keep growing across work passes
	 * until a start is found.
	 */
	private int videoFrameCount = 0;
	private int avPacketCount = 0;

	private QTWriterContext writerContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * These flags trigger one-time track setup and first-frame timecode handling. resetState sets
	 * them all back to true, so each new segment configures its tracks again.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean firstDataPacket = true;

	private boolean firstAudioFrame = true;
	private boolean firstVideoFrame = true;

	private boolean needsOnTimeCoordInfo = true;
	/**
	 * Set by any video packet and not cleared by resetState. Once it is true, audio packets never
	 * trigger a split, so splits wait for a video keyframe.
	 */
	private boolean videoSeen = false;
	private boolean audioCodecWarningPending = true;
	private boolean videoCodecWarningPending = true;
	
	/**
	 * Count of FLV tag header bytes stripped before a sample is written. The first packet sets 5
	 * for H.264 and 2 for AAC; MP3 and Speex keep 1.
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
    
	/**
	 * Duration already in a file opened for append. It is added to cue point timecodes so they
	 * match positions in the whole file.
	 */
	private long appendDurationMillis = 0;
	
	/**
	 * Makes closeFiles send the write-complete and segment-end notifications only once per opened
	 * segment.
	 */
	private boolean segmentOpen = true;
	
	private boolean recordOnMetaData = false;
	
	/**
	 * Packet type of the chosen start packet. resetState does not clear it, so it still applies
	 * after a split.
	 */
	private int startPacketType;
	
	/**
	 * Last accepted absolute timecode per track, used to reject packets that go backwards. -1
	 * means no baseline, so the next packet is accepted.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Count of rejected backward packets since the last accepted one. When either passes 10, work
	 * resets the baselines. A Warned flag set to true means that warning has not been logged yet.
	 */
	private int audioDroppedCount = 0;
	private int videoDroppedCount = 0;
	private boolean audioDiscontinuityWarned = true;
	private boolean videoDiscontinuityWarned = true;

	/**
	 * openFile can fail after opening only one file. This check then returns false, so
	 * startRecording starts no worker and work writes nothing.
	 */
	private final boolean areFilesOpen() {
		if (outputFile == null || tempOutputFile == null)
			return false;
		return true;
	}

	private final void closeFiles() {
		synchronized (writeLock) {
			// The flush and the moov atom both need the context and both files, so they are
			// skipped when any of them is missing.
			if (writerContext != null && outputFile != null && tempOutputFile != null) {
				QTWriterUtils.flush(outputFile, tempOutputFile, writerContext);
				QTWriterUtils.writeMOOVAtom(outputFile, writerContext);
			}

			// Close errors are ignored and the fields are nulled anyway, so areFilesOpen turns
			// false and later work passes return at once.
			if (outputFile != null) {
				try {
					outputFile.close();
				} catch (Exception e) {
				}
			}
			outputFile = null;

			if (tempOutputFile != null) {
				try {
					tempOutputFile.close();
				} catch (Exception e) {
				}
			}
			tempOutputFile = null;

			if (tempFile != null && tempFile.exists())
				try {
					tempFile.delete();
				} catch (Exception e) {
				}
			tempFile = null;

			// filePath still names the file just closed here, because splitFile and startRecording
			// change it only after calling closeFiles.
			if (stream != null && segmentOpen)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(filePath));
				notifySegmentEnd(this);
				segmentOpen = false;
			}
		}
	}

	/**
	 * If the target file does not exist, append is turned off. Each call builds a fresh writer
	 * context, so no track state carries over from the previous segment.
	 */
	private final void openFile(File file, boolean appendFile) {
		try {
			if (appendFile)
				appendFile = file.exists();
			
			segmentOpen = true;
			
			writerContext = new QTWriterContext();
			writerContext.setOutPath(file.getAbsolutePath());

			// The side file sits next to the output with a fixed suffix. Any leftover copy is
			// deleted so it starts empty.
			tempFile = new File(file.getAbsolutePath() + JSON.regionMatches("", 97));
			if (tempFile.exists())
				try {
					tempFile.delete();
				} catch (Exception e) {
				}
			
			outputFile = new WowzaRandomAccessFile(file, Base64.subSequence(35, ""));
			tempOutputFile = new WowzaRandomAccessFile(tempFile, Base64.subSequence(163, ""));
			writerContext.setTmpOut(tempOutputFile);

			// If an exception happens at any point, the error is only logged and the fields
			// already set stay as they are.
			notifySegmentStart(this);
			
			// setup the track info if possible
			if (outputFile != null && tempOutputFile != null) {
				if (appendFile) {
					// If the existing file cannot be loaded for append, the output is cut to zero
					// length so the header written below starts a fresh file.
					if (!QTWriterUtils.loadForAppend(outputFile, tempOutputFile, writerContext)) {
    				
						try {
							outputFile.setLength(0);
						} catch (Exception e) {
						}
					}
					else {
						// Recorded only after a successful load, for use in cue point offsets.
						appendDurationMillis = writerContext.getAppendDurationMillis();
					}
				}
				if (!writerContext.isAppend())
					QTWriterUtils.writeNewFileHeader(outputFile, writerContext);
				// Both files are positioned at their end so new samples follow the header or the
				// appended content.
				outputFile.seek(outputFile.length());
				tempOutputFile.seek(tempOutputFile.length());
			}

			currentOutputFile = file.getAbsolutePath();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 6) + contextStr + JSON.regionMatches("", 22) + file + Base64.subSequence(130, "") + e.toString());
		}
	}

	/**
	 * Republishing reopens baseFilePath in append mode, so samples can continue the existing file
	 * if loadForAppend accepts it.
	 */
	@Override
	public void onPublish() {
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 30) + contextStr + "");
		synchronized (writeLock) {
			resetState();
			openFile(new File(baseFilePath), true);
		}
	}

	@Override
	public void onUnPublish() {
		// Files are finalized before resetState nulls the writer context that closeFiles needs.
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 6) + contextStr + "");
		synchronized (writeLock) {
			closeFiles();
			resetState();
		}
	}

	/**
	 * quit is called under writeLock, but the wait happens outside it. This lets a work pass that
	 * is holding or waiting for writeLock finish, and running() is polled every millisecond until
	 * then.
	 */
	private final void stopWorker(boolean waitForExit) {
		synchronized (writeLock) {
			if (worker != null)
				worker.quit();
		}
		if (worker != null && waitForExit) {
			while (worker.running()) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(60, "") + contextStr + Base64.subSequence(-44, "") + e.toString());
				}
			}
		}
	}

	@Override
	public void startRecording(IMediaStream stream, boolean append) {
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String filename, boolean append) {
		startRecording(stream, filename, append, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String baseFilePath, Map<String, Object> recordContext, long splitBySize) {
		// splitType must be set before startRecording, because its append decision reads
		// splitType. Mode 1 also turns on splitting at timecode discontinuities.
		segmentSize = splitBySize;
		splitType = 2;
		startRecording(stream, baseFilePath, false, recordContext, 1);
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseFilePath, Map<String, Object> recordContext, long splitByDurationMS) {
		segmentDuration = splitByDurationMS;
		splitType = 3;
		startRecording(stream, baseFilePath, false, recordContext, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFilePath, Map<String, Object> recordContext, String schedule) {
		// parse the schedule
		segmentScheduler = CrontabParser.parseString(schedule, debugLog);
		segmentScheduler.setEventHandler(this);
		segmentScheduler.setLastRun();
		segmentScheduler.start();

		// split file by schedule
		splitType = 1;

		startRecording(stream, baseFilePath, false, recordContext, 1);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String filename, boolean append, Map<String, Object> recordContext) {
		startRecording(stream, filename, append, recordContext, 0);
	}

	@Override
	public void startRecording(IMediaStream stream, String filename, boolean append, Map<String, Object> recordContext,int splitOnTcDiscontinuityMode) {
		try {
			stopWorker(false);
			worker = null;
			closeFiles();

			this.stream = stream;
			this.appendFile = append;
			// With no filename, the stream's default write file is used.
			if (filename == null)
				this.filePath = stream.getStreamFileForWrite(stream.getName(), JSON.regionMatches("", -8), stream.getQueryStr()).getAbsolutePath();
			else
				this.filePath = filename;
			debug(loggerClass, JSON.regionMatches("", 96) + this.filePath);

			// Keeps the unversioned path for onPublish.
			baseFilePath = this.filePath;

			recordStartTime = DateTime.now();
			segmentNumber = 0;

			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);

			this.startTimecode = -1;
			this.waitingForKeyFrame = true;
			this.lastSeq = -1;
			this.videoFrameCount = 0;
			this.avPacketCount = 0;
			
			// Mode 0 leaves splitOnTcDiscontinuity unchanged.
			if (splitOnTcDiscontinuityMode == 1)
				splitOnTcDiscontinuity = true;
			else if (splitOnTcDiscontinuityMode == 2)
				splitOnTcDiscontinuity = false;
				
			// Append needs a request, an existing file and no split mode. For example, append=true
			// with splitType 2 still starts a new file. splitType stays at its previous value,
			// because these calls never reset it.
			boolean wantAppend = false;
			File f = new File(this.filePath);
			if (append) {
				if (f.exists() && splitType == 0)
					wantAppend = true;
			}
			
			if (!wantAppend)
			{
				// If not versioning, the old file is deleted. If versioning, a new name is taken
				// when splitting or when the target already exists.
				if (!versionFile) {
					try {
						f.delete();
					} catch (Exception e) {
					}
				}
				else if ((versionFile && splitType != 0) || (splitType == 0 && f.exists())) {
					if (fileVersionDelegate == null)
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					f = new File(fileVersionDelegate.getFilename(this));
					this.filePath = f.getAbsolutePath();
				}				
			}

			openFile(f, wantAppend);

			this.file = f;

			if (areFilesOpen()) {
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 33) + contextStr + Base64.subSequence(899, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stops the scheduler and blocks until the worker exits. Files are closed by workStop or
	 * onUnPublish, not here.
	 */
	@Override
	public void stopRecording() {
		try {
			debug(loggerClass, JSON.regionMatches("", 46) + filePath);
			if (segmentScheduler != null)
				segmentScheduler.stop();
			stopWorker(true);
			worker = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 45) + contextStr + JSON.regionMatches("", -10) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Also sets lastSeq back to -1, which is why splitFile saves and restores it around this call.
	 */
	private final void resetState() {
		synchronized (writeLock) {
			this.startTimecode = -1;
			this.waitingForKeyFrame = true;
			this.lastSeq = -1;
			this.videoFrameCount = 0;
			this.avPacketCount = 0;

			this.firstAudioPacket = true;
			this.firstVideoPacket = true;
			this.firstDataPacket = true;

			this.firstAudioFrame = true;
			this.firstVideoFrame = true;

			needsOnTimeCoordInfo = true;

			writerContext = null;
			audioTrack = null;
			videoTrack = null;
			dataTrack = null;

			audioCodecWarningPending = true;
			videoCodecWarningPending = true;
			
			appendDurationMillis = 0;
			
			audioDroppedCount = 0;
			videoDroppedCount = 0;
			audioDiscontinuityWarned = true;
			videoDiscontinuityWarned = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastDataTimecode = -1;
			
			currentDuration = 0;
			currentSize = 0;
		}
	}

	@Override
	public void workStop() {
		synchronized (writeLock) {
			closeFiles();
			if (streamNotifier != null) {
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}

	/**
	 * Source of the buffered packets for each work pass; subclasses can override it.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	@Override
	public void work() {
		synchronized (writeLock) {

			if (stream == null || !areFilesOpen())
				return;

			List<AMFPacket> playPackets = getPlayPackets();
			if (playPackets == null)
				return;

			int psize = playPackets.size();
			if (psize == 0)
				return;

			AMFPacket pkt = null;
			pkt = playPackets.get(0);
			long firstSeq = pkt.getSeq();

			// Example: if the buffer starts at seq 100 and lastSeq is 104, the pass resumes at
			// index 5. If lastSeq is older than the buffer, the negative index is clamped to 0. An
			// index at or beyond psize means there are no new packets.
			int startIdx = lastSeq == -1 ? 0 : (int) (lastSeq - firstSeq + 1);
			if (startIdx < 0)
				startIdx = 0;
			if (startIdx < psize) {
				// Searches backwards from the newest packet. Without start-on-keyframe, the newest
				// audio or video packet is used. Otherwise the newest video keyframe is used.
				if (startTimecode == -1) {
					for (int i = psize - 1; i >= 0; i--) {
						pkt = playPackets.get(i);
						int pktType = pkt.getType();
						if (pktType == 9 || pktType == 8) {
							avPacketCount++;
							if (!isStartOnKeyFrame())
							{
								startIdx = i;
								startTimecode = pkt.getAbsTimecode();
								startPacketType = pkt.getType();
								break;
							}
							else
							{
								if (pktType == 9)
								{
									videoFrameCount++;
									if (FLVUtils.isVideoKeyFrame(pkt))
									{
										startIdx = i;
										startTimecode = pkt.getAbsTimecode();
										startPacketType = pkt.getType();
										break;
									}
								}
								else
								{
									// Fallback for audio-only streams. Once more than 20 audio or
									// video packets have been counted with no video, the recording
									// starts on the current audio packet.
									if (videoFrameCount == 0 && avPacketCount > 20)
									{
										startIdx = i;
										startTimecode = pkt.getAbsTimecode();
										startPacketType = pkt.getType();
										break;
									}
								}
								
							}
						}
					}
				}

				if (startTimecode >= 0) {
					for (int i = startIdx; i < psize; i++) {
						pkt = playPackets.get(i);

						int pktType = pkt.getType();
						// lastSeq is updated before any filter, so skipped packets are not looked
						// at again.
						lastSeq = pkt.getSeq();

						byte[] buf = pkt.getData();
						
						int pktSize = pkt.getSize();

						if (pktType == 9)
							videoSeen = true;

						// Data packets (types 18 and 15) are dropped unless recordData is set.
						// onMetaData packets are also dropped unless recordOnMetaData is set.
						if (pktType == 18 || pktType == 15) {
							if (!recordData)
								continue;
							if (!recordOnMetaData && FLVUtils.isOnMetadataPacket(pkt))
								continue;
						}

						if (pktSize <= 0)
							continue;

						int flag = pkt.getFirstByte();
						boolean keepPacket = true;
						// Video is dropped until the first keyframe. Audio and data are not held
						// back.
						if (waitingForKeyFrame && pktType == 9) {
							keepPacket = false;
							if (FLVUtils.isVideoKeyFrame(pkt)) {
								keepPacket = true;
								waitingForKeyFrame = false;
							}
						}

						// eliminate problem packets
						if (pktType == 9 && pktSize >= 2) {
							int byte2 = pkt.getSecondByte();
							// Two-byte video packets with these flag bits and a second byte of 0
							// or 1 are dropped.
							if (pktSize == 2 && (flag & 0x50) == 0x50 && (byte2 == 0 || byte2 == 1))
								keepPacket = false;
							int codec = FLVUtils.getVideoCodec(flag);
							if (codec == 7 && byte2 != 1) // make sure its not sequence header
								keepPacket = false;
						}
						if (pktType == 8 && pktSize >= 2) {
							int byte2 = pkt.getSecondByte();
							int codec = FLVUtils.getAudioCodec(flag);
							if (codec == 10 && byte2 != 1) // make sure its not sequence header
								keepPacket = false;
						}

						if (keepPacket) {
							// Example: a start at 5000 and a packet at 7040 give 2040 ms in the
							// file.
							long timecode = pkt.getAbsTimecode() - startTimecode;
							currentDuration = timecode;
							// currentSize is the current output length on disk plus this packet's
							// size.
							currentSize = file.length() + pkt.getSize();
							
							// check to see if we want to split the file
							if (!splitNow)
							{
								switch (splitType)
								{
									case 2:
										if (file.length() + pkt.getSize() > segmentSize)
											splitNow = true;
										break;
									case 3:
										if (timecode >= segmentDuration)
											splitNow = true;
										break;
									default:
										break;
								}
							}
							
							if (pktType == 8) {
								// check for time discontinuity
								if (lastAudioTimecode >= 0)									
								{
									// A backward audio timecode ends this pass with break. The
									// next pass resumes after this packet because lastSeq already
									// points to it.
									if (pkt.getAbsTimecode() < lastAudioTimecode)
									{
										if (audioDiscontinuityWarned)
										{
											WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.subSequence(759, "") + contextStr + Base64.subSequence(2079, "") + pkt.getAbsTimecode() + "" + lastAudioTimecode);
											audioDiscontinuityWarned = false;
										}
										audioDroppedCount++;
										break;
									}
								}
								lastAudioTimecode = pkt.getAbsTimecode();
								audioDroppedCount = 0;
								
								// make sure its an audio format we support
								int codec = FLVUtils.getAudioCodec(flag);
								// Only AAC (10), MP3 (2) and Speex (11) are written. Other codecs
								// produce one warning.
								if (codec == 10 || codec == 2 || codec == 11) {
									// check if we need to split the file
									if (!splitNow || videoSeen) {
									}
									else {
										debug(loggerClass, Base64.subSequence(3, "") + timecode + JSON.regionMatches("", 89) + file.getName() + Base64.subSequence(5, "") + file.length() + Base64.subSequence(47, "") + pktSize);
	
										splitFile(pkt);
									}
	
									// setup the initial audio characteristics
									if (firstAudioPacket) {
										if (codec == 10) {
											audioHeaderLength = 2;
											if (audioTrack == null)
												audioTrack = writerContext.getAudioTrack();
                                            
											QTWriterUtils.extractAACCodecInfoFromStream(this.stream, audioTrack, pkt.getAbsTimecode());
										} else if (codec == 2) {
											if (audioTrack == null)
												audioTrack = writerContext.getAudioTrack();
											QTWriterUtils.extractMP3CodecInfoFromPacket(buf, audioTrack);
										}
										else if (codec == 11) {
											if (audioTrack == null)
												audioTrack = writerContext.getAudioTrack();
											QTWriterUtils.extractSpeexCodecInfoFromPacket(buf, audioTrack);
										}
										firstAudioPacket = false;
									}
	
									if (firstAudioFrame) {										
										// When the recording started on audio, the first audio
										// sample in each file is placed at time 0.
										if (startPacketType == 8)
											timecode = 0;
										firstAudioFrame = false;
									}
	
									// The sample skips the tag header bytes; audio samples are
									// never marked as sync samples.
									audioTrack.addPacket(outputFile, buf, audioHeaderLength, pktSize - audioHeaderLength, false, audioTrack.millisToTimecode(timecode));
								} else {
									if (audioCodecWarningPending) {
										String codecName = MediaUtils.audioCodecTypeToString(codec);
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(105, "") + contextStr + Base64.subSequence(-39, "") + codecName);
										audioCodecWarningPending = false;
									}
								}
							} else if (pktType == 18 || pktType == 15) {
								if (lastDataTimecode >= 0)									
								{
									// Backward data packets are skipped one at a time with
									// continue, unlike audio and video, which end the pass.
									if (pkt.getAbsTimecode() < lastDataTimecode)
									{
										continue;
									}
								}
								lastDataTimecode = pkt.getAbsTimecode();
								
								// Configured once per file as AMF0 samples with a timescale of
								// 1000.
								if (firstDataPacket) {
									if (dataTrack == null)
										dataTrack = writerContext.getDataTrack();
	
									if (dataTrack != null) {
										QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
										codecConfig.addDataType(Base64.subSequence(130, ""));
										codecConfig.addDataType(Base64.subSequence(-54, ""));
										dataTrack.addCodecConfig(codecConfig);
										dataTrack.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
										dataTrack.setTimescale(1000);
	
										firstDataPacket = false;
									}
								}
	
								// One timing packet at time 0 is written once per file, before the
								// first data sample.
								if (needsOnTimeCoordInfo) {
									byte[] trackInit = dataTrack.getOnTimeCoordInfoPacket(0.0);
									if (trackInit != null) {
										dataTrack.addPacket(outputFile, trackInit, 0, trackInit.length, false, dataTrack.millisToTimecode(0));
									}
									needsOnTimeCoordInfo = false;
								}
	
								// Example: with 60000 ms already in the appended file, a cue point
								// at timecode 5000 is rewritten to 65000. Its sample is still
								// stored at 5000.
								AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(pkt, timecode + appendDurationMillis);
								if (updatedPacket != null) {
									pkt = updatedPacket;
									buf = pkt.getData();
									pktSize = pkt.getSize();
								}
								dataTrack.addPacket(outputFile, buf, 0, pktSize, false, dataTrack.millisToTimecode(timecode));
							} else if (pktType == 9) {
								// check for time discontinuity
								if (lastVideoTimecode >= 0)									
								{
									// Same rule as audio: a backward video timecode ends this pass
									// and counts as a drop.
									if (pkt.getAbsTimecode() < lastVideoTimecode)
									{
										if (videoDiscontinuityWarned)
										{
											WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.subSequence(93, "") + contextStr + Base64.subSequence(5, "") + pkt.getAbsTimecode() + "" + lastVideoTimecode);
											videoDiscontinuityWarned = false;
										}
										videoDroppedCount++;
										break;
									}
								}
								lastVideoTimecode = pkt.getAbsTimecode();
								videoDroppedCount = 0;
								
								// make sure its a format we support
								int codec = FLVUtils.getVideoCodec(flag);
								if (codec == 7) {
									boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(pkt);
	
									// check if we need to split the file
									if (!splitNow || !isVideoKeyFrame) {
									}
									else {
										debug(loggerClass, JSON.regionMatches("", 84) + timecode + Base64.subSequence(3, "") + file.getName() + JSON.regionMatches("", -47) + file.length() + JSON.regionMatches("", 841) + pktSize);
	
										splitFile(pkt);
										timecode = pkt.getAbsTimecode() - startTimecode;
										waitingForKeyFrame = false;
									}
	
									// initialize the video track
									if (firstVideoPacket) {
										if (codec == 7) {
											videoHeaderLength = 5;
											if (videoTrack == null)
												videoTrack = writerContext.getVideoTrack();
                                            
											QTWriterUtils.extractH264CodecInfoFromStream(this.stream, videoTrack, pkt.getAbsTimecode());
										}
										firstVideoPacket = false;
									}
	
									if (firstVideoFrame) {
										// When moveFirstVideoFrameToZero is set, the first video
										// sample of each file is placed at time 0.
										if (moveFirstVideoFrameToZero) {
											timecode = 0;
										}
										firstVideoFrame = false;
									}
	
									// ctsTime is the composition offset in track units. Example: a
									// 40 ms offset at timecode 1000 gives the converted value of
									// 1040 minus that of 1000.
									long ctsTime = 0;
									if (codec == 7 && pktSize > 5) {
										long timecodeOffset = FLVUtils.getVideoTimecodeOffset(buf);
										if (timecodeOffset != 0) {
											ctsTime = videoTrack.millisToTimecode(timecode + timecodeOffset) - videoTrack.millisToTimecode(timecode);
										}
									}
	
									videoTrack.addPacket(outputFile, buf, videoHeaderLength, pktSize - videoHeaderLength, isVideoKeyFrame, videoTrack.millisToTimecode(timecode), ctsTime);
	
								} else {
									if (videoCodecWarningPending) {
										String codecName = MediaUtils.videoCodecTypeToString(codec);
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(3339, "") + contextStr + JSON.regionMatches("", 6) + codecName);
										videoCodecWarningPending = false;
									}
								}
							}
						}
					}
				}

				
				// After more than 10 rejected packets on a track, the baselines are cleared so the
				// next packets are accepted as a new timeline.
				if (audioDroppedCount > 10 || videoDroppedCount > 10)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 92) + contextStr + JSON.regionMatches("", 158) + audioDroppedCount + "" + videoDroppedCount + JSON.regionMatches("", 25));
					
					audioDroppedCount = 0;
					videoDroppedCount = 0;

					audioDroppedCount = 0;
					videoDroppedCount = 0;
					audioDiscontinuityWarned = true;
					videoDiscontinuityWarned = true;
					lastAudioTimecode = -1;
					lastVideoTimecode = -1;
					lastDataTimecode = -1;
					
					// If enabled, starts a new segment from the last packet this pass looked at.
					if (splitOnTcDiscontinuity) {
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(11, "") + contextStr + Base64.subSequence(69, ""));
						splitFile(pkt);
					}
				}
			}
		}
	}

	public boolean isRecordOnMetaData() {
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData) {
		this.recordOnMetaData = recordOnMetaData;
	}

	/**
	 * Keeps lastSeq across resetState so the running work loop continues from the same buffer
	 * position in the new file.
	 */
	private final void splitFile(AMFPacket pkt) {
		long currentSeq = lastSeq;
		closeFiles();

		resetState();

		lastSeq = currentSeq;

		segmentNumber++;

		if (fileVersionDelegate == null)
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		// Each segment takes its name from the version delegate, and segmentNumber is increased
		// first. An existing file with that name is deleted, and the new file is never opened for
		// append.
		this.file = new File(fileVersionDelegate.getFilename(this));
		this.filePath = file.getAbsolutePath();
		debug(loggerClass, Base64.subSequence(-10, "") + filePath);

		if (file.exists()) {
			try {
				file.delete();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", -2) + contextStr + Base64.subSequence(1325, "") + e);
			}
		}
		openFile(this.file, false);

		// The new segment's timecodes are measured from this packet.
		this.startTimecode = pkt.getAbsTimecode();

		splitNow = false;
	}
}
