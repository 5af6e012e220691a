/*
 * Holds only the send-onMetaData flag for subclasses to read; the flag is false until
 * setSendOnMetadata is called.
 */
package com.lanteza.wms.stream.publish;

/**
 * Base of the publishing providers: whether the item's onMetaData is sent before its first packet.
 */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
