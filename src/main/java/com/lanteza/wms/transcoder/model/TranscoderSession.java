package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	/**
	 * Video behind-filter levels kept in videoBehindFilterLevel. Levels 0 to 3 leave the decoder
	 * filter at 0 and set an encoder skip count of 0, 1, 2 or 4. Level 4 passes 1 to the decoder
	 * filter, and level 255 passes 255 to it.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;
	/**
	 * Audio behind-filter levels, passed unchanged to sessionAudio.setDecoderFilter.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;
	
	/**
	 * Slot indexes into the array returned by getEncoderCounts; TRANSCODERCOUNT_TOTAL is that
	 * array's length, not a slot.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	/**
	 * Monitor for the source bitrate and codec fields, the media packet counters, the
	 * last-received time and the active timeout. getLock exposes it so other code can hold the
	 * same monitor.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds shutdownWorkers keeps polling for workers to stop; init may override it from a
	 * property.
	 */
	private int waitForShutdownTimeout = 3000;
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Handle returned by createInstance; 0 means no native instance. shutdown checks it before
	 * destroying and resets it to 0 afterwards.
	 */
	private long nativeObj = 0;
	private TranscoderStream transcoderStream = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Worker maps are keyed by destination name. Only enabled destinations with a video, audio or
	 * data config get an entry in the matching map, while every enabled destination gets a sort
	 * adder.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	/**
	 * Stays true until the first handlePacket or handleOnMetadata call initializes the
	 * destinations. It is cleared even when that init throws, so these paths initialize
	 * destinations at most once.
	 */
	private boolean metadataPending = true;
	private TranscoderPacketSorterSession packetSorter = null;
	/**
	 * A value of -1 makes the first updateBehindFilter call measure at once; later measurements
	 * need more than behindFilterIntervalMs to pass.
	 */
	private long lastBehindFilterTime = -1;
	private long behindFilterIntervalMs = 1000;
	/**
	 * Ring buffer of the last five behind times in milliseconds, with a running sum and a sample
	 * count, used to average the lag.
	 */
	private long[] bitrateWindow = new long[5];
	private long bitrateWindowSum = 0;
	private long bitrateWindowCount = 0;
	private boolean behindFilterDisabled = false;
	/**
	 * Lag thresholds in milliseconds for video levels 1 to 5 and for audio. A level applies when
	 * the averaged lag reaches its threshold, and a threshold of 0 or less switches that level
	 * off.
	 */
	private int behindFilterThreshold1 = 1500;
	private int behindFilterThreshold2 = 2500;
	private int behindFilterThreshold3 = 3500;
	private int behindFilterThreshold4 = 4000;
	private int behindFilterThreshold5 = 6000;
	private int audioBehindFilterThreshold = 12000;
	
	/**
	 * Minimum milliseconds between overlay image update checks.
	 */
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheckTime = -1;

	/**
	 * When cycling is enabled, updateBehindFilter ignores the measured lag and steps through the
	 * thresholds, advancing one step each time behindFilterCycleInterval milliseconds pass.
	 */
	private int behindFilterCycleInterval = 20000;
	private long behindFilterCycleStart = -1;
	private int behindFilterCycleIndex = 0;
	private boolean behindFilterCycleEnabled = false;
	
	private boolean behindFilterLogEnabled = false;
	/**
	 * Estimates source bitrates from packets until it stops calculating, or until
	 * extractStreamInfo stops it once both rates are known.
	 */
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private int videoBehindFilterLevel = 0;
	private int audioBehindFilterLevel = 0;
	
	private boolean initialized = true;
	
	/**
	 * Source bitrates stay -1 until known. The Available flags mark that a value was assigned, and
	 * calculateBitrate only fills a rate whose flag is still false.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	/**
	 * Codec IDs stay -1 until detected in handlePacket; once set, they do not change.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	/**
	 * Each flag lets the unsupported-codec warning log once per media type for the session.
	 */
	private boolean audioCodecWarningPending = true;
	private boolean videoCodecWarningPending = true;
	
	/**
	 * Maps a key built from contextType followed by contextIndex to a description that
	 * doNativeLogging appends to the context text.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	/**
	 * Counters of packets handed to the decoders. mediaPacketsLastReceivedTimecode holds the
	 * System.currentTimeMillis value at the last such packet, and isSessionActive compares it
	 * against sessionActiveTimeout.
	 */
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceivedTimecode = -1;
	private long sessionActiveTimeout = 500;
	
	/**
	 * Setup runs in two passes over the destinations. The first pass creates the sessions and
	 * workers and gathers the video pixel formats. Then the source fourcc is set before the
	 * decoder and scaler are initialized. The second pass initializes the encoders. Create
	 * notifications therefore all come before Init notifications.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		
		WMSProperties props = liveStreamTranscoder.getProperties();
		
		// Each property read uses the current field value as its default, so a missing property
		// leaves the initializer value in place.
		behindFilterDisabled = props.getPropertyBoolean(JSON.regionMatches("", 10 - -15),
				behindFilterDisabled);
		behindFilterThreshold1 = props.getPropertyInt(Base64.subSequence(214, ""),
				behindFilterThreshold1);
		behindFilterThreshold2 = props.getPropertyInt(Base64.subSequence(1075, ""),
				behindFilterThreshold2);
		behindFilterThreshold3 = props.getPropertyInt(JSON.regionMatches("", 49 + 36),
				behindFilterThreshold3);
		behindFilterThreshold4 = props.getPropertyInt(Base64.subSequence(-61, ""),
				behindFilterThreshold4);
		behindFilterThreshold5 = props.getPropertyInt(JSON.regionMatches("", 106 + 32),
				behindFilterThreshold5);
		audioBehindFilterThreshold = props.getPropertyInt(JSON.regionMatches("", 1749),
				audioBehindFilterThreshold);
		behindFilterLogEnabled = props.getPropertyBoolean(Base64.subSequence(79 + 36, ""),
				behindFilterLogEnabled);
		waitForShutdownTimeout = props.getPropertyInt(JSON.regionMatches("", 6),
				waitForShutdownTimeout);
		overlayCheckFrequency = props.getPropertyInt(Base64.subSequence(189, ""),
				overlayCheckFrequency);		

		// Any failure in native setup is logged and init goes on, so destinations and workers are
		// still built without a working native instance.
		try
		{
			nativeObj = nativeSession.createInstance();
			// Forwards any log statements the native side queued while the instance was created.
			doNativeLogging();

			// A 0 handle only logs a warning and skips the native setup below.
			if (nativeObj == 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(JSON.regionMatches("",
						50 + 96));
			}
			else
			{
				// Reads values from the shared server info map and derives a string from them. The
				// challenge exchange below runs only when that string contains the composed token.
				String serverName = (String)MediaStreamBase.sinfo.get("");
				String hash = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(""))
						.toByteArray(), serverName);

				if (hash.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(66 + 3, ""))
						+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					// The native side fills the reference with an 8-byte challenge value, which is
					// answered through setLicenseResponse.
					TranscoderLongByReference nativeServerVersionRef = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, nativeServerVersionRef);

					byte[] md5bytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] encBytes = BufferUtils.longToByteArray(nativeServerVersionRef.value);

					// Bytes 3 and 5 of the challenge pick rotating start offsets. The loop XORs 16
					// decoded bytes into the 8 value bytes, so each value byte is changed twice.
					// With doff 3 and soff 5, i=0 XORs encBytes[3] with md5bytes[5], and i=15 XORs
					// encBytes[2] with md5bytes[4].
					int doff = encBytes[3] & 0xff;
					int soff = encBytes[5] & 0xff;

					for (int i = 0; i < 16; i++)
						encBytes[(i + doff) % 8] ^= md5bytes[(i + soff) % 16];

					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(encBytes));
				}
				
				// The library path is set on the instance before initInstance runs.
				nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
				
				nativeSession.initInstance(nativeObj);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.subSequence(273, "") + e.toString());
			e.printStackTrace();
		}
	
		// Started before any destination is built, and only when sorting is enabled, so the sorter
		// is ready before packets arrive.
		startPacketSorter();
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		int videoEncoderCount = 0;
		int audioEncoderCount = 0;
		int dataEncoderCount = 0;
		
		Iterator<TranscoderStreamDestination> destinationIter = destinations.iterator();
		
		// Distinct pixel formats requested by the video destinations; used after the loop to
		// choose the source format.
		Set<Integer> fourccSet = new HashSet<Integer>();
		
		while (destinationIter.hasNext())
		{
			TranscoderStreamDestination dest = destinationIter.next();
			// A disabled destination gets no session destination, workers or notifications; the
			// second pass skips it the same way.
			if (!dest.isEnable())
				continue;
			
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, dest);
			// A repeated destination name replaces the earlier entry here and in each worker map,
			// so the last one wins.
			sessionDestinations.put(dest.getName(), sessionDestination);
			
			liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
			
			TranscoderStreamDestinationVideo destVideo = dest.getVideo();
			if (destVideo != null)
			{
				TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
				videoEncoderWorkers.put(dest.getName(), videoEncoderWorker);
				
				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(dest.getName());
				// The encode session shares its worker's lock object, so both synchronize on one
				// monitor.
				sessionVideoEncode.setLock(videoEncoderWorker.getLock());
				
				fourccSet.add(new Integer(destVideo.getFourcc()));

				videoEncoderCount++;
				
				liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
			}
			
			TranscoderStreamDestinationAudio destAudio = dest.getAudio();
			if (destAudio != null)
			{
				TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
				audioEncoderWorkers.put(dest.getName(), audioEncoderWorker);
				
				TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(dest.getName());
				sessionAudioEncode.setLock(audioEncoderWorker.getLock());
				
				audioEncoderCount++;
				
				liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionAudioEncode);				
			}

			TranscoderStreamDestinationData destData = dest.getData();
			if (destData != null)
			{
				TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
				dataEncoderWorkers.put(dest.getName(), dataEncoderWorker);
				
				TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(dest.getName());
				sessionDataEncode.setLock(dataEncoderWorker.getLock());
				
				dataEncoderCount++;

				liveStreamTranscoder.notifySessionDataEncodeCreate(sessionDataEncode);
				
			}
			
			// Every enabled destination gets a sort adder, even one without video, audio or data
			// config.
			TranscoderWorkerSortAdder sortAdderWorker = new TranscoderWorkerSortAdder();
			sortAdderWorkers.put(dest.getName(), sortAdderWorker);
		}
		
		// Only when all video destinations ask for one format is it pushed to the source, with
		// NV12 mapped to YV12. With mixed formats or no video destinations, the source keeps its
		// configured fourcc.
		if (fourccSet.size() == 1)
		{
			int destFourcc = -1;
			
			// The set holds exactly one element here, so this just takes it.
			for (int i : fourccSet)
				destFourcc = i;

			if (destFourcc == TranscoderStream.FOURCC_NV12)
				destFourcc = TranscoderStream.FOURCC_YV12;
			
			transcoderStream.getSource().getVideo().setFourcc(destFourcc);
		}
		
		TranscoderStreamSource transcoderStreamSource = transcoderStream.getSource();
		
		TranscoderStreamSourceVideo sourceVideo = transcoderStreamSource.getVideo();
		TranscoderStreamSourceAudio sourceAudio = transcoderStreamSource.getAudio();

		// Pushes buffer counts and the counts of true versus pass-through encodes into the shared
		// video and audio session state.
		sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		
		sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
		
		// Decoders exist only when some destination encodes that media and the source has that
		// track. Otherwise they stay null, and handlePacket neither decodes nor counts that media.
		if (videoEncoderCount > 0 && sourceVideo != null)
		{
			videoDecoderWorker = new TranscoderWorkerVideoDecoder();
			videoScalerWorker = new TranscoderWorkerVideoScaler();
			
			videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
			videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
		}
		
		if (audioEncoderCount > 0 && sourceAudio != null)
		{
			audioDecoderWorker = new TranscoderWorkerAudioDecoder();
			audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
		}
		
		// Second pass: encoder workers are initialized after the source fourcc and the decoders
		// are set up.
		destinationIter = destinations.iterator();
		while (destinationIter.hasNext())
		{
			TranscoderStreamDestination dest = destinationIter.next();
			if (!dest.isEnable())
				continue;

			// video
			TranscoderStreamDestinationVideo videoConfig = dest.getVideo();
			if (videoConfig != null)
			{
				TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkers.get(dest.getName());
				// The worker is looked up again by name; a missing entry skips its init, but the
				// Init notification is still sent.
				if (videoEncoderWorker != null)
					videoEncoderWorker.init(liveStreamTranscoder, videoConfig);
					
				liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(dest.getName()));
			}
			
			TranscoderStreamDestinationAudio audioConfig = dest.getAudio();
			if (audioConfig != null)
			{
				TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkers.get(dest.getName());
				if (audioEncoderWorker != null)
					audioEncoderWorker.init(liveStreamTranscoder, audioConfig);

				liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(dest.getName()));
			}
			
			TranscoderStreamDestinationData dataConfig = dest.getData();
			if (dataConfig != null)
			{
				TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderWorkers.get(dest.getName());
				if (dataEncoderWorker != null)
					dataEncoderWorker.init(liveStreamTranscoder, dataConfig);

				liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(dest.getName()));
			}
			
			// Sort adders get the whole destination config, not a single track.
			TranscoderWorkerSortAdder sortAdderWorker = sortAdderWorkers.get(dest.getName());
			if (sortAdderWorker != null)
				sortAdderWorker.init(liveStreamTranscoder, dest);
		}
		
		// Forwards native log statements produced during worker setup.
		doNativeLogging();
		
		// If a stream is already attached, its metadata or RTP bitrates can be taken now, without
		// waiting for packets.
		IMediaStream inputStream = liveStreamTranscoder.getStream();
		if (inputStream != null)
			extractStreamInfo(inputStream);
	}
	
	/**
	 * Pulls queued native log statements and forwards those with levels 1 to 5 to the logger; any
	 * other level is dropped. A placeholder token in each statement is replaced with a context
	 * string. For contextType 2 and contextIndex 0, the key "20" looks up a registered description
	 * to append.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logStatements);
		
		if (logStatements.size() > 0)
		{
			WMSLogger nativeLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement statement : logStatements)
			{
				// Fixed context text used when the statement carries a negative contextType.
				String contextStr = JSON.regionMatches("",
						-8 - -12);
				
				// get the context
				if (statement.contextType >= 0)
				{
					contextStr = liveStreamTranscoder.getContextStr();
					
					String contextDesc = null;
					String key = statement.contextType+""+statement.contextIndex;

					// Uses the same monitor as addLogContextMap, so lookups see entries registered
					// from other threads.
					synchronized (logContextMap)
					{
						contextDesc = logContextMap.get(key);
					}
					
					if (contextDesc != null)
						contextStr += ""+contextDesc;
				}
				
				// translate token into context
				statement.statement = JSON.regionMatches("",
						-7 - 44)+
						statement.statement.replace(JSON.regionMatches("",
								1234 / 254), contextStr);
				
				// The switch has no default branch, so levels outside 1 to 5 are not logged.
				switch (statement.level)
				{
					case 1: // DEBUG
						nativeLogger.debug(statement.statement);
						break;
					case 2: // INFO
						nativeLogger.info(statement.statement);
						break;
					case 3: // WARN
						nativeLogger.warn(statement.statement);
						break;
					case 4: // ERROR
						nativeLogger.error(statement.statement);
						break;
					case 5: // FATAL
						nativeLogger.fatal(statement.statement);
						break;
				}				
			}
		}					
	}
	
	/**
	 * Shared monitor for the fields guarded in the getters and setters below.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Runs only when sorting is enabled. The thread is named from a prefix plus the application
	 * context and stream name, and it is a daemon, so it does not keep the JVM alive.
	 */
	private final void startPacketSorter()
	{
		if (liveStreamTranscoder.isSortPackets())
		{
			String sorterName = liveStreamTranscoder.getAppInstance().getContextStr()+
				""+liveStreamTranscoder.getStreamName();
			
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(Base64.subSequence(-22 - -11, "") + sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	/**
	 * Does nothing when sorting was never enabled.
	 */
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	/**
	 * An exception from one destination stops the loop, leaving the rest uninitialized. Callers
	 * catch and log it.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		Collection<TranscoderSessionDestination> sessionDestinationSet = sessionDestinations.values();
		Iterator<TranscoderSessionDestination> sessionDestinationsIter = sessionDestinationSet.iterator();

		while (sessionDestinationsIter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = sessionDestinationsIter.next();
			sessionDestination.init(stream);
		}		
	}
	
	/**
	 * Called last in shutdown and not guarded there, so an exception here reaches shutdown's
	 * caller.
	 */
	private final void shutdownDestinations()
	{
		Collection<TranscoderSessionDestination> sessionDestinationSet = sessionDestinations.values();
		Iterator<TranscoderSessionDestination> sessionDestinationsIter = sessionDestinationSet.iterator();

		while (sessionDestinationsIter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = sessionDestinationsIter.next();
			sessionDestination.shutdown();
		}		
	}
	
	/**
	 * An exception stops the loop; resetStream catches and logs it.
	 */
	private final void resetDestinations()
	{
		Collection<TranscoderSessionDestination> sessionDestinationSet = sessionDestinations.values();
		Iterator<TranscoderSessionDestination> sessionDestinationsIter = sessionDestinationSet.iterator();

		while (sessionDestinationsIter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = sessionDestinationsIter.next();
			sessionDestination.reset();
		}		
	}

	/**
	 * An exception stops the loop; close catches and logs it.
	 */
	private final void closeDestinations()
	{
		Collection<TranscoderSessionDestination> sessionDestinationSet = sessionDestinations.values();
		Iterator<TranscoderSessionDestination> sessionDestinationsIter = sessionDestinationSet.iterator();

		while (sessionDestinationsIter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = sessionDestinationsIter.next();
			sessionDestination.close();
		}		
	}

	/**
	 * Initializes destinations on first use and records the clock time (not a packet timecode) as
	 * a data submit time in the sorter. It then feeds the packet to bitrate estimation and passes
	 * it through to every active data encoder.
	 */
	public void handleOnMetadata(IMediaStream inStream, AMFPacket metaDataPacket, long clockTime, boolean initialMetaData)
	{
		if (metadataPending)
		{
			try
			{
				initDestinations(inStream);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(JSON.regionMatches("",
						-34 - -21) + e.toString());		
			}
				
			// Cleared even after a failed init, so later calls do not retry.
			metadataPending = false;
		}
		
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(clockTime);
		
		// bitrate calc
		calculateBitrate(inStream, metaDataPacket);
		
		encodeOnMetadataPacket(inStream, metaDataPacket, clockTime, initialMetaData);
	}
	
	/**
	 * Packet type 8 is audio and 9 is video, checked against fixed codec ID lists; types 15 and 18
	 * always count as supported, and any other type returns false. handlePacket calls this only
	 * for its one-time warning.
	 */
	private final boolean isKnownCodecPacket(AMFPacket inPacket)
	{
		boolean codecSupported = false;

		switch (inPacket.getType())
		{
			case 8: // audio
			{
				int codec = FLVUtils.getAudioCodec(inPacket);
				codecSupported = (
						(codec == 10) ||
						(codec == 2) ||
						(codec == 11) ||
						(codec == 7) ||
						(codec == 8)
				);

				// Empty packets never trigger the warning, so the flag stays pending until a
				// non-empty packet with an unsupported codec arrives.
				if (inPacket.getSize() > 0)
				{
					if (!codecSupported && audioCodecWarningPending)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("",
								-65 - 6) +
								liveStreamTranscoder.getAppInstance().getContextStr() +
								JSON.regionMatches("",
										31 * 49) +
								FLVUtils.audioCodecToString(codec));
						audioCodecWarningPending = false;
					}
				}
				break;
			}
			case 9: // video
			{
				// Same check for video, with its own codec list and its own one-time flag.
				int codec = FLVUtils.getVideoCodec(inPacket);
				codecSupported = (
						(codec == 7) ||
						(codec == 10) ||
						(codec == 11) ||
						(codec == 9)
				);

				if (inPacket.getSize() > 0)
				{
					if (!codecSupported && videoCodecWarningPending)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(33 * 19, "") +
								liveStreamTranscoder.getAppInstance().getContextStr() +
								Base64.subSequence(-18 - -63, "") +
								FLVUtils.videoCodecToString(codec));
						videoCodecWarningPending = false;
					}
				}
				break;
			}
			// Data packet types are accepted without inspecting a codec.
			case 15:
			case 18:
			{
				codecSupported = true;
				break;
			}
		}
		
		return codecSupported;
	}
	
	/**
	 * Takes source bitrates first from the stream's onMetaData and then from RTP track bitrates.
	 * The local have-flags stop an RTP value from replacing a rate this call already took from
	 * metadata. Rates from an earlier call can still be overwritten.
	 */
	public void extractStreamInfo(IMediaStream inStream)
	{
		boolean haveAudioBitrate = false;
		boolean haveVideoBitrate = false;

		// Uses the later of the audio and video timecodes, clamped to 0 when both are negative, as
		// the start time passed to onStreamStart.
		long activeClockTime = Math.max(inStream.getAudioTC(), inStream.getVideoTC());
		if (activeClockTime < 0)
			activeClockTime = 0;

		// check metadata for bitrate information
		IMediaStreamMetaDataProvider metaData = inStream.getMetaDataProvider();
		if (metaData != null)
		{
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			metaData.onStreamStart(packets, activeClockTime);

			if (packets.size() > 0)
			{
				OnMetadataBasic omd = FLVUtils.getOnMetadataData(packets.get(0));
				if (omd != null)
				{
					if (omd.audiodatarate > 0 && !haveAudioBitrate)
					{
						synchronized (lock)
						{
							// Metadata rates are scaled by 1024 and cast to int; a videodatarate
							// of 1500.0 becomes 1536000.
							sourceAudioBitrate = (int)(omd.audiodatarate * 1024.0);
							sourceAudioBitrateAvailable = true;
						}

						// The notifier reads the rate back through the locked getter, after the
						// lock has been released.
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						haveAudioBitrate = true;
					}
					if (omd.videodatarate > 0 && !haveVideoBitrate)
					{
						synchronized (lock)
						{
							sourceVideoBitrate = (int)(omd.videodatarate * 1024.0);
							sourceVideoBitrateAvailable = true;
						}

						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						haveVideoBitrate = true;
					}
				}
			}
		}
		
		RTPStream rtpStream = inStream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				// RTP track bitrates are stored as getBitrate returns them, without scaling.
				int videoDataRateKbps = videoTrack.getBitrate();
				if (videoDataRateKbps > 0 && !haveVideoBitrate)
				{
					synchronized (lock)
					{
						sourceVideoBitrate = videoDataRateKbps;
						sourceVideoBitrateAvailable = true;
					}

					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					haveVideoBitrate = true;
				}
			}

			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int audioDataRateKbps = audioTrack.getBitrate();
				if (audioDataRateKbps > 0 && !haveAudioBitrate)
				{
					synchronized (lock)
					{
						sourceAudioBitrate = audioDataRateKbps;
						sourceAudioBitrateAvailable = true;
					}

					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					haveAudioBitrate = true;
				}
			}
		}
		
		// Once both rates are known from the stream, packet-based estimation stops, and
		// calculateBitrate does nothing more.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}
	
	/**
	 * Feeds packets to the calculator while it runs. On the call where it finishes, only rates not
	 * already set are filled from its estimates, and the notifications are sent after the lock is
	 * released.
	 */
	public void calculateBitrate(IMediaStream inStream, AMFPacket inPacket)
	{
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(inStream, inPacket);
			
			if (!bitrateCalculator.isCalculating())
			{
				// we're just finished
				boolean notifyAudio = false;
				boolean notifyVideo = false;

				synchronized (lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						notifyVideo = true;
					}
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						notifyAudio = true;
					}
				}
		
				if (notifyVideo)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				
				if (notifyAudio)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}		
	}
	
	/**
	 * Order per packet: codec warning, one-time destination init, behind filter and overlay checks
	 * on the wall clock, codec capture, bitrate estimation, then dispatch by packet type.
	 */
	public void handlePacket(IMediaStream inStream, AMFPacket inPacket)
	{
		isKnownCodecPacket(inPacket);
		
		if (metadataPending)
		{
			try
			{
				initDestinations(inStream);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(Base64.subSequence(48 - 1, "") + e.toString());
			}
				
			metadataPending = false;
		}

		// One wall-clock reading serves the filter, the overlay check and the last-received time.
		long now = System.currentTimeMillis();
		
		updateBehindFilter(now);
		checkForOverlayUpdates(now);

		int packetType = inPacket.getType();

		synchronized (lock)
		{
			// The codec declared by the published stream is preferred. Only when it is -1 and the
			// packet has the matching type is the codec parsed from the packet. Once set, the
			// value is kept.
			if (sourceAudioCodec == -1)
			{
				int audioCodec = inStream.getPublishAudioCodecId();
				if (audioCodec == -1 && packetType == 8)
					audioCodec = FLVUtils.getAudioCodec(inPacket);
	
				if (audioCodec != -1)
					sourceAudioCodec = audioCodec;
			}
			
			if (sourceVideoCodec == -1)
			{
				int videoCodec = inStream.getPublishVideoCodecId();
				if (videoCodec == -1 && packetType == 9)
					videoCodec = FLVUtils.getVideoCodec(inPacket);
	
				if (videoCodec != -1)
					sourceVideoCodec = videoCodec;
			}
		}
		
		// bitrate calc
		calculateBitrate(inStream, inPacket);

		try
		{
			switch (packetType)
			{
				case 8: // audio
				{
					// The sorter sees every audio timecode, even with no audio decoder. The
					// counter and the last-received time move only when a decoder takes the
					// packet.
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(inPacket.getAbsTimecode());
	
					if (audioDecoderWorker != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(now);
						
						audioDecoderWorker.handlePacket(inStream, inPacket);
					}
					break;
				}
					
				case 9: // video
				{
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(inPacket.getAbsTimecode());
	
					// Video packets are counted and handed on only when a video decoder was built
					// in init.
					if (videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(now);
						
						videoDecoderWorker.handlePacket(inStream, inPacket);
					}
					break;
				}
					
				// Data packets go to the data encoders whether or not any decoder exists; the
				// block ends the switch without a break.
				case 15:
				case 18:
				{
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(inPacket.getAbsTimecode());
					
					encodeDataPacket(inStream, inPacket);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(JSON.regionMatches("",
					-60 - 58) + packetType +
					JSON.regionMatches("",
							63 * 57) + e.toString());
		}
	}

	/**
	 * The first call only records a baseline time. After that, a check runs when more than
	 * overlayCheckFrequency ms have passed; with 750 ms and a last check at 1000, a call at 1750
	 * skips and one at 1751 runs. Changed overlay files are reloaded for the source and each
	 * destination video and re-added under the same index.
	 */
	protected void checkForOverlayUpdates(long now)
	{
		boolean runUpdateCheck = false;
		
		if (lastOverlayCheckTime == -1 || (now - lastOverlayCheckTime) > overlayCheckFrequency)
		{
			// False on the very first call, because the baseline was still -1.
			runUpdateCheck = (lastOverlayCheckTime >= 0);
			
			lastOverlayCheckTime = now;
		}	

		if (runUpdateCheck)
		{
			IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();

			// source video
			TranscoderStreamSource transcoderSource = transcoderStream.getSource();
			if (transcoderSource != null)
			{
				TranscoderStreamSourceVideo sourceVideo = transcoderSource.getVideo();
				if (sourceVideo != null)
				{
					Map<Integer,TranscoderVideoOverlayFrame> videoOverlayFrames = sourceVideo.getOverlayImages();
					if (videoOverlayFrames != null)
					{
						for (TranscoderVideoOverlayFrame overlayFrame : videoOverlayFrames.values())
						{
							if (overlayFrame.isCheckForUpdates())
							{
								if (overlayFrame.isImageFileUpdated(appInstance))
								{
									overlayFrame.loadImage(appInstance,true);
									sourceVideo.addOverlay(overlayFrame.getIndex(), overlayFrame);
								}
							}
						}
					}
				}
			}
			
			// dest videos
			List<TranscoderStreamDestination> transcoderDestinations = transcoderStream.getDestinations();
			// Destinations that are null, have no video or have no overlay map are skipped.
			for (TranscoderStreamDestination destination : transcoderDestinations)
			{
				if (destination == null)
					continue;
				
				TranscoderStreamDestinationVideo destVideo = destination.getVideo();
				if (destVideo == null)
					continue;
				
				Map<Integer,TranscoderVideoOverlayFrame> videoOverlayFrames = destVideo.getOverlayImages();
				if (videoOverlayFrames == null)
					continue;
				
				for (TranscoderVideoOverlayFrame overlayFrame : videoOverlayFrames.values())
				{
					if (overlayFrame.isCheckForUpdates())
					{
						if (overlayFrame.isImageFileUpdated(appInstance))
						{
							overlayFrame.loadImage(appInstance,true);
							destVideo.addOverlay(overlayFrame.getIndex(), overlayFrame);
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Runs at most once per behindFilterIntervalMs and immediately on the first call. The
	 * timestamp advances even when the filter is disabled. Lag is now minus the systime of the
	 * older packet returned by peekPacket on the video and audio sessions, or 0 when both return
	 * null.
	 */
	protected void updateBehindFilter(long now)
	{
		if (lastBehindFilterTime < 0 || ((now - lastBehindFilterTime) > behindFilterIntervalMs))
		{
			lastBehindFilterTime = now;
			
			if (behindFilterDisabled)
				return;
		
			long oldestPacketTime = Long.MAX_VALUE;
	
			TranscoderAMFPacketHolder videoPacketHolder = sessionVideo.peekPacket();
			if (videoPacketHolder != null)
			{
				if (videoPacketHolder.systime < oldestPacketTime)
					oldestPacketTime = videoPacketHolder.systime;
			}
	
			TranscoderAMFPacketHolder audioPacketHolder = sessionAudio.peekPacket();
			if (audioPacketHolder != null)
			{
				if (audioPacketHolder.systime < oldestPacketTime)
					oldestPacketTime = audioPacketHolder.systime;
			}
	
			long behindTime = 0;
			
			// Cycling replaces the measured lag with a fixed sequence. Index 0 gives 0, indexes 1
			// to 5 step up through the thresholds (6 uses the audio threshold), 7 to 10 step back
			// down, and then the pattern repeats modulo 11.
			if (behindFilterCycleEnabled)
			{
				boolean logLevelChanged = false;
				
				if (behindFilterCycleStart < 0)
					behindFilterCycleStart = now;
				
				// The index advances only after more than behindFilterCycleInterval ms; each
				// change is logged with the new lag value.
				if ((now - behindFilterCycleStart) > behindFilterCycleInterval)
				{
					behindFilterCycleStart = now;
					behindFilterCycleIndex++;
					logLevelChanged = true;
				}		
				
				switch (behindFilterCycleIndex % 11)
				{
					case 1:
						behindTime = behindFilterThreshold1;
						break;
					case 2:
						behindTime = behindFilterThreshold2;
						break;
					case 3:
						behindTime = behindFilterThreshold3;
						break;
					case 4:
						behindTime = behindFilterThreshold4;
						break;
					case 5:
						behindTime = behindFilterThreshold5;
						break;
					case 6:
						behindTime = audioBehindFilterThreshold;
						break;
					case 7:
						behindTime = behindFilterThreshold4;
						break;
					case 8:
						behindTime = behindFilterThreshold3;
						break;
					case 9:
						behindTime = behindFilterThreshold2;
						break;
					case 10:
						behindTime = behindFilterThreshold1;
						break;
				}
				
				if (logLevelChanged)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(
							JSON.regionMatches("", 416 / 63)+
								liveStreamTranscoder.getAppInstance().getContextStr() +
								""+liveStreamTranscoder.getStreamName() +
								Base64.subSequence(3 * 45, "") +
								behindTime);
			}
			else
			{
				// With both queues empty, the lag counts as 0, which pulls the average down.
				if (oldestPacketTime == Long.MAX_VALUE)
				{
					behindTime = 0;
				}
				else
				{
					behindTime = now - oldestPacketTime;
				}
			}
			
			long recentAverage = behindTime;
	
			// Ring-buffer update: once five samples exist, the slot being overwritten is
			// subtracted before the new value is added, keeping the sum equal to the last five
			// samples.
			int index = (int) (bitrateWindowCount % bitrateWindow.length);
			if (bitrateWindowCount >= bitrateWindow.length)
				bitrateWindowSum -= bitrateWindow[index];
			bitrateWindowSum += behindTime;
			bitrateWindow[index] = behindTime;
	
			bitrateWindowCount++;
			// Levels change only from the sixth sample on. With samples 1000, 2000, 3000, 2000,
			// 2000 and then 1500, the window sums to 10500 and averages 2100, which selects
			// SKIP1FRAME under the default thresholds.
			if (bitrateWindowCount > bitrateWindow.length)
			{
				recentAverage = bitrateWindowSum / (long) bitrateWindow.length;
	
				if (behindFilterLogEnabled)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(
							Base64.subSequence(290 / 42, "") +
							liveStreamTranscoder.getAppInstance().getContextStr()+
							""+liveStreamTranscoder.getStreamName()+
							Base64.subSequence(45 + 110, "")+
							behindTime+
							Base64.subSequence(55 * 63, "")+
							recentAverage);
	
				// video level
	
				int desiredVideoLevel = 0;
	
				// check for video off
				if (behindFilterThreshold5 > 0 && recentAverage >= behindFilterThreshold5)
					desiredVideoLevel = BEHINDFILTER_VIDEO_OFF;

				// check for video keyframe only
				else if (behindFilterThreshold4 > 0 && recentAverage >= behindFilterThreshold4)
					desiredVideoLevel = BEHINDFILTER_VIDEO_KEYONLY;

				// check for video skip 4 frames
				else if (behindFilterThreshold3 > 0 && recentAverage >= behindFilterThreshold3)
					desiredVideoLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;

				// check for video skip 2 frames
				else if (behindFilterThreshold2 > 0 && recentAverage >= behindFilterThreshold2)
					desiredVideoLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
	
				// check for video skip 1 frame
				else if (behindFilterThreshold1 > 0 && recentAverage >= behindFilterThreshold1)
					desiredVideoLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;
	
				// Filters and skip counts are pushed only when the level changes, so a steady
				// level costs nothing per interval.
				if (desiredVideoLevel != videoBehindFilterLevel)
				{
					switch (desiredVideoLevel)
					{
						case BEHINDFILTER_VIDEO_ALL:
							sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
							setVideoSkipFrameCount(0);
							break;
						case BEHINDFILTER_VIDEO_SKIP1FRAME:
							sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
							setVideoSkipFrameCount(1);
							break;
						case BEHINDFILTER_VIDEO_SKIP2FRAME:
							sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
							setVideoSkipFrameCount(2);
							break;
						case BEHINDFILTER_VIDEO_SKIP4FRAME:
							sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
							setVideoSkipFrameCount(4);
							break;
						case BEHINDFILTER_VIDEO_KEYONLY:
							sessionVideo.setDecoderFilter(1);
							setVideoSkipFrameCount(0);
							break;
						case BEHINDFILTER_VIDEO_OFF:
							sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_OFF);
							setVideoSkipFrameCount(0);
							break;
					}

					// The change is logged only after some video was decoded, but the level is
					// stored either way.
					if(this.getMediaPacketsVideoProcessed() > 0)
					{							
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(
								JSON.regionMatches("",
										912 / 161) +
								        liveStreamTranscoder.getAppInstance().getContextStr() +
								        ""+liveStreamTranscoder.getStreamName() +
								        
								Base64.subSequence(270 / 78, "") +
								        describeVideoFilter(desiredVideoLevel));
					}

					videoBehindFilterLevel = desiredVideoLevel;
				}
	
				// audio level
	
				int desiredAudioLevel = 0;
	
				// Audio is either all or off, decided from the same average against its own
				// threshold.
				if (audioBehindFilterThreshold > 0 && recentAverage >= audioBehindFilterThreshold)
					desiredAudioLevel = BEHINDFILTER_AUDIO_OFF;
	
				if (desiredAudioLevel != audioBehindFilterLevel)
				{
					switch (desiredAudioLevel)
					{
						case BEHINDFILTER_AUDIO_ALL:
							sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_ALL);
							break;
						case BEHINDFILTER_AUDIO_OFF:
							sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_OFF);
							break;
					}
					
					// Logged only after some audio was decoded, but the new level is stored either
					// way.
					if(this.getMediaPacketsAudioProcessed() > 0)
					{							
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(
								Base64.subSequence(20 + 123, "") +
								        liveStreamTranscoder.getAppInstance().getContextStr() +
								        ""+liveStreamTranscoder.getStreamName() +
						        
								Base64.subSequence(49 * 33, "") +
								        describeAudioFilter(desiredAudioLevel));
					}
					
					audioBehindFilterLevel = desiredAudioLevel;
				}
			}
		}
	}

	/**
	 * Applies the same skip count to every video encode session.
	 */
	private final void setVideoSkipFrameCount(int count)
	{
		List<TranscoderSessionVideoEncode> encodes = sessionVideo.getEncodes();
		Iterator<TranscoderSessionVideoEncode> iter = encodes.iterator();
		
		while (iter.hasNext())
		{
			TranscoderSessionVideoEncode encode = iter.next();
			encode.setSkipFrameCount(count);
		}
	}
	
	/**
	 * Returns fixed text for each known video level; any other value keeps the initial text.
	 */
	private final String describeVideoFilter(int filter)
	{
		String result = Base64.subSequence(1262 / 215, "");
		
		switch (filter)
		{
			case BEHINDFILTER_VIDEO_ALL:
				result = Base64.subSequence(61 * 57, "");
				break;
			case BEHINDFILTER_VIDEO_OFF:
				result = JSON.regionMatches("", 9 * 37);
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				result = Base64.subSequence(21 - 16, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				result = Base64.subSequence(10 + 25, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				result = Base64.subSequence(46 + 118, "");
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				result = Base64.subSequence(108 + 33, "");
				break;
		}
		
		return result;
	}

	/**
	 * Returns fixed text for the two audio levels; any other value keeps the initial text.
	 */
	private final String describeAudioFilter(int filter)
	{
		String result = Base64.subSequence(59 * 31, "");
		
		switch (filter)
		{
			case BEHINDFILTER_AUDIO_ALL:
				result = JSON.regionMatches("", 55 - 39);
				break;
			case BEHINDFILTER_AUDIO_OFF:
				result = JSON.regionMatches("", 5 * 39);
				break;
		}
		
		return result;
	}

	
	/**
	 * Passes the metadata packet through to every active data encoder; inactive encoders are
	 * skipped. The map is read without its lock.
	 */
	protected void encodeOnMetadataPacket(IMediaStream inStream, AMFPacket onMetaDataPacket, long clockTime, boolean initialOnMetaData)
	{
		Collection<TranscoderWorkerDataEncoder> dataEncoderSet = dataEncoderWorkers.values();
		Iterator<TranscoderWorkerDataEncoder> dataEncoderIter = dataEncoderSet.iterator();
		
		while (dataEncoderIter.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderIter.next();
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughOnMetadataPacket(onMetaDataPacket, clockTime, initialOnMetaData);
		}		
	}

	/**
	 * Passes the data packet through to every active data encoder.
	 */
	protected void encodeDataPacket(IMediaStream inStream, AMFPacket inPacket)
	{
		Collection<TranscoderWorkerDataEncoder> dataEncoderSet = dataEncoderWorkers.values();
		Iterator<TranscoderWorkerDataEncoder> dataEncoderIter = dataEncoderSet.iterator();
		while (dataEncoderIter.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderIter.next();
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughPacket(inPacket);
		}
	}

	/**
	 * Deactivates the decoder, scaler and encoder workers, keeping those whose deactivate returns
	 * true. When waiting is requested, it polls every 1 ms until all of them report not running or
	 * waitForShutdownTimeout ms have passed. A timeout is logged with the limit.
	 */
	public void shutdownWorkers(boolean waitForWorkers)
	{
		List<ITranscoderWorker> activeWorkers = new ArrayList<ITranscoderWorker>();

		if (videoDecoderWorker != null && videoDecoderWorker.deactivate())
			activeWorkers.add(videoDecoderWorker);
		
		if (videoScalerWorker != null && videoScalerWorker.deactivate())
			activeWorkers.add(videoScalerWorker);
		
		if (audioDecoderWorker != null && audioDecoderWorker.deactivate())
			activeWorkers.add(audioDecoderWorker);
		
		Collection<TranscoderWorkerVideoEncoder> encoderSet = videoEncoderWorkers.values();
		Iterator<TranscoderWorkerVideoEncoder> encoderIter = encoderSet.iterator();
		while (encoderIter.hasNext())
		{
			TranscoderWorkerVideoEncoder worker = encoderIter.next();
			if (worker.deactivate())
				activeWorkers.add(worker);
		}		
		
		Collection<TranscoderWorkerAudioEncoder> encoderSetA = audioEncoderWorkers.values();
		Iterator<TranscoderWorkerAudioEncoder> encoderIterA = encoderSetA.iterator();
		while (encoderIterA.hasNext())
		{
			TranscoderWorkerAudioEncoder worker = encoderIterA.next();
			if (worker.deactivate())
				activeWorkers.add(worker);
		}		

		Collection<TranscoderWorkerDataEncoder> encoderSetD = dataEncoderWorkers.values();
		Iterator<TranscoderWorkerDataEncoder> encoderIterD = encoderSetD.iterator();
		while (encoderIterD.hasNext())
		{
			TranscoderWorkerDataEncoder worker = encoderIterD.next();
			if (worker.deactivate())
				activeWorkers.add(worker);
		}	
		
		if (waitForWorkers && activeWorkers.size() > 0)
		{
			long startTime = System.currentTimeMillis();
			long nowTime = startTime;
			
			while (true)
			{
				// Iterates over a copy so that removing stopped workers from activeWorkers does
				// not break the loop.
				List<ITranscoderWorker> activeWorkers2 = new ArrayList<ITranscoderWorker>();

				activeWorkers2.addAll(activeWorkers);
				
				for (ITranscoderWorker worker : activeWorkers2)
				{
					if (!worker.isRunning())
						activeWorkers.remove(worker);
				}
				
				nowTime = System.currentTimeMillis();
				// The loop ends once elapsed time exceeds the timeout; with 3000, that is the
				// first poll after 3000 ms.
				if (((nowTime - startTime) > waitForShutdownTimeout) || activeWorkers.size() <= 0)
					break;
			
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e){}
			}
			
			if ((nowTime - startTime) > waitForShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(
					Base64.subSequence(-41 - -50, "") +
					        liveStreamTranscoder.getAppInstance().getContextStr() +
					        ""+liveStreamTranscoder.getStreamName() +
			        
					JSON.regionMatches("", -31 + 38) +
					waitForShutdownTimeout);
			}
		}
	}
	
	/**
	 * For the source and each destination track whose isLogStop is set, logs a stop event carrying
	 * the stream name.
	 */
	private final void logStopStatus()
	{
		// source logging
		TranscoderStreamSource source = transcoderStream.getSource();
		
		TranscoderStreamSourceVideo sourceVideo = source.getVideo();
		if (sourceVideo != null && sourceVideo.isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null,
					Base64.subSequence(1469 / 214, ""),
					"", 200, liveStreamTranscoder.getStreamName());

		TranscoderStreamSourceAudio sourceAudio = source.getAudio();
		if (sourceAudio != null && sourceAudio.isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null,
					JSON.regionMatches("", 25 - 15),
					"", 200, liveStreamTranscoder.getStreamName());
		
		// destination logging
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for (TranscoderStreamDestination destination : destinations)
		{
			if (destination.getVideo() != null && destination.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(
						JSON.regionMatches("",
								9 * 15) +
								destination.getName() +
								Base64.subSequence(1403 / 210, ""), null,
						Base64.subSequence(57 - -40, ""),
						"", 200, liveStreamTranscoder.getStreamName());
			
			if (destination.getAudio() != null && destination.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(
						JSON.regionMatches("",
								1012 / 221) +
								destination.getName() +
								JSON.regionMatches("",
										3 * 27), null,
						JSON.regionMatches("",
								25 + 75),
						"", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Resets every destination; a failure is logged and not rethrown.
	 */
	public void resetStream(IMediaStream inStream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(
				Base64.subSequence(57 * 53, "") +
				        liveStreamTranscoder.getAppInstance().getContextStr() +
				        ""+liveStreamTranscoder.getStreamName() +
				        "");
		
		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(JSON.regionMatches("",
					63 - -23) + e.toString());
		}

	}
	
	/**
	 * Closes every destination; a failure is logged and not rethrown.
	 */
	public void close(IMediaStream inStream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence(15 - 16, "") +
		liveStreamTranscoder.getAppInstance().getContextStr() +
		""+liveStreamTranscoder.getStreamName() +
		"");

		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(JSON.regionMatches("",
					922 / 173) + e.toString());
		}
	}

	/**
	 * Order: log stop status, stop the sorter, stop workers with waiting, destroy the native
	 * instance, then shut destinations down. Each middle step has its own try, so one failure does
	 * not skip the later steps.
	 */
	public void shutdown(IMediaStream inStream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.regionMatches("",
				1171 / 190) +
				liveStreamTranscoder.getAppInstance().getContextStr() +
				""+liveStreamTranscoder.getStreamName() +
				"");
		
		logStopStatus();
		
		try
		{
			stopPacketSorter();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(JSON.regionMatches("",
					57 * 63) + e.toString());
		}

		try
		{
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.subSequence(57 * 21, "") + e.toString());
		}
		
		try
		{
			if (nativeObj != 0)
				nativeSession.destroyInstance(nativeObj);
			// Cleared only if destroyInstance returns normally; if it throws, the handle keeps its
			// value.
			nativeObj = 0;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.subSequence(2 + 23, "") + e.toString());
		}
		
		// Not guarded, so an exception here reaches the caller after every other step has run.
		shutdownDestinations();
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}
	
	/**
	 * Synchronized on the map itself. init and shutdownWorkers read the same map without this
	 * monitor.
	 */
	public void putVideoEncoderWorker(String destName, TranscoderWorkerVideoEncoder worker)
	{
		synchronized (videoEncoderWorkers)
		{
			videoEncoderWorkers.put(destName, worker);
		}	
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destName)
	{
		synchronized (videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(destName);
		}		
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destName)
	{
		synchronized (videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(destName);
		}		
	}
	
	/**
	 * Returns a new set, so callers can change it without touching the worker map.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> returnSet = new HashSet<String>();
		
		synchronized (videoEncoderWorkers)
		{
			returnSet.addAll(videoEncoderWorkers.keySet());
			return returnSet;
		}
	}
	
	/**
	 * Returns a snapshot list of the current video encoder workers.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> returnSet = new ArrayList<TranscoderWorkerVideoEncoder>();
		
		synchronized (videoEncoderWorkers)
		{
			returnSet.addAll(videoEncoderWorkers.values());
			return returnSet;
		}
	}
	
	/**
	 * Returns null when the destination has no data config or the name is unknown.
	 */
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destName)
	{
		TranscoderWorkerDataEncoder result = null;
		
		synchronized (dataEncoderWorkers)
		{
			result = dataEncoderWorkers.get(destName);
		}
		
		return result;
	}
	
	/**
	 * Returns null for names that init did not register.
	 */
	public TranscoderWorkerSortAdder getSortAdderWorker(String destName)
	{
		TranscoderWorkerSortAdder result = null;
		
		synchronized (sortAdderWorkers)
		{
			result = sortAdderWorkers.get(destName);
		}
		
		return result;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> returnSet = new ArrayList<TranscoderWorkerDataEncoder>();
		
		synchronized (dataEncoderWorkers)
		{
			returnSet.addAll(dataEncoderWorkers.values());
			return returnSet;
		}
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> returnSet = new ArrayList<TranscoderWorkerSortAdder>();
		
		synchronized (sortAdderWorkers)
		{
			returnSet.addAll(sortAdderWorkers.values());
			return returnSet;
		}
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> returnSet = new ArrayList<TranscoderWorkerAudioEncoder>();
		
		synchronized (audioEncoderWorkers)
		{
			returnSet.addAll(audioEncoderWorkers.values());
			return returnSet;
		}
	}

	/**
	 * Returns null for an unknown or disabled destination name.
	 */
	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized (sessionDestinations)
		{
			return sessionDestinations.get(name);
		}		
	}

	/**
	 * Removes only the session destination; the worker maps keep their entries under that name.
	 */
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized (sessionDestinations)
		{
			return sessionDestinations.remove(name);
		}		
	}

	/**
	 * Snapshot copy of the names, taken under the map's monitor.
	 */
	public Set<String> getSessionDestinationNames()
	{
		Set<String> returnSet = new HashSet<String>();
		
		synchronized (sessionDestinations)
		{
			returnSet.addAll(sessionDestinations.keySet());
			return returnSet;
		}
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> returnSet = new ArrayList<TranscoderSessionDestination>();
		
		synchronized (sessionDestinations)
		{
			returnSet.addAll(sessionDestinations.values());
			return returnSet;
		}
	}
	
	/**
	 * 0 when no native instance exists or after shutdown.
	 */
	public long getNativeObj()
	{
		return nativeObj;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}
	
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}
	
	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}
	
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}
	
	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	/**
	 * Returns -1 until a bitrate comes from metadata, RTP or the calculator.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized (lock)
		{
			return sourceVideoBitrate;
		}
	}
	
	public long getSourceAudioBitrate()
	{
		synchronized (lock)
		{
			return sourceAudioBitrate;
		}
	}
	
	/**
	 * Becomes true at the first assignment and is never reset in this class.
	 */
	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}
	
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}
	
	/**
	 * Returns -1 until handlePacket finds a codec from the stream or from an audio packet.
	 */
	public int getSourceAudioCodec()
	{
		synchronized (lock)
		{
			return sourceAudioCodec;
		}
	}
	
	public int getSourceVideoCodec()
	{
		synchronized (lock)
		{
			return sourceVideoCodec;
		}
	}
	
	/**
	 * A later put with the same key replaces the description used in native log context.
	 */
	public void addLogContextMap(String key, String name)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, name);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		synchronized (lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}
	
	/**
	 * Returns the count after incrementing.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized (lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long value)
	{
		synchronized (lock)
		{
			mediaPacketsAudioProcessed = value;
		}
	}
	
	public long getMediaPacketsVideoProcessed()
	{
		synchronized (lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
	
	public long incMediaPacketsVideoProcessed()
	{
		synchronized (lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}
	
	public void setMediaPacketsVideoProcessed(long value)
	{
		synchronized (lock)
		{
			mediaPacketsVideoProcessed = value;
		}
	}
	
	/**
	 * Stamps the current wall-clock time, the same clock handlePacket uses.
	 */
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	/**
	 * Any long is accepted. isSessionActive treats the value as being on the same clock as its
	 * argument.
	 */
	public void touchMediaPacketsReceived(long value)
	{
		synchronized (lock)
		{
			mediaPacketsLastReceivedTimecode = value;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized (lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized (lock)
		{
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}
	
	/**
	 * Returns false until a packet has been stamped. After that, true while the gap is within
	 * sessionActiveTimeout, inclusive; with the last packet at 10000 and the default 500, 10500 is
	 * active and 10501 is not.
	 */
	public boolean isSessionActive(long timecode)
	{
		synchronized (lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			
			return (timecode - mediaPacketsLastReceivedTimecode) <= sessionActiveTimeout;
		}
	}
	
	public long getSessionActiveTimeout()
	{
		synchronized (lock)
		{
			return sessionActiveTimeout;
		}
	}
	
	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized (lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}
	
	/**
	 * Counts session destinations, which are created only for enabled destinations.
	 */
	public int getDestinationCount()
	{
		synchronized (sessionDestinations)
		{
			return sessionDestinations.size();
		}
	}	
	
	/**
	 * Puts each destination into one slot by which encoders report being in use: both go to
	 * AUDIOVIDEO, otherwise AUDIO or VIDEO, and neither goes nowhere. Destinations A
	 * (audio+video), B (video) and C (neither) give [0, 1, 1].
	 */
	public int[] getEncoderCounts()
	{
		int[] counts = new int[TRANSCODERCOUNT_TOTAL];
		
		List<String> destNames = new ArrayList<String>();

		synchronized (sessionDestinations)
		{
			destNames.addAll(sessionDestinations.keySet());
		}
			
		for (String destName : destNames)
		{
			TranscoderWorkerAudioEncoder audioEncoderWorker = null;
			TranscoderWorkerVideoEncoder videoEncoderWorker = null;
			// The encoder maps are read under the sessionDestinations monitor, not their own.
			synchronized (sessionDestinations)
			{
				audioEncoderWorker = audioEncoderWorkers.get(destName);
				videoEncoderWorker = videoEncoderWorkers.get(destName);
			}
			boolean audioEncoderInUse = false;
			if (audioEncoderWorker != null)
				audioEncoderInUse = audioEncoderWorker.isEncoderInUse();
			boolean videoEncoderInUse = false;
			if (videoEncoderWorker != null)
				videoEncoderInUse = videoEncoderWorker.isEncoderInUse();
			
			if (audioEncoderInUse && videoEncoderInUse)
			{
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			}
			else if (audioEncoderInUse)
			{
				counts[TRANSCODERCOUNT_AUDIO]++;
			}
			else if (videoEncoderInUse)
			{
				counts[TRANSCODERCOUNT_VIDEO]++;
			}
		}
		
		return counts;
	}
	
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	/**
	 * Not synchronized; checkForOverlayUpdates picks up the new value on its next call.
	 */
	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}
}
