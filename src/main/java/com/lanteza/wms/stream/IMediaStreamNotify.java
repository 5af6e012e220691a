/*
 * Receives the stream when it is created and again when it is destroyed.
 */
package com.lanteza.wms.stream;

/**
 * Listener of the creation and destruction of the streams of a MediaStreamMap.
 */
public interface IMediaStreamNotify
{
	public void onMediaStreamCreate(IMediaStream stream);

	public void onMediaStreamDestroy(IMediaStream stream);
}
