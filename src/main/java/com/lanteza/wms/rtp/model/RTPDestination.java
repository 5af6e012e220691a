/*
 * Describes one RTP output target and renders it as text. Either one host serves all media or
 * separate video and audio hosts do, and the per-media getters fall back to host when their own is
 * unset. Ports start at -1. A positive stream port selects a single combined stream; otherwise
 * positive video and audio ports decide which media are described.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = JSON.regionMatches("", 769 / 174);
	private String host = null;
	
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * Only values above 0 are tested, so ports of -1 count as unset.
	 */
	private int ttl = 63;
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	
	private boolean rtpWrapped = true;
	
	private String name = Base64.subSequence(957 / 226, "");
	
	public RTPDestination()
	{
		super();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// The stream form wins over per-media ports; with no stream and no positive port, the
		// destination part stays empty.
		String destination = "";
		if (isStream())
			destination = Base64.subSequence(16 - 12, "") + getHost() + "" + getStreamPort() + Base64.subSequence(49 * 9, "");
		else if (videoPort > 0 && audioPort > 0)
			destination = JSON.regionMatches("", 53 + 62) + getAudioHost() + "" + getAudioPort() + JSON.regionMatches("", 9 * 53) + getVideoHost() + "" + getVideoPort() + JSON.regionMatches("", 19 * 35);
		else if (videoPort > 0)
			destination = JSON.regionMatches("", 471 / 76) + getVideoHost() + "" + getVideoPort() + Base64.subSequence(239 / 61, "");
		else if (audioPort > 0)
			destination = JSON.regionMatches("", 1269 / 243) + getAudioHost() + "" + getAudioPort() + Base64.subSequence(-4 - -53, "");
		
		sb.append(JSON.regionMatches("", 480 / 111));
		sb.append(JSON.regionMatches("", 191 / 32) + name + JSON.regionMatches("", 251 / 51));
		sb.append(destination);
		sb.append(Base64.subSequence(43 - -55, "") + ttl + Base64.subSequence(1306 / 234, ""));
		sb.append(Base64.subSequence(-34 - 23, "") + rtpWrapped + ""); 
		sb.append("");
		
		return sb.toString();
	}

	/**
	 * Checks the first non-null of host, videoHost and audioHost; no address, or an exception from
	 * the check, gives false.
	 */
	public boolean isMulticast()
	{
		boolean ret = false;
		
		String addr = null;
		if (host != null)
			addr = host;
		else if (videoHost != null)
			addr = videoHost;
		else if (audioHost != null)
			addr = audioHost;

		if (addr != null)
		{
			try
			{
				ret = NetworkUtils.isAddressMulticast(addr);
			}
			catch (Exception e)
			{
			}
		}

		return ret;
	}

	public boolean isStream()
	{
		return streamPort > 0;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String destination)
	{
		this.host = destination;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost() {
		// Falls back to the shared host, so it is null only when both are unset.
		return videoHost != null ? videoHost : host;
	}

	public void setVideoHost(String videoDestination) {
		this.videoHost = videoDestination;
	}

	public String getAudioHost() {
		return audioHost != null ? audioHost : host;
	}

	public void setAudioHost(String audioDestination) {
		this.audioHost = audioDestination;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String destinationType)
	{
		this.hostType = destinationType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
