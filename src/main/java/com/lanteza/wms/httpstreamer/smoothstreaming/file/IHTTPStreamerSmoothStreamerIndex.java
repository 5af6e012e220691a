/*
 * Declares what a VOD Smooth Streaming index offers: setup from a session, app context, stream
 * name and a play window, indexing of the file, the manifest text and stream names, fragment
 * lookup by packet type, track id and start time, and the PlayReady encryptors of audio and video.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

// the index of a VOD Smooth Streaming presentation (a file or a multi-bitrate playlist): manifest and fragments
public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile();
	public void close();
	public String getPlaylistStr();
	public List<String> getStreamNames();
	public PacketFragmentList getFragment(int packetType, int trackId, long timecode, boolean transmitRawNALULengthPrefix);
	/**
	 * MediaReaderH264SmoothStreamer reads its fragment duration and PlayReady clear size
	 * properties through this context, once per reader.
	 */
	public IHTTPStreamerApplicationContext getAppContext();
	/**
	 * A null encryptor makes MediaReaderH264SmoothStreamer serve that track's fragments in the
	 * clear.
	 */
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
}
