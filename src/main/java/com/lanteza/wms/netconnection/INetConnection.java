/*
 * Defines the contract NetConnection fulfils for the session and protocol code. It covers the
 * connection's identity and owning application, handshake and wire-format state, and inbound
 * reassembly buffers. It also covers the outbound queue of response functions, the bookkeeping for
 * calls and pings, and idle checks.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

// an RTMP connection the server opens to another server (live repeater edge to origin)
public interface INetConnection
{
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public IApplicationInstance getAppInstance();
	public MediaStreamMap getStreams();
	public String getStreamType();
	public void close();

	/**
	 * The handshake counter, protocol number, WOWZ session and chunk sizes are set by whatever
	 * drives the wire format; NetConnection has no setter for the send chunk size, so it stays at
	 * 128.
	 */
	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public int getProtocol();
	public void setProtocol(int protocol);
	public WOWZSession getWowzSession();
	public void setWowzSession(WOWZSession wowzSession);
	public int getObjectEncoding();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();

	/**
	 * These hold parsing state between reads: an unfinished message's bytes and chunk stream id,
	 * plus partly parsed functions by chunk stream. In NetConnection a cid of -1 means none is
	 * pending.
	 */
	public byte[] getLeftOverData();
	public int getLeftOverCID();
	public void setLeftOverData(byte[] data, int offset, int length);
	public void setLeftOverData(byte[] data, int offset, int length, int cid);
	public void clearLeftOverData();
	public Map getPartialFunctions();
	public void clearPartialFunctions();
	public void addPartialFunction(Integer cid, RequestFunction function);
	public List getReqAMFObjs();
	public ResponseFunctions getRespFunctions();
	public INetConnectionPublisher getPublishHandler();

	/**
	 * getNextConfirmBytesReceived is the byte threshold in force;
	 * incrementNextConfirmBytesReceived raises it by one window and returns the new value.
	 */
	public long getTotalInBytes();
	public long getNextConfirmBytesReceived();
	public long incrementNextConfirmBytesReceived();

	/**
	 * The call methods queue a function instead of writing it. A result object's index travels in
	 * the message, so the reply can be matched in getCallResults.
	 */
	public void call(String handlerName, INetConnectionCallResult resultObj, Object... params);
	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params);
	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectObj);
	public NetConnectionCallResults getCallResults();
	public void handleCallback(RequestFunction function);
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public void packetComplete();

	/**
	 * ping returns the id that handlePingResult later receives. checkPingTimeout and
	 * checkLastIdlePing read the current time themselves.
	 */
	public int ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int pingId, boolean isValid);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	public void doIdle();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
}
