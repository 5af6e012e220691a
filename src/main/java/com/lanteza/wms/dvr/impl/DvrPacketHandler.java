package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * 
 * DvrPacketHandler receives ingest packets and builds chunks that the
 * IDvrPacketWriter stores.
 * 
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
	private static boolean debugEnabled = false;
	// true while the stream is currently in reset mode
	private boolean resetRequested = false;
	// true when waiting for the first video key frame
	private boolean awaitingVideoKey = true;
	// timecode of the last accepted audio/video packet
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	// timecode of the last data packet and of the last non-config audio/video packets
	private long lastDataTimecode = -1;
	private long lastAudioDataTimecode = -1;
	private long lastVideoDataTimecode = -1;
	// config info for the last AAC packet if available
	private AACFrame aacConfig = null;
	private int audioSampleRate = -1;
	private long audioTimecodeAac = -1;
	// audio details for MP3 audio packets
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;
	// group of audio packets to write to a chunk
	private DvrPacketHolder audioGroup = null;
	// codec id's for the stream
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	// true after determining the video & audio codecs
	private boolean codecsResolved = false;
	// timecode of the first packet handled
	private long firstTimecode = -1;
	// chunk type identifying the chunk contents
	private int chunkType = 1;
	// list of packets waiting to be included in a chunk
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	// number of audio packets to include in each chunk
	private int audioGroupCount = 3;
	// time to wait for both audio and video codecs to arrive before using the stream
	private int waitForCodecTime = 8000;
	// minimum chunk duration needed before breaking on an I-Frame
	private int chunkDurationMinimum = 1500;
	// target chunk duration for chunks without video (or a broken video stream)
	private int chunkTargetDuration = 2000;
	// maximum number of packets that will be held internally waiting for a chunk end
	private int maxSaveHolderSize = 500;
	// maximum duration (in ms) for a single packet
	private int packetDurationMaximum = 5000;
	// maximum number of I-Frames in a chunk before forcing a break
	private int maxChunkKeyCount = 50;
	// determines if chunk splits on I-Frame using decode or presentation timecodes
	private boolean chunkBreakOnPTS = true;
	// enables AAC/MP3 timecode debugging output
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private byte[] mp3Header = null;
	private MP3HeaderData mp3HeaderData = null;
	// holds audio/video info for the chunk
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSent = false;
	// timestamp of the last audio packet in the chunk
	private long lastChunkAudioTimecode = -1;
	private long lastChunkAudioEnd = -1;
	// timecode of the last key frame (if there are remaining audio packets)
	private long keyTimecode = -1;
	// true after a breaking key frame while waiting for remaining audio packets
	private boolean chunkKeyStarted = false;
	// start timecode (of first packet)
	private long chunkStartTimecode = -1;
	private long chunkStartUtc = -1;
	// number of I-Frames in this chunk
	private long keyFrameCount = 0;
	// chunk is started
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	// IDvrPacketWriter to append packets
	private IDvrPacketWriter chunkWriter = null;
	private String streamName = "";
	// consecutively dropped audio and video timecodes
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	// warn only once for non-sequential audio/video timecodes
	private boolean warnAudioDrop = true;
	private boolean warnVideoDrop = true;
	// codec info for the stream
	private MediaCodecInfoAudio audioInfo = null;
	private MediaCodecInfoVideo videoInfo = null;
	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;
	private AMFPacket metadataPacket;
	private boolean audioAllowed = true;
	private boolean videoAllowed = true;
	private boolean dataAllowed = true;
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public DvrPacketHandler()
	{
		
	}

	public void initCapabilities(boolean audioAllowed, boolean videoAllowed, boolean dataAllowed)
	{
		this.audioAllowed = audioAllowed;
		this.videoAllowed = videoAllowed;
		this.dataAllowed = dataAllowed;
		this.awaitingVideoKey = canRecordVideo();
	}

	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = buildStreamName(stream);
		resetState();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 95 + 87) + getStreamName() + "");

	}

	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = buildStreamName(stream);
		resetState();
		resetRequested = true;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(45 * 9, "") + getStreamName() + "");
	}

	private final String buildStreamName(IMediaStream stream)
	{
		String streamName = "";
		try
		{
			streamName = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception e)
		{}
		return streamName;
	}

	private final String getStreamName()
	{
		return streamName != null ? streamName : "";
	}

	/**
	 * Resets variables without triggering a full chunk split 
	 */
	private final void resetState()
	{
		this.droppedAudioCount = 0;
		this.droppedVideoCount = 0;
		this.warnAudioDrop = true;
		this.warnVideoDrop = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;
		awaitingVideoKey = canRecordVideo();
		metadataSent = false;
		pendingHolders.clear();
		// throw away any in sorter
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	private final void logPacket(DvrAMFPacket packet)
	{
		String logPrefix = String.format(Base64.subSequence(120 + 108, ""), getStreamName());
		int type = packet.getType();
		if (type == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
			int codec = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(53 + 18, ""), logPrefix, packet.getAbsTimecode(), isKey ? Base64.subSequence(56 - -17, "") : JSON.regionMatches("", 178 / 47), isConfig ? JSON.regionMatches("", 860 / 148) : JSON.regionMatches("%&'()", 788 / 153), codec, packet));
		}
		else if (type == 8)
		{
			boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
			int codec = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(560 / 121, ""), logPrefix, packet.getAbsTimecode(), (isConfig ? JSON.regionMatches("", 37 * 5) : Base64.subSequence(63 * 29, "#$%&'")), codec, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(35 - 23, ""), logPrefix, packet.getAbsTimecode(), packet));
		}
		else
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(14 - 48, ""), packet.getAbsTimecode(), logPrefix, packet.getAbsTimecode(), packet));
	}
	
	/**
	 * Sorts and handles packets in the order received
	 * 
	 * @param stream
	 *			IMediaStream
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket inPacket)
	{
		if (debugRawPackets)
		{
			if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
			{
				debugRawPacketCount++;
				logPacket(inPacket);
			}
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, inPacket);
		}
		else
		{
			long now = System.currentTimeMillis();
			packetSorter.addPacket(inPacket, now);
			List outPackets = packetSorter.getPackets(now, packetSortTime);
							
			// handle sorted packets
			if (outPackets.size() > 0)
			{
				for (DvrAMFPacket outPacket : (List<DvrAMFPacket>) outPackets)
					handlePacketSorted(stream, outPacket);
			}
		}
	}

	/**
	 * Breaks packets into tasks and decides when to create a chunk
	 * 
	 * @param stream
	 *			IMediaStream
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket inPacket)
	{
		try
		{
			int type = inPacket.getType();

			if (shouldIgnorePacket(inPacket, type))
				return;

			boolean isCodecBreak = false;
			boolean isKey = false;
			int videoCodec = -1;
			int audioCodec = -1;
			boolean sendData = true;

			DvrAMFPacket packet = inPacket;
			long packetTimecode = packet.getAbsTimecode();
			long packetPts = packetTimecode * 90L;

			int packetLength = packet.getSize();
			if (packetLength <= 0)
				return;

			// get metadata from the stream
			if (type == 18)
			{
				try
				{
					// cache the matching metadata packet
					byte[] packetData = packet.getData();
					if (packetData != null && packetData.length > 0)
					{
						// create data list
						int startPos = 0;
						if (packetData[0] == 0)
							startPos++;
						AMFDataList amfData = new AMFDataList(packetData, startPos, packetData.length - startPos);
						
						if (amfData.size() > 1 && amfData.get(0).getType() == 2)
						{
							// drop the leading string entry when it matches
							if (amfData.getString(0).equals(Base64.subSequence(-51 - -15, "")))
								amfData.remove(0);
							
							// update the meta data packet when the next string entry matches
							if (amfData.size() > 1 && amfData.get(0).getType() == 2)
							{
								String sndProp = amfData.getString(0); // get the next prop
								if (sndProp.equalsIgnoreCase(Base64.subSequence(97 + 14, "")))
									metadataPacket = packet;
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(523 / 102, "") + getStreamName() + JSON.regionMatches("", 11 * 55) + e.toString());
				}
			}

			// determine the video & audio codecs
			if (!codecsResolved)
			{
				if (videoCodecId == -1 && canRecordVideo())
				{
					int codecId = stream.getPublishVideoCodecId();
					if (codecId != -1)
					{
						videoCodecId = codecId;
						WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(14 + 83, "") + getStreamName() + Base64.subSequence(89 + 79, "") + FLVUtils.videoCodecToString(codecId) + JSON.regionMatches("", 125 + 105) + isValidVideoCodec(codecId));
					}
				}

				if (audioCodecId == -1 && canRecordAudio())
				{
					int codecId = stream.getPublishAudioCodecId();
					if (codecId != -1)
					{
						audioCodecId = codecId;
						WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 39 * 37) + getStreamName() + Base64.subSequence(80 + 89, "") + FLVUtils.audioCodecToString(codecId) + JSON.regionMatches("", 53 + 90) + isValidAudioCodec(codecId));
					}
				}
			}

			// check for codec break or chunk breaks
			if (type == 9)
			{
				// check for codec break
				isCodecBreak = FLVUtils.isVideoCodecConfig(packet);
				isKey = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (isCodecBreak && videoCodec == 7)
				{
					H264CodecConfigInfo configInfo = null;

					if (inPacket.getSize() > 5)
						configInfo = H264Utils.decodeAVCC(inPacket.getData(), 5);

					if (configInfo != null)
					{
						byte configData[] = new byte[inPacket.getSize() - 5];
						System.arraycopy(inPacket.getData(), 5, configData, 0, configData.length);

						videoInfo = new MediaCodecInfoVideo();
						videoInfo.setCodecId(7);
						videoInfo.setVideoLevel(configInfo.levelIDC);
						videoInfo.setVideoProfile(configInfo.profileIDC);
						videoInfo.setVideoWidth(configInfo.width);
						videoInfo.setVideoHeight(configInfo.height);
						videoInfo.setDisplayWidth(configInfo.displayWidth);
						videoInfo.setDisplayHeight(configInfo.displayHeight);
						videoInfo.setFrameRate(configInfo.frameRate);
						videoInfo.setCodecConfig(configData);
					}
				}

				// verify video stream has started with a key frame
				if (awaitingVideoKey)
				{
					if (isKey)
					{
						awaitingVideoKey = false;
					}
					else
					{
						sendData = false;
						// save the config packet
						if (isCodecBreak)
							videoConfigPacket = packet;
					}
				}
			}
			else if (type == 8)
			{
				isCodecBreak = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

				// cache the codec data packet
				if (isCodecBreak)
				{
					// decode the config info
					if (audioCodec == 10)
					{
						aacConfig = inPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(inPacket.getData(), 2) : null;

						if (aacConfig != null)
						{
							byte configData[] = new byte[inPacket.getSize() - 2];
							System.arraycopy(inPacket.getData(), 2, configData, 0, configData.length);

							audioInfo = new MediaCodecInfoAudio();
							audioInfo.setCodecId(10);
							audioInfo.setAudioObjectType(aacConfig.getProfileObjectType());
							audioInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
							audioInfo.setAudioChannels(aacConfig.getChannels());
							audioInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
							audioInfo.setCodecConfig(configData);
						}
					}
				}
				else if (audioCodec == 2 && audioInfo == null)
				{
					if (inPacket.getSize() >= 5)
					{
						byte header[] = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						System.arraycopy(inPacket.getData(), 1, header, 0, 4);
						int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, header, headerData);
						if (syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
							
							int channels = 2;
							
						    switch (headerData.h_mode)
						    {
						        case 0:
						        case 1:
						        case 2:
						        	channels = 2;
						        	break;
						        case 3:
						        	channels = 1;
						        	break;
						        default:
						        	break;
						    }

							audioInfo = new MediaCodecInfoAudio();
							audioInfo.setCodecId(2);
							audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							audioInfo.setAudioChannels(channels);
							audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
							audioInfo.setCodecConfig(header);
						}
					}
				}
			}
			else if (type == 18)
			{
			}
			else
				sendData = false;

			// handle the packet

			// ignore packets which are out of sequence
			if (sendData)
			{
				if (type == 9)
				{
					if (lastVideoTimecode >= 0 && packetTimecode < lastVideoTimecode)
					{
						if (warnVideoDrop)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 1135 / 229) + getStreamName() + JSON.regionMatches("", 72 + 95) + packetTimecode + "" + lastVideoTimecode);
							warnVideoDrop = false;
						}

						// group dropped packets and restart writer
						droppedVideoCount++;
						sendData = false;
					}
					else if (!isCodecBreak && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 1248 / 184) + getStreamName() + JSON.regionMatches("", -31 - 59) + packet);
						sendData = false;
					}
					else
					{
						// track the last accepted video timecode
						lastVideoTimecode = packetTimecode;
						if (!isCodecBreak)
							lastVideoDataTimecode = packetTimecode;

						// clear dropped video count
						droppedVideoCount = 0;

						if (sendData)
						{
							sendStartMetadata(stream, packetTimecode);

							if (!isCodecBreak)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, isCodecBreak, packetTimecode, packetPts);
								holder.setUtcTimecode(packet.getUtcTime());
								holder.setKey(isKey);
								holder.setCodecInfo(videoInfo);
								handleHolder(holder);
							}
						}
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && packetTimecode < lastAudioTimecode)
					{
						if (warnAudioDrop)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 46 - 43) + getStreamName() + Base64.subSequence(121 + 22, "") + packetTimecode + Base64.subSequence(15 + 108, "") + lastAudioTimecode);
							warnAudioDrop = false;
						}

						// group dropped packets and restart writer
						droppedAudioCount++;
						sendData = false;
					}
					else if (!isCodecBreak && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", -44 - -8) + getStreamName() + JSON.regionMatches("", 769 / 207) + packet);
						sendData = false;
					}
					else
					{
						// track the last accepted audio timecode
						lastAudioTimecode = packetTimecode;
						if (!isCodecBreak)
							lastAudioDataTimecode = packetTimecode;

						// clear dropped audio count
						droppedAudioCount = 0;

						// determine which timecode to use
						if (packetLength >= 5 && audioCodec == 2)
						{
							if (mp3Header == null)
							{
								mp3Header = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}

							System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
							int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, mp3HeaderData);
							if (syncHeader != 0)
							{
								MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
								int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
								if (mp3SampleRate == -1 || mp3SampleRate != frequency)
								{
									mp3SampleRate = frequency;
									double clockRate = 1000.0;
									mp3SampleCount = Math.round((double) packetTimecode * (double) mp3SampleRate / clockRate);
								}
								else
								{
									long newSampleCount = mp3SampleCount + samples_per_frame;
									long newTimecode = Math.round((double) newSampleCount * 1000.0 / (double) mp3SampleRate);
									int diff = (int) Math.abs(newTimecode - packetTimecode);
									if (debugMP3Timecodes)
										System.out.println(Base64.subSequence(525 / 128, "") + diff + JSON.regionMatches("", 90 + 34) + newTimecode + "" + packetTimecode + "" + mp3SampleRate);
									if (diff <= 1)
									{
										mp3SampleCount = newSampleCount;
										double clockRate = 90000.0;
										packetPts = Math.round((double) mp3SampleCount * clockRate / (double) mp3SampleRate);
									}
									else
									{
										// reset the counter to the new estimate 
										mp3SampleCount = Math.round((double) packetTimecode * (double) mp3SampleRate / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(Base64.subSequence(73 + 94, "") + mp3SampleCount);
									}
								}
							}
						}
						else if (!isCodecBreak)
						{
							if (audioCodec == 10 && aacConfig != null)
							{
								if (audioSampleRate == -1 || audioSampleRate != aacConfig.getSampleRate())
								{
									audioSampleRate = aacConfig.getSampleRate();
									double clockRate = 1000.0;
									audioTimecodeAac = Math.round((double) packetTimecode * (double) audioSampleRate / clockRate);
								}
								else
								{
									long nextAudioTimecodeAac = audioTimecodeAac + aacConfig.getSampleCount();
									long calculatedTimecode = Math.round((double) nextAudioTimecodeAac * 1000.0 / (double) audioSampleRate);
									int diff = (int) Math.abs(calculatedTimecode - packetTimecode);
									if (debugAACTimecodes)
										System.out.println(Base64.subSequence(30 - 12, "") + diff + Base64.subSequence(37 + 31, "") + calculatedTimecode + "" + packetTimecode + "" + audioSampleRate);
									if (diff <= 1)
									{
										audioTimecodeAac = nextAudioTimecodeAac;
										double clockRate = 90000.0;
										packetPts = Math.round((double) audioTimecodeAac * clockRate / (double) audioSampleRate);
									}
									else
									{
										// reset the counter to the new estimate 
										audioTimecodeAac = Math.round((double) packetTimecode * (double) audioSampleRate / 1000.0);
										if (debugAACTimecodes)
											System.out.println(Base64.subSequence(-6 - -27, "") + audioTimecodeAac);
									}
								}
							}
						}

						if (sendData)
						{
							sendStartMetadata(stream, packetTimecode);

							if (audioGroup == null)
							{
								audioGroup = new DvrPacketHolder(null, 8, audioCodec, false, packetTimecode, packetPts);
								audioGroup.setCodecInfo(audioInfo);
								audioGroup.setUtcTimecode(packet.getUtcTime());
							}
							
							DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, isCodecBreak, packetTimecode, packetPts);
							holder.setCodecInfo(audioInfo);
							holder.setUtcTimecode(packet.getUtcTime());

							if (!isCodecBreak)
								audioGroup.addHolder(holder);

							if (audioGroup.getPacketCount() >= audioGroupCount)
							{
								// write the group of packets
								handleHolder(audioGroup);
								audioGroup = null;
							}
						}
					}
				}
				else if (type == 18 && (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode))
				{
					lastDataTimecode = packetTimecode;
					sendStartMetadata(stream, packetTimecode);

					if (sendData && !isCodecBreak)
					{
						DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecBreak, packetTimecode, packetPts);
						holder.setKey(isKey);
						holder.setUtcTimecode(packet.getUtcTime());
						handleHolder(holder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(23 * 25, "") + getStreamName() + Base64.subSequence(846 / 171, "") + e.toString());
			e.printStackTrace();
		}

		// reset writer if more than 10 non-sequential packets arrive
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 3 - 61) + getStreamName() + JSON.regionMatches("", -63 - 5) + droppedAudioCount + "" + droppedVideoCount + Base64.subSequence(897 / 195, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Returns true if the packet should be ignored due to the recording capabilities.
	 * 
	 * @return boolean
	 */
	protected boolean shouldIgnorePacket(AMFPacket inPacket, int packetType)
	{
		if (packetType == 8 && !canRecordAudio())
			return true;
		if (packetType == 9 && !canRecordVideo())
			return true;
		if (packetType == 18 && !canRecordData())
			return true;
		return false;
	}

	/**
	 * Send on Metadata when the first packet arrives.
	 * 
	 * @param stream
	 *			IMediaStream
	 * @param timecode
	 *			long
	 */
	private final void sendStartMetadata(IMediaStream stream, long timecode)
	{
		if (!metadataSent)
		{
			AMFPacket outPacket = null;
			if (metadataPacket != null)
				outPacket = metadataPacket;
			else
				outPacket = getStreamStartMetadata(stream, timecode);
			
			if (outPacket != null)
				sendMetadata(timecode, outPacket);
			metadataSent = true;
		}
	}

	/**
	 * Gets the metadata packet for the start of the stream.
	 * 
	 * @param stream
	 *			IMediaStream
	 * @param timecode
	 *			long
	 * @return AMFPacket
	 */
	private final AMFPacket getStreamStartMetadata(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;

		List<AMFPacket> amfPacketList = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(amfPacketList, timecode);
		if (amfPacketList.size() <= 0)
			return null;

		return amfPacketList.get(0);
	}

	// Returns true if the codec is supported.
	public boolean isValidVideoCodec(int codecId)
	{
		return codecId == 7;
	}

	// Returns true if the codec is supported.
	public boolean isValidAudioCodec(int codecId)
	{
		return codecId == 10 || codecId == 2;
	}

	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.store)
				pendingHolders.add(holder);
			if (result.flush)
			{
				int passes = 0;
				while (pendingHolders.size() > 0)
				{
					holder = pendingHolders.get(0);
					HandlerHolderResult intResult = handleHolderInternal(holder, 0);
					if (intResult.store)
					{
						passes++;
						if (passes > 100)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(435 / 110, "") + getStreamName() + JSON.regionMatches("", 55 * 59) + holder);
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								logger.warn(JSON.regionMatches("", 39 * 19) + getStreamName() + Base64.subSequence(722 / 145, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", holder);
								logger.warn(Base64.subSequence(27 - 5, ""));
								for (DvrPacketHolder pendingHolder : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
							}
							pendingHolders.clear();
						}
						if (passes > 100)
							break;
					}
					else
					{
						passes = 0;
						pendingHolders.remove(0);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 48 + 52) + getStreamName() + Base64.subSequence(30 - 6, "") + e.toString());
			e.printStackTrace();
		}
	}

	class HandlerHolderResult 
	{
		boolean store = false;
		boolean flush = false;
		@Override
		public String toString()
		{
			return Base64.subSequence(7 * 43, "") + store + JSON.regionMatches("", 79 + 108) + flush;
		}
	}
	
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		long packetTimecode = holder.getPacketTimecode();
		long packetUtcTimecode = holder.getUtcTimecode();
		long breakTimecode = holder.getPacketTimecode();

		int type = holder.getType();
		int codec = holder.getCodec();
		long ptsOffset = 0;

		if (type == 9 && holder.getPacket() != null)
		{
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		// add the pts offset to the split timecode
		if (chunkBreakOnPTS)
			breakTimecode += ptsOffset;

		// get the last end by timecode
		long breakEndTimecode = packetTimecode + holder.getDuration();

		// wait for the codecs
		if (!codecsResolved)
		{
			boolean skipCodecFound = false;
			if (type == 18)
			{
				skipCodecFound = true;
				result.store = true;
			}
			else
			{
				// store the initial timecode
				if (firstTimecode == -1)
					firstTimecode = packetTimecode;

				if (canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
				{
					codecsResolved = true;
					result.store = true;
					result.flush = true;
					skipCodecFound = true;
				}
				else if ((canRecordAudio() && !canRecordVideo() && audioCodecId != -1) || (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					codecsResolved = true;
					result.store = true;
					result.flush = true;
					skipCodecFound = true;
				}
				else if (pendingCount <= maxSaveHolderSize && packetTimecode - firstTimecode <= waitForCodecTime)
				{
					// save the packet
					result.store = true;
					// check the next packet
					skipCodecFound = true;
				}
				else
				{
					// finalize the codec as whichever codec arrived
					codecsResolved = true;
					// mark to save the current packet
					result.store = true;
					// mark to flush
					result.flush = true;
					// skip next codec check
					skipCodecFound = true;
				}
			}

			if (skipCodecFound)
			{
				// when codecs have been found update the chunkType
				if (codecsResolved)
				{
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
						chunkType = 2;
 					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
						chunkType = 3;
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
						chunkType = 4;
				}
					
				// skip to next packet
				return result;
			}
		}

		// skip if codec is not supported
		if (type == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec))
				return result;
			// check for audio-only chunk type and skip video packets
			if (chunkType == 2)
			{
				logger.warn(String.format(Base64.subSequence(19 * 45, ""), Base64.subSequence(325 / 68, ""), getStreamName()));
				return result;
			}
		}
		
		if (chunkEndPending)
		{
			if (debugEnabled)
				logger.info(String.format(JSON.regionMatches("", 25 * 15), Base64.subSequence(41 * 59, ""), getStreamName(), packetTimecode, lastChunkAudioTimecode));
			endChunk(packetTimecode, lastChunkAudioEnd);
			lastChunkAudioTimecode = -1;
			lastChunkAudioEnd = -1;
			keyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartUtc = -1;
			chunkKeyStarted = false;
			chunkAudioInfo = null;
			audioInfoSent = false;
			chunkVideoInfo = null;
			videoInfoSent = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}

		if (chunkStartTimecode == -1)
			chunkStartTimecode = packetTimecode;
		if (chunkStartUtc == -1)
			chunkStartUtc = packetUtcTimecode;

		// wait for the next key frame to end the chunk
		boolean closeChunk = false;

		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			// wait for next key frame when video codec is supported

			// determine if this packet has a key frame
			boolean isKey = false;
			if (type == 9)
			{
				if (chunkKeyStarted)
				{
					// don't end on key frame since all audio packets haven't been read
					isKey = holder.isKey();
					result.store = true;
				}
				else if (holder.isKey())
				{
					boolean isVideoConfigChange = false;

					MediaCodecInfoVideo newVideoInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (newVideoInfo != null)
					{
						// check for video codec info change
						if (chunkVideoInfo != null && !chunkVideoInfo.equals(newVideoInfo))
							isVideoConfigChange = true;

						// set video codec info
						if (chunkVideoInfo == null)
							chunkVideoInfo = newVideoInfo;
					}
					
					// check for reset
					if (resetRequested)
					{
						isVideoConfigChange = true;
						resetRequested = false;
					}

					keyFrameCount++;

					if (keyFrameCount > 1 && (isVideoConfigChange || keyFrameCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode || breakTimecode - chunkStartTimecode > chunkDurationMinimum))
					{
						// don't end here, since audio packets may be remaining
						keyTimecode = packetTimecode;
						// wait for audio packets before writing video
						chunkKeyStarted = true;
						// close the writer at the next key
						result.store = true;
					}
				}
			}
			else if (type == 8)
			{
				if (chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				// save the timestamp of the last audio packet
				lastChunkAudioEnd = breakEndTimecode;
				lastChunkAudioTimecode = packetTimecode;
			}

			// add packet to current chunk if waiting for additional packets
			if (chunkKeyStarted)
			{
				// check if all packets for the key frame have been read
				// don't wait longer than first video packet arriving
				if (lastChunkAudioEnd > keyTimecode || pendingCount > maxSaveHolderSize || isKey)
				{
					// all packets have been read so append chunk then end it
					closeChunk = true;

					if (type == 8)
						result.store = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// wait for next key frame when no audio codec is supported
			if (holder.isKey())
			{
				boolean isVideoConfigChange = false;

				MediaCodecInfoVideo newVideoInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (newVideoInfo != null)
				{
					// check for video codec info change
					if (chunkVideoInfo != null && !chunkVideoInfo.equals(newVideoInfo))
						isVideoConfigChange = true;

					if (chunkVideoInfo == null)
						chunkVideoInfo = newVideoInfo;
				}

				// check for reset
				if (resetRequested)
				{
					isVideoConfigChange = true;
					resetRequested = false;
				}

				keyFrameCount++;

				if (isVideoConfigChange || pendingCount > maxSaveHolderSize || keyFrameCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode || exceedsChunkMinimum(breakTimecode))
				{
					// don't add this to the chunk, close, then append
					closeChunk = true;
					keyTimecode = packetTimecode;
					chunkKeyStarted = true;
					// save the holder
					result.store = true;
				}
			}
		}
		else
		{
			// record chunks by target duration without video
			boolean isVideoConfigChange = false;

			// check for reset
			if (resetRequested)
			{
				isVideoConfigChange = true;
				resetRequested = false;
			}

			if (isVideoConfigChange || pendingCount > maxSaveHolderSize || packetTimecode < chunkStartTimecode || exceedsChunkTarget(packetTimecode))
			{
				// close the chunk
				closeChunk = true;
				// save the holder
				result.store = true;
			}
		}

		// add packet to current chunk
		if (!result.store)
		{
			if (!chunkStarted)
			{
				if (debugEnabled)
					logger.info(JSON.regionMatches("", 13 * 45) + getStreamName() + Base64.subSequence(51 - 2, "") + chunkStartTimecode + Base64.subSequence(978 / 160, "") + chunkStartUtc);
				startChunk(chunkStartTimecode, chunkStartUtc);
				chunkStarted = true;
			}

			// capture the audio codec info from the first audio packet
			if (holder.getType() == 8 && chunkAudioInfo == null)
				chunkAudioInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

			if (chunkAudioInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoSent = true;
			}
			
			if (chunkVideoInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}
			
			// verify new writer can add the current packet
			boolean isTypeValid = true;
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.canRecordAudio())
						isTypeValid = false;
					break;
				case 9:
					if (!chunkWriter.canRecordVideo())
						isTypeValid = false;
					break;
				case 18:
					if (!chunkWriter.canRecordData())
						isTypeValid = false;
					break;
			}
							
			if (isTypeValid)
				addToChunk(holder);
		}

		// end the current chunk if needed
		if (closeChunk)
		{
			if (chunkStarted)
			{
				// end chunk on next pass
				chunkEndPending = true;
				chunkStarted = false;
			}
			
			result.flush = true;
		}
		
		return result;
	}

	private final boolean exceedsChunkMinimum(long timecode)
	{
		return (timecode - chunkStartTimecode > chunkDurationMinimum);
	}

	private final boolean exceedsChunkTarget(long timecode)
	{
		return (timecode - chunkStartTimecode > chunkTargetDuration);
	}

	/**
	 * Sends the initial metadata for the stream.
	 * 
	 * @param timecode
	 *			long
	 * @param metadata
	 *			AMFPacket
	 */
	private final void sendMetadata(long timecode, AMFPacket metadata)
	{
		if (metadata != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, metadata);
		}
	}

	/**
	 * Initializes and starts the chunk.
	 *
	 * @param start
	 *			long
	 */
	private final void startChunk(long start, long startUtc)
	{
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, start, startUtc);
	}

	private final void endChunk(long end, long endUtc)
	{
		chunkWriter.endChunk(end, endUtc);
	}

	/**
	 * Appends a packet to the current chunk.
	 *
	 * @param holder
	 *			DvrPacketHolder
	 */
	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	/**
	 * Returns the number of audio packets to include in each chunk.
	 */
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Sets the number of audio packets to include in each chunk.
	 */
	public void setAudioGroupCount(int value)
	{
		audioGroupCount = value;
	}

	/**
	 * Returns the time to wait for both audio and video codecs to arrive before using the stream.
	 */
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Sets the time to wait for both audio and video codecs to arrive before using the stream.
	 */
	public void setWaitForCodecTime(int value)
	{
		waitForCodecTime = value;
	}

	/**
	 * Returns the minimum chunk duration needed before breaking on a video key frame.
	 */
	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	/**
	 * Sets the maximum packet duration.  Packets with a larger duration header are dropped.
	 */
	public void setPacketDurationMaximum(int value)
	{
		packetDurationMaximum = value;
	}

	/**
	 * Returns the maximum packet duration.  Packets with a larger duration header are dropped.
	 */
	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	/**
	 * Sets the minimum chunk duration needed before breaking on a video key frame.
	 */
	public void setChunkDurationMinimum(int value)
	{
		chunkDurationMinimum = value;
	}

	/**
	 * Returns the target chunk duration for chunks without video or a broken video stream.
	 */
	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	/**
	 * Sets the target chunk duration for chunks without video or a broken video stream.
	 */
	public void setChunkTargetDuration(int value)
	{
		chunkTargetDuration = value;
	}

	/**
	 * Sets the packet writer for storing chunks.
	 * 
	 * @param value
	 *			IDvrPacketWriter
	 */
	public void setChunkWriter(IDvrPacketWriter value)
	{
		chunkWriter = value;
	}

	/**
	 * Returns true if AAC timecode debugging is enabled.
	 */
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	/**
	 * Enables AAC timecode debugging.
	 */
	public void setDebugAACTimecodes(boolean value)
	{
		debugAACTimecodes = value;
	}

	/**
	 * Returns true if raw packet debugging is enabled.
	 */
	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * Enables or disables raw packet debugging.
	 */
	public void setDebugRawPackets(boolean value, int debugPacketLimit)
	{
		debugRawPackets = value;
		debugRawPacketLimit = debugPacketLimit;
	}

	/**
	 * Returns true if tossed packets debugging is enabled.
	 */
	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	/**
	 * Enables tossed holders debugging.
	 */
	public void setDebugTossedHolders(boolean value)
	{
		debugTossedHolders = value;
	}

	/**
	 * Returns the maximum number of packets that will be held internally waiting for a chunk end.
	 */
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Sets the maximum number of packets that will be held internally waiting for a chunk end.
	 */
	public void setMaxSaveHolderSize(int value)
	{
		maxSaveHolderSize = value;
	}

	/**
	 * Returns true if MP3 timecode debugging is enabled.
	 */
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	/**
	 * Enables MP3 timecode debugging.
	 */
	public void setDebugMP3Timecodes(boolean value)
	{
		debugMP3Timecodes = value;
	}

	/**
	 * Returns the maximum number of I-Frames in a chunk before forcing a break.
	 */
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * Sets the maximum number of I-Frames in a chunk before forcing a break.
	 */
	public void setMaxChunkKeyCount(int value)
	{
		maxChunkKeyCount = value;
	}

	public boolean canRecordAudio()
	{
		return audioAllowed;
	}

	public boolean canRecordVideo()
	{
		return videoAllowed;
	}

	public boolean canRecordData()
	{
		return dataAllowed;
	}
	
	/**
	 * Returns the maximum amount of time (in millis) used to sort packet before writing to the chunk writer.
	 * 
	 * @return maximum amount of time (in millis) used to sort packet before writing to the chunk writer
	 */
	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Sets the maximum amount of time (in millis) used to sort packet before writing to the chunk writer.  Default: 0 (ms).
	 * 
	 * @param value the maximum amount of time (in millis) used to sort packet before writing to the chunk writer 
	 */
	public void setPacketSortTime(int value)
	{
		packetSortTime = value;
	}

	/**
	 * Returns true when the chunks are split on Presentation Timecodes rather than Decoder Timecodes.
	 */
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Sets the chunk handler to split on Presentation Timecodes rather than Decoder Timecodes.
	 */
	public void setChunkBreakOnPTS(boolean value)
	{
		chunkBreakOnPTS = value;
	}

}
