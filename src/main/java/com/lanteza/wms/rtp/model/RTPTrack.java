/*
 * Holds the state of one RTP track (a whole stream, audio or video) and drives it through
 * announce, setup, bind and shutdown. Track-info attributes are turned into codec configuration:
 * H.264 SPS/PPS or audio config bytes, plus host, TTL and address-count overrides. setup parses
 * the client Transport header into ports, interleave channels and TTL. For publishing it creates
 * the de-packetizer; for playing it picks the delivery mode. bind then opens UDP ports or relies
 * on interleaved TCP, and the two inner handlers pass arriving packets to the de-packetizer under
 * the stream lock. Most fields are guarded by the owning stream's lock, so setStream must be
 * called before any locked accessor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most accessors synchronize on stream.getStreamLock(), which dereferences stream, so a track
 * without a stream throws from them.
 */
public class RTPTrack
{
	/**
	 * Attribute names callers may use with addTrackInfo/getTrackInfo; the map accepts any key, not
	 * only these.
	 */
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";

	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Default for samplesPerFrame until setSamplesPerFrame replaces it.
	 */
	public static final int SAMPLES_PERFRAME = 1024;

	/**
	 * 14 is the static RTP payload type for MPEG audio; 96 and 97 fall in the dynamic payload-type
	 * range.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
	
	/**
	 * Overwritten by the constructor with the caller's id.
	 */
	private String trackId = Base64.subSequence(27 * 29, "");
	private RTPStream stream = null;
	/**
	 * Attribute name to value pairs; read and written only under the stream lock.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();
	/**
	 * Compared against 0, 8 and 9 by isStreamTrack, isAudio and isVideo.
	 */
	private int trackType = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Both handlers are inner-class instances, so they read this track's current dePacketizer
	 * field at packet time.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	private boolean autoInterleaved = false;
	/**
	 * codecConfig, sps and pps are set together by setCodecConfig or
	 * extractCodecConfigFromTrackInfo; sps and pps are derived from the config or from the
	 * parameter-set attribute.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	private boolean waitForFirstEnd = true;
	/**
	 * A null host or outHost means the getters fall back to the stream's values.
	 */
	private String host = null;
	private String outHost = null;
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	/**
	 * -1 marks these as unset.
	 */
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	/**
	 * True means the next send failure is logged; the first failure clears it and bind sets it
	 * back, so each bind logs at most one RTP and one RTCP send error.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;

	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null; 
	/**
	 * Remote side: the client's UDP ports, or the interleave channel numbers when interleaved; -1
	 * when none was given.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	
	/**
	 * Local UDP ports: -1 unset, 0 asks addPorts to acquire a fresh pair.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Default multicast TTL (63); transport or connection-data TTL values replace it.
	 */
	private int rtpTTL = 0x3f;
	private int rtcpTTL = 0x3f;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	/**
	 * Cleared when the transport lists a single port or channel, so no RTCP port is bound or
	 * advertised.
	 */
	private boolean rtcp = true;
	private boolean rtpWrapped = true;
	/**
	 * Set by setup when the stream's preset destination matches the requested unicast/multicast
	 * mode; bind then opens no per-track ports.
	 */
	private boolean destinationMatched = false;
	private String rtspSetupURL = null;
	/**
	 * Built lazily by the getters and never rebuilt in this class, so later port changes do not
	 * reach an already cached address.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	private IRTPPacketizer rtpPacketizer = null;
	/**
	 * True until the profile-level-id has been validated once, so its warnings are logged at most
	 * once per track.
	 */
	private boolean profileLevelIdChecked = true;
	private long rtpInfoSeq = -1;
	private long rtpInfoNTPTime = -1;

	/**
	 * Each track gets its SSRC from the shared generator at construction; setSSRC can replace it.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}
	
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return stream;
	}
	
	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * When no override is set this dereferences stream, so stream must already be attached.
	 */
	public String getOutHost()
	{
		return outHost == null ? stream.getOutHost() : outHost;
	}
	
	public void setOutHost(String host)
	{
		outHost = host;
	}
	
	public String getHost()
	{
		return host == null ? stream.getHost() : host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean isStreamTrack()
	{
		synchronized (stream.getStreamLock())
		{
			return (trackType == 0);
		}
	}

	public boolean isAudio()
	{
		synchronized (stream.getStreamLock())
		{
			return (trackType == 8);
		}
	}

	public boolean isVideo()
	{
		synchronized (stream.getStreamLock())
		{
			return (trackType == 9);
		}
	}

	public int getTrackType()
	{
		synchronized (stream.getStreamLock())
		{
			return trackType;
		}
	}

	public void setTrackType(int trackType)
	{
		synchronized (stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Copies the keys under the lock so the caller can iterate the returned list without holding
	 * it.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> list = new ArrayList<String>();
		synchronized (stream.getStreamLock())
		{
			list.addAll(trackInfo.keySet());
		}
		return list;
	}

	public void addTrackInfo(String name, String value)
	{
		synchronized (stream.getStreamLock())
		{
			trackInfo.put(name, value);
		}
	}

	public String getTrackInfo(String name)
	{
		synchronized (stream.getStreamLock())
		{
			return trackInfo.get(name);
		}
	}
	
	/**
	 * Returns -1 while the stream has no media stream attached.
	 */
	public int getVideoCodecId()
	{
		int codecId = -1;
		IMediaStream	mediaStream = stream.getStream();
		if (mediaStream != null)
			codecId = mediaStream.getPublishVideoCodecId();
		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId = -1;
		IMediaStream	mediaStream = stream.getStream();
		if (mediaStream != null)
			codecId = mediaStream.getPublishAudioCodecId();
		return codecId;
	}

	/**
	 * Parses the stored codec config with the published video codec id and stores frame and
	 * display sizes; leaves them unchanged for non-video tracks, a missing config or an unparsable
	 * one. The getters call it while already holding the stream lock, which is fine because Java
	 * monitors are reentrant.
	 */
	private final void updateVideoDimensions()
	{
		// only video tracks have frame dimensions
		if (isVideo())
		{
			if (codecConfig != null)
			{
				ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
				if (info != null)
				{
					synchronized (stream.getStreamLock())
					{
						// save the frame dimensions
						frameWidth = info.getFrameWidth();
						frameHeight = info.getFrameHeight();

						// and save any display dimensions
						displayWidth = info.getDisplayWidth();
						displayHeight = info.getDisplayHeight();
					}				                    
				}
			}
		}
	}


	/**
	 * Parses lazily when the display width is still unknown, then prefers it over the frame width:
	 * display 0 with frame 1280 returns 1280.
	 */
	public int getDisplayWidth()
	{
		synchronized (stream.getStreamLock())
		{
			// we might not have the extra config data yet
			if (displayWidth <= 0)
				updateVideoDimensions();

			if (displayWidth > 0)
				return displayWidth;
			return frameWidth;
		}
	}

	/**
	 * Same lazy parse as getDisplayWidth; still returns 0 if no config has arrived or it could not
	 * be parsed.
	 */
	public int getFrameWidth()
	{
		synchronized (stream.getStreamLock())
		{
			// we might not have the extra config data yet
			if (frameWidth <= 0)
				updateVideoDimensions();
			return frameWidth;
		}
	}
	
	public void setFrameWidth(int width)
	{
		synchronized (stream.getStreamLock())
		{
			frameWidth = width;
		}
	}

	public void setDisplayWidth(int width)
	{
		synchronized (stream.getStreamLock())
		{
			displayWidth = width;
		}
	}

	public int getDisplayHeight()
	{
		synchronized (stream.getStreamLock())
		{
			// we might not have the extra config data yet
			if (displayHeight <= 0)
				updateVideoDimensions();

			if (displayHeight > 0)
				return displayHeight;
			return frameHeight;
		}
	}

	public int getFrameHeight()
	{
		synchronized (stream.getStreamLock())
		{
			// we might not have the extra config data yet
			if (frameHeight <= 0)
				updateVideoDimensions();
			return frameHeight;
		}
	}

	public void setDisplayHeight(int height)
	{
		synchronized (stream.getStreamLock())
		{
			displayHeight = height;
		}
	}
	
	public void setFrameHeight(int height)
	{
		synchronized (stream.getStreamLock())
		{
			frameHeight = height;
		}
	}
	
	public boolean isCodecConfig()
	{
		synchronized (stream.getStreamLock())
		{
			return codecConfig != null;
		}
	}

	/**
	 * Returns the stored array itself, not a copy; the same holds for getPPS and getCodecConfig.
	 */
	public byte[] getSPS()
	{
		synchronized (stream.getStreamLock())
		{
			return sps;
		}
	}
	
	public List<byte[]> getPPS()
	{
		synchronized (stream.getStreamLock())
		{
			return pps;
		}
	}
	
	public byte[] getCodecConfig()
	{
		synchronized (stream.getStreamLock())
		{
			return codecConfig;
		}
	}

	/**
	 * sps and pps are cleared first so values from an earlier config never survive a new one. The
	 * bytes are then split as an AVCC record; if that yields no parts, both stay null while
	 * codecConfig still holds the bytes.
	 */
	public void setCodecConfig(byte[] bytes)
	{
		synchronized (stream.getStreamLock())
		{
			codecConfig = bytes;
			pps = null;
			sps = null;

			if (codecConfig != null)
			{
		        H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
		        if (parts != null)
		        {
		        	pps = parts.ppss;
		        	sps = parts.sps;
		        }
			}
		}
	}
	
	/**
	 * Hex-decodes the matching track-info value; returns null when the attribute is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] bytes = null;
		
		String h264AVCC = getTrackInfo(JSON.regionMatches("", 21 - 2));
		if (h264AVCC != null)
			bytes = BufferUtils.decodeHexString(h264AVCC);
		
		return bytes;
	}
	
	/**
	 * Hex-decodes the H.264 profile-level-id attribute into bytes (profile_idc, constraint flags,
	 * level_idc). For example, a value of 42E01E yields profile 66 and level 30. It returns null
	 * when the attribute is absent, when the stream ignores it, or when decoding throws.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] bytes = null;

		String h264ProfileLevelId = getTrackInfo(JSON.regionMatches("", 47 * 7));
		
		if (getStream() != null && getStream().isRTPIgnoreProfileLevelId())
			h264ProfileLevelId = null;
		
		if (h264ProfileLevelId != null)
		{
			try
			{
				// as long as it is a valid hex string, try to convert it into a byte array
				bytes = BufferUtils.decodeHexString(h264ProfileLevelId.replace("", "").replace("", ""));
			}
			catch (Exception e)
			{
				bytes = null;
			}
			
			// Validation runs only on the first successful decode; the flag is cleared before
			// checking, so even invalid values warn only once.
			if (bytes != null && profileLevelIdChecked == true)
			{
				profileLevelIdChecked = false;
				
				if (bytes.length != 3)
				{
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("", 661 / 220)+BufferUtils.encodeHexString(bytes));
				}
				else
				{
					// Bytes 0 and 2 are profile_idc and level_idc; masking with 0xff turns the
					// signed Java byte into 0..255.
					int profile = bytes[0] & 0xff;
					int level = bytes[2] & 0xff;
					
					boolean validProfile = H264Utils.isValidProfile(profile);
					boolean validLevel = H264Utils.isValidLevel(level);
					
					if (!validProfile)
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(-37 - -22, "")+profile+JSON.regionMatches("", 41 - 37)+BufferUtils.encodeHexString(bytes));
					}				
					if (!validLevel)
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("", -11 - -41)+level+JSON.regionMatches("", 605 / 156)+BufferUtils.encodeHexString(bytes));
					}
				}
			}
		}
		
		return bytes;
	}

	/**
	 * For video, the parameter-set attribute is split into Base64 NAL units: the last SPS found
	 * wins, and every PPS is collected. An AVCC config is formed only when both are present. For
	 * audio, one of two attributes supplies the config, and the hex attribute overrides the Base64
	 * one when both exist. A null result keeps any existing codecConfig, but video sps/pps are
	 * always replaced, even with null. Host, TTL and address-count overrides are parsed last.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		// extract codec config from the track info and set state in the track
		byte[] config = null;
		byte[] sps = null;
		List<byte[]> pps = null;
		
		if (isVideo())
		{
			if (config == null)
			{
				String h264ParmSets = getTrackInfo(Base64.subSequence(85 + 94, ""));
				
				// the stream may be configured to ignore these parameter sets
				if (stream.isRTPIgnoreSPropParameterSets())
					h264ParmSets = null;
				
				if (h264ParmSets != null)
				{
					// split up the parameter sets
					String parameterSets[] = h264ParmSets.split(JSON.regionMatches("", 242 / 46));
					
					int ppsCount = 0;
					for(int i=0; i<parameterSets.length; i++)
					{
						if(parameterSets[i].trim().length() <= 0)
							continue;
						
						// Empty entries and entries that decode to null are skipped rather than
						// failing the whole set.
						byte[] psheader = Base64.decode(parameterSets[i].trim());
						
						if(psheader == null)
							continue;
	
						// The low five bits of the first NAL byte give the type: 0x67 & 0x1f = 7
						// is an SPS, 0x68 & 0x1f = 8 is a PPS; other types are ignored.
						int nalType = psheader[0] & 0x1f;
						
						// set sps and pps
						if (nalType == 7)
						{
							sps = psheader;
						}
						else if (nalType == 8)
						{
							if (pps == null)
								pps = new ArrayList<byte[]>();
							pps.add(psheader);
							ppsCount++;
						}
					}
					
					if (sps != null && ppsCount > 0)
					{
						try
						{
							// we have an SPS and PPS, so form up the codec config
							config = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("", 17 * 35)+e.toString());
						}
					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(891 / 181, ""));
						if (pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(428 / 63, ""));
						else if (pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(62 - 41, ""));
					}
				}
			}
		}
		else if (isAudio())
		{
			String audioConfigType = getTrackInfo(Base64.subSequence(-58 - 56, ""));
			if(audioConfigType != null && audioConfigType.equalsIgnoreCase(Base64.subSequence(587 / 134, "")))
			{
					String audioConfig = getTrackInfo(JSON.regionMatches("", 1155 / 204));
					if(audioConfig != null)
					{
						config = Base64.decode(audioConfig);
					}				
			}
			
			String aacConfig = getTrackInfo(JSON.regionMatches("", 37 * 61));
			if(aacConfig != null)
			{
				config = BufferUtils.decodeHexString(aacConfig);				
			}				
	
		}

		// set in track and save
		if (config != null)
			codecConfig = config;
		
		if (isVideo())
		{
			this.sps = sps;
			this.pps = pps;
		}
		
		// parse host, TTL and address count overrides
		String trackHostInfo = getTrackInfo(Base64.subSequence(51 * 29, ""));
		if(trackHostInfo == null)
			trackHostInfo = getStream().getStreamInfo(Base64.subSequence(31 * 63, ""));

		if(trackHostInfo != null)
		{
			String[] hostInfoParts = trackHostInfo.split(JSON.regionMatches("", 47 * 13));
			
			if(hostInfoParts.length >= 3)
			{
				String network[] = null;
				String hostInfoData = hostInfoParts[2];
				if(hostInfoData.indexOf("") >= 0)
				{
					network = hostInfoData.split("");
					if(network.length > 0)
						host = network[0];
					if(network.length > 1)
					{
						int ttlValue = -1;
						try
						{
							ttlValue = Integer.parseInt(network[1]);
						}
						catch(Exception e){}
						
						if(ttlValue >= 0)
						{
							rtpTTL = ttlValue;
							rtcpTTL = ttlValue;
						}
					}
					if(network.length > 2)
					{
						int addrValue = -1;
						try
						{
							addrValue = Integer.parseInt(network[2]);
						}
						catch(Exception e){}
						
						if(addrValue >= 0)
						{
							rtpAddressCount = addrValue;
							rtcpAddressCount = addrValue;
						}
					}
				}
				else
				{
					host = hostInfoData;
				}
			}
		}
	}

	/**
	 * The out-port accessors lock the track object, not the stream lock used elsewhere.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}
	
	public synchronized void setRTPOutPortNum(int portNum)
	{
		rtpOutPortNum = portNum;
	}
	
	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}
	
	public synchronized void setRTCPOutPortNum(int portNum)
	{
		rtcpOutPortNum = portNum;
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	/**
	 * Returns null without a vhost; bind, addPorts and unbind call methods on the result directly.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			return vhost.getRTPContext();
		return null;
	}
	
	/**
	 * Pushes the wrapping flag to the packetizer first. Sockets are set up only when neither a
	 * matched destination nor interleaved TCP carries the data. Publishing judges multicast by the
	 * bind address, playing by the output host. Unicast without local ports acquires a pair, e.g.
	 * 6970 for RTP and 6971 for RTCP. Ports are created once and reused, but handler, TTL and
	 * address count are reapplied on every bind. Flag 1 is passed when publishing, 2 when playing.
	 */
	public void bind()
	{
		IRTPPacketizer pkt = getRTPPacketizer();
		if (pkt != null)
			pkt.setRTPWrapped(rtpWrapped);
		
		if(!destinationMatched && !interleaved)
		{
			String srcHost = getBindAddress();

			// publishing checks the bind address, playing checks the output host
			String dstHost = getOutHost();
			if(dstHost == null)
				dstHost = getRTPStream().getOutHost();
			
			boolean isMulticast = false;
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(srcHost);
			else
				isMulticast = NetworkUtils.isAddressMulticast(dstHost);
		
			// if not using fixed UDP port numbers
			if (!isMulticast)
			{
				if(rtpInPortNum < 0)
				{
					rtpInPortNum = getRTPContext().acquireUDPPortPair();
					rtcpInPortNum = rtpInPortNum + 1;
				}
			}
			
			int portFlags = getRTPStream().isModePublish() ? 1 : 2;

			if(rtpPort == null)
			{
				rtpPort = new RTPPort(srcHost, rtpInPortNum, dstHost, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}
			if(rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				
				rtpPort.bind(portFlags);
			}
			
			if(isRTCP())
			{
				if(rtcpPort == null)
				{
					rtcpPort = new RTPPort(srcHost, rtcpInPortNum, dstHost, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}
				if(rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					
					rtcpPort.bind(portFlags);
				}
			}
		}			
		
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}
	
	/**
	 * Shuts down and drops both ports, then returns acquired port numbers to the context. An even
	 * RTP port with RTCP directly above it, e.g. 6970/6971, is released as one pair; anything
	 * else, e.g. 6971/6980, is released once per number. Values of 0 or -1 release nothing. Both
	 * are reset to -1 so a later setup or bind acquires fresh ports.
	 */
	public void unbind()
	{
		if(rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;
		if(rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;
		
		if (rtpInPortNum > 0)
		{
			// release the acquired ports
			RTPContext rtpContext = getRTPContext();
						
			if ((rtpInPortNum % 2 == 0) && ((rtpInPortNum + 1) == rtcpInPortNum))
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			else // not a consecutive pair, so free them independently
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = rtcpInPortNum = -1;
	}
	
	/**
	 * Ports are released before the de-packetizer is shut down, so no further packets reach it
	 * through them.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		
		if(dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}

	/**
	 * A multicast track host is bound directly; a unicast RTSP stream binds to the RTSP bind IP;
	 * otherwise the track host, possibly null, is used.
	 */
	private final String getBindAddress()
	{
		String srcAddress = null;
	
		// if the host isn't multicast and this is RTSP, bind to the RTSP bind address
		boolean isMulticast = false;
		String trackHost = getHost();
		if(trackHost != null && trackHost.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(trackHost);
		if(!isMulticast && stream.isRTSP())
			srcAddress = stream.getRTSPBindIpAddress();
		else 
			srcAddress = getHost();
			
		return srcAddress;
	}
	
	/**
	 * Acquires only when both numbers are unset or 0, so a single fixed port leaves both
	 * untouched. RTCP always takes the port above RTP.
	 */
	public void addPorts()
	{
		// if not using fixed UDP port numbers
		if(rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;			
		}
	}
	
	public void setRTPInPortNum(int portNum)
	{
		rtpInPortNum = portNum;
	}
	
	public void setRTCPInPortNum(int portNum)
	{
		rtcpInPortNum = portNum;
	}
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * Registers the handlers on the session under the interleave channel numbers parsed in setup;
	 * non-interleaved tracks register nothing.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if(interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * A prepared status means setup already handled binding, so record and play bind only
	 * otherwise.
	 */
	public void record(RTPRequestStatus status, boolean statusPrepared)
	{
		if(!statusPrepared)
			bind();
	}
	
	public void play(RTPRequestStatus status, boolean statusPrepared)
	{
		if(!statusPrepared)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{
	}
	
	public int getTimescale()
	{
		synchronized (stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized (stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		synchronized (stream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized (stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		synchronized (stream.getStreamLock())
		{
			return sampleType;
		}
	}

	public void setSampleType(String sampleType)
	{
		synchronized (stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Drops the port references without shutting them down or releasing their numbers; unbind does
	 * both.
	 */
	public void clearPorts() 
	{
		synchronized (stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * The client Transport value is first narrowed by the stream's best-match choice and split
	 * into fields; the first field is kept as the transport spec in netType. Later fields set the
	 * multicast flag, client ports, TTL or interleave channels. Then, under the stream lock,
	 * publishing creates and starts the de-packetizer, and playing matches the stream destination
	 * or picks the delivery mode. Finally local UDP ports are prepared when neither a destination
	 * nor interleaving applies.
	 */
	public void setup(RTPRequestStatus status, String transportStr)
	{
		try
		{
			String netType = null;		
			boolean isMulticast = false;
			if(transportStr != null)
			{
				String transportClientStr = getRTPStream().transportFindBestMatch(transportStr);
			
				String[] fields = transportClientStr.split(Base64.subSequence(1253 / 216, ""));
				for(int i=0; i<fields.length; i++)
				{
					String field = fields[i].trim();
					if(field.length() <= 0)
						continue;
					if(i == 0)
						netType = field;
					if(field.startsWith(JSON.regionMatches("", -90 + 102)))
					{
						isMulticast = true;
					}
					else if(field.startsWith(Base64.subSequence(21 * 13, "")))
					{
						isMulticast = false;
					}
					else if(field.startsWith(JSON.regionMatches("", 991 / 180)))
					{
						String portField = field;
						int endIdx = portField.indexOf("");
						if(endIdx >= 0)
							portField = portField.substring(0, endIdx);
						int valueIdx = portField.indexOf("");
						if(valueIdx < 0)
							valueIdx = portField.indexOf("");
						if(valueIdx >= 0)
						{
							String portNums[] = portField.substring(valueIdx+1).split(Base64.subSequence(30 + 40, ""));
							// Two numbers set both remote ports, e.g. 5000 and 5001. One number
							// sets only the RTP port and turns RTCP off. Parse errors are
							// swallowed, so if the second number fails, the RTP port is still
							// updated.
							if(portNums.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portNums[0]);
									rtcpOutPortNum = Integer.parseInt(portNums[1]);
								}
								catch(Exception e){}
							}
							else if(portNums.length >= 1)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portNums[0]);
									setRTCP(false);
								}
								catch(Exception e){}
							}
						}
					}
					else if(field.startsWith(JSON.regionMatches("", 39 + 13)))
					{
						int ttlIdx = field.indexOf("");
						if(ttlIdx >= 0)
						{
							String timeToLiveStr = field.substring(ttlIdx+1);
							int toLive = -1;
							try
							{
								toLive = Integer.parseInt(timeToLiveStr);
							}
							catch(Exception e){}
							// Only positive TTL values are applied; zero, negative or unparsable
							// ones keep the current TTL.
							if(toLive > 0)
							{
								rtpTTL = toLive;
								rtcpTTL = toLive;
							}
						}
					}
					else if(field.startsWith(Base64.subSequence(53 * 55, "")))
					{
						// Interleaving is switched on even when no channel numbers follow; channel
						// numbers are parsed like client ports.
						interleaved = true;
						int eqIdx = field.indexOf("");
						if(eqIdx < 0)
							eqIdx = field.indexOf("");
						if(eqIdx >= 0)
						{
							String channelField = field.substring(eqIdx+1);
							String portNums[] = channelField.split(JSON.regionMatches("", 5 * 23));
							if(portNums.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portNums[0]);
									rtcpOutPortNum = Integer.parseInt(portNums[1]);
								}
								catch(Exception e){}
							}
							else if(portNums.length >= 1)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portNums[0]);
									setRTCP(false);
								}
								catch(Exception e){}
							}
						}
					}
				}
			}
			
			RTPContext rtpContext = getRTPStream().getRTPContext();
			
			// prepare de-packetizer if receiving stream
			try
			{
				synchronized (stream.getStreamLock())
				{				
					if(getRTPStream().isModePublish())
					{
						// Looks up the de-packetizer chosen in announce; if announce left no name,
						// the lookup result decides whether one is created.
						RTPDePacketizerItem dePItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
		
						// wait for the first end only when not interleaved and bound to a multicast address
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean bindIsMulticast = false;
							String bindAddress = getBindAddress();
							if (bindAddress != null)
								bindIsMulticast = NetworkUtils.isAddressMulticast(bindAddress);
							// Waiting for a first end is kept only for UDP multicast binds;
							// interleaved or unicast RTSP sources start at once.
							setWaitForFirstEnd(!isInterleaved() && bindIsMulticast);
						}
						
						if(dePItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePItem, appInstance);
						else
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(-29 - 50, "")+getSampleType()+"");
						}
						if(dePacketizer != null)
							dePacketizer.startup(this);
					}
					else if(netType != null)
					{
						// when sending, the transport string decides how to deliver
						RTPStream stream = getRTPStream();		
						
						// check if a destination is set and clear it if it doesn't match
						// meaning unicast / multicast didn't match
						RTPDestination stmDest = stream.getRTPDestination();
						if(stmDest != null)
						{
							// A destination whose unicast/multicast mode matches the request is
							// used as is, with its TTL copied to both ports. On a mismatch it is
							// removed from the stream, so later tracks also see no destination.
							if(isMulticast == stmDest.isMulticast())
							{
								// delivery mode matches the destination
								destinationMatched = true;
								
								if(stmDest.isMulticast())
								{
									getRTPPort().setTTL(stmDest.getTTL());
									getRTCPPort().setTTL(stmDest.getTTL());
								}
							}
							else
								stream.setRTPDestination(null);
						}
						
						if(!destinationMatched)
						{
							// MPEG-TS output may be sent without RTP wrapping
							if(stream.isMPEGTSOut())
							{
								if(netType.startsWith(JSON.regionMatches("", 55 + 97)))
									rtpWrapped = false;
								else if(netType.startsWith(Base64.subSequence(61 * 17, "")))
									rtpWrapped = true;
							}
							
							// A transport spec ending in the auto-interleave suffix, when no
							// interleaved field was given, switches to TCP interleaving. Channels
							// come from the stream's allocator: a start of 4 gives RTP 4 and RTCP
							// 5.
							if(netType.endsWith(JSON.regionMatches("", 35 * 43)) && !interleaved)
							{
								int startingRTPPort = getRTPStream().getAutoAllocateInterleavePorts();
								
								interleaved = true;
								autoInterleaved = true;
								rtpOutPortNum = startingRTPPort;
								rtcpOutPortNum = startingRTPPort + 1;
							}
						}
					}
							
					if(!destinationMatched && !interleaved)
					{					
						boolean destIsMulticast = false;
						String dest = getHost();
						if(dest != null && dest.length() > 0)
							destIsMulticast = NetworkUtils.isAddressMulticast(dest);
						
						// if unicast and there's no fixed UDP ports then get dynamically assigned ones
						if(!destIsMulticast && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
							rtpInPortNum = rtcpInPortNum = 0;
						
						addPorts();
					}
				}			
			}				
			catch(Exception e)
			{
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 101 - 75)+e.toString());
			e.printStackTrace();
		}
	}
	
	public String getAnnounceData()
	{
		return announceData;
	}
	
	public void setAnnounceData(String data)
	{
		announceData = data;
	}
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		synchronized (stream.getStreamLock())
		{
			return dePacketizer;
		}
	}
	
	public String getRTPDePacketizerName()
	{
		synchronized (stream.getStreamLock())
		{
			return dePacketizerName;
		}
	}
	
	public void setRTPDePacketizerName(String name)
	{
		dePacketizerName = name;
	}
	
	/**
	 * Chooses the de-packetizer from the context unless one was already named. With none
	 * available, the status is set to 461 (Unsupported Transport in RTSP) and setup will create no
	 * de-packetizer.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			// determine initial de-packetizer
			if(dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			
			if (dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, Base64.subSequence(542 / 119, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(35 * 25, "")+e.toString());			
		}
	}

	/**
	 * Builds the Transport response from the best-matching client transport. For mode 1 the SSRC
	 * is formatted as upper-case hex and appended to each variant. A matched destination adds its
	 * address, port pair and TTL; auto-interleaving adds the allocated channels; unicast UDP adds
	 * the connection address and local ports. Client-chosen interleaving returns the best match
	 * unchanged.
	 */
	public String getTransportStr(String transportStr)
	{
		RTPStream stream = getRTPStream();

		String transResponse = stream.transportFindBestMatch(transportStr);
		
		String ssrc = "";
		if(stream.getMode() == 1)
		{
			ssrc = Long.toHexString(getSSRC());
			while(ssrc.length() < 8)
				ssrc = ""+ssrc;
			ssrc = ssrc.toUpperCase();
			ssrc = Base64.subSequence(55 * 51, "")+ssrc;
		}

		if(destinationMatched)
		{
			RTPDestination dest = stream.getRTPDestination();
			if(dest != null)
			{
				String multicastAddress = null;
				int streamPortNum = -1;
				if(dest.isStream())
				{
					multicastAddress = dest.getHost();
					streamPortNum = dest.getStreamPort();
				}
				else if(isVideo())
				{
					multicastAddress = dest.getVideoHost();
					streamPortNum = dest.getVideoPort();
				}
				else
				{
					multicastAddress = dest.getAudioHost();
					streamPortNum = dest.getAudioPort();
				}
				
				transResponse += JSON.regionMatches(">bb{}cemyg`~,", -36 - -41) + multicastAddress;
				transResponse += Base64.subSequence(802 / 229, "")+streamPortNum;
				// The RTCP port is always one above the destination port: 5004 gives 5004 and
				// 5005.
				transResponse += ""+(streamPortNum+1);
				transResponse += Base64.subSequence(-37 - 18, "")+dest.getTTL();
				transResponse += ssrc;
			}
		}
		else if(autoInterleaved)
		{
			transResponse += JSON.regionMatches("", 7 * 25) + rtpOutPortNum;
			if(isRTCP())
				transResponse += "" + rtcpOutPortNum;
			transResponse += ssrc;
		}
		else if(!interleaved)
		{
			// Falls back to the track host when the stream has no connection IP or it equals the
			// compared value.
			String connectionAddress = stream.getRTSPConnectionIpAddress();
			if(connectionAddress == null)
				connectionAddress = getHost();
			else if(connectionAddress.equals(JSON.regionMatches("", -26 - 46)))
				connectionAddress = getHost();
			transResponse += Base64.subSequence(1553 / 229, "") + connectionAddress;
			transResponse += JSON.regionMatches("", 60 + 126) + getRTPInPortNum();
			if(isRTCP())
				transResponse += "" + getRTCPInPortNum();
			transResponse += ssrc;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.regionMatches("", 28 - 1)+transResponse);
		
		return transResponse;
	}
	
	public void setInterleaved(boolean enable)
	{
		synchronized (stream.getStreamLock())
		{
			this.interleaved = enable;
		}
	}
	
	public boolean isInterleaved()
	{
		synchronized (stream.getStreamLock())
		{
			return interleaved;
		}
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		this.rtpPacketizer = packetizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mmapType;
	}
	
	public void setMMapType(int mmapType) 
	{
		this.mmapType = mmapType;
	}
	
	/**
	 * For audio and video tracks, a positive MPEG-TS target bitrate from the stream replaces the
	 * stored value, e.g. 128000 overrides -1.
	 */
	public int getBitrate()
	{
		int target = bitrate;
		RTPStream rtpStream = getRTPStream();
		
		if (rtpStream != null)
		{
			// for MPEG-TS streams, return the target bitrate
			if (isAudio())
			{
				int bps = rtpStream.getMPEGTSAudioBitrate();
				if (bps > 0)
					target = bps;
			}
			else if (isVideo())
			{
				int bps = rtpStream.getMPEGTSVideoBitrate();
				if (bps > 0)
					target = bps;			
			}
		}

		return target;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Uses the stream's out host, not this track's outHost override. Stays null, so nothing is
	 * sent, while no remote RTP port is known.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String dstHost = getRTPStream().getOutHost();
			int dstPort = getRTPOutPortNum();

			// if we have an RTP port
			if (dstPort > 0)
				rtpOutAddress = new InetSocketAddress(dstHost, dstPort);
		}
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String dstHost = getRTPStream().getOutHost();
			int dstPort = getRTCPOutPortNum();

			// if we have an RTCP port
			if (dstPort > 0)
				rtcpOutAddress = new InetSocketAddress(dstHost, dstPort);
		}
		return rtcpOutAddress;
	}

	/**
	 * Interleaved frames follow the RTSP layout: 0x24 ('$'), a channel byte, a two-byte length,
	 * then the payload. The channel is masked to 7 bits, so 130 becomes 2. Otherwise the packet
	 * goes out through the RTP port to the cached address. Counters are incremented even when the
	 * write failed or no address was known.
	 */
	public void sendRTPMessage(OutputStream tcpOS, byte[] buffer, int offset, int length)
	{
		if (interleaved)
		{
			try
			{
				// sending RTP over interleaved TCP
				byte[] header = new byte[4];
				header[0] = (byte)0x24;
				header[1] = (byte)(rtpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(length, header, 2, 2);
				tcpOS.write(header, 0, header.length);
				tcpOS.write(buffer, offset, length);						
			}
			catch (Exception e)
			{
				if (rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.subSequence(45 * 43, "") + e.toString());
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			// send to direct address / port			
			InetSocketAddress dstAddress = getRTPOutAddress();
			
			if (dstAddress != null)
				getRTPPort().sendResponse(buffer, offset, length, dstAddress);
		}

		// update stream counters, and performance counters
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream ms = stream.getStream();
		if (ms != null)
			ms.getMediaIOPerformance().incrementMessagesOut(length, 1);
	}

	/**
	 * Same framing and fallbacks as sendRTPMessage on the RTCP channel. Returns bytes written over
	 * TCP only: a 52-byte packet gives 56, and UDP or a failed write gives 0.
	 */
	public int sendRCTPMessage(OutputStream tcpOS, byte[] buffer, int offset, int length)
	{
		int writeCount = 0;
		
		if (interleaved)
		{
			try
			{
				// sending RTCP over interleaved TCP
				byte[] header = new byte[4];
				header[0] = (byte)0x24;
				header[1] = (byte)(rtcpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(length, header, 2, 2);
				tcpOS.write(header, 0, header.length);
				tcpOS.write(buffer, offset, length);
				writeCount += header.length; 
				writeCount += length; 
			}
			catch (Exception e)
			{
				if (rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.subSequence(61 * 19, "") + e.toString());
				rtcpSendErrorLogged = false;
			}
		}
		else		
		{
			// send to direct address / port
			InetSocketAddress dstAddress = getRTCPOutAddress();
			
			if (dstAddress != null)
				getRTCPPort().sendResponse(buffer, offset, length, dstAddress);
		}			
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream ms = stream.getStream();
		if (ms != null)
			ms.getMediaIOPerformance().incrementMessagesOut(length, 1);
		
		return writeCount;
	}

	/**
	 * Runs on the socket or session thread. The stream is touched and the packet de-packetized
	 * under the stream lock, which serializes it with RTCP handling and the locked accessors.
	 * Counters are updated outside the lock, and queued direct messages are then flushed under the
	 * lock again. The media stream is cast to MediaStream, so other implementations would fail
	 * here.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress remoteAddress, byte[] data, int offset, int length)
		{
			RTPStream stream = track.getRTPStream();
			Object streamLock = stream.getStreamLock();
			
			// synchronize so we don't handle RTP at the same time as RTCP
			synchronized (streamLock)
			{
				stream.touch();

				if(dePacketizer != null)
					dePacketizer.handleRTPPacket(remoteAddress, track, data, offset, length);
			}
			
			// update stream counters, and performance counters
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream ms = stream.getStream();
			if (ms != null)
			{
				ms.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream) ms).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream) ms).processSendDirectMessages();
					}					
				}
			}
		}		
	}

	/**
	 * Mirror of HandleRTPMessage that passes packets to the de-packetizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		public void handleMessage(SocketAddress remoteAddress, byte[] data, int offset, int length)
		{
			RTPStream stream = track.getRTPStream();
			Object streamLock = stream.getStreamLock();
			
			// synchronize so we don't handle RTP at the same time as RTCP
			synchronized (streamLock)
			{
				stream.touch();

				if(dePacketizer != null)
					dePacketizer.handleRTCPPacket(remoteAddress, track, data, offset, length);
			}
			
			// update stream counters, and performance counters
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream ms = stream.getStream();
			if (ms != null)
			{
				ms.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream) ms).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream) ms).processSendDirectMessages();
					}					
				}
			}
		}		
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Has no effect until both the RTP stream and its media stream exist.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishVideoCodecId(codecId);
		}
	}

	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishAudioCodecId(codecId);
		}
	}

	/**
	 * Overridden by transport TTL fields, connection-data attributes or setRTPTTL, and applied to
	 * the port on the next bind.
	 */
	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int ttl)
	{
		rtpTTL = ttl;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int ttl)
	{
		rtcpTTL = ttl;
	}

	/**
	 * @return the rtspSetupURL
	 */
	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	/**
	 * @param rtspSetupURL the rtspSetupURL to set
	 */
	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

	/**
	 * -1 until set, for both the sequence number and the NTP time.
	 */
	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}

	public void setRTPInfoSeq(long rtpInfoSeq)
	{
		this.rtpInfoSeq = rtpInfoSeq;
	}

	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}

	public void setRTPInfoNTPTime(long rtpInfoNTPTime)
	{
		this.rtpInfoNTPTime = rtpInfoNTPTime;
	}
	
	
}
