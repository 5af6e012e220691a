/*
 * Holds the state of one outgoing server connection and queues what it sends. call, callConnect
 * and ping each build a ResponseFunction and add it to respFunctions; the result callbacks are
 * kept under an index in callResults or a ping id in pingResults, so later replies can be matched
 * to them. connect has to run first, because it sets the session that close, doIdle and
 * checkLastIdlePing act on. Each of those methods reads the session into a local and does nothing
 * with it when it is null. Between socket reads, the connection also keeps the state of partly
 * parsed input, the byte counters behind the IO statistics, and the next received-byte threshold.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

// an RTMP connection the server opens to another server: handshake, connect, calls and their results, pings,
// and the media of the stream it plays going to a local stream (the live repeater edge, LiveMediaStreamReceiver)
public class NetConnection implements INetConnection
{
	/**
	 * Chunk stream ids for outgoing messages: 2 carries control messages such as pings, 3 carries
	 * commands on the connection itself, and 8 carries commands tied to a stream.
	 */
	public static final int CHUNKSTREAM_CONTROL = 2;
	public static final int CHUNKSTREAM_COMMAND = 3;
	public static final int CHUNKSTREAM_STREAMCOMMAND = 8;
	/**
	 * User control event types written into the first two bytes of a user control payload by
	 * userControlMessage.
	 */
	public static final int USERCONTROL_PINGREQUEST = 6;
	public static final int USERCONTROL_PINGRESPONSE = 7;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * Stays -1 until setClientId is called.
	 */
	private int clientId = -1;
	private IoSession session = null;
	/**
	 * Set at construction and reset by connect; ping ids are milliseconds measured from this
	 * value.
	 */
	private long connectTime = System.currentTimeMillis();

	/**
	 * Reset to 0 by each connect and moved on through setHandshake.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	/**
	 * Receives packetComplete calls, and is cleared when that stream is unregistered.
	 */
	private IMediaStream targetStream = null;
	/**
	 * Guarded by synchronizing on the list itself; register, unregister and the copy taken in
	 * close all take that lock.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private String streamType = null; // null: streams made for this connection take the stream map's default type
	private int protocol = 1;
	private WOWZSession wowzSession = null;
	private int objectEncoding = 0;
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128; // RTMP's default: this side never sends a set chunk size

	/**
	 * Bytes of an unfinished incoming chunk, held until the next read; leftOverCID is -1 when no
	 * chunk stream goes with them.
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	/**
	 * Functions still being assembled from chunks, keyed by chunk stream id; adding a second one
	 * for the same id replaces the first.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Each call made with a result object gets an index from here, and that index is passed to
	 * createDefaultMessage.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Null until the first addIOPerformance call; after that, it holds the totals as they stood at
	 * the previous call.
	 */
	private IOPerformanceCounter ioSnapshot = null;
	/**
	 * Starts at one window (625500) and grows by the window on each increment: 625500, then
	 * 1251000, and so on.
	 */
	private long nextConfirmBytesReceived = 0;
	private long confirmBytesWindow = 625500;

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	/**
	 * Starting at 0 means the first checkLastIdlePing call finds a large gap and runs the idle
	 * handler straight away.
	 */
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	private int liveRepeaterCapabilities = 0;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		this.nextConfirmBytesReceived = confirmBytesWindow;
		// Five null slots, so positions 0 to 4 can be read or set without growing the list first.
		for (int i = 0; i <= 4; i++)
			reqAMFObjs.add(null);
	}

	// opens the socket; the session handler starts the handshake and handshakeResult hears when it is done
	public void connect(String host, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		// The result callback and the handshake step are set before the socket opens, so they are
		// in place when the handshake begins.
		this.handshakeResult = handshakeResult;
		this.handshake = 0;
		// Resetting connectTime here makes ping ids count from this connect rather than from
		// construction.
		this.connectTime = System.currentTimeMillis();
		VHost vhost = (VHost)appInstance.getVHost();
		this.session = vhost.getNetConnectionConnection().connect(this, host, port, connectTimeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	// closes the socket and drops the streams made for this connection from the stream map
	public void close()
	{
		// The session is read once, so the null check and the close act on the same value.
		IoSession ioSession = session;
		if (ioSession != null)
			ioSession.close();

		// Iterating over a copy taken under the lock lets removeStream run without holding the
		// lock, and keeps changes made to the list meanwhile out of the loop.
		List<IMediaStream> streams = null;
		synchronized (registeredStreams)
		{
			streams = new ArrayList<IMediaStream>(registeredStreams);
		}
		MediaStreamMap streamMap = getStreams();
		for (IMediaStream stream : streams)
			streamMap.removeStream(this, stream.getSrc());
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	// the streams the stream map made for this connection (its NetStreams on the other server)
	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			// The contains check keeps each stream in the list at most once, so registering a
			// stream twice changes nothing.
			if (!registeredStreams.contains(stream))
				registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
		// The target is cleared outside the lock, and only when it is the very stream being
		// dropped.
		if (targetStream == stream)
			targetStream = null;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int offset, int length)
	{
		// A chunk stream id of -1 means no chunk stream is recorded.
		setLeftOverData(data, offset, length, -1);
	}

	// data null: only the chunk stream of an unfinished WOWZ message is kept
	public void setLeftOverData(byte[] data, int offset, int length, int cid)
	{
		// When data is non-null, the bytes are copied so the caller may reuse its buffer; for
		// example, offset 10 and length 4 copy data[10..13] into a new 4-byte array.
		if (data != null)
		{
			leftOverData = new byte[length];
			System.arraycopy(data, offset, leftOverData, 0, length);
		}
		leftOverCID = cid;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer cid, RequestFunction function)
	{
		partialFunctions.put(cid, function);
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void call(String handlerName, INetConnectionCallResult resultObj, Object... params)
	{
		callInternal(handlerName, null, resultObj, AMFUtils.convertParams(params));
	}

	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params)
	{
		callInternal(handlerName, stream, resultObj, AMFUtils.convertParams(params));
	}

	// the command object of connect goes where the other calls carry null
	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectObj)
	{
		// Unlike callInternal, this always hands resultObj to callResults and uses the index it
		// returns.
		double index = callResults.add(resultObj);
		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage("connect", index);
		// Connect travels on the command chunk stream, with message stream 0 and timecode 0, just
		// as calls without a stream do.
		function.setRetAMFNumber(CHUNKSTREAM_COMMAND);
		function.setSrc(0);
		function.setTimecode(0);
		function.setBody(2, connectObj);
		respFunctions.add(function);
	}

	private final void callInternal(String handlerName, IMediaStream stream, INetConnectionCallResult resultObj, AMFData[] params)
	{
		// When a call has no result object, its index stays 0.
		double index = 0;
		if (resultObj != null)
			index = callResults.add(resultObj);

		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(handlerName, index);
		// A call tied to a stream goes on chunk stream 8 with the stream's src as its message
		// stream; any other call goes on chunk stream 3 with message stream 0.
		function.setRetAMFNumber(stream == null ? CHUNKSTREAM_COMMAND : CHUNKSTREAM_STREAMCOMMAND);
		function.setSrc(stream == null ? 0 : stream.getSrc());
		function.setTimecode(0);
		// A null params array adds nothing beyond the default message.
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				function.addBody(params[i]);
		}
		respFunctions.add(function);
	}

	// a command the other server calls on this connection
	public void handleCallback(RequestFunction function)
	{
		AMFDataList message = function.getMessage();
		// An empty or missing message is ignored.
		if (message == null || message.size() == 0)
			return;
		AMFData nameData = message.get(0);
		// A first element that is not a string gives a null name, which matches nothing below.
		String name = nameData.getType() == AMFData.STRING ? (String)nameData.getValue() : null;
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + name);
		if ("close".equals(name))
			close();
	}

	public void packetComplete()
	{
		IMediaStream stream = targetStream;
		// A null target or a non-MediaStream target fails the instanceof check, and nothing
		// happens.
		if (stream instanceof MediaStream)
			((MediaStream)stream).packetComplete();
	}

	// user control ping request (event 6) carrying the time since connect; the pong (event 7) echoes it back
	public int ping(INetConnectionPingResult pingResult)
	{
		long now = System.currentTimeMillis();
		// The id is the time since connect in milliseconds, truncated to an int; for example, 2500
		// ms after connect gives 2500. After about 24.8 days (2^31 ms) the cast wraps.
		int pingId = (int)(now - connectTime);
		ResponseFunction function = new ResponseFunction(this);
		function.addBytes(userControlMessage(USERCONTROL_PINGREQUEST, pingId));
		respFunctions.add(function);
		// The send time, id and callback are recorded so that handlePingResult and
		// checkPingTimeout can find this ping.
		pingResults.add(now, pingId, pingResult);
		return pingId;
	}

	// a user control message with its event type and four-byte value, as a whole chunk on the control chunk stream
	static byte[] userControlMessage(int event, int value)
	{
		// The 18 bytes are a 1-byte basic header, an 11-byte type 0 message header and a 6-byte
		// payload: a 2-byte event and a 4-byte value. Byte 12, the high byte of the event, stays
		// 0. For example, event 6 with value 2500 puts 0x00 0x00 0x09 0xC4 in bytes 14 to 17.
		byte[] data = new byte[18];
		data[0] = (byte)CHUNKSTREAM_CONTROL; // basic header: type 0, chunk stream 2
		data[6] = 6;                         // message length (timestamp, bytes 1-3, stays 0)
		data[7] = 4;                         // message type: user control (stream id, bytes 8-11, stays 0)
		data[13] = (byte)event;
		data[14] = (byte)(value >> 24);
		data[15] = (byte)(value >> 16);
		data[16] = (byte)(value >> 8);
		data[17] = (byte)value;
		return data;
	}

	public void handlePingResult(int pingId, boolean isValid)
	{
		pingResults.handleResult(this, pingId, isValid);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	// while media keeps the socket busy it never goes idle: let the idle handler check the connection all the same
	public void checkLastIdlePing()
	{
		INetConnectionIdle handler = idleHandler;
		IoSession ioSession = session;
		if (handler == null || ioSession == null)
			return;
		long now = System.currentTimeMillis();
		// Runs the handler at most once per idle frequency. For example, with a frequency of 5000
		// and a last run at 10000, a check at 14000 does nothing and a check at 15000 fires.
		if (now - lastIdlePingTime >= getIdleFrequency())
		{
			// The time is stored before the handler runs, so a slow or failing handler is not
			// called again until the next interval.
			lastIdlePingTime = now;
			handler.onIdle(this, ioSession);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public int getIdleFrequency()
	{
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	public void doIdle()
	{
		IoSession ioSession = session;
		if (ioSession == null)
			return;
		// Stamping the time here stops checkLastIdlePing from firing again right after a real idle
		// pass.
		lastIdlePingTime = System.currentTimeMillis();
		// Fires the MINA session-idle event through the filter chain, as if the socket had gone
		// idle for both reading and writing.
		ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		// The idle count is raised only on BaseIoSession, the type that offers increaseIdleCount.
		if (ioSession instanceof BaseIoSession)
			((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long incrementTotalInBytes(long amount)
	{
		return totalIOPerformance.incrementMessagesIn(amount);
	}

	public long incrementTotalOutBytes(long amount)
	{
		return totalIOPerformance.incrementMessagesOut(amount);
	}

	public long incrementMediaInBytes(long amount)
	{
		return mediaIOPerformance.incrementMessagesIn(amount);
	}

	// adds what this connection moved since the last call to the given counter
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter diff)
	{
		// A copy of the current totals is taken, diff gets the change since the previous snapshot,
		// and the copy becomes the next snapshot. The live counter is returned, not the copy.
		IOPerformanceCounter totalBefore = totalIOPerformance.clone();
		diff.addDifference(totalBefore, ioSnapshot);
		ioSnapshot = totalBefore;
		return totalIOPerformance;
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += confirmBytesWindow;
		return nextConfirmBytesReceived;
	}
}
