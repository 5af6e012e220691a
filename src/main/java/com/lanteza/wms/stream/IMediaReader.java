/*
 * The contract for a per-format media reader. MediaReaderFactory creates it, then calls
 * setMediaReaderItem and setProperties. init binds it to an application instance, a stream and a
 * file, and open, seek, the stream position calls and writePackets then work through that file
 * until close. Each write call returns an int result.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

/**
 * Reads a media file (one per file format, listed in the vhost's MediaReaders) and writes its packets to a
 * playing stream or to a packet list.
 */
public interface IMediaReader
{
	public void setProperties(WMSProperties properties);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	/**
	 * Only init receives the application instance and stream; open gets just the base path and
	 * media name.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName);

	public void open(String basePath, String mediaName);

	public boolean isOpen();

	public void close();

	public String getPath();

	public String getMediaExtension();

	public long getDuration();

	public long getLength();

	public List getMetadata();

	public void rewind();

	public PlaylistSeekResult seek(long timecode, int seekType);

	public IMediaReaderStreamPosition getStreamPosition();

	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);

	public void startPlayback();

	/**
	 * The stream form writes to out using the audio, video and data AMFObj arguments, while the
	 * list form below adds AMFPacket objects instead. Both take the same cursor, write control,
	 * results, caller-supplied writeStats array and fast play settings, and only this form has
	 * resetTC.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean resetTC);

	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats,
			FastPlaySettings fastPlaySettings);

	/**
	 * Takes exactly the same arguments as the stream form of writePackets.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean resetTC);

	public int sendZeroLengthPacket(int type, int timecode, boolean setAbsTC, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean resetTC);
}
