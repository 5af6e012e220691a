/*
 * onFLVAddMetadata passes the stream and a map of extra metadata, and onWriteComplete passes the
 * stream and the finished file.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

/**
 * Listener of the media writers of an application instance: metadata about to be written and finished files.
 */
public interface IMediaWriterActionNotify
{
	public void onWriteComplete(IMediaStream stream, File file);

	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);
}
