/*
 * Drives one RTMP connection through its handshake and then its message traffic, one incoming
 * message per call, choosing the path from the connection's handshake state. In state 0 it writes
 * the opening handshake block and moves to state 1. In state 1 it gathers the peer's reply across
 * calls through readPayload and the connection's left-over data, writes the answering handshake,
 * and moves to state 2. Once the handshake is done, message bodies are parsed into requests, ping
 * and idle checks run, and queued response functions and publisher data are written to the
 * response stream. Exceptions are logged, not rethrown.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	public static void service(INetConnection connection, RtmpRequestMessage request, RtmpResponseMessage response) 
	{
		try
		{
			int handshakeState = connection.getHandshake();
			
			// initial connection
			if(handshakeState == 0)
			{
				OutputStream os = response.getOutputStream();
				
    			// One leading version byte of 3 followed by the copied handshake block, which is
    			// why the copy starts at offset 1 and leaves that byte intact.
    			byte[] handshakeData = new byte[1537];
    			handshakeData[0] = 3;
    			
    			IServer server = Server.getInstance();
    			if(((Server)server).debugWOWZProtocol)
    			{
    				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.subSequence(116 - 54, "")+server.isInitiateWOWZConnections());
    			}
    			
    			// initiate wowz protocol
				if(server.isInitiateWOWZConnections())
				{
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, handshakeData, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}
				else
				{
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, handshakeData, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}
    								
				os.write(handshakeData);
				// Moving to state 1 sends the next call down the read path; returning here means
				// nothing else is written before the peer answers.
				connection.setHandshake(1);
				return;
			}
			else // process client receive messages
			{
				int contentLength = request.getContentLength();
				int headerLength = request.getHeaderLength();
				ByteBuffer buffer = request.getBody();				
				
				// keep byte stats
				((NetConnection)connection).incrementTotalInBytes(contentLength);
				
				List requestFunctions = null;
				
				if(handshakeState == 1)
				{
					// An empty message in state 1 returns without touching any stored left-over
					// bytes.
					if(contentLength == 0)
						return;
					
					byte []handshakeData = readPayload(connection, buffer, headerLength, contentLength);
					
					// 3073 is one version byte plus two 1536-byte blocks; a shorter payload is
					// stored and prepended on the next call, so 1000 bytes followed by 2073 bytes
					// completes on the second call.
					if(handshakeData.length < 3073)
					{
						connection.setLeftOverData(handshakeData, 0, handshakeData.length);
						return;
					}
					else
					{
						// write client response
						OutputStream os = response.getOutputStream();
			            
						// The version is read starting at offset 1, past the leading version byte.
						int wowzServerVersion = WOWZUtils.getWOWZServerVersion(handshakeData, 1);

						IServer server = Server.getInstance();
		    			if(((Server)server).debugWOWZProtocol)
		    			{
		    				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.subSequence(65 - 40, "")+wowzServerVersion);
		    			}

						
						// Protocol 4 and the new session are set on both the connection and the
						// output stream before the reply is written.
						if(wowzServerVersion >= 1)
						{
							WOWZSession wowzSession = new WOWZSession(wowzServerVersion, 0);
							connection.setProtocol(4);
							connection.setWowzSession(wowzSession);
							IFasterByteArrayOutputStream.setProtocol(os, 4);
							IFasterByteArrayOutputStream.setWOWZSession(os, wowzSession);
							
							os.write(RequestConnectHandshake.generateWOWZClientHandshake(handshakeData, 1));

						}
						else
							os.write(RequestConnectHandshake.generateClientHandshake(handshakeData, 1));
						
						connection.setHandshake(2);
						// Zeroing the length makes the request-parsing block skip this message,
						// since its bytes were the handshake.
						contentLength = 0;
						
						// The handshake callback fires once, with null function and parameters.
						INetConnectionCallResult handshakeResult = connection.getHandshakeResult();
						if(handshakeResult != null)
							handshakeResult.onResult(connection, null, null);
					}
				}

				// A positive length reaches this block only when the state was not 1 on entry.
				if(contentLength > 0)
				{
					connection.setLastValidateTime(System.currentTimeMillis());
					
					requestFunctions = new ArrayList();
					NetConnectionProcessData.processNextRequest(connection, buffer, headerLength, contentLength, requestFunctions);
					
					if(requestFunctions.size() > 0)
						WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.regionMatches("", -64 - -41)+requestFunctions.size());
					
					connection.packetComplete();
					connection.checkPingTimeout();
					connection.checkLastIdlePing();
					
					long bytes = connection.getTotalInBytes();
					
					// send bytes received ack
					if(bytes > connection.getNextConfirmBytesReceived())
					{
						connection.incrementNextConfirmBytesReceived();
						
    	        		byte[] data = new byte[] {};
    	        		
    	    			ResponseFunction responseFunction = new ResponseFunction(connection);
    	    			responseFunction.addBytes(data);
    	    			
    	    			ResponseFunctions respFunctions = connection.getRespFunctions();
    	    			respFunctions.add(responseFunction);
    				}
					
	    			connection.setLastValidateTime(System.currentTimeMillis());
				}
        		
    			int outBytes = 0;
    			
    			// This runs on every call after state 0, even when nothing was parsed, so queued
    			// responses and publisher data still get written; the stream takes its protocol
    			// and session from the connection each time.
    			OutputStream os = response.getOutputStream();

    			IFasterByteArrayOutputStream.setProtocol(os, connection.getProtocol());
    			IFasterByteArrayOutputStream.setWOWZSession(os, connection.getWowzSession());

    			ResponseFunctions respFunctions = connection.getRespFunctions();
	    		
				// Pending responses are split by the connection's send chunk size, and only their
				// byte count goes into outBytes.
				if (respFunctions.isPending())
				{
					int sendChunkSize = connection.getSendChunkSize();
					outBytes += respFunctions.output(os, sendChunkSize);
				}
	    		
				INetConnectionPublisher publishHandler = connection.getPublishHandler();
				if (publishHandler != null)
				{
					// Send data packets
					long[] sendBufferSizes = new long[8];
					publishHandler.play(connection, os, sendBufferSizes);
				}

				((NetConnection)connection).incrementTotalOutBytes(outBytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.subSequence(37 * 7, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins any stored left-over bytes with this message's body, read from headerLength onward,
	 * and clears the stored copy first; 1000 left-over bytes plus a 2073-byte body give a
	 * 3073-byte array. The buffer is released afterward, so the caller must not read it again.
	 */
	private static byte[] readPayload(INetConnection connection, ByteBuffer conn_in, int headerLength, int contentLength)
	{
		byte[] payload = null;

		byte []leftOverData = connection.getLeftOverData();
		connection.clearLeftOverData();
		if(leftOverData != null)
		{
	        payload = new byte[leftOverData.length+contentLength];
	        System.arraycopy(leftOverData, 0, payload, 0, leftOverData.length);

			conn_in.position(headerLength);
			conn_in.get(payload, leftOverData.length, contentLength);
		}
		else
		{
	        payload = new byte[contentLength];
	        
			conn_in.position(headerLength);
			conn_in.get(payload);
		}

		// release the buffer once its data has been copied
		conn_in.release();
       
    	return payload;
	}

}
