/*
 * Control runs from init, which reads the transport mode and timeouts from the caster's properties
 * and starts the first connect. The connect runs on a pool thread, asks the provider for a
 * description and hands it to startSession. After that the watchdog polls doWatchdog. With no
 * session it reconnects once the wait has passed. With a session it compares the newest play
 * packet's sequence number against the last one seen and resets when nothing new arrives for
 * longer than streamTimeout. stateLock guards the shutdown and connecting flags and the inherited
 * lock guards rtpSession, so a shutdown during a connect discards the new session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Pulls an RTP source into a live stream of the application: fetches its session description
 * (an .sdp file, an HTTP URL, an RTSP server or MPEG-TS over UDP, see RTPSessionDescriptionDataProviderBasic),
 * publishes it as an RTP session in publish mode (as an RTSP ANNOUNCE/SETUP/RECORD does), and reconnects
 * when the source stops sending or its description changes.
 */
public class RTPMediaCaster extends MediaCaster implements IRTPSessionDescriptionSessionHandler
{
	public static final int MEDIACASTERTYPE_RTP = 3;
	/**
	 * These are the values of rtpRequestTransportMode. Tracks are set up interleaved over TCP only
	 * with mode 1 and ports negotiated over RTSP.
	 */
	public static final int TRANSPORTMODE_INTERLEAVED = 1;
	public static final int TRANSPORTMODE_UDP = 2;

	private IRTPSessionDescriptionDataProvider provider = null;
	private RTPSession rtpSession = null;
	/**
	 * Starts as UDP; init replaces it from the properties.
	 */
	private int rtpRequestTransportMode = TRANSPORTMODE_UDP;
	/**
	 * True while a connect job is queued or running. startConnect refuses a second job, and
	 * doWatchdog returns early.
	 */
	private boolean connecting = false;
	/**
	 * Only shutdown sets it and nothing clears it, so no connect starts after a shutdown.
	 */
	private boolean shutdown = false;
	/**
	 * Counts failed attempts in a row and goes back to 0 when a session starts. It is passed to
	 * the provider as its logErrors argument.
	 */
	private int failureCount = 0;
	/**
	 * Guards shutdown and connecting only. Where both locks are held, in startSession, the
	 * inherited lock is taken first and stateLock inside it.
	 */
	private Object stateLock = new Object();

	public RTPMediaCaster()
	{
		super();
		// Stored in the inherited mediaCasterType field, so this caster carries type 3.
		mediaCasterType = MEDIACASTERTYPE_RTP;
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);

		// The provider context and the stream context are built here only to read settings. Each
		// get is given the current value as its default.
		RTPSessionDescriptionDataProviderBasicRTSPContext providerContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		providerContext.loadSettings(getProperties());
		rtpRequestTransportMode = providerContext.rtpRequestTransportMode.get(rtpRequestTransportMode).intValue();

		RTPStreamContext streamContext = new RTPStreamContext();
		streamContext.loadSettings(getProperties());
		setStreamTimeout(streamContext.streamTimeout.get(getStreamTimeout()).intValue());
		setReconnectWaitTime(streamContext.reconectWaitTime.get(getReconnectWaitTime()).intValue());

		// The provider must exist before startConnect, because the connect job calls it.
		provider = new RTPSessionDescriptionDataProviderBasic();
		provider.init(this);

		// The first attempt starts with no delay; later attempts come from doWatchdog or
		// forceReset.
		startConnect(0);
	}

	// fetching the description may wait on an RTSP server, so connecting runs on the vhost's thread pool
	private final void startConnect(final int delay)
	{
		// connecting is checked and set under one lock, so two callers can never both queue a job,
		// and nothing is queued after shutdown.
		synchronized(stateLock)
		{
			if (shutdown || connecting)
				return;
			connecting = true;
		}

		IVHost vhost = getVHost();
		Runnable connector = new Runnable()
		{
			public void run()
			{
				try
				{
					// forceReset passes the reconnect delay, so the wait happens on the pool
					// thread and not on the caller's thread.
					if (delay > 0)
						Thread.sleep(delay);
					connect();
				}
				catch (Exception e)
				{
					// Any failure, including an interrupted sleep, is only logged. The next
					// watchdog pass then finds no session and tries again.
					WMSLoggerFactory.getLogger(RTPMediaCaster.class).error("RTPMediaCaster.connect[" + getContextStr() + "]: " + e.toString());
				}
				finally
				{
					// The flag is cleared in finally so a throwing connect never leaves the caster
					// stuck as connecting, which would keep doWatchdog returning early.
					synchronized(stateLock)
					{
						connecting = false;
					}
				}
			}
		};

		// Without a vhost pool the job runs on the calling thread, and init or doWatchdog then
		// wait for it to finish.
		if (vhost != null && vhost.getThreadPool() != null)
			vhost.getThreadPool().execute(connector);
		else
			connector.run();
	}

	private final void connect()
	{
		synchronized(stateLock)
		{
			// A shutdown that came after the job was queued ends the job here, before the provider
			// is asked.
			if (shutdown)
				return;
		}

		connectLastAttempt = System.currentTimeMillis();
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(this);

		// With a definition, idStringToName turns the id into the source name; without one, the id
		// itself is the source URI.
		String sourceURI = mediaCasterDef == null ? mediaCasterId : mediaCasterDef.idStringToName(mediaCasterId);
		RTPSessionDescriptionData sdData = provider.getSessionDescriptionData(appInstance, sourceURI, failureCount, this, this);
		String sdp = sdData == null ? null : sdData.getSessionDescriptionData();

		boolean started = false;
		// A null result, a null text or text of only whitespace counts as a failure without trying
		// a session.
		if (sdp != null && sdp.trim().length() > 0)
			started = startSession(sdData, sdp);

		if (started)
		{
			failureCount = 0;
			connectLastSuccess = System.currentTimeMillis();
			resetStreamTimeout();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(this);
		}
		else
		{
			// A failure is counted but not retried here. doWatchdog starts the next attempt once
			// getReconnectDelay reaches 0.
			failureCount++;
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn("RTPMediaCaster.connect[" + getContextStr() + "]: no session description from " + sourceURI);
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(this);
		}
	}

	/**
	 * Publishes the described source: the RTP session and stream in publish mode, its tracks set up and bound
	 * for receiving, the recording started, and for an RTSP source the PLAY sent.
	 */
	private final boolean startSession(RTPSessionDescriptionData sdData, String sdp)
	{
		IVHost vhost = appInstance.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		RTPSessions rtpSessions = rtpContext.getSessions();

		// The session is registered before the stream is built, so every failure path below must
		// pass it to shutdownRTPSession.
		RTPSession session = new RTPSession(rtpSessions.getNextSessionId());
		session.setVHost(vhost);
		session.setAppInstance(appInstance);
		rtpSessions.addSession(session);

		String appName = appInstance.getApplication().getName();
		String appInstanceName = appInstance.getName();
		// The stream is named application/instance/caster id; for example, app "live", instance
		// "inst" and id "cam1" give "live/inst/cam1".
		RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, sdData.getRTPStreamContext(), rtpContext, appName + "/" + appInstanceName + "/" + mediaCasterId, sdp);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		// Ports negotiated over RTSP mark the stream as an RTSP pull.
		rtpStream.setRTSPPull(sdData.isPortsNegotiated());
		rtpStream.setAppName(appName);
		rtpStream.setAppInstanceName(appInstanceName);
		rtpStream.setStreamName(mediaCasterId);
		rtpStream.setStreamNameLogging(mediaCasterId);
		rtpStream.setStreamExt(streamExt);
		if (mediaCasterDef != null && mediaCasterDef.getStreamType() != null)
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
		session.addRTSPStream(rtpStream);
		rtpSessions.notifySessionCreate(appInstance, session);

		// One status object runs through create, announce, each track's setup and record, and the
		// final record. Once it turns bad, the remaining tracks and the stream record are skipped.
		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.createStream(status);
		rtpStream.announce(status);

		// Interleaving needs both an RTSP source and mode 1. Otherwise transport stays null for
		// every track.
		boolean interleaved = sdData.isPortsNegotiated() && rtpRequestTransportMode == TRANSPORTMODE_INTERLEAVED;
		for (String trackName : rtpStream.getTrackNames())
		{
			if (!status.isGood())
				break;
			RTPTrack track = rtpStream.getTrack(trackName);
			if (track == null)
				continue;

			String transport = null;
			if (interleaved)
				transport = "RTP/AVP/TCP;unicast;interleaved=" + track.getRTPInPortNum() + "-" + track.getRTCPInPortNum();
			track.setup(status, transport);
			track.record(status, false);
		}

		if (status.isGood())
			rtpStream.record(status);

		// A bad status, or a stream that was never created, tears the session down and returns
		// false, so connect counts a failure.
		if (!status.isGood() || !rtpStream.streamExists())
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn("RTPMediaCaster.startSession[" + getContextStr() + "]: " + status.getResponseCode() + " " + status.getResponseMessage());
			rtpContext.shutdownRTPSession(session);
			return false;
		}

		boolean stopped = false;
		// A shutdown that raced this connect is seen here, and the new session is dropped instead
		// of stored.
		synchronized(lock)
		{
			synchronized(stateLock)
			{
				stopped = shutdown;
			}
			if (!stopped)
				rtpSession = session;
		}
		if (stopped)
		{
			rtpContext.shutdownRTPSession(session);
			return false;
		}
		// The stream is set and the provider told only after rtpSession is stored, so a
		// stopSession from here on finds and ends the session.
		setStream(rtpStream.getStream());
		provider.sessionStart(session);
		return true;
	}

	private final void stopSession()
	{
		// rtpSession is taken and cleared under lock, so a second stop finds null and does not
		// shut the same session down twice.
		RTPSession session = null;
		synchronized(lock)
		{
			session = rtpSession;
			rtpSession = null;
		}

		// sessionStop is called even when session is null, so providers must accept null.
		if (provider != null)
			provider.sessionStop(session);

		if (session != null)
		{
			IVHost vhost = getVHost();
			if (vhost != null)
				vhost.getRTPContext().shutdownRTPSession(session);
		}

		if (getStream() != null)
			setStream(null);
		// The stream is marked as not running even when no session was held.
		setStreamRunning(false);
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		// the stream is published once the caster starts, whatever players come and go
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		addSession(session);
	}

	public void sessionClosed(IoSession session)
	{
		removeSession(session);
	}

	@Override
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.forceReset[" + getContextStr() + "]");
		// The reset time is stamped before stopping, then a reconnect is queued after
		// getReconnectDelay. startConnect ignores the call when a connect is running or the caster
		// is shut down.
		connectLastForceReset = System.currentTimeMillis();
		stopSession();
		startConnect(getReconnectDelay(System.currentTimeMillis()));
	}

	public void shutdown(boolean restart)
	{
		// restart is not read. The flag is set first so that a connect already in flight drops its
		// session in startSession.
		synchronized(stateLock)
		{
			shutdown = true;
		}
		stopSession();
	}

	@Override
	public boolean doWatchdog()
	{
		// Checks are skipped while connecting, so a slow description fetch is not taken for a dead
		// stream.
		synchronized(stateLock)
		{
			if (shutdown || connecting)
				return false;
		}

		// When validateMediaCaster returns false, nothing else is checked on this pass.
		if (!validateMediaCaster())
			return false;

		// A changed description has already reset the caster, so the packet check waits for the
		// next pass.
		if (provider != null && provider.doIdle(this))
			return false;

		RTPSession session = null;
		synchronized(lock)
		{
			session = rtpSession;
		}

		long now = System.currentTimeMillis();
		// Each branch records its own reason code, stored with the check time below.
		int timeoutReason = 0;
		boolean reset = false;

		if (session == null)
		{
			// not connected: try again once the reconnect wait has passed
			timeoutReason = 2;
			// With no delay left the connect starts now. While it runs, connecting makes later
			// passes return early.
			if (getReconnectDelay(now) <= 0)
				startConnect(0);
		}
		else if (streamTimeout <= 0)
			timeoutReason = 1;
		else
		{
			IMediaStream stream = getStream();
			if (stream == null)
				timeoutReason = 4;
			else
			{
				timeoutReason = 100;
				// A packet counts as new when its sequence differs from the last one seen; any
				// change counts, not only an increase.
				boolean isPacketMiss = true;
				List<AMFPacket> playPackets = stream.getPlayPackets();
				if (playPackets != null && playPackets.size() > 0)
				{
					AMFPacket lastPacket = playPackets.get(playPackets.size() - 1);
					if (lastPacket.getSeq() != streamLastSeq)
					{
						streamLastSeq = lastPacket.getSeq();
						isPacketMiss = false;
					}
				}

				if (isPacketMiss)
				{
					timeoutReason = 101;
					// The first pass without a new packet only starts the clock, and a reset needs
					// a later pass more than streamTimeout after it. For example, with
					// streamTimeout 12000 and misses at 0 and 12001 ms, the second pass resets.
					if (streamMissingTime == -1)
						streamMissingTime = now;
					else if ((now - streamMissingTime) > streamTimeout)
						reset = true;
				}
				else
				{
					// A new packet clears the miss clock and marks the stream as running.
					streamMissingTime = -1;
					setStreamRunning(true);
				}
			}
		}

		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(now);

		// The reset happens only when resetMediaCaster returns true. Then the reset time is stored
		// and forceReset reconnects.
		if (reset && resetMediaCaster())
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info("RTPMediaCaster.doWatchdog[" + getContextStr() + "]: no packets for " + streamTimeout + "ms, reconnecting");
			setStreamTimeoutLastReset(now);
			forceReset();
		}

		// Always returns false, so this caster reconnects instead of asking to be shut down.
		return false;
	}

	public int getRTPRequestTransportMode()
	{
		return rtpRequestTransportMode;
	}
}
