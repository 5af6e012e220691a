/*
 * Handles an authenticated request by walking every virtual host known to VHostSingleton, then
 * each one's applications, each application's instances, and each instance's streams. Text is
 * appended to one StringBuffer throughout. The buffer is written to the response in a single call
 * at the end, even if the walk stopped on an exception. Compact mode skips the server, host,
 * application and instance sections. Each of its stream entries repeats the host, application and
 * instance names, so every entry stands on its own.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes connection counts and I/O rates for the server, its virtual hosts,
 * applications, application instances and streams as XML. In compact mode only
 * the per-stream counts are written.
 */
public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Mutable holder that lets accumulateCount return one protocol's count while adding it to a
	 * running total; a new one is made for each stream.
	 */
	class MyCounter
	{
		int sum = 0;
	}

	/**
	 * Writes the current, total, accepted and rejected connection counts, each wrapped between
	 * fixed opening and closing strings.
	 */
	private final void appendConnectionCounts(StringBuffer outputBuf, ConnectionCounter cc)
	{
		outputBuf.append(JSON.regionMatches("",1422/213)+cc.getCurrent()+JSON.regionMatches("",632/162));
		outputBuf.append(JSON.regionMatches("",28+44)+cc.getTotal()+JSON.regionMatches("",548/115));
		outputBuf.append(Base64.subSequence(35*41, "")+cc.getTotalAccepted()+Base64.subSequence(-38-16, ""));
		outputBuf.append(JSON.regionMatches("",-63-(-55))+cc.getTotalRejected()+JSON.regionMatches("",488/71));
	}
		
	/**
	 * Writes only the inbound and outbound byte rates from the counter.
	 */
	private final void appendIoPerformanceCounts(StringBuffer outputBuf, IOPerformanceCounter ioc)
	{
		outputBuf.append(Base64.subSequence(118-51, "")+ioc.getMessagesInBytesRate()+Base64.subSequence(33*45, ""));
		outputBuf.append(JSON.regionMatches("",146/46)+ioc.getMessagesOutBytesRate()+JSON.regionMatches("",-44-(-60)));		

	}
		
	/**
	 * A null value means the stream is absent from that map and counts as 0. Example: calls with
	 * 3, null and 2 return 3, 0 and 2 and leave sum at 5.
	 */
	private final int accumulateCount(Integer val, MyCounter counter)
	{
		int i = val == null ? 0 : val.intValue();
		counter.sum = counter.sum + i;
		return i;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// If authentication fails, the method returns before anything is built or written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer outputBuf = new StringBuffer();
		Map<String, String> paramMap = HTTPUtils.splitQueryStr(req.getQueryString());
		boolean compactOutput = properties.getPropertyBoolean(JSON.regionMatches("",19*31), false);
		// Compact mode is on when the property is true or when this query parameter is present,
		// whatever its value; the query cannot turn it off.
		if (paramMap.containsKey(JSON.regionMatches("",75-39)))
			compactOutput = true;

		try
		{
			List<String> vHostNames = VHostSingleton.getVHostNames();
			outputBuf.append(JSON.regionMatches("",59*9));

			IServer wmsServer = Server.getInstance();
			
			if (!compactOutput)
			{
				appendConnectionCounts(outputBuf,wmsServer.getConnectionCounter());
				appendIoPerformanceCounts(outputBuf,wmsServer.getIoPerformanceCounter());
			}

			for (String vHostName : vHostNames)
			{
				IVHost vHost = VHostSingleton.getInstance(vHostName);
				// Names that no longer resolve are skipped rather than ending the report; the same
				// applies to applications and instances below.
				if (vHost == null)
					continue;

				if (!compactOutput)
				{
					outputBuf.append(Base64.subSequence(49-45, ""));
					// Names are URL-encoded with a fixed character set before being placed in the
					// output.
					outputBuf.append(JSON.regionMatches("",-5-(-7))+URLEncoder.encode(vHostName, JSON.regionMatches("",7*23))+Base64.subSequence(544/153, ""));
					outputBuf.append(Base64.subSequence(29*27, "")+vHost.getTimeRunningSeconds()+Base64.subSequence(9*27, ""));
					outputBuf.append(Base64.subSequence(13-(-26), "")+vHost.getConnectionLimit()+Base64.subSequence(28-(-15), ""));
								
					appendConnectionCounts(outputBuf,vHost.getConnectionCounter());
					appendIoPerformanceCounts(outputBuf,vHost.getIoPerformanceCounter());
				}

				List<String> appNames = vHost.getApplicationNames();
				for (String appName : appNames)
				{
					IApplication app = vHost.getApplication(appName);
					if (app == null)
						continue;

					if (!compactOutput)
					{
						outputBuf.append(JSON.regionMatches("",549/115));
						outputBuf.append(Base64.subSequence(80+88, "")+URLEncoder.encode(appName, JSON.regionMatches("",54+76))+JSON.regionMatches("",55*43));
						outputBuf.append(Base64.subSequence(43-(-24), ""));
						outputBuf.append(JSON.regionMatches("",7+70)+app.getTimeRunningSeconds()+JSON.regionMatches("",16-7));

						appendConnectionCounts(outputBuf,app.getConnectionCounter());
						appendIoPerformanceCounts(outputBuf,app.getIoPerformanceCounter());
					}

					List<String> appInstanceNames = app.getAppInstanceNames();
					for (String appInstanceName : appInstanceNames)
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;

						if (!compactOutput)
						{
							outputBuf.append(Base64.subSequence(92+31, ""));
							outputBuf.append(Base64.subSequence(55-(-22), "")+URLEncoder.encode(appInstance.getName(), JSON.regionMatches("",-3-(-50)))+Base64.subSequence(89+5, ""));
							outputBuf.append(JSON.regionMatches("",-13-(-62))+appInstance.getTimeRunningSeconds()+Base64.subSequence(336/85, ""));

							appendConnectionCounts(outputBuf,appInstance.getConnectionCounter());
							appendIoPerformanceCounts(outputBuf,appInstance.getIOPerformanceCounter());
						}
						
						Map<String, Integer> rtspCounterMap = appInstance.getPlayStreamCountsByName();
						// The same method is called with indexes 0, 1 and 2 to get three separate
						// per-stream count maps.
						Map<String, Integer> httpStreamerCounterMap = appInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> mpegDashCounterMap = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> httpStreamerOriginMap = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpCounterMap =  appInstance.getRTPSessionCountsByName();
						List<String> publishingStreams = appInstance.getStreams().getPublishStreamNames();	
						// The set is the union of publishing stream names and the keys of all five
						// count maps. A stream that is only published, or only played over one
						// protocol, still gets an entry. Duplicates collapse, and HashSet gives no
						// fixed order for the streams.
						Set<String> streams = new HashSet<String>();
						
						streams.addAll(publishingStreams);
						streams.addAll(rtspCounterMap.keySet());
						streams.addAll(httpStreamerCounterMap.keySet());
						streams.addAll(mpegDashCounterMap.keySet());
						streams.addAll(httpStreamerOriginMap.keySet());
						streams.addAll(rtpCounterMap.keySet());
						
						for (String stream : streams)
						{
							// A new counter per stream keeps the sum limited to this stream's five
							// protocol counts.
							MyCounter sumCounter = new MyCounter();
							if (compactOutput)
							{
								// Counts are taken before writing because compact output writes
								// them in a different order than they are summed. Example: RTSP 4,
								// DASH absent, TS 1, origin 0 and RTP 2 give a sum of 7.
								int nRTSPCount = accumulateCount(rtspCounterMap.get(stream), sumCounter);
								int nDASHCount=accumulateCount(mpegDashCounterMap.get(stream), sumCounter);	
								int nAppleTSCount = accumulateCount(httpStreamerCounterMap.get(stream), sumCounter);
								int nAppleTSOriginCount = accumulateCount(httpStreamerOriginMap.get(stream), sumCounter);
								int nRTPCount = accumulateCount(rtpCounterMap.get(stream), sumCounter);

								outputBuf.append(Base64.subSequence(53*15, "")); 
								outputBuf.append(JSON.regionMatches("",68+3)+URLEncoder.encode(vHostName, Base64.subSequence(573/189, ""))+JSON.regionMatches("",586/147)); 
								outputBuf.append(JSON.regionMatches("",18-(-61))+URLEncoder.encode(appName, Base64.subSequence(13*21, ""))+JSON.regionMatches("",504/166));  
								outputBuf.append(Base64.subSequence(351/55, "")+URLEncoder.encode(appInstanceName, Base64.subSequence(726/147, ""))+Base64.subSequence(9*11, "")); 
								outputBuf.append(JSON.regionMatches("",645/160)+URLEncoder.encode(stream, JSON.regionMatches("",109+7))+JSON.regionMatches("",31-(-2))); 
								outputBuf.append(Base64.subSequence(23*61, "")+nRTSPCount+JSON.regionMatches("",583/106)); 
								outputBuf.append(JSON.regionMatches("",-53-(-34))+nDASHCount+JSON.regionMatches("",75+114));
								outputBuf.append(Base64.subSequence(87+6, "")+nAppleTSOriginCount+Base64.subSequence(93+28, "")); 
								outputBuf.append(JSON.regionMatches("",61-33)+nAppleTSCount+JSON.regionMatches("",39*63));
								outputBuf.append(JSON.regionMatches("",107/31)+nRTPCount+JSON.regionMatches("",13*43)); 
								outputBuf.append(JSON.regionMatches("",18+18)+sumCounter.sum+JSON.regionMatches("",742/132)); 
								outputBuf.append(JSON.regionMatches("",79-39));
							}
							else
							{
								outputBuf.append(Base64.subSequence(-21-46, ""));
								outputBuf.append(Base64.subSequence(787/150, "")+URLEncoder.encode(stream, JSON.regionMatches("",955/140))+Base64.subSequence(37+103, ""));
								// In full mode each count is accumulated inline as it is appended,
								// so the sum is complete only after all five, which is why it is
								// written last.
								outputBuf.append(JSON.regionMatches("",113+21)+accumulateCount(rtspCounterMap.get(stream), sumCounter)+JSON.regionMatches("",-34-18));  																
								outputBuf.append(Base64.subSequence(1162/176, "")+accumulateCount(mpegDashCounterMap.get(stream), sumCounter)+JSON.regionMatches("",1472/214)); 
								
								outputBuf.append(Base64.subSequence(-43-(-58), "")+accumulateCount(httpStreamerOriginMap.get(stream), sumCounter)+Base64.subSequence(621/147, ""));  
								outputBuf.append(Base64.subSequence(105+68, "")+accumulateCount(httpStreamerCounterMap.get(stream), sumCounter)+Base64.subSequence(11*29, ""));
								outputBuf.append(JSON.regionMatches("",8+96)+accumulateCount(rtpCounterMap.get(stream), sumCounter)+Base64.subSequence(980/174, "")); 

								outputBuf.append(JSON.regionMatches("",61-5)+sumCounter.sum+Base64.subSequence(8-55, "")); 
								outputBuf.append(Base64.subSequence(45*9, ""));
							}
						}

						// The closing strings for each level are written only in full mode,
						// matching the opening strings written at that level.
						if (!compactOutput)
							outputBuf.append(JSON.regionMatches("",5-(-14)));
					}

					if (!compactOutput)
						outputBuf.append(JSON.regionMatches("",9*63));
				}

				if (!compactOutput)
					outputBuf.append(JSON.regionMatches("",37*37));
			}

			// Written in both modes, after every host has been processed.
			outputBuf.append(JSON.regionMatches("",-41-3));
		}
		catch (Exception e)
		{
			// An exception ends the walk, but the partial buffer is still sent by the block below.
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.subSequence(37-(-43), "")+e.toString());
			e.printStackTrace();
		}

		try
		{
			// The header is set first, and then the whole buffer is written in one call.
			resp.setHeader(JSON.regionMatches("",11*31),"");
			resp.getOutputStream().write(outputBuf.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.regionMatches("",560/179)+e.toString());
			e.printStackTrace();
		}
	}

}
