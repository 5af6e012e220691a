/*
 * Receives live stream packets and metadata and passes the packets to a DvrPacketHandler. Because
 * chunkWriter is this object, the handler's writer calls come back here, and each chunk is built
 * in three steps. startChunk creates the audio, video and data holders, addToChunk fills them, and
 * endChunk works out per-track durations, stores them through the DVR manager and clears the
 * holders. init reads tuning values from the application properties, and applyHandlerSettings
 * pushes them into the handler. The pending holders and dvrManager are guarded by the inherited
 * lock, and packets are dropped while the license holder is not valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Writes out chunks of encoded a/v to DVR storage
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private final static Class<LiveStreamDvrRecorder>	loggerClass							= LiveStreamDvrRecorder.class;
	private static boolean								debugLogging						= false;

	private int											chunkLogLimit						= 10;												// limit the number of chunk store entries to log
	/**
	 * Apart from logging, these values, like waitForCodecTime, maxSaveHolderSize and
	 * packetSortTime, are only handed to the packet handler by applyHandlerSettings.
	 */
	private int											chunkDurationMinimum				= 1500;
	private int											packetDurationMaximum				= 5000;
	private int											chunkTargetDuration					= 2000;											// the target chunk duration
	private int											audioGroupCount						= 3;

	private int											waitForCodecTime					= 8000;

	private int											maxSaveHolderSize					= 500;

	/**
	 * With the default, a chunk whose timecodes span 61000 is treated as suspect and measured
	 * again from its packets in chooseChunkDuration.
	 */
	private int											maxChunkGap							= 60000;										// longer chunk durations are recomputed from the packets

	private int											ptsDriftLimit						= 500;											// a/v drift beyond this recomputes the chunk durations

	private int											maxWarnings							= 30;											// dont warn more than this many times (negative: no limit)
	/**
	 * Raised only when a recomputed duration is logged, and never reset, so once maxWarnings is
	 * reached the later duration corrections stay silent.
	 */
	private int											warningCount						= 0;

	private boolean										debugRawPackets						= false;
	private boolean										debugTossedHolders					= false;
	private int											debugRawPacketLimit					= 200;

	private int											packetSortTime						= 0;

	/**
	 * Replaced by a fresh instance in internalResetStream, so nothing should keep a reference to
	 * the old handler.
	 */
	private DvrPacketHandler							packetHandler						= new DvrPacketHandler();
	private int											loggedChunkCount					= 0;
	/**
	 * Passed to the handler so that its chunk callbacks land in startChunk, addToChunk and
	 * endChunk of this object.
	 */
	private IDvrPacketWriter							chunkWriter							= this;
	/**
	 * The three pending holders are created in startChunk and set back to null at the end of
	 * endChunk and in resetStream; null means no chunk is open.
	 */
	protected DvrPacketHolder							pendingVideoPackets					= null;
	protected DvrPacketHolder							pendingAudioPackets					= null;
	protected DvrPacketHolder							pendingDataPackets					= null;
	/**
	 * Cleared after the first endChunk, so codec details are logged once per recorder.
	 */
	private boolean										codecLogPending						= true;
	private boolean										chunkBreakOnPts						= true;

	private LicenseHolder								licenseHolder						= new LicenseHolder();

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	@Override
	public void init(String streamName, String recordingName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		// The state set by super.init, such as the canRecord flags, serves as the defaults for the
		// property reads below.
		super.init(streamName, recordingName, appInstance, recorderItem);

		WMSProperties properties = getProperties();
		// Each getPropertyInt call keeps the current field value when the property is absent, so
		// the initializers above act as defaults.
		chunkLogLimit = properties.getPropertyInt(JSON.regionMatches("", 61 * 63), chunkLogLimit);
		packetSortTime = properties.getPropertyInt(Base64.subSequence(84 + 78, ""), packetSortTime);
		chunkDurationMinimum = properties.getPropertyInt(Base64.subSequence(10 - 52, ""), chunkDurationMinimum);
		packetDurationMaximum = properties.getPropertyInt(JSON.regionMatches("", 36 - 14), packetDurationMaximum);
		chunkTargetDuration = properties.getPropertyInt(Base64.subSequence(7 * 19, ""), chunkTargetDuration);
		waitForCodecTime = properties.getPropertyInt(JSON.regionMatches("", 1013 / 241), waitForCodecTime);
		maxSaveHolderSize = properties.getPropertyInt(JSON.regionMatches("", 29 * 5), maxSaveHolderSize);
		maxChunkGap = properties.getPropertyInt(JSON.regionMatches("", 1418 / 215), maxChunkGap);
		ptsDriftLimit = properties.getPropertyInt(Base64.subSequence(-7 - 28, ""), ptsDriftLimit);
		maxWarnings = properties.getPropertyInt(JSON.regionMatches("", 51 * 19), maxWarnings);

		canRecordAudio = properties.getPropertyBoolean(JSON.regionMatches("", 53 * 55), canRecordAudio);
		canRecordVideo = properties.getPropertyBoolean(Base64.subSequence(580 / 184, ""), canRecordVideo);
		canRecordData = properties.getPropertyBoolean(JSON.regionMatches("", 39 * 37), canRecordData);

		// Only an error is logged here; init carries on and the handler still gets both flags as
		// false.
		if (!canRecordAudio && !canRecordVideo)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(55 * 49, ""), getContextStr()));
		}

		String debugStreamName = properties.getPropertyStr(JSON.regionMatches("", 492 / 138), null);
		debugRawPackets = properties.getPropertyBoolean(JSON.regionMatches("", 12 + 28), debugRawPackets);
		// When a stream name is configured, raw packet debugging stays on only for streams that
		// match it.
		if (debugRawPackets && !StringUtils.isEmpty(debugStreamName))
			debugRawPackets = matchesStreamName(streamName, debugStreamName);

		debugRawPacketLimit = properties.getPropertyInt(JSON.regionMatches("", 27 * 19), debugRawPacketLimit);
		debugTossedHolders = properties.getPropertyBoolean(JSON.regionMatches("", 2 + 18), debugTossedHolders);

		// Two properties feed the same flag; the second read, when that property is present,
		// decides the final value.
		chunkBreakOnPts = properties.getPropertyBoolean(Base64.subSequence(910 / 144, ""), chunkBreakOnPts);
		chunkBreakOnPts = properties.getPropertyBoolean(JSON.regionMatches("", 45 * 49), chunkBreakOnPts);
		audioGroupCount = properties.getPropertyInt(JSON.regionMatches("", 40 - 54), audioGroupCount);

		// Must follow every property read, because it copies the current field values into the
		// handler.
		applyHandlerSettings();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		if (packetSortTime > 0)
			logger.info(Base64.subSequence(51 * 5, "") + getContextStr() + JSON.regionMatches("", 104 + 105) + packetSortTime + Base64.subSequence(667 / 182, ""));
		logger.info(JSON.regionMatches("", 1336 / 233) + getContextStr() + JSON.regionMatches("", 1256 / 233) + chunkTargetDuration + JSON.regionMatches("", 99 - 37));
		logger.info(Base64.subSequence(5 * 47, "") + getContextStr() + JSON.regionMatches("", 43 * 17) + waitForCodecTime + Base64.subSequence(-66 - 15, ""));
		logger.info(Base64.subSequence(39 * 15, "") + getContextStr() + JSON.regionMatches("", 1015 / 231) + canRecordAudio());
		logger.info(Base64.subSequence(903 / 229, "") + getContextStr() + Base64.subSequence(718 / 116, "") + canRecordVideo());
		logger.info(JSON.regionMatches("", 37 * 31) + getContextStr() + Base64.subSequence(887 / 155, "") + canRecordData());
	}

	/**
	 * Tries an exact match first, then uses debugStreamName as a regular expression, so "cam.*"
	 * matches "cam1". A pattern that fails to compile, or a null stream name, ends in the catch
	 * and gives false.
	 */
	private final boolean matchesStreamName(String streamName, String debugStreamName)
	{
		if (StringUtils.isEmpty(debugStreamName))
			return true;

		if (debugStreamName.equals(streamName))
			return true;

		try
		{
			if (streamName.matches(debugStreamName))
				return true;
			return false;
		}
		catch (Exception ignore)
		{
		}

		return false;
	}

	/**
	 * Called from init and again after internalResetStream replaces the handler; without it a new
	 * handler would run with its own defaults instead of the configured values.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream iStream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 313 / 70) + iStream.getContextStr() + "");
		// The handler is started before the base class starts the stream.
		packetHandler.startStream(iStream);
		startStream(stream);
	}

	public void internalResetStream(IMediaStream iStream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(332 / 63, "") + iStream.getContextStr() + "");
		// A new handler discards whatever packets and state the old one held.
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();

		// Clears any half-built chunk so the next startChunk begins with empty holders.
		resetStream();
	}

	public void resetStream()
	{
		// Held because endChunk and sendOnMetadata read and write the same holders and dvrManager
		// under this lock.
		synchronized (lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	//
	// live stream callbacks
	//

	public void internalHandlePacket(IMediaStream iStream, DvrAMFPacket packet)
	{
		// Packets are dropped silently, without touch, while there is no valid license.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		// Records the time of last activity before handing the packet on.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(iStream, packet);
	}

	public void sendOnMetadata(long baseTimecode, AMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		long ts = System.currentTimeMillis();
		touch(ts);

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(16 - 50, "") + baseTimecode + Base64.subSequence(9 * 41, "") + amfPacket);

		// A null packet still counts as activity, since touch has already run.
		if (amfPacket == null)
			return;

		synchronized (lock)
		{
			if (dvrManager != null)
			{
				// Metadata can itself start the recording when none is running and the recorder is
				// set to start on startup.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();

				if (isRecording())
				{
					dvrManager.storeOnMetadata(baseTimecode, ts, amfPacket);
				}
			}
		}
	}

	// chunk writer interface that is called from the handler

	public void startChunk(int chunkIndex, int vCodec, int aCodec, long gopTimecode, long streamTimecode)
	{
		// Wall-clock time stamped on each newly created holder.
		long ts = System.currentTimeMillis();

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(934 / 203, "") + gopTimecode + JSON.regionMatches("", 3 * 41) + recordingStreamName + JSON.regionMatches("", 59 * 9) + vCodec + JSON.regionMatches("", 101 - 55) + aCodec);

		// Only missing holders are created, so a call while a chunk is still open keeps the
		// existing holders and their codecs. Audio and video take their start timecodes from the
		// first packets in addToChunk, while the data holder starts at gopTimecode.
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(ts);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(aCodec);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(ts);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(vCodec);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(ts);
			pendingDataPackets.setType(18);
			pendingDataPackets.setPacketTimecode(gopTimecode);
		}
	}

	/**
	 * Builds one log line per track and adds warnings for the codec combinations checked below. A
	 * codec of -1 means the holder was missing, and then the info text is blanked.
	 */
	private final void logCodecInfo(DvrPacketHolder audioPackets, DvrPacketHolder videoPackets)
	{
		int aCodec = -1;
		int vCodec = -1;
		MediaCodecInfoAudio aInfo = null;
		MediaCodecInfoVideo vInfo = null;

		if (audioPackets != null)
		{
			aCodec = audioPackets.getCodec();
			aInfo = (MediaCodecInfoAudio) audioPackets.getCodecInfo();
		}

		if (pendingVideoPackets != null)
		{
			vCodec = pendingVideoPackets.getCodec();
			vInfo = (MediaCodecInfoVideo) pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String prefix = Base64.subSequence(602 / 115, "") + getContextStr() + "";
		String suffix = "";
		String vInfoStr = vInfo == null ? "" : JSON.regionMatches("", 812 / 168) + vInfo.toString();
		String aInfoStr = aInfo == null ? "" : Base64.subSequence(-1 - -55, "") + aInfo.toString();

		String vCodecsStr = null;
		String aCodecsStr = null;

		String vCodecStr = prefix;
		if (vCodec == -1)
		{
			vCodecStr += Base64.subSequence(63 - -62, "");
			vInfoStr = "";
		}
		else
		{
			// A codecs string is built only for video codec 7 with known info; other codecs are
			// shown by number.
			if (vCodec == 7 && vInfo != null)
				vCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vInfo, 1);

			vCodecStr += suffix + (vCodecsStr == null ? (Base64.subSequence(691 / 104, "") + vCodec) : vCodecsStr) + suffix;
		}

		String aCodecStr = prefix;
		if (aCodec == -1)
		{
			aCodecStr += Base64.subSequence(11 + 93, "");
			aInfoStr = "";
		}
		else
		{
			if (aInfo != null)
				aCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aInfo, 1);

			aCodecStr += suffix + (aCodecsStr == null ? (Base64.subSequence(1510 / 221, "") + aCodec) : aCodecsStr) + suffix;
		}

		if (vCodec == 7)
			logger.info(vCodecStr + JSON.regionMatches("", -57 - -56) + vInfoStr);
		else
			logger.info(vCodecStr);

		if (aCodec == 10)
			logger.info(aCodecStr + JSON.regionMatches("", 343 / 90) + aInfoStr);
		else if (aCodec == 2)
			logger.info(aCodecStr + JSON.regionMatches("", 108 + 27) + aInfoStr);
		else
			logger.info(aCodecStr);

		if (aCodec == 2 && (aInfo != null && aInfo.getAudioObjectType() != 34))
			logger.warn(aCodecStr + Base64.subSequence(43 * 7, ""));

		if (aCodec == 10 && aInfo != null)
		{
			if (aInfo.getAudioChannels() > 2 || aInfo.getAudioSampleFrequency() > 48000)
			{
				logger.warn(aCodecStr + JSON.regionMatches("", 120 + 25) + aInfoStr);
			}
		}

		if (vCodec == 7 && vInfo != null)
		{
			// Warns, for example, on codec 7 with profile 66 and level 31, because the level is
			// above 30.
			if (vInfo.getVideoProfile() != 66 || vInfo.getVideoLevel() > 30)
			{
				logger.warn(vCodecStr + Base64.subSequence(-43 - -34, "") + vInfoStr);
			}
		}

		if (vCodec != -1 && vCodec != 7)
		{
			logger.warn(vCodecStr + Base64.subSequence(9 - -21, "") + vInfoStr);
		}

		if (aCodec != -1 && aCodec != 10 && aCodec != 2)
		{
			logger.warn(aCodecStr + JSON.regionMatches("", 1003 / 244) + aInfoStr);
		}

		// A missing audio track is always warned about; a missing video track is warned about only
		// when audio is present.
		if (aCodec == -1)
			logger.warn(aCodecStr + Base64.subSequence(7 + 75, ""));
		else if (vCodec == -1)
		{
			logger.warn(vCodecStr + Base64.subSequence(80 - 76, ""));
		}
	}

	public void endChunk(long videoTimecode, long audioTimecode)
	{
		if (codecLogPending)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			codecLogPending = false;
		}

		// End of the audio data, computed as the holder's start timecode plus its duration; for
		// example a start of 10000 and a duration of 2000 give 12000. It is computed before the
		// lock is taken.
		long aPTS = getHolderEndTime(audioTimecode, pendingAudioPackets);
		synchronized (lock)
		{
			DvrPacketHolder aPackets = null;
			int aDuration = -1;
			DvrPacketHolder vPackets = null;
			int vDuration = -1;
			DvrPacketHolder dPackets = null;
			int dDuration = -1;

			// A track takes part in the chunk only if its holder exists and has at least one
			// packet.
			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			boolean tossChunk = false;

			if (dvrManager != null)
			{
				if (hasVideo)
				{
					vPackets = pendingVideoPackets;
					// For example, a holder start of 10000 and a videoTimecode of 12000 give 2000.
					vDuration = (int) (videoTimecode - pendingVideoPackets.getPacketTimecode());

					// recompute the duration from the packets when the timecodes look unreliable
					boolean checkChunkDuration = false;
					// For example, an aPTS of 12600 against a videoTimecode of 12000 differs by
					// 600, which is over the default limit of 500, so the duration is recomputed.
					if (videoTimecode < 0 || vDuration <= 0)
						checkChunkDuration = true;
					else if (vDuration > maxChunkGap)
						checkChunkDuration = true;
					else if (hasAudio && aPTS < 0)
						checkChunkDuration = true;
					else if (hasAudio && Math.abs(aPTS - videoTimecode) > ptsDriftLimit) // a/v sync is in danger
						checkChunkDuration = true;

					if (checkChunkDuration)
					{
						int origVDuration = vDuration;

						// May return the original value when the packet sum is close, in which
						// case no warning is logged.
						vDuration = chooseChunkDuration(pendingVideoPackets, vDuration);

						if (vDuration != origVDuration && underWarningLimit())
						{
							warningCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(
									String.format(Base64.subSequence(31 * 55, ""), JSON.regionMatches("", 6 - 54), getContextStr(), origVDuration, vDuration));
						}
					}
				}

				if (hasAudio)
				{
					aPackets = pendingAudioPackets;
					aDuration = (int) (aPTS - pendingAudioPackets.getPacketTimecode());

					// recompute the duration from the packets when the timecodes look unreliable
					boolean checkChunkDuration = false;
					// The same tests as for video, with the roles of aPTS and videoTimecode
					// swapped.
					if (aPTS < 0 || aDuration <= 0)
						checkChunkDuration = true;
					else if (aDuration > maxChunkGap)
						checkChunkDuration = true;
					else if (hasVideo && videoTimecode < 0)
						checkChunkDuration = true;
					else if (hasVideo && Math.abs(aPTS - videoTimecode) > ptsDriftLimit) // a/v sync is in danger
						checkChunkDuration = true;

					if (checkChunkDuration)
					{
						int origADuration = aDuration;

						aDuration = chooseChunkDuration(pendingAudioPackets, aDuration);

						if (aDuration != origADuration && underWarningLimit())
						{
							warningCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 29 * 9), Base64.subSequence(-42 - -37, ""), getContextStr(), origADuration, aDuration));
						}
					}
				}

				if (hasData)
				{
					dPackets = pendingDataPackets;
					// The data track has no end timecode of its own, so it borrows the video
					// duration, else the audio one, else stays -1.
					if (hasVideo)
						dDuration = vDuration;
					else if (hasAudio)
						dDuration = aDuration;
				}

				// When not recording, the holders are still collected and then dropped at the end
				// of this method.
				if (isRecording())
				{
					DvrChunkStorageInfo chunkInfo = dvrManager.storeChunks(vDuration, vPackets, aDuration, aPackets, dDuration, dPackets);
					// A negative index means storage did not take the chunk; this is logged every
					// time, whatever chunkLogLimit is.
					if (chunkInfo.index < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(1321 / 223, ""), JSON.regionMatches("", 441 / 128), getContextStr(), //
								(aPackets == null ? 0 : aPackets.getPacketCount()), //
								(vPackets == null ? 0 : vPackets.getPacketCount()), //
								(dPackets == null ? 0 : dPackets.getPacketCount()), //
								aDuration, vDuration, dDuration));
					}
					else if (chunkLogLimit == 0 || loggedChunkCount <= chunkLogLimit)
					{
						loggedChunkCount++;
						WMSLoggerFactory.getLogger(loggerClass).info( //
								String.format(Base64.subSequence(7 * 53, ""), //
										Base64.subSequence(122 - 104, ""), getContextStr(), chunkInfo.index, //
										(aPackets == null ? 0 : aPackets.getPacketCount()), //
										(vPackets == null ? 0 : vPackets.getPacketCount()), //
										(dPackets == null ? 0 : dPackets.getPacketCount()), //
										aDuration, vDuration, dDuration, chunkInfo.aDvrStartTime, chunkInfo.vDvrStartTime, chunkInfo.dDvrStartTime, chunkInfo.aPacketTime, chunkInfo.vPacketTime, chunkInfo.dPacketTime));
					}
				}
			}

			// Cleared even when there is no dvrManager, so the next startChunk always creates new
			// holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	private final boolean underWarningLimit()
	{
		// A negative maxWarnings means warnings are never capped.
		if (maxWarnings < 0 || warningCount < maxWarnings)
			return true;
		return false;
	}

	/**
	 * Measures the holder's packets and keeps the expected value when the two are within 50. For
	 * example, an expected 2010 against a sum of 2040 returns 2010, while a sum of 2100 returns
	 * 2100.
	 */
	private final int chooseChunkDuration(DvrPacketHolder holder, int expectedDuration)
	{
		int duration = getHolderDuration(holder);
		if (Math.abs(expectedDuration - duration) <= 50)
			duration = expectedDuration;
		return duration;
	}

	/**
	 * Adds up leaf durations, recursing through nested groups, so a group's own duration is never
	 * used.
	 */
	private final int getHolderDuration(DvrPacketHolder holder)
	{
		int duration = 0;
		if (holder.isGroup())
		{
			Iterator<DvrPacketHolder> ph = holder.getHolders().iterator();
			while (ph.hasNext())
			{
				DvrPacketHolder cHolder = ph.next();
				duration += getHolderDuration(cHolder);
			}
		}
		else
		{
			duration += holder.getDuration();
		}
		return duration;
	}

	/**
	 * startChunk must have run first, because each branch uses the pending holder for its type
	 * without a null check. Holder types other than 8, 9 and 18 are ignored.
	 */
	public void addToChunk(DvrPacketHolder holder)
	{
		long pktTimecode = holder.getPacketTimecode();
		long pktTimecode90 = holder.getPacketTimecode90();
		long origAudioPacketTimecode = -1;

		if (holder.getType() == 8)
		{
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());

			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(holder.getCodec());

			// -1 marks an unset start; the first non-zero timecode becomes the chunk start.
			if (pendingAudioPackets.getPacketTimecode() == -1 && pktTimecode != 0)
				pendingAudioPackets.setPacketTimecode(pktTimecode);

			if (pendingAudioPackets.getPacketTimecode90() == -1 && pktTimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(pktTimecode90);
				// When the 90-scaled timecode disagrees with the plain one by more than one unit,
				// the plain start is replaced by the rounded value. For example, 1000 against
				// 90300 gives 90300 / 90 = 1003.33, which rounds to 1003; that is within 3, so
				// both holders use 1003. A difference of more than 3 leaves them unchanged.
				if (Math.abs(pktTimecode * 90l - pktTimecode90) > 90l)
				{
					double dVal = pktTimecode90 / 90.0;
					long tVal = Math.round(dVal);
					if (Math.abs(pktTimecode - tVal) <= 3l)
					{
						origAudioPacketTimecode = tVal;
						pendingAudioPackets.setPacketTimecode(origAudioPacketTimecode);
						holder.setPacketTimecode(origAudioPacketTimecode);
					}
				}
			}

			appendHolder(holder, pendingAudioPackets);

			// Written again after the append so the pending holder keeps the adjusted start.
			if (origAudioPacketTimecode != -1)
				pendingAudioPackets.setPacketTimecode(origAudioPacketTimecode);
		}
		else if (holder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && pktTimecode != 0)
				pendingVideoPackets.setPacketTimecode(pktTimecode);

			if (pendingVideoPackets.getPacketTimecode90() == -1 && pktTimecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(pktTimecode90);

			// Codec config holders are not stored as packets; they only replace the codec info and
			// fill in a codec that is still unknown.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);

				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(holder.getCodec());
			}
			else
			{
				appendHolder(holder, pendingVideoPackets);
			}
		}
		else if (holder.getType() == 18)
		{
			if (pendingDataPackets.getPacketTimecode90() == -1 && pktTimecode90 != 0)
				pendingDataPackets.setPacketTimecode90(pktTimecode90);

			appendHolder(holder, pendingDataPackets);
		}
	}

	/**
	 * Unpacks a group one level deep into the target; a group with a null list adds nothing.
	 */
	private final void appendHolder(DvrPacketHolder holderToAppend, DvrPacketHolder holderToAddTo)
	{
		if (holderToAppend.isGroup())
		{
			List<DvrPacketHolder> holders = holderToAppend.getHolders();
			if (holders != null)
			{
				Iterator<DvrPacketHolder> it = holders.iterator();
				while (it.hasNext())
				{
					holderToAddTo.addHolder(it.next());
				}
			}
		}
		else
		{
			holderToAddTo.addHolder(holderToAppend);
		}
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo)
	{
		touch(System.currentTimeMillis());
		// Info arriving while no chunk is open is dropped, apart from the touch.
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(audioInfo);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(videoInfo);
	}

	private final long getHolderEndTime(long gopTimecode, DvrPacketHolder holder)
	{
		// Uses the holder's own start and duration; a holder with no start keeps -1 there.
		long sTime = holder.getPacketTimecode();
		long duration = holder.getDuration();

		long ePTS = sTime + duration;

		return ePTS;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}
