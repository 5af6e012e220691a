/*
 * Describes one stream that a Smooth Streaming index serves, with its name, extension, bitrate
 * key, audio/video role, play window and fragment maps, and owns the media reader that supplies
 * its fragments. open() wraps the name in a disconnected media stream, gets a reader from the
 * virtual host's reader factory by a key built from the extension, configures it and publishes it.
 * getAudioFragment and getVideoFragment delegate to that reader. close() releases it.
 * mediaReaderLock guards the reader references across these calls, so fragment reads see either a
 * fully opened reader or none.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to 9, the rendition type that the playlist indexer turns into video entries;
	 * playlist-built entries overwrite it with their rendition's type.
	 */
	protected int entryType = 9;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaStream stream = null;
	/**
	 * baseReader is the factory's reader and is what close() closes; mediaReader is the same
	 * object seen through its Smooth Streaming interface, and only it is checked by isOpen and the
	 * fragment getters.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader, which open, close, isOpen and the fragment getters may
	 * touch from different threads.
	 */
	protected Object mediaReaderLock = new Object();
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;

	protected long playStart = 0;
	protected long playDuration = -1;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String fileName, String fileExt, String bitrate)
	{
		this.streamName = fileName;
		this.streamExt = fileExt;
		this.bitrate = bitrate;
	}

	/**
	 * Returns false whenever this entry's name or extension is null, even if the other entry's are
	 * null too. Otherwise both name and extension must match. indexEntry itself must not be null,
	 * or the field access throws.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		if (streamName == null)
			return false;

		if (streamExt == null)
			return false;

		return streamName.equals(indexEntry.streamName) && streamExt.equals(indexEntry.streamExt);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String fileName)
	{
		this.streamName = fileName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String fileExt)
	{
		this.streamExt = fileExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrateKey)
	{
		this.bitrate = bitrateKey;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Errors from the reader's own close are ignored so both references are still cleared;
	 * afterwards isOpen reports false and fragment getters return null. Any other exception is
	 * logged and printed.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{
					}
				}
				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.regionMatches("",39 * 39) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		synchronized (mediaReaderLock)
		{
			return mediaReader != null;
		}
	}

	/**
	 * Leaves the entry unopened, with its video and audio flags cleared, when the factory returns
	 * null or a reader that is not a Smooth Streaming reader. If init, open or any earlier step
	 * throws instead, the catch only logs, so the reader is never published and the flags keep
	 * their values.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothStreamingMajorVersion, int smoothStreamingMinorVersion)
	{
		try
		{
			String streamName = this.getStreamName();
			String streamExt = this.getStreamExt();

			MediaStreamMap streams = appInstance.getStreams();
			// A MediaStreamDisconnected initialized against the application's stream map carries
			// the name, extension and HTTP session that the reader is initialized with below.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);
			// The factory key is the stream extension followed by a fixed suffix, so the extension
			// decides which registered reader type is created.
			String readerKey = this.streamExt + Base64.subSequence(-28 - 28,"");
			IMediaReader baseMediaReader = null;
			IMediaReaderSmoothStreamer smoothStreamer = null;
			
			baseMediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerKey);
			if (baseMediaReader != null && baseMediaReader instanceof IMediaReaderSmoothStreamer)
			{
				String storagePath = appInstance.getStreamStoragePath();
				smoothStreamer = (IMediaReaderSmoothStreamer)baseMediaReader;
				// Role flags, protocol version and session are set before init and open, so they
				// are already in place when the reader initializes.
				smoothStreamer.setSmoothVideo(this.isVideo);
				smoothStreamer.setSmoothAudio(this.isAudio);
				smoothStreamer.setSmoothStreamingMediaMajorVersion(smoothStreamingMajorVersion);
				smoothStreamer.setSmoothStreamingMediaMinorVersion(smoothStreamingMinorVersion);
				smoothStreamer.setHttpStreamerSession(httpSession);
				smoothStreamer.init(appInstance, stream, readerKey, storagePath, streamName);
				smoothStreamer.open(storagePath, streamName);
				// Hands the reader a back-reference to this entry.
				smoothStreamer.indexEntry(this);
				// The reader is published only after init, open and indexEntry have returned, so
				// concurrent getters never see a half-prepared reader.
				synchronized (mediaReaderLock)
				{
					this.baseReader = baseMediaReader;
					this.mediaReader = smoothStreamer;
				}
			}
			
			boolean error = false;
			synchronized (mediaReaderLock)
			{
				// This also reads as success if an earlier open had already stored a reader, even
				// when this call's factory lookup failed.
				if (this.mediaReader == null)
				{
					error = true;
				}
			}

			if (error)
			{
				this.setVideo(false);
				this.setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.regionMatches("",11 + 33) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only the first fragment of the list, at its original offset, with its length shortened
	 * by 8. For example, a first fragment of 100 bytes becomes one fragment of 92 bytes. A first
	 * fragment of 8 bytes or fewer, or an empty list, yields an empty list, and any further
	 * fragments are always dropped.
	 */
	private final PacketFragmentList skipFragmentHeader(PacketFragmentList pfl)
	{
		PacketFragmentList pflNew = new PacketFragmentList();
		List<IPacketFragment> fragmentList = pfl.getFragments();
		Iterator<IPacketFragment> itFragments = fragmentList.iterator();
		int fragmentLength = 0;
		if (fragmentList.size() > 0)
		{
			IPacketFragment pf = itFragments.next();
			fragmentLength = pf.getLen() - 8;
			if (fragmentLength > 0)
			{
				pflNew.addPacketFragment(new PacketFragment(pf.getBuffer(), pf.getOffset(), fragmentLength));
			}
		}
		return pflNew;
	}

	/**
	 * Returns null when the entry is not open or the reader has no fragment for ts. The optional
	 * trim runs outside the lock on the list already returned.
	 */
	public PacketFragmentList getAudioFragment(long ts, boolean skipFragmentHeader)
	{
		PacketFragmentList pfl = null;
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				pfl = mediaReader.getAudioFragment(this, ts);
		}
		if (pfl != null && skipFragmentHeader)
			pfl = skipFragmentHeader(pfl);
		return pfl;
	}

	/**
	 * Same flow as getAudioFragment, but asks the reader for the video fragment at ts.
	 */
	public PacketFragmentList getVideoFragment(long ts, boolean skipFragmentHeader)
	{
		PacketFragmentList pfl = null;
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				pfl = mediaReader.getVideoFragment(this, ts);
		}
		if (pfl != null && skipFragmentHeader)
			pfl = skipFragmentHeader(pfl);
		return pfl;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty key is stored as null, so callers only need to test for null to know whether a
	 * playlist bitrate was given.
	 */
	public void setPlaylistBitrate(String playlistBitrateKey)
	{
		if (playlistBitrateKey != null)
		{
			if (playlistBitrateKey.length() == 0)
				playlistBitrateKey = null;
		}

		this.playlistBitrate = playlistBitrateKey;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

}
