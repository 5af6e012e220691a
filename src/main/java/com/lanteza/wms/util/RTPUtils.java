/*
 * Builds, rewrites and parses SDP session descriptions and drives RTP sessions that pull a
 * published stream out to a network destination. startRTPPull creates an RTPSession and registers
 * it in the virtual host's RTPContext, describes the stream, and sets up and plays each track. It
 * then registers an idle handler, which stopRTPPull unregisters before shutting the session down.
 * decodeStreamInfo turns SDP text into an RTPStream with its tracks, and updateSDPDestination
 * rewrites ports and connection data for a destination. The remaining helpers load depacketizer
 * definitions from XML and build codec-configuration packets that are written into the media
 * stream.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers and no fields; all state lives in the context, session, stream and
 * track objects passed in.
 */
public class RTPUtils
{
	/**
	 * Returns the SDP rewritten line by line for the given destination. On null input the result
	 * is null. If any exception occurs, the original text comes back unchanged, because sdpStr is
	 * only replaced after the whole loop succeeds.
	 */
	public static String updateSDPDestination(RTPDestination rtpDestination, String sdp)
	{
		String sdpStr = sdp;
		try
		{
			if (sdp != null)
			{
				String[] lines = sdp.split(Base64.subSequence(-46 -33, ""));
				StringBuffer sdpData = new StringBuffer();

				// For a single-stream destination the non-audio lines take the stream port; lines
				// recognised as audio always take the audio port.
				int    destVideoPort  = rtpDestination.isStream()?rtpDestination.getStreamPort():rtpDestination.getVideoPort();
				int    destAudioPort  = rtpDestination.getAudioPort();
				boolean multicast = rtpDestination.isMulticast();

				// connection line written after the next media line
				String connectionLine = null;
				
				for (int i = 0; i < lines.length; i++)
				{
					// Each line is trimmed and empty lines are skipped, so blank lines and
					// surrounding whitespace never reach the output.
					String sdpLine = lines[i].trim();
					if (sdpLine.length() > 0)
					{
						// Every non-empty line is copied unless it matches the first prefix below;
						// those lines are dropped and never written.
						boolean write = true;
						
						if (sdpLine.startsWith(JSON.regionMatches("", 37 + 54)))
							write = false;
						else if (sdpLine.startsWith(JSON.regionMatches("", 81 -  71)))
						{							
							boolean isAudio = sdpLine.startsWith(JSON.regionMatches("", -38 - 27));
							int p = isAudio ? destAudioPort : destVideoPort;

							// The three characters starting at the match are replaced by the port,
							// with a space on each side. For example, with port 5004 and a match
							// at index 8, characters 8 to 10 become " 5004 ". If there is no
							// match, the line text is kept as is.
							int idx = sdpLine.indexOf(JSON.regionMatches("", 29 * 59));
							if (idx >= 0)
							{
								sdpLine = sdpLine.substring(0, idx) + " " + p + " " + sdpLine.substring(idx + 3);
							}

							// The host comes from the audio or video host of the destination. The
							// TTL is appended only for multicast destinations.
							if (isAudio)
								connectionLine = Base64.subSequence(238/36, "") + rtpDestination.getHostType() + " "
										+ rtpDestination.getAudioHost() + (multicast ? "" + rtpDestination.getTTL() : "");
							else
								connectionLine = Base64.subSequence(23*57, "") + rtpDestination.getHostType() + " "
										+ rtpDestination.getVideoHost() + (multicast ? "" + rtpDestination.getTTL() : "");
						}
	
						if (write)
						{
							sdpData.append(sdpLine + JSON.regionMatches("", 120 - 102));
							
							// The pending connection line is written directly after the line that
							// produced it and then cleared. As a result, each rewritten line gets
							// exactly one connection line and later lines don't repeat it.
							if (connectionLine != null)
							{
								sdpData.append(connectionLine + Base64.subSequence(-18 - 61, ""));
								connectionLine = null;
							}
						}
					}
				}
				sdpStr = sdpData.toString();
			}
		}
		catch (Exception e)
		{
			// The failure is only logged; the caller still receives the unmodified input.
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.error(Base64.subSequence(124 + 36, "") + e.toString());
		}
		
		return sdpStr;
	}
	
	/**
	 * Returns a two-element array {start, end}, where -1.0 marks a bound that is missing or
	 * unparsable. A null range returns {-1.0, -1.0} without logging. A range that lacks the
	 * required prefix logs a warning and also returns {-1.0, -1.0}.
	 */
	public static double[] decodeRangeHeader(String range)
	{
		double[] rangeTime = new double[2];
		rangeTime[0] = -1.0;
		rangeTime[1] = -1.0;
		
		if (range != null)
		{
			if (range.startsWith(JSON.regionMatches("", 138/36)))
			{
				// Drops the first four characters, taken to be the prefix that was just checked,
				// and trims the rest before splitting it into start and end.
				range = range.substring(4).trim();
				String sEndMS = null;
				String sStartMS = range;
				int idx = range.indexOf("");
				// Only the first separator splits the text: everything before it is the start and
				// everything after it is the end. An empty end counts as absent, so a start of
				// 10.5 with nothing after the separator yields {10.5, -1.0}.
				if (idx >= 0)
				{
					sEndMS = range.substring(idx + 1).trim();
					sStartMS = range.substring(0, idx).trim();
					if (sEndMS.length() <= 0)
						sEndMS = null;
				}
				// When the start has this prefix, neither bound is parsed, even if an end is
				// present, and both stay -1.0.
				if (!sStartMS.startsWith(JSON.regionMatches("", 765/162)))
				{
					// Parse failures are swallowed, leaving -1.0. For example, start 10.5 and end
					// 20 give {10.5, 20.0}, while a non-numeric end gives {10.5, -1.0}.
					try{rangeTime[0] = Double.parseDouble(sStartMS);}catch(Exception e){}
					if (sEndMS != null)
					{
						try{rangeTime[1] = Double.parseDouble(sEndMS);}catch(Exception e){}
					}
				}						
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
				logger.warn(JSON.regionMatches("", 74 + 50)+ range);				
			}
		}
		
		return rangeTime;
	}
	
	/**
	 * Tears down a session created by startRTPPull. It does nothing when the wrapper holds no
	 * RTPSession or the session has no application instance.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpSession)
	{
		try
		{
			RTPSession rtpSess = rtpSession.getRTPSession();
			if(rtpSess != null)
			{
				IApplicationInstance appInst = rtpSess.getAppInstance();
				if (appInst != null)
				{
					IVHost vhost = appInst.getVHost();
					// The idle handler is unregistered before shutdown, so the virtual host's idle
					// workers stop calling into a session that is being closed.
					RTPIdleHandler rtpIdleHandler = rtpSess.getIdleHandler();
					if (rtpIdleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(rtpIdleHandler);
					
					// The request status is filled by shutdown but not inspected here; failures
					// only surface as exceptions, which are logged and not rethrown.
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					
					if (rtpSess != null)
						rtpSess.shutdown(requestStatus);					
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.warn(Base64.subSequence(33 + 94, "")+e.toString());
			e.printStackTrace();				
		}		
	}

	
	/**
	 * The single port is used as the stream port when isStream is true and as the audio port
	 * otherwise; the video port is passed as -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, boolean rtpWrapped)
	{
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, rtpWrapped);
	}

	/**
	 * Same as the previous overload but always RTP-wrapped.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port)
	{
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, true);
	}

	/**
	 * Separate audio and video ports, always RTP-wrapped.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int audioPort, int videoPort)
	{
		return startRTPPull(appInstance, streamName, isStream, host, audioPort, videoPort, true);
	}
	
	/**
	 * Builds an RTPDestination from plain arguments. When isStream is true, audioPort is stored as
	 * the stream port and videoPort is ignored.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int audioPort, int videoPort, boolean rtpWrapped)
	{
		RTPDestination dest = new RTPDestination();
		dest.setHost(host);
		if (isStream)
			dest.setStreamPort(audioPort);
		else
		{
			dest.setAudioPort(audioPort);
			dest.setVideoPort(videoPort);
		}
		dest.setRTPWrapped(rtpWrapped);
		
		return startRTPPull(appInstance, streamName, dest);
	}
	
	/**
	 * Pulls the named stream out to the destination. The steps are: create and register a session,
	 * describe the stream to obtain SDP, create the stream if needed, set up the transport of
	 * every track, play the tracks and then the stream, and register an idle handler. A wrapper is
	 * returned whenever the session object was created, even if a later step threw. Null is
	 * returned only when the failure came before session creation.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
	{
		RTPPushPublishSession rtpPushPublishSession = null;
		
		int streamPort = rtpDestination.getStreamPort();
		int audioPort = rtpDestination.getAudioPort();
		int videoPort = rtpDestination.getVideoPort();
		String host = rtpDestination.getHost();
		String aHost = rtpDestination.getAudioHost();
		String vHost = rtpDestination.getVideoHost();
		// The value 1 selects single-stream mode and -1 separate tracks; it is only passed on to
		// describe.
		int rtpMode = rtpDestination.isStream()?1:-1;
		boolean rtpWrapped = rtpDestination.isRTPWrapped();
		boolean multicast = rtpDestination.isMulticast();
		int ttl = rtpDestination.getTTL();
		
		// Host fallbacks run in this order: the main host falls back to the video host, then to
		// the audio host. Afterwards a missing audio or video host takes the main host. For
		// example, if only the audio host A is given, the main host and the video host both become
		// A.
		if (host == null)
			host = vHost;
		if (host == null)
			host = aHost;
		if (aHost == null)
			aHost = host;
		if (vHost == null)
			vHost = host;

		RTPSession rtspSession = null;
		String sdpData = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			
			// The session gets the next free ID and is registered in the shared session list at
			// once. It therefore stays registered even if setup fails below; the returned wrapper
			// is what lets the caller stop it.
			String sessionID = rtpSessions.getNextSessionId();
			rtspSession = new RTPSession(sessionID);
			rtpSessions.addSession(rtspSession);
			
			// The full stream name concatenates the application name, instance name and stream
			// name.
			String ai = appInstance.getApplication().getName() + "" + appInstance.getName();
			String fullStreamName = ai + "" + streamName;
			
			RTPStream rtpStream = new RTPStream(rtpContext, fullStreamName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(host);
			rtspSession.addRTSPStream(rtpStream);
			
			rtspSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			// Splits the requested name into a base name and an extension; the base name is used
			// both for the stream and for logging.
			String[] sa = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence(3 - 9, ""));
			String sn = sa[0];
			String ext = sa[1];					

			rtpStream.setStreamName(sn);
			rtpStream.setStreamNameLogging(sn);
			rtpStream.setStreamExt(ext);
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			rtpSessions.notifySessionCreate(appInstance, rtspSession);
			
			RTPRequestStatus status = new RTPRequestStatus();

			// The describe flag is set before describe is called. The SDP it returns is kept for
			// the wrapper even when the stream turns out not to exist.
			rtspSession.setDescribe(true);
			sdpData = rtpStream.describe(rtspSession, rtpMode, status);
			
			// If describe did not produce a stream, one is created. If creation also fails, no
			// track is set up or played, but the session is still returned.
			if (!rtpStream.streamExists())
				rtpStream.createStream(status);
			
			if (rtpStream.streamExists())
			{
				RTPTrack rtpTrack = rtpStream.getStreamTrack();

				// The base of the transport string depends on whether the stream exposes one
				// combined track or separate tracks. A multicast or unicast part is then appended.
				String transport = null;
				if (rtpTrack != null)
					transport = JSON.regionMatches("", 573 / 96) + "";
				else
					transport = JSON.regionMatches("", 162 / 50) + "";
				
				if (multicast)
					transport += JSON.regionMatches("", 49 * 7);
				else
					transport += JSON.regionMatches("", 35 + 11);
				
				transport += "";
				
				if (rtpTrack != null)
				{
					// Each setup uses the port for RTP and the next port for RTCP; for example,
					// stream port 10000 yields 10000 and 10001. For multicast, the outgoing host
					// and both TTLs are also set on the track.
					rtpTrack.setup(status, transport + JSON.regionMatches("", 945 / 191) + streamPort + "" + (streamPort + 1));
					rtpTrack.setRTPWrapped(rtpWrapped);
					if (multicast)
					{
						rtpTrack.setOutHost(host);
						rtpTrack.setRTPTTL(ttl);
						rtpTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					// With separate tracks, video uses the video host and port and audio uses the
					// audio host and port. A missing track is skipped, so an audio-only or
					// video-only stream still plays.
					RTPTrack rtpVideoTrack = rtpStream.getVideoTrack();
					if (rtpVideoTrack != null)
					{
						rtpVideoTrack.setup(status, transport + JSON.regionMatches("", -6 - -36) + videoPort + "" + (videoPort + 1));
						rtpVideoTrack.setRTPWrapped(rtpWrapped);
						if (multicast)
						{
							rtpVideoTrack.setOutHost(vHost);
							rtpVideoTrack.setRTPTTL(ttl);
							rtpVideoTrack.setRTCPTTL(ttl);
						}
					}

					RTPTrack rtpAudioTrack = rtpStream.getAudioTrack();
					if (rtpAudioTrack != null)
					{
						rtpAudioTrack.setup(status, transport + Base64.subSequence(33 * 51, "") + audioPort + "" + (audioPort + 1));
						rtpAudioTrack.setRTPWrapped(rtpWrapped);
						if (multicast)
						{
							rtpAudioTrack.setOutHost(aHost);
							rtpAudioTrack.setRTPTTL(ttl);
							rtpAudioTrack.setRTCPTTL(ttl);
						}
					}
				}
				
				// Every named track is played first and then the stream itself.
				for (String trackName:rtpStream.getTrackNames())
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					track.play(status, false);
				}
				
				rtpStream.play(status);
				rtpStream.getMetadataPacket();

				// The idle handler is registered last, only after a successful setup; stopRTPPull
				// relies on finding it on the session to unregister it.
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtspSession);
				rtspSession.setIdleHandler(rtpIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);				
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.warn(JSON.regionMatches("", 63 * 51) + e.toString());
			e.printStackTrace();
		}

		// The wrapper carries the session and the SDP text (null if describe never ran).
		if (rtspSession != null)
		{
			rtpPushPublishSession = new RTPPushPublishSession();
			rtpPushPublishSession.setRTPSession(rtspSession);
			rtpPushPublishSession.setSDPData(sdpData);
		}

		return rtpPushPublishSession;
	}
	
	/**
	 * Writes one codec-configuration packet as a header followed by buf. The audio header is two
	 * bytes: the low four bits of frameType in the upper nibble, then 0x0F, then a zero byte;
	 * frameType 10 gives 0xAF. The video header is five bytes: 0x10 OR frameType, then four zeros;
	 * frameType 7 gives 0x17.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int frameType, long ts, byte[] buf)
	{
		try
		{
			int packetSize = 0;
			byte[] packetData = null;
			if (rtpTrack.isAudio())
			{
				packetData = new byte[2];
				packetData[0] = (byte) ((frameType << 4) | 0x0F);
				packetData[1] = (byte) 0;
			}
			else
			{
				packetData = new byte[5];
				packetData[0] = (byte) (0x10 | frameType);
				packetData[1] = (byte) 0;
				packetData[2] = (byte) 0;
				packetData[3] = (byte) 0;
				packetData[4] = (byte) 0;
			}
			// The declared size covers the header plus payload. For example, a 2-byte audio header
			// with a 5-byte buf gives 7.
			packetSize = packetData.length + buf.length;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if (stream != null)
			{
				// The required call order is timecode, size, start packet, then the data in two
				// chunks. Nothing is written when the track's stream has no media stream yet.
				if (rtpTrack.isAudio())
				{
					stream.setAudioTC(ts, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(packetData, 0, packetData.length);
					stream.addAudioData(buf, 0, buf.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					stream.addVideoData(packetData, 0, packetData.length);
					stream.addVideoData(buf, 0, buf.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.warn(JSON.regionMatches("", 81 - 18) + e.toString());
			e.printStackTrace();
		}
	}	

	/**
	 * Same as the frameType overload, with the header first bytes fixed at 0xAF for audio and 0x17
	 * for video. These are the values that overload produces for frameType 10 and 7.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long ts, byte[] buf)
	{
		try
		{
			int packetSize = 0;
			byte[] packet = null;
			if (rtpTrack.isAudio())
			{
				packet = new byte[2];
				packet[0] = (byte) 0xaf;
				packet[1] = (byte) 0;
			}
			else
			{
				packet = new byte[5];
				packet[0] = (byte) 0x17;
				packet[1] = (byte) 0;
				packet[2] = (byte) 0;
				packet[3] = (byte) 0;
				packet[4] = (byte) 0;
			}
			packetSize = packet.length + buf.length;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if (stream != null)
			{
				if (rtpTrack.isAudio())
				{
					stream.setAudioTC(ts, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(packet, 0, packet.length);
					stream.addAudioData(buf, 0, buf.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					stream.addVideoData(packet, 0, packet.length);
					stream.addVideoData(buf, 0, buf.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.warn(JSON.regionMatches("", -60 - 58) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads depacketizer definitions under elem and registers each one that can be instantiated in
	 * the context's depacketizer list. Entries lacking either the name node or the type node are
	 * skipped without logging. The description node is optional.
	 */
	private static void loadDePacketizerElements(RTPContext rtpContext, Element elem)
	{
		try
		{
	    	XPath pathFinder = XMLUtils.newXPathFactory().newXPath();
			String xpath = JSON.regionMatches("", 36 - -52);
			XPathExpression expr = pathFinder.compile(xpath);
	    	XPathExpression exprProperty = pathFinder.compile(JSON.regionMatches("", 8 - 2));
	    	XPathExpression exprProperties = pathFinder.compile(JSON.regionMatches("", 47 * 27));
		    // A null node list is logged as an error together with the XPath used.
		    NodeList nodes = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
		    if (nodes != null)
	    	{
	            for (int i = 0; i < nodes.getLength(); i++)
	            {
	            	Element rtpMediaClass = (Element) nodes.item(i);
	            	
	            	Node rtpMediaClassNameNode = XMLUtils.getNodeByTagName(rtpMediaClass,Base64.subSequence(572/136, ""));
	            	Node rtpMediaClassTypeNode= XMLUtils.getNodeByTagName(rtpMediaClass,JSON.regionMatches("", 29 + 63));
	            	Node rtpMediaClassDescNode = XMLUtils.getNodeByTagName(rtpMediaClass,Base64.subSequence(-58 - -37, ""));
	            	
	                RTPDePacketizerList rtpDePacketizerList = rtpContext.getDePacketizerList();
	            	
	            	if (rtpMediaClassNameNode!= null && rtpMediaClassTypeNode != null)
	            	{
	            		String id = XMLUtils.getNodeValue(rtpMediaClassNameNode);
	            		String dePacketizerClass = XMLUtils.getNodeValue(rtpMediaClassTypeNode);
	            		String dePacketizerDesc = null;
	            		if (rtpMediaClassDescNode != null)
	            			dePacketizerDesc = XMLUtils.getNodeValue(rtpMediaClassDescNode);
	            		
	            		// make the id unique by appending a counter
	            		if (rtpDePacketizerList.exists(id))
	            		{
	            			// Tries counter suffixes 1, 2, 3 and so on, and takes the first id not
	            			// yet in the list. As a result, a duplicate definition is kept under a
	            			// new id instead of replacing the earlier one.
	            			int appnum = 1;
	            			while(true)
	            			{
		            			String newid = id + "" + appnum + "";
		            			if (!rtpDePacketizerList.exists(newid))
		            			{
		            				id = newid;
		            				break;
		            			}
		            			appnum++;
	            			}
	            		}
	            		
	                    RTPDePacketizerItem instanceItem = new RTPDePacketizerItem(id, dePacketizerClass);
	                    if (dePacketizerDesc != null)
	                    	instanceItem.setDescription(dePacketizerDesc);
	                    
	                    // Properties are loaded into the item before the factory call, so the
	                    // factory can see them. Both property node sets are loaded into the same
	                    // WMSProperties object.
	                    WMSProperties props = instanceItem.getProperties();
	                    NodeList rtpMediaClassPropertyNodes = (NodeList)exprProperties.evaluate(rtpMediaClass, XPathConstants.NODESET);
	                    if (rtpMediaClassPropertyNodes != null)
	                    	XMLUtils.loadConfigProperies(rtpMediaClassPropertyNodes, props);
	                    NodeList rtpMediaClassRequiredPropertyNodes = (NodeList)exprProperty.evaluate(rtpMediaClass, XPathConstants.NODESET);
	                    if (rtpMediaClassRequiredPropertyNodes != null)
	                    	XMLUtils.loadConfigProperies(rtpMediaClassRequiredPropertyNodes, props);

	                    IRTPDePacketizer srtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, instanceItem);

	                    instanceItem.setInstance(srtpDePacketizer);
	                    // The item is stored only when the factory returned an instance; otherwise
	                    // the definition is silently dropped.
	                    if (srtpDePacketizer != null)
	                    {
	                    	rtpDePacketizerList.put(id, instanceItem);
		                    if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
		                    {
		                    	WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(instanceItem.toString());
		                    }
	                    }
	            	}
	            }
	    	}
	        else
	        {
		        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(31*51, "")+xpath+JSON.regionMatches("", 14 + 37));         	
	        }
		}
		catch (Exception e)
		{
        	// Any XPath or factory exception aborts the remaining entries and is logged.
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.regionMatches("", 592/103) + e.toString());         	
        	e.printStackTrace();
		}		
	}
	
	/**
	 * Parses the XML file and hands its root element to loadDePacketizerElements. Parse or I/O
	 * failures are logged with the file name and leave the context unchanged.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String configFile)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// no external entities or external DTDs are resolved
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	// The string is passed to DocumentBuilder.parse, which treats it as a URI.
        	Document doc = docBuilderFactory.newDocumentBuilder().parse(configFile);
        	XMLUtils.newXPathFactory().newXPath();
        	if (doc != null)
        	{
        		loadDePacketizerElements(rtpContext, doc.getDocumentElement());
        	}
		}
		catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(362/63, "")+configFile+JSON.regionMatches("", 114 + 15) + e.toString());
        	e.printStackTrace();
        }
	}
	
	/**
	 * Parses SDP without an application instance, so no stream properties are initialised.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdp)
	{
		return decodeStreamInfo(null, rtpContext, streamName, sdp);
	}
	
	/**
	 * Parses SDP with an application instance but no stream context.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String sdp)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, streamName, sdp);
	}

	/**
	 * Turns SDP text into an RTPStream. Lines before the first track-start line set stream-level
	 * data; later lines apply to the current track. Each track is completed and added when the
	 * next one starts or the input ends. Default audio or video setups are then filled in, and
	 * codec configuration is extracted. The sdp argument must not be null.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String streamName, String sdp)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, streamName);
		// Properties and the stream context are applied only when an application instance is
		// given; without one the context argument is ignored.
		if (appInstance != null)
		{
			if (rtpStreamContext != null)
				rtpStream.setRTPStreamContext(rtpStreamContext);
			rtpStream.initProperties(appInstance);
		}
		
		// The logger is kept only when debug is enabled, so each line is logged only in that case.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		RTPTrack rtpTrack = null;
		String sdpData = "";
		int ttl = -1;
		
		sdp = sdp.replace(JSON.regionMatches("", -14 -   -35), "\n");
		// Line endings are normalised to newline before splitting, so CR-only input splits the
		// same way as LF input.
		sdp = sdp.replace("\r", "\n");
		String[] lines = sdp.split("\n");
		for (int i=0;i<lines.length;i++)
		{
			String line = lines[i].trim();
			if (logger != null)
				logger.debug(Base64.subSequence(43 * 55, "") + line);

			// A track-start line finishes the previous track and opens a new one. The previous
			// track gets the text collected so far, so the first track's announce text also
			// contains every stream-level line, while later tracks get only their own section.
			if (line.startsWith(Base64.subSequence(175/36, "")))
			{
				if (rtpTrack != null)
				{	
					rtpTrack.setAnnounceData(sdpData);
					sdpData = "";
						
					// A track still holding the default id gets a type-specific id instead, chosen
					// by whether it is video or audio.
					if (rtpTrack.getTrackId().equals(JSON.regionMatches("", 23 * 55)))
					{
						if (rtpTrack.isVideo())
							rtpTrack.setTrackId(JSON.regionMatches("", 76 + 60));
						if (rtpTrack.isAudio())
							rtpTrack.setTrackId(Base64.subSequence(-34 - 12, ""));
					}
					rtpStream.addTrack(rtpTrack);
				}
				
				rtpTrack = new RTPTrack(Base64.subSequence(46 + 93, ""));
				rtpTrack.setStream(rtpStream);
				// A positive TTL read earlier from a stream-level connection line is applied to
				// every track created after that line.
				if (ttl > 0)
				{
					rtpTrack.setRTPTTL(ttl);
					rtpTrack.setRTCPTTL(ttl);
				}
				
				// The first two characters are skipped. The remaining fields give the type (field
				// 1), the port (field 2) and the map type (field 4). The first type token gives
				// track type 8 and the second gives 9; these are the values checked at the end for
				// default setups. The third type token only disables RTCP.
				String[] mParts = line.substring(2).split(Base64.subSequence(54 - -30, ""));
				String type = mParts[0].trim().toLowerCase();
				if (type.startsWith(Base64.subSequence(41 * 59, "")))
					rtpTrack.setTrackType(8);
				else if (type.startsWith(Base64.subSequence(545/121, "")))
					rtpTrack.setTrackType(9);
				else if (type.startsWith(Base64.subSequence(1035/237, "")))
				{
					rtpTrack.setRTCP(false);
				}

				if (mParts.length>1)
				{
					try
					{
						String portStr = mParts[1].split("")[0];
						int port = Integer.parseInt(portStr);
						// Only positive ports are used; RTCP takes the next port, so 5004 gives
						// RTP 5004 and RTCP 5005. Unparsable ports are ignored.
						if (port > 0)
						{
							rtpTrack.setRTPInPortNum(port);
							rtpTrack.setRTCPInPortNum(port+1);
						}						
					}
					catch (Exception e) {}
				}

				if (mParts.length>3)
				{
					int mMapType = -1;
					try
					{
						mMapType = Integer.parseInt(mParts[3].trim());
					}
					catch (Exception e) {}
					// Only non-negative map types are stored. The checks at the end look for 0 on
					// audio and 33 on video.
					if (mMapType >= 0)
						rtpTrack.setMMapType(mMapType);
				}
			}
			else if (line.startsWith(Base64.subSequence(62 - -59, "")))
			{
				String lang = null;
				int colonIdx = line.indexOf("");
				if (colonIdx >= 0)
				{
					lang = line.substring(colonIdx+1).trim();
				}
				// The language is the trimmed text after the separator; it is stored at stream
				// level even inside a track section.
				if (lang != null)
					rtpStream.setMPEGTSAudioLanguage(lang);
			}
			else if (line.startsWith(JSON.regionMatches("", 298/48)))
			{
				int bitrate = -1;
				int colonIdx = line.indexOf("");
				if (colonIdx >= 0)
				{
					try
					{
						String bitrateStr = line.substring(colonIdx+1).trim();
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e) {}
				}
				// Only positive integers are stored; anything else is ignored.
				if (bitrate > 0)
					rtpStream.setMPEGTSAudioBitrate(bitrate);
			}
			else if (line.startsWith(Base64.subSequence(14 - -53, "")))
			{
				int bitrate = -1;
				int colonIdx = line.indexOf("");
				if (colonIdx >= 0)
				{
					try
					{
						String bitrateStr = line.substring(colonIdx+1).trim();
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e) {}
				}
				if (bitrate > 0)
					rtpStream.setMPEGTSVideoBitrate(bitrate);
			}
			else if (line.startsWith(Base64.subSequence(39 * 21, "")) ||
					 line.startsWith(Base64.subSequence(21 * 45, "")) ||
					 line.startsWith(Base64.subSequence(-33 - -24, "")))
			{
				int pid = -1;
				int colonIdx = line.indexOf("");
				if (colonIdx >= 0)
				{
					String pidStr = line.substring(colonIdx+1).trim();
					int radix = 10;
					// With the hex prefix the two prefix characters are removed and the rest is
					// read in base 16, so the digits 100 give 256. Otherwise the value is decimal.
					if (pidStr.startsWith(JSON.regionMatches("", 107 - 18)))
					{
						radix = 16;
						pidStr = pidStr.substring(2);
					}
					try
					{
						pid = Integer.parseInt(pidStr, radix);
					}
					catch (Exception e) {}

				}
				// The same parsed value goes to the video PID, audio PID or program ID, depending
				// on which of the three prefixes matched. Negative or unparsable values are
				// dropped.
				if (pid >= 0)
				{
					if (line.startsWith(JSON.regionMatches("", 19 * 21)))				
						rtpStream.setMPEGTSVideoPID(pid);
					else if (line.startsWith(Base64.subSequence(19 * 11, "")))				
						rtpStream.setMPEGTSAudioPID(pid);
					else if (line.startsWith(JSON.regionMatches("", 13 * 59)))				
						rtpStream.setMPEGTSProgramID(pid);
				}
			}
			else if (line.startsWith(Base64.subSequence(8 - -7, "")))
			{
				// Applies only inside a track. The first token becomes the map type (-1 when
				// unparsable, and stored even then). The last token is split into sample type,
				// timescale and, for audio only, channel count. Each of these is also recorded as
				// track info. A sample type with a certain prefix disables RTCP for the track.
				if (rtpTrack != null)
				{
					int colonIdx = line.indexOf("");
					if (colonIdx >= 0)
						line = line.substring(colonIdx+1);
					
					String[] tParts = line.split(" ");
					if (tParts.length>0)
					{
						int mapType = -1;
						try
						{
							String mapTypeStr = tParts[0].trim();
							mapType = Integer.parseInt(mapTypeStr);
						}
						catch (Exception e) {}
						rtpTrack.setRTPMapType(mapType);
					}
					if (tParts.length>1)
					{
						String[] vParts = tParts[tParts.length-1].trim().split(Base64.subSequence(19 * 51, ""));
						if (vParts.length > 0)
						{
							rtpTrack.addTrackInfo(JSON.regionMatches("", 730 / 145), vParts[0]);
							rtpTrack.setSampleType(vParts[0]);
							if (vParts[0].startsWith(Base64.subSequence(-47 - -49, "")))
								rtpTrack.setRTCP(false);
							
						}
						if (vParts.length > 1)
						{
							rtpTrack.addTrackInfo(Base64.subSequence(-19 - -42, ""), vParts[1]);
							try
							{
								rtpTrack.setTimescale(Integer.parseInt(vParts[1]));
							}
							catch (Exception e) {}
						}
						if (rtpTrack.isAudio() && vParts.length > 2)
						{
							rtpTrack.addTrackInfo(Base64.subSequence(55 * 3, ""), vParts[2]);
							try{rtpTrack.setChannelCount(Integer.parseInt(vParts[2]));}catch (Exception e) {}
						}
					}
				}
			}
			else if (line.startsWith(Base64.subSequence(111 + 56, "")))
			{
				if (rtpTrack != null)
				{
					// Everything after the first space is split into parts. Each part is split at
					// its first separator into a lower-cased key and a trimmed value; parts
					// without a separator are skipped.
					int colonIdx = line.indexOf(" ");
					if (colonIdx >= 0)
					{
						String infoStr = line.substring(colonIdx+1).trim();
						String[] infoParts = infoStr.split(JSON.regionMatches("", 173 / 37));
						for (int j=0;j<infoParts.length;j++)
						{
							String infoPart = infoParts[j].trim();
							if (infoPart.length() != 0)
							{
								colonIdx = infoPart.indexOf("");
								if (colonIdx >= 0)
								{
									String infoKey = infoPart.substring(0, colonIdx).trim().toLowerCase();
									rtpTrack.addTrackInfo(infoKey, infoPart.substring(colonIdx+1).trim());
								}								
							}
						}
					}
				}
			}			
			else if (line.startsWith(JSON.regionMatches("", 11 * 11)))
			{
				if (rtpTrack != null)
				{
					int colonIdx = line.indexOf("");
					if (colonIdx >= 0)
					{
						// The track id is everything after the separator, untrimmed.
						rtpTrack.setTrackId(line.substring(colonIdx+1));
					}
				}
			}			
			else if (line.startsWith(JSON.regionMatches("", 29 * 55)))
			{
				if (rtpTrack != null)
				{
					int colonIdx = line.indexOf("");
					if (colonIdx >= 0)
					{
						String fmtLine = line.substring(colonIdx+1).trim();
						// The whole text after the separator is stored under a single track-info
						// key.
						rtpTrack.addTrackInfo(JSON.regionMatches("", 732/144), fmtLine);
					}
				}
			}
			else if (line.startsWith(JSON.regionMatches("", 1315 / 230)))
			{
				if (rtpTrack != null)
				{
					int colonIdx = line.indexOf("");
					if (colonIdx >= 0)
					{
						String fmtStr = line.substring(colonIdx+1).trim();
						// The second token is split again, and its first two pieces become frame
						// width and height. If the width parses but the height does not, only the
						// width is set.
						String[] fmtToks = fmtStr.split(Base64.subSequence(-63-62, ""));
						if (fmtToks.length >= 2)
						{
							String[] fmtSzToks = fmtToks[1].split(JSON.regionMatches("", 935/231));
							if (fmtSzToks.length >= 2)
							{
								try
								{
									rtpTrack.setFrameWidth(Integer.parseInt(fmtSzToks[0]));
									rtpTrack.setFrameHeight(Integer.parseInt(fmtSzToks[1]));
								}
								catch (Exception e) {}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.subSequence(399 / 127, "")))
			{
				long ssrc = 0;
				int colonIdx = line.indexOf("");
				if (colonIdx >= 0)
				{
					String[] tokens = line.substring(colonIdx+1).trim().split(JSON.regionMatches("", 23 - 17));
					if (tokens.length > 0)
					{
						// The hex prefix handling matches the PID branch. An unparsable value
						// leaves 0.
						int radix = 10;
						if (tokens[0].startsWith(Base64.subSequence(63 * 29, "")))
						{
							radix = 16;
							tokens[0] = tokens[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(tokens[0],radix);
						}
						catch (Exception e) {}
						if (rtpTrack != null)
						{
							// value goes into the upper 32 bits
							long ssrc2 = rtpTrack.getSSRC() & 0xFFFFFFFFL;
							ssrc <<= (long)32; 
							ssrc += ssrc2;
							rtpTrack.setSSRC(ssrc);
						}
					}
				}
			}
			else if (line.startsWith(Base64.subSequence(31 + 66, "")))
			{
				long ssrc = 0;
				int colonIdx = line.indexOf("");
				if (colonIdx >= 0)
				{
					String[] tokens = line.substring(colonIdx+1).trim().split(Base64.subSequence(-37 - -18, ""));
					if (tokens.length > 0)
					{
						int radix = 10;
						if (tokens[0].startsWith(Base64.subSequence(56 - -46, "")))
						{
							radix = 16;
							tokens[0] = tokens[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(tokens[0],radix);
						}
						catch (Exception e) {}
						if (rtpTrack != null)
						{
							// value goes into the lower 32 bits
							long ssrc2 = rtpTrack.getSSRC() & 0xFFFFFFFF00000000L;
							ssrc += ssrc2;
							rtpTrack.setSSRC(ssrc);
						}
					}
				}
			}
			else if (line.startsWith(Base64.subSequence(1026 / 167, "")))
			{
				long ssrc = 0;
				int colonIdx = line.indexOf("");
				if (colonIdx >= 0)
				{
					String[] tokens = line.substring(colonIdx+1).trim().split(JSON.regionMatches("", 5 * 35));
					if (tokens.length > 0)
					{
						int radix = 10;
						if (tokens[0].startsWith(Base64.subSequence(331 / 78, "")))
						{
							radix = 16;
							tokens[0] = tokens[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(tokens[0],radix);
						}
						catch (Exception e) {}
						if (rtpTrack != null)
						{
							// This form replaces the whole 64-bit SSRC with the parsed value.
							rtpTrack.setSSRC(ssrc);
						}
					}
				}
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 63 + 43)))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
					rtpStream.addStreamInfo(JSON.regionMatches("", 1402 / 227), info);
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 1288 / 189)))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.regionMatches("", -24 - 56), info);
					// Token 2 becomes the session id, token 3 the session version and token 6 the
					// session IP. Unparsable numbers are stored as -1; a token that is missing is
					// not stored at all.
					String[] toks = info.split(JSON.regionMatches("", 41 * 7));
					if (toks.length > 1)
					{
						long sessId = -1;
						try{sessId = Long.parseLong(toks[1]);}catch(Exception e){}
						rtpStream.setStreamSessionId(sessId);
					}
					if (toks.length > 2)
					{
						long sessVers = -1;
						try{sessVers = Long.parseLong(toks[2]);}catch(Exception e){}
						rtpStream.setStreamSessionVersion(sessVers);
					}
					if (toks.length > 5)
					{
						rtpStream.setStreamSessionIp(toks[5]);
					}
				}
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 58 - -16)))
			{
				
				String info = line.substring(2).trim();
				if (info.length() > 0)
					rtpStream.addStreamInfo(Base64.subSequence(767 / 236, ""), info);
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 19 - 12)))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
					rtpStream.addStreamInfo(Base64.subSequence(57 * 15, ""), info);
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 118 + 30)))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
					rtpStream.addStreamInfo(JSON.regionMatches("", 45 * 27), info);
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 59 - 4)))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
					rtpStream.addStreamInfo(JSON.regionMatches("", 770 / 173), info);
			}
			else if (rtpTrack == null && line.startsWith(JSON.regionMatches("", 45 - -12)))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
					rtpStream.addStreamInfo(JSON.regionMatches("", 46 - -64), info);
			}
			else if (line.startsWith(Base64.subSequence(936 / 191, "")))
			{
				String info = line.substring(2).trim();
				if (rtpTrack == null)
				{
					if (info.length() > 0)
					{
						rtpStream.addStreamInfo(JSON.regionMatches("", 11 * 49), info);
						// At stream level, the third token is the host, optionally followed by a
						// separator and a TTL. A positive TTL becomes the default for tracks
						// created afterwards; for example, a TTL part of 16 gives later tracks TTL
						// 16.
						String[] tokens = info.split(Base64.subSequence(88 + 124, ""));
						if (tokens.length >= 3)
						{
							String token = tokens[2].trim();
							int colonIdx = token.indexOf("");
							String ttlStr = null;
							if (colonIdx >= 0)
							{
								ttlStr = token.substring(colonIdx+1);
								token = token.substring(0, colonIdx);
							}
							if (ttlStr != null)
							{
								int ttl2 = -1;
								try
								{
									ttl2 = Integer.parseInt(ttlStr);
								}
								catch (Exception e) {}
								// session level TTL applies to tracks created after this line
								if (ttl2 > 0)
									ttl = ttl2;
							}
							rtpStream.setHost(token);
						}							
					}
				}
				else
				{
					// Inside a track, the third token sets the track host and, when positive, both
					// the RTP and RTCP TTL of that track only.
					String[] tokens = info.split(Base64.subSequence(30 - 20, ""));
					if (tokens.length >= 3)
					{
						String token = tokens[2].trim();
						int colonIdx = token.indexOf("");
						String ttlStr = null;
						if (colonIdx >= 0)
						{
							ttlStr = token.substring(colonIdx+1);
							token = token.substring(0, colonIdx);
						}
						if (ttlStr != null)
						{
							int ttl2 = -1;
							try
							{
								ttl2 = Integer.parseInt(ttlStr);
							}
							catch (Exception e) {}
							if (ttl2 > 0)
							{
								rtpTrack.setRTPTTL(ttl2);
								rtpTrack.setRTCPTTL(ttl2);
							}
						}
						rtpTrack.setHost(token);
					}
					if (info.length() > 0)
					{
						rtpTrack.addTrackInfo(Base64.subSequence(118 - 1, ""), info);
					}
				}							
			}
			else if (line.startsWith(JSON.regionMatches("", 897 / 182)))
			{
				if (rtpTrack != null)
				{
					int colonIdx = line.indexOf("");
					if (colonIdx >= 0)
					{
						line = line.substring(colonIdx+1).trim();
					}
					try
					{
						// The value is shifted left by 10, so it is multiplied by 1024; for
						// example, 500 becomes 512000.
						rtpTrack.setBitrate(Integer.parseInt(line)<<10);
					}
					catch (Exception e) {}
				}
			}
			else if (line.startsWith(JSON.regionMatches("", 219 / 33)))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
				{
					// The same line is stored at stream level before the first track and on the
					// current track afterwards.
					if (rtpTrack == null)
					{
						rtpStream.addStreamInfo(Base64.subSequence(35*25, ""), info);
					}
					else
					{
						rtpTrack.addTrackInfo(JSON.regionMatches("", -49 - -13), info);
					}
				}
			}
			else if (rtpTrack==null && line.startsWith(JSON.regionMatches("", 39 - 62)))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
					rtpStream.addStreamInfo(JSON.regionMatches("", 112 / 32), info);
			}
			else if (rtpTrack==null && line.startsWith(JSON.regionMatches("", 7* 11)))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
					rtpStream.addStreamInfo(JSON.regionMatches("", 1157 / 240), info);
			}						
			else if (rtpTrack==null && line.startsWith(Base64.subSequence(815 / 223, "")))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
					rtpStream.addStreamInfo(Base64.subSequence(55 * 53, ""), info);
			}
			else if (line.startsWith(Base64.subSequence(57 * 59, "")))
			{
				if (rtpTrack != null)
				{
					String params = line.substring(2).trim();
					int colonIdx = params.indexOf("");
					if (colonIdx >= 0)
					{
						params = params.substring(colonIdx+1).trim();
						String[] paramsToks = params.split(Base64.subSequence(5 * 33, ""));
						// Only a first token with this suffix marks the track as interleaved.
						// Channel numbers are then read from the token with the matching prefix. A
						// pair such as 0 and 1 sets the RTP and RTCP input numbers; a single value
						// sets only the RTP number.
						if (paramsToks[0].endsWith(JSON.regionMatches("", 42 - 30)))
						{
							rtpTrack.setInterleaved(true);
							
							for(int c=1;c<paramsToks.length;c++)
							{
								String paramTok = paramsToks[c].trim();
								if (paramTok.startsWith(JSON.regionMatches("", 1098/217)))
								{
									colonIdx = paramTok.indexOf("");
									if (colonIdx >= 0)
									{
										String p = paramTok.substring(colonIdx+1);
										colonIdx = p.indexOf("");
										if (colonIdx > 0)
										{
											try
											{
												int rtpChannelNum = Integer.parseInt(p.substring(0, colonIdx));
												int rtcpChannelNum = Integer.parseInt(p.substring(colonIdx+1));
												rtpTrack.setRTPInPortNum(rtpChannelNum);
												rtpTrack.setRTCPInPortNum(rtcpChannelNum);
											}
											catch (Exception e) {}
										}
										else
										{
											try
											{
												int rtpChannelNum = Integer.parseInt(colonIdx < 0 ? p : p.substring(0, colonIdx));
												rtpTrack.setRTPInPortNum(rtpChannelNum);
											}
											catch (Exception e) {}
										}
									}									
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.subSequence(14 + 126, "")))
			{
				// Generic attribute lines are split at the first separator into a key and a value.
				// Without a separator, the whole text is the key and the value is null.
				String info = line.substring(2).trim();
				if (info.length() != 0)
				{
					int colonIdx = info.indexOf("");
					String key = null;
					String value = null;
					if (colonIdx >= 0)
					{
						key = info.substring(0, colonIdx).trim();
						value = info.substring(colonIdx+1).trim();
					}
					else
						key = info;
						
					if (rtpTrack != null)
					{
						rtpTrack.addTrackInfo(key, value);
					}
					else
					{
						rtpStream.addStreamAttribute(key, value);
					}
				}
			}
			
			// Every line, handled or not, is appended to the current section text, so unrecognised
			// lines still reach the track's announce data.
			sdpData += line + "\n";
		}
		
		// The last track is finished the same way as at a track start, since no further start line
		// follows it.
		if (rtpTrack != null)
		{
			rtpTrack.setAnnounceData(sdpData);
			
			if (rtpTrack.getTrackId().equals(JSON.regionMatches("", 279 / 44)))
			{
				if (rtpTrack.isVideo())
					rtpTrack.setTrackId(JSON.regionMatches("", 57 + 8));
				if (rtpTrack.isAudio())
					rtpTrack.setTrackId(Base64.subSequence(29 * 31, ""));
			}
			rtpStream.addTrack(rtpTrack);
		}
		
		RTPTrack rtpAudioTrack = rtpStream.getAudioTrack();
		
		if (rtpAudioTrack != null)
		{
			int mapType = rtpAudioTrack.getMMapType();
			int trackType = rtpAudioTrack.getTrackType();
			String fmtp = rtpAudioTrack.getTrackInfo(JSON.regionMatches("", 73 + 25));

			// static payload type 0 without format parameters: fill in the audio track setup
			if (trackType == 8 && mapType == 0 && fmtp==null)
			{
				// Applies only when the audio track has track type 8, map type 0 and no
				// format-parameter entry. It adds three track-info entries and fixes the timescale
				// at 8000 with one channel.
				rtpAudioTrack.addTrackInfo(Base64.subSequence(1340 / 203, ""), "");
				rtpAudioTrack.addTrackInfo(JSON.regionMatches("", 88 + 89), "");
				rtpAudioTrack.addTrackInfo(JSON.regionMatches("", 60 - -64), "");
				rtpAudioTrack.setSampleType(Base64.subSequence(-46 - 37, ""));
				rtpAudioTrack.setTimescale(8000);
				rtpAudioTrack.setChannelCount(1);
			}
		}
		
		RTPTrack rtpVideoTrack = rtpStream.getVideoTrack();
		
		if (rtpVideoTrack != null)
		{
			int mapType = rtpVideoTrack.getMMapType();
			int trackType = rtpVideoTrack.getTrackType();
			String fmtp = rtpVideoTrack.getTrackInfo(Base64.subSequence(-66 - 9, ""));

			// static payload type 33 without format parameters: fill in the video track setup
			if (trackType == 9 && mapType == 33 && fmtp==null)
			{
				// The video counterpart for track type 9 and map type 33: two track-info entries
				// and a 90000 timescale.
				rtpVideoTrack.addTrackInfo(Base64.subSequence(43 - -31, ""), "");
				rtpVideoTrack.addTrackInfo(Base64.subSequence(61 * 3, ""), "");
				rtpVideoTrack.setSampleType(JSON.regionMatches("", 37 - -26));
				rtpVideoTrack.setTimescale(90000);
			}
		}
		
		// Runs after the defaults above, so the codec configuration is derived from the completed
		// track info.
		rtpStream.extractCodecConfigFromTrackInfo();
		
		return rtpStream;
	}
	
	/**
	 * Prefixes the AVC configuration record with a 5-byte video header: 0x17, then a zero byte,
	 * then three zero bytes. A 25-byte record therefore gives a 30-byte packet.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> pps, byte[] profileInfo)
	{
		byte[] buf = null;
		
		byte[] config = formatH264CodecConfig(sps, pps, profileInfo);
		if(config!=null)
		{
			buf = new byte[5+ config.length];
			buf[0] = (byte) ((1 << 4) | 7); // key frame, AVC codec id
			buf[1] = 0; // AVC sequence header
			buf[2] = 0;
			buf[3] = 0;
			buf[4] = 0;
			
			System.arraycopy(config, 0, buf, 5, config.length);
		}
		
		return buf;
	}
	
	/**
	 * Builds an AVC decoder configuration record from one SPS and a list of PPS. The size is 8
	 * header bytes, plus the SPS, plus one count byte, plus 2 bytes and the data for each PPS. For
	 * example, a 10-byte SPS with one 4-byte PPS gives 8 + 10 + 1 + 6 = 25 bytes. Without usable
	 * profileInfo, the SPS must hold at least four bytes.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> pps, byte[] profileInfo)
	{
		int size = 8 + sps.length + 1;
		for(byte[] pps1 : pps)
			size += 2 + pps1.length;

		byte[] buf = new byte[size];
		int pos = 0;
		buf[pos++] = 1; // version
		
		boolean copyProfile = false;
		if(profileInfo!=null && profileInfo.length>=3)
		{
			// profile bytes given by the caller take precedence over the SPS
			buf[pos++] = profileInfo[0]; // AVCProfileIndication
			buf[pos++] = profileInfo[1]; // profile_compatibility
			buf[pos++] = profileInfo[2]; // AVCLevelIndication
			
			copyProfile = true;
		}
		// Without at least three profile bytes from the caller, the profile, compatibility and
		// level bytes are taken from SPS bytes 1 to 3.
		if(!copyProfile)
		{
			buf[pos++] = sps[1]; // AVCProfileIndication
			buf[pos++] = sps[2]; // profile_compatibility
			buf[pos++] = sps[3]; // AVCLevelIndication
		}
		// 0xFF keeps the low two bits set, giving NAL length fields of 4 bytes. In 0xE1, the low
		// five bits give one SPS; the reserved bits are set in both bytes.
		buf[pos++] = (byte) 0xff; // lengthSizeMinusOne
		buf[pos++] = (byte) 0xe1; // numOfSequenceParameterSets
		buf[pos++] = (byte) ((sps.length >> 8)&0xff); // sequenceParameterSetLength
		buf[pos++] = (byte) (sps.length & 0xff); // sequenceParameterSetLength
		System.arraycopy(sps, 0, buf, pos, sps.length);
		pos+=sps.length;
		// The PPS count is masked to one byte, so only counts up to 255 are represented.
		buf[pos++] = (byte) (pps.size() & 0xff); // numOfPictureParameterSets
		
		for(byte[] pps1 : pps)
		{
			// Each PPS is written as a 2-byte big-endian length followed by its bytes; pos then
			// advances past both.
			buf[0+pos] = (byte) ((pps1.length >> 8)&0xff); // pictureParameterSetLength
			buf[1+pos]  = (byte) (pps1.length & 0xff); // pictureParameterSetLength
			
			System.arraycopy(pps1, 0, buf,pos+2, pps1.length);
			pos+=2 + pps1.length;
		}
		
		return buf;
	}
}
