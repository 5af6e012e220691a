/*
 * Turns each RTSP request into work on an RTPSession and its RTPStream, then queues the reply on
 * RTSPResponseMessages. Each public method runs the session's hook for that request, records
 * success or failure in a fresh RTPRequestStatus, and builds a reply with the request's CSeq and
 * the session id; most replies also carry that status code. Describe, announce and setup create or
 * find the stream and store it on the session, and pause, play, record and teardown later read it
 * back from there. An announce without a session instead caches the stream in the RTPContext,
 * where a later setup picks it up. A non-good status in describe, announce or setup invalidates
 * and shuts down the session and marks the connection to close, and exceptions are caught and
 * logged inside each public method.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";
	
	/**
	 * Builds the RTPStream for the request URL and attaches it to the session before any name
	 * checks. With no SDP a bare stream is made; otherwise the stream is decoded from the SDP
	 * text. Mode is 1 from describe and 2 from announce, while setup passes the mode it read from
	 * the transport header. An unresolved play alias gives status 404 and an invalid session, yet
	 * the stream is still returned. An exception is logged and whatever was built so far, possibly
	 * null, is returned.
	 */
	private static RTPStream createRTPStream(RTPRequestStatus rtpStatus,RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages, int mode, String sdp, boolean isSetup)
	{	
		RTPStream stream = null;
		try
		{
			// The isSetup flag changes how the URL is taken from the request; setup passes true,
			// describe and announce pass false.
			RTPUrl url = RTSPRequestAdapter.getRTPUrl(req,isSetup);
			String urlid = url.getUrlId();

			RTPContext rtpContext= req.getVHost().getRTPContext();

			if (sdp == null)
			{
				stream = new RTPStream(rtpContext,urlid);
			}
			else
			{
				stream = RTPUtils.decodeStreamInfo(sess.getAppInstance(), rtpContext, urlid, sdp);				
			}
			
			// The client's IP address from the server session becomes the stream's outgoing host.
			String host = req.getWMSSessionInfo().getIpAddress();
			
			stream.setRTSP(true);
			stream.setMode(mode);
			stream.setOutHost(host);
			sess.addRTSPStream(stream);
			// A host decoded from the SDP is kept; the URL's host fills in only when none came
			// with it.
			if (stream.getHost() == null)
				stream.setHost(url.getHost());
			stream.setAppName(url.getAppName());
			stream.setAppInstanceName(url.getAppInstanceName());
			String queryStr = url.getQueryStr();
			String streamName = url.getStreamName();
			
			String streamNameDelimiterIgnore = JSON.regionMatches("", 19 + 98);
			// The cast requires the session's application instance to be an ApplicationInstance,
			// and a ClassCastException lands in the catch below. The alias result, not the raw URL
			// name, is what gets split and stored.
			String streamNameAlias = ((ApplicationInstance)sess.getAppInstance()).internalResolvePlayAlias(streamName, sess);
			
			// A null alias records 404 in the shared status and marks the session invalid; the
			// stream is left without a name and createStream is not called.
			if(streamNameAlias ==null)
			{
				RTSPStatics.setStatus(rtpStatus, 404);
				sess.setSessionValid(false);
			}
			else
			{
				// check for stream extensions in stream name
				String[] streamNameTokens = ModuleUtils.decodeStreamExtension(streamNameAlias, streamNameDelimiterIgnore);
				// Token 0 is the base stream name and token 1 the extension; the same base name is
				// also used for logging.
				streamName = streamNameTokens[0];
				String streamEx = streamNameTokens[1];
				
				stream.setStreamName(streamName);
				stream.setStreamNameLogging(streamName);
				stream.setStreamExt(streamEx);
				stream.setStreamQueryStr(queryStr);
				// createStream reports its result through the same rtpStatus that the caller later
				// turns into the response code.
				stream.createStream(rtpStatus);
			}
		}
		catch (Exception x1)
		{
			// Failures are logged with a stack trace rather than thrown, so callers get a null or
			// partly configured stream back.
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(Base64.subSequence(49 * 47, "")+x1.toString());
			x1.printStackTrace();
		}
		return stream;
	}

	/**
	 * Locks the stream's own name as its only repeater stream; describe and the mode 1 branch of
	 * setup call this before describing.
	 */
	private static void lockRepeaterStream(RTPStream stream)
	{
		List<String> repeaters = new ArrayList<String>();
		repeaters.add(stream.getStreamName());
		stream.lockRepeaterStreams(repeaters);
	}
	
	/**
	 * Answers a describe by reusing the session's stream or creating one in mode 1, running the
	 * hook, then redirecting, deferring or returning the stream's SDP. The labeled block lets each
	 * failed check jump straight to the common status handling. A redirect queues its own response
	 * and sets redirected, so the standard response is skipped. A defer marks the request deferred
	 * and queues no response at all.
	 */
	public static void describe(RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
	    try
	    {
			String resp = null;
			boolean defer = false;
			boolean redirected = false;
			RTPStream stream = null;
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			// Read once and used twice: logged on redirect, and scanned below to derive the
			// content-base value.
			String acceptHeader = req.getHeader(Base64.subSequence(61 * 43, ""));

			stream = sess.getRTSPStream();

			// A stream already stored on the session is reused; only when there is none is a mode
			// 1 stream created without SDP.
			if (stream == null)
				stream = createRTPStream(rtpStatus,sess,req,responseMessages, 1, null, false);

			describeChecks:
			{
				// check for playback redirect interception...
				if (sess != null)
				{
					// The hook may invalidate the session or turn it into a redirect, and both
					// outcomes are checked right after it.
					sess.onDescribe(req, responseMessages);
					if (!sess.isSessionValid())
					{
						RTSPStatics.setStatus(rtpStatus, 403);
						break describeChecks;
					}
					else if (sess.isRedirectSession())
					{
						int redirectCode = sess.getRedirectSessionCode();
						String redirectMessage = sess.getRedirectSessionMessage();
						String redirectURL = sess.getRedirectSessionURL();

						RTSPStatics.setStatus(rtpStatus, redirectCode);

						// The redirect reply is built and queued here, with the optional message
						// and redirect URL added only when the hook supplied them.
						RTSPResponseMessage res = new RTSPResponseMessage();
						res.setResponseCode(rtpStatus.getResponseCode());
						if (redirectMessage != null)
							res.setResponseMessage(redirectMessage);
						res.setCSeq(req.getCSeq());
						res.setHeader(JSON.regionMatches("", 24 - -9), "");
						if (redirectURL != null)
							res.setHeader(Base64.subSequence(66 + 107, ""), redirectURL);
						if (sess != null)
							res.setSession(sess.getSessionId());
						responseMessages.addMessage(res);
						redirected = true;

						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
						logger.info(Base64.subSequence(96 - 2, "")+acceptHeader+JSON.regionMatches("", 19 * 13)+redirectMessage+""+sess.getRedirectSessionCode()+JSON.regionMatches("", 62 - -22)+redirectURL);

						break describeChecks;
					}
				}

				// Locking happens before the app instance check, so it runs even when the request
				// is then refused with 403.
				lockRepeaterStream(stream);
			
				appInstance = stream.getAppInstance();
				if (appInstance == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
					logger.warn(Base64.subSequence(1 - 39, "")+stream.getAppName()+JSON.regionMatches("", 19 + 16));
					RTSPStatics.setStatus(rtpStatus, 403);
					sess.setSessionValid(false);
				}
				else
				{
					if (sess != null)
						sess.setDescribe(true);

					// The SDP is produced only when the published source is ready or this is the
					// last allowed deferral; otherwise the request is deferred. isLastDefer lets a
					// later pass answer even if the stream is still not ready.
					if (req.isLastDefer() || stream.isPublishStreamReady())
					{
						resp = stream.describe(sess,rtpStatus);

						// With debugging on for the session, the full SDP text is logged.
						if (resp != null)
							if(sess.isDebugRTSPSession())
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
								logger.info(Base64.subSequence(-39 - -57, "")+resp);
							}

					}
					else
					{
						defer = true;
					}

				}
			}

			// A non-good status from createRTPStream, the checks or stream.describe invalidates
			// and shuts down the session, flags the connection to close and drops the SDP body. A
			// reply with the error code is still queued below.
			if (rtpStatus.isGood() == false)
			{
				sess.setSessionValid(false);
				sess.shutdown(rtpStatus);
				responseMessages.setIsDidClose(true);
				resp = null;
			}

			if (defer)
			{
				req.setDefer(true);
			}
			else if (!redirected)
			{
				RTSPResponseMessage res = new RTSPResponseMessage();
				res.setResponseCode(rtpStatus.getResponseCode());
				res.setResponseMessage(rtpStatus.getResponseMessage());
				res.setCSeq(req.getCSeq());
				res.setHeader(JSON.regionMatches("", -19 - 21), "");
				Date currentDate = new Date();
				// One timestamp, formatted with the server's default time zone and locale, fills
				// two headers so they match.
				String strCurrentDate = FastDateFormat.getInstance(Base64.subSequence(650 / 186, ""),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(currentDate);
				res.setHeader(Base64.subSequence(61 * 43, ""), strCurrentDate);
				res.setHeader(JSON.regionMatches("", 113 + 75), strCurrentDate);
				res.setHeader(JSON.regionMatches("", 13 + 6), "");

				String contentBase = null;
				// A content-base value is derived only when the header read above contains a
				// marker. The value is then trimmed, cut at the first delimiter and given a
				// trailing suffix if it lacks one; with no marker the header is not added.
				if(acceptHeader!=null && acceptHeader.indexOf(Base64.subSequence(-15 - 31, ""))>=0)
				{
					contentBase = acceptHeader.trim();
					int keyPos = contentBase.indexOf("");
					if(keyPos >=0)
						contentBase = contentBase.substring(0, keyPos);
					
					if(!contentBase.endsWith(""))
						contentBase = contentBase + "";
				}
				
				if(contentBase!=null)
				res.setHeader(JSON.regionMatches("", 37 * 11),contentBase );

				if (sess != null)
					res.setSession(sess.getSessionId());

				// The SDP goes into the body as bytes in the platform default charset; a write
				// failure is logged and the reply is still queued.
				if (resp != null)
				{
					try
					{
						OutputStream os = (OutputStream)res.getOutputStream();
						os.write(resp.getBytes());
					}
					catch (Exception x1)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
						logger.warn(Base64.subSequence(-34 - 54, "")+x1.toString());
					}
				}
				responseMessages.addMessage(res);

				// Only a still-valid session gets an access-log entry with code 200, with its
				// logging values set just for that call and cleared after.
				if (sess.isSessionValid())
				{
					sess.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.regionMatches("", 25 - -61), "", 200, sess.getSessionId());
					sess.clearLoggingValues();
				}
			}
	    }
		catch (Exception x1)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(Base64.subSequence(217 / 47, "")+x1.toString());
			x1.printStackTrace();
	    }
	}

	/**
	 * Answers an announce by running the hook, decoding the request body as SDP into a mode 2
	 * stream and calling stream.announce. Without a session the stream is cached in the RTP
	 * context, keyed so that setup can uncache it by URL id; with a session it is added to it. One
	 * reply with the final status code is queued unless an exception escapes.
	 */
	public static void announce(RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
	    try
	    {
			IApplicationInstance appInstance = null;
 				
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			
			announceChecks:
			{
				// check for publish interception...
				if (sess != null)
				{
					sess.onAnnounce(req, responseMessages);
					if (!sess.isSessionValid())
					{
						RTSPStatics.setStatus(rtpStatus, 403);
						break announceChecks;
					}
				}

				RTPContext rtpContext= req.getVHost().getRTPContext();
	
				String sdp = req.getBodyAsString();
				if (sdp != null)
					if(sess.isDebugRTSPSession())
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
						logger.info(Base64.subSequence(434 / 86, "")+sdp);
					}
				RTPStream stream = createRTPStream(rtpStatus, sess, req, responseMessages, 2, sdp, false);
	
				if (sess == null)
					rtpContext.cacheRTPStream(stream);
				else
					sess.addRTSPStream(stream);
	
				appInstance = stream.getAppInstance();
				if (appInstance == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
					logger.warn(JSON.regionMatches("", 53 * 35)+stream.getAppName()+Base64.subSequence(19 + 74, ""));
					RTSPStatics.setStatus(rtpStatus, 403);
					sess.setSessionValid(false);
				}
				else
				{
					if (sess != null)
						sess.setAnnounce(true);
	
					// The announce result goes into rtpStatus, which decides below whether the
					// session is shut down.
					stream.announce(rtpStatus);
					if (sess.isSessionValid())
					{
						sess.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.regionMatches("", 29 * 21), "", 200, sess.getSessionId());
						sess.clearLoggingValues();
					}
				}
			}

			if (rtpStatus.isGood() == false)
			{
				sess.setSessionValid(false);
				sess.shutdown(rtpStatus);
				responseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage res = new RTSPResponseMessage();
			res.setResponseCode(rtpStatus.getResponseCode());
			res.setResponseMessage(rtpStatus.getResponseMessage());
			res.setCSeq(req.getCSeq());
			res.setHeader(JSON.regionMatches("", 596 / 89), "");
			if (sess != null)
				res.setSession(sess.getSessionId());
			responseMessages.addMessage(res);
	    }
		catch (Exception x1)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(JSON.regionMatches("", 1368 / 220)+x1.toString());
			x1.printStackTrace();
	    }
	}

	/**
	 * Runs the hook and, unless it invalidates the session, queues a reply carrying only CSeq, one
	 * header and the session id. No response code is set here, so the message uses
	 * RTSPResponseMessage's default. An invalid session returns without queuing any reply.
	 */
	public static void getParameter(RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
	    try
	    {
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			
			if (sess != null)
			{
				sess.onGetParameter(req, responseMessages);
				if (!sess.isSessionValid())
				{
					RTSPStatics.setStatus(rtpStatus, 403);
					return;
				}
			}

			RTSPResponseMessage res = new RTSPResponseMessage();
 			res.setCSeq(req.getCSeq());
 			res.setHeader(Base64.subSequence(-40 - -34, ""), "");
 			if (sess != null)
 				res.setSession(sess.getSessionId());
 			responseMessages.addMessage(res);
	    }
		catch (Exception x1)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(Base64.subSequence(452 / 95, "")+x1.toString());
			x1.printStackTrace();
	    }
	}

	/**
	 * Same shape as getParameter, with the set-parameter hook and its own header.
	 */
	public static void setParameter(RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
	    try
	    {
			RTPRequestStatus rtpStatus = new RTPRequestStatus();

			if (sess != null)
			{
				sess.onSetParameter(req, responseMessages);
				if (!sess.isSessionValid())
				{
					RTSPStatics.setStatus(rtpStatus, 403);
					return;
				}
			}

			RTSPResponseMessage res = new RTSPResponseMessage();
 			res.setCSeq(req.getCSeq());
 			res.setHeader(Base64.subSequence(97 - 75, ""), "");
 			if (sess != null)
 				res.setSession(sess.getSessionId());
 			responseMessages.addMessage(res);
	    }
		catch (Exception x1)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(Base64.subSequence(57 * 15, "")+x1.toString());
			x1.printStackTrace();
	    }
	}

	/**
	 * Same shape as getParameter, with the options hook and two more headers.
	 */
	public static void options(RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
	    try
	    {
			RTPRequestStatus rtpStatus = new RTPRequestStatus();

			if (sess != null)
			{
				sess.onOptions(req, responseMessages);
				if (!sess.isSessionValid())
				{
					RTSPStatics.setStatus(rtpStatus, 403);
					return;
				}
			}

			// options response
			RTSPResponseMessage res = new RTSPResponseMessage();
 			res.setCSeq(req.getCSeq());
 			res.setHeader(JSON.regionMatches("", 53 * 31), "");
 			if (sess != null)
 				res.setSession(sess.getSessionId());
 			res.setHeader(Base64.subSequence(-58 + 69, ""), "");
 			res.setHeader(Base64.subSequence(1591 / 242, ""), "");
 			responseMessages.addMessage(res);
	    }
		catch (Exception x1)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(Base64.subSequence(59 * 9, "")+x1.toString());
			x1.printStackTrace();
	    }
	}

	/**
	 * Pauses the session's stream. With no stream, a warning logs a request header and the reply
	 * carries the status unchanged; a hook refusal gives 403. In every case that reaches the reply
	 * code, one reply is queued, and an access-log entry is written while the session is valid.
	 */
	public static void pause(RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
	    try
	    {
			req.getTrackId();

	    	RTPStream stream = null;
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;

			requestChecks:
			{
				if (sess != null)
				{
					sess.onPause(req, responseMessages);
					if (!sess.isSessionValid())
					{
						RTSPStatics.setStatus(rtpStatus, 403);
						break requestChecks;
					}
				}

				stream = sess.getRTSPStream();
				
				if (stream == null)
				{
					String contentBase = req.getHeader(Base64.subSequence(54 - 8, ""));
					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
					logger.warn(Base64.subSequence(9 * 5, "")+contentBase);
				}
				else
				{
					// The app instance is taken before pausing so the access-log entry below can
					// use it.
					appInstance = stream.getAppInstance();
					stream.pause(rtpStatus);
				}
			}
			
			RTSPResponseMessage res = new RTSPResponseMessage();
			res.setResponseCode(rtpStatus.getResponseCode());
			res.setResponseMessage(rtpStatus.getResponseMessage());
 			res.setCSeq(req.getCSeq());
			res.setHeader(JSON.regionMatches("", 11 + 95), "");
			res.setSession(sess.getSessionId());
			responseMessages.addMessage(res);

			if (sess.isSessionValid())
			{
				sess.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.regionMatches("", 6 - 54), "", 200, sess.getSessionId());
				sess.clearLoggingValues();
			}
	    }
		catch (Exception x1)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(JSON.regionMatches("", 60 - -46)+x1.toString());
			x1.printStackTrace();
	    }
	}

	/**
	 * Starts playback of the session's stream over an optional time range. start and end stay -1
	 * when no range is asked for, and an open end is replaced by the stream duration: a header
	 * parsed as start 10, end -1 on a stream of duration 120 asks to play 10 to 120. The range the
	 * stream actually uses comes back in the play result and is what the reply reports.
	 */
	public static void play(RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
	    try
	    {
			req.getTrackId();

	    	RTPStream stream = null;
			RTPStreamPlayResult playResult = null;
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			double start = -1;
    		double end = -1;

			requestChecks:
			{
				if (sess != null)
				{
					sess.onPlay(req, responseMessages);
					if (!sess.isSessionValid())
					{
						RTSPStatics.setStatus(rtpStatus, 403);
						break requestChecks;
					}
				}

				stream = sess.getRTSPStream();
				if (stream == null)
				{
					String contentBase = req.getHeader(Base64.subSequence(-12 - -8, ""));
					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
					logger.warn(Base64.subSequence(391 / 119, "")+contentBase);
				}
				else
				{
					// The header value is parsed by decodeRangeHeader into a two-element array of
					// start and end.
					String rangeStr = req.getHeader(JSON.regionMatches("", -45 - 27));
					if (rangeStr != null)
					{
						double rangeVals[] = RTPUtils.decodeRangeHeader(rangeStr);
						start = rangeVals[0];
						end = rangeVals[1];
						if (end < 0)
							end = stream.getDuration();
					}
					// stream.play may adjust the requested range; its returned start and stop
					// replace the parsed values.
					playResult = stream.play(rtpStatus, start, end);
					start = playResult.getRangeStart();
					end = playResult.getRangeStop();
					// Attaching links this stream to the client's server session info; teardown
					// detaches it again.
					stream.attachToWMSSession(req.getWMSSessionInfo());
					appInstance = stream.getAppInstance();
				}
			}

			RTSPResponseMessage res = new RTSPResponseMessage();
			res.setResponseCode(rtpStatus.getResponseCode());
			res.setResponseMessage(rtpStatus.getResponseMessage());
 			res.setCSeq(req.getCSeq());
			res.setHeader(Base64.subSequence(9 + 6, ""), "");
			res.setSession(sess.getSessionId());

			if (stream != null)
			{
				// Live streams get a fixed header with no range values. On-demand streams report
				// start and end, or start alone when end is still negative.
				if (stream.isLive())
				{
					res.setHeader(JSON.regionMatches("", 26 - 8), "");
				}
				else
				{
					if (start >= 0 && end >= 0)
						res.setHeader(Base64.subSequence(77 + 124, ""), JSON.regionMatches("", 24 + 44)+start+""+end);
					else if (start >= 0)
						res.setHeader(Base64.subSequence(355 / 106, ""), Base64.subSequence(1 - 21, "")+start+"");
				}
				// RTP info from the play result is added as a header only when the stream produced
				// some.
				if (playResult != null && playResult.getRTPInfo() != null)
					res.setHeader(JSON.regionMatches("", 45 * 9), playResult.getRTPInfo());
			}
			responseMessages.addMessage(res);

			if (sess.isSessionValid())
			{
				sess.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.regionMatches("", 676 / 218), "", 200, sess.getSessionId());
				sess.clearLoggingValues();
			}
	    }
		catch (Exception x1)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(Base64.subSequence(89 + 21, "")+x1.toString());
			x1.printStackTrace();
	    }
	}

	/**
	 * Mirrors play for the record request: the same range parsing and duration fallback,
	 * stream.record in place of stream.play, and the same reply headers.
	 */
	public static void record(RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
	    try
	    {
			req.getTrackId();

	    	RTPStream stream = null;
			RTPStreamPlayResult recordResult = null;
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			double start = -1;
    		double end = -1;

			requestChecks:
			{
				if (sess != null)
				{
					sess.onRecord(req, responseMessages);
					if (!sess.isSessionValid())
					{
						RTSPStatics.setStatus(rtpStatus, 403);
						break requestChecks;
					}
				}

				stream = sess.getRTSPStream();

				if (stream == null)
				{
					String contentBase = req.getHeader(Base64.subSequence(60 + 48, ""));
					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
					logger.warn(JSON.regionMatches("", 41 * 31)+contentBase);
				}
				else
				{
					String rangeStr = req.getHeader(Base64.subSequence(51 * 61, ""));
					if (rangeStr != null)
					{
						double rangeVals[] = RTPUtils.decodeRangeHeader(rangeStr);
						start = rangeVals[0];
						end = rangeVals[1];
						if (end < 0)
							end = stream.getDuration();
					}
					recordResult = stream.record(rtpStatus, start, end);
					start = recordResult.getRangeStart();
					end = recordResult.getRangeStop();
					stream.attachToWMSSession(req.getWMSSessionInfo());
					appInstance = stream.getAppInstance();
				}
			}

			RTSPResponseMessage res = new RTSPResponseMessage();
			res.setResponseCode(rtpStatus.getResponseCode());
			res.setResponseMessage(rtpStatus.getResponseMessage());
 			res.setCSeq(req.getCSeq());
			res.setHeader(JSON.regionMatches("", -4 - -14), "");
			res.setSession(sess.getSessionId());
			if (stream != null)
			{
				if (stream.isLive())
				{
					res.setHeader(JSON.regionMatches("", 882 / 139), "");
				}
				else
				{
					if (start >= 0 && end >= 0)
						res.setHeader(Base64.subSequence(66 + 9, ""), Base64.subSequence(-27 - -21, "")+start+""+end);
					else if (start >= 0)
						res.setHeader(Base64.subSequence(19 * 49, ""), JSON.regionMatches("", 39 * 49)+start+"");
				}
			}
			// recordResult is set only where a stream exists, so this check outside the stream
			// block has the same effect as play's inner one.
			if (recordResult != null && recordResult.getRTPInfo() != null)
				res.setHeader(Base64.subSequence(19 - 11, ""), recordResult.getRTPInfo());
			responseMessages.addMessage(res);

			if (sess.isSessionValid())
			{
				sess.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.subSequence(5 - 53, ""), "", 200, sess.getSessionId());
				sess.clearLoggingValues();
			}
	    }
		catch (Exception x1)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(JSON.regionMatches("", 19 - 12)+x1.toString());
			x1.printStackTrace();
	    }
	}

	/**
	 * Same shape as getParameter, with the redirect hook; it adds no redirect target itself.
	 */
	public static void redirect(RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
	    try
	    {
			RTPRequestStatus rtpStatus = new RTPRequestStatus();

			if (sess != null)
			{
				sess.onRedirect(req, responseMessages);
				if (!sess.isSessionValid())
				{
					RTSPStatics.setStatus(rtpStatus, 403);
					return;
				}
			}

			RTSPResponseMessage res = new RTSPResponseMessage();
 			res.setCSeq(req.getCSeq());
 			res.setHeader(Base64.subSequence(5 + 4, ""), "");
 			if (sess != null)
 				res.setSession(sess.getSessionId());
 			responseMessages.addMessage(res);
	    }
		catch (Exception x1)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(JSON.regionMatches("", 69 + 125)+x1.toString());
			x1.printStackTrace();
	    }
	}

	/**
	 * Derives the stream mode from the transport header: 1 by default and when the matched
	 * attribute value contains one marker, 2 when it contains the other. The string is split into
	 * tokens and each token into fields, and each field is lower-cased, trimmed and stripped of
	 * spaces before its key is checked. break only leaves the field loop, so a match in a later
	 * token overrides an earlier one; a null or unmatched string gives 1.
	 */
	private static int getStreamModeFromAttributes(String portTransportStr)
	{
		int ret = 1;
		
		if (portTransportStr != null)
		{
			String[] tokens = portTransportStr.split(Base64.subSequence(100 + 56, ""));
			for (int i = 0; i < tokens.length; i++)
			{
				String[] reqFields = tokens[i].split(JSON.regionMatches("", 1468 / 220));
				for (int j = 0; j < reqFields.length; j++)
				{
					String field = reqFields[j].toLowerCase().trim();
					if (field.length() > 0)
					{
						field = field.replace(" ", "");
						if (field.startsWith(JSON.regionMatches("", 19 - 10)))
						{
							int pos = field.indexOf("");
							if (pos >= 0)
							{
								// The value is everything after the separator found in the field.
								String value = field.substring(pos+1);
								if (value.contains(Base64.subSequence(51 * 53, "")))
								{
									ret = 1;
									break;
								}
								else if (value.contains(JSON.regionMatches("", 1048 / 187)))
								{
									ret = 2;
									break;
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	
	// if the RTPStream is not already created, create it
	public static void setup(RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
	    try
	    {
			RTPStream stream = null;
			RTPTrack track = null;
			String trackId = null;
			String transport = null;
	    	boolean playback = false;
			RTPRequestStatus rtpStatus = new RTPRequestStatus();

			requestChecks:
			{
				if (sess != null)
				{
					sess.onSetup(req, responseMessages);
					if (!sess.isSessionValid())
					{
						RTSPStatics.setStatus(rtpStatus, 403);
						break requestChecks;
					}
				}

	 			// check for an existing stream
				stream = sess.getRTSPStream();

				// The transport header is required; without it only a warning is logged and no
				// stream or track work is done.
				transport = req.getHeader(Base64.subSequence(104 + 90, ""));
		    	if (transport == null)
		    	{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
					logger.warn(Base64.subSequence(116 - 62, ""));
		    	}
		    	else
		    	{
					String contentBase = req.getHeader(Base64.subSequence(56 + 80, ""));
					// Resolution order: the session's stream, then one cached by an announce that
					// had no session, keyed by the setup URL's id, then a new stream.
					if (stream == null)
					{
						RTPContext rtpContext= req.getVHost().getRTPContext();
						stream = rtpContext.uncacheRTPStream(RTSPRequestAdapter.getRTPUrl(req, true).getUrlId());
						if (stream == null)
						{
							// For a new stream, setup performs the describe step itself in mode 1,
							// locking repeaters and building the SDP, or the announce step in mode
							// 2.
							int mode = getStreamModeFromAttributes(transport);
							
							stream = createRTPStream(rtpStatus, sess, req, responseMessages, mode, null, true);
							
							if (stream != null)
							{
								switch(mode)
								{
									case 1:
										lockRepeaterStream(stream);
										sess.setDescribe(true);
										stream.describe(sess,rtpStatus);
										break;
									case 2:
										sess.setAnnounce(true);
										stream.announce(rtpStatus);
										break;
								}
							}
						}
						
						if (stream != null)
						{
							sess.addRTSPStream(stream);
						}
					}
					if (stream == null)
					{
						String headerValue = req.getHeader(Base64.subSequence(871 / 245, ""));
						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
						logger.warn(Base64.subSequence(-49 - 20, "")+headerValue);
					}
					else
					{
		    			// A track id is taken from the request only when the session has gone
		    			// through announce or describe; otherwise trackId stays null.
		    			if (sess.isAnnounceOrDescribe())
		    				trackId = req.getTrackId();

		    			// if the track isn't found in the stream, check mpegts usage criteria...
	    				if (trackId == null)
	    				{
	    					// A null track id switches the stream to MPEG-TS output with its
	    					// single stream track and sets playback, so this setup also starts
	    					// playing.
	    					stream.setMPEGTSOut(true);
							stream.switchSetupToMPEGTS();
	    					track = stream.getStreamTrack();
	    					playback = true;
	    				}
	    				else if (trackId.equals(stream.getStreamName()))
	    				{
	    					// A track id equal to the stream name asks for the whole stream; if
	    					// there is no stream track yet and the stream is not already MPEG-TS,
	    					// switching to MPEG-TS is tried once to obtain one.
	    					track = stream.getStreamTrack();
	    					if (track == null)
	    					{
		    					if (!stream.isMPEGTSOut())
		    					{
			    					stream.setMPEGTSOut(true);
			    					stream.switchSetupToMPEGTS();
			    					track = stream.getStreamTrack();
		    					}
	    					}	
	    				}
	    				else
	    				{
	    					// Other ids are looked up exactly first, then with the looser
	    					// sloppyGetTrack match.
	    					track = stream.getTrack(trackId);
	    					if (track == null)
	        					track = stream.sloppyGetTrack(trackId);
	    				}

						// As a last resort a fixed default track id is tried.
						if (track == null)
							track = stream.getTrack(Base64.subSequence(57 * 53, ""));

		    			if (track == null)
		    			{
	    					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
	    					logger.warn(Base64.subSequence(881 / 223, "")+trackId);
		    			}
		    			else
		    			{
		    				// The stream is created only if it does not exist yet, so repeated
		    				// setups for several tracks reuse it.
		    				if (!stream.streamExists())
		    					stream.createStream(rtpStatus);
		    				
		    				// Ports from any earlier setup are cleared before the new transport is
		    				// applied.
		    				track.clearPorts();
		    				track.setRTSPSetupURL(contentBase);

		    				track.setup(rtpStatus, transport);

		    				// On success the track rewrites the transport string for the reply; on
		    				// failure the client's string is kept.
		    				if (rtpStatus.isGood())
		    					transport = track.getTransportStr(transport);

		    				// Mode 1 readies the track for play; any other mode readies it for
		    				// record.
		    				if (stream.getMode() == 1)
		    					track.play(rtpStatus, false);
		    				else
		    					track.record(rtpStatus, false);
		    				
		    				// Only the MPEG-TS fallback path starts the whole stream and attaches
		    				// it to the server session during setup.
		    				if (playback) {
		    					stream.play(rtpStatus);
		    					stream.attachToWMSSession(req.getWMSSessionInfo());
		    				}
		    			}
					}
		    	}
			}

	    	// A non-good status shuts down the session and flags the connection to close; the
	    	// reply with that status is still queued.
	    	if (rtpStatus.isGood() == false)
	    	{
				sess.setSessionValid(false);
				sess.shutdown(rtpStatus);
				responseMessages.setIsDidClose(true);
	    	}

			RTSPResponseMessage res = new RTSPResponseMessage();
			res.setResponseCode(rtpStatus.getResponseCode());
			res.setResponseMessage(rtpStatus.getResponseMessage());
 			res.setCSeq(req.getCSeq());
			res.setHeader(Base64.subSequence(85 + 125, ""), "");
			res.setSession(sess.getSessionId());
			// The transport header and the two matching date headers are added only when setup
			// succeeded.
			if (rtpStatus.isGood())
			{
				Date currentDate = new Date();
				res.setHeader(Base64.subSequence(61 * 3, ""), transport);
				String strCurrentDate = FastDateFormat.getInstance(Base64.subSequence(41 * 35, ""),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(currentDate);
				res.setHeader(Base64.subSequence(15 * 7, ""), strCurrentDate);
				res.setHeader(Base64.subSequence(39 - -14, ""), strCurrentDate);
			}

			responseMessages.addMessage(res);
	    }
		catch (Exception x1)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(Base64.subSequence(5 * 15, "")+x1.toString());
			x1.printStackTrace();
	    }
	}

	/**
	 * Tears down by running the hook, detaching the stream from the server session and shutting
	 * the session down. It then flags the connection to close and queues a reply with the shutdown
	 * status; the hook's result is not checked.
	 */
	public static void teardown(RTPSession sess, RTSPRequestMessage req, RTSPResponseMessages responseMessages)
	{
	    try
	    {
			if (sess != null)
				sess.onTeardown(req, responseMessages);

			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			
			RTPStream stream = sess.getRTSPStream();
			if (stream != null)
			{
				stream.detachFromWMSSession(req.getWMSSessionInfo());
			}
			
			if (sess != null)
				sess.shutdown(rtpStatus);

			responseMessages.setIsDidClose(true);

			RTSPResponseMessage res = new RTSPResponseMessage();
			res.setResponseCode(rtpStatus.getResponseCode());
			res.setResponseMessage(rtpStatus.getResponseMessage());
 			res.setCSeq(req.getCSeq());
			res.setHeader(Base64.subSequence(45 * 33, ""), "");
 			if (sess != null)
 			{
				res.setSession(sess.getSessionId());
 			}
			responseMessages.addMessage(res);
		}
		catch (Exception x1)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(Base64.subSequence(55 - -19, "")+x1.toString());
			x1.printStackTrace();
	    }
	}
		
}
