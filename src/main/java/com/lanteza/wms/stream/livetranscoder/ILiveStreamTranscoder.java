/*
 * Contract of a transcoder that is bound to one published stream by init, then fed that stream's
 * packets and metadata, and ended by close or shutdown. LiveStreamTranscoderBase implements init
 * and getProperties for its subclasses.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Transcodes a published live stream into other streams (LiveStreamTranscoderBase and its subclasses).
 */
public interface ILiveStreamTranscoder
{
	/**
	 * LiveStreamTranscoderFactory calls this once, right after creating the instance and before
	 * the init notification.
	 */
	public void init(String streamName, IMediaStream stream, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);

	public boolean isTemplateLoaded();

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean isOnMetaData);

	public void resetStream(IMediaStream stream);

	public void close(IMediaStream stream);

	public void shutdown(IMediaStream stream);

	public LicenseHolder getLicenseHolder();

	public WMSProperties getProperties();
}
