/*
 * Declares the state one HTTP streaming session keeps across requests: its id, vhost, application
 * instance, adapter, connection holder and a lock object. Timeout is tracked with touch, which
 * takes a request time, and isTimeout, which takes the current time; shutdown ends the session.
 * Request details come in through extractHTTPRequestInfo and are read back by the getters for IP
 * address, port, URI, referrer and query strings. IO counters, elapsed time and logging values
 * serve the access log, and DVR info, play start and duration, stream domains and redirect
 * settings cover the rest.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IHTTPStreamerSession
{
	public Object getLock();
	public String getSessionId();
	public void setSessionId(String sessionId);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);
	public ConnectionHolder getConnectionHolder();

	public void touch(long reqTime);
	public long getLastRequest();
	public boolean isTimeout(long curTime);
	public void setTimeoutSession(boolean timeoutSession);
	public void setSessionTimeout(int sessionTimeout);
	public void shutdown();

	public void setActive(boolean isActive);
	public boolean isActive();
	public boolean isValidated();
	public boolean isAcceptSession();
	public boolean checkAndSetPlayLogged();

	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public String getStreamName();
	public void setStreamName(String streamName);
	public void setStreamExt(String streamExt);
	public int getSessionType();
	public void setSessionType(int sessionType);
	public int getSessionProtocol();
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);
	public boolean isHTTPOrigin();
	public void setHTTPOrigin(boolean isHTTPOrigin);

	public void extractHTTPRequestInfo(IHTTPRequest req);
	public String getIpAddress();
	public int getServerPort();
	public String getUri();
	public String getReferrer();
	public String getQueryStr();
	public String getUserQueryStr();
	public void addUserHTTPHeaders(IHTTPResponse res);

	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter);
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter);
	public IOPerformanceCounter getIOPerformanceCounter();
	public ElapsedTimer getElapsedTime();
	public double getTimeRunningSeconds();
	public void updateLoggingValues();
	public void clearLoggingValues();

	/**
	 * Caches HTTPStreamerStreamNameParts per requested stream name; putFileInfo likewise records
	 * an HTTPStreamerFileInfo per file name.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName);
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts);
	public void putFileInfo(String fileName, HTTPStreamerFileInfo fileInfo);

	/**
	 * The add methods take stream domain strings one at a time or as a list, and
	 * isValidStreamDomainStr tests a single string.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr);
	public String validStreamDomainToString();
	public void addStreamDomainStr(String streamDomainStr);
	public void addStreamDomainStrs(List<String> streamNameList);
	public void lockRepeaterStreams(List<String> streamNameList, String streamExt, String queryStr, String sessionIp);

	public DvrSessionInfo getDvrSessionInfo();
	public void setDvrSessionInfo(DvrSessionInfo sessionInfo);
	public long getPlayStart();
	public long getPlayDuration();

	/**
	 * A redirect session carries a code and a URL, and doSessionRedirect applies them to an
	 * IHTTPResponse.
	 */
	public boolean isRedirectSession();
	public void setRedirectSession(boolean redirectSession);
	public int getRedirectSessionCode();
	public void setRedirectSessionCode(int redirectSessionCode);
	public String getRedirectSessionURL();
	public void doSessionRedirect(IHTTPResponse res);
}
