/*
 * Streams one live source to one client connection, called repeatedly to push whatever packets
 * have arrived since the previous call. The play methods choose between two paths: with a play
 * length of zero, playKeyFrame sends a single key frame framed by start and stop messages;
 * otherwise playAll runs playAllInternal. playAllInternal resumes after lastSeq, rebases timecodes
 * to the first packet sent, drops audio or some video frame types when client write tracking shows
 * the client falling behind, and prepares a stream switch queued by switchName. Cursor and
 * first-send flags persist between calls under lock, and resetInternal restores them. init reads
 * tuning properties into the fields.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter shared by every LiveTracker of this player; each constructor pre-increments it, so
	 * tracker numbers start at 1 and only grow.
	 */
	protected long trackerSeqSource = 0;
	/**
	 * Play-side stream whose parent supplies the client, stream name, properties and status
	 * messages; the IMediaStream arguments of the play methods are the source streams whose
	 * buffered packets are read.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer handed to every packet write; checkWorkBuffer grows it to at least the
	 * client's send chunk size and never shrinks it.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last source packet handled; -1 means nothing handled yet, so the next
	 * call starts from the first buffered packet or from the instantOn seek point.
	 */
	protected long lastSeq = -1L;
	protected long lastAudioTC = -1L;
	protected long lastVideoTC = -1L;
	protected long lastDataTC = -1L;
	/**
	 * Output timecode of the last packet of any type; reset and updateLoggingValues use it as the
	 * play duration.
	 */
	protected long lastTC = -1L;
	/**
	 * Absolute timecode of the first packet sent, subtracted from later packets so output starts
	 * at 0; -1 until a packet is sent.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * Stays true until the opening sequence of metadata, codec config and seek key frame has gone
	 * out; resetInternal sets it again.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart marks that the start message went out; sendPlayStop records that a stop is
	 * owed before any later start.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	/**
	 * Set by playAll after a switch so the next sent packet is preceded by a switch message and
	 * fresh metadata.
	 */
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1L;
	
	/**
	 * While true, video frames that are not key frames are skipped until one key frame passes.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last measured lag, in timecode units, between what was written and what the client has
	 * received, minus the buffered lead; read through getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Bit mask of video frame types allowed through testVideoFrame: 7 lets all through, 3 and 1
	 * narrow it, 0 blocks every video frame.
	 */
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Timecode span kept ahead of the seek point by the instantOn seek; subtracted from the
	 * measured lag so the deliberate lead is not counted as lag.
	 */
	protected long trackerBufferTime = 0L;
	/**
	 * Number of the first tracker of the current session; older trackers are ignored when
	 * measuring lag.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	
	/**
	 * Hold back the first send until the buffered span reaches the wait time, which is the buffer
	 * time capped by maximumLiveLatency.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time of the first buffer-fill check; -1 until then.
	 */
	protected long waitForBufferFillStarTime = -1;
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	
	/**
	 * Lag thresholds: above behindDropDFrames the mask becomes 3, above behindDropPFrames 1, above
	 * behindDropKFrames 0, and above behindDropAudio audio is dropped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;	
	/**
	 * receive flags and fps seen at the previous send, compared with current values to detect
	 * toggles.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	/**
	 * Set by setName; playLen 0 selects the key-frame-only path, and a positive playLen stops
	 * playback once the output timecode reaches it.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	
	/**
	 * Set once playback has ended; both play paths then return 0 until a reset.
	 */
	protected boolean playlistEnd = false; 
	/**
	 * Set when a call finds no buffered packets; afterwards the instantOn seek only runs while
	 * waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	/**
	 * Monitor guarding the playback state; setLock can replace it so other objects can share it.
	 */
	protected Object lock = new Object();
	/**
	 * Pending switch created by switchName and read by playAllInternal and playAll, which clears
	 * it once the switch point has been reached.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	/**
	 * When true, packets keep their absolute timecodes instead of being rebased; forced on when
	 * the client reports live repeater capabilities.
	 */
	protected boolean sendOriginalTimecodes = false;
	/**
	 * packetsSent counts writes through packetOutput; startPacketsSent snapshots it at the start
	 * of a call so burst markers wrap only calls that wrote something.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * referenceWrite is passed to StreamUtils.packetOutput and is recomputed from the average of
	 * the last eight packet sizes against referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	private boolean checkBurstCapable = true;
	
	/**
	 * Records the first and last source timecode and the byte total of one call, keyed into the
	 * client's write tracker so later calls can estimate how far the client has received.
	 */
	protected class LiveTracker
	{
		public long totalLen=0;
		public long firstTC = -1L;
		public long lastTC = -1L;
		public long trackerSeq=0;
		
		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	/**
	 * Per-player timing state for the optional packet log: the first 30 packets of each kind set a
	 * baseline, and later packets are logged against it.
	 */
	private class PacketTimecodeDebug
	{
		long videoTime = -1;
		long videoBaseTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioTime = -1;
		long audioBaseTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastCallTime = -1;
	}
	
	private PacketTimecodeDebug timecodeDebug = null;
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	/**
	 * Returns the monitor that play, close and reset synchronize on.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * True when the client's version test returns a non-negative result; false when the stream has
	 * no client.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] {}) >= 0;
		return false;
	}
	
	/**
	 * Same client test as isEnhancedSeekCapable; playAllInternal and playKeyFrame call it only
	 * while checkBurstCapable is set.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] {}) >= 0;
		return false;
	}
	
	/**
	 * Writes the stream's burst-start bytes when the client is burst capable; protocol 4 writes go
	 * through the session's wrapWrite, others straight to the stream, and any exception is caught
	 * so playback continues.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] msg = stream.getBurstStartStop(true);
			
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, msg, 0, msg.length);
				}
				else
					outputStream.write(msg);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Mirrors sendBurstStart with the burst-stop bytes; the play paths call it only when packets
	 * were written in the current call.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] msg = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, msg, 0, msg.length);
				}
				else
					outputStream.write(msg);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Opens a burst before the first packet of a call: with startPacketsSent and packetsSent both
	 * 10, the first write sends the start marker and raises packetsSent to 11, so later writes in
	 * the call do not.
	 */
	protected int packetOutput(OutputStream outputStream,IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] workBuffer, int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(outputStream, stream);

		packetsSent++;
		
		return StreamUtils.packetOutput(outputStream, stream, packet, timecode, amfObj, workBuffer, sendChunkSize, referenceWrite);
	}
	

	/**
	 * Builds the switch sequence on one timecode: an empty audio packet, for codec id 7 a 5-byte
	 * video header packet, a play status and play start, a second empty audio packet, an optional
	 * metadata message with seekPacket, and the video seek frame, bracketed by enhanced seek
	 * markers when supported, followed by trailingPacket. Returns the summed bytes written.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats, long timecode, byte infoByte, AMFPacket seekPacket, AMFPacket trailingPacket, AMFPacket videoSeekPacket)
	{
		int bytesSent = 0;

		Client client = (Client)stream.getClient();
		int sendChunkSize = client.getSendChunkSize();
		// The work buffer must be at least one chunk before any write below uses it.
		checkWorkBuffer(sendChunkSize);
		
		AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (audioPacket != null)
		{
			stats[0]+=0;
			stats[1]+=1;
			bytesSent += packetOutput(outputStream, stream, audioPacket, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}


		AMFPacket tmpPacket = null;
		// Only codec id 7 gets the 5-byte header packet; the low nibble of infoByte is the codec.
		if ((infoByte & 0x0f) == 7)
		{
			tmpPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (tmpPacket != null)
			{
				byte[] headerBuffer = new byte[5];
				// High nibble 1 with the codec in the low nibble: an infoByte of 0x17 gives 0x17.
				headerBuffer[0] = (byte)(0x10 + (byte)(infoByte & 0x0f));		
				headerBuffer[1] = 2;
				headerBuffer[2] = 0;
				headerBuffer[3] = 0;
				headerBuffer[4] = 0;
				tmpPacket.addData(headerBuffer, 0, headerBuffer.length);
			}
		}

		if (tmpPacket != null)
		{
			stats[2]+=tmpPacket.getSize();
			stats[3]+=1;
			bytesSent += packetOutput(outputStream, stream, tmpPacket, timecode, videoObj, workBuffer, sendChunkSize);
			videoObj.setNew(true);
		}

		bytesSent += stream.sendPlayStatus(outputStream, timecode, 1, 0, 0);
		bytesSent += stream.sendPlayStart(outputStream, stream.getName(), true, true, timecode, null);
		
		if (audioPacket != null)
		{
			stats[0]+=0;
			stats[1]+=1;
			bytesSent += packetOutput(outputStream, stream, audioPacket, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}
		
		if (seekPacket != null)
		{
			// Metadata message of type 18 on the stream's source, stamped with the switch
			// timecode, sent before the seek packet on the data channel.
			ResponseFunction onMetaData = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			onMetaData.createSeekMessage(Base64.subSequence(-55 - -35, ""));
			onMetaData.setSrc(stream.getSrc());
			onMetaData.setType(18);
			onMetaData.setTimecode(timecode);
			
			AMFDataObj valuesObj = new AMFDataObj();
			valuesObj.put(Base64.subSequence(-48 - -47, ""), new AMFDataItem(Base64.subSequence(110 + 61, "")));		
			onMetaData.addBody(valuesObj);
			bytesSent += onMetaData.write(outputStream, true, sendChunkSize);
			
			bytesSent += packetOutput(outputStream, stream, seekPacket, timecode, dataObj, workBuffer, sendChunkSize);
		}
			
		if (videoSeekPacket != null)
		{
			byte firstByte = (byte)videoSeekPacket.getFirstByte();
			AMFPacket enhanceSeekHelperPacket = null;
			// The helper packet, and so the enhanced markers, exist only for codec id 7 seek
			// frames.
			if ((firstByte & 0x0f) == 7)
			{
				enhanceSeekHelperPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (enhanceSeekHelperPacket != null)
				{
					byte[] headerBuffer = new byte[5];
					headerBuffer[0] = (byte)(0x10 + (byte)(firstByte & 0x0f));		
					headerBuffer[1] = 2;
					headerBuffer[2] = 0;
					headerBuffer[3] = 0;
					headerBuffer[4] = 0;
					enhanceSeekHelperPacket.addData(headerBuffer, 0, headerBuffer.length);
				}
			}
		
			if (isEnhancedSeekCapable && enhanceSeekHelperPacket != null)
				bytesSent += packetOutput(outputStream, stream,  getEnhanceSeekPacket(stream, firstByte, true), timecode, videoObj, workBuffer, sendChunkSize);

			if (enhanceSeekHelperPacket != null)
			{
				stats[2]+=enhanceSeekHelperPacket.getSize();
				stats[3]+=1;
				bytesSent += packetOutput(outputStream, stream, enhanceSeekHelperPacket, timecode, videoObj, workBuffer, sendChunkSize);
			}
			
			stats[2]+=videoSeekPacket.getSize();
			stats[3]+=1;
			bytesSent += packetOutput(outputStream, stream, videoSeekPacket, timecode, videoObj, workBuffer, sendChunkSize);
			
			if (isEnhancedSeekCapable && enhanceSeekHelperPacket != null)
				bytesSent += packetOutput(outputStream, stream, getEnhanceSeekPacket(stream, firstByte, false), timecode, videoObj, workBuffer, sendChunkSize);
			
			if (trailingPacket != null)
				bytesSent += packetOutput(outputStream, stream, trailingPacket,timecode, videoObj, workBuffer, sendChunkSize);
		}
		return bytesSent;
	}

	/**
	 * Loads tuning values from the parent stream's properties, each defaulting to the field's
	 * current value, and creates the timecode debug state when a property asks for it or debug
	 * logging is enabled.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMaps)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(JSON.regionMatches("", 25 - -48), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(JSON.regionMatches("", 383 / 77), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.subSequence(191 / 54, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.subSequence(-65 - -37, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.subSequence(3 * 37, ""), waitForBufferKeyFrame);
			
			behindDropDFrames = props.getPropertyInt(JSON.regionMatches("", 1304 / 206), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(JSON.regionMatches("", 84 + 71), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(JSON.regionMatches("", -10 - 20), behindDropKFrames);
			// Audio-drop threshold defaults to the key-frame threshold, so without its own
			// property both trip at the same lag.
			behindDropAudio = behindDropKFrames;
			
			behindDropAudio = props.getPropertyInt(Base64.subSequence(19 - 9, ""), behindDropAudio);
			
			maximumLiveLatency = props.getPropertyInt(Base64.subSequence(1222 / 229, ""), maximumLiveLatency);
			
			sendOriginalTimecodes = props.getPropertyBoolean(JSON.regionMatches("", 48 - 24), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(JSON.regionMatches("", 82 - 48), referenceWritePacketSizeThreshold);
			
			referenceWrite = props.getPropertyBoolean(Base64.subSequence(37 - -9, ""), referenceWrite);
			checkBurstCapable  = props.getPropertyBoolean(JSON.regionMatches("", 51 - -42), checkBurstCapable);
			
			// timecodeDebug stays null otherwise, which turns off the per-packet timing log in
			// playAllInternal.
			if (props.getPropertyBoolean(JSON.regionMatches("", 699 / 172), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}

	}
	
	/**
	 * Example: firstByte 0x27 gives frame type 2, tested against bit value 2, so mask 3 lets it
	 * through and mask 1 does not; frame type 1 is bit value 1 and passes every non-zero odd mask.
	 */
	protected boolean testVideoFrame(int framesToPlay, int firstByte)
	{
		// framesToPlay is a bit mask indexed by the frame type bits of the first byte
		int selectedFrameType = ((firstByte & 0x30) >> 4);
		boolean testFramesToPlay = (framesToPlay & (1 << (selectedFrameType-1))) != 0;
		return testFramesToPlay;		
	}
	
	/**
	 * Reallocates only when missing or smaller than the chunk size; a larger existing buffer is
	 * reused.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean createBuffer = false;
		if (workBuffer == null)
			createBuffer = true;
		else
		{
			if (workBuffer.length < sendChunkSize)
				createBuffer = true;
		}
		if (createBuffer)
			workBuffer = new byte[sendChunkSize];
	}
	
	/**
	 * Two-byte video packet: first byte 0x50 with the codec in the low nibble (0x17 becomes 0x57),
	 * second byte 0 for the start marker and 1 for the end marker.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean start)
	{
		AMFPacket tmpPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte[] headerBuffer = new byte[2];
		headerBuffer[0] = (byte)(0x50 | (byte)(firstByte & 0x0f));
		headerBuffer[1] = (byte)((start) ? 0x00 : 0x01);
		tmpPacket.addData(headerBuffer, 0, headerBuffer.length);
		return tmpPacket;
	}

	
	/**
	 * Key-frame-only path used when playLen is 0: sends play start if needed, then once the
	 * opening metadata, video config, the latest key frame, an empty audio packet and for codec id
	 * 7 a 5-byte header packet, then play status and stop. playlistEnd is set whenever a key frame
	 * was found, so later calls return 0 until reset.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		int bytesSent = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
		{
			return 0;
		}
		
		// Snapshot so the burst end at the bottom is sent only if this call wrote packets.
		startPacketsSent = packetsSent;
				
		synchronized(lock)
		{
			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			checkWorkBuffer(sendChunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());
			
			// With no key frame buffered yet, nothing is sent and playlistEnd stays false, so the
			// next call tries again.
			AMFPacket currentPacket = getLastKeyFrame(stream);
			if (currentPacket != null)
			{
				// Everything on this path is stamped with timecode 0.
				long timecode = 0;

				int videoCodec = FLVUtils.getVideoCodec(currentPacket.getFirstByte());
				
				if (!sentPlayStart)
				{
					// A stop owed from an earlier start goes out before the new start.
					if (sendPlayStop)
					{
						bytesSent += this.stream.getParent().sendPlayStop(outputStream,timecode, this.stream.getParent().getName());
						sendPlayStop=false;
					}
					
					bytesSent += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), timecode, firstPacketTC);
					
					sentPlayStart = true;
					sendPlayStop = true;

					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 324 / 71), new Long(0));
					// Play start is logged with status 200 and listeners are notified with the
					// play range from setName.
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.regionMatches("", 58 - -51), "", 200, this.stream.getParent().getName());

					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

					// Marking the channel objects new makes the next write on each channel start
					// fresh.
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}

				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> playPackets = new ArrayList<AMFPacket>();						
						// The provider fills playPackets with stream-start packets for timecode 0;
						// they are preceded by one metadata message of type 18.
						metaDataProvider.onStreamStart(playPackets, 0);
						if (playPackets.size() > 0)
						{
							ResponseFunction onMetaData = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							onMetaData.createSeekMessage(JSON.regionMatches("", 488 / 86));
							onMetaData.setSrc(this.stream.getParent().getSrc());
							onMetaData.setType(18);
							onMetaData.setTimecode(timecode);
							
							AMFDataObj valuesObj = new AMFDataObj();
							valuesObj.put(JSON.regionMatches("", 113 - 50), new AMFDataItem(JSON.regionMatches("", 66 - 59)));		
							onMetaData.addBody(valuesObj);
							
							bytesSent += onMetaData.write(outputStream, true, sendChunkSize);
	
							Iterator<AMFPacket> it = playPackets.iterator();
							while(it.hasNext())
							{
								AMFPacket playPacket = it.next();
								bytesSent += packetOutput(outputStream, this.stream.getParent(), playPacket, timecode, dataObj, workBuffer, sendChunkSize);
							}
						}
					}

					boolean configSent = false;
					if (sendFirstVideoFrame)
					{
						AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(currentPacket.getAbsTimecode());
						if (videoConfigPacket != null)
							bytesSent += packetOutput(outputStream, this.stream.getParent(), videoConfigPacket, timecode, videoObj, workBuffer, sendChunkSize);
							
						
						sendFirstVideoFrame = false;
						configSent = true;
					}


					// Enhanced seek markers bracket the key frame only when the config packet was
					// sent in this same step.
					if (configSent && isEnhancedSeekCapable)
						bytesSent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), currentPacket.getFirstByte(), true), timecode, videoObj, workBuffer, sendChunkSize);

					stats[2]+=currentPacket.getSize();
					stats[3]+=1;
					bytesSent += packetOutput(outputStream, this.stream.getParent(), currentPacket, timecode, videoObj, workBuffer, sendChunkSize);

					if (configSent && isEnhancedSeekCapable)
						bytesSent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), currentPacket.getFirstByte(), false), timecode, videoObj, workBuffer, sendChunkSize);


					AMFPacket tmpPacket = new AMFPacket(8, stream.getSrc(), 0);
					if (tmpPacket != null)
					{
						stats[0]+=0;
						stats[1]+=1;
						
						bytesSent += packetOutput(outputStream, this.stream.getParent(),  tmpPacket, timecode, audioObj, workBuffer, sendChunkSize);
						audioObj.setNew(true);
					}
			
					if (videoCodec == 7)
					{
						tmpPacket = new AMFPacket(9, stream.getSrc(), 5);
						if (tmpPacket != null)
						{
							stats[2]+=5;
							stats[3]+=1;

							byte[] headerBuffer = new byte[5];
							headerBuffer[0] = (byte)0x17;		
							headerBuffer[1] = 2;
							headerBuffer[2] = 0;
							headerBuffer[3] = 0;
							headerBuffer[4] = 0;
							tmpPacket.addData(headerBuffer, 0, headerBuffer.length);
							
							bytesSent += packetOutput(outputStream, this.stream.getParent(),  tmpPacket, timecode, videoObj, workBuffer, sendChunkSize);
						}
					}

					// The stop log and stop notification fire only once per start, guarded by the
					// parent's flag.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.subSequence(29 * 19, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}

					bytesSent += this.stream.getParent().sendPlayStatus(outputStream,timecode, 2, 0, 0);
					bytesSent += this.stream.getParent().sendPlayStop(outputStream,timecode, this.stream.getParent().getName());

					sendPlayStop=false;
					sendFirstKeyFrame = false;
				}
				// Set whenever a key frame was found, including when sendFirstKeyFrame was already
				// false.
				playlistEnd = true;
			}
		}
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());
		
		return bytesSent;
	}
	
	/**
	 * Overridable hooks so subclasses can change where play packets, the last key frame and the
	 * last packet come from.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Scans from the end for the newest audio (type 8) timecode into index 0 and the newest video
	 * (type 9) timecode into index 1, stopping once both are found; a type that never appears
	 * stays -1.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long[] timecodes = new long[2];
		timecodes[0] = -1;
		timecodes[1] = -1;
		
		for (int i=playPackets.size()-1; i>=0; i--)
		{
			AMFPacket currentPacket = playPackets.get(i);
			int packetType = currentPacket.getType();
			long tcValue = currentPacket.getAbsTimecode();
			
			if (packetType == 8)
			{
				if (timecodes[0] == -1)
					timecodes[0] = tcValue;
			}
			else if (packetType == 9)
			{
				if (timecodes[1] == -1)
					timecodes[1] = tcValue;
			}
			
			if (timecodes[0] >= 0 && timecodes[1] >= 0)
				break;
			
		}
		return timecodes;
	}
	
	/**
	 * Runs one playAllInternal pass, and if that pass reached the switch point, renames the parent
	 * to the switch target, rewinds lastSeq to just before the target key frame and runs a second
	 * pass on the new stream in the same call.
	 */
	protected int playAll(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		int bytesSent = 0;
		IMediaStream switchStream = null;
		LivePlayerSwitch livePlayerSwitch = null;

		startPacketsSent = packetsSent;
		bytesSent += playAllInternal(stream, outputStream, audioObj, videoObj, dataObj, stats);

		livePlayerSwitch = liveSwitch.get();
		// switchTimecodeFound is set by the send loop once a video packet at or past the switch
		// target timecode appears.
		if (livePlayerSwitch != null && livePlayerSwitch.switchTimecodeFound)
		{
			// Resend codec config for both tracks and announce the switch before the next packet.
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			
			// switchVideoKeyFrameSeq is one less than the target key frame, so the next pass
			// starts exactly at that key frame.
			lastSeq = livePlayerSwitch.switchVideoKeyFrameSeq;
			
			((MediaStream)this.stream.getParent()).setJustName(livePlayerSwitch.getName());
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

			this.stream.getParent().getPlayer().switchPlay();
			
			// Clearing the switch stops the second pass from checking it again.
			liveSwitch.set(null);
		}
		
		if (switchStream != null)
			bytesSent += playAllInternal(switchStream, outputStream, audioObj, videoObj, dataObj, stats);
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());

		return bytesSent;
	}

	/**
	 * One send pass: skips packets already handled, optionally waits for the buffer to fill, picks
	 * an instantOn seek point, measures client lag from write tracking to set skipAudio and the
	 * frame mask, prepares any pending switch, then sends each packet with rebased timecodes and
	 * emits the first-play sequence before the first one. Finally it updates the size average and
	 * registers a tracker for this pass.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		int bytesSent = 0;
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = 1;
		
		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
		{
			return 0;
		}
		
		// Receive flags are read under the parent's monitor so the three values come from one
		// consistent moment.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		long timeNow = System.currentTimeMillis();
		
		// Logs the wall-clock gap since the previous call, 0 on the first.
		if (timecodeDebug != null)
		{
			long timecodeDiff = 0;
			if (timecodeDebug.lastCallTime >= 0)
				timecodeDiff = timeNow - timecodeDebug.lastCallTime;
			timecodeDebug.lastCallTime = timeNow;
			
			String logStr = Base64.subSequence(31 * 11, "") + this.stream.getParent().getContextStr() + JSON.regionMatches("", 28 - 40)+timecodeDiff;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(logStr);
			else
				WMSLoggerFactory.getLogger(null).info(logStr);
		}
		
		synchronized(lock)
		{
			LivePlayerSwitch livePlayerSwitch = liveSwitch.get();
			List playPackets = getPlayPackets(stream);
			AMFPacket currentPacket = stream.getLastKeyFrame();

			// Client capabilities are read once per session; resetInternal sets
			// checkStreamProperties again.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				IClient client = this.stream.getParent().getClient();
				if (client != null && client.getLiveRepeaterCapabilities() > 0)
					sendOriginalTimecodes = true;
				checkStreamProperties = false;
			}
			
			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			// Local mask starting at 7; the field keeps the last measured mask and is updated only
			// when write tracking yields a measurement.
			int lastTCFilter = 7;
			boolean skipAudio = false;
			
			AMFPacket seekVideoKeyPacket = null;
			
			long trackerTCOffsets = 0;
			LiveTracker tracker = null;
			ClientWriteListener clientWriteListener = client.getWriteListener();
			// Key under which this player's trackers are stored, combining a fixed prefix with the
			// parent's source id.
			String trackerKey = Base64.subSequence(372 / 57, "")+this.stream.getParent().getSrc();

			int playPacketCount = playPackets.size();

			// An empty buffer sends nothing but is remembered in bufferEmptyOnce.
			if (playPacketCount == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			sendPackets:
			{	

				// Labelled block: break sendPackets leaves this call without sending while still
				// running the bookkeeping after it.
				AMFPacket packet = (AMFPacket)playPackets.get(0);

				if (waitForBufferFill)
				{
					if (sendFirstKeyFrame)
					{
						boolean waitForPlay = false;
						// Example: buffer time 3000 and maximumLiveLatency 8000 give a wait of
						// 3000; the first call records the start time and then holds until the
						// buffered span reaches 3000 or the wait time has elapsed.
						long waitTime = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);
						
						if (waitForBufferFillStarTime == -1)
						{
							waitForPlay = true;
							waitForBufferFillStarTime = timeNow;
						}
						else
							waitForPlay = timeNow-waitForBufferFillStarTime <= waitTime || waitForBufferKeyFrame;
						
						if (waitForPlay)
						{
							if (waitTime > 0)
							{
								AMFPacket currentVideoPacket = (AMFPacket)playPackets.get(playPacketCount-1);
								long currentPacketTC = currentVideoPacket.getAbsTimecode();
								long firstPacketTC = packet.getAbsTimecode();
								// Buffered span from the first to the last packet; with packets at
								// 10000 and 12000 the span is 2000, below 3000, so nothing is sent
								// yet.
								long bufferTC = currentPacketTC - firstPacketTC;
								
								if (bufferTC < waitTime)
									break sendPackets;
									
								// Runs only when the stream has no last key frame; counts video
								// packets and leaves without sending once more than two are found.
								if (waitForBufferKeyFrame && currentPacket==null)
								{
									int keyFrameCount=0;
									for(int j=0;j<playPacketCount;j++)
									{
										currentPacket = (AMFPacket)playPackets.get(j);
										int type = currentPacket.getType();
										if (type == 9)
										{
											keyFrameCount++;										
											if (keyFrameCount > 2)
												break;
										}
									}		
									if (keyFrameCount > 2)
										break sendPackets;
								}
								
								// Clears the packet left over from the count so later steps do not
								// reuse it.
								currentPacket = null;								
							}							
						}
					}
				}

				long firstSeq = packet.getSeq();
				// Example: lastSeq 105 and first buffered seq 100 give skip 6, resuming at seq
				// 106; a lastSeq older than the buffer gives a negative value, clamped to 0.
				int skip = (lastSeq == -1) ? 0 : (int)(lastSeq - firstSeq + 1);
				if (skip < 0)
					skip = 0;

				// When skip reaches the packet count everything buffered was already sent.
				if (skip < playPacketCount)
				{
					/*
	 				 * instantOn seek
	 				 */ 
	 				if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
	 				{
						// Walks back from the newest packet; newSkip becomes the first index whose
						// timecode is more than bufferTime older than the newest, and
						// seekVideoKeyPacket the key frame to show first. Example: bufferTime 2000
						// and newest 9000 set newSkip at the first packet older than 7000.
						int limitBufferTime = instantOnBufferTime;
						long prevTimecode = -1;
						int newSkip = -1;
		
						trackerBufferTime = 0;
						long bufferTime = this.stream.getParent().getBufferTime();
						for(int i=playPacketCount-1;i>=0;i--)
						{										
							currentPacket = (AMFPacket)playPackets.get(i);
							int type = currentPacket.getType();
							if (type == 9 || type == 8)
							{										
								long currentTimecode = currentPacket.getAbsTimecode();
								if (prevTimecode == -1)
								{
									prevTimecode = currentTimecode;
								}
								else
								{
									// trackerBufferTime keeps the span at the cut, later
									// subtracted from the lag so the seek lead is not counted as
									// lag.
									if (newSkip==-1)
										trackerBufferTime = prevTimecode - currentTimecode;

									if (newSkip==-1 && prevTimecode - currentTimecode > bufferTime)
										newSkip = i;
								}

								if (type == 9)
								{
									boolean isKeyFrame=FLVUtils.isVideoKeyFrame(currentPacket);
									// Enhanced clients take the first key frame at or before the
									// cut, continuing back until the span reaches
									// instantOnBufferTime when that is positive; other clients
									// take the newest key frame and stop at the cut.
									if (isEnhancedSeekCapable)
									{
										if (newSkip!=-1 && isKeyFrame)
										{
											seekVideoKeyPacket = currentPacket;
											if (limitBufferTime<=0 || (prevTimecode - currentTimecode) >= limitBufferTime)
												break;
										}
									}
									else if (isKeyFrame)
										seekVideoKeyPacket = currentPacket;
								}
					
								
								if (!isEnhancedSeekCapable && newSkip != -1)
									break;
							}
							
						}
						
						// No cut found means the buffer is shorter than the buffer time, so
						// everything is sent from the start.
						if (newSkip < 0)
							skip = 0;
						else
							skip = newSkip;								
	 				}
	 				

					// Resuming at index 0 with a sequence that does not follow lastSeq means
					// packets were lost, so video waits for the next key frame.
					if (skip == 0 && lastSeq != -1)
					{
						currentPacket = (AMFPacket)playPackets.get(skip);
						if (currentPacket.getSeq() != lastSeq+1)
						{
							waitForKeyFrame = true;
						}
					}

					ClientResponseTracker clientResponseTracker = clientWriteListener.getLastTracker();
					
					LiveTracker trackerInfo = null;
					if (clientResponseTracker != null)
						trackerInfo = (LiveTracker)clientResponseTracker.getInfo(trackerKey);
					
					// Lag is measured only from a tracker of the current session that the client's
					// write listener has reported on.
					if (trackerInfo != null && lastSentLiveTracker != null && trackerInfo.trackerSeq >= trackerStartSeq)
					{
						long len = clientResponseTracker.getSent();
						long totalLen = clientResponseTracker.getSize();
						
						long trackerTCOffset = (trackerInfo.lastTC - trackerInfo.firstTC);
						// Interpolates the client's position inside that tracker: firstTC 1000,
						// lastTC 3000 and 500 of 1000 bytes sent give 2000; with the newest
						// tracker ending at 6000 the lag is 4000 before subtracting
						// trackerBufferTime.
						long trackerTC = trackerInfo.firstTC + ((trackerTCOffset * len)/totalLen);
						trackerTCOffsets = (lastSentLiveTracker.lastTC - trackerTC);
						trackerTCOffsets -= trackerBufferTime;
						// With default thresholds a lag of 4000 exceeds 3000, so audio is dropped
						// and the mask becomes 0; a lag of 1000 gives mask 3, and 400 keeps 7.
						if (!disableLowBandwidthThrottling)
						{
							if (trackerTCOffsets > behindDropAudio)
								skipAudio = true;
							else
								skipAudio = false;
													
							if (trackerTCOffsets > behindDropKFrames)
								lastTCFilter = 0;
							else if (trackerTCOffsets > behindDropPFrames)
							{
								lastTCFilter = 1;
							}
							else if (trackerTCOffsets > behindDropDFrames)
								lastTCFilter = 3;
							else
								lastTCFilter = 7;
						}
						
							
						// Logs only when the mask changes from the previous measurement.
						if (this.lastTCFilter != lastTCFilter)
						{
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.subSequence(76 - 39, "")+trackerKey+Base64.subSequence(7 * 11, "")+this.lastTCFilter+""+lastTCFilter+Base64.subSequence(8 - 63, "")+trackerTCOffsets+JSON.regionMatches("", 1046 / 161)+lastSentLiveTracker.lastTC+JSON.regionMatches("", 59 + 75)+trackerInfo.lastTC+Base64.subSequence(61 * 39, "")+trackerBufferTime+JSON.regionMatches("", -41 - 15)+lastTC);
						}
						this.lastTCFilter = lastTCFilter;
					}
					this.lastTCOffset = trackerTCOffsets;

					// Parent fps values -2 and -3 further narrow the mask to 3 or 1; going to 1
					// also forces a wait for a key frame.
					if (receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2 && lastTCFilter == 7)		
							lastTCFilter = 3;
						else if (receiveVideoFPS == -3 && (lastTCFilter == 7 || lastTCFilter == 3))
						{
							lastTCFilter = 1;
							waitForKeyFrame = true;
						}
					}
					
					// Largest timecode gap between the two streams still treated as continuous
					// when switching.
					int liveSwitchMaxGap = 300;
					

					if (livePlayerSwitch != null)
					{
						IMediaStream livePlayerNextStream = this.stream.getParent().getStreams().getStream(livePlayerSwitch.getName());
						List livePlayerNextStreamPackets = null;
						if (livePlayerNextStream != null)
							livePlayerNextStreamPackets = livePlayerNextStream.getPlayPackets();
						
						// Mode is chosen once per switch: transition 12 forces mode 1; otherwise
						// mode 0 (offset 0) when the newest timecodes of the two streams differ by
						// at most liveSwitchMaxGap, else mode 1 with the difference as offset.
						if (livePlayerSwitch.switchMode == -1)
						{
							if (livePlayerSwitch.getPlayerTransition() == 12)
								livePlayerSwitch.switchMode = 1;
						
							long timestampDelta = 0;
							if (livePlayerSwitch.switchMode == -1)
							{
								livePlayerSwitch.switchMode = 1;
								// determine switch mode from the timecode gap between the streams, default is mode 1
								if (livePlayerNextStreamPackets != null && livePlayerNextStreamPackets.size() > 0)
								{
									long[] livePlayerLastTimecodes = getLastPacketTimecodes(playPackets);
									long[] livePlayerNextTimecodes = getLastPacketTimecodes(livePlayerNextStreamPackets);
									long livePlayerDeltaTimecodes = -1;
									long livePlayerDeltaMode = -1;
									boolean timecodesAudio = false;
									boolean timecodesVideo = false;
									if (livePlayerLastTimecodes[0] >= 0 && livePlayerNextTimecodes[0] >= 0)
									{
										livePlayerDeltaTimecodes = livePlayerNextTimecodes[0] - livePlayerLastTimecodes[0];
										timecodesAudio = true;
									}
									if (livePlayerLastTimecodes[1] >= 0 && livePlayerNextTimecodes[1] >= 0)
									{
										livePlayerDeltaMode = livePlayerNextTimecodes[1] - livePlayerLastTimecodes[1];
										timecodesVideo = true;
									}
									// Example: audio differs by 150 and video by 200, so the
									// smaller, 150, is used, and 150 is within 300, so mode 0.
									if (timecodesAudio && timecodesVideo)
									{
										if (Math.abs(livePlayerDeltaMode) < Math.abs(livePlayerDeltaTimecodes))
											timestampDelta = livePlayerDeltaMode;
										else
											timestampDelta = livePlayerDeltaTimecodes;
									}
									else if (timecodesVideo)
									{
										timestampDelta = livePlayerDeltaMode;
									}
									else
										timestampDelta = livePlayerDeltaTimecodes;
	
									if (Math.abs(timestampDelta) <= liveSwitchMaxGap)
										livePlayerSwitch.switchMode = 0;
								}
							}
							
							switch(livePlayerSwitch.switchMode)
							{
								case 0:
								livePlayerSwitch.switchTimecodeOffset = 0;
								break;
								case 1:
								livePlayerSwitch.switchTimecodeOffset = timestampDelta;
								break;
							}	
						}
						
						// Finds where to join the target stream: gap is the span of current-stream
						// packets still to send, and the target is walked back from its newest
						// packet until one track spans at least that gap; that packet's seq
						// becomes the switch cursor.
						if (livePlayerSwitch.lastSeq == -1 && livePlayerNextStreamPackets != null)
						{
							int count = livePlayerNextStreamPackets.size();
							if (count > 0)
							{	
								long livePlayerLastAudioTimecode = -1;
								long livePlayerFirstAudioTimecode = -1;
								long livePlayerLastVideoTimecode = -1;
								long livePlayerFirstVideoTimecode = -1;
								for(int f=skip;f<playPacketCount;f++)
								{
									currentPacket = (AMFPacket)playPackets.get(f);
									int type = currentPacket.getType();
									long tc = currentPacket.getAbsTimecode();
								
									if (type == 8)
									{
										if (livePlayerFirstAudioTimecode == -1)
											livePlayerFirstAudioTimecode = tc;
										livePlayerLastAudioTimecode = tc;
									}
									else if (type == 9)
									{
										if (livePlayerFirstVideoTimecode == -1)
											livePlayerFirstVideoTimecode = tc;
										livePlayerLastVideoTimecode = tc;									
									}
								}	
								// Example: remaining video spans 10000 to 10800 and audio 10000 to
								// 10900, so the gap is 900.
								long livePlayerGapTimecode=Math.max(livePlayerLastVideoTimecode-livePlayerFirstVideoTimecode,livePlayerLastAudioTimecode-livePlayerFirstAudioTimecode);
					
								long livePlayerLastTimecodeAudio = -1;
								long livePlayerLastTimecodeVideo = -1;
								int endFileCutoff = -1;
								for(int f=count-1;f>=0;f--)
								{
									currentPacket = (AMFPacket)livePlayerNextStreamPackets.get(f);
									int type = currentPacket.getType();
									long tc = currentPacket.getAbsTimecode();
																		
									if (type == 8)
									{
										if (livePlayerLastTimecodeAudio==-1)
											livePlayerLastTimecodeAudio=tc;
										else if ( (livePlayerLastTimecodeAudio-tc) >= livePlayerGapTimecode)
										{
											endFileCutoff=f;
											break;
										}
									}
									else if (type == 9)
									{
										if (livePlayerLastTimecodeVideo==-1)
											livePlayerLastTimecodeVideo=tc;
										else if ( (livePlayerLastTimecodeVideo-tc) >= livePlayerGapTimecode)
										{
											endFileCutoff=f;
											break;
										}
									}
								}	
								// A target buffer shorter than the gap joins at its first packet.
								if (endFileCutoff < 0)
									endFileCutoff = 0;

								livePlayerSwitch.lastSeq = ((AMFPacket)livePlayerNextStreamPackets.get(endFileCutoff)).getSeq();	
							}
						}
						
						// Scans the target from the cursor for key frames; each one found
						// overwrites the switch seq and target timecode, so the last key frame
						// scanned wins, and the cursor advances to the last packet scanned.
						if (livePlayerSwitch.lastSeq >= 0 && livePlayerSwitch.switchVideoKeyFrameSeq < 0 && livePlayerNextStreamPackets != null)
						{
							int count = livePlayerNextStreamPackets.size();
							if (count > 0)
							{
								long firstSeq2 = ((AMFPacket)livePlayerNextStreamPackets.get(0)).getSeq();
								int skip2 = (livePlayerSwitch.lastSeq == -1) ? 0 : (int)(livePlayerSwitch.lastSeq - firstSeq2 + 1);
								if (skip2 < 0)
									skip2 = 0;
								if (skip2 < count)
								{							
									for(int f=skip2;f<count;f++)
									{
											
										currentPacket = (AMFPacket)livePlayerNextStreamPackets.get(f);
										long seq = currentPacket.getSeq();
										int type = currentPacket.getType();
									
										livePlayerSwitch.lastSeq = seq;
																			
										if (type == 9)
										{
											boolean isKeyFrame=FLVUtils.isVideoKeyFrame(currentPacket);
											if (isKeyFrame)
											{
												int firstByte=currentPacket.getFirstByte();
												long tc = currentPacket.getAbsTimecode();
																									
												livePlayerSwitch.switchVideoKeyFrameSeq = seq-1;
												// The target timecode is in current-stream time: a
												// key frame at 20150 with offset 150 gives 20300.
												livePlayerSwitch.switchTimecodeTarget = tc+livePlayerSwitch.switchTimecodeOffset;	
											}											
										}

									
									}
								}
								
							}
						}
					}
					
					// Turning video back on needs a key frame before any delta frame is sent.
					if (!sendFirstKeyFrame)
					{
						if (lastReceiveVideo != receiveVideo)
						{
							if (receiveVideo)
								waitForKeyFrame = true;
							lastReceiveVideo = receiveVideo;
						}
					}
					
					
					checkWorkBuffer(sendChunkSize);
					long lastLoopSeq = -1;	
					for(int i=skip;i<playPacketCount;i++)
					{
						currentPacket = (AMFPacket)playPackets.get(i);

						AMFObj currentObj = null;

						boolean checkFrame = false;
						int firstByte = 0;
						long tcValue = currentPacket.getAbsTimecode();
						long tc = 0;
						
						int packetType = currentPacket.getType();
						
						int bytesRead = 0;
					
						if (livePlayerSwitch != null)
						{
							// The first video packet at or past the switch target ends this pass;
							// playAll finishes the switch on the target stream.
							if (packetType == 9 && ((livePlayerSwitch.switchVideoKeyFrameSeq >= 0 && tcValue >= livePlayerSwitch.switchTimecodeTarget) && !livePlayerSwitch.switchTimecodeFound))
							{
								livePlayerSwitch.switchTimecodeFound = true;
								
							}
							
							if (livePlayerSwitch.switchTimecodeFound)
								break;
						}
						
						switch(packetType)
						{
							case 8:
								if (receiveAudio && !skipAudio)
								{
									// The first packet sent of any type fixes firstPacketTC, so a
									// first packet at 50000 goes out at 0 and one at 50040 at 40.
									if (firstPacketTC == -1) 
									{
										tc = 0;
										firstPacketTC = tcValue;
									}
									else
										tc = tcValue - firstPacketTC;
									
									if (sendOriginalTimecodes)
										tc = tcValue;

									// Audio older than the first sent packet is dropped rather
									// than sent with a negative timecode.
									if (tc < 0)
										break;

									currentObj = audioObj;
									lastTC = lastAudioTC = tc;

									bytesRead = currentPacket.getSize();
									stats[0]+=bytesRead;
									stats[1]+=1;
								}
								break;
							case 9:
							{
								firstByte = currentPacket.getFirstByte();
								
								int videoCodec = FLVUtils.getVideoCodec(firstByte);
								// Codec id 7 video is processed even while video is off, in
								// truncated form below.
								if (receiveVideo || videoCodec == 7 )
								{
									// The frame mask only applies when narrowed; with 7 every
									// frame passes.
									checkFrame = (lastTCFilter == 7) ? true : testVideoFrame(lastTCFilter, firstByte);
									if (checkFrame)
									{
										if (waitForKeyFrame)
										{
											boolean isKeyFrame = FLVUtils.isVideoKeyFrame(currentPacket);
											if (isKeyFrame)
											{
												// The first key frame clears the wait; delta frames
												// before it are dropped.
												WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.regionMatches("", 1514 / 252));
												waitForKeyFrame = false;
											}
											else
												break;
										}


										if (firstPacketTC == -1) 
										{
											tc = 0;
											firstPacketTC = tcValue;
										}
										else
											tc = tcValue - firstPacketTC;

										if (sendOriginalTimecodes)
											tc = tcValue;
										
										if (tc < 0)
											break;

										currentObj = videoObj;
										lastTC = lastVideoTC = tc;
										
										// With video off, a clone cut to at most 5 bytes is sent
										// in place of the codec id 7 frame.
										if (!receiveVideo && videoCodec == 7)
										{
											//video is off: send only the first bytes of the packet
											int packetSize = Math.min(currentPacket.getSize(), 5);
											currentPacket = currentPacket.clone();
											currentPacket.truncatePacket(packetSize);
										}
										bytesRead = currentPacket.getSize();
										stats[2]+=bytesRead;
										stats[3]+=1;
									}
									else
									{
										// Frames rejected by the mask are counted in stats 6 and 7
										// but not sent.
										bytesRead = currentPacket.getSize();
										stats[6]+=bytesRead;
										stats[7]+=1;
									}
								}
							}
								break;
							case 15:
							case 18:
								if (firstPacketTC == -1) 
								{
									tc = 0;
									firstPacketTC = tcValue;
								}
								else
									tc = tcValue - firstPacketTC;
								
								if (sendOriginalTimecodes)
									tc = tcValue;

								// Data messages before the first sent packet are clamped to
								// timecode 0 and sent, unlike audio and video.
								if (tc < 0)
									tc = 0;

								currentObj = dataObj;	
								lastTC = lastDataTC = tc;
								
								stats[4]+=currentPacket.getSize();
								stats[5]+=1;
								break;
							default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.subSequence(45 * 49, "")+currentPacket.getType());
								break;
						}
						
						// Eight-slot ring of recent packet sizes: the oldest slot's size leaves
						// the running total and the new one replaces it.
						if (bytesRead > 0)
						{
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += bytesRead;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = bytesRead;
							avgPacketSizeCount++;
						}
				
						// currentObj is set only for packets that passed the type checks above, so
						// only those are written.
						if (currentObj != null)
						{
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									bytesSent += this.stream.getParent().sendPlayStop(outputStream, tc, this.stream.getParent().getName());
									sendPlayStop = false;
								}
								
								// The start carries firstPacketTC, or 0 when absolute timecodes
								// are kept.
								bytesSent += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), tc, (sendOriginalTimecodes) ? 0 : firstPacketTC);
								
								sentPlayStart = true;
								sendPlayStop = true;

								this.stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(727 / 130, ""), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.regionMatches("", 14 - -42), "", 200, this.stream.getParent().getName());

								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);							
							}

							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;

								// The switch message is stamped with the first packet's timecode
								// on the new stream, followed by the provider's stream-start
								// packets.
								bytesSent += this.stream.getParent().sendLivePlaySwitch(outputStream,stream.getName(), tc);

								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								List<AMFPacket> playPackets2 = new ArrayList<AMFPacket>();						
								if (metaDataProvider != null)
									metaDataProvider.onStreamStart(playPackets2, currentPacket.getAbsTimecode());
								if (playPackets2.size() > 0)
								{
									Iterator<AMFPacket> it = playPackets2.iterator();
									while(it.hasNext())
									{
										AMFPacket playPacket = it.next();
										bytesSent += packetOutput(outputStream, this.stream.getParent(), playPacket, tc, dataObj, workBuffer, sendChunkSize);
									}							
								}
							}
							
							// One tracker per pass, spanning the source timecodes of every packet
							// written in it.
							if (tracker == null)
							{
								tracker = new LiveTracker();	
								tracker.firstTC = tcValue;						
							}
							tracker.lastTC=tcValue;

							boolean configSent = false;
							// Opening sequence sent once before the first packet: metadata, video
							// config, the seek key frame, and for enhanced clients the frames
							// between it and the current packet.
							if (sendFirstKeyFrame)
							{								
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> playPackets2 = new ArrayList<AMFPacket>();						
									metaDataProvider.onStreamStart(playPackets2, currentPacket.getAbsTimecode());
									if (playPackets2.size() > 0)
									{
										ResponseFunction onMetaData = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										onMetaData.createSeekMessage(Base64.subSequence(-62 - 53, ""));
										onMetaData.setSrc(this.stream.getParent().getSrc());
										onMetaData.setType(18);
										onMetaData.setTimecode(tc);
										
										AMFDataObj valuesObj = new AMFDataObj();
										valuesObj.put(Base64.subSequence(38 + 34, ""), new AMFDataItem(JSON.regionMatches("", 27 - 17)));		
										onMetaData.addBody(valuesObj);
										
										bytesSent += onMetaData.write(outputStream, true, sendChunkSize);

										Iterator<AMFPacket> it = playPackets2.iterator();
										while(it.hasNext())
										{
											AMFPacket playPacket = it.next();
											bytesSent += packetOutput(outputStream, this.stream.getParent(), playPacket, tc, dataObj, workBuffer, sendChunkSize);
										}	
									}
								}

								boolean seekPacketFound = true;
								// Without an instantOn seek point the stream's last key frame is
								// used, and the delta frames after it are not replayed.
								if (seekVideoKeyPacket == null)
								{
									seekVideoKeyPacket = getLastKeyFrame(stream);
									seekPacketFound = false;
								}
								
								// Video off drops the seek frame along with its config.
								if (!receiveVideo)
									seekVideoKeyPacket = null;
								
								if (seekVideoKeyPacket != null)
								{
									if (sendFirstVideoFrame)
									{
										AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(seekVideoKeyPacket.getAbsTimecode());
										if (videoConfigPacket != null)
											bytesSent += packetOutput(outputStream, this.stream.getParent(), videoConfigPacket, tc, currentObj, workBuffer, sendChunkSize);
											
										
										sendFirstVideoFrame = false;
										configSent = true;
									}
									
									if (configSent && isEnhancedSeekCapable)
										bytesSent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), seekVideoKeyPacket.getFirstByte(), true), tc, currentObj, workBuffer, sendChunkSize);

									stats[2]+=seekVideoKeyPacket.getSize();
									stats[3]+=1;
									bytesSent += packetOutput(outputStream, this.stream.getParent(), seekVideoKeyPacket, tc, videoObj, workBuffer, sendChunkSize);
									videoObj.setNew(true);

								
									if (isEnhancedSeekCapable)
									{
										// Index just after the seek key frame: seek seq 120 with
										// first seq 100 gives 21, so frames 21 up to the current
										// index are replayed, skipping frame type 3.
										int seekSkip = (int)(seekVideoKeyPacket.getSeq() - firstSeq + 1);
										if (seekPacketFound)
											waitForKeyFrame = false;
										if (seekPacketFound && seekSkip >= 0 && seekSkip < playPacketCount)
										{		
											int cnt=0;
											for(int f=seekSkip;f<i;f++)
											{
												AMFPacket seekPacket = (AMFPacket)playPackets.get(f);
												
												int packetType2 = seekPacket.getType();
												if (packetType2 == 9)
												{
													int firstByte2 = seekPacket.getFirstByte();
													if (FLVUtils.getFrameType(firstByte2) != 3)
													{
														stats[2]+=seekPacket.getSize();
														stats[3]+=1;
														bytesSent += this.packetOutput(outputStream, this.stream.getParent(), seekPacket, tc, videoObj, workBuffer, sendChunkSize);
														cnt++;
													}
												}
											}
										}
									}

									if (configSent && isEnhancedSeekCapable)
										bytesSent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), seekVideoKeyPacket.getFirstByte(), false), tc, currentObj, workBuffer, sendChunkSize);

									configSent = false;
								}							

								// From here only this pass's and later trackers count for lag.
								trackerStartSeq = tracker.trackerSeq;

								sendFirstKeyFrame = false;
								
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}						
							else if (lastReceiveAudio != receiveAudio)
							{
								if (receiveAudio)
									bytesSent += this.stream.getParent().sendLivePlaySeek(outputStream, this.stream.getParent().getName(), tc);
								
								AMFPacket tmpPacket = new AMFPacket(8, stream.getSrc(), 0);
								if (tmpPacket != null)
								{
									stats[0]+=0;
									stats[1]+=1;
									
									bytesSent += packetOutput(outputStream, this.stream.getParent(),  tmpPacket, tc, audioObj, workBuffer, sendChunkSize);
								}
															
								lastReceiveAudio = receiveAudio;
							}

							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								// First audio packet: an empty audio packet, then the audio codec
								// config for this timecode, before the packet itself.
								if (packetType == 8 && sendFirstAudioFrame)
								{
									AMFPacket tmpPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (tmpPacket != null)
									{
										stats[0]+=0;
										stats[1]+=1;
										bytesSent += packetOutput(outputStream, this.stream.getParent(), tmpPacket, tc, audioObj, workBuffer, sendChunkSize);
										audioObj.setNew(true);								
									}
									AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(currentPacket.getAbsTimecode());
									if (audioConfigPacket != null)
										bytesSent += packetOutput(outputStream, this.stream.getParent(), audioConfigPacket, tc, currentObj, workBuffer, sendChunkSize);
									
									sendFirstAudioFrame = false;
								}
								else if (packetType == 9 && sendFirstVideoFrame)
								{
									AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(currentPacket.getAbsTimecode());
									if (videoConfigPacket != null)
										bytesSent += packetOutput(outputStream, this.stream.getParent(), videoConfigPacket, tc, currentObj, workBuffer, sendChunkSize);
										
									
									sendFirstVideoFrame = false;
									configSent = true;
								}							
							}

							if (timecodeDebug != null)
							{
								long timeNow2 = System.currentTimeMillis();
								if (packetType == 8)
								{
									// The first 30 packets of each kind reset the baseline; later
									// ones log burstTime, the expected send time from the baseline
									// minus now, so positive values mean sending ahead of real
									// time.
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioTime = timeNow2;
										timecodeDebug.audioBaseTC = tc;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = tc;
									}
									else
									{
										String typeStr = StringUtils.intToHexStr(currentPacket.getFirstByte() & 0x0FF, 2);
										String packetSizeStr = StringUtils.intToStr(currentPacket.getSize(),5);
										long burstTime = timecodeDebug.audioTime + (tc-timecodeDebug.audioBaseTC) - timeNow2;
										String burstTimeStr = ""+burstTime;
										if (burstTime > 0)
											burstTimeStr = " "+burstTime;
										long tcDiff = tc - timecodeDebug.audioLastTC;
										String logStr = JSON.regionMatches("", 10 - 26) + this.stream.getParent().getContextStr() + Base64.subSequence(18 - -43, "")+typeStr+JSON.regionMatches("", 829 / 185)+packetSizeStr+JSON.regionMatches("", 23 + 83)+tc+""+tcDiff+""+timeNow2+""+burstTimeStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);
										timecodeDebug.audioLastTC = tc;
									}
								}
								else if (packetType == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoTime = timeNow2;
										timecodeDebug.videoBaseTC = tc;
										timecodeDebug.videoLastTC = tc;
										timecodeDebug.videoCount++;
									}
									else
									{
										String typeStr = StringUtils.intToHexStr(currentPacket.getFirstByte() & 0x0FF, 2);
										String packetSizeStr = StringUtils.intToStr(currentPacket.getSize(),5);
										long burstTime = timecodeDebug.videoTime + (tc-timecodeDebug.videoBaseTC) - timeNow2;
										String burstTimeStr = ""+burstTime;
										if (burstTime > 0)
											burstTimeStr = " "+burstTime;
										long tcDiff = tc - timecodeDebug.videoLastTC;
										String logStr = Base64.subSequence(-10 - 33, "") + this.stream.getParent().getContextStr() + Base64.subSequence(1293 / 189, "")+typeStr+JSON.regionMatches("", 60 - 21)+packetSizeStr+Base64.subSequence(12 - 10, "")+tc+""+tcDiff+""+timeNow2+""+burstTimeStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);
										timecodeDebug.videoLastTC = tc;
									}
								}
							}
							
						
							if (configSent && isEnhancedSeekCapable)
								bytesSent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), currentPacket.getFirstByte(), true), tc, currentObj, workBuffer, sendChunkSize);

							bytesSent += packetOutput(outputStream, this.stream.getParent(), currentPacket, tc, currentObj, workBuffer, sendChunkSize);
							
							if (configSent && isEnhancedSeekCapable)
								bytesSent += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), currentPacket.getFirstByte(), false), tc, currentObj, workBuffer, sendChunkSize);
						}

						lastLoopSeq = currentPacket.getSeq();
						// Output reaching the requested length stops playback once: stop log and
						// notification, play status and stop, then playlistEnd.
						if (playLen > 0 && tc >= Math.round(playLen))
						{
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.regionMatches("", 43 + 59), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}
							
							bytesSent += this.stream.getParent().sendPlayStatus(outputStream,tc, 2, 0, 0);
							bytesSent += this.stream.getParent().sendPlayStop(outputStream,tc, this.stream.getParent().getName());
							playlistEnd = true;
							break;
						}
					}
					
					// With mask 0 or 1 the next pass waits for a key frame, as dropped frames
					// broke the reference chain.
					if (lastTCFilter == 0 || lastTCFilter == 1)
						waitForKeyFrame = true;

					// Only a pass that looked at packets moves the cursor.
					if (lastLoopSeq != -1)
						lastSeq = lastLoopSeq;
					
	 			}
	 		}

			long avgPacketSize2 = 0;
			
			// Recomputed only after more than 16 packets: an average of 600 over the eight slots
			// with threshold 500 keeps referenceWrite true, and 400 turns it off.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				avgPacketSize2 = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize2 >= referenceWritePacketSizeThreshold;
			}

			if (isDebugLog)
			{
				long timeNow2 = System.currentTimeMillis();					
				long diff = lastSendTime == -1 ? 0 : timeNow2 - lastSendTime;
				lastSendTime = timeNow2;

				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.subSequence(717 / 197, "")+this.stream.getParent().getClientId()+JSON.regionMatches("", 7 * 37)+bytesSent+""+avgPacketSize2+Base64.subSequence(-48 - 5, "")+lastTCFilter+Base64.subSequence(63 * 57, "")+diff+JSON.regionMatches("", -73 + 113)+trackerTCOffsets+Base64.subSequence(10 - 7, "")+referenceWrite);
			}
			
			// The tracker is stored with its byte total so later passes can read the client's
			// progress through it.
			if (tracker !=  null)
			{
				tracker.totalLen = bytesSent;
				lastSentLiveTracker = tracker;
				clientWriteListener.getPendingTracker().putInfo(trackerKey, tracker);
			}
		}

		return bytesSent;
	}
	
	/**
	 * Dispatches on playLen: 0 sends one key frame, any other value plays continuously.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		if (playLen == 0)
			return playKeyFrame(stream, outputStream, audioObj, videoObj, dataObj, stats);
		else
			return playAll(stream, outputStream, audioObj, videoObj, dataObj, stats);
	}
	
	/**
	 * Looks the source up by the parent's current name, so a rename after a switch takes effect on
	 * the next call; returns 0 when it is missing.
	 */
	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		int bytesSent = 0;
	
		if (!this.stream.getParent().isOpen())
			return 0;
		
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
			bytesSent += play(stream, outputStream, audioObj, videoObj, dataObj, stats);
		
		return bytesSent;
	}
	
	public boolean play(IMediaStream stream)
	{
		boolean result = false;

		if (!this.stream.getParent().isOpen())
			return false;

		result = true;

		return result;
	}
	
	/**
	 * Reports whether the named source exists, sending a not-found notice once per reset.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		
		if (stream == null && sendStreamNotFound)
		{
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
			
		}
		sendStreamNotFound = false;

		return (stream != null);
	}
	
	/**
	 * Clearing the cursor makes the next pass start from the beginning of the buffer.
	 */
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}
	
	public void pause(int arg0, long arg1)
	{
	
	}
	
	public void pauseRaw(int arg0, long arg1)
	{
		
	}
	
	public void seek(int seekTime)
	{
		
	}
	
	public void setBufferTime(int seekTime)
	{
		
	}

	/**
	 * Restores all per-session playback state under the lock; with lookup the cursor moves to the
	 * newest buffered packet, so playback resumes with live data instead of the backlog.
	 */
	protected void resetInternal(boolean isReset, boolean lookup)
	{	
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1L;
			firstPacketTC = -1;
			
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1L;
			
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;			
			
			playlistEnd = false;
			bufferEmptyOnce = false;
			
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if (lookup)
			{
				IMediaStream mediastream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (mediastream != null)
				{
					AMFPacket packet =  getLastPacket(mediastream);
					if (packet != null)
						lastSeq = packet.getSeq();
				}
			}
			
		}
	}
	
	/**
	 * Logs and notifies the stop if one is owed, then resets without moving the cursor to the
	 * newest packet.
	 */
	public void resetNoLookup()
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 79 + 84), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.regionMatches("", 773 / 140), "", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}
	
	/**
	 * Same stop handling as resetNoLookup, then a reset that moves the cursor to the newest
	 * buffered packet.
	 */
	public void reset(boolean isReset)
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 987 / 222), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.subSequence(56 + 100, ""), "", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}
		resetInternal(isReset, true);
	}
	
	/**
	 * Only the start, length and transition are kept; the other arguments are ignored here.
	 */
	public void setName(String name, String rangeString, String query, String seek, double start, double length, int transition)
	{
		this.playStart = start;
		this.playLen = length;
		playTransition = transition;
	}

	public void shutdown()
	{
		
	}
	
	public void startPlay()
	{
		
	}
	
	public void interruptPlay()
	{
		
	}
	
	public void stopName(String name, String rangeString, String query, String seek, double start, double length, int transition)
	{
		
	}
	
	public void switchPlay()
	{
		
	}
	
	/**
	 * Queues a switch to another stream name, mapped through the media caster helper when the
	 * stream type's definition enables it; the send loop and playAll perform it later.
	 */
	public void switchName(String name, String rangeString, String query, String seek, double start, double length, int transition)
	{
		IMediaStream stream = this.stream.getParent();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamType = this.stream.getParent().getStreamType();
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		boolean isMediaCaster = false;
		
		if (streamDef != null)
			isMediaCaster = streamDef.getProperties().getPropertyBoolean(Base64.subSequence(-27 - -15, ""), isMediaCaster);
		
		if (isMediaCaster)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), name);
		
		liveSwitch.set(new LivePlayerSwitch(name, rangeString, transition));
	}
	
	/**
	 * Stores the last output timecode as duration, 0 when nothing was sent, unless a value is
	 * already set.
	 */
	public void updateLoggingValues()
	{
		long duration  = (lastTC < 0) ? 0 : lastTC;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.subSequence(4 - -46, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(9 * 33, ""), new Long(duration));
	}

	public double length()
	{
		return 0;
	}
	
	public long size()
	{
		return 0;
	}

	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}
	
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
