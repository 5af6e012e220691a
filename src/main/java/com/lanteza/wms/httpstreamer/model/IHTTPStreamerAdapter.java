/*
 * An HTTP streamer adapter is given its ID, properties, HTTPStreamerItem definition and vhost
 * through setters, and has an init method. canHandle tests a request URI, service answers a
 * request on a MINA IoSession, and shutdownSession ends a session. For each application instance
 * it reports live or repeater mode and derives repeater names and stream domain strings from a
 * stream name.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();
	public String getID();
	public void setID(String id);
	public String getAdapterName();
	public void setProperties(WMSProperties properties);
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public void setVHost(IVHost vhost);
	public int getIdleFrequency();
	public boolean canHandle(String uri);
	public boolean isLive(IApplicationInstance appInstance);
	public boolean isRepeater(IApplicationInstance appInstance);
	public String getRepeaterName(IApplicationInstance appInstance, String streamName);
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName);
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session);
}
