/*
 * Holds the state of one RTP/RTSP stream: its tracks, the server media stream it feeds or reads,
 * the UDP transport, the SDP and timing settings, and the repeater streams it holds. Resolving the
 * application instance through getAppInstance also loads the properties once. createStream then
 * obtains a clientless media stream and, for VOD, opens the media reader, which describe,
 * getRTPInfo and getDuration depend on, so for VOD createStream must run before describe. describe
 * builds the SDP and the tracks, and play or record both go through startPlayback; idle is called
 * repeatedly to enforce the session timeout and drive playback, and shutdown releases everything.
 * Most mutable state is guarded by streamLock, which is also handed to the RTP player; timeout
 * bookkeeping uses timeoutLock, and repeater streams synchronize on their name list.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * Section of the SDP an extra line is written into: the session level, the audio media
	 * section, or the video media section. The single MPEG-TS media section also takes the video
	 * lines.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * Direction of the stream. startPlayback fixes it on the first play or record call while it is
	 * still unknown, and createStream reads it to pick the stream type.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	
	/**
	 * How audio and video timing is aligned. isAVSyncNonSR groups the two methods that don't use
	 * RTCP sender reports, and startPlayback switches a stream with at most one track to the
	 * system clock on its first start.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";	
	
	/**
	 * Result of getRTPInfo: the RTP-Info text plus the sequence numbers of the sampled audio and
	 * video packets, where -1 means none was found. startPlayback passes only non-negative
	 * sequence numbers to the RTP player as targets.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
	}
	
	/**
	 * An extra SDP line queued by putRTSPSessionExtraLine. describe copies it into the section
	 * that mediaType selects.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int mediaType = SDPLOCATION_STREAM;
		
		public RTSPExtraLine(int mediaType, String text)
		{
			this.mediaType = mediaType;
			this.text = text;
		}
	}
	
	/**
	 * Tracks offered to the client, keyed by track id. describe and switchSetupToMPEGTS add to it,
	 * and shutdown empties it.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * A second track set, keyed the same way. getMetadataPacket describes these tracks instead of
	 * the client tracks whenever this map is not empty.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	private Map<String, String> trackIds = new HashMap<String, String>();

	/**
	 * Source of the virtual host. getVHost, and through it getAppInstance, return null until a
	 * session is set.
	 */
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for most of the mutable fields. createStream also gives it to the RTP player, so
	 * both serialize on one object.
	 */
	private Object streamLock = new Object();
	/**
	 * When set, audio and video are resynced on each RTCP sender report; the value comes from the
	 * stream context.
	 */
	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of the tracks that have already triggered a metadata packet; resetSentMetadataFlag
	 * clears it so each track sends again.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	private String streamType = null;
	
	private String host = null;
	private String outHost = null;
	
	private String appName = JSON.regionMatches("", 27 - 23);
	private String appInstanceName = Base64.subSequence(-52 - -27, "");
	private String streamName = Base64.subSequence(61 * 51, "");
	private String streamNameLogging = Base64.subSequence(3 * 57, "");
	private String streamExt = Base64.subSequence(77 + 101, "");
	private String streamQueryStr = "";
	
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.regionMatches("", 58 - 18);
	private String rtspConnectionAddressType = Base64.subSequence(27 * 19, "");	
	private String rtspOriginIpAddress = JSON.regionMatches("", -36 - 25);	
	private String rtspOriginAddressType = Base64.subSequence(285 / 43, "");

	private boolean rtspAlwaysUseSDPPorts = false;
	
	/**
	 * SDP origin session id and version, -1 until a caller sets them.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;

	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	/**
	 * Created lazily by getUDPTransport and then reused, whatever multicast flag later calls pass,
	 * until shutdown clears it.
	 */
	private IUDPTransport udpTransport = null;
	
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Longest wait for RTCP in milliseconds. createStream overwrites the default of 10 seconds
	 * with the application's value.
	 */
	private int maxRTCPWaitTime = 1000 * 10;
	
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;	
	private int mpegtsProgramID = -1;
	private boolean rtsp = false;
	private boolean rtspPull = false;
	
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;

	/**
	 * Wall-clock time at construction, used as the anchor for normalized NTP timecodes.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * Raw timecode seen on the first call to getNormalizedNTPTimecode; -1 means no call has been
	 * made yet.
	 */
	private long baseTimecode = -1;

	/**
	 * Besides holding names, this list is the monitor that lockRepeaterStreams and
	 * unlockRepeaterStreams share.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	/**
	 * Items acquired from the application's media caster stream map, held until
	 * unlockRepeaterStreams releases them.
	 */
	private List<MediaCasterStreamItem> repeaterStreams = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lockRepeaterStreams call, so any later call returns at once.
	 */
	private boolean repeaterStreamsLocked = false;
	private boolean propertiesInitialized = false;
	/**
	 * Milliseconds of stream elapsed time after which a live stream counts as ready for publishing
	 * even without packets; a value of 0 or less turns this off.
	 */
	private int streamReadyTimeout = 10000;

	private String metadataProviderPath = null;
	private boolean forceMPEGTSOut = false;
	/**
	 * Chosen on each describe call from the transport mode or forceMPEGTSOut. switchSetupToMPEGTS
	 * and transportFindBestMatch read it afterwards.
	 */
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	
	/**
	 * Which media isPublishStreamReady waits for. lockRepeaterStreams may override both flags from
	 * the media caster properties.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;
	
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspSessionExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	
	/**
	 * Next interleaved channel number; getAutoAllocateInterleavePorts hands these out in pairs.
	 */
	private int nextInterleavePort = 0;
	
	private boolean live = false;				// is stream live or VOD
	private IMediaReader mediaReader = null;	// media reader for VOD
	
	private boolean enableRTSPVOD = true;
	
	private int rtspSessionTimeout = 1000 * 90;

	private boolean rtpIgnoreProfileLevelId = false;
	private boolean rtpIgnoreSPropParameterSets = false;

	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * Raised by touch on activity. isTimeout compares it with timeoutTouchCount, the snapshot
	 * taken at lastTimeoutCheck, to tell whether anything happened since that check.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long timeoutTouchCount = -1;
	private long lastTimeoutCheck = -1;

	/**
	 * A stream counts as paused until startPlayback runs, and pause sets it again.
	 */
	private boolean paused = true;

	/**
	 * Set when a stream that has already started is asked to play with seeking; callers read and
	 * clear it through isResetPlayStream and setResetPlayStream.
	 */
	private boolean resetPlayStream = false;

	/**
	 * Set at the end of the first startPlayback. It gates the one-time media stream setup and the
	 * play-session registration.
	 */
	private boolean streamStarted = false; 

	/**
	 * VOD playback bookkeeping in milliseconds: the start timecode after a seek, the last
	 * timecode, and a play length that is set only when the requested end matches the file
	 * duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * Fixed outgoing destination. When it is set, play setup skips seeking and RTP-Info, idle
	 * doesn't drive the player, and describe takes its transport mode and multicast addresses from
	 * it.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.subSequence(61 * 45, "");
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;

	private boolean blockUDPOut = false;
	
	/**
	 * Per-stream overrides. initProperties applies them after the application settings, so they
	 * take precedence.
	 */
	private RTPStreamContext streamContext = null;
	
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Sets the back-reference before storing the track, so any lookup that finds the track sees it
	 * already attached to this stream. A track with the same id replaces the earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String id)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.remove(id);
		}
		return track;
	}

	/**
	 * Same as addTrack, but for the internal set that getMetadataPacket prefers.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrackInternal(String id)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTracks.remove(id);
		}
		return track;
	}
	
	/**
	 * Clears only the client tracks; internal tracks are left in place.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Forwards the byte count to the media stream, or drops it when no stream exists yet or it has
	 * been shut down.
	 */
	public void incrementMediaInBytes(long inc)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(inc);
		}
	}	
	
	/**
	 * Looks a track up by a loose name: it matches when the name ends with the track id
	 * (case-sensitive) or equals the id ignoring case. A request path ending in a track's id finds
	 * that track, and so does the bare id in other letter case. The first match in map iteration
	 * order wins.
	 */
	public RTPTrack sloppyGetTrack(String trackName)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack cur_track : tracks.values())
			{
				if (trackName.endsWith(cur_track.getTrackId()))
					track = cur_track;
				else if (trackName.equalsIgnoreCase(cur_track.getTrackId()))
					track = cur_track;
				
				if (track != null)
					break;
			}
		}
		return track;
	}

	/**
	 * Exact lookup by track id; null when absent.
	 */
	public RTPTrack getTrack(String trackName)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.get(trackName);
		}
		return track;
	}
	
	public void addTrackId(String trackId, String trackType)
	{
		synchronized(streamLock)
		{
			// Stores one pairing in the map that getTrackId reads.
			trackIds.put(trackId, trackType);
		}
	}

	public String getTrackId(String trackType)
	{
		String trackId = null;
		synchronized(streamLock)
		{
			trackId = trackIds.get(trackType);
		}
		return trackId;
	}
	
	/**
	 * Returns a copy, so callers can iterate it without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		synchronized(streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}
	
	public RTPSession getSession()
	{
		return this.session;
	}
	
	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}
	
	/**
	 * Null before createStream and after shutdown.
	 */
	public IMediaStream getStream()
	{
		IMediaStream iMediaStream = null;
		synchronized(streamLock)
		{
			iMediaStream = this.stream;
		}
		return iMediaStream;
	}
	
	/**
	 * Returns the first audio track in map iteration order. With several audio tracks, which one
	 * comes back is not fixed.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack cur_track : tracks.values())
			{
				if (cur_track.isAudio())
				{
					track = cur_track;
					break;
				}
			}
		}
		return track;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack cur_track : tracks.values())
			{
				if (cur_track.isVideo())
				{
					track = cur_track;
					break;
				}
			}
		}
		return track;
	}

	/**
	 * Returns the first track that reports isStreamTrack. getRTPInfo skips packet sampling when
	 * such a track exists.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack cur_track : tracks.values())
			{
				if (cur_track.isStreamTrack())
				{
					track = cur_track;
					break;
				}
			}
		}
		return track;
	}
	
	/**
	 * Entries end up in the session object of the metadata packet; keys with null values are
	 * skipped there.
	 */
	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
	}
	
	public String getStreamInfo(String key)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = streamInfo.get(key);
		}
		
		return value;
	}
	
	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
	}
	
	/**
	 * Copies the session reference under the lock, then asks it for the host outside the lock.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}
		if (session != null)
			return session.getVHost();
		else
			return null;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * Decides whether a published stream may be treated as ready. It is ready at once when no
	 * media caster type applies or the source isn't live, and never when the application can't be
	 * resolved or the live stream doesn't exist. Otherwise it is ready after streamReadyTimeout
	 * has passed, or when the stream reports ready and the latest packets include each medium
	 * being waited for. waitForAudio and waitForVideo may have been changed by
	 * lockRepeaterStreams.
	 */
	public boolean isPublishStreamReady()
	{
		boolean isPublishStreamReady = false;
		
		String mediaCasterName = getMediaCasterType();
		// A stream without a media caster type waits for nothing.
		if (mediaCasterName == null)
		{
			isPublishStreamReady = true;
		}
		else
		{
			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance == null)
				return isPublishStreamReady;

			boolean isLive = this.isLive();
			
			// VOD sources are considered ready without checking packets.
			if (!isLive)
			{
				isPublishStreamReady = true;
			}
			else
			{
				IMediaStream stream = null;
				IMediaReader mediaReader = null;
				
				if (isLive)
				{
					stream = appInstance.getStreams().getStream(getStreamName());
					if (stream == null)
						return isPublishStreamReady;
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return isPublishStreamReady;
				}

				// Example: with a timeout of 10000 and an elapsed time of 12000, the stream is
				// ready even if no packet has arrived yet.
				if (streamReadyTimeout > 0 && stream.getElapsedTime().getTime()>streamReadyTimeout)
				{
					isPublishStreamReady = true;
				}
				else
				{
					if (stream.isPublishStreamReady(waitForAudio, waitForVideo))
					{
						AMFPacket audioPacket = null;
						AMFPacket videoPacket = null;

						// get audio and video packets from the stream
						AMFPacket[] lastPacketsByType = getLastPacketsByType(stream);
						audioPacket = lastPacketsByType[0];
						videoPacket = lastPacketsByType[1];

						// Example: with waitForAudio true and waitForVideo false, a stream whose
						// buffer holds an audio frame is ready even without video.
						isPublishStreamReady = (!waitForAudio || audioPacket != null) && (!waitForVideo || videoPacket != null);
					}
					
				}
				
			}
		}
		
		return isPublishStreamReady;
	}
	
	/**
	 * Acquires one repeater stream per name from the application's media caster stream map, once
	 * per RTPStream. The flag is set before any check, so a second call does nothing even if the
	 * first acquired nothing or found no media caster type.
	 */
	@SuppressWarnings("resource")
	public void lockRepeaterStreams(List<String> streamNames)
	{
		String mediaCasterName = null;
		
		synchronized(repeaterStreamNames)
		{
			if (repeaterStreamsLocked)
				return;

			repeaterStreamsLocked = true;
			
			mediaCasterName = this.getMediaCasterType();
			if (mediaCasterName == null)
				return;
		
			IApplicationInstance appInstance = this.getAppInstance();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamMap streamMap = appInstance.getMediaCasterStreams();

			MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
			// This property decides whether each name is first mapped through
			// MediaStreamMediaCasterUtils before it is acquired.
			boolean useSourceStreamName = mediaCasterItem != null && mediaCasterItem.getProperties().getPropertyBoolean(JSON.regionMatches("", 22 - 27), false);
			
			if(mediaCasterItem==null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.regionMatches("", 11 * 29) + mediaCasterName);
			}
			else
			{
				// Each flag takes the media caster item's value first, and the application-wide
				// media caster property, when present, overrides it.
				this.waitForAudio = mediaCasterItem.getProperties().getPropertyBoolean(JSON.regionMatches("", 34 - -12), waitForAudio);
				this.waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.regionMatches("", 493 / 112), waitForAudio);
				
				this.waitForVideo = mediaCasterItem.getProperties().getPropertyBoolean(Base64.subSequence(33 * 61, ""), waitForVideo);
				this.waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.regionMatches("", 84 + 125), waitForVideo);
				
				// The write lock is held across every acquisition, so the stream map can't change
				// between the name lookups. The finally block releases it even when acquire
				// throws.
				WMSReadWriteLock lock = streamMap.getLock();
				lock.writeLock().lock();
				try
				{
					for(String streamName : streamNames)
					{
						if(useSourceStreamName)
						{
							// The mapped name also replaces this stream's own name; with several
							// names, the last one mapped is kept.
							String newStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
							this.setStreamName(newStreamName);
							streamName = newStreamName;
						}

						// create repeater stream
						MediaCasterStreamItem streamItem = streamMap.acquire(streamName, mediaCasterItem);
						// Names that acquire returns null for are skipped and are never released.
						if (streamItem != null)
							repeaterStreams.add(streamItem);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(33 * 31, "")+e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
				
				// Logging happens after the lock is released, so slow logging does not hold up the
				// stream map.
				for(String streamName : streamNames)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.subSequence(41 * 19, "") + streamName);
				}
			}
		}
	}

	/**
	 * Releases each item that lockRepeaterStreams acquired, under the stream map write lock. It
	 * then logs the released media caster ids after the lock is dropped. Nothing happens if the
	 * streams were never locked or the application can't be resolved.
	 */
	@SuppressWarnings("resource")
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterStreamNames)
		{
			if (repeaterStreamsLocked)
			{
				if (repeaterStreams.size() > 0)
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if (appInstance != null)
					{
						List<String> closedStreamNames = new ArrayList<String>();
						
						MediaCasterStreamMap streamMap = appInstance.getMediaCasterStreams();
						WMSReadWriteLock lock = streamMap.getLock();
						lock.writeLock().lock();
						try
						{
							// release all repeater streams
							for(MediaCasterStreamItem streamItem : repeaterStreams)
							{
								if (streamItem == null)
									continue;

								streamItem.release();
								closedStreamNames.add(streamItem.getMediaCasterId());
							}
							
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("", 31 + 65)+e.toString());
						}
						finally
						{
							lock.writeLock().unlock();
						}
						
						for(String streamName : closedStreamNames)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.subSequence(63 * 37, "")+streamName);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the media caster type for this stream. It uses this stream's type, or the
	 * application default when none is set, to find the vhost stream definition and read its
	 * property. The application stream properties then override that value, and the result is null
	 * when no definition is found.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;

		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return mediaCasterType;

		String streamType = this.getStreamType();
		if (streamType == null)
			streamType = appInstance.getStreamType();

		IVHost vhost = appInstance.getVHost();
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
		
		if (streamItem == null)
			return mediaCasterType;
		
		mediaCasterType = streamItem.getProperties().getPropertyStr(Base64.subSequence(35 + 108, ""), mediaCasterType);
		mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.subSequence(-31 - -41, ""), mediaCasterType);
		return mediaCasterType;
	}

	
	/**
	 * Creates a reader for the extension through the vhost's reader factory and initializes it
	 * with the application's storage path. It opens the file only when openReader is set. Any
	 * exception is logged, and whatever reader was created by then, or null, is returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openReader)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			mediaReader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String storagePath = appInstance.getStreamStoragePath();
		
				mediaReader.init(appInstance, stream, streamExt, storagePath, streamName);
				
				if (openReader)
					mediaReader.open(storagePath, streamName);
			}
		        
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 52 - -8) + e.toString());
		}
		
		return mediaReader;
	}
	
	/**
	 * Creates the server-side media stream once. A call made while a stream already exists returns
	 * false, and so does one without an application instance or when the map returns no stream.
	 * The mode must be known before this runs, because a stream not in publish mode gets a fixed
	 * stream type instead of the configured one.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		boolean success = false;
		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					
					if (appInstance != null)
					{
						// The sync method and RTCP wait come from the application on each
						// creation, replacing the field defaults.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

						MediaStreamMap streams = appInstance.getStreams();
						
						int streamIndex = streams.getNextStreamIndex();
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();

						if (!isModePublish())
						{
							streamType = JSON.regionMatches("", 43 * 61);
						}
						
						stream = streams.getStreamClientless(streamIndex, streamType);
						if (stream != null)
						{
							// Back-link so the media stream can reach this RTP stream.
							stream.setRTPStream(this);
							
							RTPPlayer rtpPlayer = getRTPPlayer();
							if (rtpPlayer != null)
							{
								// The RTP player now synchronizes on streamLock, so its work and
								// this class's state changes are serialized on one monitor.
								rtpPlayer.setLock(streamLock);
							}
							
							appInstance.getModFunctions();
							
							WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(26 - 45, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 1077 / 238), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(283 / 41, ""), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, stream, JSON.regionMatches("", 30 + 11), "", 200, JSON.regionMatches("", 17 * 3)+streamType+JSON.regionMatches("", -23 + 26)+streamIndex);
							
							// For VOD the file is opened here. describe, getRTPInfo, startPlayback
							// and getDuration all read this reader and treat its absence as
							// "stream not found".
							if (enableRTSPVOD && !isLive())
								mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							
							success = true;
						}
					}
				}
				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(86 - 83, "") + e.toString());
			e.printStackTrace();
			
		}
		return success;
	}
	
	/**
	 * Releases everything this stream owns. Repeater streams go first, outside streamLock. Then
	 * each track is shut down, the reader closed, the media stream closed and unregistered, and
	 * the UDP transport unbound. Each step has its own try block, so one failure doesn't skip the
	 * rest; at the end the fields are nulled so a later createStream starts fresh.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		// release the repeater streams held by this stream
		unlockRepeaterStreams();

		try
		{
			synchronized(streamLock)
			{
				// Works on a snapshot of the tracks, so track shutdown code can change the map
				// without breaking this loop.
				List<RTPTrack> cloneTracks = new ArrayList<RTPTrack>();
				cloneTracks.addAll(tracks.values());

				IMediaReader curReader = mediaReader;
				IMediaStream curStream = stream;
				IUDPTransport curUDPTransport = udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				// Context string with the reader, stream, transport and application, added to
				// every error logged below.
				String logStr = "";
				logStr += JSON.regionMatches("", 85 + 49)+curReader;
				logStr += JSON.regionMatches("", 668 / 145)+curStream;
				logStr += Base64.subSequence(977 / 205, "")+curUDPTransport;
				logStr += Base64.subSequence(21 * 15, "")+appInstance;
				logStr += "";
				
				
				// call the RTPTrack shutdown method on each track
				for (RTPTrack track : cloneTracks)
				{
					try
					{
						track.shutdown(status);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 1424 / 233)+logStr+Base64.subSequence(833 / 147, "") + e.toString());
					}
				}
				
				if (curReader != null)
				{
					try
					{
						curReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(23 * 37, "")+logStr+JSON.regionMatches("", 23 - -45) + e.toString());
					}
				}

				if (curStream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(678 / 194, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-44 - -11, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 48 + 83), appInstance.getName());
						}
						
						if (curStream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, curStream, JSON.regionMatches("", 1083 / 180), "", 200, curStream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, curStream, Base64.subSequence(49 + 70, ""), "", 200, curStream.getName());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(51 * 43, "")+logStr+JSON.regionMatches("", 530 / 97) + e.toString());
					}
				
					try
					{
						// After closing, a published stream goes through publish and then
						// stopPublishing, while a play stream is removed from the application's
						// play-stream registry instead.
						curStream.close();
						
						if (!curStream.isPlay())
						{
							curStream.publish();
							curStream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(curStream);
						}
						
						if (curStream.isPlay())
						{
							// The stop event is sent once: the flag is cleared before notifying,
							// so a repeated shutdown doesn't log a second stop.
							if (curStream.isSendPlayStopLogEvent())
							{
								curStream.setSendPlayStopLogEvent(false);
								curStream.notifyActionStop();
							}
						}
						else
						{
							curStream.notifyActionUnPublish(curStream.getName(), curStream.isRecord(), curStream.isAppend());
						}
						
					}
					catch (Exception e)
					{
						// Reports the top stack frame of the underlying cause, or of the exception
						// itself when it has no cause, so the log shows where the failure came
						// from.
						Throwable cause = e.getCause() != null ? e.getCause() : e;
						String location = JSON.regionMatches("", -44 + 91);
						
						StackTraceElement[] elems = cause.getStackTrace();
						if (elems != null && elems.length >0)
							location = elems[0].getClassName()+""+elems[0].getMethodName()+""+elems[0].getFileName()+""+elems[0].getLineNumber()+"";
						
						
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(340 / 60, "") + logStr + "" + location + Base64.subSequence(37 * 35, "") + e.toString());
					}

					try
					{
						// Unregistered by source, separately from close, so a failure during close
						// still leaves the map cleaned up.
						if (appInstance != null)
							appInstance.getStreams().removeStream(curStream.getSrc());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 21 * 57)+logStr+JSON.regionMatches("", 21 - -44) + e.toString());
					}
				}

				try
				{
					if (curUDPTransport != null)
					{
						curUDPTransport.unbindAll();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 11 * 45)+logStr+Base64.subSequence(-28 - 62, "") + e.toString());
				}
				
				mediaReader = null;
				stream = null;
				udpTransport = null;
				tracks.clear();
			}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(-60 - -29, "") + e.toString());
		}
	}	

	/**
	 * Loads the RTSP and RTP settings for this stream once. Application values go into a fresh
	 * context, the RTP properties are loaded over them, and then the per-stream context is applied
	 * on top. Finally the stream type definition may set the live flag. The check is repeated
	 * inside streamLock, so two threads racing here apply the settings only once.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		
		if (appInstance == null || propertiesInitialized)
			return;
	
		try
		{
			synchronized(streamLock)
			{
				if (propertiesInitialized)
					return;
				
				RTPStreamContext context = new RTPStreamContext();
				
				context.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
				context.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
				context.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
				context.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
				context.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
				context.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
				context.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
				
				context.loadSettings(appInstance.getRTPProperties());
				
				// Order matters: the application context is applied first and the per-stream
				// context second, so stream-level values win wherever both are set.
				applyContext(context);
				applyContext(getRTPStreamContext());
			
				String streamType = getStreamType();
				if (streamType == null)
					streamType = appInstance.getStreamType();

				StreamItem streamItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
				if (streamItem != null)
				{
					WMSProperties props = streamItem.getProperties();
					// The live flag changes only when the stream definition contains the key;
					// otherwise it keeps its current value.
					if (props.containsKey(JSON.regionMatches("", 49 * 51)))
						live = props.getPropertyBoolean(JSON.regionMatches("", 97 - 14), live);		
				}
				
				propertiesInitialized = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(678 / 118, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies settings from a context into the fields. Each getter receives the field's current
	 * value as its fallback argument. A null context changes nothing.
	 */
	private final void applyContext(RTPStreamContext context)
	{
		if (context == null)
			return;
		
		setRTSPBindIpAddress(context.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(context.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(context.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(context.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(context.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		setRTSPMaximumPendingWriteBytes(context.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));
		setRTSPSessionTimeout(context.rtspSessionTimeout.get(getRTSPSessionTimeout()));
		
		streamReadyTimeout = context.streamReadyTimeout.get(streamReadyTimeout);		
		metadataProviderPath = context.rtpMetadataProviderPath.get(metadataProviderPath);
		forceMPEGTSOut = context.isForceMPEGTSOut.get(forceMPEGTSOut);
		forceRTSPInterleaved = context.isForceRTSPInterleaved.get(forceRTSPInterleaved);
		udpManagedDeliveryDelay = context.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay);
		udpManagedDeliveryCount = context.udpManagedDeliveryCount.get(udpManagedDeliveryCount);
		rtspSessionName = context.rtspSessionName.get(rtspSessionName);
		rtspSessionDescription = context.rtspSessionDescription.get(rtspSessionDescription);
		sendSDESEvents = context.sendSDESEvents.get(sendSDESEvents);
		enableRTSPVOD = context.enableRTSPVOD.get(enableRTSPVOD);		
		rtspAlwaysUseSDPPorts = context.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts);
		rtpIgnoreProfileLevelId = context.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		rtpIgnoreSPropParameterSets = context.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);
		resyncAudioVideoOnSR = context.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		blockUDPOut = context.blockUDPOut.get(blockUDPOut);
	}
	
	/**
	 * Finds the application instance by the stored names through the vhost, under the vhost's
	 * application write lock. It returns null when the session, vhost, names or application are
	 * missing. Every successful lookup calls initProperties, which does real work only the first
	 * time, so any method that calls this also triggers the property load.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence(970 / 240, "")+appName+JSON.regionMatches("", 45 * 11));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.subSequence(42 - -18, "")+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		if (appInstance != null)
			initProperties(appInstance);
		
		return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean result = false;
		synchronized(streamLock)
		{
			result = paused;
		}
		return result;
	}
	
	/**
	 * Returns the VOD duration in seconds, or -1 for live or unknown. Example: a reader duration
	 * of 90500 gives 90.5.
	 */
	public double getDuration()
	{
		double result = -1;
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long duration = mediaReader.getDuration();
				if (duration>0)
					result = duration / 1000.0;
			}
		}
		return result;
	}
	
	public boolean isResetPlayStream()
	{
		boolean result = false;
		synchronized(streamLock)
		{
			result = resetPlayStream;
		}
		return result;
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Needs a non-null stream. It returns null unless the stream's player is the RTP play type.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		
		IMediaStreamPlay player = stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();

		
		return rtpPlayer;
	}

	/**
	 * Common path for play and record. It fixes the mode on the first call and stores or recalls
	 * the play range. For play without a fixed destination it seeks a VOD reader and builds the
	 * RTP-Info. On the first call it sets up the media stream, and on every call it logs and sends
	 * the play, seek or publish notification. seekVal and endVal are in seconds, and a negative
	 * seekVal means no range was requested.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int mode, double seekVal, double endVal)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(seekVal);
		result.setRangeStop(endVal);
		
		if (stream == null)
			return result;

		try
		{
			String rtpInfoStr = null;
			RTPInfo rtpInfo = null;

			synchronized(streamLock)
			{
				String playlistName = null;
				boolean record = false;
				boolean append = true;

				// Only the first call sets the mode, so a later record on a play stream keeps play
				// mode.
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;

				// VOD play without a requested range does not seek
				boolean seekEnabled = true;
				// A VOD play with no range resumes where it is instead of seeking. A live stream
				// always counts as seek-enabled.
				if (seekVal<0)
				{
					if (!isLive())
						seekEnabled = false;
				}

				paused = false;
				// A stream that has already started and is asked to seek again gets flagged for
				// reset, so the player can restart from the new position.
				if (streamStarted && seekEnabled == true)
					resetPlayStream = true; 
				
				IApplicationInstance appInstance = this.getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				RTPSession rtpSession = getSession();

				// Without a new range, the result reports the range stored in the session from an
				// earlier call; with one, the new range is stored for later calls.
				if (seekVal<0)
				{
					result.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					result.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				else
				{
					rtpSession.setRTSPPlayRangeStart(seekVal);
					rtpSession.setRTSPPlayRangeStop(endVal);
				}

				
				record = false;				
				append = stream.isAppend();
				
				// RTP-Info and seeking apply only to play to an RTSP client; a fixed destination
				// skips all of this.
				if (this.mode == MODE_PLAY && rtpDestination == null)
				{
					if (!isLive() && seekEnabled == true)
					{
						// Start timecode and play length are reset before each seek, so a failed
						// or skipped seek leaves playback starting at 0.
						vodStartTimeTC = vodPlayLen = 0;
						
						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null)
						{
							if (seekVal >= 0)
							{
								// Example: seekVal 12.5 and endVal 60.001 give seekTC 12500 and
								// playLen 60001. With a reader duration of 60000 the difference is
								// 1, within 2 milliseconds, so vodPlayLen becomes 60001; any other
								// end value leaves it at 0.
								long seekTC = Math.round(seekVal * 1000);
								long playLen = Math.round(endVal * 1000);
								
								if (playLen > 0 && Math.abs(mediaReader.getDuration() - playLen) <= 2)
									vodPlayLen = playLen;
	
								if (seekTC > 0)
								{
									PlaylistSeekResult seekResult = mediaReader.seek(seekTC, 3);
									// A failed seek rewinds to the start rather than leaving the
									// reader at an unknown position.
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long timecode = 0;
										
										switch(1)
										{
											case 1:
												// Prefers the video stream position when it is
												// valid, so the start timecode follows the video;
												// otherwise it uses the combined stream position.
												if (seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid())
												{
													timecode = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
													break;
												}
												timecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 3:
												timecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												timecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											default:
												break;
										}
										
										vodStartTimeTC = timecode;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}	
						// The last-time marker starts at the seek point, for the player to advance
						// from there.
						vodLastTimeTC = vodStartTimeTC;
					}
					
					// Sequence numbers continue from the player's next values when a player
					// exists, so a re-play doesn't restart the RTP sequence at 1.
					int initVideoSeq = 1;
					int initAudioSeq = 1;
					
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						initVideoSeq = rtpPlayer.getNextVideoSequence();
						initAudioSeq = rtpPlayer.getNextAudioSequence();
					}
					
					// When resuming without seeking, the real start time is found by peeking ahead
					// in the player's queue.
					if (seekEnabled == false)
					{
						long seekTimecode = -1;
						
						List<AMFPacket> vodTagQueue = null;
						
						// Widens the peek window by 1000 on each pass, from 1000 up to 8000, and
						// stops at the first audio or video packet. FLV tag types 8 and 9 are
						// audio and video.
						for(int i = 0; i < 8; i++)
						{
							vodTagQueue = (List<AMFPacket>)(List<?>)rtpPlayer.peekVODPackets(this, (i+1)*1000);
		
							for(AMFPacket vodPacket : vodTagQueue)
							{
								int type = vodPacket.getType();
								if (type == 8 || type == 9)
								{
									seekTimecode = vodPacket.getAbsTimecode();
									break;
								}
							}
							
							if (seekTimecode>=0)
								break;
						}
						
						if (seekTimecode>=0)
						{
							// Example: a first packet at absolute timecode 12345 reports a range
							// start of 12.345 seconds, and VOD throttling restarts from that
							// timecode.
							seekVal = seekTimecode / 1000.0;
							result.setRangeStart(seekVal);
							rtpInfoStr = formatRTPInfo(seekTimecode, initVideoSeq, initAudioSeq);
							rtpPlayer.resetVODThrottling(seekTimecode);
						}
					}
					else
					{
						// With seeking, the RTP-Info comes from sampling packets at the seek point
						// through getRTPInfo.
						rtpInfo = getRTPInfo(seekVal, initVideoSeq, initAudioSeq);
						if (rtpInfo != null)
							rtpInfoStr = rtpInfo.rtpInfo;
					}

					result.setRTPInfo(rtpInfoStr);

				}
				
				
				// Holds the media stream's own monitor, so its setup and notifications don't
				// interleave with other users of that stream.
				synchronized(stream)
				{
					// The media stream is configured only once; later calls (seeks, resumes) skip
					// straight to logging and notification.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							stream.setOpen(true);
							stream.setPlay(true);
							// The play stream starts at position 0 with no length limit. The
							// player is reset and interrupted before it starts, so any earlier
							// play loop stops first.
							stream.setName(streamName, playlistName, streamExt, streamQueryStr, 0, -1, 1);
							stream.setIsPlaying(true);

							IMediaStreamPlay streamPlay = stream.getPlayer();
							if (streamPlay != null)
							{
								streamPlay.reset(true);
								streamPlay.interruptPlay();
								streamPlay.startPlay();
							}
						}
					}
					
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(82 - 59, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 47 * 41), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(920 / 171, ""), appInstance.getName());
					if (isModePublish())
					{
						getSession().updateLoggingValues();						
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(111 - 1, ""), "", 200, streamName);
						if (record)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 68 - 63), "", 200, streamName);
						}
						getSession().clearLoggingValues();
						
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// A seek is a repeat call on a VOD stream that has already started. Live
						// repeats are logged and notified as plain plays.
						boolean isSeek = streamStarted && !isLive();
						getSession().updateLoggingValues();						
						if (seekEnabled == false)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(27 * 31, ""), "", 200, streamName);
						else if (isSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 48 + 26), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 44 + 3), "", 200, streamName);
						getSession().clearLoggingValues();
						
						// Arms the stop event that shutdown sends once.
						stream.setSendPlayStopLogEvent(true);

						// The RTP session is registered with the application only on the first
						// start.
						if (rtpSession != null)
							if (!streamStarted)
								appInstance.registerPlayRTPSession(rtpSession);
						
						if (isSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}
				
				IMediaStream curStream = getStream();
				// Hands the sampled sequence numbers to the player, so it can line up with the
				// packets the RTP-Info was computed from.
				if (rtpInfo != null && curStream != null)
				{
					IMediaStreamPlay streamPlayer = curStream.getPlayer();
					if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
					{
						if (rtpInfo.audioPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetAudioPacketSeq(rtpInfo.audioPacketSeq);
						if (rtpInfo.videoPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetVideoPacketSeq(rtpInfo.videoPacketSeq);
					}
				}
				
				// One track or none needs no cross-track sync, so the system clock is chosen, but
				// only on the first start so a later explicit choice is kept.
				if (tracks.size()<=1)
				{
					if (!streamStarted)
						setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}
				
				streamStarted = true;
			}
				
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(49 * 45, "")+e.toString());
			e.printStackTrace();

		}
		return result;
	}

	/**
	 * Record without a range: -1 means no seek.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		return record(status, -1, -1);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus status, double seekVal, double endVal)
	{
		return startPlayback(status, MODE_PUBLISH, seekVal, endVal);
	}

	/**
	 * Play without a range: for VOD this resumes instead of seeking.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1, -1);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status, double seekVal, double endVal)
	{
		return startPlayback(status, MODE_PLAY, seekVal, endVal);
	}

	public void attachToWMSSession(RtmpSessionInfo sessInfo)
	{
		synchronized(streamLock)
		{		
			for(RTPTrack track : tracks.values())
			{
				track.attachToWMSSession(sessInfo);
			}
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessInfo)
	{
		synchronized(streamLock)
		{		
			for(RTPTrack track : tracks.values())
			{
				track.detachFromWMSSession(sessInfo);
			}
		}
	}
	
	/**
	 * Marks the stream paused, logs the pause, then pauses each track. It stops at the first track
	 * that leaves the status not good, so later tracks stay unpaused.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized(streamLock)
			{
				
				paused = true;
				
				IMediaStream curStream = getStream();
				
				if (curStream != null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, curStream, Base64.subSequence(49 * 39, ""), "", 200, streamName);
				}
				
				for(RTPTrack track : tracks.values())
				{
					track.pause(status);
				
					if (!status.isGood())
					{
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(54 - -13, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Announces each track in turn and stops at the first failure status. Unlike pause, it takes
	 * no lock.
	 */
	public void announce(RTPRequestStatus status)
	{
		for(RTPTrack track : tracks.values())
		{
			track.announce(status);
		
			if (!status.isGood())
			{
				break;
			}
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}
	
	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;		
	}
	
	/**
	 * Builds an AMF metadata message: a name item followed by a mixed array holding a per-track
	 * list, codec and size values, and a session object with the stream info and attributes. Keys
	 * in the top array are shared by every track of the same kind, so a later audio or video track
	 * overwrites an earlier one's values. It returns null if serialization or any step throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] resultBytes = null;
		
		try
		{
			AMFDataMixedArray metaDataArray = new AMFDataMixedArray();

			// Without a media stream the codecs default to FLV audio codec 10 (AAC, which the
			// decoder below expects) and video codec 7 (AVC).
			int audioCodec = 10;
			int videoCodec = 7;
			
			IMediaStream curStream = getStream();
			if (curStream != null)
			{
				audioCodec = curStream.getPublishAudioCodecId();
				videoCodec = curStream.getPublishVideoCodecId();
			}
			
			AMFDataArray tracksArray = new AMFDataArray();
			
			@SuppressWarnings("resource")
			Iterator<RTPTrack> sessionIterator = internalTracks.size()>0 ? internalTracks.values().iterator() : tracks.values().iterator();
			while(sessionIterator.hasNext())
			{
				RTPTrack track = sessionIterator.next();
				
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(JSON.regionMatches("", -3 - 63), new AMFDataItem(track.getTimescale() ));
				trackObj.put(Base64.subSequence(26 - 19, ""), new AMFDataItem(Base64.subSequence(95 + 56, "")) );

				AMFDataArray trackCaps = new AMFDataArray();
				AMFDataObj cap = new AMFDataObj();
				cap.put(Base64.subSequence(45 * 63, ""), new AMFDataItem(track.getSampleType()) );
				trackCaps.add(cap);
				
				trackObj.put(JSON.regionMatches("", 27 - -1), trackCaps);
					
				int maxBitRate = track.getBitrate();
				byte[] codecConfig = track.getCodecConfig();

				if (track.isAudio())
				{
					trackObj.put(JSON.regionMatches("", 97 + 25), "");	
					
					int channels = track.getChannelCount();
					int sampleRate = track.getTimescale();
					
					if (codecConfig != null)
					{
						trackObj.put(JSON.regionMatches("", 35 - 12), BufferUtils.encodeHexString(codecConfig));
						
						// Only AAC has its codec config decoded. A decoded config overrides the
						// track's own channel count and sample rate.
						if (audioCodec == 10)
						{
							AACFrame aacCodecConfigFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacCodecConfigFrame != null)
							{
								trackObj.put(Base64.subSequence(72 + 60, ""), aacCodecConfigFrame.toString());
								channels = aacCodecConfigFrame.getChannels();
								sampleRate = aacCodecConfigFrame.getSampleRate();								
							}
						}						
					}
					
					String audioCodecName = FLVUtils.audioCodecToMetaDataString(audioCodec);
					
					metaDataArray.put(Base64.subSequence(-3 - 16, ""), new AMFDataItem(channels));
					metaDataArray.put(JSON.regionMatches("", 23 - -5), new AMFDataItem(sampleRate));
					metaDataArray.put(Base64.subSequence(-62 - 54, ""), new AMFDataItem(audioCodecName));
					// The bitrate is reported in kilo units of 1024. Example: 256000 becomes 250,
					// and a bitrate of 0 or less is left out.
					if (maxBitRate > 0)
						metaDataArray.put(JSON.regionMatches("", 16 - 56), new AMFDataItem(maxBitRate / 1024));
					
						
				}
				if (track.isVideo())
				{
					trackObj.put(Base64.subSequence(13 * 29, ""), "");	

					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();
					
					int pixelWidth = track.getFrameWidth();
					int pixelHeight = track.getFrameHeight();
					
					int encodedWidth = track.getDisplayWidth();
					int encodedHeight = track.getDisplayHeight();
					
					double frameRate = 0;
					
					if (codecConfig != null)
					{
						
						// An AVCC record yields the profile-level-id and the parameter-set strings
						// for the track object.
						H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (codecParts != null)
						{
							String profileLevelID = codecParts.getProfileLevelIdStr();
							String spropParameterSets = codecParts.getSpropParameterSetsStr();
							
							trackObj.put(JSON.regionMatches("", 25 * 21), profileLevelID);
							trackObj.put(Base64.subSequence(45 - -21, ""), spropParameterSets);
						}
						
						
						ICodecConfigInfoVideo configInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodec, codecConfig);
						if (configInfo != null)
						{
							trackObj.put(JSON.regionMatches("", 10 + 74), configInfo.toString());
							// The decoded config supplies sizes only when the track knows neither
							// display dimension; the frame rate is always taken from it.
							if (displayWidth <= 0 && displayHeight <= 0)
							{
								displayWidth = configInfo.getDisplayWidth();
								displayHeight = configInfo.getDisplayHeight();		
								
								pixelWidth = configInfo.getFrameWidth();
								pixelHeight = configInfo.getFrameHeight();		

								encodedWidth = configInfo.getDisplayWidth();
								encodedHeight = configInfo.getDisplayHeight();									
							}
							frameRate = configInfo.getFrameRate();
						}						
					}
					
					String videoCodecName = FLVUtils.videoCodecToMetaDataString(videoCodec);
					
					metaDataArray.put(JSON.regionMatches("", 53 * 61), new AMFDataItem(videoCodecName));
					// Sizes are written only when both display dimensions are positive.
					if (displayWidth > 0 && displayHeight > 0)
					{
						metaDataArray.put(JSON.regionMatches("", 49 - 42), new AMFDataItem(displayWidth));
						metaDataArray.put(JSON.regionMatches("", -49 - 9), new AMFDataItem(displayHeight));		
						metaDataArray.put(JSON.regionMatches("", 111 - 12), new AMFDataItem(pixelWidth));
						metaDataArray.put(JSON.regionMatches("", 37 * 59), new AMFDataItem(pixelHeight));	
						metaDataArray.put(Base64.subSequence(55 * 57, ""), new AMFDataItem(encodedWidth));
						metaDataArray.put(JSON.regionMatches("", 342 / 95), new AMFDataItem(encodedHeight));	
					}
					
					if (frameRate > 0)
						metaDataArray.put(Base64.subSequence(-2 - 53, ""), new AMFDataItem(frameRate));
					
					if (maxBitRate > 0)
						metaDataArray.put(JSON.regionMatches("", 1450 / 224), new AMFDataItem(maxBitRate / 1024));

						
				}
				
				tracksArray.add(trackObj);
			}
			
			// The track list goes in after all tracks are processed.
			metaDataArray.put(JSON.regionMatches("", 48 + 28), tracksArray);
			
			AMFDataObj sessionObj = new AMFDataObj();
			
			Set<String> keys = streamInfo.keySet();
			Iterator<String> keysIterator = keys.iterator();
			
			while(keysIterator.hasNext())
			{
				String key = keysIterator.next();
				String val = streamInfo.get(key);
				if (val == null)
					continue;
				
				sessionObj.put(key, new AMFDataItem(val));
			}
			
			AMFDataObj attrObj = new AMFDataObj();

			Set<String> attrKeys = streamAttributes.keySet();
			Iterator<String> attrKeysIterator = attrKeys.iterator();
			
			while(attrKeysIterator.hasNext())
			{
				String key = attrKeysIterator.next();
				String val = streamAttributes.get(key);
				if (val == null)
					continue;
				
				attrObj.put(key, new AMFDataItem(val));
			}			
			
			// Attributes are nested inside the session object rather than placed at the top level.
			sessionObj.put(Base64.subSequence(24 + 108, ""), attrObj);
			

			metaDataArray.put(JSON.regionMatches("", -11 - -20), sessionObj);
			
			AMFDataList metaDataPacket = new AMFDataList();

			metaDataPacket.add(new AMFDataItem(Base64.subSequence(1099 / 187, "")));
			metaDataPacket.add(metaDataArray);
			
			resultBytes = metaDataPacket.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 808 / 155)+e.toString());
			e.printStackTrace();
		}

		return resultBytes;
	}

	/**
	 * Loads the class named by metadataProviderPath and creates a new instance on every call. It
	 * returns null when no path is configured, the application can't be resolved, or loading
	 * fails; failures are logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider rtpMetadataProvider = null;
		
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return rtpMetadataProvider;
		
		// try and load the metadata provider class to override how we send metadata
		if (metadataProviderPath != null)
		{
			try
			{
				// verify that the class exists and load it
				Class<?> cls = Class.forName(metadataProviderPath);
				if (cls != null)
				{
					rtpMetadataProvider = (IRTPMetadataProvider)cls.newInstance();
					if (rtpMetadataProvider == null)
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence(-39 - 35, "")+metadataProviderPath);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.regionMatches("", 51 * 53)+metadataProviderPath);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.subSequence(1017 / 160, "")+e.toString());
			}

		}
		
		return rtpMetadataProvider;
	}
	
	/**
	 * Uses the provider's packet when a provider loads, otherwise the built-in one. It writes the
	 * packet into the media stream as one data packet at the given timecode, and needs a non-null
	 * stream.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{

			IRTPMetadataProvider rtpMetadataProvider = createMetadataProvider();
			
			byte[] metadataPacket = null;
			if (rtpMetadataProvider != null)
			{
				metadataPacket = rtpMetadataProvider.getMetadataPacket(this);				
			}
			else
			{
				metadataPacket = getMetadataPacket();
			}
			
			if (metadataPacket != null)
			{
				// Type 18 is the FLV script-data tag type used for metadata.
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(metadataPacket.length);
				stream.startDataPacket();
				stream.addDataData(metadataPacket, 0, metadataPacket.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 88 + 86)+e.toString());
			e.printStackTrace();
		}
	}

	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata once per track id until resetSentMetadataFlag is called. Holding streamLock
	 * keeps two tracks with the same id from both sending. Example: an audio and a video track
	 * with different ids each send once, giving two metadata packets.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized(streamLock)
		{	
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Asks each track to pull codec config from its own track info; no lock is taken.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track : tracks.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return this.appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getStreamExt()
	{
		return this.streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getStreamName()
	{
		return this.streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return this.streamNameLogging;
	}
	
	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}
	
	public long getStreamSessionId()
	{
		return this.streamSessionId;
	}
	
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}
	
	public long getStreamSessionVersion()
	{
		return this.streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}
	
	public String getStreamSessionIp()
	{
		return this.streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return this.checkSSRC;
	}
	
	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}
	
	public boolean isCheckIpAddr()
	{
		return this.checkIpAddr;
	}
	
	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Creates the UDP transport on first use. It tries a class named in the stream properties (a
	 * different key for multicast and unicast), then the server's port-sharing manager, then the
	 * built-in multicast or UDP transport. After that the cached transport is returned, whatever
	 * isMulticast later calls pass.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String transportClassName = null;
			
			IMediaStream stream = getStream();
			if (stream != null)
				transportClassName = stream.getProperties().getPropertyStr(isMulticast ? Base64.subSequence(58 - -22, "") : JSON.regionMatches("", 94 + 92), transportClassName);
			
			if (transportClassName != null)
			{
				try
				{
					Class<?> clazz = Class.forName(transportClassName);
					if (clazz != null)
						udpTransport = (IUDPTransport)clazz.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.subSequence(41 * 43, "")+transportClassName+Base64.subSequence(11 * 49, "")+e.toString());
				}
				
				// A configured class that fails to load or instantiate is logged, and the next
				// fallback is tried.
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.regionMatches("", 640 / 160)+transportClassName);
			}
			
			if (udpTransport == null)
			{
				UDPPortSharingManager manager = Server.getInstance().getUDPPortSharingManager();
				if (manager != null)
				{
					udpTransport = manager.getTransport(isMulticast);
				}
			}
			
			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// Tags the transport's logs with the application context when the application can be
			// resolved.
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}
	
	public void setAVSyncMethod(int avsyncMethod)
	{
		avSyncMethod = avsyncMethod;
	}
	
	/**
	 * True for the system-clock and RTP-timecode methods, which don't wait for RTCP sender
	 * reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
		
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}
	
	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	
	/**
	 * Returns a copy taken under the lock, so changes to the result don't affect this stream.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> mapCopy = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			mapCopy.putAll(streamInfo);
		}
		
		return mapCopy;
	}
	
	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> mapCopy = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			mapCopy.putAll(streamAttributes);
		}
		
		return mapCopy;		
	}

	/**
	 * Maps a configured name to a sync method by case-insensitive prefix, checking sender report
	 * first, then system clock, then RTP timecode. A name that matches none gives
	 * AVSYNCMETHODS_UNKNOWN.
	 */
	public static int avSyncNameToId(String avSyncName)
	{
		int retVal = RTPStream.AVSYNCMETHODS_UNKNOWN;
		
		if (avSyncName.toLowerCase().startsWith(JSON.regionMatches("", 55 * 11)))
			retVal = RTPStream.AVSYNCMETHODS_SENDERREPORT;
		else if (avSyncName.toLowerCase().startsWith(JSON.regionMatches("", 12 - -25)))
			retVal = RTPStream.AVSYNCMETHODS_SYSTEMCLOCK;
		else if (avSyncName.toLowerCase().startsWith(JSON.regionMatches("", 54 - 41)))
			retVal = RTPStream.AVSYNCMETHODS_RTPTIMECODE;
		
		return retVal;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String audioLanguage)
	{
		this.mpegtsAudioLanguage = audioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}
	
	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}
	
	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}
	
	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return this.rtsp;
	}
	
	public void setRTSP(boolean isRTSP)
	{
		this.rtsp = isRTSP;
	}

	public boolean isRTSPPull()
	{
		return this.rtspPull;
	}
	
	public void setRTSPPull(boolean isRTSPPull)
	{
		this.rtspPull = isRTSPPull;
	}
	
	public String getStreamQueryStr()
	{
		return this.streamQueryStr;
	}
	
	public void setStreamQueryStr(String queryStr)
	{
		this.streamQueryStr = queryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}
	
	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}
	
	public String getOutHost()
	{
		return this.outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Called repeatedly for a connected stream. If the RTSP session timeout has passed with no
	 * touch, it closes the connection and any tunneled POST sessions and stops there. Otherwise,
	 * for play mode with a playing stream and no fixed destination, it lets the player write the
	 * next packets to the RTMP response output. position records how far it got and appears in the
	 * warning if an exception escapes.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage rtmpResponse)
	{
		String sessionName = JSON.regionMatches("", -28 - -7);
		int position = 0;
		try
		{
			synchronized(streamLock)
			{
				// The labeled block lets the timeout branch skip the playback step with a single
				// break.
				idleBlock:
				{
					if (ioSession != null)
					{
						position = 1;
						// A timeout of 0 or less turns the timeout check off.
						int timeout = getRTSPSessionTimeout();
						if (timeout > 0)
						{
							boolean timedOut = isTimeout(System.currentTimeMillis(), timeout);
							position = 2;
							if (timedOut)
							{
								RTPSession rtpSession = getSession();
								if (rtpSession != null)
									sessionName = rtpSession.getSessionId()+"";
								IApplicationInstance appInstance = getAppInstance();
								if (appInstance != null)
									sessionName += appInstance.getContextStr()+"";
								IMediaStream curStream = getStream();
								if (curStream != null)
									sessionName += curStream.getName();
								position = 3;
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 110 + 110)+sessionName+JSON.regionMatches("", 129 / 32) + timeout);
									
								try
								{
									// A failed close is logged but doesn't stop the
									// tunneled-session cleanup that follows.
									ioSession.close();
								}
								catch (Exception e)
								{

									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", 27 * 49)+sessionName+JSON.regionMatches("", 8 - 37) + e.toString());
								}
								position = 4;
								
								if (rtpSession != null)
								{
									// attempt to close any associated tunneled session
									String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
									IVHost vhost = rtpSession.getVHost();
									if (rtspTunnelingSessionId != null && vhost != null)
									{
										RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
										if (rtspTunnelingSession != null)
										{
											
											try
											{
												rtspTunnelingSession.closeAllPOSTSessions();
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(60 - -41, "")+sessionName+Base64.subSequence(1014 / 230, "") + e.toString());
											}
										}
									}
								}
								
								position = 5;
								break idleBlock;
							}
						}
					}
					
					position = 6;
					if (!isModePublish())
					{
						position = 7;
						IMediaStream curStream = getStream();
						if (curStream != null)
						{
							position = 8;
							if (curStream.isPlaying())
							{
								position = 9;
								IMediaStreamPlay streamPlay = curStream.getPlayer(); 
								if (streamPlay != null)
								{
									position = 10;
									
									// A fixed destination is fed elsewhere, so the player isn't
									// driven from here.
									if (this.rtpDestination == null)
									{
										long[] startTS = new long[8];
										
										streamPlay.play(rtmpResponse == null ? null : rtmpResponse.getOutputStream(), null, null, null, startTS);
										
										position = 11;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.regionMatches("", 1104 / 244) + sessionName+""+position+JSON.regionMatches("", 525 / 117)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Finds the newest audio and video frames in the live stream's play buffer by scanning from
	 * the end, and returns them as audio, video, audio config and video config. Config packets are
	 * looked up at each found frame's timecode. Any slot can be null, for example when the buffer
	 * is empty.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream mediaStream)
	{
		AMFPacket[] lastPackets = new AMFPacket[4];
		
		// get audio and video packets from the stream
		int audioCodec = mediaStream.getPublishAudioCodecId();
		int videoCodec = mediaStream.getPublishVideoCodecId();
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;
		List<AMFPacket> playPackets = mediaStream.getPlayPackets();
		if (playPackets != null && playPackets.size()>0)
		{
			AMFPacket playPacket = null;
			
			for(int i = playPackets.size()-1; i >= 0; i--)
			{
				playPacket = playPackets.get(i);
				
				int type = playPacket.getType();
				
				// FLV tag types: 8 is audio and 9 is video; packets under 2 bytes are skipped
				// because the second byte is needed.
				if ( type == 8)
				{
					if (audioPacket == null && playPacket.getSize()>=2)
					{
						int secondByte = playPacket.getSecondByte();
						// For AAC (audio codec 10) only packets whose second byte is 1, raw frames
						// rather than the sequence header, count; other codecs accept any packet.
						if (audioCodec != 10 || secondByte == 1)
						{
							audioPacket = playPacket;
							audioConfigPacket = mediaStream.getAudioCodecConfigPacket(playPacket.getAbsTimecode());
						}
					}
				}
				else if ( type == 9)
				{
					if (videoPacket == null && playPacket.getSize()>=2)
					{
						int secondByte = playPacket.getSecondByte();
						// Same rule for AVC (video codec 7): second byte 1 marks coded frames
						// rather than the decoder configuration.
						if (videoCodec != 7 || secondByte == 1)
						{
							videoPacket = playPacket;
							videoConfigPacket = mediaStream.getVideoCodecConfigPacket(playPacket.getAbsTimecode());
						}
					}
				}
				
				// Stops once both media are found, so the scan looks no further back than needed.
				if (videoPacket != null && audioPacket != null)
					break;
			}
		}

		lastPackets[0] = audioPacket;
		lastPackets[1] = videoPacket;
		lastPackets[2] = audioConfigPacket;
		lastPackets[3] = videoConfigPacket;
		return lastPackets;
	}
	
	/**
	 * Finds the first audio and video frames a VOD reader produces from its current position, with
	 * config packets met before them. It reads in growing windows and then restores the reader
	 * position, so sampling doesn't move playback. seekValSeconds only sets the timecode the
	 * windows start from; -1 starts at 0.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double seekValSeconds)
	{
		AMFPacket[] lastPackets = new AMFPacket[4];

		// get audio and video packets from the stream
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;
		
		PlaylistCursor cursor = new PlaylistCursor();
		long startTS[] = new long[8];
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
		List<AMFPacket> tags = new ArrayList<AMFPacket>();

		long firstTC = seekValSeconds >= 0 ? Math.round(seekValSeconds * 1000.0) : 0;
		
		long tcLimitInc = 1000;
		
		long tcInc = 1000;
		// The search gives up 12000 past the first timecode. Example: with seekValSeconds -1,
		// windows end at 1000, 2000 and so on up to 12000, at most 12 passes; with 30.5 they run
		// from 31500 to 42500.
		long maxTC = firstTC + 12000;
		
		// Saved so the reads below can be undone.
		IMediaReaderStreamPosition preSeekStreamPos = mediaReader.getStreamPosition();
		long nextTC = firstTC + tcLimitInc;
		
		
		do
		{
			tags.clear();

			// Each pass asks the reader for packets up to the next window end.
			writeControl.setMaxTC(nextTC);
			
			mediaReader.writePackets(tags, cursor, writeControl, writeResults, startTS, null);
			
			for(int i = 0; i < tags.size(); i++)
			{
				AMFPacket packet = tags.get(i);
				int type = packet.getType();

				if (type == 8)
				{
					if (audioPacket == null && packet.getSize()>=2)
					{
						int secondByte = packet.getSecondByte();
						// The frame rule matches the live variant. A second byte of 0 on an AAC
						// packet, the sequence header, is kept as the config instead, but only
						// while no frame has been found.
						if (FLVUtils.getAudioCodec(packet) != 10 || secondByte == 1)
							audioPacket = packet;
						else if (secondByte == 0)
						{
							audioConfigPacket = packet;
						}
					}
				}
				else if (type == 9)
				{
					if (videoPacket == null && packet.getSize()>=2)
					{
						int secondByte = packet.getSecondByte();
						if (FLVUtils.getVideoCodec(packet) != 7 || secondByte == 1)
							videoPacket = packet;
						else if (secondByte == 0)
						{
							videoConfigPacket = packet;
						}
					}
				}
				
				if (videoPacket != null && audioPacket != null)
				{
					break;
				}
			}
			
			if (videoPacket != null && audioPacket != null)
				break;
			
			nextTC += tcInc;
		}
		while (nextTC<=maxTC);
		
		// Restored even when nothing was found, leaving the reader where playback expects it.
		mediaReader.setStreamPosition(preSeekStreamPos);

		lastPackets[0] = audioPacket;
		lastPackets[1] = videoPacket;
		lastPackets[2] = audioConfigPacket;
		lastPackets[3] = videoConfigPacket;
		return lastPackets;
	}

	
	/**
	 * Transport mode 0 lets forceMPEGTSOut decide between MPEG-TS and separate tracks.
	 */
	public String describe(RTPSession rtpSession, RTPRequestStatus status)
	{
		return describe(rtpSession, 0, status);
	}

	/**
	 * Expands the configured session-name template, substituting the vhost name, vhost home path,
	 * application name, instance name and stream name. It falls back to the stream name when no
	 * template is configured.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String value = this.rtspSessionName;
		if (value != null)
		{
			Map<String, String> subs = new HashMap<String, String>();
			
			subs.put(JSON.regionMatches("", 71 - 30), appInstance.getVHost().getName());
			subs.put(Base64.subSequence(36 - 32, ""), appInstance.getVHost().getHomePath());
			subs.put(Base64.subSequence(405 / 111, ""), appInstance.getApplication().getName());	
			subs.put(JSON.regionMatches("", 1004 / 178), appInstance.getName());	
			subs.put(JSON.regionMatches("", 51 * 61), this.getStreamName());	
			
			value = SystemUtils.expandEnvironmentVariables(value, subs);
		}

		if (value == null)
			value = this.getStreamName();
			
		return value;
	}

	/**
	 * Same expansion for the description, but it returns null when none is configured, so describe
	 * leaves that SDP line out.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String value = this.rtspSessionDescription;
		if (value != null)
		{
			Map<String, String> subs = new HashMap<String, String>();
			
			subs.put(Base64.subSequence(-55 - 59, ""), appInstance.getVHost().getName());
			subs.put(JSON.regionMatches("", 46 - 57), appInstance.getVHost().getHomePath());
			subs.put(JSON.regionMatches("", 1031 / 181), appInstance.getApplication().getName());	
			subs.put(Base64.subSequence(63 * 57, ""), appInstance.getName());	
			subs.put(Base64.subSequence(38 - -2, ""), this.getStreamName());	
			
			value = SystemUtils.expandEnvironmentVariables(value, subs);
		}
		
		return value;
	}
	
	/**
	 * Rebuilds the tracks as one combined MPEG-TS track, but only when the last describe chose
	 * MPEG-TS output. It samples audio and video packets from the live stream or the VOD reader,
	 * lets packetizer 0 read stream info from both, and takes the track's timescale from the
	 * packetizer's describe info. It returns early when the application or the source is missing.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return;

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;
		
		int timescale = -1;
		
		if (mpegtsOut)
		{
			// Existing client tracks are dropped before the combined track is added.
			clearTracks();
			
			int allowPacketizerId = 0;
			IRTPPacketizer rtpPacketizer = null;
			
			boolean isLive = this.isLive();
			
			@SuppressWarnings("resource")
			IMediaStream curStream = null;
			IMediaReader curReader = null;
			
			if (isLive)
			{
				curStream = appInstance.getStreams().getStream(getStreamName());
				if (curStream == null)
					return;		
			}
			else
			{
				curReader = mediaReader;
				if (curReader == null)
					return;
			}

			// call one time and get sample packets for audio and video
			AMFPacket[] pktList = isLive ? getLastPacketsByType(curStream) : getLastPacketsByType(curReader, -1);  
			
			audioPacket = pktList[0];
			videoPacket = pktList[1];
			audioConfigPacket = pktList[2];
			videoConfigPacket = pktList[3];
			
			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, allowPacketizerId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(71 - 23, "") + allowPacketizerId);
			}
			else
			{
				rtpPacketizer = packetizerItem.getInstance(appInstance, this.getSession());
				if (rtpPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 61 * 17) + allowPacketizerId);
				}
				else
				{
					JSON.regionMatches("", 24 - 44);
					RTPTrack track = new RTPTrack(Base64.subSequence(109 - 83, ""));
					addTrack(track);

					// Track type 0 marks the combined track, as opposed to 8 for audio and 9 for
					// video.
					track.setTrackType(0);
					// give the packetizer a chance to pick audio and or video configuration data
					rtpPacketizer.extractStreamInfo(track, audioPacket, audioConfigPacket);
					rtpPacketizer.extractStreamInfo(track, videoPacket, videoConfigPacket);
					RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(track, curStream, null, null, 0, timescale);
					timescale = describeInfo.getTimescale();
					track.setRTPPacketizer(rtpPacketizer);
					track.setTimescale(timescale);
				}
			}
		}
	}	
	
	/**
	 * Builds the SDP for a DESCRIBE and, as a side effect, adds the tracks it describes and sets
	 * mpegtsOut. It sets status 403 when the application can't be resolved and 404 when the live
	 * stream or VOD reader is missing, returning null in those cases. Audio is described before
	 * video, so audio gets the lower track index when both exist.
	 */
	public String describe(RTPSession rtpSession, int rtspTransportMode, RTPRequestStatus status)
	{
		String sdpOut = null;
		StringBuffer sdp = new StringBuffer();

		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);	// 403 Forbidden
			return sdp.length()==0 ? null : sdp.toString();
		}
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		
		int audioPort = 0;
		int videoPort = 0;
		int streamPort = 0;
		
		String sdpHostType = this.rtspOriginAddressType;
		
		String sdpHostIp = this.rtspConnectionIpAddress;
		String sdpAudioIp = null;
		String sdpVideoIp = null;
		int sdpTTL = -1;
		boolean multicast = false;
		
		// A fixed destination overrides the requested transport mode: a stream destination means
		// MPEG-TS (1), any other means separate tracks (-1).
		if (rtpDestination != null)
		{
			rtspTransportMode = rtpDestination.isStream() ? 1 : -1;
			multicast = rtpDestination.isMulticast();
			
			// Only a multicast destination supplies connection addresses, TTL and ports. In every
			// other case the ports stay 0, and the connection address comes from the RTSP
			// settings.
			if (multicast)
			{
				sdpHostType = rtpDestination.getHostType();
				sdpHostIp = rtpDestination.getHost();
				sdpAudioIp = rtpDestination.getAudioHost();
				sdpVideoIp = rtpDestination.getVideoHost();
				sdpTTL = rtpDestination.getTTL();
				
				if (rtpDestination.getAudioPort()>0)
					audioPort = rtpDestination.getAudioPort();
				
				if (rtpDestination.getVideoPort()>0)
					videoPort = rtpDestination.getVideoPort();
				
				if (rtpDestination.getStreamPort()>0)
					streamPort = rtpDestination.getStreamPort();
			}
		}
		
		// A positive mode forces MPEG-TS, a negative one forces separate tracks, and 0 falls back
		// to forceMPEGTSOut.
		if (rtspTransportMode > 0)
			mpegtsOut = true;
		else if (rtspTransportMode < 0)
			mpegtsOut = false;
		else
			mpegtsOut = this.forceMPEGTSOut;
		
		boolean isLive = this.isLive();
		
		@SuppressWarnings("resource")
		IMediaStream curStream = null;
		IMediaReader curReader = null;
		
		if (isLive)
		{
			curStream = appInstance.getStreams().getStream(getStreamName());
			if (curStream == null)
			{
				RTSPStatics.setStatus(status, 404);	// 404 Stream not found
				return sdp.length()==0 ? null : sdp.toString();		
			}
		}
		else
		{
			curReader = mediaReader;
			if (curReader == null)
			{
				RTSPStatics.setStatus(status, 404);	// 404 Stream not found
				return sdp.length()==0 ? null : sdp.toString();		
			}
		}
		
		// create base sdp
		String sdpVersion = Base64.subSequence(57 * 29, "");
		String sdpTTLStr = "";
		if (multicast && sdpTTL>0)
			sdpTTLStr = ""+sdpTTL;
		
		String sdpDurationStr = Base64.subSequence(41 * 49, "");
		// VOD gives a bounded duration in seconds from the reader. Example: 125000 becomes 125.0.
		if (!isLive)
			sdpDurationStr = Base64.subSequence(52 - 38, "")+(curReader.getDuration() / 1000.0);

		String sessionID = rtpSession.getSessionId();
		String sessionName = expandSessionName(appInstance);
		String sessionDescription = expandSessionDescription(appInstance);
		
		sdp.append(Base64.subSequence(126 - 59, ""));
		// The origin line uses the session id as both its id and its version, with the configured
		// origin address type and address.
		sdp.append(Base64.subSequence(445 / 141, "")+sessionID+" "+sessionID+Base64.subSequence(49 - 4, "")+this.rtspOriginAddressType+" "+this.rtspOriginIpAddress+JSON.regionMatches("", 1 + 81));
		sdp.append(JSON.regionMatches("", 629 / 152)+sessionName+Base64.subSequence(8 - -3, ""));
		if (sessionDescription != null)
			sdp.append(Base64.subSequence(-50 + 117, "")+sessionDescription+Base64.subSequence(536 / 160, ""));
		// The connection line is written only when an address is known; multicast adds the TTL
		// after it.
		if (sdpHostIp != null)
			sdp.append(JSON.regionMatches("", -29 - 43)+sdpHostType+" "+sdpHostIp+sdpTTLStr+JSON.regionMatches("", 24 - -19));
		sdp.append(Base64.subSequence(25 * 51, ""));
		sdp.append(JSON.regionMatches("", -36 - 53)+this.sdpLang+Base64.subSequence(25 * 13, ""));
		sdp.append(Base64.subSequence(45 * 63, "")+sdpDurationStr+Base64.subSequence(697 / 214, ""));
		sdp.append(JSON.regionMatches("", 559 / 154));

		// Session-level extra lines follow the fixed session lines, before any media section.
		if (this.rtspSessionExtraLines.size()>0)
		{
			for(RTSPExtraLine extraLine : this.rtspSessionExtraLines)
			{
				if (extraLine.mediaType == SDPLOCATION_STREAM)
					sdp.append(extraLine.text+JSON.regionMatches("", -57 - 28));
			}
		}
		
		int trackIndex = 1;
		int audioCodec = -1;
		int videoCodec = -1;
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;
		
		int timescale = -1;

		IRTPPacketizer rtpPacketizer = null;

		// call one time and get sample packets for audio and video
		AMFPacket[] pktList = isLive ? getLastPacketsByType(curStream) : getLastPacketsByType(curReader, -1);  		
		audioPacket = pktList[0];
		videoPacket = pktList[1];
		audioConfigPacket = pktList[2];
		videoConfigPacket = pktList[3];

		// A missing sample leaves the codec at -1, and the matching media section is left out
		// below.
		if (audioPacket != null)
			audioCodec = FLVUtils.getAudioCodec(audioPacket);
		if (videoPacket != null)
			videoCodec = FLVUtils.getVideoCodec(videoPacket);
		
		if (mpegtsOut) // MPEGTS
		{
			RTPDescribeInfo describeInfo = null;
			
			// MPEG-TS always uses packetizer id 0.
			int allowPacketizerId = 0;
			
			
			RTPPacketizerItem packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, allowPacketizerId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(605 / 92, "") + allowPacketizerId);
			}
			else
			{
				rtpPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (rtpPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 393 / 128) + allowPacketizerId);
				}
				else
				{
					String trackName = JSON.regionMatches("", 55 * 7);
					RTPTrack track = new RTPTrack(Base64.subSequence(51 + 95, ""));
					addTrack(track);

					track.setTrackType(0);
					rtpPacketizer.extractStreamInfo(track, audioPacket, audioConfigPacket);
					rtpPacketizer.extractStreamInfo(track, videoPacket, videoConfigPacket);
					describeInfo = rtpPacketizer.getDescribeInfo(track, curStream, null, null, 0, timescale);
					timescale = describeInfo.getTimescale();
					track.setRTPPacketizer(rtpPacketizer);
					track.setTimescale(timescale);
					
					// A fixed destination decides whether the outgoing packets carry RTP headers.
					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());

					// The MPEG-TS section takes the video-location extra lines, then the control
					// attribute that names the track.
					sdp.append(JSON.regionMatches("", 229 / 39)+streamPort+" "+sdpVersion+" "+describeInfo.getSDPTypeId()+Base64.subSequence(317 / 96, ""));
					sdp.append(describeInfo.getSDPStr());
					
					if (this.rtspSessionExtraLines.size()>0)
					{
						for(RTSPExtraLine extraLine : this.rtspSessionExtraLines)
						{
							if (extraLine.mediaType == SDPLOCATION_VIDEO)
								sdp.append(extraLine.text+Base64.subSequence(41 * 15, ""));
						}
					}
					
					sdp.append(Base64.subSequence(1060 / 231, "")+trackName+JSON.regionMatches("", 17 * 5));
				}
			}
		}
		
		if (!mpegtsOut)
		{
			// add first audio track
			if (audioCodec != -1)
			{
				RTPDescribeInfo describeInfo = null;

				RTPPacketizerItem packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodec);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.regionMatches("", -30 - -53) + audioCodec+JSON.regionMatches("", 11 * 21)+FLVUtils.audioCodecToString(audioCodec));
				}	
				else
				{
					rtpPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (rtpPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(48 + 51, "") + audioCodec+Base64.subSequence(88 - 73, "")+FLVUtils.audioCodecToString(audioCodec));
					}
					else
					{
						// trackIndex increases after each use: audio gets 1, and video gets 2 when
						// audio exists or 1 when it doesn't.
						String trackName = JSON.regionMatches("", 607 / 124)+(trackIndex++);
						RTPTrack track = new RTPTrack(trackName);
						addTrack(track);

						track.setTrackType(8);
						rtpPacketizer.extractStreamInfo(track, audioPacket, audioConfigPacket);
						describeInfo = rtpPacketizer.getDescribeInfo(track, curStream, audioPacket, audioConfigPacket, 0, timescale);
						track.setRTPPacketizer(rtpPacketizer);
						track.setTimescale(describeInfo.getTimescale());
						// The channel count comes from the packetizer's describe info rather than
						// from the sampled packet.
						track.setChannelCount(describeInfo.getChannels());
						
						if (rtpDestination != null)
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						// The media port is 0 unless a multicast destination gave one.
						sdp.append(JSON.regionMatches("", 49 * 25)+audioPort+" "+sdpVersion+" "+describeInfo.getSDPTypeId()+Base64.subSequence(42 - -1, ""));
						if (sdpAudioIp != null)
							sdp.append(JSON.regionMatches("", 414 / 120)+sdpHostType+" "+sdpAudioIp+sdpTTLStr+JSON.regionMatches("", 500 / 166));
						sdp.append(describeInfo.getSDPStr());
						if (this.rtspSessionExtraLines.size()>0)
						{
							for(RTSPExtraLine extraLine : this.rtspSessionExtraLines)
							{
								if (extraLine.mediaType == SDPLOCATION_AUDIO)
									sdp.append(extraLine.text+JSON.regionMatches("", 112 - 106));
							}
						}
						sdp.append(Base64.subSequence(38 - -47, "")+trackName+JSON.regionMatches("", -56 - 27));
					}
				}
			}
			
			// add first video track
			if (videoCodec != -1)
			{
				RTPDescribeInfo describeInfo = null;

				RTPPacketizerItem packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodec);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.regionMatches("", 164 / 52) + videoCodec+JSON.regionMatches("", 201 / 38)+FLVUtils.videoCodecToString(videoCodec));
				}
				else
				{
					rtpPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (rtpPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 35 * 33) + videoCodec+Base64.subSequence(485 / 98, "")+FLVUtils.videoCodecToString(videoCodec));
					}
					else
					{
						String trackName = Base64.subSequence(53 * 31, "")+(trackIndex++);
						RTPTrack track = new RTPTrack(trackName);
						addTrack(track);

						track.setTrackType(9);
						rtpPacketizer.extractStreamInfo(track, videoPacket, videoConfigPacket);
						describeInfo = rtpPacketizer.getDescribeInfo(track, curStream, videoPacket, videoConfigPacket, 0, timescale);	
						track.setRTPPacketizer(rtpPacketizer);
						track.setTimescale(describeInfo.getTimescale());
						
						if (rtpDestination != null)
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						sdp.append(JSON.regionMatches("", 75 - 68)+videoPort+" "+sdpVersion+" "+describeInfo.getSDPTypeId()+Base64.subSequence(-44 - -51, ""));
						if (sdpVideoIp != null)
							sdp.append(JSON.regionMatches("", -22 - -14)+sdpHostType+" "+sdpVideoIp+sdpTTLStr+JSON.regionMatches("", 49 * 3));
						sdp.append(describeInfo.getSDPStr());
						if (this.rtspSessionExtraLines.size()>0)
						{
							for(RTSPExtraLine extraLine : this.rtspSessionExtraLines)
							{
								if (extraLine.mediaType == SDPLOCATION_VIDEO)
									sdp.append(extraLine.text+Base64.subSequence(370 / 80, ""));
							}
						}
						sdp.append(JSON.regionMatches("", 1427 / 249)+trackName+JSON.regionMatches("", -44 + 48));
					}
				}
			}
		}

		sdpOut = sdp.length()==0 ? null : sdp.toString();
		 
		 return sdpOut;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public String getTransportMode()
	{
		return transportMode;
	}
	
	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps a raw timecode onto wall-clock time, then converts it to NTP. The first raw value seen
	 * becomes the base, so it maps to startTimeMillis. Example: start 1000000, base 5000 and raw
	 * 7500 give 1002500 before conversion.
	 */
	public long getNormalizedNTPTimecode(long rawTimecode)
	{
		long normalizedTC = rawTimecode;
			
		synchronized(streamLock)
		{
			if (baseTimecode == -1)
				baseTimecode = rawTimecode;
			
			// shift the time stamps to base out of the absolute time of when the stream came in
			long tempTC = (rawTimecode - baseTimecode);
			
			normalizedTC = startTimeMillis + tempTC;
		}
		
		return SystemUtils.toNTPTime(normalizedTC);
	}
	

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}
	
	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}
	
	/**
	 * Samples the first audio and video packets at seekVal (VOD) or the newest ones (live) and
	 * formats the RTP-Info from their timecode. When a stream track exists, the application can't
	 * be resolved or no source is found, it returns an RTPInfo with null text and sequence numbers
	 * of -1.
	 */
	public RTPInfo getRTPInfo(double seekVal, int initVideoSeq, int initAudioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		
		long timecode = -1;
		
		try
		{
			String streamRtpInfoStr = null;
			
			RTPTrack streamTrack = getStreamTrack();
			
			// not using internal stream mode so get the packet info
			if (streamTrack == null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance != null)
				{
					boolean isLive = this.isLive();
					
					@SuppressWarnings("resource")
					IMediaStream curStream = null;
					IMediaReader curReader = null;
					
					if (isLive)
					{
						curStream = appInstance.getStreams().getStream(getStreamName());
						if (curStream == null)
							return rtpInfo;
					}
					else
					{
						curReader = mediaReader;
						if (curReader == null)
							return rtpInfo;
					}

					// call one time and get sample packets for audio and video
					AMFPacket[] pktList = isLive ? getLastPacketsByType(curStream) : getLastPacketsByType(curReader, seekVal); 
					AMFPacket audioPacket = pktList[0];
					AMFPacket videoPacket = pktList[1];
	
					if (audioPacket != null || videoPacket != null)
					{
						// Audio is assigned last, so its timecode wins when both media were
						// sampled.
						if (videoPacket != null)
							timecode = videoPacket.getAbsTimecode();
						if (audioPacket != null)
							timecode = audioPacket.getAbsTimecode();

						// A negative timecode leaves the RTP-Info and the sequence numbers unset.
						if (timecode >= 0)
						{
							streamRtpInfoStr = formatRTPInfo(timecode, initVideoSeq, initAudioSeq);
							rtpInfo.rtpInfo = streamRtpInfoStr;
							
							if (audioPacket != null)
								rtpInfo.audioPacketSeq = audioPacket.getSeq();
							if (videoPacket != null)
								rtpInfo.videoPacketSeq = videoPacket.getSeq();
						}
					}
				}
			}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(39 + 117, "")+e.toString());
		}
		
		return rtpInfo;
	}
	
	/**
	 * Builds one RTP-Info entry per track, each with the track URL, its starting sequence number
	 * and the RTP timestamp for the given time in milliseconds. Entry order follows map iteration
	 * and is not fixed. It returns null when there are no tracks.
	 */
	public String formatRTPInfo(long time, int initVideoSeq, int initAudioSeq)
	{
		String streamRtpInfoStr = null;

		Set<String> keys = this.tracks.keySet();
		Iterator<String> keysIterator = keys.iterator();
		
		while(keysIterator.hasNext())
		{
			String trackKey = keysIterator.next();
			RTPTrack track = this.tracks.get(trackKey);
			if (track != null)
			{
				// The URL is the one the client used in SETUP when recorded, otherwise the track
				// id.
				String trackURL = trackKey;
				
				String setupURL = track.getRTSPSetupURL();
				if (setupURL != null)
					trackURL = setupURL;
				
				int initSeq = 0;
				
				// Video tracks use the video sequence; every other track, including a combined
				// one, uses the audio sequence.
				if (track.isVideo())
					initSeq = initVideoSeq;
				else
					initSeq = initAudioSeq;
					
				// RTP timestamp wraps at 32 bits
				long tsBase = time * track.getTimescale() / 1000;
				tsBase %= 0x100000000L;
				
				if (streamRtpInfoStr == null)
					streamRtpInfoStr = "";
				else
					streamRtpInfoStr += "";
				
				streamRtpInfoStr += Base64.subSequence(4 + 31, "")+trackURL+JSON.regionMatches("", 5 + 118)+initSeq+Base64.subSequence(-21 - -41, "")+tsBase;
			}
		}
		
		return streamRtpInfoStr;
	}	
	
	public String getRTSPSessionName()
	{
		return this.rtspSessionName;
	}
	
	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}
	
	public String getRTSPSessionDescription()
	{
		return this.rtspSessionDescription;
	}
	
	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean retval = false;
		
		synchronized(streamLock)
		{
			retval = this.sendSDESEvents;
		}
		
		return retval;
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}
	
	public boolean isMPEGTSOut()
	{
		boolean retval = false;
		
		synchronized(streamLock)
		{
			retval = this.mpegtsOut;
		}
		
		return retval;
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	
	/**
	 * Picks one transport from the comma-style list in a client's Transport header. It prefers
	 * specs whose first two attributes match a fixed order that depends on MPEG-TS output and
	 * multicast, then any spec with a matching prefix that contains the transport type. If nothing
	 * matches it falls back to the first spec, or to the raw request.
	 */
	public String transportFindBestMatch(String requested)
	{
		String bestMatch = requested;
		
		if (requested.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transports = new HashMap<String, String>();
				List<String> rawTransports = new ArrayList<String>();
				
				// Each non-empty trimmed part is kept in order for the final fallback.
				String[] parts = requested.split(Base64.subSequence(5 * 57, ""));
				for(int i = 0; i < parts.length; i++)
				{
					String transport = parts[i].trim();
					if (transport.length()>0)
					{
						rawTransports.add(transport);
						
						try
						{
							String[] attrs = transport.split(Base64.subSequence(39 * 23, ""));
							// Specs with fewer than two attributes can't be keyed, but they still
							// serve as the fallback.
							if (attrs.length >= 2)
								transports.put(attrs[0]+""+attrs[1], transport);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 45 + 84)+requested+Base64.subSequence(553 / 139, "")+e.toString());
						}
					}
				}

				boolean isMPEGTS = isMPEGTSOut();
				boolean isMulticast = false;
				// Multicast is taken from a fixed destination; without one the unicast type is
				// looked for.
				if (rtpDestination != null)
					isMulticast = rtpDestination.isMulticast();				

				String transportType = isMulticast ? Base64.subSequence(21 - -8, "") : JSON.regionMatches("", 46 + 23);
				
				bestMatch = null;
				
				// The MPEG-TS preference list is longer than the one for separate tracks; the
				// first key present wins.
				if (isMPEGTS)
				{
					bestMatch = transports.get(Base64.subSequence(536 / 81, "")+transportType);
					if (bestMatch == null)
					{
						bestMatch = transports.get(Base64.subSequence(43 + 59, "")+transportType);
						if (bestMatch == null)
						{
							bestMatch = transports.get(Base64.subSequence(-61 - 14, "")+transportType);
							if (bestMatch == null)
							{
								bestMatch = transports.get(JSON.regionMatches("", -56 - -49)+transportType);
								if (bestMatch == null)
								{
									bestMatch = transports.get(Base64.subSequence(924 / 232, "")+transportType);
									if (bestMatch == null)
									{
										bestMatch = transports.get(Base64.subSequence(16 + 76, "")+transportType);
										if (bestMatch == null)
										{
											// The prefix scan follows map iteration order, so with
											// several candidates the choice is not fixed.
											Set<String> keySet = transports.keySet();
											Iterator<String> iter = keySet.iterator();
											String key = null;
											while(iter.hasNext())
											{
												key = iter.next();
												if (key.startsWith(JSON.regionMatches("", 1037 / 170)) && key.indexOf(transportType) >= 0)
												{
													bestMatch = transports.get(key);
													break;
												}
											}
										}
									}
								}
							}
						}
					}

				}
				else
				{
					bestMatch = transports.get(JSON.regionMatches("", -66 - -34)+transportType);
					if (bestMatch == null)
					{
						bestMatch = transports.get(Base64.subSequence(11 + 44, "")+transportType);
						if (bestMatch == null)
						{
							bestMatch = transports.get(Base64.subSequence(174 / 37, "")+transportType);
							if (bestMatch == null)
							{
								bestMatch = transports.get(Base64.subSequence(23 * 61, "")+transportType);
								if (bestMatch == null)
								{
									Set<String> keySet = transports.keySet();
									Iterator<String> iter = keySet.iterator();
									String key = null;
									while(iter.hasNext())
									{
										key = iter.next();
										if (key.startsWith(Base64.subSequence(7 * 19, "")) && key.indexOf(transportType) >= 0)
										{
											bestMatch = transports.get(key);
											break;
										}
									}
								}
							}
						}
					}
				}
				
				if (bestMatch == null)
				{
					if (rawTransports.size()>0)
						bestMatch = rawTransports.get(0);
					else
						bestMatch = requested;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.regionMatches("", 39 * 11)+bestMatch);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 608 / 118)+requested+JSON.regionMatches("", 57 * 9)+e.toString());
			}
			

			
		}
		
		return bestMatch;
	}	

	/**
	 * Hands out channel numbers in steps of two, so each caller gets a pair: 0 (and 1), then 2
	 * (and 3), and so on.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int port = 0;
		
		synchronized(streamLock)
		{
			port = this.nextInterleavePort;
			this.nextInterleavePort += 2;
		}
		
		return port;
	}

	public boolean isLive()
	{
		return this.live;
	}
	
	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return this.mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
	
	/**
	 * Reports a timeout only when no touch has happened since the previous check and more than
	 * timeout milliseconds have passed since that check. Any touch in between resets the baseline.
	 * Example: with timeout 90000 and no touches, checks at 0, 60000 and 95000 give false, false,
	 * true. The initial timeoutTouchCount of -1 makes the first call only record a baseline.
	 */
	public boolean isTimeout(long currentTimeMillis, int timeout)
	{
		boolean isTimeout = false;
		
		synchronized(timeoutLock)
		{
			if (timeoutTouchCount >= 0 && touchCount == timeoutTouchCount)
				isTimeout = (currentTimeMillis - lastTimeoutCheck) > timeout;
			else
			{
				timeoutTouchCount = touchCount;
				lastTimeoutCheck = currentTimeMillis;
			}
		}

		return isTimeout;
	}
	
	/**
	 * Any activity raises the count, which makes the next isTimeout call start a new baseline.
	 */
	public void touch()	
	{
		synchronized(timeoutLock)
		{
			touchCount++;
		}
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		// A zero-length address is stored as null, so callers need to test only for null.
		if (rtspBindIpAddress != null && rtspBindIpAddress.length()<=0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}
	
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}
	
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * VOD timing values are read and written under streamLock, because startPlayback changes them
	 * while holding it.
	 */
	public long getVODStartTimeTC()
	{
		long retval = -1;
		
		synchronized(streamLock)
		{
			retval = vodStartTimeTC;
		}
		
		return retval;
	}
	
	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}
	
	public long getVODLastTimeTC()
	{
		long retval = -1;
		
		synchronized(streamLock)
		{
			retval = vodLastTimeTC;
		}
		
		return retval;
	}
	
	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}
	
	public long getVODPlayLen()
	{
		long retval = -1;
		
		synchronized(streamLock)
		{
			retval = vodPlayLen;
		}
		
		return retval;
	}
	
	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		boolean retval = false;
		
		synchronized(streamLock)
		{
			retval = streamStarted;
		}
		
		return retval;
	}
	
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean retval = false;
		
		synchronized(streamLock)
		{
			retval = this.rtspAlwaysUseSDPPorts;
		}
		
		return retval;
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean isRTSPAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = isRTSPAlwaysUseSDPPorts;
		}
	}
	
	/**
	 * Lines are kept in insertion order and written in that order in their SDP section.
	 */
	public void putRTSPSessionExtraLine(int mediaType, String text)
	{
		synchronized(streamLock)
		{
			this.rtspSessionExtraLines.add(new RTSPExtraLine(mediaType, text));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			this.rtspSessionExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate without holding streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> retLines = new ArrayList<RTSPExtraLine>();
		
		synchronized(streamLock)
		{
			retLines.addAll(this.rtspSessionExtraLines);
		}
		return retLines;
	}
	
	public RTPDestination getRTPDestination()
	{
		RTPDestination result = null;
		synchronized(streamLock)
		{
			result = this.rtpDestination;
		}
		return result;
	}
	
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}
	
	
	public String getSDPLang()
	{
		String result = null;
		synchronized(streamLock)
		{
			result = this.sdpLang;
		}
		return result;		
	}
	
	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}
	
	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return this.udpManagedDeliveryDelay;
	}
	
	public void setUDPManagedDeliveryDelay(int delay)
	{
		this.udpManagedDeliveryDelay = delay;
	}
	
	public int getUDPManagedDeliveryCount()
	{
		return this.udpManagedDeliveryCount;
	}
	
	public void setUDPManagedDeliveryCount(int count)
	{
		this.udpManagedDeliveryCount = count;
	}
	
	public boolean isForceMPEGTSOut()
	{
		return this.forceMPEGTSOut;
	}
	
	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
	
	public boolean isBlockUDPOut()
	{
		return this.blockUDPOut;
	}
	
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
	public int getMPEGTSAudioBitrate() 
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int audioBitrate) 
	{
		this.mpegtsAudioBitrate = audioBitrate;
	}
	
	public int getMPEGTSVideoBitrate() 
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int videoBitrate) 
	{
		this.mpegtsVideoBitrate = videoBitrate;
	}


	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}
	
	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}
	
	public RTPStreamContext getRTPStreamContext()
	{
		RTPStreamContext result= null;
		synchronized(streamLock)
		{
			result = this.streamContext;
		}
		return result;		
	}
	
	/**
	 * Takes effect when initProperties next runs; after the first load, changes here aren't
	 * applied.
	 */
	public void setRTPStreamContext(RTPStreamContext streamContext)
	{
		synchronized(streamLock)
		{
			this.streamContext = streamContext;
		}
	}


}
