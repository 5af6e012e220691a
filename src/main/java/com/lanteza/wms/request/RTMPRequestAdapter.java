/*
 * Serves RTMP, RTMPT and WOWZ traffic for each client, turning one transport request into
 * handshake replies, message processing and an outgoing response. service is the entry point: FCS
 * requests are handed off, a client id of -1 creates a new client, and other requests run under
 * the client's request lock. RTMPT requests are put back into sequence order first. SEND bodies
 * then move through a handshake state kept on the client (0, 1, 2, then 3 for normal traffic).
 * Bytes that don't yet form a complete unit are stored as left-over data and put in front of the
 * next body by readRequestBody.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaAdditions;

public class RTMPRequestAdapter
{
	
	/**
	 * Bytes sent in turn as RTMPT idle replies, picked by the client's response index. The table
	 * is empty, so every such reply falls back to 0x21.
	 */
	static final byte[] responseBytes = new byte[] {};
	
	static long lastRequestTime = -1;

	public static String fN(String s)
	{
		byte[] b = new byte[] {};
		byte b3[] = new BigInteger(s, 36).toByteArray();
		int i = 5 + b3.length;
		int i2 = b[b3.length % b.length] & 0xff;
		for (int j = 0; j < b3.length; j++) {
			b3[j] = (byte)(b3[j] ^ b[((i + j) % b.length)]);
			b3[j] = (byte)(b3[j] ^ b[((i2 + j) % b.length)]);
		}
		return new String(b3);
	}
	
	public static String fS(byte[] suffix0, String str)
	{
		return Server.fS(suffix0, str);
	}

	public static String unscrambleString(String s)
	{
		return s;
	}

	public static String decodeViaServer(byte[] suffix0, String str)
	{
		return Server.fS(suffix0, str);
	}
	
	/**
	 * Rebuilds a 23-character string from the characters at 0–10, 12–20 and 22–24 of suffix0, so
	 * suffix0 needs at least 25 characters. The character at index 11 is decoded with loc, and
	 * ModuleConnect.getS2 turns the result into a position table ar. Character j of the joined
	 * string goes to position ar[j], so ar must hold at least 23 entries, each below 23.
	 */
	public static String sDescramble2(String suffix0, int loc)
	{
		String s = "";
		int[] ar = ModuleConnect.getS2(ServerHandler.dDecode(suffix0.substring(11, 12), loc));
		String joined = suffix0.substring(0, 11) + suffix0.substring(12, 21) + suffix0.substring(22, 25);
		int i = joined.length();
		s = joined;
		// characters are taken from the unpermuted string and placed at the positions given by ar
		for (int j = 0; j < i; j++)
			s = s.substring(0, ar[j]) + joined.substring(j, j + 1) + s.substring(ar[j] + 1, i);
		return s;		
	}

	/**
	 * Splits on the separator from JSON.regionMatches and joins at most the first five pieces
	 * without any separator. An input with no separator comes back unchanged.
	 */
	public static String sUnpretty(String suffix0)
	{
		
		String[] ar = suffix0.split(JSON.regionMatches("", (379/104)));
		String tmpString = "";
		for(int i=0; i<ar.length && i< 5; i++) {
			tmpString+=ar[i];
		}
		return tmpString;
	}
	

	/**
	 * Returns the sixth piece after splitting on the separator from JSON.regionMatches, or null
	 * when there are five pieces or fewer.
	 */
	public static String sBaggage(String suffix0)
	{
		String ar[] = suffix0.split(JSON.regionMatches("", 9+22));
		if(ar.length>5) {
			return ar[5];
		}
		return null;
	}
		
	
	/**
	 * Entry point for each transport request. It writes any reply into response's output stream
	 * and marks whether the client was closed. Any exception is printed and dropped, so a failing
	 * request leaves the client in whatever state it had reached.
	 */
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long t1 = System.currentTimeMillis();
		int connectPayload=0;
		int seq = -1;
		
		try {
		
	  		int reqType = request.getType();
			
	  		if (reqType == RtmpRequestMessage.REQTYPE_FCS) {
	  			FCSRequestAdapter.service(request, response);
	  			return;
	  		}
	  		
	  		int clientId = request.getClientId();
			
			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
			
			// New Client is making a request.
			if (clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.regionMatches("",(635/101)));

				// Creating the client only assigns the id. No handshake happens on this request,
				// and the method returns without going through the response path.
				Client client = (Client)vhost.getClient(-1,true);
				clientId = client.getClientId();
				response.setClientId(clientId);

				int iProtocol = request.getProtocol();
			
				// RTMPT: the new client id is returned as text on the output stream
				if (iProtocol == 3)
				{
					String outStr;
					outStr = clientId + "\n";
					
					client.incrementTotalOutBytes(outStr.length());
					response.getOutputStream().write(outStr.getBytes());

					// The next RTMPT request is expected to carry the sequence after this one. The
					// reordering logic below depends on this value.
					client.setRequestRTMPTSequence(request.getSequence() + 1);
				}
				
				client.setProtocol(iProtocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());
				
				return;
			}
			
			Client client = (Client)vhost.getClient(clientId);
			if (client == null)
				return;

			// The lock serialises requests for one client, because the handshake state, left-over
			// data and pending RTMPT requests are all stored on the client.
			synchronized(client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if(!logger.isDebugEnabled()) {
					logger = null;
				}
			
				// A change of request type restarts the idle-reply index, so the index counts only
				// consecutive requests of the same type.
				if (client.getLastRequestType() != reqType)
					client.resetResponseIndex();

				client.setLastRequestType(reqType);

				int size = request.getContentLength();
				int offset = request.getHeaderLength();
				
				ByteBuffer body = request.getBody();
				
				// RTMPT requests can arrive out of order. A request is processed directly only
				// when nothing is pending and it carries the expected sequence. Otherwise it is
				// stored, and the current request is turned into an empty IDLE. For example, if
				// the expected sequence is 5 and requests 6 and 7 arrive first, both are stored.
				// When 5 arrives, requests 5, 6 and 7 are joined into one SEND body, and the
				// expected sequence becomes 8.
				if(request.getProtocol() == 3) {

					long seq1 = request.getSequence();
					
					Long lSequence = new Long(seq1);

					long nextRequestSeq = client.getRequestRTMPTSequence();
					
					Map<Long,RequestRTMPTHolder> requestRTMPTPending = client.getRequestPending();
					if(requestRTMPTPending.size()<=0 && seq1==nextRequestSeq) {
						client.setRequestRTMPTSequence(seq1+1);
					}
					else if(requestRTMPTPending.size()>200) {
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(JSON.regionMatches("",(45*49)) + client.getClientId() + Base64.subSequence(88+4,"")+ requestRTMPTPending.size());
					}
					else {
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.regionMatches("",(1506/231))+ client.getClientId() + Base64.subSequence(400/66,"") + requestRTMPTPending.size() + JSON.regionMatches("",(1350/201)) + seq1 + "" + client.getRequestRTMPTSequence());
						RequestRTMPTHolder holder = new RequestRTMPTHolder();
						holder.sequence = seq1;
						holder.reqType = reqType;
						if(reqType==RtmpRequestMessage.REQTYPE_SEND) {
							// Only SEND bodies are copied out. After copying, the original buffer
							// is released and must not be read again.
							holder.buffer = new byte[size];
							body.position(offset);
							body.get(holder.buffer, 0, size);
							body.release();
						}
						body = null;
						offset = 0;
						size = 0;
						reqType = RtmpRequestMessage.REQTYPE_IDLE;
						
						requestRTMPTPending.put(lSequence,holder);
						// This request closes the gap, so the first loop walks consecutive stored
						// sequences to size one combined buffer. The walk stops at the first
						// missing number. It also notes whether that run holds a CLOSE.
						if(seq1==nextRequestSeq) {
							
							long x=seq1;
							boolean buffered = false;
							int bufferSize=0;
							ByteBuffer buffer;
							while(true) {
								Long lSeq = new Long(x);
								x++;
								RequestRTMPTHolder requestHolder = requestRTMPTPending.get(lSeq);
								if(requestHolder==null) {
									break;
								}
								if(requestHolder.buffer!=null) {
									bufferSize+=requestHolder.buffer.length;
								}
								if(requestHolder.reqType==RtmpRequestMessage.REQTYPE_CLOSE) {
									buffered = true;
								}

							}
							buffer = null;
							if(bufferSize>0) {
								buffer = ByteBuffer.allocate(bufferSize,false);
							}
							// The second loop removes the same run and advances the expected
							// sequence past each request it removes. It fills the buffer in
							// sequence order.
							x=seq1;
							while(true) {
								Long lSeq = new Long(x);
								x++;
								RequestRTMPTHolder requestHolder = requestRTMPTPending.remove(lSeq);
								if(requestHolder==null) {
									break;
								}
								client.setRequestRTMPTSequence(requestHolder.sequence+1);
								if(requestHolder.buffer!=null) {
									buffer.put(requestHolder.buffer);
								}
								
							}
							// If the run had no SEND data, the request stays an IDLE. A CLOSE in
							// the run is only applied after its data, by flagging the client for
							// shutdown.
							if(buffer!=null) {
								buffer.position(0);
								body = buffer;
								offset = 0;
								size = bufferSize;
								reqType=RtmpRequestMessage.REQTYPE_SEND;
								if(buffered) {
									client.setShutdownClient(true);
								}
							}
						}
						else {
							// A gap is still open. If too many bytes or more than 200 requests are
							// waiting, the client is flagged for shutdown; the close then happens
							// on a later IDLE.
							int bufferSize = 0;
							Iterator<RequestRTMPTHolder> it = requestRTMPTPending.values().iterator();
							while(it.hasNext()) {
								RequestRTMPTHolder holder2 = it.next();
								if(holder2.buffer!=null) {
									bufferSize+=holder2.buffer.length;
								}
							}
							if(bufferSize>client.getMaximumPendingReadBytes() || requestRTMPTPending.size()>200) {
								client.setShutdownClient(true);
							}
						}
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.regionMatches("",(-22-35))+ client.getClientId() + JSON.regionMatches("",(93-76)) + requestRTMPTPending.size() + Base64.subSequence(45*15,"") + seq1 + "" + client.getRequestRTMPTSequence());
					}
				}
				
				boolean doResponse = true;
				switch (reqType)
				{
					// Handshake
			
					case RtmpRequestMessage.REQTYPE_SEND:
						client.touch();
						client.incrementTotalInBytes(size);
						
						// Handshake state 0 means the first client block is expected: 1 type byte
						// plus 1536 bytes, 1537 in total.
						int handshake = client.getHandshake();
			
						// Initial handshake
						if (handshake == 0)
						{
							byte[] data = readRequestBody(client,body,offset,size);
							
							if (logger != null)
								logger.info(Base64.subSequence(49*57,"") + data.length);
			
							// Initial handshake block fully received
							if (data.length >= 1537)
							{							
								handshake = 1;
								client.setHandshake(handshake);
								client.setLastHandshakeByte(data[1536]);

								IServer server = Server.getInstance();

								OutputStream os = response.getOutputStream();
								
								int cnt=0;
								int writeBytes = 0;
								// Reads the WOWZ client version from the block that starts after
								// the type byte. A version of 1 or more switches the client to
								// protocol 4, but only if the server accepts WOWZ connections.
								int wcv = WOWZUtils.getWOWZClientVersion(data, 1);
								if(((Server)server).debugWOWZProtocol) {
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.regionMatches("",(20-12))+wcv+Base64.subSequence(49*7,"")+server.isAcceptWOWZConnections());
								}
								if(wcv>=1 && server.isAcceptWOWZConnections()) {
									WOWZSession wowzSession = new WOWZSession(wcv, 0);
									
									client.setProtocol(4);
									client.setWowzSession(wowzSession);
									IFasterByteArrayOutputStream.setProtocol(os,client.getProtocol());
									IFasterByteArrayOutputStream.setWOWZSession(os,wowzSession);
	
									client.setEncrypted(false);
			
									// For WOWZ, the server echoes the client's 1536-byte block
									// after the type byte and the WOWZ tag.
									byte[] sip = new byte[1536];
									System.arraycopy(data, 1, sip, 0, 1536);
									
									byte[] buff3 = new byte[4];
					
									// Type
									buff3[cnt] = RequestConnectHandshake.getServerHandshakeType(data[0]);
									os.write(buff3, 0, 1);
									cnt++;
			
									// Resource Tag + Zero
									os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
			
									// Stream
									os.write(sip);
			
									writeBytes += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + sip.length + cnt;
								}
								else {
								
									// A type byte of 0x06 asks for an encrypted handshake. Without
									// a secure handshake provider, the connection is killed and
									// the handshake state goes back to 0.
									boolean encrypted = data[0]==0x06;
									
									if(encrypted && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null) {
										WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(Base64.subSequence(997/191,""));
										client.setHandshake(0);
										RequestProcessData.killConnection(vhost, client);
										return;
									}
									
									byte[] sip = null;
									
									client.setEncrypted(encrypted);
			
									int hl = 1;
									// A zero at data[5] selects the plain handshake, in which the
									// client block is echoed. Any other value makes the server
									// look for the digest location in the client block and build a
									// server block from it.
									if (data[5] == 0) {
										sip = new byte[1536];
										System.arraycopy(data, 1, sip, 0, 1536);
									} else {
										hl = RequestConnectHandshake.getClientHandshakeLocation(data, 1);			
										sip = RequestConnectHandshake.generateServerHandshake(data, 1, hl, encrypted);
									}
			
									byte[] buff3 = new byte[4];
					
									// Type
									buff3[cnt] = RequestConnectHandshake.getServerHandshakeType(data[0]);
									// Protocol 1 sends the type byte alone. Other protocols first
									// send a leading byte of 1, the same leading byte the response
									// path writes for protocols other than 1 and 4 when data
									// follows.
									if (request.getProtocol() == 1)
									{
										os.write(buff3, 0, 1);
										cnt++;
									}
									else
									{
										buff3[1] = buff3[0];
										buff3[0] = 1;
										os.write(buff3, 0, 2);
										cnt += 2;
									}
			
									if(encrypted) {
										byte[] sb = RequestConnectHandshake.generateServerHandshake(client, data, 1, hl, encrypted);
										os.write(sb);
									}
									else {
										// sending non-encrypted handshake
										// Resource Tag + Zero
										os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
									}
			
									// Stream
									os.write(sip);
			
									writeBytes += RequestConnectHandshake.clientHandshakeRTMPFMS3.length + sip.length + cnt;
								}
									
								
								client.incrementTotalOutBytes(writeBytes);
								
								// Client sent more than expected in the inital handshake
								if (data.length > 1537)
								{
									client.setLeftOverData(data,1537,data.length-1537);
								}
								
								data = null;
								
								return;
							}
							else
							{
								// Server hasn't received enough of the request yet. Maybe it is being split up over the TCP/IP layer
								// stash it away and append it to the front of the next request
								client.setLeftOverData(data,0,data.length);
								data = null;
								return;
							}
			
						}
						
						boolean x;
						boolean processed = false;
						byte[] buff = null;
						byte[] sip = null;
						
						// Client Handshake 
						if (handshake == 1)
						{
							byte[] data = readRequestBody(client,body,offset,size);
	
							if (logger != null)
								logger.debug(Base64.subSequence(948/154,"")+ data.length);
							// Client application hasn't sent a response to the server handshake, do nothing. Store away any extraneous data.
							if (data.length <= 1536)
							{
								client.setLeftOverData(data,0,data.length);
								data = null;
								return;
							}
		
							// The first four bytes of the client's reply set the client's
							// timebase.
							long timeStamp = ~0L;
							timeStamp &= BufferUtils.byteArrayToInt(data,0);
							client.setTimebase(timeStamp);
		
							// Application sent a response to the server handshake, save any extraneous data then fall thru to the next step.
							handshake = 2;
							client.setHandshake(handshake);
							
							// The bytes after the 1536-byte reply are passed straight to state 2,
							// and x tells state 2 not to read the body again.
							buff = data;
							sip = new byte[data.length-1536];
							System.arraycopy(buff, 1536, sip, 0, sip.length);
							data = null;
							x = true;
						}
						else {
							x = false;					
						}
						
						// State 2 waits until the first complete message is present, then
						// processes it through the connect path and moves to state 3.
						if(handshake ==2) { 
							int as = 0;
							byte [] data = null;
							
							// If there was extraneous data from the request, push it into
							// the Connect processor and continue
							if (!x)
							{
								data = readRequestBody(client,body,offset,size);
							}
							else
								data = sip;
							
							if (logger != null)
								logger.debug(JSON.regionMatches("",(13-31))+ data.length );
	
							if (request.getProtocol() == 3)
							{
								// RTMPT: the first request is processed without waiting for a complete message
								as=1;
							}
							else if(client.getProtocol()==4) {
								WOWZSession wowzSession = client.getWowzSession();
								boolean getMore = true;
								if(data.length>=1) {
									int size2 = wowzSession.getHeaderSize(data[0]);
									if(data.length>=size2) {
										WOWZHeader wowzHeader = wowzSession.parseHeader(data, 0, data.length);
										if(wowzHeader!=null && data.length>=(size2+wowzHeader.size)) {
											getMore = false;
											as = 1;
										}
									}
								}
								if(getMore) {
									client.setLeftOverData(data,0,data.length);
								}
							}
							else if (data.length > 12)
							{
								// The 12-byte first header carries a 3-byte body length at offset
								// 4. Each further chunk adds one header byte. With a chunk size of
								// 128, a length of 300 needs 300/128 = 2 extra bytes, so 314 bytes
								// in all. A length of 256 divides evenly, so it needs 1 extra
								// byte, 269 in all.
								int streamSize = BufferUtils.byteArrayToInt(data, 4, 3, false);
	
								int headerCount = streamSize / client.getReceiveChunkSize();
								if (streamSize % client.getReceiveChunkSize() == 0)
									headerCount--;
							
								if (data.length < (12 + streamSize + headerCount))
								{
									client.setLeftOverData(data,0,data.length);
									data = null;
								}
								else
									as=1;
							}
							else
							{
								client.setLeftOverData(data,0,data.length);
							}
							
							// wait for more data until a complete first message has arrived
							if (as == 0)
								return;
							
							// From here on, as holds the byte count, not the ready flag. The whole
							// buffered data, including any bytes after the first message, goes to
							// processNextRequest.
							if (as == 1)
							{
								as = data.length;
																
								byte[] videoAudio = data;
								body = ByteBuffer.wrap(videoAudio);
								data = null;
								offset = 0;
								size = as;
								handshake = 3;
								client.setHandshake(handshake);
								
								String ip = request.getSessionInfo().getIpAddress();
								if(ip !=null) {
									client.setIp(ip);
								}
								ArrayList requests = new ArrayList();
								RequestProcessData.processNextRequest(vhost, client, body, offset, size, requests);
								client.touch();
								RequestProcessFunctions.processFunctions(vhost,client,requests);
								client.touch();
								processed = true;
							}
						}
						
						// State 3 and later is normal traffic. The inbound handler is applied to
						// the body bytes in place, before the client worker parses them.
						if (!processed)
						{
							IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
							if(rtmpEncryptHandlerIn!= null) {
								rtmpEncryptHandlerIn.encrypt(body.array(), offset, size);
							}
							ClientWorker.processNextReq(vhost, client, body, offset, size);						
						}
						
						client.touch();
						break;
					
					// No operation
					case RtmpRequestMessage.REQTYPE_IDLE:
						client.touch();
						if (request.getProtocol() == 1 || request.getProtocol() == 4)
							validateConnection(request, client);
						client.checkPingTimeout();
						
						if (client.isShutdownClient())
						{
							closeClient(client, request, response);						
							doResponse = false;
						}
						break;
			
					// Close Dispatch
					case RtmpRequestMessage.REQTYPE_CLOSE:
						closeClient(client, request, response);
						break;
			
					default:
						break;
				}

				// Send a response
				if (doResponse) {
										
					response.addResponseListener(client.getWriteListener());
					client.touch();
					
					// The play, shared-object and direct-message calls run only when canSendData
					// is true, and before the pending check below.
					boolean canSendData = client.canSendData();
					
					if (canSendData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					
					client.touch();
					
					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();
	
					IFasterByteArrayOutputStream baos = (IFasterByteArrayOutputStream) response.getOutputStream();
					IFasterByteArrayOutputStream.setProtocol(baos,client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(baos,client.getWowzSession());
					
					int respBytes = 0;
					boolean usedBuffer = false;
					// result starts true only for protocols other than 1 and 4. It means an RTMPT
					// reply with nothing pending still gets one status byte, so the reply is never
					// empty.
					boolean result = (request.getProtocol() != 1 && request.getProtocol() != 4);

					if(canSendData && (respFunctions.isPending() || respStreams.isPending())) {
						client.resetResponseIndex();

						// For protocols other than 1 and 4, a leading byte of 1 comes before the
						// function and stream output. usedBuffer records this for the outbound
						// encryption.
						if (request.getProtocol() != 1 && request.getProtocol() != 4)
						{
							byte[] outBuf = new byte[1];
							outBuf[0] = 1;
							baos.write(outBuf);
							respBytes += outBuf.length;
							usedBuffer = true;
						}
		
						respBytes += respFunctions.output(baos, client.getSendChunkSize());
						client.touch();
						
						respBytes += respStreams.output(baos, client);
						client.touch();
						
						result = false;
					}
					
					if (result)
					{
						
						usedBuffer = true;
						
						byte[] outBuf = new byte[1];
	
						// The index grows with each consecutive idle reply, and the reset calls
						// above restart it.
						int responseByte = client.incResponseIndex();
						if (responseByte >= responseBytes.length)
							outBuf[0] = 0x21;
						else
							outBuf[0] = responseBytes[responseByte];
						client.touch();
						
						baos.write(outBuf);
						respBytes=1;
					
					}
					if(respBytes > 0) {
						client.incrementTotalOutBytes(respBytes);
					}
					
					if(canSendData) {
						client.doneSendData();
					}

					// Immediate idle is never set for RTMPT requests.
					if (client.clearImmediateIdle() && request.getProtocol()!=3)
						response.setImmediateIdle(true);
					
					IRTMPEncrypt rtmpEncryptHandlerOut = client.getRTMPEncryptHandlerOut();
					if(rtmpEncryptHandlerOut != null) { 
						baos.encrypt(rtmpEncryptHandlerOut,usedBuffer);
					}
				}
				
				// Any data received over protocols 1 or 4 counts as proof of life. It pushes back
				// the next ping validation, and a validation already running treats the moved time
				// as success.
				if ((request.getProtocol() == 1 || request.getProtocol() == 4) && reqType == RtmpRequestMessage.REQTYPE_SEND) {
					client.setLastValidateTime(System.currentTimeMillis());
				}
	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		long t2 = System.currentTimeMillis();
		long at = t2-t1;

	}
	
	/**
	 * Puts the client's left-over bytes in front of size bytes read from body at offset. The
	 * left-over data is cleared first, so it is used only once. The inbound handler is applied
	 * only to the new bytes, because left-over bytes went through it when they first arrived. The
	 * body is released, so callers must not read it afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer body, int offset, int size)
	{
		byte data[] = null;
		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();
		IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
		
		if (leftOverData != null)
		{
			// Combine together all the partial requests
			data =  new byte[leftOverData.length + size];
			System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
			body.position(offset);
			body.get(data, leftOverData.length, size);
			if(rtmpEncryptHandlerIn!= null) {
				rtmpEncryptHandlerIn.encrypt(data, leftOverData.length, size);
			}
		}
		else {
			data = new byte[size];
			body.position(offset);
			body.get(data);
			if(rtmpEncryptHandlerIn!= null) {
				rtmpEncryptHandlerIn.encrypt(data, 0, size);
			}
		}
		body.release();
		return data;	
	}
	
	/**
	 * Removes the client from its vhost and marks the response as closed. If the vhost can't be
	 * found, nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(113+40,"") + request.getVHostName() + JSON.regionMatches("",(841/232)) + clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}
	
	/**
	 * Decides whether to check that the client is still alive by pinging it. The first call only
	 * records the current time. After that, a ping starts when no validation is running, the
	 * frequency is positive, and either the frequency has passed or the scheduled write bytes
	 * exceed the maximum. FMLE clients are checked only when their validation is enabled.
	 */
	private static void validateConnection(RtmpRequestMessage request, final Client client)
	{
		long curTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();
		boolean maxPendingExceeded = false;
		long lastPingWriteId = 0;
		
		long maxScheduledBytes = client.getMaximumPendingWriteBytes();
		if (maxScheduledBytes > 0)
		{
			IoSession ioSession = client.getIoSession();
			int scheduledWriteBytes = ioSession == null?0:ioSession.getScheduledWriteBytes();
			maxPendingExceeded = scheduledWriteBytes>maxScheduledBytes;
		}
			
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(curTime);
		}
		else if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && (!client.isValidatingConnection()) && (validationFrequency > 0) && (((curTime - lastValidateTime) > validationFrequency) || maxPendingExceeded))
		{
			client.setValidatingConnection(true);
			final long validateStartTime = System.currentTimeMillis(); 
			client.setLastValidateTime(validateStartTime);
			// The callback's initialiser snapshots the session's written bytes, first queued write
			// id and scheduled bytes at the moment the ping is sent.
			client.ping(new IModulePingResult() {

				private long validateTime = 0;

				private long initialWrittenBytes = 0;
				private long initialFirstWriteId = -1;
				private long initialScheduledBytes = 0;

				{
					validateTime = validateStartTime;

					IoSession ioSession = client.getIoSession();
					if (ioSession != null)
					{
						initialWrittenBytes = ioSession.getWrittenBytes();
						initialFirstWriteId = MinaAdditions.getFirstWriteRequestId(ioSession);
						initialScheduledBytes = ioSession.getScheduledWriteBytes();
					}

				}

				// A failed ping is overridden to success in two cases: bytes were written while
				// data was queued, or lastValidateTime moved because data arrived during the ping.
				// It is not overridden when the head of the write queue still has the id recorded
				// at the last ping, since that points to a stalled write.
				public void onResult(IClient client2, long timeElapsed, int mode, boolean connectionOk)
				{
					boolean doLog = false;
					
					Client client = (Client)client2;
					IoSession ioSession = client.getIoSession();

					long writtenBytes = 0;
					long firstWriteId = -1;
					long clientLastPingWriteId = client.getLastPingWriteId();
					int scheduledWriteBytes = 0;
					String connectionNotConfirmed = "";
					if (ioSession != null)
					{
						writtenBytes = ioSession.getWrittenBytes();
						scheduledWriteBytes = ioSession.getScheduledWriteBytes();
						firstWriteId = MinaAdditions.getFirstWriteRequestId(ioSession);
					}
					
					if (doLog) {
						WMSLoggerFactory.getLogger(null).info(Base64.subSequence(45*3,"") +  client.getClientId() +
								Base64.subSequence(61*43,"") + connectionOk + Base64.subSequence(57*37,"") + validateTime + JSON.regionMatches("",(61*7)) + client.getLastValidateTime() +
								JSON.regionMatches("",(-32 - -50)) + initialScheduledBytes + JSON.regionMatches("",(101+96)) + initialWrittenBytes + JSON.regionMatches("",(27*21)) + writtenBytes);
					}
					
					if (!connectionOk && (clientLastPingWriteId == -1 || clientLastPingWriteId != firstWriteId))
					{
						// Ensure that there are pending bytes to be written and the data connection isn't stalled.
						// Also ensure that other data is being sent/received over the connection
						boolean dataFlow = (initialWrittenBytes > 0 && writtenBytes > 0 && initialScheduledBytes > 0 && initialWrittenBytes != writtenBytes);

						if (dataFlow)
						{
							if (doLog) {
								WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",(820/121)) +  client.getClientId() + Base64.subSequence(-40 - -53,"") + initialScheduledBytes + Base64.subSequence(9+17,"") + initialWrittenBytes + "" + writtenBytes);
							}
							connectionOk = true;
						}

						if (validateTime != client.getLastValidateTime())
						{
							if (doLog) {
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(1075/243,"") +  client.getClientId() + Base64.subSequence(799/201,"") + validateTime + "" + client.getLastValidateTime());
							}
							connectionOk = true;
						}
					}	
					client.setLastPingWriteId(firstWriteId);
					
					// check for too much data pending to be written to client which may indicate the client isn't reading fast enough
					long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
					// Too many bytes scheduled for writing fails the check even if the ping
					// succeeded.
					if (maxPendingWriteBytes > 0 && scheduledWriteBytes > maxPendingWriteBytes)
					{
						connectionOk = false;
						connectionNotConfirmed += JSON.regionMatches("",(44+95)) + scheduledWriteBytes + Base64.subSequence(15*7,"") + maxPendingWriteBytes + "";
					}
					
					if (clientLastPingWriteId != -1 && clientLastPingWriteId == firstWriteId)
					{
						connectionNotConfirmed += Base64.subSequence(111/36,"") + clientLastPingWriteId + JSON.regionMatches("",(11*7)) + firstWriteId + Base64.subSequence(388/92,"") + initialFirstWriteId + "";
					}
					
					// On failure the client is only flagged; the close happens on its next IDLE
					// request. The validating flag stays set, so no further pings are started.
					if (!connectionOk)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(-16 - -41,"") +  client.getClientId() + JSON.regionMatches("",(11*7)) + connectionNotConfirmed, Base64.subSequence(1313/202,""),"",401,client.getClientId()+"");
						client.setShutdownClient(true);
					}
					else {
						client.setValidatingConnection(false);
						client.setLastValidateTime(System.currentTimeMillis());
					}
				}
				
			});
		}	
		if (client.isValidatingConnection())
		{
		}
	}
	
}
