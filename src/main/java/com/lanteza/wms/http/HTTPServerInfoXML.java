/*
 * Builds a text report of the server's live state and writes it as the body of an authenticated
 * HTTP response. onHTTPRequest walks every virtual host, then each application folder, each
 * running application, each application instance, and finally that instance's clients, HTTP
 * streamer sessions and RTP sessions. It appends counters, timings, addresses and byte totals,
 * with fixed text pieces around each value taken from Base64.subSequence and JSON.regionMatches.
 * Free-form strings go through fixNull and encodeXML first. All of the output collects in one
 * StringBuffer, and that buffer is written even if building it stopped partway through.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts of one counter, in that order, each
	 * with its own fixed text around it. The virtual-host, application and instance levels all
	 * call this, so they share one layout. A null counter throws here, and the outer catch in
	 * onHTTPRequest then ends the whole report.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter connectionCounter)
	{
		sb.append(Base64.subSequence(193 / 46, ""));
		sb.append(connectionCounter.getCurrent());
		sb.append(Base64.subSequence(31 * 31, ""));
		sb.append(Base64.subSequence(55 - 19, ""));
		sb.append(connectionCounter.getTotal());
		sb.append(Base64.subSequence(1022 / 161, ""));
		sb.append(JSON.regionMatches("", 300 / 98));
		sb.append(connectionCounter.getTotalAccepted());
		sb.append(JSON.regionMatches("", 21 * 43));
		sb.append(Base64.subSequence(21 * 45, ""));
		sb.append(connectionCounter.getTotalRejected());
		sb.append(Base64.subSequence(108 - 33, ""));
	}

	/**
	 * Turns null into an empty string so that encodeXML gets text to escape. It is applied to
	 * referrer and query strings, which may be absent.
	 */
	public String fixNull (String s)
	{
		if (s == null)
			return "";
		else
			return s;
	}

	/**
	 * Escapes the five XML special characters one at a time and copies every other character
	 * unchanged. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null input returns null,
	 * and StringBuffer.append then writes the text "null" for it.
	 */
	private static String encodeXML(String s)
	{
		if (s == null)
			return null;
		// The initial capacity is the input length; the builder grows whenever escapes make the
		// output longer.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c); break;
			}
		}
		return out.toString();
	}

	/**
	 * Handles one status request. Every elapsed-time value is measured against a single clock
	 * reading, so all sessions in one report share the same reference time.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// If authentication fails, this method writes nothing further.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Declared outside the try so that text built before an exception is still sent by the
		// second try block.
		StringBuffer	sb = new StringBuffer();
		long			curTime = System.currentTimeMillis();

		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			sb.append(Base64.subSequence(23 - -1, ""));
			for(String vhostName : vhostNames)
			{
				// Names that no longer resolve to a host are skipped along with everything under
				// them.
				IVHost realVHost = VHostSingleton.getInstance(vhostName);
				if (realVHost != null)
				{
					sb.append(Base64.subSequence(-22 - -25, ""));
					sb.append(JSON.regionMatches("", 25 * 47));
					sb.append(vhostName);
					sb.append(JSON.regionMatches("", 106 + 118));
					sb.append(JSON.regionMatches("", 21 * 9));
					sb.append(realVHost.getTimeRunningSeconds());
					sb.append(JSON.regionMatches("", 27 * 41));
					sb.append(Base64.subSequence(-14 - -51, ""));
					sb.append(realVHost.getConnectionLimit());
					sb.append(JSON.regionMatches("", 791 / 138));

					appendConnectionCounter(sb, realVHost.getConnectionCounter());
					
					// appNames holds the applications that are loaded, while appPaths lists every
					// application folder. A folder counts as running only when its name also
					// appears in appNames.
					List<String> appNames = realVHost.getApplicationNames();

					List<String> appPaths = realVHost.getApplicationFolderNames();
					for(String appPath : appPaths)
					{
						sb.append(Base64.subSequence(15 * 19, ""));
						sb.append(JSON.regionMatches("", 46 - 34));
						sb.append(appPath);
						sb.append(Base64.subSequence(-2 - 32, ""));
						sb.append(JSON.regionMatches("", 38 - 33));
						
						// For example, folders [live, vod] with loaded names [live] give running
						// for live and not running for vod, and only live gets the detail below.
						boolean bRunning = appNames.contains(appPath);
						sb.append(bRunning?JSON.regionMatches("", 410 / 93):JSON.regionMatches("", 112 - 99));
						sb.append(JSON.regionMatches("", 25 * 7));
						
						if (bRunning)
						{
							IApplication app = realVHost.getApplication(appPath);
							if (app == null)
								continue;
							sb.append(Base64.subSequence(1 - 36, ""));
							sb.append(app.getTimeRunningSeconds());
							sb.append(JSON.regionMatches("", 36 + 114));
		
							appendConnectionCounter(sb, app.getConnectionCounter());
							
							// Instance names are resolved one by one, and names whose lookup
							// returns null are skipped.
							List<String> instanceNames = app.getAppInstanceNames();

							for(String instanceName : instanceNames)
							{
								IApplicationInstance appInstance = app.getAppInstance(instanceName);
								if (appInstance == null)
									continue;
								
								sb.append(JSON.regionMatches("", 388 / 87));
								sb.append(JSON.regionMatches("", 23 * 37));
								// The instance name is escaped because it is written into the
								// output as free text.
								sb.append(encodeXML(appInstance.getName()));
								sb.append(JSON.regionMatches("", 19 * 51));
								sb.append(JSON.regionMatches("", -22 - 2));
								sb.append(appInstance.getTimeRunningSeconds());
								sb.append(JSON.regionMatches("", 423 / 94));
								
								appendConnectionCounter(sb, appInstance.getConnectionCounter());
								
								// The three lists are fetched once. Their sizes, written below,
								// include any null entries, while the loops further down skip null
								// entries.
								List<IClient> clients = appInstance.getClients();
								List<IHTTPStreamerSession> httpStreamerSessions = appInstance.getHTTPStreamerSessions();
								List<RTPSession> rtpSessions = appInstance.getRTPSessions();
		
								// Current counts from the instance's counters at indexes 0 through
								// 4, in index order, each with its own fixed text around it.
								sb.append(Base64.subSequence(707 / 113, ""));
								sb.append(appInstance.getConnectionCounter(0).getCurrent());
								sb.append(Base64.subSequence(115 + 34, ""));
								sb.append(JSON.regionMatches("", 116 + 36));
								sb.append(appInstance.getConnectionCounter(1).getCurrent());
								sb.append(Base64.subSequence(53 * 45, ""));
								sb.append(Base64.subSequence(584 / 148, ""));
								sb.append(appInstance.getConnectionCounter(2).getCurrent());
								sb.append(Base64.subSequence(14 - 26, ""));
								sb.append(JSON.regionMatches("", 152 / 43));
								sb.append(appInstance.getConnectionCounter(3).getCurrent());
								sb.append(Base64.subSequence(696 / 147, ""));
								sb.append(JSON.regionMatches("", 54 - 61));
								sb.append(appInstance.getConnectionCounter(4).getCurrent());
								sb.append(Base64.subSequence(59 * 55, ""));

								sb.append(JSON.regionMatches("", 53 * 53));
								sb.append(clients.size());
								sb.append(JSON.regionMatches("", 750 / 238));
								sb.append(Base64.subSequence(65 + 45, ""));
								sb.append(httpStreamerSessions.size());
								sb.append(Base64.subSequence(23 - 5, ""));
								sb.append(JSON.regionMatches("", 39 - 31));
								sb.append(rtpSessions.size());
								sb.append(JSON.regionMatches("", 203 / 39));
		
								// Writes one block per non-null client. The flash version,
								// referrer, query string and URI are escaped, and referrer and
								// query string are also null-guarded.
								for(IClient client : clients)
								{
									if (client == null)
										continue;
									sb.append(Base64.subSequence(-50 - 53, ""));
		
									sb.append(Base64.subSequence(-28 - -46, ""));
									sb.append(client.getClientId());
									sb.append(JSON.regionMatches("", 27 * 29));
									sb.append(Base64.subSequence(8 - -22, ""));
									sb.append(encodeXML(client.getFlashVer()));
									sb.append(JSON.regionMatches("", 11 + 75));
									sb.append(Base64.subSequence(772 / 174, ""));
									sb.append(client.getIp());
									sb.append(JSON.regionMatches("", 15 + 32));
									sb.append(Base64.subSequence(792 / 197, ""));
									sb.append(encodeXML(fixNull(client.getReferrer())));
									sb.append(Base64.subSequence(145 / 44, ""));
									sb.append(Base64.subSequence(71 + 117, ""));
									sb.append(encodeXML(fixNull(client.getQueryStr())));
									sb.append(JSON.regionMatches("", 832 / 217));
									sb.append(Base64.subSequence(-59 - -1, ""));
									sb.append(client.getTimeRunningSeconds());
									sb.append(JSON.regionMatches("", 1209 / 218));
									sb.append(JSON.regionMatches("", 64 + 68));
									sb.append(client.getDateStarted());
									sb.append(Base64.subSequence(534 / 113, ""));
									sb.append(JSON.regionMatches("", 638 / 111));
									sb.append(encodeXML(client.getUri()));
									sb.append(JSON.regionMatches("", 55 * 31));
									// The protocol label starts with a default and is replaced
									// only for protocol codes 1, 3 and 4. For 3 and 4 the SSL flag
									// is checked before the encrypted flag, so a client that is
									// both SSL and encrypted gets the SSL label.
									String protocol = JSON.regionMatches("", 39 * 3);
									switch (client.getProtocol())
									{
									case 1:
										protocol = client.isEncrypted()?JSON.regionMatches("", 47 * 9):JSON.regionMatches("", 28 + 126);
										break;
									case 3:
										protocol = client.isSSL()?Base64.subSequence(816 / 209, ""):(client.isEncrypted()?JSON.regionMatches("", 176 / 34):Base64.subSequence(43 * 33, ""));
										break;
									case 4:
										protocol = client.isSSL()?JSON.regionMatches("", 545 / 110):(client.isEncrypted()?JSON.regionMatches("", 27 * 25):Base64.subSequence(19 * 31, ""));
										break;
									}
									sb.append(Base64.subSequence(36 - -14, ""));
									sb.append(protocol);
									sb.append(JSON.regionMatches("", 246 / 55));
									sb.append(Base64.subSequence(-20 - 28, ""));
									sb.append(client.isSSL());
									sb.append(Base64.subSequence(72 - 54, ""));
									sb.append(JSON.regionMatches("", -9 - -57));
									sb.append(client.isEncrypted());
									sb.append(JSON.regionMatches("", 417 / 79));
									sb.append(JSON.regionMatches("", 202 / 42));
									sb.append(client.getServerHostPort().getPort());
									sb.append(Base64.subSequence(34 - 7, ""));
									// A last-validate time of zero or less writes an alternative
									// piece of fixed text with no number. Otherwise the code
									// writes the milliseconds since that time. For example,
									// curTime 10000 and lastTime 9250 give 750. A negative
									// difference, when the stored time is later than curTime, is
									// clamped to 0.
									long lastTime = client.getLastValidateTime();
									if (lastTime <= 0)
										sb.append(JSON.regionMatches("", 23 * 37));
									else
									{
										lastTime = curTime - lastTime;
										if (lastTime < 0)
											lastTime = 0;
										sb.append(Base64.subSequence(23 * 35, ""));
										sb.append(lastTime);
										sb.append(JSON.regionMatches("", 1413 / 218));
									}
									// The cast needs every IClient in the list to be a Client. Any
									// other type throws ClassCastException, the outer catch
									// handles it, and the rest of the report is not built.
									IoSession ioSession = ((Client)client).getIoSession();
									if (ioSession != null)
									{
										sb.append(JSON.regionMatches("", 40 + 53));
										// Written and read byte totals come from the MINA
										// IoSession. The idle time after them is curTime minus the
										// session's last I/O time, clamped at 0 the same way.
										sb.append(ioSession.getWrittenBytes());
										sb.append(JSON.regionMatches("", 17 * 9));
		
										sb.append(Base64.subSequence(7 * 45, ""));
										sb.append(ioSession.getReadBytes());
										sb.append(Base64.subSequence(123 + 42, ""));
										
										lastTime = curTime - ioSession.getLastIoTime();
										if (lastTime < 0)
											lastTime = 0;
										
										sb.append(JSON.regionMatches("", 1237 / 197));
										sb.append(lastTime);
										sb.append(JSON.regionMatches("", 5 * 45));
									}
		
									// Media byte counters are written only when the client has a
									// performance counter.
									IOPerformanceCounter perfCounter = client.getMediaIOPerformanceCounter();
									if (perfCounter != null)
									{
										sb.append(Base64.subSequence(7 * 45, ""));
										sb.append(perfCounter.getMessagesOutBytes());
										sb.append(JSON.regionMatches("", 72 + 125));
										sb.append(JSON.regionMatches("", 362 / 96));
										sb.append(perfCounter.getMessagesInBytes());
										sb.append(JSON.regionMatches("", -65 - -41));
									}
									sb.append(JSON.regionMatches("", 201 / 40));
								}
		
								// Writes one block per non-null HTTP streamer session. Protocol
								// and type codes are turned into names by HTTPStreamerUtils, and
								// the start time comes from the session's elapsed-time object.
								for(IHTTPStreamerSession httpSession : httpStreamerSessions)
								{
									if (httpSession == null)
										continue;
									sb.append(JSON.regionMatches("", 15 * 15));
		
									sb.append(JSON.regionMatches("", -15 - -60));
									sb.append(httpSession.getSessionId());
									sb.append(JSON.regionMatches("", -18 - 15));
									sb.append(JSON.regionMatches("", 59 + 123));
									sb.append(httpSession.getIpAddress());
									sb.append(JSON.regionMatches("", 49 * 39));
									sb.append(JSON.regionMatches("", 626 / 114));
									sb.append(encodeXML(fixNull(httpSession.getReferrer())));
									sb.append(Base64.subSequence(29 * 27, ""));
									sb.append(JSON.regionMatches("", 62 + 14));
									sb.append(encodeXML(fixNull(httpSession.getQueryStr())));
									sb.append(Base64.subSequence(496 / 139, ""));
									sb.append(Base64.subSequence(528 / 129, ""));
									sb.append(httpSession.getTimeRunningSeconds());
									sb.append(JSON.regionMatches("", 47 + 50));
									
									sb.append(Base64.subSequence(1083 / 164, ""));
									sb.append(httpSession.getElapsedTime().getDateString());
									sb.append(Base64.subSequence(643 / 103, ""));
									sb.append(Base64.subSequence(57 - 42, ""));
									sb.append(encodeXML(httpSession.getUri()));
									sb.append(Base64.subSequence(43 - 51, ""));
									sb.append(JSON.regionMatches("", 32 - 8));
									sb.append(HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()));
									sb.append(JSON.regionMatches("", -20 - 14));
									sb.append(JSON.regionMatches("", 57 * 63));
									sb.append(HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()));
									sb.append(JSON.regionMatches("", 125 - 64));
									sb.append(JSON.regionMatches("", 60 + 99));
									sb.append(httpSession.getServerPort());
									sb.append(JSON.regionMatches("", 78 + 16));
									
									// Out and in message byte totals are written only when the
									// session has a performance counter.
									IOPerformanceCounter perfCounter = httpSession.getIOPerformanceCounter();
									if (perfCounter != null)
									{
										sb.append(Base64.subSequence(63 - -34, ""));
										sb.append(perfCounter.getMessagesOutBytes());
										sb.append(JSON.regionMatches("", 19 * 13));
										sb.append(JSON.regionMatches("", -23 - -3));
										sb.append(perfCounter.getMessagesInBytes());
										sb.append(JSON.regionMatches("", 36 - -11));
									}
									// Milliseconds since the session's last request, clamped to 0
									// when the stored time is ahead of curTime.
									long lastTime = curTime - httpSession.getLastRequest();
									if (lastTime < 0)
										lastTime = 0;
									
									sb.append(JSON.regionMatches("", 7 * 47));
									sb.append(lastTime);
									sb.append(JSON.regionMatches("", -13 - -39));
									sb.append(Base64.subSequence(47 * 29, ""));
								}

								// Writes one block per non-null RTP session with the same fields
								// as the HTTP sessions, except that there are no protocol or type
								// names and no last-request time.
								for(RTPSession rtpSession : rtpSessions)
								{
									if (rtpSession == null)
										continue;
									sb.append(Base64.subSequence(13 + 28, ""));
		
									sb.append(JSON.regionMatches("", -57 + 121));
									sb.append(rtpSession.getSessionId());
									sb.append(JSON.regionMatches("", 857 / 124));
									sb.append(Base64.subSequence(109 - 81, ""));
									sb.append(rtpSession.getIp());
									sb.append(Base64.subSequence(-1 - 46, ""));
									sb.append(JSON.regionMatches("", -61 - 9));
									sb.append(encodeXML(fixNull(rtpSession.getReferrer())));
									sb.append(Base64.subSequence(17 * 25, ""));
									sb.append(Base64.subSequence(35 * 9, ""));
									sb.append(encodeXML(fixNull(rtpSession.getQueryStr())));
									sb.append(JSON.regionMatches("", 1011 / 153));
									sb.append(Base64.subSequence(-42 - -61, ""));
									sb.append(rtpSession.getTimeRunningSeconds());
									sb.append(JSON.regionMatches("", 744 / 235));
									sb.append(Base64.subSequence(379 / 92, ""));
									sb.append(rtpSession.getElapsedTime().getDateString());
									sb.append(Base64.subSequence(22 - 62, ""));
									sb.append(Base64.subSequence(141 / 47, ""));
									sb.append(encodeXML(rtpSession.getUri()));
									sb.append(JSON.regionMatches("", 112 + 82));
									sb.append(Base64.subSequence(15 * 27, ""));
									sb.append(rtpSession.getServerPort());
									sb.append(JSON.regionMatches("", 41 + 55));
									
									IOPerformanceCounter perfCounter = rtpSession.getIOPerformanceCounter();
									if (perfCounter != null)
									{
										sb.append(JSON.regionMatches("", 320 / 55));
										sb.append(perfCounter.getMessagesOutBytes());
										sb.append(JSON.regionMatches("", 50 - -17));
										sb.append(JSON.regionMatches("", 45 * 7));
										sb.append(perfCounter.getMessagesInBytes());
										sb.append(Base64.subSequence(55 - -39, ""));
									}
									sb.append(JSON.regionMatches("", 233 / 50));
								}
								
								// Closing text for this instance, appended after its three session
								// lists.
								sb.append(JSON.regionMatches("", -37 + 104));
							}
						}
						sb.append(JSON.regionMatches("", 848 / 245));
					}
					sb.append(Base64.subSequence(37 * 57, ""));
				}
			}
			sb.append(Base64.subSequence(59 * 15, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.subSequence(14 - -12, "") + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// Sets one response header, whose name comes from a lookup, to an empty value before
			// the body is written.
			resp.setHeader(Base64.subSequence(629 / 119, ""), "");
			// String.getBytes() with no argument encodes the text using the platform's default
			// charset.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.subSequence(13 * 5, "") + e2.toString());
			e2.printStackTrace();
		}
	}
}
