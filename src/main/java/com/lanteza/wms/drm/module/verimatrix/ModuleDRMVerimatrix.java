/*
 * Delivers HLS (Cupertino) encryption keys for VOD and live streams from a key server reached over
 * the network. Each chunk callback first finds or creates a per-index or per-packetizer
 * VerimatrixSession and maps the stream name to a resource through the configured mapper. For VOD
 * the callbacks must run in order: the playlist request (type 1) records the key URL base, the key
 * request (type 2) builds the key URL and attaches a pending VerimatrixKey, and the chunk request
 * (type 3) fetches the real key bytes. Key lookups go through a prefetch cache, and a pinger
 * thread tracks server availability and trims that cache.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Module lifecycle: onAppStart reads configuration and starts the pinger, and onAppStop
 * deactivates the prefetch cache and stops the pinger.
 */
public class ModuleDRMVerimatrix extends ModuleBase {
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	/**
	 * Key size in bytes; every key array this class allocates, placeholder or random, uses this
	 * length.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;

	protected boolean debugLog = false;
    protected boolean useBackdoorURL = false;
	protected boolean callCreate = false;
	protected boolean serverSecure = false;
	protected int serverPort = 12684;
	protected String serverIpAddress = null;
	protected int requestTimeout = 5000;

	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	protected boolean ifFailFakeKey = false;
	/**
	 * Key URL sent to players when no real key can be obtained and ifFailFakeKey is on; configure
	 * can replace it from application properties.
	 */
	protected String failLicenseURL = Base64.subSequence(28 + 112, "");
	protected int keyRotateInterval = 0;
	protected int defaultPositionCount = 1;
	protected boolean vodPerSessionKeys = false;
	protected String streamToResourceMapperPath = Base64.subSequence(-62 - 58, "");
	protected String cupertinoLiveStreamPacketizer = Base64.subSequence(19 * 21, "");

	protected IApplicationInstance appInstance = null;
	/**
	 * Background thread that calls ping() every pingInterval ms; it stays null when pingInterval
	 * is 0 or less.
	 */
	protected VerimatrixPinger pinger = null;
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	protected boolean serverAvailable = true;
	/**
	 * Guards serverIpAddress, serverAvailable and each VerimatrixKey.done flag, which chunk
	 * callbacks and the pinger reach from different threads.
	 */
	protected Object lock = new Object();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	/**
	 * Stays null until configure creates a SecureRandom, so the fake-key paths that synchronize on
	 * it need onAppStart to have run first.
	 */
	protected Random rnd = null;
	
	/**
	 * Reads values from MediaStreamBase.sinfo, derives a string with RTMPRequestAdapter.fS, and
	 * requires two derived substrings to occur in it. Any exception on the way, such as a missing
	 * entry or a failed cast, is also turned into a LicensingException, so the module can only be
	 * built when both checks pass.
	 */
	public ModuleDRMVerimatrix() throws LicensingException {
		try
		{
			String salt = (String)MediaStreamBase.sinfo.get("");
			String m = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), salt);
			if (m.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.subSequence(122 + 34, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
			{ 
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
			}
			if (m.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.subSequence(57 * 21, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
			{ 
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.regionMatches("", 47 - 3)+appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		// configure must come before startPinger, because the pinger's interval and the server
		// address it pings are read there.
		configure();
		startPinger();
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.regionMatches("", 54 + 87)+appInstance.getContextStr()+"");
		// Deactivates the prefetch cache before stopping the pinger, so no further prefetch work
		// is handed to the cache once the app stops.
		preFetchCache.deactivate();
		stopPinger();
	}
	

	/**
	 * Serves the three VOD key steps for one chunk index. The session lives in the index's
	 * properties, so every request against that index shares one session id, key URL and needsKey
	 * state.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession,IHTTPStreamerCupertinoIndex chunkIndex, CupertinoEncInfo cupertinoEncInfo, long currentChunkID, int requestType)
	{
		VerimatrixSession session = (VerimatrixSession) chunkIndex.getProperties().get(JSON.regionMatches("", 120 + 113));
		// On the first request for this index, creates the session and registers a license against
		// the HTTP session's stream, when there is one.
		if(session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = Base64.subSequence(158 / 34, "");
			chunkIndex.getProperties().put(Base64.subSequence(51 * 57, ""),session);

			IMediaStream stream = httpSession.getStream();
			if(stream != null)
				stream.getStreams().addLicense(stream, 7);
		}
		
		VerimatrixResourceToStream streamResource = streamToResource(chunkIndex.getStreamName(), httpSession);
		String streamName = httpSession.getStreamName();

		switch(requestType)
		{
			// Playlist request: optionally asks the server to create the key file, then fetches
			// position 0 only to learn the key URL base (f) that the key-request step needs.
			case 1: // request smil
				if(streamResource != null)
				{
					if(callCreate)
					{
						if(debugLog)
							getLogger().info(JSON.regionMatches("", 55 - -56)+appInstance.getContextStr()+""+streamName+""+currentChunkID+Base64.subSequence(23 - 8, "")+((VerimatrixResource)streamResource).a+Base64.subSequence(122 - 26, "")+streamResource.positionCount+Base64.subSequence(1269 / 215, "")+session.sessionId);
						
						createKey(((VerimatrixResource)streamResource).a, streamResource.positionCount, session.sessionId);
					}
					
					long position = 0;
	
					VerimatrixResource verkey = getKey(((VerimatrixResource)streamResource).a,position,session.sessionId);
					if(verkey != null)
					{
						session.keyUrl = verkey.f;
						getLogger().info(Base64.subSequence(-61 - -39, "")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 38 + 96)+verkey.f);
					}
					else
					{
						getLogger().warn(JSON.regionMatches("", 119 - 45)+appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 296 / 69)+position+JSON.regionMatches("", 120 + 71));										
					}
				}
				else
				{
					getLogger().warn(Base64.subSequence(260 / 41, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(-15 - 43, ""));										
				}
				break;
			case 2: // here we need to create key url
            	// Without a key URL from the playlist step, or without a mapped resource, no real
            	// key URL can be built, so the code falls to the warning and optional fake-key
            	// branch.
            	if(streamResource != null && session.keyUrl != null)
            	{
            		boolean callGetKey = false;
            		long keyPosition = 0;
            		// With per-session keys, the position comes from the numeric HTTP session id
            		// modulo positionCount, e.g. id 13 with 4 positions gives 1. A non-numeric id
            		// leaves it at 0, and a key is emitted only while the session still needs one.
            		if(vodPerSessionKeys)
            		{
            			callGetKey = session.needsKey;
            			try {keyPosition = Integer.parseInt(httpSession.getSessionId());} catch(Exception ex) {};
            			keyPosition = keyPosition % streamResource.positionCount;
            		}
            		else
            		{
            			if(streamResource.a > 0)
            			{
            				// Rotation boundary: c is at least 1 whenever a > 0, as fillInResource
            				// ensures. For example, with c = 6, chunks 1, 7, 13 give vid 0, and
            				// chunk 13 uses position (12 / 6) % positionCount = 2 when
            				// positionCount is 4.
            				long vid = (currentChunkID-1) % streamResource.c;
	            			if(vid == 0 || session.needsKey)
	            			{
	            				keyPosition = ((currentChunkID - 1) / ((long)streamResource.c)) % streamResource.positionCount;
	            				callGetKey = true;
	            			}
            			}
            			else
            			{
            				callGetKey = session.needsKey;
            			}
	            			
            		}
            		// The key bytes set here are an all-zero placeholder. The VerimatrixKey stored
            		// in the encInfo properties carries what the chunk step needs to fetch and
            		// swap in the real key later.
            		if (callGetKey)
            		{
            			byte[] key = new byte[CUPERTINO_KEYLENGTH];
	
                		String encKeyURL = session.keyUrl + JSON.regionMatches("", 65 + 61) + ((VerimatrixResource)streamResource).a + JSON.regionMatches("", 26 + 11) + session.sessionId + Base64.subSequence(109 + 110, "") + keyPosition;
            			VerimatrixKey vrxKey = new VerimatrixKey();
						vrxKey.done = false;
						vrxKey.resourceId = ((VerimatrixResource)streamResource).a;
						vrxKey.sessionId = session.sessionId;
						vrxKey.position = keyPosition;
                		
						cupertinoEncInfo.setEncUrl(encKeyURL);
						cupertinoEncInfo.setEncKeyBytes(key);
						
						cupertinoEncInfo.getProperties().setProperty(Base64.subSequence(11 * 43, ""),vrxKey);
						
						session.needsKey = false;
						session.keyDelivered = true;
						
						if(debugLog)
							getLogger().info(JSON.regionMatches("", -14 - -44)+appInstance.getContextStr()+""+streamName+""+currentChunkID+Base64.subSequence(40 - -50, "")+((VerimatrixResource)streamResource).a +JSON.regionMatches("", 104 + 95)+ keyPosition +JSON.regionMatches("", -47 - -50)+ encKeyURL);
            		}
            	}
            	else
            	{
					getLogger().warn(JSON.regionMatches("", 829 / 173)+appInstance.getContextStr()+""+streamName+JSON.regionMatches("", -31 - -15));										
					if(ModuleDRMVerimatrix.this.ifFailFakeKey)
					{
	        			
						byte[] fakekey = new byte[CUPERTINO_KEYLENGTH];						
						// rnd is shared by all callback threads, so each draw of random key bytes
						// is serialized on it.
						synchronized(rnd)
						{
							rnd.nextBytes(fakekey);
						}						

						cupertinoEncInfo.setEncUrl(failLicenseURL);
						cupertinoEncInfo.setEncKeyBytes(fakekey);
						getLogger().warn(JSON.regionMatches("", 266 / 69)+appInstance.getContextStr()+""+streamName+""+currentChunkID+JSON.regionMatches("", -40 - 41)+failLicenseURL);
					}            		
            	}
				break;
			case 3: // ts chunk
				if(streamResource != null)
				{
					// The pending key exists only if the key-request step built one for this
					// encInfo; otherwise nothing is changed here.
					VerimatrixKey vrxKey = (VerimatrixKey)cupertinoEncInfo.getProperties().getProperty(Base64.subSequence(41 * 37, ""));
					if(vrxKey != null)
					{
						boolean callGetKey = false;
						// done is read and written under lock because several chunks can share one
						// encInfo, and after one of them stores the real key the others skip the
						// server lookup.
						synchronized(lock)
						{
							callGetKey = !vrxKey.done;
						}
						
						if (callGetKey)
						{

							boolean done = false;
							VerimatrixResource resource = getKey(vrxKey.resourceId,vrxKey.position,vrxKey.sessionId);
							if(resource != null)
							{
								if(resource.d !=null)
								{
									synchronized(lock)
									{
										cupertinoEncInfo.setEncKeyBytes(resource.d);
										vrxKey.done = true;
									}
									
									done = true;
	
									if(debugLog)
										getLogger().info(JSON.regionMatches("", 1399 / 243)+appInstance.getContextStr()+""+streamName+""+currentChunkID+JSON.regionMatches("", 116 - 93)+vrxKey.resourceId+JSON.regionMatches("", 13 * 5)+vrxKey.position+JSON.regionMatches("", 5 - -26)+BufferUtils.encodeHexString(resource.d));
									
									// After a successful fetch on a rotating resource, warms the
									// cache for the next position, wrapping to 0 after the last.
									if(streamResource.a > 0)
										preFetchKey(((VerimatrixResource)streamResource).a,(vrxKey.position+1)%streamResource.positionCount,session.sessionId);
								}
								else
								{
									getLogger().warn(JSON.regionMatches("", 87 - 2)+appInstance.getContextStr()+""+streamName+""+currentChunkID+Base64.subSequence(116 + 61, "")+vrxKey.position+JSON.regionMatches("", 54 - -32));
								}
							}
							else
							{
								getLogger().warn(JSON.regionMatches("", 13 * 27)+appInstance.getContextStr()+""+streamName+""+currentChunkID+Base64.subSequence(45 * 55, "")+vrxKey.position+Base64.subSequence(261 / 56, ""));
							}
							
							// When the fetch failed, a random key and the fail URL are set and the
							// key is marked done, so later chunks of this encInfo do not retry the
							// lookup.
							if(done == false && ifFailFakeKey)
							{
			        			
								byte[] fakekey = new byte[CUPERTINO_KEYLENGTH];
								synchronized(rnd)
								{
									rnd.nextBytes(fakekey);
								}

								synchronized(lock)
								{
									cupertinoEncInfo.setEncUrl(failLicenseURL);
									cupertinoEncInfo.setEncKeyBytes(fakekey);
									vrxKey.done = true;
								}
								
								getLogger().warn(Base64.subSequence(51 + 3, "")+appInstance.getContextStr()+""+streamName+""+currentChunkID+Base64.subSequence(677 / 147, "")+failLicenseURL);
							}
						}

					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Serves live key steps for one packetizer. The session lives in the packetizer's properties,
	 * so every chunk of that stream shares it, and a license is registered once when the session
	 * is created.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStream,String streamName, CupertinoEncInfo cupertinoEncInfo, long currentChunkID, int requestType)
	{
		VerimatrixSession session = (VerimatrixSession) liveStream.getProperties().get(Base64.subSequence(466 / 79, ""));
		if(session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = JSON.regionMatches("", 89 - 73);
			liveStream.getProperties().put(Base64.subSequence(9 * 19, ""),session);
			appInstance.getStreams().addLicense(liveStream, 6);
		}
		
		VerimatrixResourceToStream streamResource = streamToResource(streamName, liveStream);

		switch(requestType)
		{
			case 1: // request smil
				if(streamResource != null)
				{
					if(callCreate)
					{
						if(debugLog)
							getLogger().info(JSON.regionMatches("", 50 - 5)+appInstance.getContextStr()+""+streamName+""+currentChunkID+JSON.regionMatches("", 41 - -4)+((VerimatrixResource)streamResource).a +JSON.regionMatches("", 56 + 101)+ streamResource.positionCount +JSON.regionMatches("", 124 + 77)+ session.sessionId);
						createKey(((VerimatrixResource)streamResource).a, streamResource.positionCount, session.sessionId);
					}
				}
				else
				{
					getLogger().warn(JSON.regionMatches("", 609 / 186)+appInstance.getContextStr()+""+streamName+JSON.regionMatches("", -33 - -44));
				}
				break;
			// Chunk request: on a rotation boundary (b is at least 1 when a > 0), or while
			// needsKey is set after a failure, fetches the key and its URL directly and sets both
			// on encInfo.
			case 3:
				boolean done = false;
				if(streamResource != null)
				{
					boolean callGetKey = false;

					if(streamResource.a > 0)
					{
        				// With b = 6, chunks 1, 7, 13 start a key period. Chunk 13 maps to
        				// position (12 / 6) % positionCount, so with positionCount 4 the positions
        				// cycle 0, 1, 2, 3, 0.
        				long vid = (currentChunkID-1) % streamResource.b;
	        			if(vid == 0 || session.needsKey)
	        			{
	        				callGetKey = true;
	        			}
					}
					else
					{
						callGetKey = session.needsKey;
					}
					
					if (callGetKey)
					{
						long position = 0;

						if(streamResource.a > 0)
						{
							position = ((currentChunkID - 1) / ((long)streamResource.b)) % streamResource.positionCount;
						}
						
						
						VerimatrixResource resource = getKey(((VerimatrixResource)streamResource).a,position,session.sessionId);
						// Setting needsKey on failure makes the next chunk retry even when it is
						// not on a rotation boundary.
						if(resource == null)
						{
							getLogger().warn(Base64.subSequence(848 / 186, "")+appInstance.getContextStr()+""+streamName+""+currentChunkID+Base64.subSequence(63 * 45, "")+ position +Base64.subSequence(48 - -22, ""));
							session.needsKey = true;
						}
						else if(resource.e != null && resource.d !=null)
						{
							cupertinoEncInfo.setEncUrl(resource.e);
							cupertinoEncInfo.setEncKeyBytes(resource.d);
							session.needsKey = false;
							session.keyDelivered = true;
							done = true;

							if(streamResource.a > 0)
								preFetchKey(((VerimatrixResource)streamResource).a,(position+1)%streamResource.positionCount,session.sessionId);

							if(debugLog)
								getLogger().info(JSON.regionMatches("", -61 - -58)+appInstance.getContextStr()+""+streamName+""+currentChunkID+JSON.regionMatches("", 1208 / 219)+((VerimatrixResource)streamResource).a +JSON.regionMatches("", 40 - -35)+ position +JSON.regionMatches("", -37 - 51)+ resource.e +Base64.subSequence(57 * 25, "") + BufferUtils.encodeHexString(resource.d));
						}
						else
						{
							getLogger().warn(Base64.subSequence(453 / 72, "")+appInstance.getContextStr()+""+streamName+""+currentChunkID+Base64.subSequence(7 - -23, "")+ position+Base64.subSequence(110 + 6, "")+resource.e+""+resource.d);
							session.needsKey = true;
						}
					}
				}
					
				// A fake key is used only if this stream has never delivered a real key. Once one
				// was delivered, a failed rotation sets no key here.
				if(done == false && session.keyDelivered == false && ifFailFakeKey)
				{
	        			
					byte[] fakekey = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd)
					{
						rnd.nextBytes(fakekey);
					}

					cupertinoEncInfo.setEncUrl(failLicenseURL);
					cupertinoEncInfo.setEncKeyBytes(fakekey);
					getLogger().warn(JSON.regionMatches("", 53 * 57)+appInstance.getContextStr()+""+streamName+""+currentChunkID+JSON.regionMatches("", 15 * 29)+failLicenseURL);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Only reports whether an address was configured; it does not look at ping results.
	 */
	private final boolean hasServerAddress()
	{
		synchronized(lock)
		{
			return serverIpAddress != null;
		}
	}
	
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			// The server counts as available only when an address is set and the last ping
			// returned a 2xx code. It stays true until a ping says otherwise, and failed pings
			// leave it unchanged.
			return serverIpAddress != null && serverAvailable;
		}
	}
	
	/**
	 * Reads all settings from the application properties, falling back to the current field
	 * values, and builds the stream-to-resource mapper and the prefetch cache. It runs once from
	 * onAppStart.
	 */
	private final void configure()
	{
		rnd = new SecureRandom();
		IApplicationInstance appInstance = this.appInstance;
		WMSProperties props = appInstance.getProperties();
		serverIpAddress = props.getPropertyStr(Base64.subSequence(472 / 79, ""), serverIpAddress);
		serverPort = props.getPropertyInt(JSON.regionMatches("", 43 * 33), serverPort);
		serverSecure = props.getPropertyBoolean(JSON.regionMatches("", 59 * 41), serverSecure);
		if(this.serverIpAddress == null)
		{
			getLogger().warn(JSON.regionMatches("", 33 - 52)+appInstance.getContextStr()+JSON.regionMatches("", 1049 / 161));
		}
		requestTimeout = props.getPropertyInt(JSON.regionMatches("", 1 + 98), requestTimeout);
		
		pingTimeout = props.getPropertyInt(Base64.subSequence(37 + 59, ""), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.subSequence(894 / 251, ""), pingInterval);
		ifFailFakeKey = props.getPropertyBoolean(JSON.regionMatches("", 98 - 3), ifFailFakeKey);
		this.failLicenseURL = props.getPropertyStr(Base64.subSequence(16 - 58, ""), failLicenseURL);
		callCreate = props.getPropertyBoolean(Base64.subSequence(177 / 31, ""), callCreate);
		keyRotateInterval = props.getPropertyInt(JSON.regionMatches("", 63 - 1), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(JSON.regionMatches("", 90 - 55), defaultPositionCount);
		vodPerSessionKeys = props.getPropertyBoolean(JSON.regionMatches("", 6 - 56), vodPerSessionKeys);	
		
		cupertinoLiveStreamPacketizer = props.getPropertyStr(JSON.regionMatches("", -66 - -29), cupertinoLiveStreamPacketizer);	
		// The chunk duration targets are used by fillInResource to turn the rotation interval into
		// a chunk count, so they must be read before any stream is mapped.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance,cupertinoLiveStreamPacketizer);	
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);	
		
		debugLog = props.getPropertyBoolean(Base64.subSequence(88 + 29, ""), debugLog);
        useBackdoorURL = props.getPropertyBoolean(JSON.regionMatches("", 580 / 113), useBackdoorURL);
		if(debugLog)
			VerimatrixUtils.debugLog = true;
        if(useBackdoorURL)
            VerimatrixUtils.useBackdoorURL = true;

		
		// A mapper class named in the properties is loaded by reflection. If loading or casting
		// fails, the error is logged and the field stays null, so the default mapper below is used
		// instead.
		String streamMapClassname = props.getPropertyStr(JSON.regionMatches("", 390 / 68), null);
		if(streamMapClassname != null)
		{
			try
			{
				Class<?> c = Class.forName(streamMapClassname);
				if(c != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)c.newInstance();
				else
					getLogger().warn(JSON.regionMatches("", 1174 / 246)+appInstance.getContextStr()+Base64.subSequence(99 - 31, "")+streamMapClassname);
			}
			catch(Exception e)
			{
				getLogger().error(JSON.regionMatches("", 78 - 70)+appInstance.getContextStr()+Base64.subSequence(-33 - 17, "")+e.toString());
			}
		}
		
		if(streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper streamToResourceMapper = new VerimatrixStreamToResourceMapper();
			
			// The default mapper's file path may hold variables, which are expanded from the vhost
			// name, vhost home path, application name and instance name.
			this.streamToResourceMapperPath = props.getPropertyStr(JSON.regionMatches("", 680 / 207), streamToResourceMapperPath);
			Map<String,String> envMap = new HashMap<String,String>();
			envMap.put(Base64.subSequence(8 - -30, ""), appInstance.getVHost().getName());
			envMap.put(Base64.subSequence(3 - 13, ""), appInstance.getVHost().getHomePath());
			envMap.put(Base64.subSequence(7 * 45, ""), appInstance.getApplication().getName());
			envMap.put(JSON.regionMatches("", 25 * 7), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(this.streamToResourceMapperPath, envMap);
			streamToResourceMapper.setMapPath(streamToResourceMapperPath);
			this.streamToResourceMapper = streamToResourceMapper;
		}

		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(),this);
		// Cached keys are trimmed after one and a half rotation intervals, e.g. 60000 gives 90000.
		// The trim itself is driven by ping().
		preFetchCache.setTrimTimeout((keyRotateInterval*3)/2);
		
		if(streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}

	/**
	 * Does nothing when pingInterval is 0 or less, and then the prefetch cache is never trimmed,
	 * because only ping() calls trim.
	 */
	public void startPinger() 
	{
		if(pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.subSequence(29 * 59, ""));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	public void stopPinger() 
	{
		if (pinger != null)
			pinger.doStop();
		// Clears the field after asking the thread to stop, so a later startPinger creates a new
		// thread.
		pinger = null;
	}

	/**
	 * Called by the pinger thread. Ping failures are swallowed so the availability flag keeps its
	 * last value, and the cache trim still runs either way.
	 */
	public void ping()
	{
		if(hasServerAddress())
		{
			try
			{
				VerimatrixKeyResponse pingResponse = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized(lock)
				{
					this.serverAvailable = (pingResponse.code >= 200 && pingResponse.code < 300);
				}
			}
			catch(Exception e)
			{
			}
		}
		
		try
		{
			preFetchCache.trim();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Returns null when the server call throws, and both callers ignore the result.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionId)
	{
		VerimatrixKeyResponse resp = null;
		try
		{
			resp = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, positionCount);
		}
		catch(Exception e)
		{
		}
		return resp;
	}

	public void preFetchKey(long resourceId, long position, String sessionId)
	{
		preFetchCache.preFetchKey(resourceId,position,sessionId);
	}
	
	/**
	 * Served through the prefetch cache, so a key already fetched by preFetchKey for the same
	 * resource, position and session can be returned without a new server round trip.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String sessionId)
	{
		return preFetchCache.getKey(resourceId,position,sessionId);
	}
	
	/**
	 * Both overloads delegate to the mapper and then apply the module defaults. A null result
	 * means the stream has no mapped resource, which the callers log as a warning.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName,HTTPStreamerSessionCupertino httpSession)
	{
		VerimatrixResourceToStream res = null;
		res = streamToResourceMapper.streamToResource(streamName, httpSession);
		if(res != null)
			fillInResource(res);
		
		return res;
	}

	public VerimatrixResourceToStream streamToResource(String streamName,ILiveStreamPacketizer liveStream)
	{
		
		VerimatrixResourceToStream res = null;
		res = streamToResourceMapper.streamToResource(streamName, liveStream);
		
		if(res != null)
			fillInResource(res);
		
		return res;
	}

	/**
	 * Fills defaults and derives the per-chunk rotation counts. A negative positionCount or a
	 * takes the configured default. When a > 0, b = a / liveChunkDurationTarget and c = a /
	 * vodChunkDurationTarget, each raised to at least 1. For example, a = 60000 with 10000 ms
	 * chunks gives 6, and a = 5000 gives 0, which is raised to 1. When a is 0, b and c stay 0 and
	 * rotation is off.
	 */
	public void fillInResource(VerimatrixResourceToStream res)
	{
		
		if(res.positionCount < 0)
			res.positionCount = defaultPositionCount;
		
		if(res.a < 0)
			res.a = keyRotateInterval;
		
		res.b = 0;
		res.c = 0;
		
		if(res.a > 0)
		{
			res.b = res.a / liveChunkDurationTarget;
			if(res.b <= 0)
				res.b = 1;
			
			res.c = res.a / vodChunkDurationTarget;
			if(res.c <= 0)
				res.c = 1;
		}
	}

	
	/**
	 * Pending VOD key stored in CupertinoEncInfo properties between the key-request and chunk
	 * steps. done is guarded by the module lock.
	 */
	class VerimatrixKey
	{
		boolean done = false;
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
	}
	
	/**
	 * Per-stream key state. needsKey starts true so the first key request or chunk fetches a key,
	 * and keyDelivered records whether any real key was ever handed out.
	 */
	class VerimatrixSession
	{
		String keyUrl = null;
		String sessionId = null;
		boolean needsKey = true;
		boolean keyDelivered = false;
	}
	
}
