/*
 * Turns an MPEG transport stream, carried raw or inside RTP, into separate audio and video tracks.
 * handleRTPPacket strips any RTP header, and handleRTPPacketInner walks each 188-byte TS packet.
 * It rebuilds PAT and PMT sections to learn which PIDs carry audio and video, then reads PES
 * headers for sizes and PTS/DTS. Audio payload flows through beginAudioFrame, appendAudioData and
 * flushAudioFrames, which emit AAC, MP3 or AC-3 frames. Video flows through beginVideoFrame,
 * appendVideoData and flushVideoFrames, which write codec config first and rewrite H.264 start
 * codes as length prefixes. All parse state lives in instance fields carried from call to call, so
 * startup must run first and packets must be fed in stream order.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Acts both as the RTP depacketizer for one MPEG-TS track and as the timecode source for its RTCP
 * handler, through getAdjTimecode. Each instance keeps its own parse state, but debugTSOffset is
 * static and so shifts timestamps in every instance.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Window, in milliseconds, that the reference timestamp, the wall-clock low bits and the
	 * mapped value must each keep from the 33-bit wrap point before system-time mapping is
	 * accepted. It is multiplied by 90 to get 90 kHz ticks, so 2000 becomes 180000.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000;	// 2 seconds
	/**
	 * Keeps the low 33 bits, the width of an MPEG-TS timestamp: 0x1ffffffff is 2^33 - 1.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1ffffffffL;
	/**
	 * Selects the bits just above the 33-bit timestamp field. The mapped wall-clock value masked
	 * with it gives the high bits installed into every rollover timecode.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xffe00000000L;

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * Constants for the transport packet walk: each TS packet is exactly 188 bytes and begins with
	 * 0x47, and an RTP header with no CSRCs or extensions is 12 bytes.
	 */
	public static final int TS_PACKETLEN = 188;							// transport stream packet length
	public static final int TS_RTPHEADER = 12;							// standard RTP header length
	public static final int TS_SYNCBYTE = 0x47;						// transport stream packet sync byte
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * Command type codes read from splice information sections. Only splice insert is decoded
	 * field by field; any other type is logged and its descriptor loop is not parsed.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xFF;

	/**
	 * Stream type values from PMT elementary stream entries that name video encodings.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;

	/**
	 * Lookup rows of {stream type, video codec id} scanned by streamTypeToVideoCodec. A stream
	 * type absent from it is not treated as video.
	 */
	public static final int STREAMTYPES_VIDEO[][] = {};

	/**
	 * Stream type values from PMT entries that name audio encodings.
	 */
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	public static final int STREAMTYPE_AUDIO_AC3_1 = 0x06;
	public static final int STREAMTYPE_AUDIO_AC3_2 = 0x81;

	/**
	 * Lookup rows of {stream type, audio codec id} scanned by streamTypeToAudioCodec. A stream
	 * type absent from it is not treated as audio.
	 */
	public static final int STREAMTYPES_AUDIO[][] = {};

	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * RTP timestamp of the latest RTP-wrapped packet, read from header bytes 4 to 7. It stays -1
	 * while input is raw transport stream, which keeps getAdjTimecode at -1.
	 */
	private long syncTimecode = -1;
	private long pendingTimecode = -1;
	private boolean waitForFirstEnd = true;
	private int pendingCount = 0;
	/**
	 * PID listed for program number 0 in the PAT, the network PID. Packets on it are recognised
	 * and otherwise ignored.
	 */
	private int patPID = -1;
	/**
	 * PMT PIDs announced by the PAT. Any packet whose PID is in this set is parsed as a PMT
	 * section. Entries are only ever added.
	 */
	private Set<Integer> pmtPIDs = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT, -1 until a PMT has picked a stream. Only packets on
	 * these two PIDs reach the PES parser.
	 */
	private int videoPID = -1;
	private int audioPID = -1;
	/**
	 * Filters resolved in startup, where -1 or null means no filter. Without filters parsePMT
	 * takes the first suitable stream of each parsed section.
	 */
	private int requestedVideoPID = -1;
	private int requestedAudioPID = -1;
	private String requestedAudioLanguage = null;
	private int requestedProgramID = -1;
	private boolean debugPrint = false;
	private boolean packetDebugEnabled = false;

	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	/**
	 * videoTimecode is the last PTS seen on the video PID, and lastVideoTimecode is the PTS that
	 * opened the current frame. When they are equal, a new PES continues the same frame.
	 */
	private long lastVideoTimecode = -1;
	private long videoTimecode = -1;

	private int audioCodec = -1;
	/**
	 * Payload byte count declared by the current audio PES, or -1 when no audio PES is open.
	 * appendAudioData refuses a chunk once pendingAudioBytes would exceed it.
	 */
	private int pendingAudioLength = -1;
	private int pendingAudioBytes = 0;
	private boolean firstAudioFrame = true;
	/**
	 * Timestamp of the current audio PES in 90 kHz ticks, held in a 33-bit rollover counter so
	 * values keep rising across the timestamp wrap.
	 */
	private RolloverLong audioTimecode = new RolloverLong(33);	// MPEG-TS is 33 bit timestamps
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Bytes of the ADTS header still to skip at the start of an AAC PES on the single-frame path.
	 * The skip can span several TS payloads.
	 */
	private int audioHeaderSkip = 0;
	/**
	 * Sample rate and channel indices of the last AAC config emitted. Both are -1 until the first
	 * frame, so that frame always counts as a new configuration.
	 */
	private int audioRateIndex = -1;
	private int audioChannelIndex = -1;
	/**
	 * Set when a new AAC codec config has been stored on the audio track and must be written
	 * before the next audio frame.
	 */
	private boolean codecConfigPending = false;
	/**
	 * Per-PES choice made on the first payload. 0 means undecided. 1 means the PES is longer than
	 * its first frame, so the payload is buffered and split into frames. -1 means it holds one
	 * frame, which is forwarded as fragments.
	 */
	private int audioSizeCheck = 0;

	/**
	 * When true, a PES is taken to start on a frame boundary. When false, audio is buffered and
	 * scanned for frames, and video start codes are searched in a lookahead buffer.
	 */
	private boolean audioAligned = true;
	private boolean videoAligned = true;
	/**
	 * Counts consecutive PES packets merged into one video frame because they carried the same
	 * PTS. Once it passes videoExtensionCountMax, the next PES starts a new frame even if the PTS
	 * is unchanged.
	 */
	private int videoExtensionCount = 0;
	private int videoExtensionCountMax = 30;
	private boolean videoStarted = false;

	/**
	 * Lookahead buffer for unaligned video: the payloads of the first two TS packets of a new PES
	 * are gathered here before the start code is searched. videoPendingPts and videoPendingDts
	 * hold that PES's timestamps until the new frame begins.
	 */
	private byte[] videoPending = null;
	private int videoPendingLen = 0;
	private int videoPendingCount = 0;
	private long videoPendingPts = 0;
	private long videoPendingDts = 0;
	private int videoPendingHeader = 0;

	/**
	 * audioBuffer collects a whole PES for frame scanning, with room at its head for
	 * audioLeftover, the trailing partial frame of the previous PES. maxAudioFrameSize is the
	 * largest frame emitted so far and limits how much leftover is kept.
	 */
	private byte[] audioBuffer = null;
	private byte[] audioLeftover = null;
	private int maxAudioFrameSize = -1;
	private boolean loggedTransportPacket = false;

	/**
	 * Continuity tracking done by appendAudioData: the next counter expected, kept unwrapped and
	 * compared modulo 16, and whether every packet of the current PES matched.
	 */
	private int videoContinuity = -1;
	private boolean videoContinuityOk = true;
	/**
	 * The same continuity tracking for video, kept by appendVideoFragment. When
	 * dropIncompleteVideoFrames is set, a mismatch makes flushVideoFrames discard the frame.
	 */
	private int pendingContinuity = -1;
	private boolean pendingContinuityOk = true;

	private boolean dropIncompleteVideoFrames = false;
	private boolean logIncompleteVideoFrames = false;
	private int videoCodec = -1;
	/**
	 * Expected payload size of the current video frame and the bytes gathered so far. The size is
	 * 0 when the PES length field was 0 and -1 when no frame is open. flushVideoFrames drops a
	 * frame whose positive size was not met exactly.
	 */
	private int pendingVideoSize = -1;
	private int pendingVideoBytes = 0;
	/**
	 * True until a codec config has been written for the video track; while it is true, no video
	 * frames are written.
	 */
	private boolean needsCodecConfig = true;
	/**
	 * 33-bit rollover counters for the current video frame's timestamps. hasPts and hasDts record
	 * whether the opening PES carried each value.
	 */
	private RolloverLong pendingVideoTimecode = new RolloverLong(33);	// MPEG-TS is 33 bit timestamps
	private RolloverLong pendingVideoPts = new RolloverLong(33);
	private boolean hasPts = false;
	private RolloverLong pendingVideoDts = new RolloverLong(33);
	private boolean hasDts = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingFragmentData = null;
	private int pendingChunkBytes = 0;
	private boolean pendingChunkActive = false;

	/**
	 * Make sure each elementary PID and each program number is logged once, even though every PMT
	 * arrival is parsed again.
	 */
	private Set<Integer> loggedPIDs = new HashSet<Integer>();
	private Set<Integer> loggedProgramPIDs = new HashSet<Integer>();
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkTotal = 0;

	private ITranscode transcoder = null;

	private int programMapPID = -1;

	private int packetOffset = -1;
	private byte[] packetBuffer = null;
	private int packetBufferOffset = 0;
	private long lastPacketPts = -1;
	private long lastPacketDts = -1;
	/**
	 * With adjustBFrameTimecodes set, H.264 packets are held back one frame in
	 * pendingBFramePacket. This lets the held packet's timecode be lowered once the next packet's
	 * timecode is known. lastBFrameTimecode is the largest timecode written that way.
	 */
	private boolean adjustBFrameTimecodes = false;
	private RTPPacket pendingBFramePacket = null;
	private long lastBFrameTimecode = -1;

	/**
	 * Enables picking up stream type 0x86 PIDs from the PMT and decoding their splice sections.
	 */
	private boolean spliceInfoEnabled = false;

	/**
	 * Receives the same high bits as the other rollover counters when system-time mapping takes
	 * effect.
	 */
	private RolloverLong ptsRollover = new RolloverLong(33);
	private byte pendingBuffer[] = null;
	private int spliceEventId = -1;
	private int pendingSeqCount = 0;
	/**
	 * First splice info PID found while spliceInfoEnabled is on, otherwise -1.
	 */
	private int spliceInfoPID = -1;
	/**
	 * Rate-limits warnings about bad sync bytes, reserved adaptation field control, overlong PES
	 * headers and leftover bytes, so a broken feed does not flood the log.
	 */
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	/**
	 * MP3 header parser state and its 4-byte scratch copy, created on first use and reused for
	 * every frame header check.
	 */
	private MP3HeaderData mp3Header = null;
	private byte mp3HeaderBytes[] = null;
	/**
	 * Partly received PMT sections keyed by PID, and the single partly received PAT section. Each
	 * is dropped when its section completes or a continuity counter is out of sequence.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	private PATHolder patHolder = null;

	/**
	 * When enabled, no audio or video payload is delivered until one PES timestamp has been
	 * anchored to the wall clock. systemTimeMapped records that this happened; it is done once per
	 * instance.
	 */
	private boolean mapTimeToSystemTime = false;
	private long systemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean systemTimeMapped = false;

	/**
	 * Added to every PTS and DTS parsed. It is static, so it shifts timestamps in every instance
	 * at once.
	 */
	public static long debugTSOffset = 0; // debug setting

	/**
	 * Allows AC-3 streams to be chosen as the default audio stream when no audio PID or language
	 * is requested.
	 */
	private boolean importAC3 = false;

	/**
	 * Records a slice of a byte array by reference: the array, where the slice begins and its
	 * length.
	 */
	class TempChunk
	{
		public byte bytes[] = null;
		public int  offset = 0;
		public int len = 0;

		public TempChunk(byte bytes[], int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}


	/**
	 * Changes the shared offset for all instances and prints the new value to standard output.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.subSequence(-4 - 26, "")+debugTSOffset);
		RTPDePacketizerMPEGTS.debugTSOffset = debugTSOffset;
	}

	/**
	 * Holds a video fragment waiting for more data. Its clear method runs whenever a video frame
	 * begins or is flushed.
	 */
	class PendingFragment
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;
		public int pendingFlags = 0;

		public void clear()
		{
			this.bytes = null;
			this.offset = 0;
			this.len = 0;
			this.pendingFlags = 0;
		}
	}

	/**
	 * Runs the base initialisation, then writes one debug line when debug logging is on.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 634 / 120));
	}

	/**
	 * Must run before packets arrive. It loads settings, resolves the PID, program and language
	 * filters, sets the audio and video packet defaults, and hooks this object into RTCP timecode
	 * handling.
	 */
	public void startup(RTPTrack theTrack)
	{
		waitForFirstEnd = theTrack.isWaitForFirstEnd();

		// Settings from the application properties are applied first and the stream's own context
		// second, so the context wins where both set a value.
		RTPDePacketizerMPEGTSContext config = new RTPDePacketizerMPEGTSContext();
		config.loadSettings(properties);
		this.applySettings(config);

		spliceInfoEnabled = properties.getPropertyBoolean(JSON.regionMatches("", 101 + 90), spliceInfoEnabled);
		
		RTPStream rtpStream = theTrack.getRTPStream();
		
		try
		{
			// Any exception here, including the one raised when rtpStream is null, falls to the
			// catch. The catch then takes the filters straight from the stream when it exists.
			RTPDePacketizerMPEGTSContext dpConfig = rtpStream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			this.applySettings(dpConfig);
			// Each filter is read with the stream's own value passed to get as the fallback.
			requestedAudioPID = dpConfig.audioPIDFilter.get(rtpStream.getMPEGTSAudioPID());
			requestedVideoPID = dpConfig.videoPIDFilter.get(rtpStream.getMPEGTSVideoPID());
			requestedProgramID = dpConfig.programIDFilter.get(rtpStream.getMPEGTSProgramID());
			requestedAudioLanguage = dpConfig.audioLanguageFilter.get(rtpStream.getMPEGTSAudioLanguage());
		}
		catch(Exception e)
		{
			if (rtpStream != null)
			{
				requestedAudioPID = rtpStream.getMPEGTSAudioPID();
				requestedVideoPID = rtpStream.getMPEGTSVideoPID();
				requestedProgramID = rtpStream.getMPEGTSProgramID();
				requestedAudioLanguage = rtpStream.getMPEGTSAudioLanguage();
			}
		}
		
		// Only settings that differ from their defaults are logged.
		if (!audioAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(49 - 6, "")+audioAligned);
		if (!videoAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 43 + 38)+videoAligned);
		if (adjustBFrameTimecodes)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 1036 / 211)+adjustBFrameTimecodes);
		if (dropIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -2 - -36));
		if (logIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(98 + 75, ""));
		// Defaults for outgoing audio packets. The codec is replaced by that of the stream
		// parsePMT selects.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		// Defaults for outgoing video packets, likewise given the selected stream's codec in
		// parsePMT.
		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);
		
		// The generic RTCP event handler gets this object as its timecode provider and is
		// registered on rtcpHandler, so RTCP events can ask getAdjTimecode for the current stream
		// time.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, theTrack);
	}

	/**
	 * Each setting's current value is passed as the fallback, so a source that leaves a setting
	 * undefined keeps what an earlier call applied. startup calls this once per settings source.
	 */
	private final void applySettings(RTPDePacketizerMPEGTSContext dpConfig)
	{
		audioAligned = dpConfig.audioIsAligned.get(audioAligned);
		videoAligned = dpConfig.videoIsAligned.get(videoAligned);
		adjustBFrameTimecodes = dpConfig.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
		dropIncompleteVideoFrames = dpConfig.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
		logIncompleteVideoFrames = dpConfig.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
		videoExtensionCountMax = dpConfig.videoExtensionCountMax.get(videoExtensionCountMax);
		
		mapTimeToSystemTime = dpConfig.mapTimeToSystemTime.get(mapTimeToSystemTime);
		systemTimeWindow = dpConfig.mapTimeToSystemTimeWindow.get(systemTimeWindow);
		importAC3 = dpConfig.importAC3.get(importAC3);
	}

	/**
	 * Linear scan of STREAMTYPES_AUDIO. It returns the second column of the first row whose first
	 * column equals the stream type. -1 means not audio, and parsePMT then tries video.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for(int i=0; i<STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
			{
				return STREAMTYPES_AUDIO[i][1];
			}
		}
		return -1;
	}

	/**
	 * The same scan over STREAMTYPES_VIDEO; -1 means not video.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for(int i=0; i<STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
			{
				return STREAMTYPES_VIDEO[i][1];
			}
		}
		return -1;
	}

	/**
	 * Accepts a track only when its sample type is present and, lowercased, starts with one of two
	 * prefixes. A null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack theTrack)
	{
		String sampleType = theTrack.getSampleType();
		if (sampleType == null || (!sampleType.toLowerCase().startsWith(Base64.subSequence(25 * 61, "")) && !sampleType.toLowerCase().startsWith(Base64.subSequence(772 / 127, ""))))
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns the latest RTP timestamp, converted by the RTCP handler with the track's timescale.
	 * Returns -1 when no RTP-wrapped packet has been seen or the handler does not yet report time
	 * sync for it.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			{
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
			}
		}

		return adjTimecode;
	}

	/**
	 * RTCP packets go to the base class and also to rtcpHandler, where startup registered the
	 * timecode event listener.
	 */
	@Override
	public void handleRTCPPacket(SocketAddress inetAddress, RTPTrack theTrack, byte[] pkt, int start, int len)
	{
		super.handleRTCPPacket(inetAddress, theTrack, pkt, start, len);
		rtcpHandler.handleRTCPPacket(inetAddress, theTrack, pkt, start, len);
	}

	public void shutdown(RTPTrack theTrack)
	{
	}
	
	/**
	 * Parses the program loop of a PAT section: len/4 entries, each a 2-byte program number and a
	 * 13-bit PID; trailing bytes under 4 are ignored. Callers pass a length that already excludes
	 * the 5 header bytes after the length field and the 4-byte CRC. For example, 00 01 E1 00 gives
	 * program 1 and PID 0xE100 & 0x1FFF = 0x100, which is added to pmtPIDs.
	 */
	public void parsePAT(RTPTrack theTrack, byte[] pkt, int start, int len)
	{
		try
		{
			int offset = 0;
			int count = len / 4;
			for(int i=0; i<count; i++)
			{
				int programNumber = BufferUtils.byteArrayToInt(pkt, start+offset, 2);
				offset += 2;

				int programMapPID = BufferUtils.byteArrayToInt(pkt, start+offset, 2) & 0x1FFF;
				offset += 2;

				// Program number 0 names the network PID rather than a PMT, so it is stored apart
				// from the PMT set.
				if (programNumber == 0)
				{
					patPID = programMapPID;
				}
				else
				{
					pmtPIDs.add(new Integer(programMapPID));
				}

				if (debugPrint)
				{
					System.out.println(JSON.regionMatches("", 106 - 77)+programNumber);
					System.out.println(Base64.subSequence(104 + 72, "")+Integer.toHexString(programMapPID));
				}
			}
		}
		catch (Exception e)
		{
			// A read past the buffer ends the loop early; entries parsed before it stay recorded.
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(538 / 166, "")+e.toString());
		}
	}
	
	/**
	 * Holds a PAT section that spans TS packets. data is sized to the bytes still expected, filled
	 * counts bytes copied, and continuityCounter is the counter the next packet must carry.
	 */
	class PATHolder
	{
		private byte data[] = null;
		private int filled = 0;
		private int continuityCounter = -1;
	}

	/**
	 * Same as PATHolder for a PMT section, plus the program number and program info length that
	 * parsePMT needs once the section is complete.
	 */
	class PMTHolder
	{
		private byte data[] = null;
		private int filled = 0;
		private int continuityCounter = -1;
		private int programNumber = 0;
		private int programInfoLength = 0;
	}
	
	/**
	 * Parses the elementary stream loop of a PMT section and chooses the audio and video PIDs. The
	 * data begins at the program info descriptors, so parsing starts programInfoLength bytes in.
	 * Each entry is a 1-byte stream type, a 13-bit PID and a 10-bit descriptor length, followed by
	 * that many descriptor bytes. The first choice of each kind creates a track; later choices
	 * only switch the PID.
	 */
	public void parsePMT(RTPTrack theTrack, int programNumber, byte[] pkt, int start, int len, int programInfoLength)
	{
		try
		{
			int offset = programInfoLength;

			int lastProgramVideoPID = -1;
			int lastProgramAudioPID = -1;

			// A do-while, so one entry is read even when len is below 5; the loop ends once offset
			// reaches len.
			do
			{
				int streamType = ((int)pkt[start+offset++]&0xFF);
				int elementaryPID = BufferUtils.byteArrayToInt(pkt, start+offset, 2)&0x1FFF;
				offset += 2;
				int esInfoLength = BufferUtils.byteArrayToInt(pkt, start+offset, 2)&0x03FF;
				offset += 2;
				
				Set<String> langs = new HashSet<String>();
				String mainLang = "";
				
				// Walks the entry's descriptors as tag and length pairs. Tag 0x0A with at least 3
				// bytes carries a language code; its first 3 bytes are lowercased and collected
				// for the language filter.
				if (esInfoLength > 0)
				{
					int count = 0;
					while(count+2 <= esInfoLength)
					{
						int descriptorTag = ((int)pkt[start+offset+count++]&0xFF);
						int descriptorLength = ((int)pkt[start+offset+count++]&0xFF);
						
						if (descriptorTag == 0x0A && descriptorLength>=3)
						{
							String language = null;
							try
							{
								language = new String(pkt, start+offset+count, 3);
							}
							catch(Exception e)
							{}
							
							if (language != null)
							{
								language = language.toLowerCase();
								langs.add(language);
								if (mainLang.length() > 0)
									mainLang += "";
								mainLang += language;
							}
						}
						
						count += descriptorLength;
						if (count >= esInfoLength)
							break;
					}
					
					offset += esInfoLength;
				}
				
				// With no language descriptor, a fixed default label is used; it appears only in
				// log lines.
				if (mainLang.length() <= 0)
					mainLang = JSON.regionMatches("", 78 + 16);
							
				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 39 - 34)+Integer.toHexString(elementaryPID)+JSON.regionMatches("", 459 / 74)+Integer.toHexString(streamType)+JSON.regionMatches("", 30 + 88)+mainLang);
				
				// With a program filter set, entries of other programs are logged but never
				// selected.
				boolean isRequestedProgram = true;
				if (requestedProgramID >= 0)
				{
					if (requestedProgramID != programNumber)
						isRequestedProgram = false;
				}
				
				Integer key = new Integer(programNumber);
				Integer key2 = new Integer(elementaryPID);
				// Each program number is logged once, together with whether it matched the program
				// filter.
				if (!loggedProgramPIDs.contains(key))
				{
					WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 17 * 21)+(isRequestedProgram?Base64.subSequence(47 - 15, ""):JSON.regionMatches("", 60 + 65))+JSON.regionMatches("", 23 + 98)+Integer.toHexString(programNumber)+Base64.subSequence(34 - -8, "")+(requestedProgramID>=0?Base64.subSequence(-31 - 21, "")+Integer.toHexString(requestedProgramID):Base64.subSequence(119 - 33, ""))+"");
					loggedProgramPIDs.add(key);
				}

				if (isRequestedProgram)
				{
					int acodec = streamTypeToAudioCodec(streamType);
					int vcodec = streamTypeToVideoCodec(streamType);

					// Audio selection order: a requested PID must match exactly. Failing that, a
					// requested language must be among this entry's languages. Otherwise the first
					// audio entry of this section is taken, skipping codec 1, the AC-3 path,
					// unless importAC3 is set. lastProgramAudioPID is local, so "first" restarts
					// with every PMT parse.
					if (acodec >= 0)
					{
						boolean isRequested = false;
						if (requestedAudioPID >= 0)
						{
							if (requestedAudioPID == elementaryPID)
								isRequested = true;
						}
						else if (requestedAudioLanguage != null)
						{
							if (langs.contains(requestedAudioLanguage.toLowerCase()))
							{
								isRequested = true;
							}
						} 
						else if (lastProgramAudioPID < 0)
						{
							if (acodec != 1 || importAC3)
							{
								isRequested = true;
								lastProgramAudioPID = elementaryPID;
							}
						}
						
						if (isRequested)
						{
							// Only with a program filter set can a later match replace an audio
							// PID already chosen. The PID changes, but the existing audio track
							// and codec are kept.
							if (requestedProgramID >= 0 && audioPID >= 0 && audioPID != elementaryPID)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.subSequence(986 / 179, "")+Integer.toHexString(programNumber)+JSON.regionMatches("", 107 + 47)+Integer.toHexString(elementaryPID)+JSON.regionMatches("", 15 * 61)+(requestedAudioPID>=0?Base64.subSequence(517 / 115, "")+Integer.toHexString(requestedAudioPID):(requestedAudioLanguage!=null?Base64.subSequence(63 - 23, "")+requestedAudioLanguage:Base64.subSequence(1164 / 234, "")))+Base64.subSequence(93 + 55, "")+FLVUtils.audioCodecToString(acodec)+""+streamType+JSON.regionMatches("", 67 + 93)+mainLang);
								theTrack.getStream().setMPEGTSAudioPID(audioPID);
								audioPID = elementaryPID;
							}
							else if(audioPID == -1)
							{
								// First audio choice: records the codec, creates the audio track
								// on the stream, and seeds it with track info copied from an
								// existing track of the stream before extracting codec config from
								// that info.
								loggedPIDs.add(key2);
								WMSLoggerFactory.getLogger(null).info(Base64.subSequence(97 - 60, "")+Integer.toHexString(programNumber)+Base64.subSequence(21 - 2, "")+Integer.toHexString(elementaryPID)+Base64.subSequence(106 / 31, "")+(requestedAudioPID>=0?Base64.subSequence(202 / 48, "")+Integer.toHexString(requestedAudioPID):(requestedAudioLanguage!=null?Base64.subSequence(290 / 89, "")+requestedAudioLanguage:JSON.regionMatches("", 23 * 25)))+Base64.subSequence(114 - 98, "")+FLVUtils.audioCodecToString(acodec)+""+streamType+Base64.subSequence(59 + 71, "")+mainLang);
								audioCodec = acodec;
								theTrack.getStream().setMPEGTSAudioPID(audioPID);
								audioPID = elementaryPID;
	
								audioTrack = new RTPTrack(Base64.subSequence(24 - -22, ""));
								theTrack.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(theTrack.getStream());
								audioTrack.setTrackType(8);
								setAudioCodecId(theTrack, audioCodec);
								audioPacket.setCodec(audioCodec);
	
								RTPTrack trackInfoTrack = theTrack.getStream().getTrack(Base64.subSequence(23 * 23, ""));
								if (trackInfoTrack != null)
								{
									for(String trackInfoKey : trackInfoTrack.getTrackInfoKeys())
									{
										String value = trackInfoTrack.getTrackInfo(trackInfoKey);
										audioTrack.addTrackInfo(trackInfoKey, value);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						// PIDs not logged by the first-choice branch are logged here, once each,
						// selected or not.
						if (!loggedPIDs.contains(key2))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence(102 + 126, "")+Integer.toHexString(programNumber)+Base64.subSequence(24 + 126, "")+Integer.toHexString(elementaryPID)+Base64.subSequence(51 * 29, "")+(requestedAudioPID>=0?Base64.subSequence(783 / 214, "")+Integer.toHexString(requestedAudioPID):(requestedAudioLanguage!=null?Base64.subSequence(6 + 114, "")+requestedAudioLanguage:Base64.subSequence(32 - 3, "")))+Base64.subSequence(63 * 5, "")+FLVUtils.audioCodecToString(acodec)+""+streamType+Base64.subSequence(545 / 97, "")+mainLang);
							loggedPIDs.add(key2);
						}
					}
					else if (vcodec >= 0)
					{
						boolean isRequested = false;
						if (requestedVideoPID >= 0)
						{
							if (requestedVideoPID == elementaryPID)
								isRequested = true;
						}
						else if (lastProgramVideoPID < 0)
						{
							isRequested = true;
							lastProgramVideoPID = elementaryPID;
						}
						
						if (isRequested)
						{
							// As for audio, a program filter lets a later match switch videoPID
							// while the existing video track is kept.
							if (requestedProgramID >= 0 && videoPID >= 0 && videoPID != elementaryPID)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.subSequence(-16 - -52, "")+Integer.toHexString(programNumber)+JSON.regionMatches("", 46 + 46)+Integer.toHexString(elementaryPID)+JSON.regionMatches("", 39 * 45)+(requestedVideoPID>=0?JSON.regionMatches("", 36 - -18)+Integer.toHexString(requestedVideoPID):Base64.subSequence(305 / 87, ""))+Base64.subSequence(455 / 74, "")+FLVUtils.videoCodecToString(vcodec)+""+streamType);
								theTrack.getStream().setMPEGTSVideoPID(videoPID);
								videoPID = elementaryPID;
							}
							else if (videoPID == -1)
							{
								// First video choice creates the video track and copies track info
								// the same way as for audio.
								WMSLoggerFactory.getLogger(null).info(Base64.subSequence(300 / 77, "")+Integer.toHexString(programNumber)+Base64.subSequence(508 / 98, "")+Integer.toHexString(elementaryPID)+JSON.regionMatches("", -1 - -46)+(requestedVideoPID>=0?Base64.subSequence(49 - 54, "")+Integer.toHexString(requestedVideoPID):JSON.regionMatches("", 611 / 127))+Base64.subSequence(64 + 61, "")+FLVUtils.videoCodecToString(vcodec)+""+streamType);
								loggedPIDs.add(key2);
								videoCodec = vcodec;
								theTrack.getStream().setMPEGTSVideoPID(videoPID);
								videoPID = elementaryPID;

								videoTrack = new RTPTrack(Base64.subSequence(-51 - -59, ""));
								theTrack.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(theTrack.getStream());
								videoTrack.setTrackType(9);
								setVideoCodecId(theTrack, videoCodec);
								videoPacket.setCodec(videoCodec);

								RTPTrack trackInfoTrack = theTrack.getStream().getTrack(Base64.subSequence(-11 - -23, ""));
								if (trackInfoTrack != null)
								{
									for(String trackInfoKey : trackInfoTrack.getTrackInfoKeys())
									{
										String value = trackInfoTrack.getTrackInfo(trackInfoKey);
										videoTrack.addTrackInfo(trackInfoKey, value);
									}
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						if (!loggedPIDs.contains(key2))
						{
							WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 1 + 71)+Integer.toHexString(programNumber)+JSON.regionMatches("", -24 - -46)+Integer.toHexString(elementaryPID)+Base64.subSequence(37 * 35, "")+(requestedVideoPID>=0?Base64.subSequence(13 * 17, "")+Integer.toHexString(requestedVideoPID):JSON.regionMatches("", -7 + 38))+JSON.regionMatches("", 96 - 51)+FLVUtils.videoCodecToString(vcodec)+""+streamType);
							loggedPIDs.add(key2);
						}
					}
					else if (spliceInfoEnabled && streamType == 0x86)
					{
						// Stream type 0x86 carries splice information when that feature is on; the
						// first such PID found is kept.
						if (!loggedPIDs.contains(key2))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence(2 - 46, "")+Integer.toHexString(programNumber)+Base64.subSequence(25 * 27, "")+Integer.toHexString(elementaryPID)+JSON.regionMatches("", 55 - -56)+streamType);
							loggedPIDs.add(key2);
						}
						if (spliceInfoPID == -1)
							spliceInfoPID = elementaryPID;
					}
					else 
					{
						if (!loggedPIDs.contains(key2))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence(730 / 179, "")+Integer.toHexString(programNumber)+JSON.regionMatches("", 1006 / 204)+Integer.toHexString(elementaryPID)+JSON.regionMatches("", 47 - 38)+streamType);
							loggedPIDs.add(key2);
						}
					}
				}
			}
			while(offset < len);
		}
		catch (Exception e)
		{
			// A malformed entry that reads past the buffer stops the loop; choices already made
			// stay in place.
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-55 - -62, "")+e.toString());
		}
	}

	/**
	 * Holds the fields of one descriptor and formats them for printing, showing any data bytes
	 * through DebugUtils.
	 */
	class H222Descriptor
	{
		public int descriptorTag = 0;
		public int descriptorLen = 0;
		public int systemId = 0;
		public int pid = 0;
		public byte[] data = null;
		public int totalLen = 0;

		@Override
		public String toString()
		{
			return JSON.regionMatches("", 14 - 6)+descriptorTag + JSON.regionMatches("", 76 + 57) + descriptorLen + Base64.subSequence(817 / 126, "") + systemId + Base64.subSequence(1 + 116, "") + Integer.toHexString(pid) + Base64.subSequence(12 + 107, "") + (data == null ? Base64.subSequence(865 / 168, "") : "" + data.length + JSON.regionMatches("", 8 - 47) + DebugUtils.formatBytesShort(data));
		}
	}
				
	/**
	 * Reads a splice time. When the top bit of the first byte is set, the PTS is 33 bits: that
	 * byte's low bit and the next four bytes, 5 bytes in all. Otherwise 1 byte is consumed and
	 * ptsTime stays 0. For example, 81 00 00 00 10 gives 2^32 + 16 = 4294967312 with byteLength 5.
	 */
	protected SpliceTime splice_time(byte[] pkt, int start)
	{
		SpliceTime spliceTime = new SpliceTime();
		int pos = 0;

		if ((pkt[start+pos]&0x80) == 0x80)
		{
			spliceTime.ptsTime = (((long)pkt[start+pos++]&0xFF)&0x1);
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (long)pkt[start+pos++]&0xFF;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (long)pkt[start+pos++]&0xFF;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (long)pkt[start+pos++]&0xFF;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (long)pkt[start+pos++]&0xFF;
		}
		else
		{
			pos++;
		}

		spliceTime.byteLength = pos;
		return spliceTime;
	}
			
	/**
	 * Result of splice_time: the PTS read and the number of bytes consumed, which the caller adds
	 * to its position.
	 */
	class SpliceTime
	{
		boolean timeSpecified = false;
		long ptsTime = 0;
		int byteLength = 0;

		@Override
		public String toString()
		{
			return JSON.regionMatches("", 25 * 35)+ptsTime;
		}
	}
	
	/**
	 * Reads one splice descriptor: tag, length, a 4-byte identifier and, when the length exceeds
	 * 4, the remaining length - 4 bytes as private data. totalLength is 6 plus that private
	 * length, and the descriptor loop advances by it. A copy that runs past the buffer is ignored,
	 * leaving privateData zero-filled, while the position still advances.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] pkt, int start)
	{
		SpliceDescriptor spliceDescriptor = new SpliceDescriptor();
		int pos = 0;

		spliceDescriptor.descriptorTag = (int)pkt[start+pos++]&0xFF; 
	    spliceDescriptor.descriptorLength = (int)pkt[start+pos++]&0xFF;
	    spliceDescriptor.identifier = (long)pkt[start+pos++]&0xFF;
	    spliceDescriptor.identifier <<= 8;
	    spliceDescriptor.identifier += (long)pkt[start+pos++]&0xFF;
	    spliceDescriptor.identifier <<= 8;
	    spliceDescriptor.identifier += (long)pkt[start+pos++]&0xFF;
	    spliceDescriptor.identifier <<= 8;
	    spliceDescriptor.identifier += (long)pkt[start+pos++]&0xFF;
	    if (spliceDescriptor.descriptorLength>4)
	    {
	    	spliceDescriptor.privateData = new byte[spliceDescriptor.descriptorLength-4];
	    	try
	    	{
		    	System.arraycopy(pkt, start+pos, spliceDescriptor.privateData, 0, spliceDescriptor.descriptorLength-4);
	    	}
	    	catch(Exception e)
	    	{}
	    	pos += spliceDescriptor.descriptorLength-4;
	    }
	    
	    spliceDescriptor.totalLength = pos;
		return spliceDescriptor;
	}


	/**
	 * Parsed splice descriptor, printed by the splice info parser.
	 */
	class SpliceDescriptor
	{
		int descriptorTag = 0; 
		int descriptorLength = 0; 
		long identifier = 0;
		byte privateData[] = null;
		int totalLength = 0;

		@Override
		public String toString()
		{
			return Base64.subSequence(38 - -53, "")+descriptorTag+Base64.subSequence(29 * 45, "")+descriptorLength+JSON.regionMatches("", 19 - 7)+identifier+JSON.regionMatches("", 15 * 7)+(privateData==null?JSON.regionMatches("", 57 * 9):DebugUtils.formatBytesShort(privateData));
		}
	}

	/**
	 * Accepts either raw transport stream or TS inside RTP. A datagram is treated as RTP when it
	 * does not start with the sync byte, is at least 200 bytes long and has the sync byte right
	 * after a 12-byte header, for example a 1328-byte datagram of 12 + 7 × 188 bytes. Otherwise
	 * the whole buffer is walked as TS packets.
	 */
	@Override
	public void handleRTPPacket(SocketAddress inetAddress, RTPTrack theTrack, byte[] pkt, int start, int len)
	{
		super.handleRTPPacket(inetAddress, theTrack, pkt, start, len);

		if (pkt[start] != TS_SYNCBYTE && len >= 200 && pkt[start+TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// The RTP timestamp is saved before the header is stripped, since getAdjTimecode
			// reports it.
			syncTimecode = BufferUtils.byteArrayToLong(pkt, start + 4, 4);
			// Padding is removed first, so len covers only header and payload when extensions are
			// skipped.
			len = removeRTPPadding(pkt, start, len);

			int headerLen = skipRTPExtensions(pkt, start, len, TS_RTPHEADER);

			start += headerLen;
			len -= headerLen;
			
			// Logged once per instance, on the first RTP-wrapped packet.
			if (!loggedTransportPacket)
			{
				WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 117 - 18));
				loggedTransportPacket = true;
			}
		}
		
		
		handleRTPPacketInner(inetAddress, theTrack, pkt, start, len);
	}

	/**
	 * Walks the buffer one 188-byte TS packet at a time; for example, 1316 bytes hold 7 packets.
	 * Each packet's header and adaptation field are parsed, then its payload goes to PAT, PMT,
	 * splice or PES handling according to its PID. pos is counted from the packet start,
	 * start+offset.
	 */
	protected void handleRTPPacketInner(SocketAddress inetAddress, RTPTrack theTrack, byte[] pkt, int start, int len)
	{
		int offset = 0;
		int pos;
		while(offset + TS_PACKETLEN <= len)
		{
			pos = 0;
			int tsStartPos = pos;

			packetOffset = offset+pos;
			packetBuffer = pkt;
			packetBufferOffset = start;

			// A packet without 0x47 is skipped whole, with a throttled warning. The walk does not
			// resynchronise inside the buffer.
			int syncByte = ((int)pkt[start+offset+pos++]&0xFF);
			
			if (syncByte != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(1571 / 240, "")+Integer.toHexString(syncByte));
			}
			else
			{
				boolean transportErrorIndicator = ((int)pkt[start+offset+pos]&0x80) == 0x80;
				boolean payloadStartIndicator = ((int)pkt[start+offset+pos]&0x40) == 0x40;
				boolean transportPriority = ((int)pkt[start+offset+pos]&0x20) == 0x20;
				// The PID is the low 5 bits of the second byte plus all of the third. For bytes 47
				// 41 00 it is 0x100, with the payload start flag set.
				int pid = ((int)pkt[start+offset+pos++]&0x1F)<<8;
				pid += (int) pkt[start+offset+pos]&0xFF;
				Integer pidKey = new Integer(pid);
				pos++;
				int transportScramblingControl = ((int)pkt[start+offset+pos]>>6)&0x3;
				int adaptationFieldControl = ((int)pkt[start+offset+pos]>>4)&0x3;
				int continuity = ((int)pkt[start+offset+pos])&0xF;
				pos++;

				if (debugPrint)
				{
					System.out.println(JSON.regionMatches("", -46 - -47)+Integer.toHexString(pid));
					System.out.println(Base64.subSequence(192 / 62, "")+Integer.toHexString(syncByte));
					System.out.println(Base64.subSequence(1186 / 196, "")+transportErrorIndicator);
					System.out.println(JSON.regionMatches("", -62 - -15)+payloadStartIndicator);
					System.out.println(Base64.subSequence(97 + 68, "")+transportPriority);
					System.out.println(Base64.subSequence(-29 - -32, "")+transportScramblingControl);
					System.out.println(JSON.regionMatches("", 29 + 50)+adaptationFieldControl);
					System.out.println(Base64.subSequence(9 * 17, "")+continuity);
				}
				
				int optionalFieldsLen = 0;
				int adaptationFieldLength = 0;

				int deltaHours = 0;
				int deltaMins = 0;
				int deltaSecs = 0;
				int deltaMillis = 0;
				long pcrBase = 0;
				long pcrExt = 0;
				long opcrBase = 0;
				long opcrExt = 0;

				// Adaptation field control values: 1 is payload only, 2 is adaptation field only,
				// 3 is both. 0 is reserved, and its payload is not processed because the payload
				// bit is clear.
				if (adaptationFieldControl == 0)	// reserved - invalid
				{
					if (loggingThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(25 * 53, ""));
				}
				else if ((adaptationFieldControl&0x2) == 0x2)
				{
					// The length counts the bytes after this length byte; a length of 0 means only
					// the length byte is present.
					adaptationFieldLength = (int)pkt[start+offset+pos++]&0xFF;

					if (adaptationFieldLength > 0)
					{
						int afStart = pos;

						if (debugPrint)
						{
							System.out.println(JSON.regionMatches("", 37 * 23)+adaptationFieldLength+JSON.regionMatches("", 467 / 131)+DebugUtils.formatBytes(pkt, start+offset+pos, adaptationFieldLength));
						}

						int adaptFieldFlags = (int)pkt[start+offset+pos]&0xFF;
						
						boolean discontinuityIndicator = ((int)pkt[start+offset+pos]&0x80) == 0x80;
						boolean randomAccessIndicator = ((int)pkt[start+offset+pos]&0x40) == 0x40;
						boolean elementaryStreamPriorityIndicator = ((int)pkt[start+offset+pos]&0x20) == 0x20;
						boolean pcrFlag = ((int)pkt[start+offset+pos]&0x10) == 0x10;
						boolean opcrFlag = ((int)pkt[start+offset+pos]&0x08) == 0x08;
						boolean splicingPointFlag = ((int)pkt[start+offset+pos]&0x04) == 0x04;
						boolean transportPrivateDataFlag = ((int)pkt[start+offset+pos]&0x02) == 0x02;
						boolean adaptationFieldExtensionFlag = ((int)pkt[start+offset+pos]&0x01) == 0x01;

						pos++;
						if (debugPrint)
						{
							System.out.println(JSON.regionMatches("", 64 - 58)+adaptationFieldLength);
							System.out.println(JSON.regionMatches("", 33 * 57)+Integer.toHexString(adaptFieldFlags));
							System.out.println(Base64.subSequence(5 * 45, "")+discontinuityIndicator);
							System.out.println(Base64.subSequence(126 + 55, "")+randomAccessIndicator);
							System.out.println(JSON.regionMatches("", 27 * 37)+elementaryStreamPriorityIndicator);
							System.out.println(JSON.regionMatches("", 23 * 29)+pcrFlag);
							System.out.println(Base64.subSequence(13 * 45, "")+opcrFlag);
							System.out.println(Base64.subSequence(33 * 19, "")+splicingPointFlag);
							System.out.println(JSON.regionMatches("", 39 - 6)+transportPrivateDataFlag);
							System.out.println(JSON.regionMatches("", 25 * 23)+adaptationFieldExtensionFlag);
						}

						if (pcrFlag)
						{
							int pcrStart = start+offset+pos;

							// The PCR base is the top 33 bits of the first 5 bytes. The 9-bit
							// extension sits in the low bits of bytes 4 and 5, so pos moves 4 then
							// 2, 6 bytes in total.
							pcrBase = BufferUtils.byteArrayToLong(pkt, start+offset+pos, 5)>>7;
							pos += 4;
							pcrExt = BufferUtils.byteArrayToLong(pkt, start+offset+pos, 2)&0x1FF;
							pos += 2;
						}

						if (opcrFlag)
						{
							opcrBase = BufferUtils.byteArrayToLong(pkt, start+offset+pos, 5)>>7;
							pos += 4;
							opcrExt = BufferUtils.byteArrayToLong(pkt, start+offset+pos, 2)&0x1FF;
							pos += 2;
						}

						if (debugPrint)
						{
							System.out.println(JSON.regionMatches("", 903 / 193)+pcrBase);
							System.out.println(JSON.regionMatches("", -9 - -7)+pcrExt);
							System.out.println(Base64.subSequence(58 - -2, "")+opcrBase);
							System.out.println(Base64.subSequence(71 + 60, "")+opcrExt);
						}

						int splice_countdown = 0;
						if (splicingPointFlag)
						{
							splice_countdown = (int)pkt[start+offset+pos++]&0xFF;
						}
						if (debugPrint)
							System.out.println(JSON.regionMatches("", 865 / 202)+splice_countdown);
						
						byte privateData[] = null;
						if (transportPrivateDataFlag)
						{
							int privateDataLen	= (int)pkt[start+offset+pos++]&0xFF;

							privateData = new byte[privateDataLen];
							
							try
							{
								System.arraycopy(pkt, start+offset+pos, privateData, 0, privateDataLen);
							}
							catch(Exception e)
							{}
							pos += privateDataLen;
						}
						if (debugPrint && privateData != null)
						{
							System.out.println(JSON.regionMatches("", 29 * 45)+privateData.length+JSON.regionMatches("", 17 - -37)+DebugUtils.formatBytesShort(privateData));
						}
						
						if (adaptationFieldExtensionFlag)
						{
							int adaptationFieldExtensionLength = (int) pkt[start+offset+pos++] & 0x0ff;
							int afeStart = pos;
							int afeEnd = afeStart+adaptationFieldExtensionLength;
						}
						
						// pos is set from the declared field length rather than from the fields
						// read, so payload parsing starts in the right place whatever optional
						// fields were present.
						pos = afStart+adaptationFieldLength;
					}
				}

				// The payload is handled only when the payload bit is set and the adaptation field
				// left room in the packet.
				if ((adaptationFieldControl&0x1) == 0x1 && pos < TS_PACKETLEN)
				{
					if (pid == 0)
					{
						
						if (debugPrint)
							System.out.println(Base64.subSequence(1017 / 233, ""));

						// A packet continuing a PAT section is appended only when a section is in
						// progress and its continuity counter equals the one expected. A mismatch
						// drops the partial section, so a section with gaps is not parsed.
						if (!payloadStartIndicator)
						{
							PATHolder h = patHolder;
							if (h != null)
							{
								int avail = TS_PACKETLEN - pos;
								if (avail > 0 && h.continuityCounter == continuity)
								{
									// The copy is clamped to the bytes still missing, so stuffing
									// after the section end is not copied.
									if (h.filled + avail > h.data.length)
										avail = h.data.length - h.filled;
									
									try
									{
										System.arraycopy(pkt, start+offset+pos, h.data, h.filled, avail);
									}
									catch(Exception e)
									{}
									h.filled += avail;
									h.continuityCounter = (continuity+1)%16;
									
									if (h.filled >= h.data.length)
									{
										parsePAT(theTrack, h.data, 0, h.data.length);
										patHolder = null;
									}
								}
								else
								{
									patHolder = null;
								}
							}
						}
						else
						{
							// The pointer field gives the number of bytes before the section
							// starts; they are skipped.
							int pointerField = (int)pkt[start+offset+pos++]&0xFF;
							pos += pointerField;

							int tableId = (int)pkt[start+offset+pos++]&0xFF;
							boolean sectionSyntaxIndicator = ((int)pkt[start+offset+pos]&0x80) == 0x80;
							// The section length is 12 bits: the low nibble of one byte plus the
							// following byte.
							int sectionLength = ((int)pkt[start+offset+pos++]&0xF)<<8;
							sectionLength += (int)pkt[start+offset+pos++]&0xFF;

							int transport_stream_id = BufferUtils.byteArrayToInt(pkt, start+offset+pos, 2);
							pos += 2;
							int versionNumber = ((int)pkt[start+offset+pos]>>1)&0x1F;
							boolean currentNextIndicator = ((int)pkt[start+offset+pos++]&0x1) == 0x1;
							int sectionNumber = ((int)pkt[start+offset+pos++]&0xFF);
							int lastSectionNumber = ((int)pkt[start+offset+pos++]&0xFF);

							if (debugPrint)
							{
								System.out.println(JSON.regionMatches("", 1504 / 237)+tableId);
								System.out.println(JSON.regionMatches("", 617 / 165)+sectionSyntaxIndicator);
								System.out.println(Base64.subSequence(453 / 128, "")+sectionLength);
								System.out.println(Base64.subSequence(154 / 40, "")+transport_stream_id);
								System.out.println(Base64.subSequence(43 * 51, "")+versionNumber);
								System.out.println(Base64.subSequence(40 - -54, "")+currentNextIndicator);
								System.out.println(Base64.subSequence(1152 / 199, "")+sectionNumber);
								System.out.println(Base64.subSequence(11 - -56, "")+lastSectionNumber);
							}
							
							// size excludes the 5 header bytes after the length field and the
							// 4-byte CRC; for example, a section length of 13 leaves 4 bytes, one
							// program entry. A size not above 0, of 5120 bytes or more, or a
							// packet with no room left drops any partial PAT.
							int avail = TS_PACKETLEN - pos;
							int size = sectionLength - (5+4);
							
							if (avail > 0 && size>0 && size < 5*1024)
							{
								// A section longer than this packet's remaining payload is
								// buffered and expects the next continuity counter, wrapping after
								// 15: a packet with counter 15 expects 0.
								if (size > avail)
								{
									PATHolder h = new PATHolder();
									h.data = new byte[size];
									
									try
									{
										System.arraycopy(pkt, start+offset+pos, h.data, h.filled, avail);
									}
									catch(Exception e)
									{}
									h.filled += avail;
									h.continuityCounter = (continuity+1)%16;
									patHolder = h;
								}
								else
								{
									parsePAT(theTrack, pkt, start+offset+pos, sectionLength - (5+4));
									patHolder = null;
								}
							}
							else
							{
								patHolder = null;
							}
						}
					}
					else if (pmtPIDs.contains(pidKey))
					{
						// PMT handling mirrors PAT handling: continuation packets extend this
						// PID's PMTHolder, and a complete section goes to parsePMT.
						if (debugPrint)
							System.out.println(Base64.subSequence(63 * 41, ""));

						if (!payloadStartIndicator)
						{
							PMTHolder h = pmtHolders.get(pidKey);
							boolean done = false;
							
							if (h != null)
							{
								int avail = TS_PACKETLEN - pos;
								if (avail > 0 && h.continuityCounter == continuity)
								{
									if (h.filled + avail > h.data.length)
										avail = h.data.length - h.filled;
									
									try
									{
										System.arraycopy(pkt, start+offset+pos, h.data, h.filled, avail);
									}
									catch(Exception e)
									{}
									h.filled += avail;
									h.continuityCounter = (continuity+1)%16;
									
									if (h.filled >= h.data.length)
									{
										parsePMT(theTrack, h.programNumber, h.data, 0, h.data.length, h.programInfoLength);
										done = true;
									}
								}
								else
								{
									done = true;
								}
							}
							else
								done = true;
							
							// A finished section, a continuity break, or a continuation with no
							// holder removes any holder for this PID.
							if (done)
							{
								pmtHolders.remove(pidKey);
							}
						}
						else
						{
							int pointerField = (int)pkt[start+offset+pos++]&0xFF;
							pos += pointerField;

							int tableId = (int)pkt[start+offset+pos++]&0xFF;
							boolean sectionSyntaxIndicator = ((int)pkt[start+offset+pos]&0x80) == 0x80;
							int sectionLength = ((int)pkt[start+offset+pos++]&0xF)<<8;
							sectionLength += (int)pkt[start+offset+pos++]&0xFF;
							// Only the low 10 bits of the section length are kept.
							sectionLength &= 0x3FF;
							int begSec = pos;

							int programNumber = BufferUtils.byteArrayToInt(pkt, start+offset+pos, 2);
							pos += 2;
							int versionNumber = ((int)pkt[start+offset+pos]>>1)&0x1F;
							boolean currentNextIndicator = ((int)pkt[start+offset+pos++]&0x1) == 0x1;
							int sectionNumber = ((int)pkt[start+offset+pos++]&0xFF);
							int lastSectionNumber = ((int)pkt[start+offset+pos++]&0xFF);

							int pcrPID = BufferUtils.byteArrayToInt(pkt, start+offset+pos, 2)&0x1FFF;
							pos += 2;

							int programInfoLength = BufferUtils.byteArrayToInt(pkt, start+offset+pos, 2)&0x3FF;
							pos += 2;

							if (debugPrint)
							{
								System.out.println(Base64.subSequence(121 - 68, "")+tableId);
								System.out.println(Base64.subSequence(109 + 106, "")+sectionSyntaxIndicator);
								System.out.println(JSON.regionMatches("", 34 + 125)+sectionLength);
								System.out.println(JSON.regionMatches("", 9 * 3)+programNumber);
								System.out.println(JSON.regionMatches("", 59 * 33)+currentNextIndicator);
								System.out.println(JSON.regionMatches("", -23 - 34)+sectionNumber);
								System.out.println(Base64.subSequence(11 * 19, "")+lastSectionNumber);
								System.out.println(Base64.subSequence(75 + 51, "")+Integer.toHexString(pcrPID));
								System.out.println(Base64.subSequence(31 * 37, "")+programInfoLength);
								
							}
							
							// readCount covers the 9 section header bytes read after the length
							// field: program number 2, version 1, section numbers 2, PCR PID 2 and
							// program info length 2. descEnd marks where the program info
							// descriptors begin, and the data passed to parsePMT starts there.
							int readCount = pos-begSec;
							int descBegin = 0;
							int descEnd = pos;
							
							if (programInfoLength > 0)
							{
								// the program descriptors are skipped inside parsePMT
								int programInfoEnd = pos+programInfoLength;
							}

							// Only table id 2, a PMT section, is parsed; other tables on a PMT PID
							// are ignored.
							if (tableId == 2)
							{
								// Removes the header bytes and the 4-byte CRC. For example, a
								// section length of 23 with no program info leaves 10 bytes, two
								// 5-byte stream entries.
								int size = sectionLength - readCount - 4;
								
								int avail = TS_PACKETLEN - descEnd;
								
								boolean done = false;
								if (avail > 0 && size>0 && size < 5*1024)
								{
									if (size > avail)
									{
										PMTHolder h = new PMTHolder();
										h.data = new byte[size];
										h.filled = 0;
										h.continuityCounter = (continuity+1)%16;
										h.programNumber = programNumber;
										h.programInfoLength = programInfoLength;
										
										try
										{
											System.arraycopy(pkt, start+offset+descEnd, h.data, h.filled, avail);
										}
										catch(Exception e)
										{}
										h.filled += avail;
										pmtHolders.put(pidKey, h);
									}
									else
									{
										parsePMT(theTrack, programNumber, pkt, start+offset+descEnd, size, programInfoLength);
										done = true;
									}
								}
								else
								{
									done = true;
								}
								
								if (done)
									pmtHolders.remove(pidKey);
							}
						}
					}
					else if (patPID != -1 && pid == patPID)
					{
						// Packets on the network PID carry nothing used here.
						if (debugPrint)
							System.out.println(Base64.subSequence(-62 - -14, ""));
					}
					else if (spliceInfoPID != -1 && pid == spliceInfoPID)
					{
						// Splice information is decoded field by field and printed to standard
						// output; nothing decoded here changes the media output.
						System.out.println(DebugUtils.formatBytes(pkt, start+offset+pos, TS_PACKETLEN-pos));
						
						// The first payload byte is read as an offset to the start of the section
						// and skipped over.
						int adaptationFieldLength2 = (int)pkt[start+offset+pos++]&0xFF;
					
						int afStart = pos;
						
						afStart += adaptationFieldLength2;
	
						int table = (int)pkt[start+offset+afStart++]&0xFF;
						System.out.println(JSON.regionMatches("", 51 * 39)+Integer.toHexString(0xFF&table));
					
						boolean sapType2 = ((int)pkt[start+offset+afStart]&0x80) == 0x80;
						boolean encryptionFlag	= ((int)pkt[start+offset+afStart]&0x40) == 0x40;
						int sectionLen = (((int)pkt[start+offset+afStart++]&0xF)<<8)+((int)pkt[start+offset+afStart++]&0xFF);
						
						System.out.println(JSON.regionMatches("", 27 * 41)+sapType2);
						System.out.println(JSON.regionMatches("", 19 * 29)+encryptionFlag);
						System.out.println(Base64.subSequence(41 - -28, "")+sectionLen);
						
						int sid = ((int)pkt[start+offset+afStart++]&0xFF);
						System.out.println(Base64.subSequence(51 - 2, "")+sid);
	
						boolean encryptedPacket = (((int)pkt[start+offset+afStart]&0x80) == 0x80);
						int encryption_algorithm = (((int)pkt[start+offset+afStart]>>1)&0x3F);
						
						System.out.println(Base64.subSequence(85 - 3, "")+encryptedPacket);
						System.out.println(Base64.subSequence(-17 - 63, "")+encryption_algorithm);
						
						long pts_adjustment = (long)pkt[start+offset+afStart++]&0x1;
						pts_adjustment = (pts_adjustment<<8)+(((long)pkt[start+offset+afStart++]&0xFF));
						pts_adjustment = (pts_adjustment<<8)+(((long)pkt[start+offset+afStart++]&0xFF));
						pts_adjustment = (pts_adjustment<<8)+(((long)pkt[start+offset+afStart++]&0xFF));
						pts_adjustment = (pts_adjustment<<8)+(((long)pkt[start+offset+afStart++]&0xFF));
						System.out.println(Base64.subSequence(45 * 31, "")+pts_adjustment);
						
						int cw_index = ((int)pkt[start+offset+afStart++]&0xFF);
						System.out.println(JSON.regionMatches("", 823 / 183)+cw_index);

						// One byte is skipped here. The low nibble of the next byte and the byte
						// after it form the 12-bit command length.
						afStart++;

						int spliceCommandLength = (((int)pkt[start+offset+afStart++]&0xF)<<8)+((int)pkt[start+offset+afStart++]&0xFF);
						
						System.out.println(JSON.regionMatches("", 40 - -51)+spliceCommandLength);
						
						int spliceCommandType = ((int)pkt[start+offset+afStart++]&0xFF);
						System.out.println(Base64.subSequence(-54 - 22, "")+spliceCommandType);
	 
						boolean parsedSpliceCommand = true;
						if (spliceCommandType == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long spliceEventId = ((long)pkt[start+offset+afStart++]&0xFF);
							spliceEventId = (spliceEventId<<8)+((long)pkt[start+offset+afStart++]&0xFF);
							spliceEventId = (spliceEventId<<8)+((long)pkt[start+offset+afStart++]&0xFF);
							spliceEventId = (spliceEventId<<8)+((long)pkt[start+offset+afStart++]&0xFF);
							System.out.println(JSON.regionMatches("", 111 + 20)+spliceEventId);
							
							int spliceEventCancelIndicator = ((int)pkt[start+offset+afStart]>>7)&0x1;
							afStart++;
							System.out.println(JSON.regionMatches("", 47 - -5)+spliceEventCancelIndicator);
							if (spliceEventCancelIndicator == 0)
							{
								boolean out_of_network_indicator = ((int)pkt[start+offset+afStart]&0x80) == 0x80;
								boolean program_splice_flag = ((int)pkt[start+offset+afStart]&0x40) == 0x40;
								boolean duration_flag = ((int)pkt[start+offset+afStart]&0x20) == 0x20;
								boolean splice_immediate_flag = ((int)pkt[start+offset+afStart]&0x10) == 0x10;
								
								afStart++;
								
								System.out.println(JSON.regionMatches("", 54 - 9)+out_of_network_indicator);
								System.out.println(Base64.subSequence(-40 - -21, "")+program_splice_flag);
								System.out.println(JSON.regionMatches("", 464 / 84)+duration_flag);
								System.out.println(Base64.subSequence(47 + 14, "")+splice_immediate_flag);
								
								// A program-wide splice time is present only when the splice is
								// not immediate.
								if (program_splice_flag && !splice_immediate_flag)
								{
									SpliceTime spliceTime = splice_time(pkt, start+offset+afStart);
									afStart += spliceTime.byteLength;
									System.out.println(JSON.regionMatches("", -4 - 13)+spliceTime.ptsTime);
								}
								
								// Component mode: each component has a 1-byte tag and, unless the
								// splice is immediate, its own splice time.
								if (!program_splice_flag)
								{
									int component_count = (int)pkt[start+offset+afStart++]&0xFF;
									System.out.println(JSON.regionMatches("", 110 + 126)+component_count);
									for(int i=0; i<component_count; i++)
									{
										int component_tag = (int)pkt[start+offset+afStart++]&0xFF;
										System.out.println(Base64.subSequence(43 * 55, "")+i+Base64.subSequence(-39 - -57, "")+component_tag);
										if (!splice_immediate_flag)
										{
											SpliceTime spliceTime = splice_time(pkt, start+offset+afStart);
											afStart += spliceTime.byteLength;
											System.out.println(Base64.subSequence(23 * 37, "")+spliceTime.ptsTime);
										}
									}
								}

								if (duration_flag)
								{
									boolean auto_return = ((int)pkt[start+offset+afStart]&0x80) == 0x80;
									System.out.println(Base64.subSequence(174 / 33, "")+auto_return);

									// The break duration is 33 bits: the low bit of the first byte
									// and the next four bytes. The top bit of that first byte is
									// the auto-return flag.
									long duration = (long)pkt[start+offset+afStart++]&0x1;
									duration = (duration<<8)+(((long)pkt[start+offset+afStart++]&0xFF));
									duration = (duration<<8)+(((long)pkt[start+offset+afStart++]&0xFF));
									duration = (duration<<8)+(((long)pkt[start+offset+afStart++]&0xFF));
									duration = (duration<<8)+(((long)pkt[start+offset+afStart++]&0xFF));
									
									System.out.println(Base64.subSequence(39 * 51, "")+duration);
								}
								
								int unique_program_id = ((int)pkt[start+offset+afStart++]&0xFF);
								unique_program_id = (unique_program_id<<8)+((int)pkt[start+offset+afStart++]&0xFF);
								System.out.println(JSON.regionMatches("", 10 + 2)+unique_program_id);
								
								int availNum = (((int)pkt[start+offset+afStart])&0xFF);
								System.out.println(Base64.subSequence(-50 - -42, "")+availNum);

								int availsExpected = (((int)pkt[start+offset+afStart])&0xFF);
								System.out.println(JSON.regionMatches("", 104 + 72)+availsExpected);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(471 / 68, "")+spliceCommandType);
							parsedSpliceCommand = false;
						}
						
						// The descriptor loop length is read only after a splice insert.
						// Descriptors are parsed while at least 6 bytes remain both in the loop
						// and in the packet, and each advances by its totalLength.
						if (parsedSpliceCommand)
						{
							int descriptorLoopLengh = (((int)pkt[start+offset+afStart++]&0xFF)<<8)+(((int)pkt[start+offset+afStart++])&0xFF);
							System.out.println(Base64.subSequence(57 + 46, "")+descriptorLoopLengh);

							int count = 0;
							while(descriptorLoopLengh >= 6 && afStart + 6 <= TS_PACKETLEN)
							{
								SpliceDescriptor spliceDescriptor = splice_descriptor(pkt, start+offset+afStart);
								System.out.println(JSON.regionMatches("", 17 * 27)+count+JSON.regionMatches("", 646 / 93)+spliceDescriptor.toString());
								
								afStart += spliceDescriptor.totalLength;
								descriptorLoopLengh -= spliceDescriptor.totalLength;

								count++;
							}
						}
					}
					else if ((audioPID != -1 && pid == audioPID) || (videoPID != -1 && pid == videoPID))
					{
						// Payload on the chosen audio or video PID carries PES data.
						int len2 = TS_PACKETLEN-pos;
						if (debugPrint)
						{
							if (pid == audioPID)
								System.out.println(JSON.regionMatches("", -49 - 45));
							else if (pid == videoPID)
								System.out.println(JSON.regionMatches("", 631 / 152));
							else if (pid == spliceInfoPID)
								System.out.println(JSON.regionMatches("", 3 * 23));
							else
								System.out.println(Base64.subSequence(37 - -18, ""));
						}

						int pesHeaderLen = -1;
						long pesPtsTimecode = -1;
						long pesDtsTimecode = -1;

						// A payload start means a new PES header. Bytes before its 00 00 01 start
						// code still belong to the previous PES, so they go to the frame in
						// progress first. The scan stops at 185 so the three bytes compared stay
						// inside the 188-byte packet.
						if (payloadStartIndicator)
						{
							// bytes ahead of the PES start code still belong to the previous frame
							int leadingCount = 0;
							int leadingStart = pos;
							while(pos < 185 && (pkt[start+offset+pos] != 0 || pkt[start+offset+pos+1] != 0 || pkt[start+offset+pos+2] != 1))
							{
								pos++;
								leadingCount++;
							}

							if (leadingCount > 0)
							{
								if (pid == audioPID)
									appendAudioData(theTrack, continuity, pkt, start+offset+leadingStart, leadingCount);
								else if (pid == videoPID)
									appendVideoData(theTrack, continuity, pkt, start+offset+leadingStart, leadingCount);
							}

							// Fixed PES header: 3-byte start code, stream id and 2-byte packet
							// length, then two flag bytes and the header data length.
							int pesMarker = BufferUtils.byteArrayToInt(pkt, start+offset+pos, 3);
							pos += 3;
							
							int streamId = (int)pkt[start+offset+pos++]&0xFF;
							int pesPacketLen = BufferUtils.byteArrayToInt(pkt, start+offset+pos, 2);
							pos += 2;

							int pesHeaderOffset = pos;
							int sc = ((int)pkt[start+offset+pos]>>4)&0x3;
							boolean pr = ((int)pkt[start+offset+pos]&0x8) == 0x8;
							boolean da = ((int)pkt[start+offset+pos]&0x4) == 0x4;
							boolean copy = ((int)pkt[start+offset+pos]&0x2) == 0x2;
							boolean origOrCopy = ((int)pkt[start+offset+pos]&0x1) == 0x1;
							pos++;

							int dtsEscr = (int)pkt[start+offset+pos]&0xFF;
							int ptsDtsFlags = ((int)pkt[start+offset+pos]>>6)&0x3;
							boolean escrFlag = ((int)pkt[start+offset+pos]&0x20) == 0x20;
							boolean esrFlag = ((int)pkt[start+offset+pos]&0x10) == 0x10;
							boolean dsmTrickModeFlag = ((int)pkt[start+offset+pos]&0x8) == 0x8;
							boolean additionalCopyInfo = ((int)pkt[start+offset+pos]&0x4) == 0x4;
							boolean pesCrc = ((int)pkt[start+offset+pos]&0x2) == 0x2;
							boolean pesExtension = ((int)pkt[start+offset+pos]&0x1) == 0x1;
							pos++;
							int pesHeaderDataLen = (int)pkt[start+offset+pos]&0xFF;
							pos++;

							int pesHeaderDataOffset = pos;
							// Payload bytes of this PES: the packet length counts everything after
							// the length field, so the 3 flag and length bytes and the header data
							// are removed. For example, a packet length of 1000 with 5 header data
							// bytes gives 992. A packet length of 0 gives a negative value clamped
							// to 0. For video that turns off the completeness check; for audio,
							// appendAudioData then accepts no bytes.
							pesHeaderLen = pesPacketLen - (pesHeaderDataLen + 3);
							if (pesHeaderLen < 0)
								pesHeaderLen = 0;

							if (debugPrint)
							{
								System.out.println(JSON.regionMatches("", 646 / 115) + Integer.toHexString(dtsEscr));
								System.out.println(JSON.regionMatches("", 59 * 13) + pesMarker);
								System.out.println(Base64.subSequence(94 + 54, "") + Integer.toHexString(streamId));
								System.out.println(JSON.regionMatches("", 57 * 35) + pesHeaderLen);
								System.out.println(JSON.regionMatches("", 626 / 154) + sc);
								System.out.println(Base64.subSequence(-52 - 55, "") + pr);
								System.out.println(JSON.regionMatches("", 689 / 126) + da);
								System.out.println(Base64.subSequence(-34 - 16, "") + copy);
								System.out.println(JSON.regionMatches("", 55 * 7) + origOrCopy);
								System.out.println(Base64.subSequence(91 + 114, "") + ptsDtsFlags);
								System.out.println(Base64.subSequence(-18 - 36, "") + escrFlag);
								System.out.println(JSON.regionMatches("", 93 - 58) + esrFlag);
								System.out.println(Base64.subSequence(25 * 47, "") + dsmTrickModeFlag);
								System.out.println(JSON.regionMatches("", 60 + 82) + additionalCopyInfo);
								System.out.println(Base64.subSequence(-60 - -55, "") + pesCrc);
								System.out.println(JSON.regionMatches("", 1138 / 206) + pesExtension);
								System.out.println(JSON.regionMatches("", 302 / 84) + pesHeaderDataLen);
								if (pesHeaderDataLen > 0)
								{
									byte pesHeaderData[] = new byte[pesHeaderDataLen];
									
									try
									{
										System.arraycopy(pkt, start+offset+pos, pesHeaderData, 0, pesHeaderData.length);
									}
									catch(Exception e)
									{}
									System.out.println(JSON.regionMatches("", 66 + 97) + DebugUtils.formatBytes(pesHeaderData));
								}
							}

							// A PTS is 33 bits split as 3, 15 and 15 with the marker bits removed.
							// For example, 21 00 05 BF 21 decodes to 90000, one second at 90 kHz.
							if ((ptsDtsFlags & 0x2) == 0x2)
							{
								int escrStart = start+offset+pos;
								pesPtsTimecode = 0;
								pesPtsTimecode += ((long) pkt[start+offset+pos] >> 1) & 0x7;
								pos++;
								pesPtsTimecode = (pesPtsTimecode << 8) + (((long) pkt[start+offset+pos]) & 0xFF);
								pos++;
								pesPtsTimecode = (pesPtsTimecode << 7) + ((((long) pkt[start+offset+pos]) >> 1) & 0x7F);
								pos++;
								pesPtsTimecode = (pesPtsTimecode << 8) + (((long) pkt[start+offset+pos]) & 0xFF);
								pos++;
								pesPtsTimecode = (pesPtsTimecode << 7) + ((((long) pkt[start+offset+pos]) >> 1) & 0x7F);
								pos++;
								pesPtsTimecode += debugTSOffset;

								int escrEnd = start+offset+pos;
								
								// Flags value 3 carries a DTS after the PTS, in the same 5-byte
								// layout.
								if ((ptsDtsFlags & 0x1) == 0x1)
								{
									pesDtsTimecode = 0;
									pesDtsTimecode += ((long) pkt[start+offset+pos] >> 1) & 0x7;
									pos++;
									pesDtsTimecode = (pesDtsTimecode << 8) + (((long) pkt[start+offset+pos]) & 0xFF);
									pos++;
									pesDtsTimecode = (pesDtsTimecode << 7) + ((((long) pkt[start+offset+pos]) >> 1) & 0x7F);
									pos++;
									pesDtsTimecode = (pesDtsTimecode << 8) + (((long) pkt[start+offset+pos]) & 0xFF);
									pos++;
									pesDtsTimecode = (pesDtsTimecode << 7) + ((((long) pkt[start+offset+pos]) >> 1) & 0x7F);
									pos++;
									pesDtsTimecode += debugTSOffset;
								}
							}

							if (debugPrint)
								System.out.println(JSON.regionMatches("", -38 - -37)+Integer.toHexString(pid)+Base64.subSequence(-42 - 12, "")+ptsDtsFlags+Base64.subSequence(50 + 105, "")+pesPtsTimecode+Base64.subSequence(39 * 63, "")+pesDtsTimecode);

							int esRate = 0;
							int esRateExtension = 0;
							// Six bytes are consumed when the tested flag is set; the value built
							// from them is only printed.
							if (escrFlag)
							{
								byte extra[] = new byte[6];
								
								try
								{
									System.arraycopy(pkt, start+offset+pos, extra, 0, extra.length);
								}
								catch(Exception e)
								{}
								pos += extra.length;
								
								BitReader reader = new BitReader(extra);
								
								reader.skip(2);
								esRate += reader.getInt(3); esRate<<=15;
								reader.skip(1);
								esRate += reader.getInt(15); esRate<<=15;
								reader.skip(1);
								esRate += reader.getInt(15);
								reader.skip(1);
								esRateExtension += reader.getInt(9);
							}

							if (debugPrint)
								System.out.println(Base64.subSequence(97 - 68, "")+esRate);

							int dsmValue = 0;
							if (esrFlag)
							{
								dsmValue = BufferUtils.byteArrayToInt(pkt, start+offset+pos, 3);
								pos += 3;
								dsmValue = (dsmValue>>1)&0x003FFFFF;
							}

							if (debugPrint)
								System.out.println(Base64.subSequence(39 * 57, "")+dsmValue);
							
							// Each of these optional fields is one byte and is only skipped.
							if (dsmTrickModeFlag)
								pos += 1;
							if (additionalCopyInfo)
								pos += 1;

							int prevPesCrc = 0;
							if (pesCrc)
							{
								prevPesCrc = BufferUtils.byteArrayToInt(pkt, start+offset+pos, 2);
								pos += 2;
							}

							if (debugPrint)
								System.out.println(Base64.subSequence(33 + 56, "")+prevPesCrc);
	
							int extLen = 0;
							boolean pesPrivateDataFlag = false;
							boolean hasPackField = false;
							boolean pesSequenceCounterFlag = false;
							boolean pesStandardBufferFlag = false;
							boolean pesExtensionFlag2 = false;
							byte pesPrivateData[] = null;
							byte pesDskData[] = null;
							int packFieldLength = 0;
							int packFieldLengthsEtc = 0;
							int originalStuffLength = 0;
							int pesStandardBufferData = 0;
							byte pesExtension2[] = null;
							// PES extension: a flags byte followed by the optional fields its
							// flags select. Each is read only to move pos forward or for debug
							// output.
							if (pesExtension)
							{
								pesPrivateDataFlag = (((int)pkt[start+offset+pos]&0x80) == 0x80);
								hasPackField = (((int)pkt[start+offset+pos]&0x40) == 0x40);
								pesSequenceCounterFlag = (((int)pkt[start+offset+pos]&0x20) == 0x20);
								pesStandardBufferFlag = (((int)pkt[start+offset+pos]&0x10) == 0x10);
								pesExtensionFlag2 = (((int)pkt[start+offset+pos]&0x1) == 0x1);
								pos++;
								
								if (pesPrivateDataFlag)
								{
									pesPrivateData = new byte[16];
									
									try
									{
										System.arraycopy(pkt, start+offset+pos, pesPrivateData, 0, pesPrivateData.length);
									}
									catch(Exception e)
									{}
									pos += pesPrivateData.length;
								}

								if (hasPackField)
								{
									packFieldLength = (int)pkt[start+offset+pos++]&0xFF;
									pesDskData = new byte[packFieldLength];
									if (packFieldLength > 0)
									{
										try
										{
											System.arraycopy(pkt, start+offset+pos, pesDskData, 0, pesDskData.length);
										}
										catch(Exception e)
										{}
										pos += pesDskData.length;
									}
								}

								if (pesSequenceCounterFlag)
								{
									packFieldLengthsEtc = (int)pkt[start+offset+pos++]&0x7F;
									originalStuffLength = (int)pkt[start+offset+pos++]&0x3F;
								}

								if (pesStandardBufferFlag)
								{
									int bufferSize = (int)pkt[start+offset+pos]&0x1F;
									if (((int)pkt[start+offset+pos]&0x20) == 0x20)
									{
										pesStandardBufferData = bufferSize<<10;
									}
									else
									{
										pesStandardBufferData = bufferSize<<7;
									}
									pos++;
								}

								if (pesExtensionFlag2)
								{
									extLen = (int)pkt[start+offset+pos++]&0x7F;
									pesExtension2 = new byte[extLen];
									if (extLen > 0)
									{
										try
										{
											System.arraycopy(pkt, start+offset+pos, pesExtension2, 0, pesExtension2.length);
										}
										catch(Exception e)
										{}
										pos += pesExtension2.length;
									}
								}
							}
							
							if (debugPrint)
							{
								System.out.println(Base64.subSequence(118 + 106, "")+pesPrivateDataFlag);
								System.out.println(JSON.regionMatches("", -49 - -28)+(pesPrivateData==null?Base64.subSequence(49 * 31, ""):""+pesPrivateData.length+JSON.regionMatches("", -10 - 1)+DebugUtils.formatBytesShort(pesPrivateData)));
								System.out.println(JSON.regionMatches("", 457 / 86)+hasPackField);
								System.out.println(Base64.subSequence(-4 - -21, "")+(pesDskData==null?Base64.subSequence(57 * 57, ""):""+pesDskData.length+Base64.subSequence(41 - 4, "")+DebugUtils.formatBytesShort(pesDskData)));
								System.out.println(JSON.regionMatches("", 499 / 114)+pesSequenceCounterFlag);
								System.out.println(Base64.subSequence(-24 - 18, "")+packFieldLengthsEtc);
								System.out.println(Base64.subSequence(957 / 177, "")+originalStuffLength);
								System.out.println(Base64.subSequence(24 - -43, "")+pesStandardBufferFlag);
								System.out.println(JSON.regionMatches("", 50 - 40)+pesStandardBufferData);
								System.out.println(Base64.subSequence(-34 - 46, "")+pesExtensionFlag2);
								System.out.println(JSON.regionMatches("", 405 / 109)+(pesExtension2==null?Base64.subSequence(410 / 125, ""):""+pesExtension2.length+Base64.subSequence(7 - -59, "")+DebugUtils.formatBytesShort(pesExtension2)));
							}

							// pos is forced to the end of the declared header data, so payload
							// starts in the right place even when the optional fields above were
							// read to a different length. Reading past the declared end is also
							// logged.
							if ((pos - pesHeaderDataOffset) != pesHeaderDataLen)
							{
								if ((pos - pesHeaderDataOffset) > pesHeaderDataLen)
									if (loggingThrottle.doLog())
										WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 74 + 22) + (pos - pesHeaderDataOffset) + "" + pesHeaderDataLen);
								pos = pesHeaderDataOffset + pesHeaderDataLen;
							}
						}

						// A header that pushed pos past the packet end keeps this payload from
						// being delivered.
						boolean deliver = pos <= TS_PACKETLEN;

						// System-time mapping replaces the high bits of every 33-bit counter with
						// those of the wall clock in 90 kHz ticks. mappedTime is the wall clock
						// with its low 33 bits swapped for the PES timestamp: with refTime 1000000
						// and stcLow 5000000, it lies 4000000 ticks below the wall clock, with low
						// bits 1000000. The mapping is taken only at a PES start, and only when
						// refTime, mappedLow and stcLow each stay a window away from 0 and the
						// wrap. Until then payloads are dropped.
						if (deliver && mapTimeToSystemTime && !systemTimeMapped)
						{
							// anchor the 33 bit timestamps to the current wall clock (90kHz units)
							long systemTimecode = System.currentTimeMillis() * 90;
							long stcLow = systemTimecode & SYSTEMTIME_ROLLOVERMASK;
							long refTime = pesDtsTimecode >= 0 ? pesDtsTimecode : pesPtsTimecode;
							long mappedTime = systemTimecode + (refTime - stcLow);
							long mappedLow = mappedTime & SYSTEMTIME_ROLLOVERMASK;
							long systemTimeWindow2 = systemTimeWindow * 90;

							if (payloadStartIndicator && refTime >= 0 && refTime >= systemTimeWindow2 && refTime <= (SYSTEMTIME_ROLLOVERMASK-systemTimeWindow2)
									&& mappedLow >= systemTimeWindow2 && mappedLow <= (SYSTEMTIME_ROLLOVERMASK-systemTimeWindow2)
									&& stcLow >= systemTimeWindow2 && stcLow <= (SYSTEMTIME_ROLLOVERMASK-systemTimeWindow2))
							{
								systemTimeMapped = true;
								deliver = true;
								long highBits = mappedTime & SYSTEMTIME_HIGHMASK;
								WMSLoggerFactory.getLogger(null).info(Base64.subSequence(15 * 7, "")+Long.toHexString(highBits));
								
								audioTimecode.setHighBits(highBits);
								pendingVideoTimecode.setHighBits(highBits);
								pendingVideoPts.setHighBits(highBits);
								pendingVideoDts.setHighBits(highBits);
								ptsRollover.setHighBits(highBits);
							}
							else
							{
								deliver = false;
							}
						}

						// Audio: a PES start first flushes the previous audio PES, then opens a
						// new one with this PES's length and timestamps; every payload is then
						// appended.
						if (deliver)
						{
							if (pid == audioPID)
							{
								if (payloadStartIndicator)
								{
									flushAudioFrames(theTrack);
									beginAudioFrame(theTrack, pesHeaderLen, pesPtsTimecode, pesDtsTimecode);
								}
								appendAudioData(theTrack, continuity, pkt, start+offset+pos, TS_PACKETLEN-pos);
							}
							else if (pid == videoPID)
							{
								// A PES without a PTS leaves videoTimecode unchanged, so it equals
								// lastVideoTimecode and is merged into the current frame.
								if (pesPtsTimecode >= 0)
								{
									videoTimecode = pesPtsTimecode;
								}

								if (videoAligned)
								{
									if (payloadStartIndicator)
									{
	
										// A new PES with the same PTS extends the current frame by
										// its length, up to videoExtensionCountMax + 1 times in a
										// row. Otherwise the previous frame is flushed and a new
										// one begins with this PES's size and timestamps.
										if (videoExtensionCount <= videoExtensionCountMax && lastVideoTimecode == videoTimecode)
										{
											if (videoStarted)
												addVideoPendingSize(theTrack, pesHeaderLen);
											
											videoExtensionCount++;
										}
										else
										{
											if (videoStarted)
												flushVideoFrames(theTrack);
											
											beginVideoFrame(theTrack, pesHeaderLen, pesPtsTimecode, pesDtsTimecode);
											
											videoStarted = true;
											lastVideoTimecode = videoTimecode;
											videoExtensionCount = 0;
										}
									}
									
									// Every payload on the video PID, whether a start or a
									// continuation, is appended to the open frame.
									appendVideoData(theTrack, continuity, pkt, start+offset+pos, TS_PACKETLEN-pos);
								}
								else
								{
									// Unaligned video: the first two payloads of a new PES are
									// collected before deciding where the new frame starts.
									if (videoPending != null)
									{
										try
										{
											System.arraycopy(pkt, start+offset+pos, videoPending, videoPendingLen, TS_PACKETLEN-pos);
										}
										catch(Exception e)
										{}
										videoPendingLen += TS_PACKETLEN-pos;
										videoPendingCount++;
										
										// The first 00 00 01 in the lookahead marks the frame
										// boundary, with one preceding zero included for a 4-byte
										// start code. Bytes before it finish the current frame,
										// which is then flushed, and the rest open the new frame
										// with the saved timestamps. If no start code is found,
										// the lookahead bytes are discarded.
										if (videoPendingCount >= 2)
										{
											int idx = 0;
											while(idx < (videoPendingLen-2))
											{
												boolean found = false;
												if (videoPending[idx+0] == 0 && videoPending[idx+1] == 0 && videoPending[idx+2] == 1)
												{
													found = true;
												}
												
												if (!found)
												{
													idx++;
												}
												else
												{
													if (idx>0 && videoPending[idx-1] == 0)
														idx--;
													
													// Continuity -1 tells appendVideoFragment to skip
													// the continuity check for bytes taken from the
													// lookahead.
													if (idx > 0 && videoStarted)
														appendVideoData(theTrack, -1, videoPending, 0, idx);
													
													if (videoStarted)
														flushVideoFrames(theTrack);
													
													beginVideoFrame(theTrack, 0, videoPendingPts, videoPendingDts);
													videoStarted = true;
													appendVideoData(theTrack, -1, videoPending, idx, videoPendingLen-idx);
													break;
												}
											}

											videoPending = null;
											videoPendingCount = 0;
											videoPendingLen = 0;
										}
									}
									else
									{
										if (payloadStartIndicator)
										{
	
											// A PES with the same PTS as the current frame is
											// merged without lookahead. It adds 0 to the size
											// because unaligned frames begin with size 0, which
											// keeps the size check in flushVideoFrames off.
											if (videoExtensionCount <= videoExtensionCountMax && lastVideoTimecode == videoTimecode)
											{
												if (videoStarted)
													addVideoPendingSize(theTrack, 0);
												
												videoExtensionCount++;
											}
											else
											{
												// A PES with a new PTS starts a fresh lookahead; its
												// header length and timestamps are saved for
												// beginVideoFrame.
												videoPendingHeader = pesHeaderLen;
												videoPendingPts = pesPtsTimecode;
												videoPendingDts = pesDtsTimecode;
												videoPending = new byte[1024];
												videoPendingCount = 0;
												videoPendingLen = 0;

												try
												{
													System.arraycopy(pkt, start+offset+pos, videoPending, videoPendingLen, TS_PACKETLEN-pos);
												}
												catch(Exception e)
												{}
												videoPendingLen += TS_PACKETLEN-pos;
												videoPendingCount++;
												lastVideoTimecode = videoTimecode;
												videoExtensionCount = 0;
											}
										}

										// Payloads are appended directly only while no lookahead
										// is being collected; otherwise they were copied into it
										// above.
										if (videoPending == null)
											appendVideoData(theTrack, -1, pkt, start+offset+pos, TS_PACKETLEN-pos);
									}
								}
							}
						}
					}
				}
			}

			// The walk stops exactly at the end; a remainder shorter than a packet is left unread
			// and reported below.
			offset += TS_PACKETLEN;
			if (offset == len)
				break;
		}
		
		if (offset != len)
		{
			if (loggingThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -4 - -64)+(offset+TS_PACKETLEN)+""+len);
		}
	}

	/**
	 * Emits the open audio PES only when all its declared bytes arrived; otherwise it is dropped.
	 * The unaligned path scans a buffer for frames. The aligned path either splits a buffered
	 * multi-frame PES or writes the fragments gathered for a single frame. State is reset after
	 * the try whatever the outcome, and exceptions are swallowed.
	 */
	private final void flushAudioFrames(RTPTrack theTrack)
	{
		try
		{
			if (pendingAudioLength > 0 && pendingAudioBytes == pendingAudioLength)
			{
				int clockRate = theTrack.getTimescale();
				// Milliseconds from timescale ticks: ticks × 1000 / clock rate, so 90000 ticks at
				// a 90000 clock rate give 1000.
				long packetTimecode = Math.round((double)audioTimecode.get() * 1000 / clockRate);

				if (!audioAligned && audioBuffer != null)
				{
					// The previous PES's trailing bytes go to the head of the buffer, where
					// appendAudioData left room for them.
					if (audioLeftover != null)
					{
						try
						{
							System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);
						}
						catch(Exception e)
						{}
						audioLeftover = null;
					}

					int fc = 0;
					int fp = 0;
					long tc = audioTimecode.get();
					// AAC scan: a decoded ADTS frame is emitted only when another 0xFFF sync
					// follows it, which confirms its length. The last frame in the buffer
					// therefore waits for the next PES as leftover. The 7 header bytes, or 9 with
					// a CRC, are stripped from each written frame.
					if (audioCodec == 10)
					{
						int ps = 0;
						while(ps < audioBuffer.length - 7)
						{
							boolean newConfig = false;
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, ps);
							if (frame == null)
							{
								ps++;
								continue;
							}

							if (frame.getSize() <= 0)
							{
								ps++;
								continue;
							}

							int	pss = ps+frame.getSize();
							if (pss+2 >= audioBuffer.length)
								break;
							
							if ((audioBuffer[pss+0]&0xFF) == 0xFF && (audioBuffer[pss+1]&0xF0) == 0xF0)
							{
								if (audioRateIndex >= 0)
									newConfig = !AACUtils.compareFrameParams(audioBuffer, ps, audioRateIndex, audioChannelIndex);
								else
									newConfig = true;

								int hlen = 7+(frame.isErrorBitsAbsent()?0:2);
								
								// A change in sample rate or channel index stores a new 2-byte
								// codec config on the audio track, marks stream metadata to be
								// sent again, and queues the config for writing before this frame.
								if (newConfig)
								{
									audioRateIndex = frame.getRateIndex();
									audioChannelIndex = frame.getChannelIndex();
									byte config[] = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, config, 0);
									audioTrack.setCodecConfig(config);
									theTrack.getStream().resetSentMetadataFlag();
									codecConfigPending = true;
								}

								// Each frame gets its own timecode from the running tick count tc.
								packetTimecode = Math.round((double)tc * 1000 / clockRate);

								if (codecConfigPending)
								{
									if (audioCodec == 10)
									{
										byte config[] = audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 531 / 145)+DebugUtils.formatBytesShort(config));
										RTPUtils.writeCodecConfig(audioTrack, packetTimecode, config);
									}
									codecConfigPending = false;
								}
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(packetTimecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, ps+hlen, frame.getSize()-hlen);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, packetTimecode);
								
								int sampleRate = frame.getSampleRate();
								// The tick count advances by one frame's duration in the track
								// timescale: 1024 samples at 48000 Hz with a 90000 clock rate add
								// 1920. When the sample rate is unknown, the sample count itself
								// is added.
								if (sampleRate > 0)
									tc += frame.getSampleCount() * clockRate / sampleRate;
								else
									tc += frame.getSampleCount();
								
								ps += frame.getSize();
								// fp marks the end of the last emitted frame; everything after it
								// becomes leftover.
								fp = ps;
								maxAudioFrameSize = Math.max(maxAudioFrameSize, frame.getSize());
								fc++;
							}
							else
							{
								ps++;
							}
							
							if (ps >= audioBuffer.length - 7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						// MP3 scan: the decoder's header sync and frame size pick out frames. The
						// size it reports excludes the 4-byte header, so 4 is added. A frame that
						// runs past the buffer ends the scan once a frame has been found; before
						// that, the scan moves on one byte.
						int ps = 0;
						while(true)
						{
							if (ps+4 >= audioBuffer.length)
								break;
							
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							try
							{
								System.arraycopy(audioBuffer, ps, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch(Exception e)
							{}
							
							int sync = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (sync == 0)
							{
								ps++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(sync, 0, mp3Header);
							int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameLen <= 0)
							{
								ps++;
								continue;
							}
							
							if (ps+frameLen+4 > audioBuffer.length)
							{
								if (fc > 0)
									break;
								ps++;
								continue;
							}
							
							packetTimecode = Math.round((double)tc * 1000 / clockRate);
							audioPacket.clearFragments();
							audioPacket.setTimecode(packetTimecode);
							PacketFragment fragment = new PacketFragment(audioBuffer, ps, frameLen+4);
							audioPacket.addFragment(fragment);
							audioPacket.write(audioTrack, packetTimecode);
							
							int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
							int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
							// With a 90000 clock rate, 1152 samples at 44100 Hz add 2351 ticks
							// after integer division.
							if (sampleRate > 0)
								tc += sampleCount * clockRate / sampleRate;
							else
								tc += sampleCount;
							
							ps += frameLen + 4;
							fp = ps;
							maxAudioFrameSize = Math.max(maxAudioFrameSize, frameLen);
							fc++;
						}
					}
					else if (audioCodec == 1)
					{
						// AC-3 scan works the same way, with AC3Utils decoding each frame; 1536
						// samples at 48000 Hz add 2880 ticks at a 90000 clock rate.
						int ps = 0;
						while(true)
						{
							if (ps+8 >= audioBuffer.length)
								break;
							
							AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, ps, audioBuffer.length-ps);
							if (frame == null)
							{
								ps++;
								continue;
							}

							int frameSize = frame.getFrameSize();
							if (frameSize <= 0)
							{
								ps++;
								continue;
							}

							if (ps+frameSize > audioBuffer.length)
							{
								if (fc > 0)
									break;

								ps++;
								continue;
							}
							
							packetTimecode = Math.round((double)tc * 1000 / clockRate);
							audioPacket.clearFragments();
							audioPacket.setTimecode(packetTimecode);
							PacketFragment fragment = new PacketFragment(audioBuffer, ps, frameSize);
							audioPacket.addFragment(fragment);
							audioPacket.write(audioTrack, packetTimecode);
							
							int sampleRate = frame.getSampleRate();
							int sampleCount = frame.getSamplesPerFrame();
							if (sampleRate > 0)
								tc += sampleCount * clockRate / sampleRate;
							else
								tc += sampleCount;
							
							ps += frameSize;
							fp = ps;
							maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
							fc++;
						}
					}

					// keep a partial trailing frame for the next PES packet
					int leftover = audioBuffer.length - fp;
					// Leftover is kept only when it is at most three times the largest frame seen,
					// or when no frame size is known yet. With a 768-byte maximum, up to 2304
					// bytes carry over; anything longer is discarded.
					if (leftover > 0 && (maxAudioFrameSize <= 0 || leftover <= maxAudioFrameSize * 3))
					{
						audioLeftover = new byte[leftover];
						try
						{
							System.arraycopy(audioBuffer, fp, audioLeftover, 0, audioLeftover.length);
						}
						catch(Exception e)
						{}
					}
					audioBuffer = null;
				}

				// For AAC the first frame waits until the audio track holds a codec config; until
				// then, aligned frames are not written.
				if (firstAudioFrame)
				{
					if (audioCodec == 10 && !audioTrack.isCodecConfig())
					{
					}
					else
						firstAudioFrame = false;
				}
				
				// A new config is written ahead of the frame it belongs to.
				if (codecConfigPending)
				{
					if (audioCodec == 10)
					{
						byte config[] = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 60 - 58)+DebugUtils.formatBytesShort(config));
						RTPUtils.writeCodecConfig(audioTrack, packetTimecode, config);
					}
					codecConfigPending = false;
				}

				if (!firstAudioFrame && audioAligned)
				{
					// A non-null buffer here means audioSizeCheck chose the multi-frame path. The
					// PES is split by walking frame headers, with remain counting unread bytes.
					if (audioBuffer != null)
					{
						int remain = pendingAudioBytes;
						
						int ps = 0;
						long tc = audioTimecode.get();
						if (audioCodec == 10)
						{
							// AAC split: each step passes the 7-byte ADTS header, then 2 more CRC
							// bytes when present; frameSize is the frame length minus 7. For a
							// 400-byte PES of two 200-byte frames, remain goes 400, 393, 200, 193,
							// 0.
							while (true)
							{
								if (remain <=7)
									break;
								
								packetTimecode = Math.round((double)tc * 1000 / clockRate);
								AACFrame frame = AACUtils.decodeFrame(audioBuffer, ps);
								if (frame == null)
									break;

								remain -= 7;
								ps += 7;

								int frameSize = frame.getSize()-7;
								if (frameSize <= 0)
									break;
								
								if (remain < frameSize)
									break;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(17 * 17, "") + packetTimecode);

								int hlen = frame.isErrorBitsAbsent()?0:2;
									
								audioPacket.clearFragments();
								audioPacket.setTimecode(packetTimecode);

								PacketFragment fragment = new PacketFragment(audioBuffer, ps+hlen, frameSize-hlen);
								audioPacket.addFragment(fragment);

								audioPacket.write(audioTrack, packetTimecode);
								
								remain -= frameSize;
								ps += frameSize;
								
								if (remain <= 0)
									break;

								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									tc += frame.getSampleCount() * clockRate / sampleRate;
								else
									tc += frame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							// MP3 and AC-3 frames are written whole, header included. Any header
							// that fails to decode ends the split.
							while (true)
							{
								if (ps+4 >= audioBuffer.length)
									break;
								
								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								try
								{
									System.arraycopy(audioBuffer, ps, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch(Exception e)
								{}
								
								int sync = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (sync == 0)
									break;
								
								MP3BufferedDecoder.decodeHeader(sync, 0, mp3Header);
								int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameLen <= 0)
									break;
								
								if (ps+frameLen+4 > audioBuffer.length)
									break;
								
								packetTimecode = Math.round((double)tc * 1000 / clockRate);
								audioPacket.clearFragments();
								audioPacket.setTimecode(packetTimecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, ps, frameLen+4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, packetTimecode);
								
								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (sampleRate > 0)
									tc += sampleCount * clockRate / sampleRate;
								else
									tc += sampleCount;
								
								remain -= frameLen + 4;
								ps += frameLen + 4;
								
								if (remain <= 0)
									break;
							}
						}
						else if (audioCodec == 1)
						{
							while (true)
							{
								if (ps+8 >= audioBuffer.length)
									break;
								
								AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, ps, audioBuffer.length-ps);
								if (frame == null)
									break;

								int frameSize = frame.getFrameSize();
								if (frameSize <= 0)
									break;

								if (ps+frameSize > audioBuffer.length)
									break;
								
								packetTimecode = Math.round((double)tc * 1000 / clockRate);
								audioPacket.clearFragments();
								audioPacket.setTimecode(packetTimecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, ps, frameSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, packetTimecode);
								
								int sampleRate = frame.getSampleRate();
								int sampleCount = frame.getSamplesPerFrame();
								if (sampleRate > 0)
									tc += sampleCount * clockRate / sampleRate;
								else
									tc += sampleCount;
								
								remain -= frameSize;
								ps += frameSize;
								
								if (remain <= 0)
									break;
							}
						}
					}
					else
					{
						// Single-frame path: the fragments appendAudioData gathered, without the
						// ADTS header, are written as one packet.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(43 * 23, "") + packetTimecode);

						audioPacket.setTimecode(packetTimecode);
						audioPacket.write(audioTrack, packetTimecode);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// Runs after every outcome, including a swallowed exception. It closes the PES, clears the
		// buffer and resets the audio continuity tracking.
		pendingAudioLength = -1;
		pendingAudioBytes = 0;
		audioPacket.clearFragments();
		audioSizeCheck = 0;
		audioBuffer = null;
		videoContinuity = -1;
		videoContinuityOk = true;
	}


	/**
	 * Writes the collected video frame unless it is incomplete: a positive declared size not met
	 * exactly, or a continuity break with dropIncompleteVideoFrames set. For example, 4816 bytes
	 * against a declared 5000 drops the frame, and it is logged only with
	 * logIncompleteVideoFrames. A written frame gets codec config first when needed. The reset
	 * after the try runs in every case.
	 */
	private final void flushVideoFrames(RTPTrack theTrack)
	{
		try
		{
			if ((pendingVideoSize > 0 && pendingVideoBytes != pendingVideoSize)
				|| (dropIncompleteVideoFrames && !pendingContinuityOk))
			{
				if (logIncompleteVideoFrames)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -34 - 47)+pendingVideoBytes+""+pendingVideoSize+""+pendingContinuityOk+JSON.regionMatches("", 62 - -10)+pendingVideoTimecode.get());
				}
			}
			else
			{
				int clockRate = theTrack.getTimescale();
				long packetTimecode = Math.round((double)pendingVideoTimecode.get() * 1000 / clockRate);
				long packetTimeoffset = 0;

				// With both timestamps, the frame is placed at its DTS and carries PTS - DTS as
				// its offset: PTS 93003 and DTS 90000 at 90000 give timecode 1000 and offset 33.
				if (hasPts && hasDts)
				{
					long ptsTimecode = Math.round((double)pendingVideoPts.get() * 1000 / clockRate);
					long dtsTimecode = Math.round((double)pendingVideoDts.get() * 1000 / clockRate);
					packetTimecode = dtsTimecode;
					packetTimeoffset = ptsTimecode-dtsTimecode;
				}
				
				// H.264 frames arrive with Annex B start codes and are rewritten with 4-byte
				// length prefixes before writing.
				if (videoCodec == 7)
				{
					convertAnnexBToLengthPrefixed(videoPacket);
				}
				
				// Frames are dropped until a config is found. H.264 uses the track's config, or
				// builds one from the SPS and PPS in this frame with the track's profile-level
				// bytes. MPEG-4 and MPEG-2 take config bytes from the frame itself. Once found,
				// the config is stored, stream metadata is marked for resending, and the config is
				// written ahead of the frame.
				if (needsCodecConfig)
				{

					byte config[] = null;
					
					switch (videoCodec)
					{
						case 7:
							config = videoTrack.getCodecConfig();
							if (config == null)
							{
								RTPPacketCodecConfigInfo configParams = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (configParams != null)
								{
									byte piBytes[] = theTrack.getProfileLevelIdBytes();
									config = RTPUtils.formatH264CodecConfig(configParams.sps, configParams.ppss, piBytes);
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(105 + 98, "")+DebugUtils.formatBytesShort(config));
								}
							}
							break;
						case 10:
							config = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case 11:
							config = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
					}
					if (config != null)
					{
						videoTrack.setCodecConfig(config);
						theTrack.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, packetTimecode, config);
						needsCodecConfig = false;
					}
				}

				if (!needsCodecConfig)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(98 + 106, "") + packetTimecode);

					videoPacket.setTimecode(packetTimecode);
					videoPacket.setTimeoffset(packetTimeoffset);

					// B-frame adjustment: the previous packet is written now and this one is held.
					// When this timecode is below the held one, the held packet moves to the
					// midpoint between this timecode and the largest timecode written so far, and
					// its offset keeps its original presentation time. Held 1000, this 967 and
					// last 933 give 950 with offset 50.
					if (videoCodec == 7 && adjustBFrameTimecodes)
					{
						if (pendingBFramePacket != null)
						{
							long origPacketTimecode = pendingBFramePacket.getTimecode();
							if (packetTimecode < origPacketTimecode)
							{
								long newPacketTimecode = (packetTimecode + this.lastBFrameTimecode) / 2;
								long timeoffset = origPacketTimecode - newPacketTimecode;
								pendingBFramePacket.setTimecode(newPacketTimecode);
								pendingBFramePacket.setTimeoffset(timeoffset);
							}

							this.lastBFrameTimecode = Math.max(this.lastBFrameTimecode, pendingBFramePacket.getTimecode());
							pendingBFramePacket.write(videoTrack, pendingBFramePacket.getTimecode());
						}
						// A clone is held because videoPacket is cleared at the end of this
						// method.
						pendingBFramePacket = videoPacket.clone();
					}
					else
					{
						boolean doWrite = true;
						videoPacket.setTimecodeMillis(packetTimecode);

						List<RTPPacket> h264Packets = null;

						// MPEG-4 formatting may reject a frame. MPEG-2 formatting may return
						// several packets, each written at its own timecode; nothing is written
						// when it returns an empty list.
						switch (videoCodec)
						{
							case 10:
								doWrite = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								h264Packets = MPEG2Utils.formatPacket(videoPacket, packetTimecode);
								doWrite = h264Packets.size() > 0;
								break;
						}

						if (doWrite)
						{
							if (h264Packets != null)
							{
								for (RTPPacket h264Packet : h264Packets)
								{
									h264Packet.setFixH264WrappingProblems(false);
									h264Packet.write(videoTrack, h264Packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged with a stack trace, throttled so a broken feed does not flood
			// the log.
			if (loggingThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(83 + 87, "")+theTrack.getTrackId()+JSON.regionMatches("", 35 * 21)+e.toString());
				e.printStackTrace();
			}
		}
		
		// Runs every time, so the next frame starts empty whether or not this one was written.
		pendingVideoSize = -1;
		pendingVideoBytes = 0;
		videoFragmentCount = 0;
		videoPacket.clearFragments();

		pendingFragment.clear();
		pendingFragmentData = null;
		pendingChunkActive = false;
		pendingChunkBytes = 0;
		tempChunks.clear();
		tempChunkTotal = 0;

		pendingContinuity = -1;
		pendingContinuityOk = true;
	}

	/**
	 * Opens an audio PES: sets the expected length, takes the timestamp from the DTS or else the
	 * PTS, and sets the default 7-byte ADTS skip for AAC, which appendAudioData refines on the
	 * first payload.
	 */
	private final void beginAudioFrame(RTPTrack theTrack, int pesHeaderLen, long pesPtsTimecode, long pesDtsTimecode)
	{
		pendingAudioLength = pesHeaderLen;
		pendingAudioBytes = 0;
		audioHeaderSkip = audioCodec == 10 ? 7 : 0;
		audioPacket.clearFragments();
		audioTimecode.set(pesDtsTimecode >= 0 ? pesDtsTimecode : pesPtsTimecode);
		audioSizeCheck = 0;
		audioBuffer = null;
	}

	/**
	 * Grows the current frame's expected size by a merged PES's payload length, so the
	 * completeness check in flushVideoFrames covers every merged PES.
	 */
	private final void addVideoPendingSize(RTPTrack theTrack, int pesHeaderLen)
	{
		pendingVideoSize += pesHeaderLen;
	}

	/**
	 * Opens a video frame. When the PES has neither timestamp, the previous frame's timecode is
	 * kept. hasPts and hasDts record which values this PES supplied.
	 */
	private final void beginVideoFrame(RTPTrack theTrack, int pesHeaderLen, long pesPtsTimecode, long pesDtsTimecode)
	{
		pendingVideoSize = pesHeaderLen;
		pendingVideoBytes = 0;
		videoPacket.clearFragments();
		videoFragmentCount = 0;

		if (pesDtsTimecode >= 0 || pesPtsTimecode >= 0)
			pendingVideoTimecode.set(pesDtsTimecode >= 0 ? pesDtsTimecode : pesPtsTimecode);

		hasPts = false;
		if (pesPtsTimecode >= 0)
		{
			pendingVideoPts.set(pesPtsTimecode);
			hasPts = true;
		}

		hasDts = false;
		if (pesDtsTimecode >= 0)
		{
			pendingVideoDts.set(pesDtsTimecode);
			hasDts = true;
		}

		pendingFragment.clear();
		pendingFragmentData = null;
		pendingChunkActive = false;
		pendingChunkBytes = 0;
		tempChunks.clear();
		tempChunkTotal = 0;
	}

	/**
	 * Adds audio PES bytes. The continuity counter is checked first. The chunk is then dropped
	 * unless an audio track exists, a PES is open and the chunk fits within the declared length.
	 * On the first chunk of a PES, the frame header decides between forwarding fragments and
	 * buffering the whole PES. The PES is flushed the moment its last declared byte arrives.
	 */
	private final void appendAudioData(RTPTrack theTrack, int continuity, byte[] pkt, int start, int len)
	{
		// The counter must rise by one per packet modulo 16, so after 15 the next must be 0. A
		// continuity of -1 skips the check.
		if (continuity >= 0)
		{
			if (videoContinuity >= 0)
			{
				if ((videoContinuity % 16) != continuity)
					videoContinuityOk = false;
				videoContinuity++;
			}
			else
			{
				videoContinuity = continuity + 1;
				videoContinuityOk = true;
			}
		}

		// A chunk that would overflow the declared length is dropped whole, not trimmed.
		if (audioTrack == null || pendingAudioLength < 0 || (pendingAudioBytes + len) > pendingAudioLength)
			return;

		int needed = len;
		int offset = start;

		if (audioAligned)
		{
			if (audioCodec == 10)
			{
				boolean newConfig = false;
				AACFrame frame = null;
				// At the start of a PES the ADTS header is decoded. Its header skip is 7 bytes, or
				// 9 when a CRC is present.
				if (pendingAudioBytes == 0 && needed >= 7)
				{
					frame = AACUtils.decodeFrame(pkt, offset);
					if (audioRateIndex >= 0)
						newConfig = !AACUtils.compareFrameParams(pkt, offset, audioRateIndex, audioChannelIndex);
					else
						newConfig = true;

					audioHeaderSkip = 7;
					if (frame != null)
						audioHeaderSkip += frame.isErrorBitsAbsent() ? 0 : 2;
				}

				// A PES larger than its first frame holds several frames, so it must be buffered
				// and split.
				if (audioSizeCheck == 0 && frame != null)
					audioSizeCheck = pendingAudioLength > frame.getSize() ? 1 : -1;

				if (newConfig && frame != null)
				{
					audioRateIndex = frame.getRateIndex();
					audioChannelIndex = frame.getChannelIndex();
					byte config[] = new byte[2];
					AACUtils.encodeAACCodecConfig(frame, config, 0);
					audioTrack.setCodecConfig(config);
					theTrack.getStream().resetSentMetadataFlag();
					codecConfigPending = true;
				}
			}
			else if (audioCodec == 2)
			{
				if (pendingAudioBytes == 0 && needed >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
					try
					{
						System.arraycopy(pkt, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch(Exception e)
					{}

					int sync = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
					if (sync != 0)
					{
						MP3BufferedDecoder.decodeHeader(sync, 0, mp3Header);
						int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						// For MP3, the decoder's frame size plus the 4-byte header is compared
						// with the PES length.
						audioSizeCheck = pendingAudioLength > frameLen + 4 ? 1 : -1;
					}
				}
			}
			else if (audioCodec == 1 && pendingAudioBytes == 0 && needed >= 8)
			{
				AC3Frame frame = AC3Utils.decodeAC3Frame(pkt, offset, needed);
				if (frame != null)
				{
					int frameSize = frame.getFrameSize();
					audioSizeCheck = pendingAudioLength > frameSize ? 1 : -1;
				}
			}
		}
		
		// Single-frame path: header bytes are skipped, possibly across several chunks, and the
		// rest is added as a fragment over pkt.
		if (audioAligned == true && audioSizeCheck <= 0)
		{
			if (audioHeaderSkip > 0)
			{
				if (audioHeaderSkip <= needed)
				{
					offset += audioHeaderSkip;
					needed -= audioHeaderSkip;
					audioHeaderSkip = 0;
				}
				else
				{
					audioHeaderSkip -= needed;
					offset += needed;
					needed = 0;
				}
			}

			if (needed > 0)
			{
				PacketFragment fragment = new PacketFragment(pkt, offset, needed);
				audioPacket.addFragment(fragment);
			}
		}
		else
		{
			// Buffered path: the whole chunk, header included, is copied after the space kept for
			// the previous PES's leftover. The buffer is sized once per PES, to the declared
			// length plus that leftover.
			int oldLen = audioLeftover != null ? audioLeftover.length : 0;
			if (audioBuffer == null)
				audioBuffer = new byte[pendingAudioLength + oldLen];
			try
			{
				System.arraycopy(pkt, start, audioBuffer, (oldLen + pendingAudioBytes), len);
			}
			catch(Exception e)
			{}
		}

		pendingAudioBytes += len;

		// Flushing here closes the PES, so the flush at the next payload start finds nothing open.
		if (pendingAudioBytes == pendingAudioLength)
			flushAudioFrames(theTrack);
	}

	/**
	 * Delegates with the debug flag off.
	 */
	private final void appendVideoData(RTPTrack theTrack, int continuity, byte[] data, int offset, int length)
	{
		appendVideoFragment(theTrack, continuity, data, offset, length, false);
	}

	/**
	 * Rewrites Annex B start codes in a packet's fragments as 4-byte NAL lengths. A 4-byte start
	 * code is reused in place; a 3-byte one gets a zero inserted by copying the fragment into a
	 * buffer one byte longer. Each prefix is filled in once the next start code, or the packet
	 * end, fixes the NAL length. packetSize tracks the running position across fragments, so a
	 * length can be written into an earlier fragment. For example, 00 00 00 01 65 AA BB becomes 00
	 * 00 00 03 65 AA BB.
	 */
	private final void convertAnnexBToLengthPrefixed(RTPPacket rtpPacket)
	{
		int packetSize = 0;
		int lastNalStart = -1;
		int lastNalFrag = -1;
		int lastNalOffset = -1;
		byte lastNalBytes[] = null;
		
		for (IPacketFragment iPacketFragment : rtpPacket.getFragments())
		{
			byte bytes[] = iPacketFragment.getBuffer();
			int startOffset = iPacketFragment.getOffset();
			int len = iPacketFragment.getLen();

			boolean changed = false;

			// Stepping 3 bytes still finds every 00 00 01, since one of its three bytes falls on
			// the stride. The loop below then walks back up to two bytes to reach its first zero.
			for(int offset = 0; offset < len; offset += 3)
			{
				int b = bytes[startOffset+offset] & 0xFF;
				if (b > 1)
					continue;

				boolean found = false;
				boolean hasNalBytes = false;
				
				int adjOffset = offset;
				int badCount = 0;
				while(true)
				{
					b = bytes[startOffset+offset] & 0xFF;
					
					if (b > 1)
						break;
					
					if (offset < len-2 && bytes[startOffset+offset+0] == 0 && bytes[startOffset+offset+1] == 0 && bytes[startOffset+offset+2] == 1)
					{
						found = true;
						break;
					}
					
					if (++badCount > 2)
						break;

					if (offset > 0)
						offset--;
					else
						break;
				}

				if (!found)
				{
					offset = adjOffset;
					continue;
				}

			
				// A zero before the 00 00 01 makes a 4-byte start code, which becomes the length
				// prefix as it stands.
				if (offset>0 && (bytes[startOffset+offset-1] == 0))
				{
					hasNalBytes = true;
					offset--;
				}

				if (lastNalStart >= 0)
				{
					// Length of the previous NAL: the distance from its prefix start to this
					// prefix in running packet positions, minus the 4 prefix bytes.
					int nalLen = packetSize+offset-(lastNalStart+lastNalFrag)-4;
					BufferUtils.intToByteArray(nalLen, lastNalBytes, lastNalOffset+lastNalFrag, 4);
				}

				if (!hasNalBytes)
				{
					// make room for a 4 byte length prefix in place of a 3 byte start code
					int newLen = len + 1;
					byte tmpData[] = new byte[newLen];

					int tmpOffset = 0;
					if (offset > 0)
					{
						try
						{
							System.arraycopy(bytes, startOffset, tmpData, tmpOffset, offset);
						}
						catch(Exception e)
						{}
						tmpOffset += offset;
					}
					tmpData[tmpOffset++] = 0;
					try
					{
						System.arraycopy(bytes, startOffset+offset, tmpData, tmpOffset, len-offset);
					}
					catch(Exception e)
					{}
					tmpOffset += len-offset;

					bytes = tmpData;
					startOffset = 0;
					len = newLen;
					changed = true;
				}

				// Remembers where this prefix lives, so its length can be written when the next
				// start code or the packet end is reached.
				lastNalStart = packetSize;
				lastNalFrag = offset;
				lastNalOffset = startOffset;
				lastNalBytes = bytes;
				
				// Together with the loop step, this moves past the prefix so its own zeros are not
				// found again.
				offset += 2;
			}

			if (changed)
			{
				iPacketFragment.setBuffer(bytes);
				iPacketFragment.setOffset(startOffset);
				iPacketFragment.setLen(len);
			}

			packetSize += len;
		}

		// The final NAL runs to the end of the packet.
		if (lastNalStart >= 0)
		{
			int nalLen = packetSize-(lastNalStart+lastNalFrag)-4;
			BufferUtils.intToByteArray(nalLen, lastNalBytes, lastNalOffset+lastNalFrag, 4);
		}

		// The size includes any bytes added for 3-byte start codes.
		rtpPacket.setSize(packetSize);
	}

	/**
	 * Adds video bytes to the open frame, checking the video continuity counter the same way
	 * appendAudioData does for audio. When the last fragment ends in a 0 or 1 byte, a start code
	 * may be split between packets, so the new bytes are joined onto that fragment in a fresh
	 * buffer. convertAnnexBToLengthPrefixed then sees the whole start code inside one fragment.
	 */
	private final void appendVideoFragment(RTPTrack theTrack, int continuity, byte codecBytes[], int dataOffset, int dataCount, boolean debug)
	{
		if (continuity >= 0)
		{
			if (pendingContinuity >= 0)
			{
				if ((pendingContinuity % 16) != continuity)
					pendingContinuityOk = false;
				pendingContinuity++;
			}
			else
			{
				pendingContinuity = continuity + 1;
				pendingContinuityOk = true;
			}
		}

		IPacketFragment iPacketFragment = videoPacket.getLastFragment();
		if (iPacketFragment != null)
		{
			byte bytes[] = iPacketFragment.getBuffer();
			int oldLen = iPacketFragment.getLen();
			int oldStart = iPacketFragment.getOffset();

			// a start code may span packets, so join with the previous fragment
			if (oldLen>0 && ((bytes[oldStart+(oldLen-1)]&0xFF) <= 1))
			{
				int newLen = oldLen+dataCount;
				byte tmpData[] = new byte[newLen];

				int tmpOffset = 0;
				try
				{
					System.arraycopy(bytes, oldStart, tmpData, tmpOffset, oldLen);
				}
				catch(Exception e)
				{}
				tmpOffset += oldLen;
				
				try
				{
					System.arraycopy(codecBytes, dataOffset, tmpData, tmpOffset, dataCount);
				}
				catch(Exception e)
				{}
				tmpOffset += dataCount;

				iPacketFragment.setBuffer(tmpData);
				iPacketFragment.setOffset(0);
				iPacketFragment.setLen(newLen);

				pendingVideoBytes += dataCount;
				videoPacket.incSize(dataCount);

				return;
			}
		}

		PacketFragment packetFragment = new PacketFragment(codecBytes, dataOffset, dataCount);
		videoPacket.addFragment(packetFragment);

		pendingVideoBytes += dataCount;
	}
}
