/*
 * Holds the per-stream state of a client connection's media stream and produces the protocol
 * status traffic for its play, seek, pause and stop transitions. Channel id, name, per-kind
 * message sizes, byte counters and timecodes share one lock, while listeners, queued direct
 * messages, transcoders and DVR recorders each have a lock of their own. Every send* method builds
 * ResponseFunction messages and either queues them on the client's response list when no
 * OutputStream is given, returning 0, or writes them straight to the stream and returns the bytes
 * written. Calls made through sendDirect are serialized and held until processSendDirectMessages
 * replays them as data messages into the registered callbacks, whereas send broadcasts through the
 * parent MediaStreamMap and dispatches at once. Player operations are forwarded to an attached
 * IMediaStreamPlay when one is set, and subclasses supply publish and trim.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must implement publish and trim; the methods here with empty bodies, and the getters
 * that return null, -1 or true, do nothing of their own unless overridden.
 */
public abstract class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";

	/**
	 * Codes accepted by sendControlBytes to pick a control payload; any other value makes it send
	 * nothing and return 0. The status senders combine them, e.g. sendPlaySeek emits 1, then 4,
	 * then 0 before its status message.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Channel id of this stream, stamped on every outgoing status message through setSrc, used as
	 * the source of replayed data messages, and combined with the client id in
	 * getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = "";
	/**
	 * Declared length of the audio, video and data message currently being received; each pairs
	 * with the matching *Bytes counter below, and the difference is the number of bytes still
	 * expected for that message.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Latest timecode per kind; the setters either replace it or add a delta. sendInternal and
	 * processSendDirectMessages stamp data messages with the larger of audioTC and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type for the data channel; processSendDirectMessages overwrites it with 15 for
	 * messages serialized with a non-zero target encoding and with 18 otherwise, the same pairing
	 * sendInternal puts on its request.
	 */
	protected int dataType = 18;
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Start and length of the current play request as last passed to the full setName; the shorter
	 * setName overloads pass -2.0 and -1.0.
	 */
	protected double playStart = 0.0D;
	protected double playLen = -1.0D;
	protected String ext = Base64.subSequence(844 / 169, "");
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	protected IMediaStreamPlay player = null;
	/**
	 * Per-stream copy of the settings, filled by init from the caller's properties and then from
	 * the application instance's stream properties; getProperties hands out this same object, so
	 * changes made through it are seen here.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = JSON.regionMatches("", 59 * 29);
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	/**
	 * Maps a method name to the IMediaStreamCallback that handleCallback invokes for messages
	 * whose first element names that method; registering a name again replaces the earlier
	 * callback, so there is at most one callback per name.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * Listeners of all three action-notify levels share this set; the notify methods copy it under
	 * its monitor and test each entry with instanceof before using the newer callbacks. Being a
	 * set, adding the same listener twice leaves one entry.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	/**
	 * Guarded by synchronizing on the set itself; notifyVideoH264Packet iterates over a copy.
	 */
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	/**
	 * Counters for media bytes in, out and lost; the incrementMedia* methods delegate here and
	 * updateLoggingValues reports the in and out totals.
	 */
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far for the current audio, video and data message; the add*Data methods
	 * grow them and set them back to 0 when they reach the declared size exactly.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	protected String queryStr = "";
	/**
	 * updateLoggingDuration reports this timer's time divided by 1000.0.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Pending sendDirect payloads, guarded by sendDirectLock; the list is created on the first add
	 * and set back to null when drained, so a non-null value means something is waiting.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	protected Object transcoderLock = new Object();
	/**
	 * Name-to-transcoder map guarded by transcoderLock and created on the first put; lookups and
	 * copies run under the lock and treat a null map as empty.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	protected Object dvrLock = new Object();
	/**
	 * Name-to-DVR-recorder map under the same rules as transcoderMap, guarded by dvrLock.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	protected long tss = 0L;
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	/**
	 * Monitor for name, play-request fields, sizes, byte counters, timecodes and the record, play
	 * and append flags; the receive* settings synchronize on the stream object instead, so holding
	 * one gives no exclusion over the other.
	 */
	protected Object lock = new Object();

	/**
	 * Must run before other use: parent becomes the map used for name registration, file mapping
	 * and logging, and it may not be null because its application instance is read straight away.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties props)
	{
		this.parent = parent;
		this.src = src;
		// The caller's properties are copied first; when the parent has an application instance,
		// its stream properties are copied into the same object afterwards.
		WMSProperties.cloneProperties(props, this.properties);
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		// Reads the append flag from the merged properties, falling back to the current value,
		// which is false for a new stream.
		this.isAppend = this.properties.getPropertyBoolean(Base64.subSequence(102 + 91, ""), this.isAppend);
	}

	public int getBufferTime()
	{
		return this.bufferTime;
	}

	/**
	 * Stores the new value and forwards it to the player when one is attached; with no player only
	 * the field changes.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		if (this.player != null)
			this.player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return this.isPlaying;
	}
	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	/**
	 * Sizes, timecodes and the record, play and append flags are read and written under lock so
	 * another thread sees a consistent value, e.g. while processSendDirectMessages sets the data
	 * size.
	 */
	public int getAudioSize()
	{
		synchronized (this.lock)
		{
			return this.audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized (this.lock)
		{
			return this.videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized (this.lock)
		{
			return this.dataSize;
		}
	}

	/**
	 * Hooks with no body here; processSendDirectMessages calls startDataPacket before it feeds
	 * each replayed message through addDataData.
	 */
	public void startAudioPacket()
	{
	}
	public void startVideoPacket() {
	}
	public void startDataPacket() {
	}

	public void setAudioSize(int audioSize) {
		synchronized (this.lock)
		{
			this.audioSize = audioSize;
		}
	}

	public void setVideoSize(int videoSize)
	{
		synchronized (this.lock)
		{
			this.videoSize = videoSize;
		}
	}

	public void setDataSize(int dataSize)
	{
		synchronized (this.lock)
		{
			this.dataSize = dataSize;
		}
	}

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized (this.lock)
		{
			return this.name;
		}
	}

	public void setName(String name) {
		// Convenience form: no path, a fixed extension and query string, start -2.0, length -1.0
		// and transition 1, all passed on to the full setName.
		setName(name, null, JSON.regionMatches("", 6 + 8), "", -2.0D, -1.0D, 1);
	}
	public void setName(String name, String ext) {
		setName(name, null, ext, "", -2.0D, -1.0D, 1);
	}
	/**
	 * Changes only the name: unlike setName it neither registers the name with the parent map nor
	 * tells the player.
	 */
	public void setJustName(String name) {
		synchronized (this.lock) {
			this.name = name;
		}
	}

	/**
	 * Pure pass-through: without an attached player the call does nothing and no field of this
	 * stream changes; stopName below behaves the same way.
	 */
	public void switchName(String name, String path, String ext, String queryStr, double start, double len, int transition)
	{
		if (this.player != null)
			this.player.switchName(name, path, ext, queryStr, start, len, transition);
	}

	public void stopName(String name, String path, String ext, String queryStr, double start, double len, int transition)
	{
		if (this.player != null)
			this.player.stopName(name, path, ext, queryStr, start, len, transition);
	}

	/**
	 * Records a new play request. For publishing streams the parent map learns the new name before
	 * any field changes, then name, extension, start, length, transition and query string are set
	 * together under lock, and finally the player receives the same arguments.
	 */
	public void setName(String name, String path, String ext, String queryStr, double start, double len, int transition) {
		// Play streams are never registered by name in the parent map; shutdown follows the same
		// rule when it clears the name.
		if (!this.isPlay)
		{
			this.parent.setStreamName(this, name);
		}

		synchronized (this.lock) {
			this.name = name;
			this.ext = ext;
			this.playStart = start;
			this.playLen = len;
			this.playTransition = transition;
			this.queryStr = queryStr;
		}

		// Forwarding happens after the synchronized block, so lock is not held while the player
		// runs.
		if (this.player != null)
			this.player.setName(name, path, ext, queryStr, start, len, transition);
	}

	/**
	 * Tears the stream down in a fixed order: removes it from the application instance's
	 * play-by-name lookup, shuts the player down, drops the player reference, and for publishing
	 * streams clears the name from the parent map.
	 */
	public void shutdown()
	{
		if (this.parent != null)
		{
			IApplicationInstance appInstance = this.parent.getAppInstance();
			if (appInstance != null) {
				appInstance.removePlayStreamByName(this);
			}
		}

		if (this.player != null)
		{
			this.player.shutdown();
		}
		// With player null, later setName, switchName, setBufferTime and close calls no longer
		// forward anything.
		this.player = null;

		// Clears the registration that setName made for a publishing stream, using the name as it
		// stands now.
		if (!this.isPlay)
			this.parent.clearStreamName(this.name, this);
	}

	public long getAudioTC()
	{
		synchronized (this.lock)
		{
			return this.audioTC;
		}
	}

	public void setAudioTC(long audioTC)
	{
		synchronized (this.lock)
		{
			this.audioTC = audioTC;
		}
	}

	/**
	 * With absolute false the value is a delta: audioTC 1000 and setAudioTC(40, false) leave 1040;
	 * with true it becomes 40.
	 */
	public void setAudioTC(long audioTC, boolean absolute)
	{
		synchronized (this.lock)
		{
			if (absolute)
				this.audioTC = audioTC;
			else
				this.audioTC += audioTC;
		}
	}

	public int getDataType()
	{
		return this.dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized (this.lock)
		{
			return this.dataTC;
		}
	}

	/**
	 * Same replace-or-add rule as setAudioTC; processSendDirectMessages uses the absolute form.
	 */
	public void setDataTC(long dataTC, boolean absolute)
	{
		synchronized (this.lock)
		{
			if (absolute)
				this.dataTC = dataTC;
			else
				this.dataTC += dataTC;
		}
	}

	public void setDataTC(long dataTC)
	{
		synchronized (this.lock)
		{
			this.dataTC = dataTC;
		}
	}

	public long getVideoTC()
	{
		synchronized (this.lock)
		{
			return this.videoTC;
		}
	}

	/**
	 * Same rule for video, e.g. videoTC 2000 and setVideoTC(33, false) give 2033.
	 */
	public void setVideoTC(long videoTC, boolean absolute)
	{
		synchronized (this.lock)
		{
			if (absolute)
				this.videoTC = videoTC;
			else
				this.videoTC += videoTC;
		}
	}

	public void setVideoTC(long videoTC)
	{
		synchronized (this.lock)
		{
			this.videoTC = videoTC;
		}
	}

	public boolean isRecord()
	{
		synchronized (this.lock)
		{
			return this.isRecord;
		}
	}

	public void setRecord(boolean isRecord)
	{
		synchronized (this.lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized (this.lock)
		{
			return this.isPlay;
		}
	}

	public void setPlay(boolean isPlay)
	{
		synchronized (this.lock)
		{
			this.isPlay = isPlay;
		}
	}

	/**
	 * Always reports idle in this class.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return this.client;
	}

	public int getClientId()
	{
		// -1 stands for no attached client.
		return this.client == null ? -1 : this.client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return this.parent;
	}

	public void packetComplete()
	{
	}

	/**
	 * Queue form: the reset message goes on the client's response list instead of being written,
	 * so it returns 0.
	 */
	public int sendPlayReset(String playName) {
		return sendPlayReset(null, playName);
	}

	/**
	 * Requires an attached client, whose response list and id are read up front. The message is a
	 * default status message with a 0.0 timecode argument, tagged with src, whose body carries two
	 * fixed fields, a description built around playName and the client id.
	 */
	public int sendPlayReset(OutputStream outStream, String playName)
	{
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.subSequence(-2 - 22, ""), 0.0D);
		func.setSrc(this.src);

		AMFDataObj statusObj = new AMFDataObj();
		statusObj.put(Base64.subSequence(31 * 61, ""), new AMFDataItem(Base64.subSequence(308 / 46, "")));
		statusObj.put(Base64.subSequence(44 + 67, ""), new AMFDataItem(Base64.subSequence(57 - 45, "")));
		statusObj.put(JSON.regionMatches("", 37 * 21), new AMFDataItem(JSON.regionMatches("", 548 / 105) + playName + ""));
		statusObj.put(Base64.subSequence(40 + 12, ""), new AMFDataItem(clientId));
		func.addBody(statusObj);

		// A null stream means queue on the client and report 0 bytes; otherwise the message is
		// written at once with the client's chunk size, which assumes the client is a Client
		// instance.
		if (outStream == null)
			functions.add(func);
		else {
			written += func.write(outStream, true, ((Client)this.client).getSendChunkSize());
		}
		return written;
	}

	public byte[] getBurstStartStop(boolean isStart) {
		int byteCode = 31;
		if (isStart)
			byteCode = 32;
		byte[] arrayOfByte = {};
		return arrayOfByte;
	}

	/**
	 * Builds a raw control message for one of the SEND_CONTROL codes. With outStream null it is
	 * queued on the client (nothing happens if no client is attached) and 0 is returned; otherwise
	 * it is written with the client's chunk size and the written count is returned.
	 */
	public int sendControlBytes(int type, OutputStream outStream)
	{
		byte[] controld = null;
		switch (type)
		{
		case SEND_CONTROL0:
			controld = new byte[] {};
			break;
		case SEND_CONTROL1:
			controld = new byte[] {};
			break;
		case SEND_CONTROL3:
			controld = new byte[] {};
			break;
		case SEND_CONTROL4:
			controld = new byte[] {};
			break;
		// Unknown codes leave controld null, so the method falls through to return 0 without
		// building a message.
		default:
			break;
		}
		if (controld != null)
		{
			int written = 0;
			ResponseFunction controldFunc = new ResponseFunction(getClient());
			controldFunc.addBytes(controld);

			if (outStream == null)
			{
				IClient client = getClient();
				if (client != null)
				{
					ResponseFunctions functions = client.getRespFunctions();
					functions.add(controldFunc);
				}
			} else {
				written += controldFunc.write(outStream, ((Client)this.client).getSendChunkSize());
			}
			return written;
		}
		return 0;
	}

	public int sendStreamNotFound(String playName) {
		return sendStreamNotFound(null, playName);
	}

	/**
	 * Same pattern as sendPlayReset, but the body also carries playName as a separate field, and
	 * the message is written with the write overload that takes no boolean flag.
	 */
	public int sendStreamNotFound(OutputStream outStream, String playName) {
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(JSON.regionMatches("", 39 * 11), 0.0D);
		func.setSrc(this.src);

		AMFDataObj statusObj = new AMFDataObj();
		statusObj.put(Base64.subSequence(100 / 31, ""), new AMFDataItem(Base64.subSequence(55 + 96, "")));
		statusObj.put(JSON.regionMatches("", 17 - 55), new AMFDataItem(Base64.subSequence(7 * 21, "")));
		statusObj.put(Base64.subSequence(558 / 103, ""), new AMFDataItem(Base64.subSequence(43 * 35, "") + playName + JSON.regionMatches("", 64 + 113)));
		statusObj.put(Base64.subSequence(-30 - -34, ""), new AMFDataItem(clientId));
		statusObj.put(JSON.regionMatches("", 465 / 77), new AMFDataItem(playName));
		func.addBody(statusObj);

		if (outStream == null)
			functions.add(func);
		else {
			written += func.write(outStream, ((Client)this.client).getSendChunkSize());
		}
		return written;
	}

	public int sendPlayStop(long timecode, String playName) {
		return sendPlayStop(null, timecode, playName);
	}

	/**
	 * Sends control code 1 ahead of the stop status, to the same destination (queue or stream) as
	 * the status itself.
	 */
	public int sendPlayStop(OutputStream outStream, long timecode, String playName)
	{
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		written += sendControlBytes(SEND_CONTROL1, outStream);

		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(JSON.regionMatches("", 60 - 7), 0.0D);
		func.setSrc(this.src);
		// A negative timecode means none: the message keeps its default timecode and is later
		// written with the flag false; e.g. -1 skips setTimecode, while 0 sets it and writes with
		// true.
		if (timecode >= 0L)
		{
			func.setTimecode(timecode);
		}
		AMFDataObj statusObj = new AMFDataObj();
		statusObj.put(JSON.regionMatches("", 51 * 15), new AMFDataItem(JSON.regionMatches("", -26 - 59)));
		statusObj.put(JSON.regionMatches("", 103 - 98), new AMFDataItem(JSON.regionMatches("", 59 * 51)));
		statusObj.put(Base64.subSequence(24 + 79, ""), new AMFDataItem(Base64.subSequence(8 - -36, "") + playName + ""));
		statusObj.put(Base64.subSequence(34 - 12, ""), new AMFDataItem(clientId));
		statusObj.put(JSON.regionMatches("", 285 / 46), new AMFDataItem(""));
		statusObj.put(Base64.subSequence(81 + 98, ""), new AMFDataItem(playName));
		func.addBody(statusObj);

		if (outStream == null)
			functions.add(func);
		else {
			written += func.write(outStream, timecode >= 0L, ((Client)this.client).getSendChunkSize());
		}
		return written;
	}

	/**
	 * Builds the info object shared by the start, seek, switch and unpause senders: four fixed
	 * entries including the client id, plus a fast-play flag. Requires an attached client.
	 */
	private final AMFDataObj buildPlayInfo(String playName)
	{
		AMFDataObj streamsObj = new AMFDataObj();
		double clientId = getClient().getClientId();

		streamsObj.put(JSON.regionMatches("", 964 / 183), new AMFDataItem(Base64.subSequence(606 / 157, "")));
		streamsObj.put(JSON.regionMatches("", 492 / 126), new AMFDataItem(Base64.subSequence(32 - -41, "")));
		streamsObj.put(JSON.regionMatches("", 25 * 63), new AMFDataItem(Base64.subSequence(610 / 148, "") + playName + ""));
		streamsObj.put(Base64.subSequence(84 + 91, ""), new AMFDataItem(clientId));

		boolean isFastPlay = this.fastPlaySettings != null;
		double mult = this.fastPlaySettings == null ? 1.0D : this.fastPlaySettings.getMultiplier();
		// The fast-play start is the configured start plus its offset, e.g. start 5000 and offset
		// 200 give 5200; without settings the defaults 1.0, 0 and 1 are computed but never placed
		// in the object.
		long startTC = this.fastPlaySettings == null ? 0L : this.fastPlaySettings.getStartTC() + this.fastPlaySettings.getStartTCOffset();
		int direction = this.fastPlaySettings == null ? 1 : this.fastPlaySettings.getDirection();

		streamsObj.put(JSON.regionMatches("", 13 - 30), new AMFDataItem(isFastPlay));
		// Multiplier, start and direction are added only when fast play is active, so a reader
		// must check the flag before looking for them.
		if (isFastPlay)
		{
			streamsObj.put(JSON.regionMatches("", 20 - 1), new AMFDataItem(mult));
			streamsObj.put(JSON.regionMatches("", 57 - 2), new AMFDataItem(startTC));
			streamsObj.put(JSON.regionMatches("", 29 * 61), new AMFDataItem(direction));
		}
		return streamsObj;
	}

	/**
	 * Queue-only form with no trick-play actions, so the plain seek status is used.
	 */
	public int sendPlaySeek(long position, long timecode, String playName)
	{
		return sendPlaySeek(null, position, timecode, playName, null);
	}

	public int sendPlaySeek(OutputStream outStream, long position, long timecode, String playName) {
		return sendPlaySeek(outStream, position, timecode, playName, null);
	}

	/**
	 * Emits, in order: control codes 1, 4 and 0; then either the given trick-play actions or one
	 * seek status; then the play info object; then the access status when buildAccessStatus
	 * returns one. Every part goes to the same destination, the client queue or outStream.
	 */
	public int sendPlaySeek(OutputStream outStream, long position, long timecode, String playName, List<Integer> actions)
	{
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		written += sendControlBytes(SEND_CONTROL1, outStream);
		written += sendControlBytes(SEND_CONTROL4, outStream);
		written += sendControlBytes(SEND_CONTROL0, outStream);

		if (actions != null)
		{
			// Actions replace the seek status entirely; timecode and position are passed through
			// unchanged.
			sendTrickPlayActions(actions, outStream, timecode, position);
		}
		else
		{
			ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
			func.createDefaultMessage(Base64.subSequence(3 * 25, ""), 0.0D);
			func.setSrc(this.src);
			func.setTimecode(timecode);

			AMFDataObj statusObj = new AMFDataObj();
			statusObj.put(Base64.subSequence(52 - -4, ""), new AMFDataItem(Base64.subSequence(-15 - -49, "")));
			statusObj.put(JSON.regionMatches("", 43 - 9), new AMFDataItem(Base64.subSequence(337 / 89, "")));
			// The description embeds the numeric position and src, e.g. position 3000 on src 5
			// yields text containing 3000 and 5.
			statusObj.put(JSON.regionMatches("", 61 - -5), new AMFDataItem(JSON.regionMatches("", 95 + 96) + position + Base64.subSequence(126 / 36, "") + this.src + JSON.regionMatches("", 27 * 53)));
			statusObj.put(Base64.subSequence(5 * 49, ""), new AMFDataItem(playName));
			statusObj.put(Base64.subSequence(25 * 43, ""), new AMFDataItem(clientId));
			func.addBody(statusObj);

			if (outStream == null)
				functions.add(func);
			else {
				written += func.write(outStream, true, ((Client)this.client).getSendChunkSize());
			}

		}

		// The info message gets no explicit timecode, unlike the seek status before it.
		ResponseFunction playInfo = new ResponseFunction(this, getRespAMFDataObj());
		playInfo.createDefaultMessage(Base64.subSequence(15 * 17, ""), 0.0D);
		playInfo.setSrc(this.src);
		playInfo.addBody(buildPlayInfo(playName));
		if (outStream == null)
			functions.add(playInfo);
		else {
			written += playInfo.write(outStream, ((Client)this.client).getSendChunkSize());
		}

		// Null when the client reports false from isFlashVersion90115; this step is then skipped.
		ResponseFunction playStatus = buildAccessStatus();

		if (playStatus != null)
		{
			if (outStream == null)
				functions.add(playStatus);
			else {
				written += playStatus.write(outStream, ((Client)this.client).getSendChunkSize());
			}
		}
		return written;
	}
	/**
	 * Queue-only start with recorded false and no actions, so control code 4 and then code 0 are
	 * queued before the info message.
	 */
	public int sendPlayStart(String playName, long timecode) {
		return sendPlayStart(null, playName, false, timecode, null);
	}

	/**
	 * Both switch overloads are identical to the matching sendPlayStart call; no separate switch
	 * message is built here.
	 */
	public int sendPlaySwitch(String playName, long timecode) {
		return sendPlayStart(null, playName, false, timecode, null);
	}

	public int sendPlaySwitch(OutputStream outStream, String playName, boolean isRecorded, long dataTC) {
		return sendPlayStart(outStream, playName, isRecorded, dataTC, null);
	}
	public int sendPlayStart(OutputStream outStream, String playName, boolean isRecorded, long dataTC) {
		return sendPlayStart(outStream, playName, isRecorded, dataTC, null);
	}

	/**
	 * Passes isAppend as false, so control code 4 is always part of this form.
	 */
	public int sendPlayStart(OutputStream outStream, String playName, boolean isRecorded, long dataTC, List<Integer> actions)
	{
		return sendPlayStart(outStream, playName, isRecorded, false, dataTC, actions);
	}
	/**
	 * Control codes follow the flags: a recorded start sends 1, a non-append start sends 4, and a
	 * non-recorded start sends 0. For example recorded and appending sends only 1; live and not
	 * appending sends 4 then 0. Then come optional trick-play actions, the info message and the
	 * access status.
	 */
	public int sendPlayStart(OutputStream outStream, String playName, boolean isRecorded, boolean isAppend, long dataTC, List<Integer> actions) {
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if (isRecorded)
			written += sendControlBytes(SEND_CONTROL1, outStream);
		if (!isAppend)
			written += sendControlBytes(SEND_CONTROL4, outStream);
		if (!isRecorded)
			written += sendControlBytes(SEND_CONTROL0, outStream);

		// dataTC serves as both the timecode and the position of the trick-play messages.
		if (actions != null)
		{
			sendTrickPlayActions(actions, outStream, dataTC, dataTC);
		}

		ResponseFunction playInfo = new ResponseFunction(this, getRespAMFDataObj());
		playInfo.createDefaultMessage(JSON.regionMatches("", -52 - 25), 0.0D);
		playInfo.setSrc(this.src);
		playInfo.addBody(buildPlayInfo(playName));
		if (outStream == null)
			functions.add(playInfo);
		else {
			written += playInfo.write(outStream, ((Client)this.client).getSendChunkSize());
		}
		ResponseFunction playStatus = buildAccessStatus();

		if (playStatus != null)
		{
			if (outStream == null)
				functions.add(playStatus);
			else {
				written += playStatus.write(outStream, ((Client)this.client).getSendChunkSize());
			}
		}
		return written;
	}

	/**
	 * Builds the sample-access message sent at the end of most status sequences. Returns null only
	 * when an attached client reports false from isFlashVersion90115.
	 */
	private final ResponseFunction buildAccessStatus()
	{
		boolean flash9017 = true;
		if (this.client != null) {
			flash9017 = this.client.isFlashVersion90115();
		}

		ResponseFunction playStatus = null;
		if (flash9017)
		{
			// Only indexes 2 and 3 of getAccess's result, audio and video sample access, go into
			// the body, in that order; read and write access are computed but not sent.
			boolean[] access = getAccess(this.client, this.name);
			playStatus = new ResponseFunction(this, getRespAMFDataObj());
			playStatus.createPlayStatusMessage(JSON.regionMatches("", 482 / 112));
			playStatus.setSrc(this.src);
			// Type 18 is the same type sendInternal uses when the target encoding is 0.
			playStatus.setType(18);
			playStatus.addBody(new AMFDataItem(access[2]));
			playStatus.addBody(new AMFDataItem(access[3]));
		}
		return playStatus;
	}
	/**
	 * Live start sequence: control code 0, a start status stamped with dataTC, an info object that
	 * also carries playTime, and the access status. Both status messages are written with the flag
	 * true.
	 */
	public int sendLivePlayStart(OutputStream outStream, String playName, long dataTC, long playTime) {
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		written += sendControlBytes(SEND_CONTROL0, outStream);

		ResponseFunction playStart = new ResponseFunction(this, getRespAMFDataObj());
		playStart.createDefaultMessage(JSON.regionMatches("", 381 / 55), 0.0D);
		playStart.setSrc(this.src);
		playStart.setTimecode(dataTC);

		AMFDataObj statusObj = new AMFDataObj();
		statusObj.put(Base64.subSequence(1090 / 174, ""), new AMFDataItem(JSON.regionMatches("", 634 / 189)));
		statusObj.put(JSON.regionMatches("", 35 * 21), new AMFDataItem(Base64.subSequence(61 + 15, "")));
		statusObj.put(Base64.subSequence(669 / 186, ""), new AMFDataItem(JSON.regionMatches("", -6 - 17) + playName + ""));
		statusObj.put(JSON.regionMatches("", 82 + 3), new AMFDataItem(clientId));
		playStart.addBody(statusObj);

		if (outStream == null)
			functions.add(playStart);
		else {
			written += playStart.write(outStream, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction playInfo = new ResponseFunction(this, getRespAMFDataObj());
		playInfo.createDefaultMessage(JSON.regionMatches("", 27 + 62), 0.0D);
		playInfo.setSrc(this.src);

		AMFDataObj infoObj = buildPlayInfo(playName);
		// playTime is stored as its decimal string, e.g. 12345 becomes "12345", not as a number.
		infoObj.put(JSON.regionMatches("", -37 - 39), new AMFDataItem(playTime + ""));
		playInfo.addBody(infoObj);
		playInfo.setTimecode(dataTC);

		if (outStream == null)
			functions.add(playInfo);
		else {
			written += playInfo.write(outStream, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction playStatus = buildAccessStatus();

		if (playStatus != null)
		{
			if (outStream == null)
				functions.add(playStatus);
			else {
				written += playStatus.write(outStream, ((Client)this.client).getSendChunkSize());
			}
		}
		return written;
	}

	/**
	 * Switch sequence without control bytes: a start-style status naming switchName twice plus one
	 * fixed field, then a play-status message of type 18 whose info object gets one extra fixed
	 * entry, then the access status. Both status messages are stamped with dataTC.
	 */
	public int sendVODPlaySwitch(OutputStream outStream, String switchName, long dataTC) {
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction playStart = new ResponseFunction(this, getRespAMFDataObj());
		playStart.createDefaultMessage(JSON.regionMatches("", 15 * 45), 0.0D);
		playStart.setSrc(this.src);
		playStart.setTimecode(dataTC);

		AMFDataObj statusObj = new AMFDataObj();
		statusObj.put(Base64.subSequence(818 / 251, ""), new AMFDataItem(JSON.regionMatches("", 38 - 49)));
		statusObj.put(Base64.subSequence(23 * 13, ""), new AMFDataItem(Base64.subSequence(138 / 41, "")));
		statusObj.put(Base64.subSequence(-34 - 16, ""), new AMFDataItem(Base64.subSequence(771 / 253, "") + switchName + ""));
		statusObj.put(Base64.subSequence(1398 / 250, ""), new AMFDataItem(switchName));
		statusObj.put(JSON.regionMatches("", 11 * 51), new AMFDataItem(Base64.subSequence(57 * 15, "")));
		statusObj.put(JSON.regionMatches("", 30 - 25), new AMFDataItem(clientId));
		playStart.addBody(statusObj);

		if (outStream == null)
			functions.add(playStart);
		else {
			written += playStart.write(outStream, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction playInfo = new ResponseFunction(this, getRespAMFDataObj());
		playInfo.createPlayStatusMessage(JSON.regionMatches("", 116 + 120));
		playInfo.setSrc(this.src);

		AMFDataObj infoObj = buildPlayInfo(switchName);
		infoObj.put(Base64.subSequence(42 + 38, ""), new AMFDataItem(Base64.subSequence(1467 / 219, "")));
		playInfo.addBody(infoObj);
		playInfo.setTimecode(dataTC);
		playInfo.setType(18);

		if (outStream == null)
			functions.add(playInfo);
		else {
			written += playInfo.write(outStream, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction playStatus = buildAccessStatus();

		if (playStatus != null)
		{
			if (outStream == null)
				functions.add(playStatus);
			else {
				written += playStatus.write(outStream, ((Client)this.client).getSendChunkSize());
			}
		}
		return written;
	}

	/**
	 * Same shape as sendVODPlaySwitch; only the fixed strings placed in the status and info
	 * objects come from different expressions.
	 */
	public int sendLivePlaySwitch(OutputStream outStream, String switchName, long dataTC) {
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction playStart = new ResponseFunction(this, getRespAMFDataObj());
		playStart.createDefaultMessage(JSON.regionMatches("", 15 * 31), 0.0D);
		playStart.setSrc(this.src);
		playStart.setTimecode(dataTC);

		AMFDataObj statusObj = new AMFDataObj();
		statusObj.put(Base64.subSequence(21 + 34, ""), new AMFDataItem(JSON.regionMatches("", 87 - 75)));
		statusObj.put(Base64.subSequence(21 - 20, ""), new AMFDataItem(Base64.subSequence(21 * 57, "")));
		statusObj.put(Base64.subSequence(53 * 7, ""), new AMFDataItem(Base64.subSequence(61 * 7, "") + switchName + ""));
		statusObj.put(JSON.regionMatches("", -1 - -20), new AMFDataItem(switchName));
		statusObj.put(JSON.regionMatches("", 21 - -22), new AMFDataItem(JSON.regionMatches("", 53 - 9)));
		statusObj.put(JSON.regionMatches("", 594 / 145), new AMFDataItem(clientId));
		playStart.addBody(statusObj);

		if (outStream == null)
			functions.add(playStart);
		else {
			written += playStart.write(outStream, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction playInfo = new ResponseFunction(this, getRespAMFDataObj());
		playInfo.createPlayStatusMessage(JSON.regionMatches("", 117 - 94));
		playInfo.setSrc(this.src);

		AMFDataObj infoObj = buildPlayInfo(switchName);
		infoObj.put(Base64.subSequence(33 - 24, ""), new AMFDataItem(JSON.regionMatches("", -24 - -53)));
		playInfo.addBody(infoObj);
		playInfo.setTimecode(dataTC);
		playInfo.setType(18);

		if (outStream == null)
			functions.add(playInfo);
		else {
			written += playInfo.write(outStream, true, ((Client)this.client).getSendChunkSize());
		}

		ResponseFunction playStatus = buildAccessStatus();

		if (playStatus != null)
		{
			if (outStream == null)
				functions.add(playStatus);
			else {
				written += playStatus.write(outStream, ((Client)this.client).getSendChunkSize());
			}
		}
		return written;
	}
	/**
	 * Live seek: control code 0, a seek status stamped with dataTC, the info object stamped the
	 * same way, then the access status.
	 */
	public int sendLivePlaySeek(OutputStream outStream, String playName, long dataTC) {
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		written += sendControlBytes(SEND_CONTROL0, outStream);

		ResponseFunction playStart = new ResponseFunction(this, getRespAMFDataObj());
		playStart.createDefaultMessage(JSON.regionMatches("", -58 - 23), 0.0D);
		playStart.setSrc(this.src);
		playStart.setTimecode(dataTC);

		// A live seek reports the fixed position -1000 in its description, together with src; this
		// method takes no position argument.
		int livePosition = -1000;
		AMFDataObj statusObj = new AMFDataObj();
		statusObj.put(JSON.regionMatches("", 124 + 123), new AMFDataItem(JSON.regionMatches("", 52 - 39)));
		statusObj.put(Base64.subSequence(111 - 96, ""), new AMFDataItem(JSON.regionMatches("", 9 * 13)));
		statusObj.put(JSON.regionMatches("", 506 / 125), new AMFDataItem(Base64.subSequence(55 * 53, "") + livePosition + Base64.subSequence(177 / 54, "") + this.src + JSON.regionMatches("", 34 - -27)));
		statusObj.put(JSON.regionMatches("", -25 - 9), new AMFDataItem(clientId));
		playStart.addBody(statusObj);

		if (outStream == null)
			functions.add(playStart);
		else
			written += playStart.write(outStream, true, ((Client)this.client).getSendChunkSize());

		ResponseFunction playInfo = new ResponseFunction(this, getRespAMFDataObj());
		playInfo.createDefaultMessage(Base64.subSequence(-19 - 50, ""), 0.0D);
		playInfo.setSrc(this.src);
		playInfo.setTimecode(dataTC);

		playInfo.addBody(buildPlayInfo(playName));
		if (outStream == null)
			functions.add(playInfo);
		else
			written += playInfo.write(outStream, true, ((Client)this.client).getSendChunkSize());

		ResponseFunction playStatus = buildAccessStatus();

		if (playStatus != null)
		{
			if (outStream == null)
				functions.add(playStatus);
			else {
				written += playStatus.write(outStream, ((Client)this.client).getSendChunkSize());
			}
		}
		return written;
	}

	/**
	 * Queue-only form: the message goes on the client's list and 0 is returned.
	 */
	public int sendPlayStatus(long timecode, int code, double finalTS, double bytes)
	{
		return sendPlayStatus(null, timecode, code, finalTS, bytes);
	}

	/**
	 * Requires an attached client. Codes 2 and 3 send control code 1 first; every code then
	 * produces a play-status message of type 18 with the given timecode.
	 */
	public int sendPlayStatus(OutputStream outStream, long timecode, int code, double finalTS, double bytes)
	{
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();

		if ((code == 3) || (code == 2))
			written += sendControlBytes(SEND_CONTROL1, outStream);

		ResponseFunction playStatus = new ResponseFunction(this, getRespAMFDataObj());
		playStatus.createPlayStatusMessage(JSON.regionMatches("", -22 - 44));
		playStatus.setType(18);
		playStatus.setTimecode(timecode);
		playStatus.setSrc(this.src);

		// Codes 1, 2 and 3 each select their own code string; any other value, including 0 or a
		// negative one, keeps this default.
		String codeStr = Base64.subSequence(125 - 31, "");
		switch (code) {
		case 1:
			codeStr = JSON.regionMatches("", 57 * 17);
			break;
		case 2:
			codeStr = JSON.regionMatches("", 41 * 59);
			break;
		case 3:
			codeStr = JSON.regionMatches("", -62 - 30);
			break;
		default:
			break;
		}

		// Besides two identifying fields the body carries finalTS and bytes as plain numbers,
		// which is why both parameters are doubles.
		AMFDataObj statusObj = new AMFDataObj();
		statusObj.put(Base64.subSequence(122 - 87, ""), new AMFDataItem(JSON.regionMatches("", 15 * 13)));
		statusObj.put(JSON.regionMatches("", 15 * 43), new AMFDataItem(codeStr));
		statusObj.put(Base64.subSequence(3 * 53, ""), new AMFDataItem(finalTS));
		statusObj.put(JSON.regionMatches("", 569 / 114), new AMFDataItem(bytes));
		playStatus.addBody(statusObj);

		if (outStream == null)
			functions.add(playStatus);
		else {
			written += playStatus.write(outStream, true, ((Client)this.client).getSendChunkSize());
		}
		return written;
	}

	public int sendPauseNotify(long timecode, String playName)
	{
		return sendPauseNotify(null, timecode, playName);
	}

	/**
	 * Sends control code 1 and then the pause status naming playName twice, in the description and
	 * as a separate field, with the client id. The timecode argument is not set on this message,
	 * and when written it uses the overload without the boolean flag.
	 */
	public int sendPauseNotify(OutputStream outStream, long timecode, String playName)
	{
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		written += sendControlBytes(SEND_CONTROL1, outStream);

		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.subSequence(1242 / 205, ""), 0.0D);
		func.setSrc(this.src);

		AMFDataObj statusObj = new AMFDataObj();
		statusObj.put(JSON.regionMatches("", 77 + 81), new AMFDataItem(Base64.subSequence(20 - -46, "")));
		statusObj.put(Base64.subSequence(30 - 57, ""), new AMFDataItem(JSON.regionMatches("", 598 / 169)));
		statusObj.put(Base64.subSequence(45 - -25, ""), new AMFDataItem(Base64.subSequence(679 / 196, "") + playName + ""));
		statusObj.put(JSON.regionMatches("", 1 + 50), new AMFDataItem(playName));
		statusObj.put(JSON.regionMatches("", 15 * 15), new AMFDataItem(clientId));
		func.addBody(statusObj);

		if (outStream == null)
			functions.add(func);
		else {
			written += func.write(outStream, ((Client)this.client).getSendChunkSize());
		}
		return written;
	}

	/**
	 * Queue-only form without trick-play actions.
	 */
	public int sendUnpauseNotify(long timecode, String playName)
	{
		return sendUnpauseNotify(null, timecode, playName, null);
	}

	public int sendUnpauseNotify(OutputStream outStream, long timecode, String playName)
	{
		return sendUnpauseNotify(outStream, timecode, playName, null);
	}

	/**
	 * Like sendPlaySeek without control code 1: codes 4 then 0, then either the actions (timecode
	 * used as both timecode and position) or an unpause status stamped with timecode, then the
	 * info object and the access status.
	 */
	public int sendUnpauseNotify(OutputStream outStream, long timecode, String playName, List<Integer> actions)
	{
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		written += sendControlBytes(SEND_CONTROL4, outStream);
		written += sendControlBytes(SEND_CONTROL0, outStream);

		if (actions != null)
		{
			sendTrickPlayActions(actions, outStream, timecode, timecode);
		}
		else
		{
			ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
			func.createDefaultMessage(Base64.subSequence(578 / 102, ""), 0.0D);
			func.setSrc(this.src);
			func.setTimecode(timecode);

			AMFDataObj statusObj = new AMFDataObj();
			statusObj.put(JSON.regionMatches("", 253 / 79), new AMFDataItem(Base64.subSequence(-109 + 117, "")));
			statusObj.put(JSON.regionMatches("", 111 + 44), new AMFDataItem(Base64.subSequence(62 - 61, "")));
			statusObj.put(Base64.subSequence(456 / 104, ""), new AMFDataItem(Base64.subSequence(583 / 146, "") + playName + ""));
			statusObj.put(JSON.regionMatches("", -3 - -14), new AMFDataItem(playName));
			statusObj.put(JSON.regionMatches("", -33 - -28), new AMFDataItem(clientId));
			func.addBody(statusObj);

			if (outStream == null)
				functions.add(func);
			else {
				written += func.write(outStream, true, ((Client)this.client).getSendChunkSize());
			}
		}

		ResponseFunction playInfo = new ResponseFunction(this, getRespAMFDataObj());
		playInfo.createDefaultMessage(JSON.regionMatches("", 106 - 24), 0.0D);
		playInfo.setSrc(this.src);
		playInfo.addBody(buildPlayInfo(playName));
		if (outStream == null)
			functions.add(playInfo);
		else
			written += playInfo.write(outStream, ((Client)this.client).getSendChunkSize());
		ResponseFunction playStatus = buildAccessStatus();

		if (playStatus != null)
		{
			if (outStream == null)
				functions.add(playStatus);
			else {
				written += playStatus.write(outStream, ((Client)this.client).getSendChunkSize());
			}
		}
		return written;
	}

	/**
	 * Sends one status per action entry, in list order, using the stream's own name rather than a
	 * play-name argument. Value 1 gives a seek-style status with position and src in its
	 * description; value 2 gives a status naming the stream twice; other values are skipped.
	 * Duplicate entries produce duplicate messages. Returns the bytes written, or 0 when queued.
	 */
	private final int sendTrickPlayActions(List<Integer> actions, OutputStream outStream, long timecode, long position)
	{
		int written = 0;
		IClient client = null;
		ResponseFunction response = null;

		ResponseFunctions functions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		for (Iterator iterator = actions.iterator(); iterator.hasNext(); ) { int action = ((Integer)iterator.next()).intValue();
		AMFDataObj statusObj;
		switch (action) {
		case 1:
			ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
			func.createDefaultMessage(JSON.regionMatches("", 506 / 86), 0.0D);
			func.setSrc(this.src);
			func.setTimecode(timecode);

			statusObj = new AMFDataObj();
			statusObj.put(Base64.subSequence(63 * 61, ""), new AMFDataItem(JSON.regionMatches("", -50 + 100)));
			statusObj.put(JSON.regionMatches("", 3 - -6), new AMFDataItem(Base64.subSequence(992 / 150, "")));
			// position and src are embedded in the description text, as in sendPlaySeek.
			statusObj.put(Base64.subSequence(14 + 69, ""), new AMFDataItem(Base64.subSequence(42 + 28, "") + position + JSON.regionMatches("", 7 - 2) + this.src + Base64.subSequence(95 - 72, "")));
			statusObj.put(Base64.subSequence(-61 - 17, ""), new AMFDataItem(this.name));
			statusObj.put(Base64.subSequence(54 + 78, ""), new AMFDataItem(clientId));
			func.addBody(statusObj);

			if (outStream == null)
				functions.add(func);
			else {
				written += func.write(outStream, true, ((Client)this.client).getSendChunkSize());
			}

			break;
		case 2:
			func = new ResponseFunction(this, getRespAMFDataObj());
			func.createDefaultMessage(JSON.regionMatches("", -12 - 54), 0.0D);
			func.setSrc(this.src);
			func.setTimecode(timecode);

			statusObj = new AMFDataObj();
			statusObj.put(JSON.regionMatches("", -25 - -32), new AMFDataItem(JSON.regionMatches("", 51 * 53)));
			statusObj.put(JSON.regionMatches("", 971 / 204), new AMFDataItem(JSON.regionMatches("", 39 * 61)));
			statusObj.put(Base64.subSequence(-10 - -40, ""), new AMFDataItem(Base64.subSequence(-49 - -51, "") + this.name + ""));
			statusObj.put(JSON.regionMatches("", 40 + 29), new AMFDataItem(this.name));
			statusObj.put(Base64.subSequence(23 * 11, ""), new AMFDataItem(clientId));
			func.addBody(statusObj);

			if (outStream == null)
				functions.add(func);
			else
				written += func.write(outStream, true, ((Client)this.client).getSendChunkSize());
			break;
		default:
			break;
		}
		}
		return written;
	}

	public boolean isAppend()
	{
		synchronized (this.lock)
		{
			return this.isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized (this.lock)
		{
			this.isAppend = isAppend;
		}
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return this.player;
	}

	/**
	 * Bytes still expected for the current audio message, e.g. size 1000 with 400 received gives
	 * 600; getAudioSize takes lock again, which works because Java monitors are re-entrant.
	 */
	public int getAudioMissing()
	{
		synchronized (this.lock)
		{
			return getAudioSize() - this.audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized (this.lock)
		{
			return getVideoSize() - this.videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized (this.lock)
		{
			return getDataSize() - this.dataBytes;
		}
	}

	/**
	 * Only counts bytes; the buffer contents are not kept here. The counter resets only on an
	 * exact match: with size 500, adding 300 then 200 reaches 500 and resets to 0, while 300 then
	 * 300 leaves 600 and getVideoMissing becomes -100.
	 */
	public void addVideoData(byte[] buffer, int offset, int size)
	{
		synchronized (this.lock)
		{
			this.videoBytes += size;
			if (this.videoBytes == getVideoSize()) {
				this.videoBytes = 0;
			}
		}
	}

	public void addAudioData(byte[] buffer, int offset, int size)
	{
		synchronized (this.lock)
		{
			this.audioBytes += size;
			if (this.audioBytes == getAudioSize()) {
				this.audioBytes = 0;
			}
		}
	}

	public void addDataData(byte[] buffer, int offset, int size)
	{
		synchronized (this.lock)
		{
			this.dataBytes += size;
			if (this.dataBytes == getDataSize()) {
				this.dataBytes = 0;
			}
		}
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Base versions return null or -1; callers see those values for any stream type that keeps
	 * these methods.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame() {
		return null;
	}

	public AMFPacket getLastPacket() {
		return null;
	}

	public long getMaxTimecode()
	{
		return -1L;
	}

	public String getStreamType()
	{
		return this.streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Forces target encoding 3 whatever the parameter types; the plain sendDirect picks the
	 * encoding from the parameters.
	 */
	public void sendDirectAMF3(String methodName, Object... params)
	{
		sendDirectInternal(methodName, AMFUtils.convertParams(params), 3);
	}

	public void sendDirect(String methodName, Object... params)
	{
		sendDirectInternal(methodName, AMFUtils.convertParams(params));
	}

	public void sendDirectAMF3(String methodName)
	{
		sendDirectInternal(methodName, null, 3);
	}

	public void sendDirect(String methodName)
	{
		sendDirectInternal(methodName, null);
	}

	/**
	 * Encoding is 3 if any parameter is an AMFDataByteArray, otherwise 0.
	 */
	public void sendDirectInternal(String methodName, AMFData[] params)
	{
		sendDirectInternal(methodName, params, getTargetEncoding(params));
	}

	/**
	 * Serializes the method name followed by the parameters into one AMF list and holds the bytes
	 * for processSendDirectMessages instead of sending them now.
	 */
	public void sendDirectInternal(String methodName, AMFData[] params, int targetEncoding)
	{
		AMFDataList parms = new AMFDataList();
		parms.add(new AMFDataItem(methodName));
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				parms.add(params[i]);
			}
		}
		byte[] header = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);

		// With a non-zero target encoding the payload gets a one-byte header of 0 and the
		// serializer switches to that encoding; with 0 there is no header.
		if (targetEncoding > 0)
		{
			header = new byte[1];
			header[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}

		byte[] buff = parms.serialize(context, header);

		// Queued under sendDirectLock, keeping calls in the order they were made.
		addSendDirectMessage(new SendDirectMessage(buff, targetEncoding));

		// Prompts the client with doIdle after queuing; this requires a Client instance whenever a
		// client is attached.
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();
	}

	/**
	 * Creates the list on first use; every access happens under sendDirectLock.
	 */
	private final void addSendDirectMessage(SendDirectMessage msg)
	{
		synchronized (this.sendDirectLock)
		{
			if (this.sendDirectMessages == null) {
				this.sendDirectMessages = new ArrayList();
			}
			this.sendDirectMessages.add(msg);
		}
	}

	/**
	 * True whenever at least one message is queued, because the list is set to null as soon as it
	 * is drained.
	 */
	public boolean isSendDirectMessages()
	{
		int audioBytesRemaining = 0;
		synchronized (this.sendDirectLock)
		{
			return this.sendDirectMessages != null;
		}
	}

	/**
	 * Replays queued direct messages as data messages through handleCallback, one per message,
	 * updating the stream's data type, timecode, size and counters as if each had arrived.
	 */
	public void processSendDirectMessages()
	{
		int missing = getDataMissing();
		int datasize = getDataSize();
		// Waits while a data message is half received: it proceeds only when nothing is missing or
		// nothing has arrived yet. E.g. size 200 with 50 received leaves 150 missing, so it
		// returns; with 0 received, missing equals the size 200 and it proceeds.
		if ((missing != 0) && (datasize != missing))
		{
			return;
		}

		List msgs = null;
		// The queue is taken over under the lock and processed after releasing it, so sendDirect
		// calls made during the callbacks go into a fresh list and are handled on a later call.
		synchronized (this.sendDirectLock)
		{
			if (this.sendDirectMessages != null)
			{
				msgs = new ArrayList();
				msgs.addAll(this.sendDirectMessages);

				this.sendDirectMessages.clear();
				this.sendDirectMessages = null;
			}
		}

		if (msgs != null)
		{
			// One timestamp serves the whole batch: the larger of the audio and video timecodes at
			// this point, e.g. audio 4000 and video 3960 give 4000.
			long maxTS = Math.max(getAudioTC(), getVideoTC());

			for (Iterator iterator = msgs.iterator(); iterator.hasNext(); ) { SendDirectMessage sdm = (SendDirectMessage)iterator.next();
			int type;
			// Type 15 for messages serialized with a target encoding and 18 otherwise, the same
			// choice sendInternal makes.
			if (sdm.targetEncoding > 0)
				type = 15;
			else {
				type = 18;
			}

			// Stream counters are updated before dispatch; because the size is set to the message
			// length, addDataData completes the message and resets dataBytes to 0, leaving the
			// stream ready for the next one.
			setDataType(type);
			setDataTC(maxTS, true);
			setDataSize(sdm.bytes.length);
			startDataPacket();
			addDataData(sdm.bytes, 0, sdm.bytes.length);

			RequestFunction rfunc = new RequestFunction();
			rfunc.setSize(sdm.bytes.length);
			rfunc.setSrc(getSrc());

			rfunc.setType(type);
			rfunc.setTimecode(maxTS);
			rfunc.setWmsNumber(0);
			rfunc.addData(sdm.bytes, 0, sdm.bytes.length);

			// Dispatch runs on the calling thread; a callback that throws stops the rest of this
			// batch, which is already out of the queue.
			handleCallback(rfunc);
			}

			msgs.clear();
			msgs = null;
		}
	}

	/**
	 * Wraps a caller-supplied buffer slice as a request and dispatches it to the callbacks,
	 * without touching the stream's counters, type or timecodes.
	 */
	public void sendDataToCallback(int type, long timecode, byte[] buffer, int offset, int size)
	{
		RequestFunction rfunc = new RequestFunction();
		rfunc.setSize(size);
		rfunc.setSrc(getSrc());
		rfunc.setType(type);
		rfunc.setTimecode(timecode);
		rfunc.setWmsNumber(0);
		rfunc.addData(buffer, offset, size);

		handleCallback(rfunc);
	}

	/**
	 * Same split as sendDirect: the AMF3 forms force encoding 3, the plain ones derive it from the
	 * parameters.
	 */
	public void sendAMF3(String methodName, Object... params)
	{
		sendInternal(methodName, AMFUtils.convertParams(params), 3);
	}

	public void send(String methodName, Object... params)
	{
		sendInternal(methodName, AMFUtils.convertParams(params));
	}

	public void sendAMF3(String methodName)
	{
		sendInternal(methodName, null, 3);
	}

	public void send(String methodName)
	{
		sendInternal(methodName, null);
	}

	// AMF3 encoding is needed as soon as any parameter is a byte array
	private final int getTargetEncoding(AMFData[] params)
	{
		// A null array or null entries leave 0; any byte array sets 3, e.g. [string, bytes] gives
		// 3 and [string, number] gives 0.
		int targetEncoding = 0;
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				if (params[i] != null)
				{
					if (params[i] instanceof AMFDataByteArray)
					{
						targetEncoding = 3;
					}
				}
			}
		}
		return targetEncoding;
	}

	public void sendInternal(String methodName, AMFData[] params) {
		sendInternal(methodName, params, getTargetEncoding(params));
	}

	/**
	 * Sends a call immediately, unlike sendDirectInternal: serialized the same way, broadcast to
	 * play streams through the parent map, then delivered to this stream's own callbacks. Requires
	 * a parent map.
	 */
	public void sendInternal(String methodName, AMFData[] params, int targetEncoding)
	{
		MediaStreamMap sm = this.parent;
		AMFDataList parms = new AMFDataList();
		parms.add(new AMFDataItem(methodName));
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				parms.add(params[i]);
			}
		}
		byte[] header = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);

		if (targetEncoding > 0)
		{
			header = new byte[1];
			header[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}

		byte[] buff = parms.serialize(context, header);

		// Broadcast with timecode 0 and a buffer wrapping the serialized bytes; the same array
		// then goes to the local callback.
		sm.broadcasePlayMessage(this, 0L, ByteBuffer.wrap(buff), targetEncoding);

		long maxTS = Math.max(getAudioTC(), getVideoTC());
		RequestFunction rfunc = new RequestFunction();
		rfunc.setSize(buff.length);
		rfunc.setSrc(getSrc());
		// 18 for encoding 0 and 15 otherwise, stamped with the larger of the audio and video
		// timecodes.
		rfunc.setType(targetEncoding == 0 ? 18 : 15);
		rfunc.setTimecode(maxTS);
		rfunc.setWmsNumber(0);
		rfunc.addData(buff, 0, buff.length);

		handleCallback(rfunc);
	}

	/**
	 * Marks the stream closed and closes the player but keeps the reference, unlike shutdown, then
	 * runs the reset hook, which does nothing in this class.
	 */
	public void close()
	{
		this.isOpen = false;
		if (this.player != null)
			this.player.close();

		reset();
	}

	protected void reset()
	{
	}

	public boolean isOpen() {
		return this.isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return this.fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings settings)
	{
		this.fastPlaySettings = settings;
	}
	public void clearFastPlaySettings() {
		this.fastPlaySettings = null;
	}

	/**
	 * The receive settings synchronize on the stream object itself, not on lock.
	 */
	public boolean isReceiveAudio()
	{
		synchronized (this)
		{
			return this.receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized (this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized (this)
		{
			return this.receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized (this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized (this)
		{
			return this.receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized (this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return this.netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Routes a message to a registered callback by its first element: only when that element has
	 * type 2 is its value read as the method name, and names without a callback are ignored.
	 */
	public void handleCallback(RequestFunction func)
	{
		AMFDataList amfData = func.getMessage();
		AMFData item = amfData.get(0);
		if (item.getType() == 2)
		{
			String name = (String)item.getValue();

			IMediaStreamCallback cb = (IMediaStreamCallback)this.callbacks.get(name);
			if (cb != null)
				cb.onCallback(this, func, amfData);
		}
	}

	public void unregisterCallback(String name)
	{
		this.callbacks.remove(name);
	}

	/**
	 * Replaces any callback already registered under the same name.
	 */
	public void registerCallback(String name, IMediaStreamCallback cb)
	{
		this.callbacks.put(name, cb);
	}

	/**
	 * The cb argument is not compared; whatever callback is registered under the fixed name is
	 * removed. The play-status pair below works the same way.
	 */
	public void unregisterOnStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(Base64.subSequence(30 - 10, ""));
	}

	/**
	 * Status callbacks use the same one-per-name map, so a second registration replaces the first.
	 */
	public void registerOnStatus(IMediaStreamCallback cb)
	{
		registerCallback(Base64.subSequence(857 / 144, ""), cb);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(JSON.regionMatches("", 39 * 21));
	}

	public void registerOnPlayStatus(IMediaStreamCallback cb)
	{
		registerCallback(Base64.subSequence(34 + 30, ""), cb);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener) {
		synchronized (this.h264SEIListeners)
		{
			this.h264SEIListeners.add(listener);
		}
	}
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener) {
		synchronized (this.h264SEIListeners)
		{
			this.h264SEIListeners.remove(listener);
		}
	}

	/**
	 * True when no SEI listener is registered.
	 */
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized (this.h264SEIListeners)
		{
			return this.h264SEIListeners.size() <= 0;
		}
	}

	/**
	 * Copies the listeners under the set's monitor and notifies outside it, so a listener may add
	 * or remove listeners during its call without a ConcurrentModificationException, and the
	 * monitor is not held during callbacks.
	 */
	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages h264Messages)
	{
		List listeners = new ArrayList();
		synchronized (this.h264SEIListeners)
		{
			listeners.addAll(this.h264SEIListeners);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) { IMediaStreamH264SEINotify listener = (IMediaStreamH264SEINotify)iterator.next();
		listener.onVideoH264Packet(this, packet, h264Messages);
		}
	}

	/**
	 * All three overloads store into the same set; the notify methods decide by instanceof which
	 * callbacks each listener receives.
	 */
	public void addClientListener(IMediaStreamActionNotify notify)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.add(notify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 notify)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.add(notify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 notify)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.add(notify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify notify)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.remove(notify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 notify)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.remove(notify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 notify)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.remove(notify);
		}
	}

	/**
	 * Snapshot-then-notify as in notifyVideoH264Packet; every listener gets onPlay with the
	 * arguments unchanged.
	 */
	public void notifyActionPlay(String streamName, double seek, double length, int switchType)
	{
		List listeners = null;
		synchronized (this.actionListeners)
		{
			listeners = new ArrayList(this.actionListeners);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) { IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
		listener.onPlay(this, streamName, seek, length, switchType);
		}
	}

	public void notifyActionPause(boolean isPause, long pauseTC)
	{
		List listeners = null;
		synchronized (this.actionListeners)
		{
			listeners = new ArrayList(this.actionListeners);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) { IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
		listener.onPause(this, isPause, pauseTC);
		}
	}

	/**
	 * Only listeners that also implement IMediaStreamActionNotify2 receive onPauseRaw; plain
	 * listeners are skipped.
	 */
	public void notifyActionPauseRaw(boolean isPause, long pauseTC)
	{
		List listeners = null;
		synchronized (this.actionListeners)
		{
			listeners = new ArrayList(this.actionListeners);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) { IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
		if ((listener instanceof IMediaStreamActionNotify2)) {
			IMediaStreamActionNotify2 listener2 = (IMediaStreamActionNotify2)listener;
			listener2.onPauseRaw(this, isPause, pauseTC);
		}
		}
	}

	public void notifyActionSeek(double seek)
	{
		List listeners = null;
		synchronized (this.actionListeners)
		{
			listeners = new ArrayList(this.actionListeners);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) { IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
		listener.onSeek(this, seek);
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List listeners = null;
		synchronized (this.actionListeners)
		{
			listeners = new ArrayList(this.actionListeners);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) { IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
		listener.onPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List listeners = null;
		synchronized (this.actionListeners)
		{
			listeners = new ArrayList(this.actionListeners);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) { IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
		listener.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}

	/**
	 * onMetaData reaches only IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		List listeners = null;
		synchronized (this.actionListeners)
		{
			listeners = new ArrayList(this.actionListeners);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) { IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
		if ((listener instanceof IMediaStreamActionNotify2)) {
			IMediaStreamActionNotify2 listener2 = (IMediaStreamActionNotify2)listener;
			listener2.onMetaData(this, dataPacket);
		}
		}
	}

	/**
	 * Codec information reaches only IMediaStreamActionNotify3 listeners; the audio variant uses
	 * the same test.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfo)
	{
		List listeners = null;
		synchronized (this.actionListeners)
		{
			listeners = new ArrayList(this.actionListeners);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) { IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
		if ((listener instanceof IMediaStreamActionNotify3)) {
			IMediaStreamActionNotify3 listener3 = (IMediaStreamActionNotify3)listener;
			listener3.onCodecInfoVideo(this, mediaCodecInfo);
		}
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfo)
	{
		List listeners = null;
		synchronized (this.actionListeners)
		{
			listeners = new ArrayList(this.actionListeners);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) { IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
		if ((listener instanceof IMediaStreamActionNotify3)) {
			IMediaStreamActionNotify3 listener3 = (IMediaStreamActionNotify3)listener;
			listener3.onCodecInfoAudio(this, mediaCodecInfo);
		}
		}
	}

	/**
	 * Every listener is told of the stop, in the set's iteration order, which a HashSet does not
	 * fix.
	 */
	public void notifyActionStop()
	{
		List listeners = null;
		synchronized (this.actionListeners)
		{
			listeners = new ArrayList(this.actionListeners);
		}

		for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) { IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
		listener.onStop(this);
		}
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return this.mediaIOPerformance;
	}

	/**
	 * Returns the counter's own result unchanged; the out and loss counters take a timestamp, the
	 * in counter does not.
	 */
	public long incrementMediaOutBytes(long value, long ts) {
		return this.mediaIOPerformance.incrementMessagesOut(value, ts);
	}

	public long incrementMediaLossBytes(long value, long ts) {
		return this.mediaIOPerformance.incrementMessagesLoss(value, ts);
	}

	public long incrementMediaInBytes(long value)
	{
		return this.mediaIOPerformance.incrementMessagesIn(value);
	}

	public boolean isClustered()
	{
		return this.isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Cache key built from the vhost name, application name, a marker that differs for play and
	 * publish streams, instance name and stream name, joined by fixed separators. Requires a
	 * parent with a vhost.
	 */
	public String getCacheName()
	{
		return this.parent.getVHost().getName() + "" + this.parent.getAppName() + "" + (this.isPlay ? Base64.subSequence(23 - 21, "") : JSON.regionMatches("", 63 * 59)) + "" + this.parent.getAppInstanceName() + "" + this.name;
	}

	public void startPublishing()
	{
	}
	public void stopPublishing() {
	}

	/**
	 * All four file lookups delegate to the application instance's stream file mapper, so the
	 * parent must have an application instance.
	 */
	public File getStreamFileForWrite() {
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String path, String name, String ext) {
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, path, name, ext);
	}

	public File getStreamFileForRead() {
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String path, String name, String ext) {
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, path, name, ext);
	}

	public AMFObj getRespAMFAudioObj()
	{
		return this.client == null ? null : this.client.getRespAMFAudioObj(this);
	}

	public AMFObj getRespAMFVideoObj()
	{
		return this.client == null ? null : this.client.getRespAMFVideoObj(this);
	}

	/**
	 * Prefers the client's per-stream data object and falls back to the client's response object
	 * for id 3; null without a client, a value the status senders pass on to ResponseFunction.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (this.client != null) {
			amfObj = this.client.getRespAMFDataObj(this);
			if (amfObj == null)
				amfObj = this.client.getResponseAMFObj(3);
		}
		return amfObj;
	}

	public String getQueryStr()
	{
		return this.queryStr;
	}
	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	/**
	 * Publishes the elapsed time divided by 1000.0, e.g. 2500 becomes 2.5.
	 */
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(51 * 55, ""), new Double(this.elapsedTime.getTime() / 1000.0D));
	}

	/**
	 * Removes thirteen global log values by fixed keys.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 888 / 228));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(62 + 2, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 60 - -44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(49 * 63, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 165 / 47));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 3 * 7));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(36 - -51, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(47 * 19, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 17 * 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(14 - -31, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(39 * 49, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 47 * 23));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 493 / 133));
	}

	/**
	 * Publishes byte totals, src and the name under two keys, then a URI built from the client URI
	 * and the name, extended by the query string when present, and finally lets the player of a
	 * play stream add its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(57 + 31, ""), new Long(this.mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(23 + 93, ""), new Long(this.mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(842 / 187, ""), new Integer(getSrc()));
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -39 - -23), getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 716 / 194), getName());

		IClient client = getClient();
		String uri = null;
		String newUri = null;
		String streamName = getName();
		if (streamName == null)
			streamName = "";
		// Without a client the URI starts empty; a non-empty stream name is appended after a fixed
		// separator.
		uri = client == null ? "" : client.getUri();
		newUri = uri + (streamName.length() > 0 ? "" + getName() : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(35 * 63, ""), newUri);

		// A non-empty query string is published under two keys and appended to the URI; otherwise
		// those keys are removed, so values from an earlier call do not linger.
		if (this.queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 26 - -55), this.queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-3 - -62, ""), this.queryStr);
			newUri = newUri + "" + this.queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -51 - 37));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 5 * 63));
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 53 - -10), newUri);

		// Only play streams with a player delegate; publishing streams report just the values
		// above.
		if ((isPlay()) && (this.player != null))
		{
			this.player.updateLoggingValues();
		}
	}

	public String getExt()
	{
		return this.ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public abstract void publish();

	public abstract void trim();

	/**
	 * Length and size come from the player only for play streams; publishing streams and streams
	 * without a player report 0.
	 */
	public double length()
	{
		double len = 0.0D;
		if ((this.isPlay) && (this.player != null))
		{
			len = this.player.length();
		}
		return len;
	}

	public long size() {
		long len = 0L;
		if ((this.isPlay) && (this.player != null))
		{
			len = this.player.size();
		}
		return len;
	}

	/**
	 * Deletes the file this stream maps to for reading, if it exists; exceptions are logged and
	 * swallowed, and a delete that merely returns false is not reported.
	 */
	public void clear() {
		File streamFile = getStreamFileForRead();
		if ((streamFile != null) && (streamFile.exists())) {
			try {
				streamFile.delete();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("", 390 / 57) + e.toString());
			}
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return this.sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent) {
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return this.sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent) {
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return this.sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent) {
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	// Returns read, write, audio sample and video sample access for the stream name
	public boolean[] getAccess(IClient client, String name) {
		// Each of the four accesses follows one rule: an empty access string grants it; otherwise
		// the string is split into entries and access is granted only if some trimmed, non-empty
		// entry is a prefix of name. Requires a client whose access strings are non-null.
		boolean[] tmp = new boolean[4];
		String playAccess = client.getStreamReadAccess();
		String publishAccess = client.getStreamWriteAccess();
		String publishAudioAccess = client.getStreamAudioSampleAccess();
		String publishVideoAccess = client.getStreamVideoSampleAccess();

		if (playAccess.equals(""))
			tmp[0] = true;
		else if (!playAccess.equals(""))
		{
			tmp[0] = false;
			String[] playList = playAccess.split(JSON.regionMatches("", 43 * 35));
			for (int i = 0; i < playList.length; i++)
			{
				String pa = playList[i].trim();
				// Prefix match, not equality: entries live and vod grant live/cam1 and vod/a.mp4
				// but deny archive/x; blank entries never grant.
				if ((pa.length() > 0) && (name.startsWith(pa)))
				{
					tmp[0] = true;
					break;
				}
			}
		}
		else {
			tmp[0] = false;
		}
		if (publishAccess.equals(""))
			tmp[1] = true;
		else if (!publishAccess.equals(""))
		{
			tmp[1] = false;
			String[] publishList = publishAccess.split(JSON.regionMatches("", 39 * 3));
			for (int i = 0; i < publishList.length; i++)
			{
				String pa = publishList[i].trim();
				if ((pa.length() > 0) && (name.startsWith(pa)))
				{
					tmp[1] = true;
					break;
				}
			}
		}
		else {
			tmp[1] = false;
		}
		if (publishAudioAccess.equals(""))
			tmp[2] = true;
		else if (!publishAudioAccess.equals(""))
		{
			tmp[2] = false;
			String[] publishList = publishAudioAccess.split(Base64.subSequence(7 * 59, ""));
			for (int i = 0; i < publishList.length; i++)
			{
				String pa = publishList[i].trim();
				if ((pa.length() > 0) && (name.startsWith(pa)))
				{
					tmp[2] = true;
					break;
				}
			}
		}
		else {
			tmp[2] = false;
		}
		if (publishVideoAccess.equals(""))
			tmp[3] = true;
		else if (!publishVideoAccess.equals(""))
		{
			tmp[3] = false;
			String[] publishList = publishVideoAccess.split(Base64.subSequence(97 + 109, ""));
			for (int i = 0; i < publishList.length; i++)
			{
				String pa = publishList[i].trim();
				if ((pa.length() > 0) && (name.startsWith(pa)))
				{
					tmp[3] = true;
					break;
				}
			}
		}
		else {
			tmp[3] = false;
		}
		return tmp;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return this.metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return this.headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}

	/**
	 * Codec configuration packets are not kept here: the getters return null and the add methods
	 * discard their input.
	 */
	public AMFPacket getAudioCodecConfigPacket(long ts) {
		return null;
	}

	public void addAudioCodecConfigPacket(long ts, AMFPacket codecPacket) {
	}

	public AMFPacket getVideoCodecConfigPacket(long ts) {
		return null;
	}

	public void addVideoCodecConfigPacket(long ts, AMFPacket codecPacket) {
	}

	public RTPStream getRTPStream() {
		return this.rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession() {
		return this.httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession) {
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}

	public String getLiveStreamPacketizerList() {
		return this.liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList() {
		return this.liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	/**
	 * Returns null for every name in this class.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name) {
		return null;
	}
	/**
	 * Client id followed by src when a client is attached, otherwise src alone, so streams of two
	 * clients on the same src give different strings.
	 */
	public String getUniqueStreamIdStr() {
		if (this.client != null)
			return this.client.getClientId() + "" + this.src;
		return this.src+"";
	}

	public ElapsedTimer getElapsedTime() {
		return this.elapsedTime;
	}

	public String getLiveStreamPacketizer() {
		return this.liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater() {
		return this.liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and forwards them to the player if one is attached; initDvrRepeating does
	 * the same with dvrPlayer.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater) {
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		if (this.player != null)
			this.player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	/**
	 * -1 means no codec id is known; the matching setters ignore their input.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
	}

	public int getPublishAudioCodecId() {
		return -1;
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
	}

	/**
	 * Always reports ready in this class.
	 */
	public boolean isPublishStreamReady(boolean isVideo, boolean isAudio)
	{
		return true;
	}

	/**
	 * The stream name prefixed by the application instance's context string and a fixed separator,
	 * or the bare name when there is no instance.
	 */
	public String getContextStr() {
		String contextStr = getName();
		IApplicationInstance appI = this.parent.getAppInstance();
		if (appI != null)
			contextStr = appI.getContextStr() + "" + contextStr;
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return this.isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata() {
		return this.mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return this.dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater() {
		return this.dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater) {
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * The parameter names match initLiveStreamRepeating, but the values are stored in dvrRecorder
	 * and dvrRepeater.
	 */
	public void initDvrRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.dvrRecorder = liveStreamPacketizer;
		this.dvrRepeater = liveStreamRepeater;
		if (this.dvrPlayer != null)
			this.dvrPlayer.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Same lookup as getLiveStreamDvr; null when the map was never created or has no entry for the
	 * name.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized (this.dvrLock)
		{
			if (this.dvrMap != null) {
				dvrRecorder = this.dvrMap.get(name);
			}
		}

		return dvrRecorder;
	}

	/**
	 * Must be called with dvrLock held, as putDvrRecorder does.
	 */
	private final void createDvrMap()
	{
		if (this.dvrMap == null)
			this.dvrMap = new HashMap();
	}

	/**
	 * Returns a fresh copy, so callers can iterate or change it without holding dvrLock; later
	 * changes to the stream's map are not reflected in it.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map dvrs = new HashMap();
		synchronized (this.dvrLock)
		{
			if (this.dvrMap != null) {
				dvrs.putAll(this.dvrMap);
			}
		}

		return dvrs;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String name)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized (this.dvrLock)
		{
			if (this.dvrMap != null) {
				dvrRecorder = this.dvrMap.get(name);
			}
		}

		return dvrRecorder;
	}

	/**
	 * Returns the removed recorder or null; the map stays allocated even when it becomes empty.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized (this.dvrLock)
		{
			if (this.dvrMap != null) {
				dvrRecorder = this.dvrMap.remove(name);
			}
		}

		return dvrRecorder;
	}

	public void putDvrRecorder(String name, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized (this.dvrLock)
		{
			createDvrMap();
			this.dvrMap.put(name, dvrRecorder);
		}
	}

	/**
	 * Must be called with transcoderLock held, as putLiveStreamTranscoder does.
	 */
	private final void createTranscoderMap()
	{
		if (this.transcoderMap == null)
			this.transcoderMap = new HashMap();
	}

	/**
	 * Returns a copy under transcoderLock, with the same semantics as getLiveStreamDvrs.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map transcoders = new HashMap();
		synchronized (this.transcoderLock)
		{
			if (this.transcoderMap != null) {
				transcoders.putAll(this.transcoderMap);
			}
		}

		return transcoders;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		synchronized (this.transcoderLock)
		{
			if (this.transcoderMap != null) {
				liveStreamTranscoder = this.transcoderMap.get(name);
			}
		}

		return liveStreamTranscoder;
	}

	/**
	 * Returns the removed transcoder or null when the map is missing or has no entry for the name.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String name)
	{
			ILiveStreamTranscoder liveStreamTranscoder = null;
			synchronized (this.transcoderLock)
			{
				if (this.transcoderMap != null) {
					liveStreamTranscoder = this.transcoderMap.remove(name);
				}
			}
			return liveStreamTranscoder;
		}
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder liveStreamTranscoder) {
		synchronized (this.transcoderLock)
		{
			createTranscoderMap();
			this.transcoderMap.put(name, liveStreamTranscoder);
		}
	}

	public boolean isTranscodeResult() {
		return this.isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult) {
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss() {
		return this.tss;
	}

	public void setTss(long tss) {
		this.tss = tss;
	}

	/**
	 * One held sendDirect call: serialized bytes plus the target encoding, which
	 * processSendDirectMessages turns into message type 15 when positive and 18 when 0.
	 */
	class SendDirectMessage
	{
		byte[] bytes = null;
		int targetEncoding = 0;

		public SendDirectMessage(byte[] b, int e) {
			this.bytes = b;
			this.targetEncoding = e;
		}
	}
}
