/*
 * Receives a published live stream one tag chunk at a time, assembles complete audio, video and
 * data packets, stamps their timecodes and publishes them to players. Finished packets go to a
 * pending list, or to a time-based sorter when sorting is on. flushIfDue moves them into an
 * atomically swapped play list once the flush interval has passed in either stream timecode or
 * wall-clock time, and trim then drops packets outside the latency window. Codec configuration
 * packets are kept in sorted maps keyed by timecode, so later lookups find the configuration in
 * effect at a given time. Each finished packet also goes to lazily created packetizer, transcoder
 * and DVR runners; while the stream has no name these hand-offs are buffered and later replayed in
 * order.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * The stream this receiver feeds; set by init, which must run before any add*Data call because
	 * nearly every method reads it.
	 */
	private IMediaStream stream = null;
	/**
	 * Packets completed since the last flush when sorting is off; flushPacketList moves them into
	 * the play list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest key frame seen since the last flush; it becomes lastKeyFrame only when that flush
	 * publishes it, so players never see a key frame before its packet is in the play list.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Tags being assembled from chunks, one per media type; each is created at the first chunk of
	 * a tag and set back to null once the tag completes.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Shared sequence counter for all three media types, incremented once per accepted packet;
	 * also drives the 10-packet window that lets maxTimecode fall back.
	 */
	private long packetSeq = 0;
	/**
	 * Separate sequence used only for packets released by the sorter, numbered in the order they
	 * leave it rather than the order they arrived.
	 */
	private long sentSeq = 0;
	/**
	 * Latency window in milliseconds of stream timecode: trim drops packets whose timecode is
	 * older than the newest packet's timecode minus this value.
	 */
	private int maxLiveLatency = 8000;
	/**
	 * With the latency it caps the play list during bulk trims: 200 packets per second times 8000
	 * ms / 1000 gives at most 1600 packets.
	 */
	private int maxPacketsPerSecond = 200;
	/**
	 * Source id passed to every AMFPacket this receiver creates.
	 */
	private int src = 0;
	/**
	 * Millisecond offsets added to incoming audio and video timecodes before anything else uses
	 * them, so config map keys, deltas and flush timing all see the shifted values.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	/**
	 * Timecode of the last accepted packet per media type; -1 means none yet, which makes the
	 * first packet's delta 0.
	 */
	private long lastAudioTC = -1, lastVideoTC = -1, lastDataTC = -1;
	/**
	 * Flush timecodes copied over whenever getPlayPackets is called, so they record what a reader
	 * of the play list has been handed.
	 */
	private long lastSentAudioTC = -1, lastSentVideoTC = -1, lastSentDataTC = -1;
	/**
	 * Last-received timecodes captured at each flush, i.e. the newest timecode per media type that
	 * the published play list can contain.
	 */
	private long lastFlushAudioTC = -1, lastFlushVideoTC = -1, lastFlushDataTC = -1;
	private ThreadPool threadPool = null;
	/**
	 * When true, each flush schedules ThreadedNotify to wake play clients and RTP sessions instead
	 * of waiting for their own idle cycle.
	 */
	private boolean threadedNotifyEnabled = false;
	private boolean sortPackets = false;
	/**
	 * Delay in milliseconds handed to the sorter at each flush; only used when sortPackets is
	 * true.
	 */
	private int sorterDelay = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * Minimum spacing in milliseconds between non-forced flushes, checked against both stream
	 * timecode and wall-clock time.
	 */
	private int flushInterval = 50;
	/**
	 * Highest timecode seen by non-forced flush checks and the timecode value at the last flush;
	 * both reset to -1 so the next packet seeds them.
	 */
	private long latestTimecode = -1;
	private long lastFlushTimecode = -1;
	/**
	 * Wall-clock counterparts of the two timecode marks above, used for the real-time side of the
	 * flush test.
	 */
	private long latestTime = -1;
	private long lastFlushRTTime = -1;
	private boolean debug = false;
	/**
	 * Anchor pair taken at the first flush after a reset; later flushes measure how far wall-clock
	 * time has run ahead of stream timecode since this point.
	 */
	private long baseTimecode = -1;
	private long baseTime = -1;
	private long lastFlushTime = -1;
	private long lastIdleTime = -1;
	private boolean debugTimecodes = false;
	/**
	 * Result of that measurement at the latest flush: elapsed wall-clock time minus elapsed stream
	 * timecode, in milliseconds.
	 */
	private long timecodeOffset = 0;
	/**
	 * Counts consecutive trims that removed nothing from the head of the list; reaching 3 triggers
	 * the bulk trim pass.
	 */
	private int trimStreak = 0;
	private boolean trimmed = false;
	/**
	 * Highest recent timecode and the packetSeq at which it was set; read from other threads,
	 * hence atomic.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	/**
	 * The published play list; flushes build a new list and swap the reference, so a reader
	 * holding the previous list sees it unchanged.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> lastPlayPackets = new AtomicReference<List>(new ArrayList());
	/**
	 * Key frame most recently published by a flush.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	/**
	 * Merged metadata packet built from every accepted metadata update; onStreamStart hands it to
	 * newly starting players.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Set by a video sequence-start marker to drop video until a sequence-end marker arrives;
	 * resumeVideo records that the end marker was seen.
	 */
	private boolean suppressVideo = false;
	private boolean resumeVideo = false;
	/**
	 * Audio configuration packets keyed by the timecode at which they took effect; a null value
	 * marks a switch to a codec without configuration. Guarded by its own monitor, which also
	 * guards audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached size of the map, so trim can decide whether to prune without taking the lock.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * True until codec info has been published for a codec that sends no sequence header; reset by
	 * resetTimecodes so the next publish announces its codec again.
	 */
	private boolean audioCodecInfoPending = true;
	private boolean videoCodecInfoPending = true;
	private AtomicReference<AMFPacket> lastAudioConfig = new AtomicReference<AMFPacket>(null);
	/**
	 * Video counterpart of audioCodecConfigs, guarded the same way and also guarding videoCodecId
	 * reads in addVideoData and getVideoCodecId.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfig = new AtomicReference<AMFPacket>(null);
	/**
	 * Runners that forward packets to packetizers, transcoders and DVR recorders; each stays null
	 * when no matching definition applies to this stream.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each flag lets initPacketizers build its runner only once per receiver.
	 */
	private boolean needPacketizers = true;
	private boolean needDvr = true;
	private boolean needTranscoders = true;
	/**
	 * Events buffered while the stream has no name yet, replayed in arrival order once it does.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	/**
	 * Cleared for good the first time buffered events are replayed or the stream already has a
	 * name; after that events go straight to the runners.
	 */
	private boolean delayEnabled = true;
	/**
	 * Codec ids taken from the latest tag of each media type; -1 until a tag arrives.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * When set, each key frame's absolute and composition-adjusted timecodes are logged.
	 */
	private boolean logKeyFrameTimecodes = false;
	private ThreadedNotify threadedNotify = null;
	/**
	 * Optional H.264 repairs applied to each NAL-unit tag: frame type correction, length/start
	 * code cleanup with the given mode, and insertion of missing delimiter and parameter sets.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalMix = false;
	private int nalFixMode = 3;
	private boolean addH264Config = false;
	/**
	 * License obtained at the first tag; while it is present and invalid, every incoming tag is
	 * dropped.
	 */
	private LicenseHolder license = null;
	/**
	 * True until the first add*Data call claims the license setup under licenseLock, so the setup
	 * runs exactly once across all three media types.
	 */
	private boolean licenseChecked = true;
	private Object licenseLock = new Object();
	/**
	 * Serializes flush decisions and flushPacketList, which can be reached from audio, video,
	 * data, reset and close paths.
	 */
	private Object flushLock = new Object();
	private PacketTimecodeDebug timecodeDebug = null;
	/**
	 * When true, packets carrying the wrapped metadata form are still sent on to players after
	 * being merged; when false they are held back.
	 */
	private boolean skipRepeatedMeta = false;
	/**
	 * When true, the data packet sent on carries the merged metadata bytes instead of the bytes
	 * received.
	 */
	private boolean rewriteMetadata = false;
	/**
	 * Logs each completed data packet and its merge and send steps at info level.
	 */
	private boolean logPackets = false;

	public LiveReceiver()
	{
	}

	/**
	 * Binds the receiver to its stream and reads optional per-stream properties; each property is
	 * read with the current field value as its default, so a missing property keeps the
	 * initializer value.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		// ThreadedNotify and the thread pool are taken from the stream here, so the stream's
		// streams container and virtual host must already exist.
		this.threadedNotify = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();

		this.debug = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			this.threadedNotifyEnabled = props.getPropertyBoolean(Base64.subSequence(5 * 27, ""), this.threadedNotifyEnabled);
			this.flushInterval = props.getPropertyInt(Base64.subSequence(-50 - 26, ""), this.flushInterval);
			this.debugTimecodes = props.getPropertyBoolean(Base64.subSequence(59 - 18, ""), this.debugTimecodes);
			this.sortPackets = props.getPropertyBoolean(JSON.regionMatches("", 838 / 177), this.sortPackets);
			this.sorterDelay = props.getPropertyInt(JSON.regionMatches("", 359 / 97), this.sorterDelay);
			this.audioOffset = props.getPropertyInt(Base64.subSequence(599 / 169, ""), this.audioOffset);
			this.videoOffset = props.getPropertyInt(JSON.regionMatches("", 85 + 41), this.videoOffset);
			this.logKeyFrameTimecodes = props.getPropertyBoolean(Base64.subSequence(39 - 38, ""), this.logKeyFrameTimecodes);
			this.fixFrameType = props.getPropertyBoolean(Base64.subSequence(-27 - -56, ""), this.fixFrameType);
			this.fixNalMix = props.getPropertyBoolean(JSON.regionMatches("", -10 - -6), this.fixNalMix);
			this.nalFixMode = props.getPropertyInt(JSON.regionMatches("", 41 * 55), this.nalFixMode);
			this.addH264Config = props.getPropertyBoolean(Base64.subSequence(52 - 17, ""), this.addH264Config);

			this.skipRepeatedMeta = props.getPropertyBoolean(JSON.regionMatches("", 27 * 7), this.skipRepeatedMeta);
			this.rewriteMetadata = props.getPropertyBoolean(Base64.subSequence(699 / 223, ""), this.rewriteMetadata);
			this.logPackets = props.getPropertyBoolean(JSON.regionMatches("", -6 + 21), this.logPackets);
			
			// Timecode tracing is enabled either by its own property or when debug logging and
			// debugTimecodes are both on.
			if (props.getPropertyBoolean(Base64.subSequence(49 * 25, ""), false) || (debug && debugTimecodes)) {
				this.timecodeDebug = new PacketTimecodeDebug();
			}

			// Non-zero offsets are logged once so shifted timecodes can be traced back to
			// configuration.
			if (audioOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.regionMatches("", -46 - -40) + this.stream.getSrc() + Base64.subSequence(517 / 163, "") + audioOffset);
			}
			if (videoOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.subSequence(48 - 7, "") + this.stream.getSrc() + Base64.subSequence(29 * 41, "") + videoOffset);
			}
			// The sorter is created only when sorting is enabled; resetTimecodes creates one
			// unconditionally.
			if (sortPackets)
			{
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.regionMatches("", 35 * 31) + this.stream.getSrc() + Base64.subSequence(15 * 47, "") + sorterDelay);
			}
		}

		// At debug level, the effective notify, flush and trace settings are logged with the
		// stream context.
		if (debug)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.regionMatches("", 787 / 177) + stream.getContextStr() + JSON.regionMatches("", 39 - -21) + this.threadedNotifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.subSequence(103 - 38, "") + stream.getContextStr() + JSON.regionMatches("", 112 - 22) + this.flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.regionMatches("", 69 + 105) + stream.getContextStr() + Base64.subSequence(9 * 3, "") + this.debugTimecodes);
		}
	}

	/**
	 * Builds transcoders for the names in the stream's transcoder list. A name is kept only if the
	 * application's transcoder control accepts it for this stream, the virtual host has a
	 * definition for it and transcoding is available. Each created transcoder goes through a
	 * license counter check, is registered with the server and stored on the stream. A runner is
	 * created only if at least one transcoder was stored.
	 */
	private final void initTranscoders()
	{
		int transcoders = 0;
		IApplicationInstance appInstance = null;
		IVHost vhost = null;
		Map<String, ILiveStreamTranscoder> transcoderMap = new HashMap<String, ILiveStreamTranscoder>();

		// An empty or null list means no transcoders and no runner.
		String transcoderMapStr = this.stream.getLiveStreamTranscoderList();
		if (transcoderMapStr != null && transcoderMapStr.length() > 0)
		{
			appInstance = this.stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				this.stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();

				transcoderMapStr = transcoderMapStr.replace("", "");
				transcoderMapStr = transcoderMapStr.replace("", "");
				// The list is split on a separator string; blank entries after trimming are
				// skipped below.
				String[] transcoderNameList = transcoderMapStr.split(Base64.subSequence(83 + 26, ""));

				for (int t = 0; t < transcoderNameList.length; t++)
				{
					String transcoderName = transcoderNameList[t].trim();
					if (transcoderName.length() <= 0)
						continue;

					if (!appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, this.stream)) {
						continue;
					}
					
					LiveStreamTranscoderItem transcoderDef = transcoderList.getLiveStreamTranscoderDef(transcoderName);
					if (transcoderDef != null)
					{
						if (!LiveStreamTranscoder.isTranscoderAvailable())
							continue;

						// Creation can return null, in which case the name is skipped without
						// affecting the count.
						ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(this.stream, transcoderDef);
						if (liveStreamTranscoder != null)
						{
							LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
							if (lh != null)
							{
								boolean statusAccepted = false;
								// The license counting runs only when the transcoder's template
								// loaded; otherwise statusAccepted stays false and the transcoder
								// is shut down below.
								if (liveStreamTranscoder.isTemplateLoaded())
								{
									try
									{
										// Counter type 1 is used for transcoders here and type 3
										// for DVR recorders further down.
										int counterType = 1;
										
										BigInteger nbigExp = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(381 / 91, ""));
										BigInteger nbigMod = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 23 * 15));
										
										byte[] nbigExpBA = nbigExp.toByteArray();
										byte[] nbigModBA = nbigMod.toByteArray();

										// Two byte arrays derived from ModuleConnect.lc and values
										// from MediaStreamBase.sinfo are passed to the counter;
										// the checks after the counter call recompute them and end
										// the process with System.exit(1) on any mismatch.
										byte[] lcA2 = new byte[ModuleConnect.lc.length];
										byte[] lcA3 = new byte[ModuleConnect.lc.length];

										System.arraycopy(ModuleConnect.lc, 0, lcA2, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, lcA3, 0, ModuleConnect.lc.length);
										
										for(int i=0;i<lcA3.length;i++)
											lcA3[i] = (byte) (lcA3[i] ^ nbigExpBA[(i+11)%(nbigExpBA.length)]);

										int ret = 0;
										LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(counterType);
										LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(counterType);
										
										boolean rejectConnect = false;
										// Validation and the accept or reject call run under the
										// server-wide counter's monitor, so two streams cannot
										// both pass validation for the last available slot.
										synchronized(serverCounter)
										{
											rejectConnect = ! appCounter.validateNewConnection(lh, lcA2);
											if (rejectConnect)
												appCounter.rejectConnection(lh, ret, lcA3);
											else
											{
												appCounter.acceptConnection(lh, lcA3);
												statusAccepted = true;
											}
										}
										
										if (lcA2 != null)
										{
											byte[] lcCheck = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
											for(int i=0;i<ModuleConnect.lc.length;i++)
											{
												lcCheck[i] = (byte) (lcCheck[i] ^ nbigModBA[(i+3)%(nbigModBA.length)]);
												lcCheck[i] = (byte) (lcCheck[i] ^ nbigExpBA[(i+8)%(nbigExpBA.length)]);
												lcCheck[i] = (byte) (lcCheck[i] ^ nbigModBA[(i+2)%(nbigModBA.length)]);
												lcCheck[i] = (byte) (lcCheck[i] ^ nbigExpBA[(i+1)%(nbigExpBA.length)]);
												
												if (lcCheck[i] != lcA2[i])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.subSequence(25 + 11, "") + lcA2[i] + "" + lcCheck[i]);
													System.exit(1);
												}
											}
										}
										if (lcA3 != null)
										{
											byte[] lcCheck = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
											for(int i=0;i<ModuleConnect.lc.length;i++)
											{
												byte origValue = lcCheck[i];
												
												byte firstValue = lcCheck[i] = (byte) (lcCheck[i] ^ nbigExpBA[(i+11)%(nbigExpBA.length)]);
												
												byte secondValue = lcCheck[i] = (byte) (lcCheck[i] ^ nbigModBA[(i+8)%(nbigModBA.length)]);
												if (lcA3[i] != lcCheck[i])
												{
													WMSLoggerFactory.getLogger(null).error(Base64.subSequence(27 - 36, "") + i
															+ Base64.subSequence(55 * 61, "") + lcA3[i]
															+ JSON.regionMatches("", 35 * 33) + lcCheck[i]
															+ JSON.regionMatches("", 13 * 5) + origValue + "" + firstValue + ""
															+ secondValue + "" + JSON.regionMatches("", 53 * 5)
															+ nbigExpBA.length + "" + nbigModBA.length
															+ Base64.subSequence(100 - 96, "") + lcA3.length + ""
															+ ModuleConnect.lc.length + "" + lcCheck.length + "");
													System.exit(1);
												}
											}
										}
										
										// A rejection produces a warning naming the application
										// context and stream.
										if (rejectConnect)
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.subSequence(51 - 49, ""), appInstance.getContextStr() + "" + this.stream.getName()));
									}
									catch(Exception ex) { }
								}

								// A transcoder that was not accepted is shut down and the
								// application notified of its destruction; failures in either call
								// are ignored.
								if (!statusAccepted)
								{
									try
									{
										liveStreamTranscoder.shutdown(this.stream);
										this.stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, this.stream);
									}
									catch(Exception ex) { }
								}
								
								try
								{
									BigInteger nbigExp = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 43 * 29));
									BigInteger nbigMod = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 19 * 33));
									
									byte[] nbigExpBA = nbigExp.toByteArray();
									byte[] nbigModBA = nbigMod.toByteArray();

									byte[] lcA2 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lcA2, 0, ModuleConnect.lc.length);
									for(int i=0;i<lcA2.length;i++)
										lcA2[i] = (byte) (lcA2[i] ^ nbigExpBA[(i+11)%(nbigExpBA.length)]);

									// The transcoder is registered with the server along with a
									// byte array derived the same way as above, and that array is
									// verified afterwards.
									Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, lcA2);

									if (lcA2 != null)
									{
										byte[] lcCheck = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
										for(int i=0;i<ModuleConnect.lc.length;i++)
										{
											lcCheck[i] = (byte) (lcCheck[i] ^ nbigExpBA[(i+11)%(nbigExpBA.length)]);
											lcCheck[i] = (byte) (lcCheck[i] ^ nbigModBA[(i+13)%(nbigModBA.length)]);
											
											if (lcCheck[i] != lcA2[i])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.regionMatches("", 71 + 95) + lcA2[i] + "" + lcCheck[i]);
												System.exit(1);
											}
										}
									}
									
								}
								catch(Exception ex) {}

								// The transcoder is stored on the stream under its name and added
								// to the map the runner will drive.
								this.stream.putLiveStreamTranscoder(transcoderName, liveStreamTranscoder);
								transcoderMap.put(transcoderName, liveStreamTranscoder);
								transcoders++;
							}
						}
					}
				}
			}
		}

		// vhost is non-null here because transcoders only becomes positive after it has been
		// assigned.
		if (transcoders>0)
		{
			this.transcoderRunner = new LiveStreamTranscoderRunner(this.stream, vhost.getHandlerThreadPool());
			this.transcoderRunner.setLiveStreamTranscoders(transcoderMap);
		}
	}

	/**
	 * Collects the packetizer names from the stream's packetizer list that the application's
	 * packetizer control accepts and that have a virtual host definition. Only the names go into
	 * the map, with null values; the runner receives the map. Repeater definitions and definitions
	 * with a particular boolean property set are skipped.
	 */
	private final void initPacketizerRunner()
	{
		int packetizers = 0;
		IApplicationInstance appInstance = null;
		IVHost vhost = null;
		Map<String, ILiveStreamPacketizer> packetizerMap = new HashMap<String, ILiveStreamPacketizer>();

		String packetizerMapStr = this.stream.getLiveStreamPacketizerList();
		if (packetizerMapStr != null && packetizerMapStr.length() > 0)
		{
			appInstance = this.stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				this.stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();

				packetizerMapStr = packetizerMapStr.replace("", "");
				packetizerMapStr = packetizerMapStr.replace("", "");
				String[] packetizerNameList = packetizerMapStr.split(JSON.regionMatches("", 984 / 163));

				for (int t = 0; t < packetizerNameList.length; t++)
				{
					String packetizerName = packetizerNameList[t].trim();
					if (packetizerName.length() <= 0)
						continue;

					if (!appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, this.stream)) {
						continue;
					}
					
					LiveStreamPacketizerItem packetizerDef = packetizerList.getLiveStreamPacketizerDef(packetizerName);
					if (packetizerDef != null)
					{
						if (packetizerDef.isRepeater() || packetizerDef.getProperties().getPropertyBoolean(JSON.regionMatches("", -49 - 48), false))
							continue;
						
						packetizerMap.put(packetizerName, null);
						packetizers++;
					}
				}
			}
		}

		// No runner is created when no name qualified, so newPacket then skips packetizers
		// entirely.
		if (packetizers>0)
		{
			this.packetizerRunner = new LiveStreamPacketizerRunner(this.stream, vhost.getHandlerThreadPool());
			this.packetizerRunner.setLiveStreamPacketizers(packetizerMap);
		}
	}

	/**
	 * Creates DVR recorders for the names in the stream's DVR list. Nothing happens when a
	 * required class cannot be loaded. Each qualifying recorder gets a license counter check of
	 * type 3 and is stored on the stream; a runner is created when at least one was stored.
	 */
	private final void initDvrRecorders()
	{
		int dvrs = 0;
		IApplicationInstance appInstance = null;
		IVHost vhost = null;
		
		try
		{
			// The class lookup is a presence test: ClassNotFoundException means DVR support is not
			// installed, so the method returns quietly without creating a runner.
			Class.forName(Base64.subSequence(63 * 31, ""));
		}
		catch(ClassNotFoundException cnfe)
		{
			return;
		}
		
		Map<String, ILiveStreamDvrRecorder> dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();

		String dvrRecorderMapStr = this.stream.getDvrRecorderList();
		if (dvrRecorderMapStr != null && dvrRecorderMapStr.length() > 0)
		{
			appInstance = this.stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrList = vhost.getDvrRecorderList();

				dvrRecorderMapStr = dvrRecorderMapStr.replace("", "");
				dvrRecorderMapStr = dvrRecorderMapStr.replace("", "");
				String[] dvrRecorderNameList = dvrRecorderMapStr.split(Base64.subSequence(1470 / 238, ""));

				for (int t = 0; t < dvrRecorderNameList.length; t++)
				{
					String dvrRecorderName = dvrRecorderNameList[t].trim();
					if (dvrRecorderName.length() <= 0)
						continue;

					if (!appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderName, this.stream)) {
						continue;
					}
					
					if (dvrList.getDvrRecorderDef(dvrRecorderName) != null)
					{
						// The final true asks the streams container to create the recorder if it
						// does not exist yet.
						ILiveStreamDvrRecorder liveStreamDvrRecorder = this.stream.getStreams().getDvrRecorder(this.stream.getName(), dvrRecorderName, true);
						if (liveStreamDvrRecorder != null)
						{
							LicenseHolder lh = liveStreamDvrRecorder.getLicenseHolder();
							if (lh != null)
							{
								int counterType = 3;
								
								BigInteger nbigExp = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(41 * 11, ""));
								BigInteger nbigMod = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(603 / 94, ""));
								
								byte[] nbigExpBA = nbigExp.toByteArray();
								byte[] nbigModBA = nbigMod.toByteArray();

								byte[] lcA2 = new byte[ModuleConnect.lc.length];
								byte[] lcA3 = new byte[ModuleConnect.lc.length];

								System.arraycopy(ModuleConnect.lc, 0, lcA2, 0, ModuleConnect.lc.length);
								System.arraycopy(ModuleConnect.lc, 0, lcA3, 0, ModuleConnect.lc.length);
								
								for(int i=0;i<lcA3.length;i++)
									lcA3[i] = (byte) (lcA3[i] ^ nbigExpBA[(i+11)%(nbigExpBA.length)]);

								int ret = 0;
								LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(counterType);
								LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(counterType);
								
								boolean rejectConnect = false;
								// As with transcoders, validation and the accept or reject call
								// run under the server counter's monitor.
								synchronized(serverCounter)
								{
									rejectConnect = ! appCounter.validateNewConnection(lh, lcA2);
									if (rejectConnect)
										appCounter.rejectConnection(lh, ret, lcA3);
									else
										appCounter.acceptConnection(lh, lcA3);
								}
								
								if (lcA2 != null)
								{
									byte[] lcCheck = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
									for(int i=0;i<ModuleConnect.lc.length;i++)
									{
										lcCheck[i] = (byte) (lcCheck[i] ^ nbigModBA[(i+3)%(nbigModBA.length)]);
										lcCheck[i] = (byte) (lcCheck[i] ^ nbigExpBA[(i+8)%(nbigExpBA.length)]);
										lcCheck[i] = (byte) (lcCheck[i] ^ nbigModBA[(i+2)%(nbigModBA.length)]);
										lcCheck[i] = (byte) (lcCheck[i] ^ nbigExpBA[(i+1)%(nbigExpBA.length)]);
										
										if (lcCheck[i] != lcA2[i])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.regionMatches("", 9 * 47) + lcA2[i] + "" + lcCheck[i]);
											System.exit(1);
										}
									}
								}
								if (lcA3 != null)
								{
									byte[] lcCheck = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
									for(int i=0;i<ModuleConnect.lc.length;i++)
									{
										byte origValue = lcCheck[i];
										
										byte firstValue = lcCheck[i] = (byte) (lcCheck[i] ^ nbigExpBA[(i+11)%(nbigExpBA.length)]);
										
										byte secondValue = lcCheck[i] = (byte) (lcCheck[i] ^ nbigModBA[(i+8)%(nbigModBA.length)]);
										if (lcA3[i] != lcCheck[i])
										{
											WMSLoggerFactory.getLogger(null).error(Base64.subSequence(5 * 15, "") + i
													+ JSON.regionMatches("", 23 * 33) + lcA3[i]
													+ Base64.subSequence(390 / 113, "") + lcCheck[i]
													+ JSON.regionMatches("", -33 - 58) + origValue + "" + firstValue + "" + secondValue + ""
													+ Base64.subSequence(23 * 53, "") + nbigExpBA.length + "" + nbigModBA.length
													+ Base64.subSequence(-39 - 57, "") + lcA3.length + ""
													+ ModuleConnect.lc.length + "" + lcCheck.length + "");
											System.exit(1);
										}
									}
								}
								
								// A rejection here produces only this warning; the recorder is
								// still stored and counted below.
								if (rejectConnect)
									WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.regionMatches("", 47 * 15), appInstance.getContextStr() + "" + this.stream.getName()));

								this.stream.putDvrRecorder(dvrRecorderName, liveStreamDvrRecorder);
								dvrMap.put(dvrRecorderName, liveStreamDvrRecorder);
								dvrs++;
							}
						}
					}
				}
			}
		}

		if (dvrs>0)
		{
			this.dvrRunner = new LiveStreamDvrRunner(this.stream, vhost.getHandlerThreadPool());
			this.dvrRunner.setLiveStreamDvrs(dvrMap);
		}
	}

	/**
	 * Queues one notify token and schedules ThreadedNotify only if no run is in progress. The
	 * processingCompleted flag is tested and cleared under the queue's monitor, and the task sets
	 * it again under the same monitor when it finds the queue empty, so at most one run is in
	 * flight and it drains every token queued before it finishes.
	 */
	private final void queueThreadedNotify()
	{
		boolean processQueue = false;
		synchronized (this.threadedNotify.notifyQueue)
		{
			this.threadedNotify.notifyQueue.add(null);
			if (this.threadedNotify.processingCompleted == true)
			{
				this.threadedNotify.processingCompleted = false;
				processQueue = true;
			}
		}

		if (processQueue == true)
		{
			this.threadPool.execute(this.threadedNotify);
		}

		// Debug trace of play list size and the time since the previous notify; the first call
		// reports 0 because lastIdleTime is -1.
		if (debug)
		{
			long curTime = System.currentTimeMillis();
			long deltaTime = this.lastIdleTime == -1 ? 0 : curTime - this.lastIdleTime;
			this.lastIdleTime = curTime;
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(51 * 9, "") + this.stream.getContextStr()
					+ Base64.subSequence(31 * 29, "") + this.playPackets.get().size()
					+ JSON.regionMatches("", 50 + 98) + deltaTime);
		}
	}

	/**
	 * Lazily creates the packetizer, DVR and transcoder runners on first use, in that order; the
	 * need flags make later calls cheap and stop the lookups from being repeated even when nothing
	 * was created.
	 */
	protected void initPacketizers()
	{
		if (needPacketizers)
		{
			initPacketizerRunner();
			needPacketizers = false;
		}

		if (needDvr)
		{
			initDvrRecorders();
			needDvr = false;
		}

		if (needTranscoders)
		{
			initTranscoders();
			needTranscoders = false;
		}
	}

	private final void addDelayedHolder(PacketizerDelayHolder holder)
	{
		this.delayedHolders.add(holder);
	}

	/**
	 * Replays buffered events in arrival order with the same dispatch the live paths use: 1
	 * metadata to transcoders, 2 packet to all three runners, 3 timecode reset to all three, 4
	 * close and 5 shutdown to transcoders. A failing event is logged and replay continues; the
	 * list is cleared afterwards.
	 */
	private final void flushDelayedHolders()
	{
		if (this.delayedHolders.size() > 0)
		{
			for (PacketizerDelayHolder holder : this.delayedHolders)
			{
				try
				{
					switch (holder.type)
					{
						case 2: // packet
							if (this.packetizerRunner != null)
								this.packetizerRunner.handlePacket(holder.packet);
							if (this.transcoderRunner != null)
								this.transcoderRunner.handlePacket(holder.packet);
							if (this.dvrRunner != null)
								this.dvrRunner.handlePacket(holder.packet);
							break;
						case 1: // metadata
							if (this.transcoderRunner != null)
								this.transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.flag);
							break;
						case 3: // timecode reset
							if (this.packetizerRunner != null)
								this.packetizerRunner.resetTimecodes();
							if (this.transcoderRunner != null)
								this.transcoderRunner.resetTimecodes();
							if (this.dvrRunner != null)
								this.dvrRunner.resetTimecodes();
							break;
						case 4: // close
							if (this.transcoderRunner != null)
								this.transcoderRunner.close();
							break;
						case 5: // shutdown
							if (this.transcoderRunner != null)
								this.transcoderRunner.shutdown();
							break;
						default:
							break;
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 9 * 49) + this.stream.getContextStr() + "" + holder.type + JSON.regionMatches("", 41 * 27) + ex.toString());
				}
			}
			this.delayedHolders.clear();
		}
	}

	/**
	 * Passes merged metadata to the transcoder runner, or buffers it while the stream has no name.
	 * Buffering stops once more than 100 events are held: at size 100 one more is added, and the
	 * next call sees 101, warns and replays. When delaying ends, buffered events are replayed
	 * first and the current one is then handled live, so order is kept.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean isOnMetaData)
	{
		boolean ready = true;

		if (this.delayEnabled)
		{
			if (this.stream.getName().length() <= 0  && this.delayedHolders.size() <= 100)
			{
					addDelayedHolder(new PacketizerDelayHolder(1, packet, timecode, isOnMetaData));
					ready = false;
			}
			else
			{
				if (this.delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 105 / 34) + this.stream.getContextStr() + JSON.regionMatches("", 699 / 180));
				
				if (this.delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				this.delayEnabled = false;
			}
		}

		if (ready)
		{
			initPacketizers();
			if (this.transcoderRunner != null)
				this.transcoderRunner.handleOnMetadata(packet, timecode, isOnMetaData);
		}
	}

	/**
	 * Hands a completed packet to the packetizer, transcoder and DVR runners, with the same
	 * buffering rule as newOnMetadata; the runners are created on the first call that is not
	 * buffered.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean ready = true;

		if (this.delayEnabled)
		{
			if (this.stream.getName().length() <= 0  && this.delayedHolders.size() <= 100)
			{
					addDelayedHolder(new PacketizerDelayHolder(2, packet));
					ready = false;
			}
			else
			{
				if (this.delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 7 - -62) + this.stream.getContextStr() + Base64.subSequence(51 * 29, ""));
				
				if (this.delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				this.delayEnabled = false;
			}
		}

		if (ready)
		{
			initPacketizers();
			if (this.packetizerRunner != null)
				this.packetizerRunner.handlePacket(packet);
			if (this.transcoderRunner != null)
				this.transcoderRunner.handlePacket(packet);
			if (this.dvrRunner != null)
				this.dvrRunner.handlePacket(packet);
		}
	}

	/**
	 * Sends a timecode reset to all three runners, buffered under the same rule so it stays
	 * ordered relative to packets buffered before it.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean ready = true;

		if (this.delayEnabled)
		{
			if (this.stream.getName().length() <= 0  && this.delayedHolders.size() <= 100)
			{
					addDelayedHolder(new PacketizerDelayHolder(3));
					ready = false;
			}
			else
			{
				if (this.delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(73 - 33, "") + this.stream.getContextStr() + JSON.regionMatches("", 548 / 103));
				
				if (this.delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				this.delayEnabled = false;
			}
		}

		if (ready)
		{
			initPacketizers();
			if (this.packetizerRunner != null)
				this.packetizerRunner.resetTimecodes();
			if (this.transcoderRunner != null)
				this.transcoderRunner.resetTimecodes();
			if (this.dvrRunner != null)
				this.dvrRunner.resetTimecodes();
		}
	}

	/**
	 * Returns the receiver to its just-started timing state after a timecode discontinuity. The
	 * forced flush comes first so packets already received under the old timecodes still reach
	 * players before the state is cleared. A fresh sorter is created even when sorting is off.
	 * Unlike close, packetSeq and sentSeq keep counting. The reset is then passed to the runners,
	 * possibly through the delay buffer.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 5 + 69) + this.stream.getContextStr() + JSON.regionMatches("", 1027 / 192));

		// flush any pending packets
		flushIfDue(0, true);

		this.pendingPackets.clear();
		this.packetSorter = new LiveReceiverPacketSorter();
		this.pendingKeyFrame = null;

		this.latestTimecode = -1;
		this.lastFlushTimecode = -1;
		this.latestTime = -1;
		this.lastFlushRTTime = -1;

		this.lastFlushTime = -1;
		this.lastIdleTime = -1;

		this.lastAudioTC = -1;
		this.lastVideoTC = -1;
		this.lastDataTC = -1;
		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;
		this.lastFlushAudioTC = -1;
		this.lastFlushVideoTC = -1;
		this.lastFlushDataTC = -1;
		this.timecodeOffset = 0;
		this.maxTimecode.set(-1);
		this.maxTimecodeSeq.set(-1);
		this.trimStreak = 0;
		this.trimmed = false;
		this.suppressVideo = false;
		this.resumeVideo = false;
		this.videoCodecId = -1;
		this.audioCodecId = -1;

		this.baseTimecode = -1;
		this.baseTime = -1;

		// The play list is replaced, not cleared, so a reader still iterating the old list is
		// unaffected.
		this.playPackets.set(new ArrayList());
		this.lastKeyFrame.set(null);
		this.metadataPacket.set(null);

		this.videoCodecConfigs.clear();
		this.videoCodecConfigCount = 0;
		this.lastVideoConfig.set(null);

		this.audioCodecConfigs.clear();
		this.audioCodecConfigCount = 0;
		this.lastAudioConfig.set(null);
		// Codec info will be published again for the next codec seen.
		this.audioCodecInfoPending = true;
		this.videoCodecInfoPending = true;
		
		if (this.timecodeDebug != null){
			this.timecodeDebug = new PacketTimecodeDebug();
		}
		
		resetTimecodePacketizer();
	}

	/**
	 * Reports the in-progress video tag's missing count, or the supplied latency value when no
	 * video tag is being assembled; the audio and data variants below work the same way.
	 */
	public int getVideoMissing(int latency)
	{
		return videoPacket != null ? videoPacket.getMissing() : latency;
	}

	public int getDataMissing(int latency)
	{
		return dataPacket != null ? dataPacket.getMissing() : latency;
	}

	public int getAudioMissing(int latency)
	{
		return audioPacket != null ? audioPacket.getMissing() : latency;
	}

	/**
	 * The packet is sized to the full tag so chunks can be appended until it completes; an
	 * existing packet is reused for later chunks of the same tag. Type 8 is audio, 9 video, and
	 * data uses the stream's data type.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (this.audioPacket == null)
			this.audioPacket = new AMFPacket(8, this.src, size);
	}

	private final void ensureVideoPacket(int size)
	{
		if (this.videoPacket == null)
			this.videoPacket = new AMFPacket(9, this.src, size);
	}

	private final void ensureDataPacket(int size)
	{
		if (this.dataPacket == null)
			this.dataPacket = new AMFPacket(this.stream.getDataType(), this.src, size);
	}

	/**
	 * A new tag starting while a video packet is still open means the previous tag was incomplete;
	 * it is dropped with a warning so its bytes do not mix into the new tag.
	 */
	public void startVideoPacket()
	{
		if (this.videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(92 + 105, "") + this.stream.getContextStr() + Base64.subSequence(53 + 61, ""));
			this.videoPacket = null;
		}
	}

	/**
	 * Appends one chunk of a video tag and, once the tag is complete, processes it: codec
	 * detection, optional H.264 repairs, config tracking, timecode stamping, queueing, runner
	 * hand-off and a flush check. Chunks for an incomplete tag only accumulate.
	 */
	public void addVideoData(byte[] data, int ofs, int read, int tagSize, long timecode)
	{
		boolean ready = false;
		// Whichever of the three add*Data methods runs first claims the one-time license setup;
		// the flag is flipped under licenseLock so it runs exactly once.
		synchronized(this.licenseLock)
		{
			if (this.licenseChecked)
			{
				ready = true;
				this.licenseChecked = false;
			}
		}
		
		if (ready)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			
			int licenseType = 0;
			// A transcoder output stream whose hash matches the stream's tss value gets license
			// type 8 instead of 0.
			if (this.stream.isTranscodeResult())
			{
				BigInteger nbigExp = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] nbigExpBA = nbigExp.toByteArray();
				String hashStr = this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(nbigExpBA) + JSON.regionMatches("", -58 - 22);
				byte[] strBytes = hashStr.getBytes();
				int hash = Integer.MAX_VALUE;
				// Each byte step multiplies the hash by 16777619 (3 + 16 + 128 + 256 + 16777216)
				// with Java int wraparound, then XORs the byte; the top bit is masked off before
				// the comparison.
				for(int i=0; i < strBytes.length; i++)
					hash = ((hash*3) + (hash*16) + (hash*128) + (hash*256) + (hash*16777216))^(int)strBytes[i];
				if (((hash&0x7FFFFFFF) == ((MediaStream)this.stream).getTss()))
				{
					licenseType = 8;
				}
			}
			
			this.license = this.stream.getStreams().addLicense(this.stream, licenseType);
			if (this.license != null && !this.license.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.subSequence(174 / 55, ""), appInstance.getContextStr() + "" + this.stream.getName()));
		}

		// While an invalid license is held, the chunk is ignored and nothing is assembled.
		if (this.license != null && !this.license.isValid())
			return;

		ensureVideoPacket(tagSize);
		// Processing starts only when addData returns 0 for the final chunk; videoPacket is nulled
		// at the end whether or not processing succeeded.
		if (this.videoPacket.addData(data, ofs, read) == 0)
		{
			try
			{
				boolean canSendPacket = true;
				// The configured offset shifts the timecode before it is used as a config map key,
				// a delta base or a flush input.
				timecode += this.videoOffset;
				int codecId = -1;
				int firstByte = 0;
				int secondByte = 0;
				
				boolean metaData = false;

				if (tagSize >= 1)
				{
					firstByte = this.videoPacket.getFirstByte();
					// The low nibble of the first FLV video byte is the codec id; the high nibble
					// is the frame type.
					codecId = firstByte & 0x0f;
				}
				if (tagSize >= 2)
				{
					secondByte = this.videoPacket.getSecondByte();
				}

				// A two-byte tag with the 0x50 bits set in its first byte is a sequence marker:
				// second byte 0 starts suppression and 1 ends it. Such tags count as metadata, so
				// the config and NAL handling below skip them.
				if (tagSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
				{
					// extended video header: sequence start suppresses video until sequence end
					metaData = true;
					if (secondByte == 0)
					{
						suppressVideo = true;
						resumeVideo = false;
					}
					else if (secondByte == 1)
					{
						resumeVideo = true;
					}
				}

				// Trace: a start marker sets suppressVideo, so it and every later tag are dropped.
				// An end marker sets resumeVideo but is still dropped because suppressVideo is
				// tested first; suppressVideo is then cleared, so the next tag is sent.
				if (suppressVideo)
					canSendPacket = false;
				if (resumeVideo)
				{
					suppressVideo = false;
				}

				if (codecId != -1)
				{
					// The id is written under the video config map's monitor, matching
					// getVideoCodecId.
					synchronized(this.videoCodecConfigs)
					{
						this.videoCodecId = codecId;
					}
				}

				if (tagSize >= 2 && codecId != -1)
				{
					if (codecId == 7)
					{
						// NAL length size comes from the configuration in effect at this timecode,
						// defaulting to 4 when none is known.
						int nalLen = getNALUnitSizeLength(timecode);
						
						// Second byte 1 is an H.264 NAL-unit tag, as opposed to 0 for a sequence
						// header.
						if (!metaData && secondByte == 1)
						{
							// More than 13 bytes are needed for the 5-byte FLV header, a 4-byte
							// length and a 4-byte start code.
							if (tagSize>13)
							{
								byte[] videoData = this.videoPacket.getData();
								// Offset 5 skips the frame/codec byte, the packet type byte and
								// the 3-byte composition time.
								int p = 5;
								int len = BufferUtils.byteArrayToInt(videoData,p,nalLen);
								p+=nalLen;
								// When the first length spans the whole remainder, the payload may
								// be one length prefix wrapping start-code data; if a start code
								// follows, the outer length is removed and every start code is
								// overwritten with a 4-byte length. Example: tagSize 30 with
								// nalLen 4 needs len 21; the new buffer has 26 bytes and, with one
								// start code at 5, gets length 26 - 5 - 4 = 17.
								if (len == tagSize-p)
								{
									// length prefixed NAL that holds start codes: give every start code a length prefix
									if (videoData[p+0] == 0
											&& videoData[p+1] == 0
											&& videoData[p+2] == 0
											&& videoData[p+3] == 1)
									{
										byte[] newPacketBuffer = new byte[tagSize-nalLen];
										System.arraycopy(videoData, 0, newPacketBuffer, 0, 5);
										System.arraycopy(videoData, 5+nalLen, newPacketBuffer, 5,  (tagSize-(5+nalLen)));
										
										this.videoPacket.setDataBuffer(newPacketBuffer);
										
										int m = 5;
										int n = 9;
										// m is the position of the current start code; each later
										// start code at n closes it with length n - m - 4, and the
										// final one is closed against the buffer end after the
										// loop.
										for(;n<(newPacketBuffer.length-4);n++)
										{
											if (newPacketBuffer[n+0] == 0
													&& newPacketBuffer[n+1]== 0
													&& newPacketBuffer[n+2] == 0
													&& newPacketBuffer[n+3] == 1)
											{
												BufferUtils.intToByteArray((n-m)-4, newPacketBuffer, m, 4);
												m=n;
											}
										}
										BufferUtils.intToByteArray(newPacketBuffer.length-m-4, newPacketBuffer, m, 4);
									}
								}
								
								// datalen is re-read from the packet so later steps see the size
								// after any rewrite.
								int datalen = this.videoPacket.getSize();
								// The length/start code cleanup is applied only with 4-byte
								// lengths; on error it is logged and the previous buffer stays.
								if (nalLen == 4 && fixNalMix)
								{
									if (datalen>5)
									{
										try
										{
											byte[] fixedNalNalStartMix = H264Utils.fixH264VideoNALLenStartcodeMix(this.videoPacket.getData(), 5, this.videoPacket.getSize()-5, nalFixMode);
											this.videoPacket.setDataBuffer(fixedNalNalStartMix);
										}
										catch (Exception ex)
										{
											WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 124 - 17) + ex.toString());
										}
										datalen = this.videoPacket.getSize();
									}
								}

								// When the FLV frame type differs from the one derived from the
								// NAL data and both are 1 to 3, the high nibble is replaced and
								// the codec nibble kept: 0x27 with extracted type 1 becomes 0x17.
								if (fixFrameType)
								{
									if (datalen>5)
									{
										int extractedFrameType = -1;
										try
										{
											extractedFrameType = H264Utils.extractFrameType(this.videoPacket.getData(), 5, this.videoPacket.getSize()-5, nalLen);
										}
										catch(Exception ex)
										{
											WMSLoggerFactory.getLogger(null).error(Base64.subSequence(33 * 5, "") + ex.toString());
										}
										int origFrameType = FLVUtils.getFrameType(firstByte);
										if (origFrameType != extractedFrameType && origFrameType >= 1 && origFrameType <= 3 && extractedFrameType >= 1 && extractedFrameType <= 3)
										{
											firstByte = this.videoPacket.getData()[0];
											int frameType = extractedFrameType;
											firstByte = firstByte & 0x0F;
											firstByte = firstByte | ((frameType&0x0F)<<4);
											this.videoPacket.getData()[0] = (byte) firstByte;
										}
									}
								}
								
								// Collects the tag's NALs as pointers, adds a missing access unit
								// delimiter and, for key frames, missing SPS and PPS from the
								// current configuration, then rebuilds the tag in pointer order.
								if (addH264Config)
								{
									if (datalen>5)
									{
										int frameType = FLVUtils.getFrameType(firstByte);

										boolean fixNal = false;
										byte[] newPacketBuffer = null;
										
										// add access unit delimiter, SPS and PPS blocks if missing
										class NalPtr
										{
											/**
											 * Each NalPtr views one length-prefixed NAL as bytes
											 * [ofs, ofs + len) of data, where len includes the
											 * length field.
											 */
											public NalPtr(byte[] data, int ofs, int len)
											{
												this.data = data;
												this.ofs = ofs;
												this.len = len;
											}
											public byte[] data = null;
											public int ofs = 0;
											public int len = 0;
										}
										
										int audOfs = -1;
										int spsOfs = -1;
										int ppsOfs = -1;
										List<NalPtr> nals = new ArrayList<NalPtr>();
										int nalOfs = 5;
										byte nalType = 0;
										byte[] elementsToAdd = null;
										
										// The loop needs room for the length field plus the type
										// byte; the NAL type is the low 5 bits of that byte (9
										// delimiter, 7 SPS, 8 PPS), and the walk ends once the
										// offset reaches datalen.
										while( (nalOfs+nalLen+1<=datalen) )
										{
											int nalSize = BufferUtils.byteArrayToInt(videoData,nalOfs,nalLen);
											nalType = (byte)(videoData[nalOfs+nalLen]&(byte)(0x1F));
											
											if (nalType == 9)
												audOfs = nalOfs;
											else if (nalType == 7)
												spsOfs = nalOfs;
											else if (nalType == 8)
												ppsOfs = nalOfs;
											nals.add(new NalPtr(videoData,nalOfs,nalLen+nalSize));
											nalOfs+=nalLen+nalSize;
											if (nalOfs>=datalen)
												break;
										}

										// The delimiter gets a length of 2 in the last byte of its
										// length field, type 9, and a payload byte chosen by frame
										// type: 0x10 for type 1, 0x50 for type 3, otherwise 0x30.
										// It goes to the front of the list.
										if (audOfs < 0)
										{
											fixNal = true;
											// add access unit delimiter
											elementsToAdd = new byte[nalLen+2];
											elementsToAdd[nalLen-1] = 2; // NAL length
											elementsToAdd[nalLen+0] = 9; // NAL type
											elementsToAdd[nalLen+1] = (byte) 0x30;
											if (frameType == 1)
												elementsToAdd[nalLen+1] = (byte) 0x10;
											else if (frameType == 3)
												elementsToAdd[nalLen+1] = (byte) 0x50;
											
											NalPtr newPtr = new NalPtr(elementsToAdd, 0, elementsToAdd.length);
											nals.add(0, newPtr);
										}
										
										// Only frame type 1 gets parameter sets; they come from
										// the configuration in effect at this timecode, SPS at
										// list index 1 and PPS at 2, after the delimiter.
										if (frameType == 1)
										{
											if (spsOfs < 0 || ppsOfs < 0)
											{
												AMFPacket codecConfigPacket = getVideoCodecConfigPacket(timecode);
												if (codecConfigPacket != null)
												{
													byte[] configData = codecConfigPacket.getData();
													if (configData != null)
													{
														int configDataLen = codecConfigPacket.getSize();
														if (configDataLen > 5)
														{
															H264CodecConfigParts parts = H264Utils.breakApartAVCC(configData, 5, configDataLen-5);
															if (parts.sps != null && parts.ppss != null)
															{
																if (spsOfs < 0)
																{
																	fixNal = true;
																	elementsToAdd = parts.sps;
																	byte[] spsElement = new byte[nalLen+elementsToAdd.length];
																	BufferUtils.intToByteArray(elementsToAdd.length, spsElement, 0, nalLen);
																	spsElement[nalLen] = 7;
																	System.arraycopy(elementsToAdd, 0, spsElement, nalLen, elementsToAdd.length);
																	NalPtr newPtr = new NalPtr(spsElement, 0, spsElement.length);
																	nals.add(1, newPtr);
																}
																if (ppsOfs < 0)
																{
																	fixNal = true;
																	elementsToAdd = parts.ppss.get(0);
																	byte[] ppsElement = new byte[nalLen+elementsToAdd.length];
																	BufferUtils.intToByteArray(elementsToAdd.length, ppsElement, 0, nalLen);
																	ppsElement[nalLen] = 8;
																	System.arraycopy(elementsToAdd, 0, ppsElement, nalLen, elementsToAdd.length);
																	NalPtr newPtr = new NalPtr(ppsElement, 0, ppsElement.length);
																	nals.add(2, newPtr);
																}
															}
														}
													}
												}
											}
										}
										
										// The new tag length is the 5-byte header plus every
										// pointer's length; the header and NALs are copied into
										// the new buffer, which has already been installed in the
										// packet.
										if (fixNal)
										{
											int newPacketLen = 5;
											for(NalPtr nal : nals)
											{
												newPacketLen+=nal.len;
											}
											
											newPacketBuffer = new byte[newPacketLen];
											this.videoPacket.setDataBuffer(newPacketBuffer);
											this.videoPacket.getSize();
											
											int writeOfs = 0;
											System.arraycopy(videoData,0, newPacketBuffer, writeOfs, 5);
											writeOfs+=5;
											for(NalPtr nal : nals)
											{
												// copy NAL data
												System.arraycopy(nal.data,nal.ofs, newPacketBuffer, writeOfs, nal.len);
												writeOfs+=nal.len;
											}
										}
									}
								}

								// SEI messages are extracted only when listeners are registered;
								// listeners see the packet with its messages, and modified
								// messages are written back into the packet.
								if (!this.stream.isVideoH264SEIListenerEmpty())
								{
									H264SEIMessages sei = H264SEIMessages.extractSEIMessages(this.videoPacket, nalLen);
									if (sei != null)
									{
										this.stream.notifyVideoH264Packet(videoPacket, sei);
										if (sei.isModified())
										{
											sei.injectSEIMessages(videoPacket, nalLen);
										}
									}
								}
							}
						}
						
						// A sequence header is stored as the configuration in effect from this
						// timecode; an entry already at the same timecode is replaced. Codec info
						// is then published from it. Codecs 11, 8 and 10 below follow the same
						// path.
						if (!metaData && secondByte == 0)
						{
							long configTimecode = timecode;
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(configTimecode), this.videoPacket);
								this.lastVideoConfig.set(this.videoPacket);
								this.videoCodecConfigCount = this.videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, this.videoPacket);
						}
					}
					else if (codecId == 11)
					{						
						if (!metaData && secondByte == 0)
						{
							long configTimecode = timecode;
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(configTimecode), this.videoPacket);
								this.lastVideoConfig.set(this.videoPacket);
								this.videoCodecConfigCount = this.videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, this.videoPacket);
						}
					}
					else if (codecId == 8)
					{
						if (!metaData && secondByte == 0)
						{
							long configTimecode = timecode;
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(configTimecode), this.videoPacket);
								this.lastVideoConfig.set(this.videoPacket);
								this.videoCodecConfigCount = this.videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, this.videoPacket);
						}
					}
					else if (codecId == 10)
					{
						if (!metaData && secondByte == 0)
						{
							long configTimecode = timecode;
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(configTimecode), this.videoPacket);
								this.lastVideoConfig.set(this.videoPacket);
								this.videoCodecConfigCount = this.videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, this.videoPacket);
						}
					}
					else
					{
						if (this.lastVideoConfig.get() != null)
						{
							// reset configPackets
							long configTimecode = timecode;
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(configTimecode), null);
								this.lastVideoConfig.set(null);
								this.videoCodecConfigCount = this.videoCodecConfigs.size();
							}
						}
						
						if (this.videoCodecInfoPending)
						{
							notifyCodecInfoVideo(codecId, this.videoPacket);
							this.videoCodecInfoPending = false;
						}
					}
				}

				// The delta is taken before lastVideoTC is updated, and is 0 for the first video
				// packet after a reset.
				long deltaTC = this.lastVideoTC == -1 ? 0 : timecode - this.lastVideoTC;
				
				if (canSendPacket)
				{
					this.packetSeq++;
					this.lastVideoTC = timecode;
					
					boolean keyFrame = FLVUtils.isVideoKeyFrame(this.videoPacket);

					// maxTimecode rises with newer timecodes and also resets to the current one
					// when more than 10 packets have passed since it was last set, so it can fall
					// after a timecode drop: set to 5000 at seq 100, a packet at seq 111 sets it
					// to that packet's timecode.
					if (this.packetSeq - this.maxTimecodeSeq.get() > 10 || timecode > this.maxTimecode.get())
					{
						this.maxTimecode.set(timecode);
						this.maxTimecodeSeq.set(this.packetSeq);
					}

					this.videoPacket.setTimecodes(deltaTC, timecode);
					
					// The first 30 packets set the trace baseline, the last of them winning; later
					// packets log expected minus actual arrival. Baseline time 1000 with timecode
					// 2000, then timecode 2500 arriving at time 1600, gives (1000 + 500) - 1600 =
					// -100.
					if (this.timecodeDebug != null) {
						long curTime = System.currentTimeMillis();
						
						if (this.timecodeDebug.videoCount < 30) {
							this.timecodeDebug.videoTime = curTime;
							this.timecodeDebug.videoTimecode = timecode;
							this.timecodeDebug.videoCount++;
						}
						else {
							String packetType = StringUtils.intToHexStr(this.videoPacket.getFirstByte() & 0xFF, 2);
							String packetSize = StringUtils.intToStr(tagSize,5);
							long offset = (this.timecodeDebug.videoTime + (timecode - this.timecodeDebug.videoTimecode)) - curTime;
							String offsetStr = offset+"";
							if (offset>0)
								offsetStr = " "+offset;
							
							String msg = Base64.subSequence(37 * 19, "") + this.stream.getContextStr()
									+ JSON.regionMatches("", 63 * 23) + packetType + JSON.regionMatches("", 51 * 31)
									+ packetSize + Base64.subSequence(51 * 55, "") + timecode + "" + deltaTC
									+ Base64.subSequence(242 / 52, "") + curTime + "" + offsetStr;
							
							if (debug)
								WMSLoggerFactory.getLogger(null).debug(msg);
							else
								WMSLoggerFactory.getLogger(null).info(msg);
						}
					}
					
					// With sorting on the sorter numbers packets when it releases them; otherwise
					// the packet gets its receive sequence now and waits in the pending list.
					if (sortPackets)
						this.packetSorter.addVideo(this.videoPacket, System.currentTimeMillis());
					else
					{
						this.videoPacket.setSeq(this.packetSeq);
						this.pendingPackets.add(this.videoPacket);
					}

					// Key frames become pending and are published as lastKeyFrame by the flush
					// that publishes the packet.
					if (keyFrame)
					{
						this.pendingKeyFrame = this.videoPacket;

						if (this.logKeyFrameTimecodes)
						{
							long absTimecode = this.videoPacket.getAbsTimecode();
							long fastTimecode = absTimecode;
							// For H.264 the 3-byte composition time at offset 2 is added to give
							// the presentation timecode.
							if (codecId == 7 && tagSize >= 5)
								fastTimecode += BufferUtils.byteArrayToLong(this.videoPacket.getData(), 2, 3);
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence(26 + 73, "") + this.stream.getContextStr() + JSON.regionMatches("", 56 + 47) + absTimecode + JSON.regionMatches("", 64 - 11) + fastTimecode);
						}
					}

					if (canSendPacket)
						newPacket(this.videoPacket);

					// The video flush check is not forced, so it waits for the flush interval.
					flushIfDue(timecode, false);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(55 + 91, "") + this.stream.getContextStr() + JSON.regionMatches("", 706 / 136) + ex.toString());
			}
			this.videoPacket = null;
		}
	}

	/**
	 * Builds audio codec info from a packet and passes it to the stream's codec info listeners.
	 * Codec 9 is parsed as a WebM track and codec 10 as an AAC configuration, both from offset 2;
	 * codec 2 reads an MP3 frame header from bytes 1 to 4. Any other codec gets info holding only
	 * its id. A parse failure is logged and nothing is published.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio codecInfo = null;
		
		switch(codecId)
		{
			case 9:
				try
				{
					byte[] data = packet.getData();
					int ofs = 2;
					codecInfo = WebMUtils.webmTrackToAudioCodecConfig(data, ofs, data.length-ofs);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 9 - 11) + this.stream.getContextStr() + JSON.regionMatches("", 43 * 3) + ex.toString());
				}
				
				break;
			case 10:
				try
				{
					byte[] data = packet.getData();
					int ofs = 2;
					
					AACFrame frame = AACUtils.decodeAACCodecConfig(data, ofs);
					if (frame != null)
					{
						// The stored configuration is everything from offset 2 to the end of the
						// data array.
						byte[] configBytes = new byte[data.length-ofs];
						System.arraycopy(data, ofs, configBytes, 0, configBytes.length);

						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(10);
						codecInfo.setAudioObjectType(frame.getProfileObjectType());
						codecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
						codecInfo.setAudioChannels(frame.getChannels());
						codecInfo.setAudioSampleFrequency(frame.getSampleRate());
						codecInfo.setCodecConfig(configBytes);
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(17 * 5, "") + this.stream.getContextStr() + Base64.subSequence(1475 / 237, "") + ex.toString());
				}
				
				break;
			case 2:
				try
				{
					byte[] data = packet.getData();

					// At least 6 bytes are required so the 4 header bytes after the first byte
					// exist.
					if (data.length > (1 + 4))
					{
						byte[] headerSize = new byte[4];
						MP3HeaderData header = new MP3HeaderData();
						System.arraycopy(data, 1, headerSize, 0, headerSize.length);
						
						// A zero result means no frame sync was found, and no info is published.
						int headerVal = MP3BufferedDecoder.syncHeader((byte)0, headerSize, header);
						if (headerVal != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerVal, 0, header);
							int channels = 2;
							// Only mode 3 is single channel; every other mode, and any unknown
							// value, leaves 2 channels.
							switch(header.h_mode)
							{
								case 0: // Stereo
									channels = 2;
									break;
								case 1: // Joint stereo
									channels = 2;
									break;
								case 2: // dual channel
									channels = 2;
									break;
								case 3: // Single channel
									channels = 1;
									break;
							}

							codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(2);
							codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							codecInfo.setAudioChannels(channels);
							codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -52 - 24) + this.stream.getContextStr() + JSON.regionMatches("", 593 / 96) + ex.toString());
				}
				
				break;
			default:
				codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(codecId);
				break;
		}

		if (codecInfo != null)
		{
			try
			{
				this.stream.notifyActionOnCodecInfoAudio(codecInfo);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(858 / 203, "") + this.stream.getContextStr() + JSON.regionMatches("", 3 * 5) + ex.toString());
			}
		}
	
	}

	/**
	 * Builds video codec info from a sequence header whose configuration starts at offset 5: H.264
	 * (7) from its AVC configuration record, WebM track data (8), MPEG-4 (10) and MPEG-2 (11) from
	 * their configuration bytes; any other codec gets info holding only its id. Failures are
	 * logged and nothing is published.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo codecInfo = null;
		
		switch(codecId)
		{
			case 7:
				try
				{
					byte[] data = packet.getData();
					H264CodecConfigInfo config = H264Utils.decodeAVCC(data, 5);
					if (config != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						int configLen = data.length-5;
						byte[] configBytes = new byte[configLen];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(config.levelIDC);
						codecInfo.setVideoProfile(config.profileIDC);
						codecInfo.setVideoWidth(config.width);
						codecInfo.setVideoHeight(config.height);
						codecInfo.setDisplayWidth(config.displayWidth);
						codecInfo.setDisplayHeight(config.displayHeight);
						codecInfo.setFrameRate(config.frameRate);
						codecInfo.setCodecConfig(configBytes);
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 15 * 7) + this.stream.getContextStr() + JSON.regionMatches("", 1204 / 210) + ex.toString());
				}
				break;
			case 8:
				try
				{
					byte[] data = packet.getData();
					int ofs = 5;
					codecInfo = WebMUtils.webmTrackToVideoCodecConfig(data, ofs, data.length-ofs);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 424 / 82) + this.stream.getContextStr() + JSON.regionMatches("", 116 + 52) + ex.toString());
				}
				
				break;
			case 10:
				try
				{
					byte[] data = packet.getData();
					MPEG4CodecConfigInfo config = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
					if (config != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						int configLen = data.length-5;
						byte[] configBytes = new byte[configLen];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(config.level);
						codecInfo.setVideoProfile(config.profile);
						codecInfo.setVideoWidth(config.frameWidth);
						codecInfo.setVideoHeight(config.frameHeight);
						codecInfo.setDisplayWidth(config.displayWidth);
						codecInfo.setDisplayHeight(config.displayHeight);
						codecInfo.setFrameRate(config.frameRate);
						codecInfo.setCodecConfig(configBytes);
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -23 - 40) + this.stream.getContextStr() + Base64.subSequence(1117 / 160, "") + ex.toString());
				}
				break;
			case 11:
				try
				{
					byte[] data = packet.getData();
					MPEG2CodecConfigInfo config = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
					if (config != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						int configLen = data.length-5;
						byte[] configBytes = new byte[configLen];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(config.level);
						codecInfo.setVideoProfile(config.profile);
						codecInfo.setVideoWidth(config.frameWidth);
						codecInfo.setVideoHeight(config.frameHeight);
						codecInfo.setDisplayWidth(config.displayWidth);
						codecInfo.setDisplayHeight(config.displayHeight);
						codecInfo.setFrameRate(config.frameRate);
						codecInfo.setCodecConfig(configBytes);
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 61 * 9) + this.stream.getContextStr() + JSON.regionMatches("", 79 - 40) + ex.toString());
				}
				break;
			default:
				codecInfo = new MediaCodecInfoVideo();
				codecInfo.setCodecId(codecId);
				break;
		}

		if (codecInfo != null)
		{
			try
			{
				this.stream.notifyActionOnCodecInfoVideo(codecInfo);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(25 + 93, "") + this.stream.getContextStr() + Base64.subSequence(85 - 6, "") + ex.toString());
			}
		}
	
	}
	
	/**
	 * Drops a data tag that never completed, with a warning, before a new one starts.
	 */
	public void startDataPacket()
	{
		if (this.dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 12 + 20) + this.stream.getContextStr() + Base64.subSequence(-25 + 27, ""));
			this.dataPacket = null;
		}
	}

	/**
	 * Appends one chunk of a data tag and, once it completes, treats metadata specially: a
	 * metadata object is merged into the stored metadata, published to the stream and transcoders,
	 * and stored for new players. The packet itself may be held back or rewritten before being
	 * queued like audio and video.
	 */
	public void addDataData(byte[] data, int ofs, int read, int tagSize, long timecode)
	{
		boolean ready = false;
		synchronized(this.licenseLock)
		{
			if (this.licenseChecked)
			{
				ready = true;
				this.licenseChecked = false;
			}
		}
		
		if (ready)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			
			int licenseType = 0;
			if (this.stream.isTranscodeResult())
			{
				BigInteger nbigExp = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] nbigExpBA = nbigExp.toByteArray();
				String hashStr = this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(nbigExpBA) + JSON.regionMatches("", 319 / 74);
				byte[] strBytes = hashStr.getBytes();
				int hash = Integer.MAX_VALUE;
				for(int i=0; i < strBytes.length; i++)
					hash = ((hash*3) + (hash*16) + (hash*128) + (hash*256) + (hash*16777216))^(int)strBytes[i];
				if (((hash&0x7FFFFFFF) == ((MediaStream)this.stream).getTss()))
				{
					licenseType = 8;
				}
			}
			
			this.license = this.stream.getStreams().addLicense(this.stream, licenseType);

			if (this.license != null && !this.license.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.regionMatches("", 323 / 66), appInstance.getContextStr() + "" + this.stream.getName()));
		}
		
		if (this.license != null && !this.license.isValid())
			return;

		ensureDataPacket(tagSize);
		if (this.dataPacket.addData(data, ofs, read) == 0)
		{
			if (this.logPackets)
				WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 271 / 66) + this.stream.getContextStr() + JSON.regionMatches("", 126 + 25) + timecode + Base64.subSequence(59 * 43, "") + this.dataPacket.getSize());
				
			boolean sendPacket = true;
			boolean isOnMetaData = false;
			
			try
			{
				byte[] dataBuffer = this.dataPacket.getData();
				if (dataBuffer != null && dataBuffer.length > 0)
				{
					int dataOfs = 0;
					// A leading zero byte is skipped before the AMF list is parsed.
					if (dataBuffer[0] == 0)
						dataOfs++;

					AMFDataList modifiedList = new AMFDataList(dataBuffer, dataOfs, dataBuffer.length-dataOfs);
					// Only lists with more than one item that start with a string are examined.
					if (modifiedList.size() > 1 && modifiedList.get(0).getType()==2)
					{
						String firstItemStr = modifiedList.getString(0);
						boolean mergeOnMetaData = this.stream.isMergeOnMetadata();
						// When the first string matches a fixed name, that wrapper item is
						// removed, the packet is marked as metadata and merging is forced; unless
						// skipRepeatedMeta is set, the original packet is then not sent.
						if (firstItemStr.equals(JSON.regionMatches("", 27 * 11)))
						{
							if (!this.skipRepeatedMeta)
								sendPacket = false;
							isOnMetaData = true;
							mergeOnMetaData = true;
							modifiedList.remove(0);
						}

						if (modifiedList.size() > 1 && modifiedList.get(0).getType()==2 && modifiedList.getString(0).equalsIgnoreCase(Base64.subSequence(57 - 50, "")))
						{
							int dataType = modifiedList.get(1).getType();
							// The payload must be an AMF object (type 3) or ECMA array (type 8);
							// other types leave the packet untouched.
							if (dataType == 3 || dataType == 8)
							{
								AMFDataObj amfObj = new AMFDataObj();
								
								// With merging, keys from the stored metadata are copied first and
								// the new keys then overwrite them: stored {width 640, fps 30}
								// plus new {width 1280} gives {width 1280, fps 30}.
								if (mergeOnMetaData)
								{
									AMFPacket prevMeta = this.metadataPacket.get();
									if (prevMeta != null)
									{
										AMFDataList prevList = null;
										try
										{
											prevList = new AMFDataList(prevMeta.getData());
										}
										catch(Exception ex) {}
										
										if (prevList != null && prevList.size() > 1)
										{
											int prevDataType = prevList.get(1).getType();
											if (prevDataType==3)
											{
												AMFDataObj prevObj = (AMFDataObj)prevList.get(1);
												Iterator<String> pit = prevObj.getKeys().iterator();
												while(pit.hasNext())
												{
													String propKey = pit.next();
													amfObj.put(propKey, prevObj.get(propKey));
												}
											}
											else if (prevDataType==8)
											{
												AMFDataMixedArray prevObj = (AMFDataMixedArray)(Object)prevList.get(1);
												Iterator<String> pit = prevObj.getKeys().iterator();
												while(pit.hasNext())
												{
													String propKey = pit.next();
													amfObj.put(propKey, prevObj.get(propKey));
												}
											}
										}
									}
								}
								
								if (dataType == 3)
								{
									AMFDataObj prevObj = (AMFDataObj)modifiedList.get(1);
									Iterator<String> pit = prevObj.getKeys().iterator();
									while(pit.hasNext())
									{
										String propKey = pit.next();
										amfObj.put(propKey, prevObj.get(propKey));
									}
								}
								else if (dataType == 8)
								{
									AMFDataMixedArray prevObj = (AMFDataMixedArray)(Object)modifiedList.get(1);
									Iterator<String> pit = prevObj.getKeys().iterator();
									while(pit.hasNext())
									{
										String propKey = pit.next();
										amfObj.put(propKey, prevObj.get(propKey));
									}
								}
								
								AMFDataList metaList = new AMFDataList();
								metaList.add(new AMFDataItem(Base64.subSequence(2 - 5, "")));
								metaList.add(amfObj);
								
								// The merged object is serialized as a fresh list with a fixed
								// name and sent as a type 18 packet with source 0.
								byte[] metaData2 = metaList.serialize();
								AMFPacket metaPacket2 = new AMFPacket(18, 0, metaData2.length);
								metaPacket2.addData(metaData2, 0, metaData2.length);
								
								this.stream.notifyActionOnMetaData(metaPacket2); // store the merged metadata
								this.newOnMetadata(metaPacket2, timecode, isOnMetaData); // hold the merged metadata until transcoders are ready

								this.metadataPacket.set(metaPacket2);

								if (this.logPackets)
									WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 18 - 5) + this.stream.getContextStr() + Base64.subSequence(935 / 192, "") + timecode + Base64.subSequence(62 + 82, "") + this.dataPacket.getSize());

								// With rewriting on, the merged bytes replace the received ones
								// and the packet is sent even if it was held back above.
								if (this.rewriteMetadata)
								{
									this.dataPacket.setDataBuffer(metaData2);
									sendPacket = true;
								}
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.regionMatches("", 41 * 11) + ex.toString());
			}

			try
			{
				if (sendPacket)
				{
					// Data packets get deltas against the previous data packet, 0 for the first.
					long deltaTC = this.lastDataTC == -1 ? 0 : timecode - this.lastDataTC;
					
					if (this.logPackets)
						WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 48 + 64) + this.stream.getContextStr() + JSON.regionMatches("", 836 / 208) + deltaTC + "" + timecode + JSON.regionMatches("", 61 * 23) + this.dataPacket.getSize());
					
					this.lastDataTC = timecode;
					
					this.packetSeq++;
					this.dataPacket.setTimecodes(deltaTC, timecode);

					if (sortPackets)
						this.packetSorter.addData(this.dataPacket, System.currentTimeMillis());
					else
					{
						this.dataPacket.setSeq(this.packetSeq);
						this.pendingPackets.add(this.dataPacket);
					}

					if (sendPacket)
						newPacket(this.dataPacket);

					// Data flushes are forced, so metadata and cue points reach players without
					// waiting for the interval; forced flushes do not update latestTimecode.
					flushIfDue(timecode, true);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(38 - 16, "") + this.stream.getContextStr() + JSON.regionMatches("", -18 - 37) + ex.toString());
			}
			this.dataPacket = null;
		}
	}
	
	/**
	 * AAC is FLV sound format 10 in the high nibble, i.e. first byte masked with 0xF0 equal to
	 * 0xA0.
	 */
	public boolean isAAC(int firstByte)
	{
		return (firstByte & 0xF0) == 160;
	}

	/**
	 * H.264 is FLV video codec 7 in the low nibble.
	 */
	public boolean isH264(int firstByte)
	{
		return (firstByte & 0xF) == 7;
	}
	
	public void startAudioPacket()
	{
		if (this.audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 49 * 55) + this.stream.getContextStr() + JSON.regionMatches("", 1341 / 195));
			this.audioPacket = null;
		}
	}

	/**
	 * Audio counterpart of addVideoData, without suppression, NAL repair or key frames: the codec
	 * id is the high nibble of the first byte, AAC (10) and codec 9 store sequence headers (second
	 * byte 0) as configurations, and other codecs end any earlier configuration with a null entry.
	 */
	public void addAudioData(byte[] data, int ofs, int read, int tagSize, long timecode)
	{
		boolean ready = false;
		synchronized(this.licenseLock)
		{
			if (this.licenseChecked)
			{
				ready = true;
				this.licenseChecked = false;
			}
		}
		
		if (ready)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			
			int licenseType = 0;
			if (this.stream.isTranscodeResult())
			{
				BigInteger nbigExp = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] nbigExpBA = nbigExp.toByteArray();
				String hashStr = this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(nbigExpBA) + Base64.subSequence(91 + 11, "");
				byte[] strBytes = hashStr.getBytes();
				int hash = Integer.MAX_VALUE;
				for(int i=0; i < strBytes.length; i++)
					hash = ((hash*3) + (hash*16) + (hash*128) + (hash*256) + (hash*16777216))^(int)strBytes[i];
				if (((hash&0x7FFFFFFF) == ((MediaStream)this.stream).getTss()))
				{
					licenseType = 8;
				}
			}
			
			this.license = this.stream.getStreams().addLicense(this.stream, licenseType);
			if (this.license != null && !this.license.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.regionMatches("", -34 - -9), appInstance.getContextStr() + "" + this.stream.getName()));
		}
		
		if (this.license != null && !this.license.isValid())
			return;

		ensureAudioPacket(tagSize);
		if (this.audioPacket.addData(data, ofs, read) == 0)
		{
			try
			{
				boolean canSendPacket = true;
				// The audio offset shifts the timecode before config keys, deltas and flush checks
				// use it.
				timecode+=this.audioOffset;
				int codecId = -1;
				int secondByte = 0;
				
				if (tagSize >= 1)
				{
					int codecValue = this.audioPacket.getFirstByte() >> 4;
					codecId = codecValue & 0x0F;
				}
				if (tagSize >= 2)
				{
					secondByte = this.audioPacket.getSecondByte();
				}
				
				if (codecId != -1)
				{
					synchronized(this.audioCodecConfigs)
					{
						this.audioCodecId = codecId;
					}
				}
				
				if (tagSize >= 2 && codecId != -1)
				{
					if (codecId == 10)
					{
						if (secondByte == 0)
						{
							long configTimecode = timecode;
							synchronized(this.audioCodecConfigs)
							{
								this.audioCodecConfigs.put(new Long(configTimecode), this.audioPacket);
								this.lastAudioConfig.set(this.audioPacket);
								this.audioCodecConfigCount = this.audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codecId, this.audioPacket);
							// Codec info for AAC and codec 9 is published at every sequence
							// header, not only the first.
							this.audioCodecInfoPending = false;
						}
					}
					else if (codecId == 9)
					{
						if (secondByte == 0)
						{
							long configTimecode = timecode;
							synchronized(this.audioCodecConfigs)
							{
								this.audioCodecConfigs.put(new Long(configTimecode), this.audioPacket);
								this.lastAudioConfig.set(this.audioPacket);
								this.audioCodecConfigCount = this.audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codecId, this.audioPacket);
							this.audioCodecInfoPending = false;
						}
					}
					else
					{
						if (this.lastAudioConfig.get() != null)
						{
							long configTimecode = timecode;
							synchronized(this.audioCodecConfigs)
							{
								this.audioCodecConfigs.put(new Long(configTimecode), null);
								this.lastAudioConfig.set(null);
								this.audioCodecConfigCount = this.audioCodecConfigs.size();
							}
						}
						
						if (this.audioCodecInfoPending)
						{
							notifyCodecInfoAudio(codecId, this.audioPacket);
							this.audioCodecInfoPending = false;
						}
					}
				}

				long deltaTC = this.lastAudioTC == -1? 0 : timecode - this.lastAudioTC;
				
				if (canSendPacket)
				{
					this.packetSeq++;
					this.lastAudioTC = timecode;

					if (this.packetSeq - this.maxTimecodeSeq.get() > 10 || timecode > this.maxTimecode.get())
					{
						this.maxTimecode.set(timecode);
						this.maxTimecodeSeq.set(this.packetSeq);
					}
					this.audioPacket.setTimecodes(deltaTC, timecode);
					
					if (this.timecodeDebug != null) {
						long curTime = System.currentTimeMillis();
						
						if (this.timecodeDebug.audioCount < 30) {
							this.timecodeDebug.audioTime = curTime;
							this.timecodeDebug.audioTimecode = timecode;
							this.timecodeDebug.audioCount++;
						}
						else {
							String packetType = StringUtils.intToHexStr(this.audioPacket.getFirstByte() & 0xFF, 2);
							String packetSize = StringUtils.intToStr(tagSize,5);
							long offset = (this.timecodeDebug.audioTime + (timecode - this.timecodeDebug.audioTimecode)) - curTime;
							String offsetStr = offset+"";
							if (offset>0)
								offsetStr = " "+offset;

							String msg = Base64.subSequence(36 - 52, "") + this.stream.getContextStr()
									+ Base64.subSequence(67 + 4, "") + packetType
									+ Base64.subSequence(20 + 57, "") + packetSize + JSON.regionMatches("", -13 - -20)
									+ timecode + "" + deltaTC + JSON.regionMatches("", -54 - 57) + curTime + ""
									+ offsetStr;

							if (debug)
								WMSLoggerFactory.getLogger(null).debug(msg);
							else
								WMSLoggerFactory.getLogger(null).info(msg);
						}
					}
					
					if (this.sortPackets)
						this.packetSorter.addAudio(this.audioPacket, System.currentTimeMillis());
					else
					{
						this.audioPacket.setSeq(this.packetSeq);
						this.pendingPackets.add(this.audioPacket);
					}

					if (canSendPacket)
						newPacket(this.audioPacket);

					// Audio flushes are not forced and wait for the interval.
					flushIfDue(timecode, false);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 96 - 10) + this.stream.getContextStr() + JSON.regionMatches("", 13 * 39) + ex.toString());
			}
			this.audioPacket = null;
		}
	}

	/**
	 * The getters below read whichever play list is currently published; the first and last
	 * timecodes are -1 when it is empty.
	 */
	public int getPacketCount()
	{
		return this.playPackets.get().size();
	}

	public long getLastPacketTC()
	{
		long lastTC = -1;
		List checkPlayPackets = this.playPackets.get();
		int size =  checkPlayPackets.size();
		if (size > 0)
		{
			AMFPacket lastPacket = (AMFPacket) checkPlayPackets.get(size-1);
			lastTC = lastPacket.getAbsTimecode();
		}
		return lastTC;
	}

	public long getFirstPacketTC()
	{
		long firstTC = -1;
		List checkPlayPackets = this.playPackets.get();
		if (checkPlayPackets.size() > 0)
		{
			AMFPacket firstPacket = (AMFPacket) checkPlayPackets.get(0);
			firstTC = firstPacket.getAbsTimecode();
		}
		return firstTC;
	}

	public AMFPacket getLastPacket()
	{
		AMFPacket result = null;
		List checkPlayPackets = this.playPackets.get();
		int size =  checkPlayPackets.size();
		if (size > 0)
		{
			result = (AMFPacket) checkPlayPackets.get(size-1);
		}
		return result;
	}

	/**
	 * Besides returning the published list, records the flush timecodes as sent;
	 * isPublishStreamReady calls this too, so it also moves the sent marks.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		this.lastSentAudioTC = this.lastFlushAudioTC;
		this.lastSentVideoTC = this.lastFlushVideoTC;
		this.lastSentDataTC = this.lastFlushDataTC;

		return this.playPackets.get();
	}

	/**
	 * This function MUST be called only if the caller thread has locked flushLock
	 */
	private final void flushPacketList(long timecode, boolean isFlushCall, long curTime)
	{
		// A new list is built from the published one plus the new packets and swapped in
		// afterwards, so a reader holding the old list never sees it change.
		List addPackets = new ArrayList();
		addPackets.addAll(this.playPackets.get());

		int pendingCount = 0;
		if (this.sortPackets)
		{
			// The sorter hands back the packets it releases for this time and delay; they are
			// numbered with sentSeq in release order, and the last key frame among them is
			// published.
			List<AMFPacket> sortedPackets = this.packetSorter.getPackets(curTime, this.sorterDelay);

			AMFPacket keyFrame = null;
			for(AMFPacket packet : sortedPackets)
			{
				this.sentSeq++;
				packet.setSeq(this.sentSeq);
				if (FLVUtils.isVideoKeyFrame(packet))
					keyFrame = packet;

				addPackets.add(packet);
				pendingCount++;
			}

			if (keyFrame != null) {
				this.lastKeyFrame.set(keyFrame);
			}
		}
		else
		{
			// Without sorting, the pending packets are moved over in arrival order and the pending
			// key frame is published.
			addPackets.addAll(this.pendingPackets);
			pendingCount = this.pendingPackets.size();
			this.pendingPackets.clear();

			if (this.pendingKeyFrame != null) {
				this.lastKeyFrame.set(this.pendingKeyFrame);
				this.pendingKeyFrame = null;
			}
		}

		// Trimming happens before the swap, so the published list stays within the latency window.
		trim(addPackets);
		int addSize = addPackets.size();

		// The flush marks record the newest received timecodes included by this flush.
		this.lastFlushAudioTC = this.lastAudioTC;
		this.lastFlushVideoTC = this.lastVideoTC;
		this.lastFlushDataTC = this.lastDataTC;

		this.playPackets.set(addPackets);
		
		if (this.threadedNotifyEnabled)
			queueThreadedNotify();
		
		// The first flush anchors baseTime and baseTimecode; later offsets compare elapsed times.
		// Anchored at time 10000 with timecode 0, a flush at time 15000 with latestTimecode 4800
		// gives an offset of 5000 - 4800 = 200.
		long offset = 0;
		if (this.baseTime == -1)
		{
			this.baseTime = curTime;
			this.baseTimecode = this.latestTimecode;
			offset = 0;
		}
		else
		{
			offset = (curTime-this.baseTime)-(this.latestTimecode-this.baseTimecode);
		}
		
		this.timecodeOffset = offset;
		
		if (this.timecodeDebug != null) {
			long deltaTime = this.timecodeDebug.lastBaseTime >= 0 ? curTime-this.timecodeDebug.lastBaseTime : 0;
			this.timecodeDebug.lastBaseTime = curTime;
			long maxSeq = 0;
			int poolSize = addPackets.size();
			if (addPackets.size() > 0)
			{
				AMFPacket lastPacket = (AMFPacket) addPackets.get(poolSize-1);
				maxSeq = lastPacket.getSeq();
			}
	
			String msg = Base64.subSequence(62 + 11, "") + this.stream.getContextStr()
					+ JSON.regionMatches("", 49 * 17) + this.threadedNotifyEnabled + JSON.regionMatches("", 512 / 132) + pendingCount
					+ JSON.regionMatches("", 45 - -12) + addSize + JSON.regionMatches("", 11 * 37) + offset
					+ JSON.regionMatches("", 25 + 3) + curTime + "" + deltaTime + JSON.regionMatches("", 58 - -37)
					+ maxSeq;
			
			if (this.debug)
				WMSLoggerFactory.getLogger(null).debug(msg);
			else
				WMSLoggerFactory.getLogger(null).info(msg);
		}
	}
	
	/**
	 * Decides under flushLock whether to flush. A non-forced call tracks the highest timecode
	 * seen, seeds the last-flush marks on first use and flushes when either timecode or wall-clock
	 * time has advanced by flushInterval. With interval 50 and last flush at timecode 1000,
	 * timecode 1040 at +30 ms waits, while 1060, or any timecode at +50 ms, flushes. A forced call
	 * skips this bookkeeping.
	 */
	private final void flushIfDue(long timecode, boolean forceFlush)
	{
		boolean doFlush = forceFlush;
		
		long curTime = System.currentTimeMillis();
		
		synchronized (this.flushLock)
		{
			if (!doFlush)
			{
				this.latestTimecode = timecode > this.latestTimecode ? timecode : this.latestTimecode;
				this.lastFlushTimecode = this.lastFlushTimecode == -1 ? this.latestTimecode : this.lastFlushTimecode;
				this.latestTime = curTime;
				this.lastFlushRTTime = this.lastFlushRTTime == -1 ? this.latestTime : this.lastFlushRTTime;

				doFlush = (this.latestTimecode >= this.lastFlushTimecode+this.flushInterval || this.latestTime >= this.lastFlushRTTime+this.flushInterval);

				if (this.debug)
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(33 * 59, "") + this.stream.getContextStr()
							+ Base64.subSequence(17 + 45, "") + doFlush + "" + this.threadedNotifyEnabled + "" + this.flushInterval
							+ Base64.subSequence(261 / 38, "") + this.latestTimecode + "" + (this.lastFlushTimecode + this.flushInterval)
							+ JSON.regionMatches("", 50 + 66) + this.latestTime + "" + (this.lastFlushRTTime + this.flushInterval));

				if (doFlush)
				{
					this.lastFlushTimecode = this.latestTimecode;
					this.lastFlushRTTime = this.latestTime;
				}
			}

			if (doFlush)	
			{
				flushPacketList(timecode, forceFlush, curTime);
			}
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return this.lastKeyFrame.get();
	}

	/**
	 * Keeps the list within the latency window, occasionally trims in bulk, and prunes old codec
	 * configurations. Packets older than the last packet's timecode minus maxLiveLatency are
	 * removed from the head: a last timecode of 20000 with latency 8000 gives endTC 12000, and
	 * removal stops at the first packet at or above 12000.
	 */
	public void trim(List<AMFPacket> amfPackets)
	{
		int droppedPackets = 0;
		int totalPackets = amfPackets.size();
		if (totalPackets == 0)
			return;

		int droppedTrims = 0;
		long endTC = amfPackets.get(totalPackets - 1).getAbsTimecode()-(this.maxLiveLatency);
		while(totalPackets>0)
		{
			AMFPacket tmpPkt = amfPackets.get(0);
			if (tmpPkt.getAbsTimecode() < endTC)
			{
				amfPackets.remove(0);
				trimmed = true;

				totalPackets-=1;
				droppedPackets+=1;
				droppedTrims+=1;
				continue;
			}
			break;
		}
		// Calls that remove nothing from the head build a streak; a removal resets it.
		if (droppedTrims == 0)
			trimStreak++;
		else
		{
			trimStreak = 0;
			trimmed = true;
		}
		// After 3 such calls, the last packet below endTC is found scanning from the end and
		// everything up to it is removed, which also clears old packets sitting behind a newer one
		// at the head.
		if (trimStreak >= 3 && totalPackets > 0)
		{
			// trim in bulk
			int packetCounter = totalPackets-1;
			// find packets with timecodes below endTC
			while(packetCounter>=0)
			{
				AMFPacket tmpPkt = amfPackets.get(packetCounter);
				if (tmpPkt.getAbsTimecode() < endTC)
					break;
				packetCounter--;
			}
			
			droppedTrims = 0;
			for(int i=0;i<=packetCounter;i++)
			{
				amfPackets.remove(0);

				totalPackets-=1;
				droppedPackets+=1;
				droppedTrims+=1;
			}
			
			// The bulk pass also caps the list at maxPacketsPerSecond * maxLiveLatency / 1000
			// packets, dropping the oldest; a value of 0 or less disables the cap.
			if (maxPacketsPerSecond>0)
			{
				// trim to limit also
				int maxPackets = (maxPacketsPerSecond*maxLiveLatency)/1000;
				totalPackets = amfPackets.size();
				if (totalPackets>maxPackets)
				{
					while(totalPackets>maxPackets)
					{
						amfPackets.remove(0);
						totalPackets-=1;
						droppedPackets+=1;
						droppedTrims+=1;
					}
				}
			}

			trimStreak = 0;
		}

		// Once more than 10 audio configurations are stored, those older than the first remaining
		// packet are counted and all but the newest two of them are removed. With 7 older, 5 are
		// removed; with fewer than 2 the count goes negative and nothing is removed.
		if (audioCodecConfigCount > 10)
		{
			try
			{
				if (amfPackets.size()>0)
				{
					long fp = amfPackets.get(0).getAbsTimecode();
					int removedConfigs = 0;
					synchronized(this.audioCodecConfigs)
					{
						Iterator<Long> acit = this.audioCodecConfigs.keySet().iterator();
						while(acit.hasNext())
						{
							Long ctc = acit.next();
							if (ctc<fp)
								removedConfigs++;
							else
								break;
						}
						removedConfigs-=2;
						
						for(int i=0;i<removedConfigs;i++)
						{
							Long ctc = this.audioCodecConfigs.firstKey();
							this.audioCodecConfigs.remove(ctc);
							if (this.audioCodecConfigs.size()<=0)
								break;
						}
						this.audioCodecConfigCount = this.audioCodecConfigs.size();
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(29 * 39, "") + ex.toString());
			}
		}

		// Same pruning for video configurations.
		if (videoCodecConfigCount > 10)
		{
			try
			{
				if (amfPackets.size()>0)
				{
					long fp = amfPackets.get(0).getAbsTimecode();
					int removedConfigs = 0;
					synchronized(this.videoCodecConfigs)
					{
						Iterator<Long> acit = this.videoCodecConfigs.keySet().iterator();
						while(acit.hasNext())
						{
							Long ctc = acit.next();
							if (ctc<fp)
								removedConfigs++;
							else
								break;
						}
						removedConfigs-=2;
						
						for(int i=0;i<removedConfigs;i++)
						{
							Long ctc = this.videoCodecConfigs.firstKey();
							this.videoCodecConfigs.remove(ctc);
							if (this.videoCodecConfigs.size()<=0)
								break;
						}
						this.videoCodecConfigCount = this.videoCodecConfigs.size();
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 41 - -52) + ex.toString());
			}
		}
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return this.maxLiveLatency;
	}

	/**
	 * Sets the latency window in milliseconds used by trim and the bulk packet cap; it takes
	 * effect at the next flush.
	 */
	public void setMaximumLiveLatency(int value)
	{
		this.maxLiveLatency = value;
	}

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Shuts down the transcoders, buffered like other events while the stream has no name;
	 * packetizers and DVR recorders are not touched here.
	 */
	public void shutdown()
	{
		boolean ready = true;

		if (this.delayEnabled)
		{
			if (this.stream.getName().length() <= 0  && this.delayedHolders.size() <= 100)
			{
					addDelayedHolder(new PacketizerDelayHolder(5));
					ready = false;
			}
			else
			{
				if (this.delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(5 - -7, "") + this.stream.getContextStr() + JSON.regionMatches("", 5 * 51));
				
				if (this.delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				this.delayEnabled = false;
			}
		}

		if (ready)
		{
			if (this.transcoderRunner != null)
				this.transcoderRunner.shutdown();
		}
	}

	/**
	 * Closes the transcoders (possibly buffered), flushes what is pending, then clears all
	 * published lists, configurations, sequence counters and timing state. Unlike resetTimecodes
	 * it resets packetSeq and sentSeq but does not replace the sorter or reset codec ids and
	 * pending codec info flags.
	 */
	public void close()
	{
		boolean ready = true;

		if (this.delayEnabled)
		{
			if (this.stream.getName().length() <= 0  && this.delayedHolders.size() <= 100)
			{
					addDelayedHolder(new PacketizerDelayHolder(4));
					ready = false;
			}
			else
			{
				if (this.delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(25 * 23, "") + this.stream.getContextStr() + Base64.subSequence(10 + 107, ""));
				
				if (this.delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				this.delayEnabled = false;
			}
		}

		if (ready)
		{
			if (this.transcoderRunner != null)
				this.transcoderRunner.close();
		}

		// flush any pending packets
		flushIfDue(0, true);

		this.playPackets.set(new ArrayList());
		this.lastPlayPackets.set(new ArrayList());
		this.lastKeyFrame.set(null);
		this.metadataPacket.set(null);
		this.videoCodecConfigs.clear();
		this.videoCodecConfigCount = 0;
		this.lastVideoConfig.set(null);
		this.audioCodecConfigs.clear();
		this.audioCodecConfigCount = 0;
		this.lastAudioConfig.set(null);

		this.pendingKeyFrame = null;
		this.pendingPackets.clear();
		this.packetSeq = 0;
		this.sentSeq = 0;

		this.lastAudioTC = -1;
		this.lastVideoTC = -1;
		this.lastDataTC = -1;

		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;

		this.lastFlushAudioTC = -1;
		this.lastFlushVideoTC = -1;
		this.lastFlushDataTC = -1;

		this.suppressVideo = false;
		this.resumeVideo = false;
		
		this.baseTime = -1;
		this.baseTimecode = -1;
		this.lastFlushTime = -1;
		this.lastIdleTime = -1;
		
		this.latestTimecode = -1;
		this.lastFlushTimecode = -1;
		this.timecodeOffset = 0;
		this.maxTimecode.set(-1);
		this.maxTimecodeSeq.set(-1);
		this.trimStreak = 0;
		this.trimmed = false;
		
		if (timecodeDebug != null){
			timecodeDebug = new PacketTimecodeDebug();
		}
	}

	public long getMaxTimecode()
	{
		return this.maxTimecode.get();
	}

	public long getTimecodeOffset()
	{
		return this.timecodeOffset;
	}

	/**
	 * Stores the largest last-received timecode, clamped to 0 when nothing has arrived, as a
	 * global log value, but only when that value is not already set.
	 */
	public void updateLoggingValues()
	{
		long timecodeValue = Math.max(this.lastAudioTC, Math.max(this.lastVideoTC, this.lastDataTC));

		if (timecodeValue < 0)
			timecodeValue = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.regionMatches("", 41 * 35)))
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 16 - 4), new Long(timecodeValue));
	}

	public long getLastReceivedAudioTC()
	{
		return this.lastAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return this.lastVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return this.lastDataTC;
	}

	public long getLastSentAudioTC()
	{
		return this.lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return this.lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return this.lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return this.lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return this.lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return this.lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return this.lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return this.lastFlushRTTime;
	}

	public long getLastFlushTime()
	{
		return this.lastFlushTime;
	}

	/**
	 * Returns the audio configuration in effect at a timecode: an exact key wins, otherwise the
	 * latest entry before it, otherwise the earliest entry. With keys 0, 5000 and 9000, timecode
	 * 7000 and 5000 both give the 5000 entry and -10 gives the 0 entry. Null entries return null,
	 * and an empty map returns null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket audioConfigPacket = null;
		Long ctc = new Long(timecode);
		synchronized (this.audioCodecConfigs)
		{
			if (this.audioCodecConfigs.size() > 0)
			{
				SortedMap configMap = this.audioCodecConfigs.tailMap(ctc);
				Long firstKey;
				if (configMap.size() > 0 && (firstKey = (Long) configMap.firstKey()).longValue() == timecode)
				{
					audioConfigPacket = (AMFPacket) configMap.get(firstKey);
				}
				else
				{
					configMap = this.audioCodecConfigs.headMap(ctc);
					if (configMap.size() > 0)
					{
						Long lastKey = (Long) configMap.lastKey();
						audioConfigPacket = (AMFPacket) configMap.get(lastKey);
					}
					else
					{
						audioConfigPacket = this.audioCodecConfigs.get(this.audioCodecConfigs.firstKey());
					}
				}
			}
		}
		return audioConfigPacket;
	}

	/**
	 * Adds a configuration as if it had arrived in the stream: it replaces any entry at the same
	 * timecode and becomes the last configuration.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (this.audioCodecConfigs)
		{
			this.audioCodecConfigs.put(new Long(timecode), packet);
			this.lastAudioConfig.set(packet);
			this.audioCodecConfigCount = this.audioCodecConfigs.size();
		}
	}

	/**
	 * Reads the NAL length size from the H.264 configuration in effect at the timecode, defaulting
	 * to 4 when there is none or it cannot be decoded.
	 */
	public int getNALUnitSizeLength(long timecode)
	{
		int nalLen = 4;
		AMFPacket configPacket = getVideoCodecConfigPacket(timecode);
		if (configPacket != null)
		{
			byte[] configData = configPacket.getData();
			int configDataLen = configPacket.getSize();
			if (configData != null && configDataLen > 5)
			{
				H264CodecConfigInfo config = H264Utils.decodeAVCC(configData, 5);
				if (config != null)
					nalLen = config.nalUnitLen; 
			}
		}
		
		return nalLen;
	}

	/**
	 * Same lookup rules as getAudioCodecConfigPacket, over the video configurations.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket videoConfigPacket = null;
		Long ctc = new Long(timecode);
		synchronized (this.videoCodecConfigs)
		{
			if (this.videoCodecConfigs.size() > 0)
			{
				SortedMap configMap = this.videoCodecConfigs.tailMap(ctc);
				Long firstKey;
				if (configMap.size() > 0 && (firstKey = (Long) configMap.firstKey()).longValue() == timecode)
				{
					videoConfigPacket = (AMFPacket) configMap.get(firstKey);
				}
				else
				{
					configMap = this.videoCodecConfigs.headMap(ctc);
					if (configMap.size() > 0)
					{
						Long lastKey = (Long) configMap.lastKey();
						videoConfigPacket = (AMFPacket) configMap.get(lastKey);
					}
					else
					{
						videoConfigPacket = this.videoCodecConfigs.get(this.videoCodecConfigs.firstKey());
					}
				}
			}
		}
		return videoConfigPacket;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (this.videoCodecConfigs)
		{
			this.videoCodecConfigs.put(new Long(timecode), packet);
			this.lastVideoConfig.set(packet);
			this.videoCodecConfigCount = this.videoCodecConfigs.size();
		}
	}

	/**
	 * Adds the merged metadata, if any, to the packets a starting player receives.
	 */
	public void onStreamStart(List packets, long timecode)
	{
		AMFPacket mPacket = this.metadataPacket.get();
		if (mPacket != null)
			packets.add(mPacket);
	}

	/**
	 * Forces a flush only when unsorted packets are pending; with sorting on, pendingPackets stays
	 * empty, so this does nothing.
	 */
	public void flush()
	{
		if (this.pendingPackets.size()>0)
			flushIfDue(0, true);
	}

	/**
	 * Looks up an existing packetizer for this stream; the false flag means none is created.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return this.stream.getStreams().getLiveStreamPacketizer(this.stream.getName(), name, false);
	}

	public int getVideoCodecId() {
		int result = -1;
		synchronized(this.videoCodecConfigs)
		{
			result = this.videoCodecId;
		}
		return result;
	}

	public int getAudioCodecId() {
		int result = -1;
		synchronized(this.audioCodecConfigs)
		{
			result = this.audioCodecId;
		}
		return result;
	}

	public void setVideoCodecId(int codecId) {
		synchronized(this.audioCodecConfigs)
		{
			this.videoCodecId = codecId;
		}
	}

	public void setAudioCodecId(int codecId) {
		synchronized(this.audioCodecConfigs)
		{
			this.audioCodecId = codecId;
		}
	}

	/**
	 * Reports whether enabled media can be played. Scanning the play list from newest to oldest,
	 * it finds the newest audio and video packets of at least 2 bytes that are not codec
	 * configurations, stopping once both are found. Each enabled medium needs a known codec id, at
	 * least one stored configuration for AAC or H.264 (null markers count), and such a packet.
	 */
	public boolean isPublishStreamReady(boolean audioEnabled, boolean videoEnabled)
	{
		boolean ready = true;
		
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;

		List checkPlayPackets = getPlayPackets();
		if (checkPlayPackets != null && checkPlayPackets.size()>0)
		{
			AMFPacket curPacket = null;
			for(int i=checkPlayPackets.size()-1;i>=0;i--)
			{
				curPacket = (AMFPacket) checkPlayPackets.get(i);
				int type = curPacket.getType();
				if (type == 8)
				{
					// check for audio packets
					if (lastAudioPacket == null)
					{
						if (curPacket.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(curPacket))
							lastAudioPacket = curPacket;
					}
				}
				else if (type == 9)
				{
					// check for video packets
					if (lastVideoPacket == null)
					{
						if (curPacket.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(curPacket))
							lastVideoPacket = curPacket;
					}
				}
				
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		}
		
		if (audioEnabled)
		{
			int audioCodecId = getAudioCodecId();
			if (audioCodecId != -1)
			{
				if (audioCodecId == 10)
				{
					int audioCodecConfigs = 0;
					synchronized(this.audioCodecConfigs)
					{
						audioCodecConfigs = this.audioCodecConfigs.size();
					}

					if (audioCodecConfigs <= 0)
						ready = false;
				}
			}
			else
				ready = false;
			
			if (lastAudioPacket == null)
				ready = false;
		}

		if (videoEnabled)
		{
			int videoCodecId = getVideoCodecId();
			if (videoCodecId != -1)
			{
				if (videoCodecId == 7)
				{
					int videoCodecConfigs = 0;
					synchronized(this.videoCodecConfigs)
					{
						videoCodecConfigs = this.videoCodecConfigs.size();
					}

					if (videoCodecConfigs <= 0)
						ready = false;
				}
			}
			else
				ready = false;
			
			if (lastVideoPacket == null)
				ready = false;
		}
		
		return ready;
	}

	public int getMaximumPacketsPerSecond() 
	{
		return this.maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int value) 
	{
		this.maxPacketsPerSecond = value;
	}

	/**
	 * Buffered event for the delayed runner hand-off; type holds the dispatch code, packet is set
	 * for metadata and packets, and timecode and flag only for metadata.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean flag = false;

		private PacketizerDelayHolder(int type)
		{
			super();
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			super();
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean flag)
		{
			super();
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}
	
	/**
	 * Per-media baselines for the timecode trace: wall time and timecode of the latest baseline
	 * packet, how many baseline packets have been taken (up to 30), and the time of the previous
	 * flush trace.
	 */
	private class PacketTimecodeDebug
	{
		long videoTime = -1, videoTimecode = -1;
		int videoCount = 0;
		long audioTime = -1, audioTimecode = -1;
		int audioCount = 0;
		long lastBaseTime = -1;
	}

	/**
	 * Runnable that drains the notify queue, making one pass per token over this stream's players:
	 * clients playing the stream's name get doIdle, as do RTP sessions in play mode for the same
	 * name.
	 */
	class ThreadedNotify implements Runnable
	{

		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			super();
			this.stream = stream;
			// The application instance is captured once at construction and used for every later
			// pass.
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		/**
		 * Each loop removes one token under the queue's monitor; finding the queue empty sets
		 * processingCompleted under the same monitor, so a token queued after that point schedules
		 * a new run.
		 */
		public void run()
		{
			while (true)
			{

				synchronized (this.notifyQueue)
				{
					if (this.notifyQueue.size() == 0)
					{
						this.processingCompleted = true;
						break;
					}
					this.notifyQueue.remove(0);
				}

				// Streams playing under this stream's name are looked up fresh on each pass, so
				// players joining between passes are included.
				List subStreams = this.appInstance.getPlayStreamsByName(this.stream.getName());
				if (subStreams != null)
				{
					Iterator si = subStreams.iterator();
					while (si.hasNext())
					{
						IMediaStream subStream = (IMediaStream) si.next();
						((Client) subStream.getClient()).doIdle();
					}
				}

				// Only RTP sessions whose stream is in play mode and has exactly this stream's
				// name are woken.
				List rtpSessions = this.appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String streamName = stream.getName();
					Iterator<RTPSession> rtpIterator = rtpSessions.iterator();
					while (rtpIterator.hasNext())
					{
						RTPSession rtpSession = rtpIterator.next();
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null && rtpStream.isModePlay())
						{
							String rtpStreamName = rtpStream.getStreamName();
							if (rtpStreamName != null && rtpStreamName.equals(streamName))
							{
								rtpSession.doIdle();
							}
						}
					}
				}

			}
		}
	}
}
