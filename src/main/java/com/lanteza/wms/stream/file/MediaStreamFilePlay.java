/*
 * Plays stored media files for one stream through a queue of playlist entries. The stream-control
 * calls go to a single PlaylistPlayer built in init over the same Playlist that setName fills.
 * setName turns each requested name into a file URL under the application's storage directory, and
 * it rejects any name that would resolve outside that directory. shutdown drops both objects, and
 * every method checks for null first, so calls made before init or after shutdown do nothing or
 * return 0/false.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * Both are created together in init and set back to null in shutdown.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	/**
	 * Only stored and returned here; nothing in this class reads it to limit delivery.
	 */
	private boolean throttled = true;

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The player shares this Playlist instance, so nodes that setName adds later are visible to
	 * it.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		playlist = new Playlist();
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public void switchName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlistPlayer == null)
			return;
		playlistPlayer.switchName(streamName, oldStreamName, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void setName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;

		try
		{
			// Reset modes 1 and 3 interrupt current playback and empty the queue, so the new name
			// replaces what was playing; any other value appends it after the existing entries.
			if (playReset == 1 || playReset == 3)
			{
				reset(true);
				playlist.clear();
			}

			PlaylistNode node = new PlaylistNode();
			node.setName(streamName);
			node.setPlayStart(playStart);
			node.setPlayLen(playLen);
			node.setPlayReset(playReset);
			node.setStreamExt(streamExt);
			node.setQueryStr(queryStr);

			String storageDir = this.parent.getStreams().getAppInstance().getStreamStoragePath();
			String fileName = streamName + "." + node.getStreamExt();
			// A null storage directory makes the base the absolute current working directory.
			// Example: base /media and name ../etc/a with ext mp4 normalize to /etc/a.mp4, which
			// does not start with /media, so the name is rejected.
			Path basePath = Paths.get(storageDir == null ? "" : storageDir).toAbsolutePath().normalize();
			Path targetPath = Paths.get(basePath.toString(), fileName).normalize();
			if (!targetPath.startsWith(basePath))
				throw new IOException("Stream name resolves outside of storage directory: " + streamName);

			// The URL is built from the raw storageDir string, not from the normalized basePath.
			String storagePath = URLUtils.pathToFileURL(storageDir);
			String filePath = storagePath + "/" + fileName;
			node.setURL(new URL(filePath));

			// Only the first name queued on an empty list starts the player, and that happens
			// before the node is added; later names just queue.
			if (playlist.size() == 0)
				playlistPlayer.playStart();

			playlist.add(node);
		}
		catch (Exception e)
		{
			// Any failure, including a rejected path or a malformed URL, is logged here and the
			// node is never added; the caller gets no exception.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(JSON.regionMatches("", 61 * 53) + e.toString());
		}
	}

	public void seek(int seekType)
	{
		if (playlistPlayer == null)
			return;
		playlistPlayer.seek(seekType);
	}

	public void pause(int pState, long pTC)
	{
		if (playlistPlayer == null)
			return;
		playlistPlayer.pause(pState, pTC);
	}

	public void pauseRaw(int pState, long pTC)
	{
		if (playlistPlayer == null)
			return;
		playlistPlayer.pauseRaw(pState, pTC);
	}

	/**
	 * Returns 0 without touching the output when the parent map is closed or there is no player;
	 * otherwise the player writes to out and supplies the count.
	 */
	public int play(OutputStream out, AMFObj amfObj, AMFObj amfReq, AMFObj amfRes, long[] timecodePtr)
	{
		if (!this.parent.isOpen())
			return 0;

		if (playlistPlayer != null)
			return playlistPlayer.play(parent, out, amfObj, amfReq, amfRes, timecodePtr);

		return 0;
	}

	/**
	 * Only reports whether playback could proceed; it starts nothing.
	 */
	public boolean play()
	{
		if (!this.parent.isOpen())
			return false;

		if (playlistPlayer != null)
			return true;

		return false;
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(bufferTime);
	}

	public void resetNoLookup()
	{
		this.reset(true);
	}

	public void reset(boolean interruptPlay)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(interruptPlay);
	}

	/**
	 * The player is stopped before the queue is cleared, and both fields are nulled so that later
	 * calls become no-ops.
	 */
	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;

		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{
	}

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}

	/**
	 * Both length and size fall back to 0 when there is no player.
	 */
	public double length()
	{
		double length = 0.0;
		if (playlistPlayer != null)
			length = playlistPlayer.length();
		return length;
	}

	public long size()
	{
		long size = 0;
		if (playlistPlayer != null)
			size = playlistPlayer.size();
		return size;
	}
}
