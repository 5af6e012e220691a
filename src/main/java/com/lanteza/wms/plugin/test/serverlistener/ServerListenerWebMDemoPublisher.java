package com.lanteza.wms.plugin.test.serverlistener;

/**
 * The WebM demo publisher's name: TranscoderStreamUtils.publishWEBMMetadata logs under it. No file of the
 * server uses a member of it.
 */
public class ServerListenerWebMDemoPublisher
{
}
