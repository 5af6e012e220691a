/*
 * Acts as an RTSP client that fetches a stream's session description from a remote server and
 * keeps that session alive for a media caster. doConnect opens the socket, onOpen sends the first
 * request, and every reply is matched to its request by CSeq in pendingRequests. Each handled
 * reply triggers the next step: authentication retry, description fetch, one setup request per
 * track, and finally buildSessionDescription, which stores the rewritten description in sdpData.
 * sessionStart then starts playback and, in interleaved mode, maps channel numbers to track
 * handlers so decodeMessageInterleaved can route media frames. doIdle sends keep-alive requests
 * until close releases UDP ports and shuts the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker 
{
	/**
	 * Initial capacity of pendingBytes; a first chunk larger than this sizes the buffer to fit
	 * that chunk instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	
	private IApplicationInstance appInstance = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
	private RTPSessionDescriptionDataProviderBasic provider = null;
	private IoSession ioSession = null;
	
	/**
	 * Holds received bytes that have not yet formed a complete response; parsing reads from
	 * bufferStart up to bufferEnd. The array is dropped once everything in it has been consumed.
	 */
	private byte [] pendingBytes = null;
	private int bufferEnd=0, bufferStart=0;	
	/**
	 * Sequence number for the next outgoing request. Each sender stores the request under this
	 * value in pendingRequests before incrementing it, so replies can be matched back to it.
	 */
	private int cseq=1;
	private String sessionId = null;
	private int sessionTimeout = 0;
	/**
	 * Keeps the URL exactly as passed to doConnect, while requestUrl may have its user info
	 * removed.
	 */
	private String originalUrl = null;
	private String requestUrl = null;
	private String userInfo = null;
	private boolean removeUserInfo = true;
	private String sdpData = null;
	private String bodyText = null;
	/**
	 * Stays at -1 until buildSessionDescription sets it, and doIdle sends no pings while it is not
	 * positive.
	 */
	private long lastActivityTime = -1;
	private int pingIntervalMs = 30000;

	/**
	 * Index into trackIds of the next track to set up; it advances once per setup request sent.
	 */
	private int nextTrackIndex = 0;
	/**
	 * Outstanding requests keyed by CSeq. The sorted order lets handleResponse discard every older
	 * consecutive entry once a later reply arrives.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Accepted track ids in description order, which is also the order in which setup requests are
	 * sent.
	 */
	private List<String> trackIds = new ArrayList<String>();
	/**
	 * Tracks by id, including one base entry that collects the session-level lines seen before the
	 * first media section.
	 */
	private Map<String, RTSPTrack> tracksById = new HashMap<String, RTSPTrack>();
	private int validationFrequency = 15000;
	private boolean filterUnknownTracks = false;
	private String bindIpAddress = null;
	private int blockSize = 0;
	/**
	 * First port of each UDP pair taken from the RTP context; close releases them all.
	 */
	private List<Integer> udpPortPairs = new ArrayList<Integer>();
	public static final String[] RTSP_COMMANDS = {JSON.regionMatches("", 79 + 52),
			JSON.regionMatches("", 13 * 13),
			JSON.regionMatches("", 41 * 27),
			Base64.subSequence(31 * 29, ""), JSON.regionMatches("", 17 * 47),
			JSON.regionMatches("", 100 + 105),
			JSON.regionMatches("", 77 + 76), JSON.regionMatches("", 5 * 37),
			Base64.subSequence(79 + 53, ""), Base64.subSequence(31 - 36, ""),
			Base64.subSequence(555 / 152, "")};
	/**
	 * Filled by the constructor with the lowercased entries of RTSP_COMMANDS.
	 */
	private Set<String> commandNames = new HashSet<String>();	
	/**
	 * Value 1 selects interleaved delivery over the control connection; value 2 is the other mode.
	 * The constructor and applySettings can both change it.
	 */
	private int transportMode = 2;
	private boolean useContentBase = true;
	private boolean urlDecodeAuth = true;
	private boolean authUseFullUri = false;
	private boolean debugEnabled = false;
	/**
	 * Maps each setup target URL to its track id, so a URL reported in the playback reply can be
	 * traced back to its track.
	 */
	private Map<String, String> trackIdByUrl = new HashMap<String, String>();
	
	/**
	 * Shared counter for the nonce count. Both the first digest answer and every later
	 * AuthInfo.getResponse call advance it.
	 */
	private int authNonceCounter = 1;
	private boolean resendAuthHeader = true;

	// credentials kept to re-authorize later requests
	class AuthInfo
	{
		String method = null,uri = null,user = null,password = null,realm = null,nonce = null,opaque = null,nc = null,cnonce = null,basicAuth = null;
		/**
		 * Builds the authorization value for a later request. With basic credentials it returns
		 * the stored value unchanged. Otherwise it rebuilds the digest for this command and target
		 * and advances authNonceCounter each time. If the target cannot be parsed as a URI, the
		 * uri left from the previous call is reused.
		 */
		public String getResponse(String command, String target)
		{
			String auth = "";
			
			if (basicAuth != null)
				auth = basicAuth;
			else
			{
				try
				{
					URI tempUri = new URI(target);
					// Rebuilds the URI without its user-info part, so credentials never enter the
					// full-URI form that is hashed.
					URI tempUri2 = new URI(tempUri.getScheme(), null, tempUri.getHost(), tempUri.getPort(), tempUri.getPath(), tempUri.getQuery(), tempUri.getFragment());

					if (authUseFullUri)
						uri = tempUri2.toString();
					else
						uri = tempUri.getPath();
				}
				catch (Exception e2) {}

				nc = authNonceCounter + "";
				while (nc.length() < 8)
					nc = ""+nc;
				authNonceCounter++;

				method = command;
				String response = MD5DigestUtils.generateAuth(method,uri,user,password,realm,nonce,opaque,nc,cnonce);
				auth += Base64.subSequence(1646 / 248, "")+user+"";
				auth += Base64.subSequence(1056 / 155, "")+realm+"";
				auth += JSON.regionMatches("", -44 - -22)+nonce+"";
				auth += Base64.subSequence(13 * 53, "")+uri+"";
				// The nc and cnonce fields are added only when the challenge carried opaque,
				// matching the case where handleRequestResponse generated them.
				if (opaque != null)
				{
					auth += Base64.subSequence(284 / 42, "")+opaque+"";
					auth += JSON.regionMatches("", 117 - 22)+nc;
					auth += JSON.regionMatches("", 52 - -37)+cnonce+"";
				}
				auth += JSON.regionMatches("", 7 * 25)+response+"";
				auth = JSON.regionMatches("", -64 - -26)+auth;
			}
			return auth;
		}
	}
	
	/**
	 * Set only after a 401 challenge, and only when resendAuthHeader is on. While it is non-null,
	 * every later request carries an authorization header. onOpen clears it.
	 */
	private AuthInfo authInfo = null;
	/**
	 * Counts tracks set up in interleaved mode; track n is given channels 2n and 2n+1.
	 */
	private int interleaveChannelCounter = 0;
	private String contentBaseUrl = null;
	private RTPSession rtpSession = null;
	/**
	 * Maps an interleaved channel number to the handler for that channel. sessionStart fills it
	 * and close clears it.
	 */
	private Map<Integer, TrackHolder> trackHoldersByPort = new HashMap<Integer, TrackHolder>();
	/**
	 * Tail of the previous buffer that did not hold a complete frame or response; it is prepended
	 * to the next buffer.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Media payloads collected while the worker lock is held. onMessage hands them to their
	 * handlers after releasing the lock.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	/**
	 * One payload slice waiting to be delivered: the shared array, the offset and length of the
	 * payload, and the handler that receives it.
	 */
	class PenndingInterleaveMessage
	{
		byte [] buffer = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler messageHandler = null;
	}
	
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	private MediaCaster mediaCaster = null;
	private boolean streamVideoTrack = true;
	private boolean streamAudioTrack = true;
	
	// incoming buffers are queued so that only one thread decodes at a time
	private boolean decoding = false;
	/**
	 * Guards pendingBuffers and decoding only. It is separate from the worker's own lock, so a
	 * thread receiving data can queue a buffer without waiting for a decode in progress.
	 */
	private Object queueLock = new Object();
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>(); 

	/**
	 * Routes frames from one interleaved channel to a handler. active is true until the first
	 * frame arrives on that channel, so the arrival is logged only once.
	 */
	class TrackHolder 
	{
		boolean active = true;
		IRTPMessageHandler handler = null;
		public TrackHolder(IRTPMessageHandler handler) 
		{
			this.handler = handler;
		}
	}
	
	/**
	 * One media section of the description: its raw lines, its track id, and the transport header
	 * the server returned for it. The transport details are parsed lazily from that header by the
	 * getters.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		/**
		 * Set after the first parse attempt, even if that attempt threw, so a bad header is parsed
		 * only once.
		 */
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int transportType = 0;
		private String url = null;
		
		/**
		 * Splits the stored transport header into parameters and fills the fields from them. The
		 * first parameter sets transportType; when it matches both tested strings, the second
		 * match wins and leaves 1. The remaining parameters set the multicast flag, the SSRC
		 * (decoded from hex into a long), the destination, the mode, and the port pairs. If
		 * transport is null, the fields keep the values copied earlier from the description.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] transportParts = transport.split(Base64.subSequence(25 * 45, ""));
					if (transportParts.length > 0)
					{
						String part0 = transportParts[0].trim();
						if (part0.indexOf(JSON.regionMatches("", -13 - 24)) >= 0)
							transportType = 2;
						if (part0.indexOf(JSON.regionMatches("", -17 - 22)) >= 0)
							transportType = 1;
					}
					for(int i=0; i<transportParts.length; i++)
					{
						String param = transportParts[i].trim();
						if (param.equalsIgnoreCase(JSON.regionMatches("", -37 - 8)))
							multicast = true;
						else if (param.startsWith(Base64.subSequence(41 * 19, "")))
						{
							int pos = param.indexOf("");
							if (pos < 0)
								pos = param.indexOf("");
							if (pos >= 0)
							{
								ssrcStr = param.substring(pos+1);
								byte [] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if (param.startsWith(JSON.regionMatches("", 897 / 243)))
						{
							int pos = param.indexOf("");
							if (pos < 0)
								pos = param.indexOf("");
							if (pos >= 0)
								destination = param.substring(pos+1);
						}
						else if (param.startsWith(JSON.regionMatches("", 57 + 119)))
						{
							int pos = param.indexOf("");
							if (pos < 0)
								pos = param.indexOf("");
							if (pos >= 0)
								mode = param.substring(pos+1);						
						}
						else if (param.startsWith(Base64.subSequence(71 - 12, "")))
						{
							int pos = param.indexOf("");
							if (pos < 0)
								pos = param.indexOf("");
							if (pos >= 0)
							{
								String ports = param.substring(pos+1);
								int pos2 = ports.indexOf("");
								if (pos2 >= 0)
								{
									String port = ports.substring(0,pos2);
									String cport = ports.substring(pos2+1);
									
									try
									{
										clientPort = Integer.parseInt(port);
										clientCPort = Integer.parseInt(cport);
									}
									catch (Exception ignore) {}
								}
							}						
						}
						else if (param.startsWith(JSON.regionMatches("", 5 * 25)))
						{
							// For this parameter a transportType of 2 only logs a warning, and the
							// port fields keep their earlier values.
							if (transportType == 2)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.subSequence(-42 - 13, "")+transport);
							else
							{
								int pos = param.indexOf("");
								if (pos < 0)
									pos = param.indexOf("");
								if (pos >= 0)
								{
									String ports = param.substring(pos+1);
									int pos2 = ports.indexOf("");
									if (pos2 >= 0)
									{
										String port = ports.substring(0,pos2);
										String cport = ports.substring(pos2+1);
										
										try
										{
											clientPort = Integer.parseInt(port);
											clientCPort = Integer.parseInt(cport);
										}
										catch (Exception ignore) {}
									}
								}						
							}
						}
					}									
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(24 - -35, "")+e.toString());
			}	
			
			parsed = true;
		}
				
		/**
		 * Does not trigger parsing, so it returns null until another getter has run
		 * parseTransport.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
				
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
				
			return clientPort;
		}
	
		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
				
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
				
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
				
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			
			return multicast;
		}
	
		/**
		 * Returns only the TTL taken from the description; parseTransport never changes it.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}
	
	
	/**
	 * Settings from the application's media-caster properties are applied first, then the
	 * transport mode from an RTPMediaCaster, then the boolean property that forces mode 1 when
	 * true and mode 2 when false. The explicit settings context is applied last, so its values are
	 * applied after all of these.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext settings)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		
		mediaCaster = provider.getMediaCaster();
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		WMSProperties mediaCasterProperties = appInstance.getMediaCasterProperties();
		if (mediaCasterProperties != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext mediaCasterSettings = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			mediaCasterSettings.loadSettings(mediaCasterProperties);		
			applySettings(mediaCasterSettings);
			
			if (mediaCaster instanceof RTPMediaCaster)
				transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			
			if (mediaCasterProperties.containsKey(JSON.regionMatches("", 33 * 41)))
			{
				if (mediaCasterProperties.getPropertyBoolean(JSON.regionMatches("", 29 * 55), false))
					transportMode = 1;
				else
					transportMode = 2;
			}
		}

		applySettings(settings);
		
		// Debug logging is turned on if the class logger is at debug level, even when the settings
		// turned it off.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugEnabled = true;
		
		for(int i=0; i<RTSP_COMMANDS.length; i++)
			commandNames.add(RTSP_COMMANDS[i].toLowerCase());
	}
	
	/**
	 * Copies each tunable from the context, passing the field's current value to each getter. A
	 * null context leaves every field as it is.
	 */
	private final void applySettings(RTPSessionDescriptionDataProviderBasicRTSPContext ctx)
	{
		if (ctx == null)
			return;
		
		transportMode = ctx.rtpRequestTransportMode.get(transportMode);
		validationFrequency = ctx.rtspValidationFrequency.get(validationFrequency);
		bindIpAddress = ctx.rtspBindIpAddress.get(bindIpAddress);
		blockSize = ctx.rtspBlockSize.get(blockSize);
		useContentBase = ctx.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = ctx.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debugEnabled = ctx.debugRTSPSession.get(debugEnabled);
		urlDecodeAuth = ctx.rtspURLDecodeAuthentication.get(urlDecodeAuth);
		removeUserInfo = ctx.rtspRemoveUserInfo.get(removeUserInfo);
		authUseFullUri = ctx.rtspAuthenticationUseFullURI.get(authUseFullUri);
		resendAuthHeader = ctx.rtspResendAuthenticationHeader.get(resendAuthHeader);
		
		streamVideoTrack = ctx.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = ctx.rtspStreamAudioTrack.get(streamAudioTrack);
		defaultAudioRtpMap = ctx.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = ctx.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
	}
	
	/**
	 * Writes at debug level when that level is enabled, and otherwise at info level, so these
	 * messages are always emitted.
	 */
	public void logDebug(String txt)
	{ 
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(txt);
		else
			logger.info(txt);
	}
	public void logDebug(WMSLogger logger, String txt)
	{
		if (logger.isDebugEnabled())
			logger.debug(txt);
		else
			logger.info(txt);
	}

	/**
	 * Sends a keep-alive request on requestUrl, with the session id and authorization when they
	 * are known. It registers the request in pendingRequests like every other request, so its
	 * reply is matched by CSeq. Any failure, such as a null ioSession, is logged rather than
	 * thrown.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(Base64.subSequence(39 * 19, ""));
			request.setTarget(requestUrl);
			request.setCSeq(cseq);
			if (authInfo != null)
				request.addHeader(JSON.regionMatches("", -61 - -45), authInfo.getResponse(request.getCommand(), request.getTarget()));
			if (sessionId != null)
				request.addHeader(JSON.regionMatches("", 61 + 122), sessionId);
			pendingRequests.put(new Integer(cseq), request);
			cseq += 1;
			
			provider.rtspMessageHook(request);
			byte [] msgBuffer = request.getMessage();
			if (debugEnabled)
				logDebug(JSON.regionMatches("", 118 - 84)+request.getCommand());
			
			ioSession.write(ByteBuffer.wrap(msgBuffer));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", -18 - 17)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs when the connection is established. It clears any old credentials and sends the first
	 * request, marked with setInitialReq so its reply leads on to the description request. The
	 * session is registered with the singleton outside the lock, even if sending failed.
	 */
	public void onOpen(IoSession ioSession)
	{
		try
		{
			synchronized(this)
			{
				authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(Base64.subSequence(1 + 115, ""));
				request.setTarget(requestUrl);
				request.setCSeq(cseq);
				request.setInitialReq(true);
				pendingRequests.put(new Integer(cseq), request);
				cseq += 1;
				
				provider.rtspMessageHook(request);
				byte [] msgBuffer = request.getMessage();
				if (debugEnabled)
					logDebug(Base64.subSequence(91 + 32, "")+request.getCommand()+""+requestUrl+"\n"+request.toString());
	
				ioSession.write(ByteBuffer.wrap(msgBuffer));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", -15 - -28)+e.toString());
			e.printStackTrace();
		}
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(requestUrl, ioSession);
	}
	
	/**
	 * Clearing ioSession makes doIdle, close and sessionStart skip all network writes from now on.
	 */
	public void onClose(IoSession ioSession)
	{
		synchronized(this)
		{
			this.ioSession = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.subSequence(51 * 39, ""));

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(requestUrl, ioSession);
	}

	
	/**
	 * Only one thread decodes at a time. A caller that finds decoding in progress just queues its
	 * buffer and returns, and the thread already decoding drains the queue in arrival order.
	 * decoding is cleared only when the queue is seen empty under queueLock, so no buffer is left
	 * waiting.
	 */
	public void onMessage(IoSession ioSession, ByteBuffer inByteBuffer)
	{
		ByteBuffer byteBuffer = null;
		
		synchronized(queueLock)
		{
			pendingBuffers.add(inByteBuffer);
			
			if (!decoding)
			{
				byteBuffer = pendingBuffers.remove(0);
				decoding = true;
			}
		}
		if (byteBuffer == null)
			return;
		
		while(true)
		{
			if (transportMode == 1)
			{
				synchronized(this)
				{
					decodeMessageInterleaved(ioSession, byteBuffer);
				}

				// Payloads queued during the decode are handed to their handlers after the worker
				// lock is released, so the handlers run without holding it. They are delivered
				// before the next buffer is taken from the queue.
				Iterator<PenndingInterleaveMessage> iter = pendingInterleaved.iterator();
				while(iter.hasNext())
				{
					PenndingInterleaveMessage msg = iter.next();
					msg.messageHandler.handleMessage(null, msg.buffer, msg.offset, msg.length);
				}
				pendingInterleaved.clear();
			}
			else
			{
				synchronized(this)
				{
					decodeMessage(ioSession, byteBuffer);
				}
			}

			synchronized(queueLock)
			{
				if (pendingBuffers.size() <=0)
				{
					decoding = false;
					break;
				}
				else
				{
					byteBuffer = pendingBuffers.remove(0);
				}
			}
		}
	}
	
	/**
	 * Splits a buffer that mixes binary media frames with text responses. A frame starts with byte
	 * 0x24, then a channel byte, then a big-endian 16-bit payload length. Anything else is parsed
	 * as a response whose total size comes from quickParseHeader. A frame or response cut off at
	 * the end of the buffer is saved in leftover and completed when the next buffer arrives.
	 */
	public void decodeMessageInterleaved(IoSession ioSession, ByteBuffer byteBuffer1)
	{
		byte [] msg = byteBuffer1.array();
		int msgLength = byteBuffer1.limit();

		int msgOff = 0;
		
		// Joins the saved tail with the new bytes in a fresh array, so offsets restart at zero for
		// the combined data.
		if (leftover != null)
		{
			RtmpLeftover tempLeftover = leftover;
			leftover = null;
			byte [] tempBuffer = new byte[msgLength+tempLeftover.len];

			System.arraycopy(tempLeftover.buffer, tempLeftover.offset, tempBuffer, 0, tempLeftover.len);					
			System.arraycopy(msg, 0, tempBuffer, tempLeftover.len, msgLength);
			
			msg = tempBuffer;
			msgLength = msg.length;
		}
		
		do
		{
			if (msg[msgOff] == 0x24)
			{
				if (msgLength - msgOff < 4)
					break;
				
				// Example: header bytes 24 01 01 2C give channel 1 and a payload length of 0x012C
				// = 300, so the frame needs 304 bytes in total.
				int dataSize = ((msg[msgOff+2]&0xff)<<8) + (msg[msgOff+3]&0xff);
				if (msgLength - msgOff < dataSize + 4)
					break;
				
				int port = msg[msgOff+1]&0xff;
				
				// Frames on a channel with no registered handler are skipped; msgOff still moves
				// past them.
				TrackHolder trackHolder = trackHoldersByPort.get(new Integer(port));
				if (trackHolder != null)
				{
					PenndingInterleaveMessage penndingInterleaveMessage = new PenndingInterleaveMessage();
					// The queued message points into msg rather than copying the payload; it is
					// delivered before the next buffer is decoded.
					penndingInterleaveMessage.buffer = msg;
					penndingInterleaveMessage.offset = msgOff+4;
					penndingInterleaveMessage.length = dataSize;
					penndingInterleaveMessage.messageHandler = trackHolder.handler;
					pendingInterleaved.add(penndingInterleaveMessage);
					
					if (trackHolder.active)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.subSequence(69 - 47, "")+port);
						trackHolder.active = false;
					}
				}
				
				msgOff += dataSize + 4;
			}
			else
			{
				int[] offsets = RTSPRequestMessage.quickParseHeader(msg, msgOff, msgLength-msgOff);
				// A null result or a response longer than the bytes left means it is incomplete.
				// The loop stops and the rest becomes leftover.
				if (offsets == null || msgLength - msgOff < offsets[0] + offsets[1]) 
					break;
				
				parseResponses(ioSession, msg, msgOff, offsets[0] + offsets[1]);
				msgOff += offsets[0] + offsets[1];				
			}
		} while(msgOff < msgLength);
		
		if (msgOff < msgLength)
		{
			byte [] leftoverData = new byte[msgLength-msgOff];
			System.arraycopy(msg, msgOff, leftoverData, 0, msgLength-msgOff);
			RtmpLeftover newLeftover = new RtmpLeftover();
			newLeftover.buffer = leftoverData;		
			newLeftover.offset = 0;
			newLeftover.len = leftoverData.length;
			leftover = newLeftover;
		}
	}
	
	
	/**
	 * Buffers text responses across reads. New bytes are appended at bufferEnd, and the array
	 * grows when needed. parseResponses reports how many bytes formed complete responses,
	 * bufferStart moves past them, and an unparsed tail stays for the next call.
	 */
	public synchronized void decodeMessage(IoSession ioSession, ByteBuffer byteBuffer1)
	{
		try
		{
			if (byteBuffer1 == null)
				return;
			
			int newBytes = byteBuffer1.remaining();
			
			if (pendingBytes == null)
			{
				bufferStart = 0;
				bufferEnd = 0;
				pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, newBytes)];
			}
			
			// Growing copies from index 0, so bufferStart keeps its meaning. Example: 1500 bytes
			// in the 2048-byte array plus 1000 new ones needs 2500, so a 2500-byte array replaces
			// it.
			if (bufferEnd+newBytes > pendingBytes.length)
			{
				byte[] newBuf = new byte[bufferEnd+newBytes];
				System.arraycopy(pendingBytes, 0, newBuf, 0, bufferEnd);
				pendingBytes = newBuf;
			}
			
			byteBuffer1.get(pendingBytes, bufferEnd, newBytes);
			bufferEnd += newBytes;
		
			// parse the packets
			int length = bufferEnd - bufferStart;
			length = parseResponses(ioSession, pendingBytes, bufferStart, length);
			bufferStart += length;
			
			// check for buffer empty
			if (bufferStart == bufferEnd)
			{
				bufferStart = 0;
				bufferEnd = 0;
				pendingBytes = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(3 - -36, "")+e.toString());
		}
	}
	
	/**
	 * Parses as many complete responses as the range holds and then handles them in order. It
	 * returns the bytes consumed, which covers only whole responses, so a partial one is parsed
	 * again once more data arrives. If parsing throws partway, the responses already parsed are
	 * still handled.
	 */
	private final int parseResponses(IoSession ioSession, byte [] msg, int msgOff, int msgLen)
	{
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> requests = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		int totalLength = 0;

		try
		{
			while(true)
			{
				int length = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(msg, msgOff, msgLen);	
				// A length of zero means the header is not complete yet; a length beyond the bytes
				// available means the body is not complete yet.
				if (length == 0 || length > msgLen)
					break;
			
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				response.setLoggingContext((contentBaseUrl==null)?JSON.regionMatches("", 1494 / 247):contentBaseUrl);
				response.parseMessage(msg, msgOff, length);
				requests.add(response);
				
				msgOff += length;
				msgLen -= length;
				totalLength += length;
				
				if (msgLen == 0)
					break;
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 21 * 37)+e.toString());
		}
		
		try
		{
			// process the parsed responses
			Iterator<RTPSessionDescriptionDataProviderBasicRTSPResponse> iter = requests.iterator();
			while(iter.hasNext())
			{
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = iter.next();
				handleResponse(ioSession, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(61 + 3, "")+e.toString());
		}
				
		return totalLength;
	}

	/**
	 * Responses with a negative CSeq are logged and dropped. A message whose first token matches
	 * the tested string is answered directly, with a reply that reuses its CSeq, and is not looked
	 * up in pendingRequests. Any other response is matched by CSeq to the request that caused it.
	 */
	private final void handleResponse(IoSession ioSession, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int RCSeq = response.getCSeq();
			if (RCSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(7 + 118, ""));
				return;
			}
			
			String responseCommand = response.getProtocol();
			
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);

			if (debugEnabled)
				logDebug(logger, JSON.regionMatches("", 1233 / 188)+response.toString());
			
			if (responseCommand .equalsIgnoreCase(Base64.subSequence(-61 - 25, "")))
			{
				// The first session id seen is kept for the rest of the connection; later ones are
				// ignored.
				if (sessionId == null)
				{
					String session = response.getSessionId();
					if (session != null)
					{
						sessionId = session;
						sessionTimeout = response.getSessionTimeout();
					}
				}
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(response.getResponse());
				request.setTarget(JSON.regionMatches("", 15 - -13));
				request.setProtocol(Base64.subSequence(5 - -58, ""));
				if (sessionId != null)
					request.addHeader(JSON.regionMatches("", -11 - -57), sessionId);
				if (authInfo != null)
					request.addHeader(JSON.regionMatches("", 100 - 94), authInfo.getResponse(request.getCommand(), request.getTarget()));
				request.setCSeq(response.getCSeq());
				
				provider.rtspMessageHook(request);
				
				
				if (debugEnabled)
					logDebug(logger, JSON.regionMatches("", 529 / 83)+request.getCommand()+" "+request.getTarget()+" "+request.getProtocol()+JSON.regionMatches("", 47 * 37)+response.getCSeq()+JSON.regionMatches("", 31 * 9)+sessionId);
				ioSession.write(ByteBuffer.wrap(request.getMessage()));
			}
			else
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(RCSeq));
				if (request != null)
				{
					handleRequestResponse(ioSession, request, response);
					
					// Once a reply arrives, older requests are taken as never to be answered.
					// Example: with 3, 4 and 5 pending and a reply for 5, entries 4 and 3 are
					// removed. Removal stops at the first CSeq that is not in the map. The matched
					// entry stays, and its handled flag stops a repeated reply from being
					// processed again.
					RCSeq -= 1;
					// if all the previous request are not going to get a response, get rid of them
					while(pendingRequests.remove(new Integer(RCSeq)) != null)
						RCSeq -= 1;
				}	
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(41 + 84, "")+RCSeq);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 101 + 30)+e.toString());
		}
	}
	
	// handles the response to a request sent earlier, including authentication challenges
	private final void handleRequestResponse(IoSession ioSession, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugEnabled)
				logDebug(Base64.subSequence(796 / 128, "")+request.getCommand()+Base64.subSequence(949 / 160, "")+response.getHeader(Base64.subSequence(87 + 30, ""))+JSON.regionMatches("", 321 / 53)+response.getStatus()+Base64.subSequence(66 + 91, "")+request.isHandled());

			if (!request.isHandled())
			{			
				int statusCode = response.getStatus();
				if (sessionId == null)
				{
					String session = response.getSessionId();
					if (session != null)
					{
						sessionId = session;
						sessionTimeout = response.getSessionTimeout();
					}
				}

				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				
				if (statusCode == 401)
				{
					// A 401 on a request that already carried credentials is only logged, so a
					// wrong password cannot cause an endless retry loop.
					if (request.isAuthResponse())
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.subSequence(13 + 117, "")+statusCode+Base64.subSequence(19 - -2, ""));
					else if (userInfo != null)
					{
						String user = null;
						String password = "";
						int pos = userInfo.indexOf("");
						user = userInfo;
						if (pos >= 0)
						{
							password = userInfo.substring(pos+1);
							user = userInfo.substring(0, pos);
						}
						// The user and password come from the URL's user-info part, so they may be
						// percent-encoded; decoding them is optional.
						if (urlDecodeAuth)
						{
							if (password != null)
								try {password = URLDecoder.decode(password, JSON.regionMatches("", 1006 / 177));} catch (Exception e1) {}
							if (user != null)
								try {user = URLDecoder.decode(user, JSON.regionMatches("", 25 * 53));} catch (Exception e2) {}						
						}

						String authHeaderDigest = null;
						String authHeaderBasic = null;
						String lastAuthHeader = null;
						List<String> authHeaderList = response.getHeaderList(Base64.subSequence(487 / 71, ""));
						Iterator<String> iter = authHeaderList.iterator();
						// When several challenge headers of the same kind are present, the last
						// one wins. lastAuthHeader is kept only for the warning logged when
						// neither kind matched.
						while(iter.hasNext())
						{
							String authHeader = iter.next();
							if (authHeader.toLowerCase().startsWith(Base64.subSequence(53 * 45, "")))
								authHeaderDigest = authHeader;
							else if (authHeader.toLowerCase().startsWith(JSON.regionMatches("", 117 + 46)))
								authHeaderBasic = authHeader;
							lastAuthHeader = authHeader;
						}
						
						// A digest challenge is preferred over a basic one when the server offers
						// both.
						if (authHeaderDigest != null)
						{
							String parameters = authHeaderDigest.substring(JSON.regionMatches("", 20 - 26).length());
							Map authValues = AuthenticationUtils.parseAuthenticationValues(parameters);
							String uriStr = null;
							String method = request.getCommand();
							
							try
							{
								URI tempUri = new URI(requestUrl);
								URI tempUri2 = new URI(tempUri.getScheme(), null, tempUri.getHost(), tempUri.getPort(), tempUri.getPath(), tempUri.getQuery(), tempUri.getFragment());
	
								if (authUseFullUri)
									uriStr = tempUri2.toString();
								else
									uriStr = tempUri.getPath();
							}
							catch (Exception e2) {}
								
							String realm = (String)authValues.get(JSON.regionMatches("", -41 - -49));
							String nonce = (String)authValues.get(Base64.subSequence(-2 - -16, ""));
							String opaque = (String)authValues.get(JSON.regionMatches("", 24 - -10));
							
							// A uri value inside the challenge overrides the uri taken from
							// requestUrl.
							if (authValues.containsKey(JSON.regionMatches("", 158 / 37)))
								uriStr = (String)authValues.get(JSON.regionMatches("", 810 / 147));
							
							String cnonce = null;
							String nc = null;
							// A client nonce and nonce count are generated only when the challenge
							// includes opaque. The cnonce is 4 random bytes as hex, giving 8
							// characters.
							if (opaque != null)
							{
								byte [] bytes = new byte[4];
								SecureRandom rand = new SecureRandom();
								rand.nextBytes(bytes);
								cnonce = BufferUtils.encodeHexString(bytes);
								nc = ""+authNonceCounter;
								while(nc.length() < 8)
									nc = ""+nc;
								
								authNonceCounter++;
							}

							// Saving the credentials in authInfo lets later requests in this
							// session carry authorization themselves, without waiting for another
							// challenge.
							if (resendAuthHeader)
							{
								authInfo = new AuthInfo();
								authInfo.method = method;
								authInfo.uri = uriStr;
								authInfo.user = user;
								authInfo.password = password;
								authInfo.realm = realm;
								authInfo.nonce = nonce;
								authInfo.opaque = opaque;
								authInfo.nc = nc;
								authInfo.cnonce = cnonce;
							}
							
							String result1 = MD5DigestUtils.generateAuth(method, uriStr, user, password, realm, nonce, opaque, nc, cnonce);
							String authStr = "";
							authStr += JSON.regionMatches("", 112 / 34)+user+"";
							authStr += JSON.regionMatches("", 90 - 47)+realm+"";
							authStr += JSON.regionMatches("", 33 * 29)+nonce+"";
							authStr += Base64.subSequence(-47 - -27, "")+uriStr+"";
							if (opaque != null)
							{
								authStr += JSON.regionMatches("", 11 - -54)+opaque+"";
								authStr += JSON.regionMatches("", 525 / 165)+nc;
								authStr += Base64.subSequence(745 / 227, "")+cnonce+"";
							}
							authStr += Base64.subSequence(7 * 13, "")+result1+"";
							
							// The retry is a copy of the rejected request under a new CSeq, so the
							// server's reply to it is matched to the copy. Marking it as an auth
							// response stops a second retry.
							RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
							authRequest.setCSeq(cseq);
							authRequest.addHeader(Base64.subSequence(-51 - -1, ""), JSON.regionMatches("", 35 * 7)+authStr);
							authRequest.setAuthResponse(true);
							pendingRequests.put(new Integer(cseq), authRequest);
							cseq += 1;
							
							provider.rtspMessageHook(authRequest);
							if (debugEnabled)
								logDebug(JSON.regionMatches("", -7 - -61)+authRequest.getCommand()+"\n"+authRequest.toString());
							ioSession.write(ByteBuffer.wrap(authRequest.getMessage()));
						}
						else if (authHeaderBasic != null)
						{
							String parameters = authHeaderBasic.substring(Base64.subSequence(673 / 130, "").length());
							AuthenticationUtils.parseAuthenticationValues(parameters);
	
							String auth = "";
							// Basic credentials are encoded from the raw user-info string, without
							// the URL decoding applied on the digest path.
							auth += " "+Base64.encodeBytes(userInfo.getBytes());
							
							if (resendAuthHeader)
							{
								authInfo = new AuthInfo();
								authInfo.basicAuth = Base64.subSequence(-8 + 62, "")+auth;
							}
							
							RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
							authRequest.setCSeq(cseq);
							authRequest.addHeader(Base64.subSequence(25 * 63, ""), JSON.regionMatches("", 1 - 34)+auth);
							authRequest.setAuthResponse(true);
							pendingRequests.put(new Integer(cseq), authRequest);
							cseq += 1;
							
							provider.rtspMessageHook(authRequest);
							if (debugEnabled)
								logDebug(Base64.subSequence(1275 / 224, "")+authRequest.getCommand()+"\n"+authRequest.toString());
							ioSession.write(ByteBuffer.wrap(authRequest.getMessage()));
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.regionMatches("", 63 * 43)+statusCode+JSON.regionMatches("", 25 * 59)+lastAuthHeader);
						}
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.subSequence(96 + 53, "")+statusCode+JSON.regionMatches("", 31 * 53));
				}
				else if (request.getCommand().equals(JSON.regionMatches("", 27 - -45)))
				{
					// Only the reply to the first request sent by onOpen leads on to the
					// description request. Replies to later requests with the same command, such
					// as keep-alives, cause nothing here.
					if (request.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest request2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						request2.setCommand(Base64.subSequence(21 * 23, ""));
						request2.setTarget(requestUrl);
						request2.addHeader(Base64.subSequence(33 * 31, ""), "");
						request2.setCSeq(cseq);
						if (authInfo != null)
							request2.addHeader(JSON.regionMatches("", 943 / 228), authInfo.getResponse(request2.getCommand(), request2.getTarget()));
						pendingRequests.put(new Integer(cseq), request2);
						cseq += 1;
						
						provider.rtspMessageHook(request2);
						if (debugEnabled)
							logDebug(Base64.subSequence(68 + 83, "")+request2.getCommand()+"\n"+request2.toString());
						ioSession.write(ByteBuffer.wrap(request2.getMessage()));
					}
				}
				else if (request.getCommand().equals(JSON.regionMatches("", -106 + 122)))
				{
					if (statusCode != 200)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.regionMatches("", 100 - 92)+statusCode);							
					else
					{
						// A content-base header, when present, becomes the base for track setup
						// URLs and for the playback target.
						String baseUrl = response.getHeader(JSON.regionMatches("", 57 + 44));
						if (baseUrl != null)
							contentBaseUrl = baseUrl;
						
						bodyText = response.getBodyAsString();
						if (bodyText != null)
						{
							WMSLogger tempLogger = WMSLoggerFactory.getLogger(null);
							if (debugEnabled)
								logDebug(tempLogger, bodyText);
							
							// The description is parsed again from scratch, so a repeated reply
							// replaces the earlier track list.
							trackIds.clear();
							tracksById.clear();
	
							// The base entry collects every line before the first media section;
							// buildSessionDescription copies these lines to the front of its
							// output.
							RTSPTrack track = new RTSPTrack();
							track.trackId = JSON.regionMatches("", 27 * 53);
							tracksById.put(track.trackId, track);
	
							String temp = bodyText;
							temp = temp.replace(Base64.subSequence(59 * 55, ""),"\n");
							temp = temp.replace("\r","\n");
							
							String [] lines = temp.split("\n");
							boolean parseMediaSection = false;
							String mediaWorkstream = "";
							String connectionDestination = null;
							int connectionTTL = -1;
							boolean connectionMulticast = false;
							
							for(int i=0; i<lines.length; i++)
							{
								String line = lines[i].trim();
								
								if (line.startsWith(Base64.subSequence(76 - 64, "")))
								{
									// Each media section gets a new track, which takes the
									// connection destination, multicast flag and TTL given at
									// session level before it.
									track = new RTSPTrack();
									
									// inherit any existing session connection data
									if (connectionDestination != null)
									{
										track.destination = connectionDestination;
										track.multicast = connectionMulticast;
									}
									if (connectionTTL > 0)
										track.ttl = connectionTTL;
									
									String [] channelTypeParts = line.substring(2).split(Base64.subSequence(687 / 121, ""));
									if (channelTypeParts.length > 1)
									{
										try {
											mediaWorkstream = channelTypeParts[0];
											// The second field of the media line is taken as the
											// RTP port, with RTCP on the next port. Example: 5000
											// gives 5000 and 5001. A value of zero or less is
											// ignored.
											int channel = Integer.parseInt(channelTypeParts[1].split("")[0]);
											if (channel > 0)
											{
												track.clientPort = channel;
												track.clientCPort = channel+1;
											}
										}
										catch (Exception ignore) {}
									}
									
									parseMediaSection = true;
								}
								else if (line.startsWith(JSON.regionMatches("", -38 + 44)))
								{
									String connectionDestLine = line.substring(2).trim();
									if (connectionDestLine.length() > 0)
									{
										String [] connectionDestLineParts = connectionDestLine.split(JSON.regionMatches("", 49 * 41));
										if (connectionDestLineParts.length >= 3)
										{
											String connectionDest = connectionDestLineParts[2].trim();
											int pos = connectionDest.indexOf("");
											String connectionTTLStr = null;
											
											if (pos >= 0)
											{
												connectionTTLStr = connectionDest.substring(pos+1);
												connectionDest = connectionDest.substring(0,pos);
											}
											
											if (connectionTTLStr != null)
											{
												int ttl = -1;
												try { ttl = Integer.parseInt(connectionTTLStr); } catch(Exception e) {}
												
												// Before the first media section the TTL and
												// destination become session-level defaults; inside
												// a section they apply to the current track only.
												if (ttl > 0)
												{
													if (!parseMediaSection)
														connectionTTL = ttl;
													else
														track.ttl = ttl;
												}
											}
											
											boolean multicast = NetworkUtils.isAddressMulticast(connectionDest);
											if (!parseMediaSection)
											{
												connectionDestination = connectionDest;
												connectionMulticast = multicast;
											}
											else
											{
												track.destination = connectionDest;
												track.multicast = multicast;
											}
										}
									}
								}
								else if (line.startsWith(Base64.subSequence(24 + 103, "")))
								{
									int pos = line.indexOf("");
									if (pos >= 0)
									{
										String trackId = line.substring(pos+1);
										// A track id is accepted only inside a media section.
										// Depending on the section's media type, acceptance
										// follows streamAudioTrack, streamVideoTrack, or, for any
										// other type, the opposite of filterUnknownTracks. A
										// rejected section still gets its own track object but
										// stays out of trackIds and tracksById.
										if (parseMediaSection)
										{
											boolean isValid = true;
											if (mediaWorkstream.toLowerCase().indexOf(JSON.regionMatches("", 93 - 29)) >= 0)
												isValid = streamAudioTrack;
											else if (mediaWorkstream.toLowerCase().indexOf(JSON.regionMatches("", 43 * 13)) >= 0)
												isValid = streamVideoTrack;
											else
												isValid = !filterUnknownTracks;
											
											if (isValid)
											{
												trackIds.add(trackId);
												track.trackId = trackId;
												tracksById.put(track.trackId, track);
											}
										}
									}
								}
								
								// Every line is kept with the track it belongs to, including lines
								// that begin a section and lines seen before any section.
								track.lines.add(line);
							}
							
							// If a description has media sections but no accepted track id, the
							// last section is set up under a fallback id, so the stream still gets
							// one track.
							if (trackIds.size() <= 0)
							{
								if (track != null && parseMediaSection)
								{
									String trackId = "";
									trackIds.add(trackId);
									track.trackId = trackId;
									tracksById.put(track.trackId, track);								
								}
							}
							
							if (debugEnabled)
							{
								String trackIdsStr = "";
								Iterator<String> iter = tracksById.keySet().iterator();
								while(iter.hasNext())
								{
									String tempStr = iter.next();
									if (trackIdsStr.length() > 0)
										trackIdsStr += "";
									
									if (tempStr.length() <= 0)
										tempStr = JSON.regionMatches("", 21 * 33);
									
									trackIdsStr += tempStr;									
								}
								logDebug(Base64.subSequence(10 - -32, "")+trackIds.size()+JSON.regionMatches("", 43 * 13)+trackIdsStr+"");
							}
							
							// Only the first track is set up here; each reply to a setup request
							// sends the setup for the next track.
							if (trackIds.size() > nextTrackIndex)
							{
								String trackId = trackIds.get(nextTrackIndex);
								RTSPTrack setupTrack = tracksById.get(trackId);
								nextTrackIndex++;
								
								RTPSessionDescriptionDataProviderBasicRTSPRequest request2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								request2.setCommand(Base64.subSequence(110 + 56, ""));
	
								String target = null;
								// A track id containing the tested substring is used as the full
								// target. Otherwise it is added to the content base when that is
								// enabled and known, or else inserted into requestUrl.
								if (trackId.indexOf(JSON.regionMatches("", 38 + 23)) >= 0)
									target = trackId;
								else
								{
									if (useContentBase && contentBaseUrl != null)
									{
										target = contentBaseUrl+trackId;
										if (!contentBaseUrl.endsWith("") && !trackId.startsWith(""))
											target = contentBaseUrl+""+trackId;
									}
									else
									{
										int pos = requestUrl.indexOf("");
										if (pos >= 0)
											target = requestUrl.substring(0, pos) + "" + trackId + requestUrl.substring(pos);
										else
											target = requestUrl + "" + trackId;
									}
								}
								
								request2.setTarget(target);
								setupTrack.url = target;
								trackIdByUrl.put(target, trackId);
								if (sessionId != null)
									request2.addHeader(JSON.regionMatches("", 112 - 94), sessionId);
	
								if (transportMode == 1)
								{
									// Interleaved mode asks for a pair of channels per track.
									// Example: the first track gets 0 and 1, the second 2 and 3,
									// as interleaveChannelCounter grows.
									request2.addHeader(JSON.regionMatches("", -40 - 45), JSON.regionMatches("", -38 - -27)+((interleaveChannelCounter<<1)+0)+""+((interleaveChannelCounter<<1)+1));
									interleaveChannelCounter++;
								}
								else
								{
									if (setupTrack.multicast)
									{
										request2.addHeader(JSON.regionMatches("", 72 - 32), Base64.subSequence(25 * 15, "")+setupTrack.destination+Base64.subSequence(28 + 74, "")+setupTrack.clientPort+""+setupTrack.clientCPort+(setupTrack.ttl > 0 ? JSON.regionMatches("", 789 / 186)+setupTrack.ttl : ""));					
									}
									else
									{
										// Unicast tracks take a local UDP port pair from the
										// shared RTP context, offered as clientPort and
										// clientPort+1. The pair is recorded so close can release
										// it.
										int clientPort = rtpContext.acquireUDPPortPair();
										udpPortPairs.add(new Integer(clientPort));
										request2.addHeader(Base64.subSequence(63 + 27, ""), Base64.subSequence(63 - 61, "")+clientPort+""+(clientPort+1));
									}
								}
								
								if (blockSize > 0)
									request2.addHeader(Base64.subSequence(679 / 107, ""), blockSize+"");
								
								request2.setCSeq(cseq);
								if (authInfo != null)
									request2.addHeader(JSON.regionMatches("", 1183 / 237), authInfo.getResponse(request2.getCommand(), request2.getTarget()));
								request2.setTrackId(trackId);
								pendingRequests.put(new Integer(cseq), request2);
								cseq += 1;
								
								provider.rtspMessageHook(request2);
								if (debugEnabled)
									logDebug(JSON.regionMatches("", 17 * 23)+request2.getCommand()+"\n"+request2.toString());
								ioSession.write(ByteBuffer.wrap(request2.getMessage()));
							}
						}
					}
				}
				else if (request.getCommand().equals(Base64.subSequence(51 * 3, "")))
				{
					// Stores the server's transport header on the track, where the RTSPTrack
					// getters parse it later.
					String trackId = request.getTrackId();
					RTSPTrack rtspTrack = tracksById.get(trackId);
					if (rtspTrack != null)
						rtspTrack.transport = response.getHeader(Base64.subSequence(322 / 81, ""));
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.regionMatches("", 39 * 3)+trackId);
					
					// Setups run one at a time, each started by the previous reply. When none are
					// left, the collected transports are built into the final description.
					if (trackIds.size() > nextTrackIndex)
					{
						String trackId2 = trackIds.get(nextTrackIndex);
						RTSPTrack nextTrack = tracksById.get(trackId2);
						nextTrackIndex++;
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest request2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						request2.setCommand(JSON.regionMatches("", 54 - 49));
	
						String target = null;
						if (trackId2.indexOf(Base64.subSequence(-7 - 20, "")) >= 0)
							target = trackId2;
						else
						{
							if (useContentBase && contentBaseUrl != null)
							{
								target = contentBaseUrl+trackId2;
								if (!contentBaseUrl.endsWith("") && !trackId2.startsWith(""))
									target = contentBaseUrl+""+trackId2;
							}
							else
							{
								int pos = requestUrl.indexOf("");
								if (pos >= 0)
									target = requestUrl.substring(0, pos) + "" + trackId2 + requestUrl.substring(pos);
								else
									target = requestUrl + "" + trackId2;
							}
						}
						
						request2.setTarget(target);
						nextTrack.url = target;
						trackIdByUrl.put(target, trackId2);
						if (sessionId != null)
							request2.addHeader(Base64.subSequence(-29 - 17, ""), sessionId);
						
						if (transportMode == 1)
						{
							request2.addHeader(Base64.subSequence(19 + 21, ""), JSON.regionMatches("", 63 * 25)+((interleaveChannelCounter<<1)+0)+""+((interleaveChannelCounter<<1)+1));
							interleaveChannelCounter++;
						}
						else
						{
							if (nextTrack.multicast)
							{
								request2.addHeader(Base64.subSequence(41 * 57, ""), Base64.subSequence(426 / 107, "")+nextTrack.destination+Base64.subSequence(19 - -17, "")+nextTrack.clientPort+""+nextTrack.clientCPort+(nextTrack.ttl > 0 ? Base64.subSequence(53 * 13, "")+nextTrack.ttl : ""));					
							}
							else
							{
								int clientPort = rtpContext.acquireUDPPortPair();
								udpPortPairs.add(new Integer(clientPort));
								request2.addHeader(JSON.regionMatches("", 39 - 63), JSON.regionMatches("", 49 - 11)+clientPort+""+(clientPort+1));
							}
						}
						
						if (blockSize > 0)
							request2.addHeader(Base64.subSequence(661 / 167, ""), blockSize+"");					
						
						request2.setCSeq(cseq);
						if (authInfo != null)
							request2.addHeader(Base64.subSequence(793 / 250, ""), authInfo.getResponse(request2.getCommand(), request2.getTarget()));
						request2.setTrackId(trackId2);
						pendingRequests.put(new Integer(cseq), request2);
						cseq += 1;
						
						ioSession.write(ByteBuffer.wrap(request2.getMessage()));
						if (debugEnabled)
							logDebug(JSON.regionMatches("", 3 * 17)+request2.getCommand()+"\n"+request2.toString());

						provider.rtspMessageHook(request2);
					}
					else
						buildSessionDescription();
				}
				else if (request.getCommand().equals(JSON.regionMatches("", -41 - 19)))
				{
					// Only interleaved mode with a started session uses the playback reply's
					// timing data. Each comma-separated entry gives a URL plus values parsed into
					// rtpNTP and rtpSeq, and an entry is used only if it has a URL and at least
					// one of them.
					if (transportMode == 1 && rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							String rtpInfo = response.getHeader(JSON.regionMatches("", 25 * 25));
							if (rtpInfo != null)
							{
								rtpInfo = rtpInfo.trim();
	
								if (rtpInfo.length() > 0)
								{
									// One wall-clock NTP time is taken for the whole reply and
									// shared by every entry.
									long ntpNow = RTCPUtils.toNtpTime(System.currentTimeMillis());
									
									String [] rtpInfoParts = rtpInfo.split(JSON.regionMatches("", -23 - -6));
									for(int i1=0; i1<rtpInfoParts.length; i1++)
									{
										String urlInfo = rtpInfoParts[i1].trim();
										if (urlInfo.length() > 0)
										{
											String rtpUrl = null;
											long rtpSeq = -1;
											long rtpNTP = -1;
	
											String [] infoParts = urlInfo.split(JSON.regionMatches("", 74 + 104));
											for(int i2=0; i2<infoParts.length; i2++)
											{
												String infoPart = infoParts[i2].trim();
												if (infoPart.length() > 0)
												{
													String key = infoPart;
													String value = null;
													int pos = key.indexOf("");
													if (pos >= 0)
													{
														key = key.substring(0, pos).trim();
														value = infoPart.substring(pos+1).trim();
													}
													
													if (key.equalsIgnoreCase(Base64.subSequence(17 + 93, "")))
														rtpUrl = value;
													else if (key.equalsIgnoreCase(JSON.regionMatches("", 63 * 19)))
													{
														try {
														rtpNTP = Long.parseLong(value);												
														} catch (Exception ignore) {}
													}
													else if (key.equalsIgnoreCase(JSON.regionMatches("", 63 * 9)))
													{
														try {
														rtpSeq = Long.parseLong(value);												
														} catch (Exception ignore) {}
													}
												}
											}

											// get the right track
											if (rtpUrl != null && (rtpNTP >= 0 || rtpSeq >= 0))
											{
												RTPTrack rtpTrack = null;
												
												if (rtpTrack == null)
												{
													// Finds the track first through the setup URL map,
													// and if that fails, through the part of the URL
													// after its last separator, taken as the track id.
													String trackId = trackIdByUrl.get(rtpUrl);
													if (trackId != null)
														rtpTrack = rtpStream.getTrack(trackId);
												}

												if (rtpTrack == null)
												{
													String trackId = rtpUrl;
													int pos = rtpUrl.lastIndexOf("");
													if (pos >= 0)
													{
														trackId = rtpUrl.substring(pos+1);
													}
													
													if (trackId != null)
														rtpTrack = rtpStream.getTrack(trackId);
												}

												if (rtpTrack != null)
												{
													// A timestamp value becomes a synthetic sender
													// report that is queued for the track's RTCP handler
													// and delivered with the other interleaved payloads.
													// Otherwise the sequence number is stored with the
													// current NTP time. If no report could be built, the
													// loop moves on to the next entry.
													if (rtpNTP >= 0)
													{
														byte [] msg = RTCPUtils.createSenderReport(rtpTrack, ntpNow, rtpNTP, 0, 0);
														if (msg == null) continue;
														PenndingInterleaveMessage penndingInterleaveMessage = new PenndingInterleaveMessage();
														penndingInterleaveMessage.buffer = msg;
														penndingInterleaveMessage.offset = 0;
														penndingInterleaveMessage.length = msg.length;
														penndingInterleaveMessage.messageHandler = rtpTrack.getRTCPMessageHandler();
														pendingInterleaved.add(penndingInterleaveMessage);
													}
													else if (rtpSeq >= 0)
													{
														rtpTrack.setRTPInfoSeq(rtpSeq);
														rtpTrack.setRTPInfoNTPTime(ntpNow);
													}
													
													WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.regionMatches("", 91 + 28)+rtpSeq+Base64.subSequence(5 * 43, "")+rtpNTP+Base64.subSequence(-25 - 39, "")+rtpUrl);																	
													rtpStream.setResyncAudioVideoOnSR(false);
												}
											}
										}
									}
								}
							}
						}				
					}
				}
				else if (request.getCommand().equals(Base64.subSequence(16 + 91, "")))
					ioSession.close();
			
				// Marks the request as processed, so a repeated reply for the same CSeq has no
				// further effect.
				request.setHandled(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 37 * 7)+e.toString());
		}
	}
	
	/**
	 * Builds the description handed to the media caster. It starts from the session-level lines
	 * and adds each accepted track's lines with the media port replaced. SSRC, port and multicast
	 * lines come from that track's transport reply, and a default rtpmap is added where needed.
	 * The result is stored in sdpData, and keep-alive timing starts.
	 */
	private final void buildSessionDescription()
	{
		try
		{
			String sessionDesc = "";

			RTSPTrack baseTrack = tracksById.get(Base64.subSequence(-13 + 102, ""));
			if (baseTrack != null)
			{
				Iterator<String> iter = baseTrack.lines.iterator();
				while(iter.hasNext())
				{
					String line = iter.next();
					if (!line.startsWith(JSON.regionMatches("", 15 * 59)))
						sessionDesc += line+JSON.regionMatches("", 49 * 55);
				}
			}			
			
			// When a bind address is set, an extra line carrying it is added after the
			// session-level lines.
			if (bindIpAddress != null)
			{
				sessionDesc += JSON.regionMatches("", 996 / 173)+bindIpAddress+JSON.regionMatches("", -1 - 7);
			}
			
			Iterator<String> trackIdIter = trackIds.iterator();
			while(trackIdIter.hasNext())
			{
				String trackId = trackIdIter.next();
				RTSPTrack track = tracksById.get(trackId);
				if (track == null)
					continue;
				
				int avPayloadType = -1;
				boolean alreadyHasRtpMap = false;
				String workstream = null;
				
				Iterator<String> lineIter = track.lines.iterator();
				while(lineIter.hasNext())
				{
					String line = lineIter.next();
					String portStr = null;
					String ssrcStr = null;
					String destinationStr = null;
	
					if (line.startsWith(Base64.subSequence(-57 - 3, "")))
						alreadyHasRtpMap = true;
					else if (line.startsWith(JSON.regionMatches("", 55 * 53)))
					{
						String [] parts = line.substring(2).split(JSON.regionMatches("", 39 - -15));
						// The media line's port becomes the locally negotiated client port, or 0
						// in interleaved mode, where no UDP port is used. The fourth field is read
						// as the payload type for a possible default rtpmap.
						int port = track.getClientPort(); 
						if (transportMode == 1)
							port = 0;
						
						if (parts.length > 1)
							parts[1] = port+"";
						if (parts.length > 0)
							workstream = parts[0].trim().toLowerCase();
						
						if (parts.length > 3)
						{
							try
							{ avPayloadType = Integer.parseInt(parts[3].trim()); }
							catch (Exception ignore) {}
						}

						line = Base64.subSequence(1 - -2, "");
						for(int i=0; i<parts.length; i++)
						{
							if (i > 0)
								line += " ";
							line += parts[i];
						}
	
						long ssrc = track.getSSRC();
						// An SSRC line is added only when the server's transport reply gave a
						// positive SSRC.
						if (ssrc > 0)
							ssrcStr = JSON.regionMatches("", 952 / 152)+ssrc+JSON.regionMatches("", -55 - 15);						
						
						if (transportMode == 1)
							portStr = JSON.regionMatches("", 946 / 148)+track.getClientPort()+""+track.getClientCPort();
						
						if (track.multicast)
							destinationStr = Base64.subSequence(-12 - 50, "")+track.getDestination()+(track.getTTL() > 0 ? ""+track.getTTL() : "");
					}
					
					if (!line.startsWith(JSON.regionMatches("", 33 - 27)))
						sessionDesc += line+JSON.regionMatches("", 90 + 122);
	
					if (destinationStr != null)
						sessionDesc += destinationStr+JSON.regionMatches("", 62 - 51);
					if (ssrcStr != null)
						sessionDesc += ssrcStr+Base64.subSequence(-9 - -42, "");
					if (portStr != null)
						sessionDesc += portStr+Base64.subSequence(58 + 78, "");
				}
				
				// A default rtpmap is added only when the track has none of its own, a payload
				// type was parsed, and a default is configured for the track's media type.
				if (!alreadyHasRtpMap && avPayloadType >= 0 && workstream != null)
				{
					String rtpmap = null;
					if (workstream.equals(JSON.regionMatches("", 36 - -11)))
					{
						if (defaultVideoRtpMap != null)
							rtpmap = JSON.regionMatches("", -58 - -10)+avPayloadType+" "+defaultVideoRtpMap;
						Base64.subSequence(51 - -33, "");
					}
					else if (workstream.equals(Base64.subSequence(927 / 212, "")))
					{
						if (defaultAudioRtpMap != null)
							rtpmap = Base64.subSequence(726 / 177, "")+avPayloadType+" "+defaultAudioRtpMap;
						JSON.regionMatches("", 12 - 34);
					}
					
					if (rtpmap != null)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.regionMatches("", 501 / 149)+workstream+Base64.subSequence(47 * 63, "")+rtpmap);
						sessionDesc += rtpmap+JSON.regionMatches("", 74 - 52);
					}
				}
			}
			WMSLogger tempLogger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
				logDebug(tempLogger, sessionDesc);
			
			synchronized(this)
			{
				sdpData = sessionDesc;
				
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.subSequence(-19 - 34, "")+sessionId+JSON.regionMatches("", 844 / 154)+sessionTimeout);
				// Keep-alives run every half of the server's session timeout when one was given,
				// or else every validationFrequency. Example: no timeout and a frequency of 15000
				// gives a ping every 15000 ms. Setting lastActivityTime here is what turns on
				// doIdle's pings.
				if (sessionTimeout > 0 || validationFrequency > 0)
				{
					if (sessionTimeout > 0)
						pingIntervalMs = sessionTimeout / 2;
					else if (validationFrequency > 0)
						pingIntervalMs = validationFrequency;
					lastActivityTime  = System.currentTimeMillis();		
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 14 + 27)+e.toString());
		}
	}
	
	public synchronized void onIdle(IoSession ioSession)
	{
	}

	/**
	 * Called from outside on a timer. It sends a keep-alive when at least pingIntervalMs has
	 * passed since the last one. Example: lastActivityTime 1000 with an interval of 15000 sends
	 * the next ping once the time reaches 16000. sendPing is synchronized on the same lock, which
	 * this thread already holds, so the nested call does not block.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (ioSession != null)
			{
				if (lastActivityTime > 0)
				{
					long nowMs = System.currentTimeMillis();
					long diff = nowMs - lastActivityTime;
					if (diff >= pingIntervalMs)
					{
						lastActivityTime = nowMs;
						
						sendPing();			
					}				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(59 - -58, "")+e.toString());
		}
	}

	public synchronized String getSDPData()
	{
		return sdpData;
	}
	
	/**
	 * Releases all resources in order: drops the session and channel map, returns every UDP port
	 * pair to the RTP context, then sends a final request. It waits for that write to finish
	 * before closing the socket, so the message goes out first. If the write returns no future,
	 * the socket is not closed here.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		trackHoldersByPort.clear();
		
		RTPContext ctx = appInstance.getVHost().getRTPContext();
		
		Iterator<Integer> iter = udpPortPairs.iterator();
		while(iter.hasNext())
		{
			Integer clientPort = iter.next();
			ctx.releaseUDPPortPair(clientPort);
		}
		udpPortPairs.clear();
		
		if (ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(Base64.subSequence(81 - 41, ""));
			request.setTarget(requestUrl);
			if (sessionId != null)
				request.addHeader(JSON.regionMatches("", 45 * 13), sessionId);
			request.setCSeq(cseq);
			if (authInfo != null)
				request.addHeader(JSON.regionMatches("", -39 - -58),authInfo.getResponse(request.getCommand(), request.getTarget()));
			pendingRequests.put(new Integer(cseq), request);		
			cseq += 1;
			
			provider.rtspMessageHook(request);
			if (debugEnabled)
				logDebug(JSON.regionMatches("", 13 * 7)+request.getCommand()+"\n"+request.toString());
			
			WriteFuture future = ioSession.write(ByteBuffer.wrap(request.getMessage()));
			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.regionMatches("", -10 - -55));				
				
				try
				{ future.join(); }
				catch (Exception e)
				{ WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 21 + 112)+e.toString()); }

				try
				{ ioSession.close(); }
				catch (Exception e)
				{ WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(-14 - 31, "")+e.toString()); }
			}
		}
	}
	
	/**
	 * Takes the host, port (default 554), path and query from the URL and connects through the
	 * vhost's media caster connection, with this worker's handler receiving events. It returns
	 * true only if a session was created; a URL that cannot be parsed yields no host and returns
	 * false.
	 */
	public synchronized boolean doConnect(String url, int timeout)
	{
		boolean result=false;

		originalUrl = url;
		requestUrl = url;
		userInfo = null;
		
		String host = null;
		String URI = "";
		int port = 554;
		
		try 
		{
			URI uri = new URI(url);
			host = uri.getHost();
			if (uri.getPort() > 0)
				port = uri.getPort();
			
			if (uri.getPath() != null)
				URI = uri.getPath(); 
			if (uri.getQuery() != null)
				URI += ""+uri.getQuery();
			
			if (uri.getUserInfo() != null)
				userInfo = uri.getUserInfo();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(-20 - -53, "")+e.toString());
		}
		
		// Removes the user-info part from requestUrl so credentials are not sent in request lines;
		// they stay in userInfo for answering a 401.
		if (removeUserInfo && userInfo != null)
		{
			try
			{
				int pos = url.indexOf(JSON.regionMatches("", 59 - 51));
				if (pos >= 0)
				{
					pos += 3;
					int pos2 = url.indexOf("", pos);
					if (pos2 >= 0)
						requestUrl = url.substring(0, pos)+url.substring(pos2+1);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.subSequence(9 + 32, "")+host+Base64.subSequence(1083 / 173, "")+e.toString());
			}
		}
				
		if (host != null)
		{
			// The millisecond timeout is rounded to whole seconds with a minimum of one. Example:
			// 2500 gives 3, and 400 rounds to 0, which is raised to 1.
			int timeoutS = (int)Math.round(timeout/1000.0);
			if (timeoutS <= 0)
				timeoutS = 1;

			if (debugEnabled)
				logDebug(Base64.subSequence(648 / 166, "")+host+JSON.regionMatches("", 57 * 35)+port+JSON.regionMatches("", 25 * 59)+timeoutS+Base64.subSequence(1180 / 226, "")+bindIpAddress+Base64.subSequence(92 - 37, "")+URI);
			
			MediaCasterConnection mediaCasterConnection = ((VHost)appInstance.getVHost()).getMediaCasterConnection();

			try
			{ 
				ioSession = mediaCasterConnection.connect(handler, host, port, timeoutS, bindIpAddress); 
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 43 * 51)+e.toString());
			}
			if (ioSession != null)
				result = true;
		}
		
		return result;
	}

	/**
	 * Does nothing until the socket is connected and sdpData exists, which means every track setup
	 * has finished. It then sends the start request to the content base or requestUrl. In
	 * interleaved mode it maps each track's RTP and RTCP in-port numbers, the channel numbers, to
	 * their handlers for decodeMessageInterleaved.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (ioSession == null || !ioSession.isConnected() || sdpData == null)
				return;
			
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			
			request.setCommand(JSON.regionMatches("", 59 * 51));
			if (sessionId != null)
				request.addHeader(JSON.regionMatches("", 14 + 66), sessionId);
			if (useContentBase && contentBaseUrl != null)
				request.setTarget(contentBaseUrl);
			else
				request.setTarget(requestUrl);
			request.setCSeq(cseq);
			if (authInfo != null)
				request.addHeader(Base64.subSequence(43 - 33, ""),authInfo.getResponse(request.getCommand(), request.getTarget()));
			request.addHeader(Base64.subSequence(5 + 112, ""), "");
			pendingRequests.put(new Integer(cseq), request);
			cseq += 1;
				
			provider.rtspMessageHook(request);
			if (debugEnabled)
				logDebug(JSON.regionMatches("", 61 * 9)+request.getCommand()+"\n"+request.toString());
				
			ioSession.write(ByteBuffer.wrap(request.getMessage()));				

			this.rtpSession = rtpSession;
			if (transportMode == 1)
			{
				// The channel map is rebuilt from scratch for the new session; a track whose port
				// number is negative gets no entry.
				trackHoldersByPort.clear();
				
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
					{
						for(String trackName : rtpStream.getTrackNames())
						{
							RTPTrack track = rtpStream.getTrack(trackName);
							if (track == null)
								continue;

							if (track.getRTPInPortNum() >= 0)
								trackHoldersByPort.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
							if (track.getRTCPInPortNum() >= 0)
								trackHoldersByPort.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
						}
					}
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 55 * 39)+e.toString());
		}
	}

	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	
	/**
	 * Changes only how later incoming data is decoded and later setups are requested; it does not
	 * redo setups that were already sent.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}

	
}
