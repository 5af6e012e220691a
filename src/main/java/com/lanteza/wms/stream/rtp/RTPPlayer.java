/*
 * Plays one RTSP/RTP session each time it is polled. Under the lock, each play call checks the
 * parent and its RTPStream, applies a pending PLAY reset, then takes the live or the VOD path. The
 * live path walks the published stream's packet list and resumes after lastSeq. The VOD path fills
 * vodQueue from the media reader up to the wall clock plus VODLEADTIME, then sends whatever is
 * due. Every packet goes to its track's packetizer, and each track used in the call is flushed
 * once at the end. peekVODPackets and resetVODThrottling prepare VOD ahead of playback, and the
 * next reset keeps what they set.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerBase;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.ILivePlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays a stream to an RTSP/RTP client: each packet goes to the packetizer of its RTP track (the audio or video
 * track, or the one track of an MPEG-TS session).
 *
 * Live: the packets of the stream published under the played name, from the key frame at the live edge, or from
 * the packets that the RTP-Info of the PLAY reply names. VOD: the packets of the RTP stream's media reader, read
 * ahead of the wall clock by a lead time.
 */
public class RTPPlayer implements ILivePlayer
{
	/**
	 * Milliseconds of lead: 2000 ms after a start at timecode 0, packets up to timecode 3000 are
	 * due.
	 */
	public static final int VODLEADTIME = 1000;

	private IMediaStreamPlay streamPlay = null;
	private IMediaStream parent = null;
	private MediaStreamMap streams = null;
	/**
	 * Guards all play state; setLock swaps the object, and each method synchronizes on whatever
	 * object this field holds at the time of the call.
	 */
	private Object lock = new Object();

	// live
	private long lastSeq = -1;
	/**
	 * These hold the RTP-Info starting sequences, or -1 for none. They act only on the first live
	 * pass after lastSeq becomes -1, and that pass sets them back to -1.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;

	// vod
	private PlaylistCursor vodCursor = new PlaylistCursor();
	/**
	 * Packets read but not yet sent, in read order.
	 */
	private List<AMFPacket> vodQueue = new ArrayList<AMFPacket>();
	/**
	 * The wall clock time at which vodBaseTC plays; -1 makes the next playVOD use the current time
	 * and the RTP stream's VOD start timecode.
	 */
	private long vodPlayStartTime = -1;
	private long vodBaseTC = 0;
	/**
	 * Set when the reader hits the end or the play length is passed; after that readVOD reads
	 * nothing until clearVOD runs.
	 */
	private boolean vodEnded = false;
	/**
	 * These tell the next reset to keep the queue and the start time. reset clears both flags, so
	 * each one holds for a single reset.
	 */
	private boolean vodPeeked = false;
	private boolean vodThrottleSet = false;

	public RTPPlayer(IMediaStreamPlay streamPlay)
	{
		this.streamPlay = streamPlay;
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		synchronized (lock)
		{
			targetAudioSeq = seq;
		}
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		synchronized (lock)
		{
			targetVideoSeq = seq;
		}
	}

	public int getNextAudioSequence()
	{
		return nextSequence(parent == null ? null : parent.getRTPStream(), true);
	}

	public int getNextVideoSequence()
	{
		return nextSequence(parent == null ? null : parent.getRTPStream(), false);
	}

	// the RTP sequence number that the track's packetizer gives its next packet
	private final int nextSequence(RTPStream rtpStream, boolean isAudio)
	{
		// An MPEG-TS stream track serves both audio and video; otherwise the audio or video track
		// is used. Only an RTPPacketizerBase reports its next sequence, so every other case,
		// including a missing parent or RTP stream, gives 1.
		RTPTrack track = rtpStream == null ? null : (rtpStream.getStreamTrack() != null ? rtpStream.getStreamTrack() : (isAudio ? rtpStream.getAudioTrack() : rtpStream.getVideoTrack()));
		if (track != null && track.getRTPPacketizer() instanceof RTPPacketizerBase)
			return ((RTPPacketizerBase)track.getRTPPacketizer()).getNextSequence();
		return 1;
	}

	// reads the media file up to the timecode (ms) without sending: the packets wait for play
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int maxTimecode)
	{
		synchronized (lock)
		{
			// rtpStream must not be null. The read packets stay queued so playVOD sends them
			// later, and the caller gets a copy of everything queued, including packets from
			// earlier peeks.
			readVOD(rtpStream.getMediaReader(), maxTimecode);
			vodPeeked = true;
			return new ArrayList<AMFPacket>(vodQueue);
		}
	}

	// the file play starts now at the timecode
	public void resetVODThrottling(long timecode)
	{
		synchronized (lock)
		{
			// Example: called with 10000, then playVOD runs 500 ms later and computes sendTC as
			// 10000 + 500 + 1000 = 11500.
			vodPlayStartTime = System.currentTimeMillis();
			vodBaseTC = timecode;
			vodThrottleSet = true;
		}
	}

	private final void readVOD(IMediaReader reader, long maxTimecode)
	{
		if (reader == null || !reader.isOpen() || vodEnded)
			return;
		PlaylistWriteControl writeControl = vodCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = vodCursor.getWriteResults();
		// The write control is reset and given this call's limit before each read; the new packets
		// go behind those still queued.
		writeControl.reset();
		writeControl.setMaxTC(maxTimecode);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, vodCursor, writeControl, writeResults, new long[8], null);
		vodQueue.addAll(packets);
		if (writeResults.isHitEnd())
			vodEnded = true;
	}

	public boolean play()
	{
		return parent != null && parent.isOpen();
	}

	public boolean play(IMediaStream stream)
	{
		return play();
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return play(out, audioObj, videoObj, dataObj, stats);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		synchronized (lock)
		{
			if (parent == null || !parent.isOpen())
				return 0;
			RTPStream rtpStream = parent.getRTPStream();
			if (rtpStream == null || rtpStream.isPaused())
				return 0;
			try
			{
				// a PLAY of a started stream with a new range
				if (rtpStream.isResetPlayStream())
				{
					rtpStream.setResetPlayStream(false);
					lastSeq = -1;
					clearVOD();
					vodPlayStartTime = -1;
				}

				if (rtpStream.isLive())
					return playLive(rtpStream, out, stats);
				return playVOD(rtpStream, out, stats);
			}
			catch (Exception e)
			{
				// The failure is logged and 0 is returned; state changed before the failure stays
				// changed.
				WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.play[" + parent.getContextStr() + "]: " + e.toString());
			}
		}
		return 0;
	}

	private final int playLive(RTPStream rtpStream, OutputStream out, long[] stats)
	{
		// The source is the stream published under the parent's name in the map given to init; if
		// there is no such stream, nothing is sent.
		IMediaStream source = streams.getStream(parent.getName());
		if (source == null)
			return 0;
		List<AMFPacket> packets = source.getPlayPackets();
		if (packets == null || packets.size() == 0)
			return 0;

		int start = 0;
		boolean first = lastSeq < 0;
		if (first)
		{
			start = liveStartIndex(packets);
		}
		else
		{
			// Resuming assumes consecutive sequence numbers. With seqs 100..150 and lastSeq 120,
			// start is 21, the packet with seq 121. An older lastSeq is clamped to 0, and packets
			// dropped from the list are skipped. With nothing new, start equals the list size and
			// the loop does not run.
			long firstSeq = packets.get(0).getSeq();
			start = (int)(lastSeq - firstSeq + 1);
			if (start < 0)
				start = 0;
		}

		int written = 0;
		Set<RTPTrack> tracks = new HashSet<RTPTrack>();
		for (int i = start; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			// lastSeq advances even for skipped packets, so they are not visited again.
			lastSeq = packet.getSeq();
			// On the first pass, audio (8) and video (9) packets older than their RTP-Info
			// sequence are skipped.
			if (first && ((packet.getType() == 8 && packet.getSeq() < targetAudioSeq) || (packet.getType() == 9 && packet.getSeq() < targetVideoSeq)))
				continue;
			written += sendPacket(rtpStream, source, packet, out, stats, tracks);
		}
		if (first)
		{
			targetAudioSeq = -1;
			targetVideoSeq = -1;
		}
		written += flushTracks(source, out, tracks);
		return written;
	}

	// where a live play starts: at the packets the RTP-Info names, else at the last video key frame, else at the live edge
	private final int liveStartIndex(List<AMFPacket> packets)
	{
		// The earlier target wins so that neither track loses packets: with audio 500 and video
		// 480, play starts at the first packet with seq >= 480. If no packet reaches the target,
		// the key frame search decides.
		long targetSeq = -1;
		if (targetAudioSeq >= 0)
			targetSeq = targetAudioSeq;
		if (targetVideoSeq >= 0 && (targetSeq < 0 || targetVideoSeq < targetSeq))
			targetSeq = targetVideoSeq;
		if (targetSeq >= 0)
		{
			for (int i = 0; i < packets.size(); i++)
			{
				if (packets.get(i).getSeq() >= targetSeq)
					return i;
			}
		}
		// If there is no video key frame, only the newest packet is sent.
		for (int i = packets.size() - 1; i >= 0; i--)
		{
			AMFPacket packet = packets.get(i);
			if (packet.getType() == 9 && FLVUtils.isVideoKeyFrame(packet))
				return i;
		}
		return packets.size() - 1;
	}

	private final int playVOD(RTPStream rtpStream, OutputStream out, long[] stats)
	{
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null)
			return 0;

		long now = System.currentTimeMillis();
		if (vodPlayStartTime < 0)
		{
			vodPlayStartTime = now;
			vodBaseTC = rtpStream.getVODStartTimeTC();
		}
		// Example: with base 10000 and a start 2000 ms ago, packets up to 13000 are due. A play
		// length of 30000 gives endTC 40000; a length of 0 or less means there is no end.
		long sendTC = vodBaseTC + (now - vodPlayStartTime) + VODLEADTIME;
		long playLen = rtpStream.getVODPlayLen();
		long endTC = playLen > 0 ? vodBaseTC + playLen : -1;

		readVOD(reader, sendTC);

		int written = 0;
		Set<RTPTrack> tracks = new HashSet<RTPTrack>();
		while (vodQueue.size() > 0)
		{
			AMFPacket packet = vodQueue.get(0);
			long timecode = packet.getAbsTimecode();
			// A packet that is not yet due stays at the head, together with everything behind it,
			// until a later call.
			if (timecode > sendTC)
				break;
			vodQueue.remove(0);
			// The first packet past the play length ends the item: the rest of the queue is
			// dropped and nothing more is read.
			if (endTC >= 0 && timecode > endTC)
			{
				vodQueue.clear();
				vodEnded = true;
				break;
			}

			// the codec configuration of the file is kept with the stream, where the packetizers look for it
			if (packet.getType() == 8 && FLVUtils.isAudioCodecConfig(packet))
				parent.addAudioCodecConfigPacket(timecode, packet);
			else if (packet.getType() == 9 && FLVUtils.isVideoCodecConfig(packet))
				parent.addVideoCodecConfigPacket(timecode, packet);

			written += sendPacket(rtpStream, parent, packet, out, stats, tracks);
			rtpStream.setVODLastTimeTC(timecode);
		}
		written += flushTracks(parent, out, tracks);
		return written;
	}

	private final int sendPacket(RTPStream rtpStream, IMediaStream source, AMFPacket packet, OutputStream out, long[] stats, Set<RTPTrack> tracks)
	{
		// A stream track takes both audio and video. Otherwise type 8 goes to the audio track and
		// type 9 to the video track. Any other type, or a track or packetizer that is missing, is
		// dropped and counts 0.
		RTPTrack track = rtpStream.getStreamTrack();
		int type = packet.getType();
		if (track == null)
		{
			if (type == 8)
				track = rtpStream.getAudioTrack();
			else if (type == 9)
				track = rtpStream.getVideoTrack();
		}
		if (track == null || (track == rtpStream.getStreamTrack() && type != 8 && type != 9))
			return 0;

		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;

		int written = packetizer.handleAMFPacket(out, source, track, packet, packet.getAbsTimecode());
		tracks.add(track);
		// stats needs at least four slots: [0] and [1] hold audio bytes and packets, [2] and [3]
		// hold video bytes and packets.
		if (stats != null && stats.length >= 4)
		{
			int index = type == 8 ? 0 : 2;
			stats[index] += packet.getSize();
			stats[index + 1]++;
		}
		return written;
	}

	private final int flushTracks(IMediaStream source, OutputStream out, Set<RTPTrack> tracks)
	{
		// Only packetizers that received a packet in this play call are flushed, each one once.
		int written = 0;
		for (RTPTrack track : tracks)
		{
			IRTPPacketizer packetizer = track.getRTPPacketizer();
			if (packetizer != null)
				written += packetizer.flushPackets(out, source, track);
		}
		return written;
	}

	public void reset(boolean isReset)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			// a file read ahead for the PLAY reply, or whose start was set for it, keeps that state
			if (!vodPeeked)
				clearVOD();
			if (!vodThrottleSet)
				vodPlayStartTime = -1;
			// The keep flags act on this one reset: peek or set the start, then reset, and any
			// later reset clears as usual.
			vodPeeked = false;
			vodThrottleSet = false;
		}
	}

	private final void clearVOD()
	{
		vodQueue.clear();
		vodEnded = false;
		vodCursor = new PlaylistCursor();
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
			vodQueue.clear();
			vodPlayStartTime = -1;
		}
	}

	public void shutdown()
	{
		close();
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void pause(int pauseState, long pauseTC)
	{
	}

	public void pauseRaw(int pauseState, long pauseTC)
	{
	}

	public void seek(int location)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void setName(String name, String oldName, String ext, String queryStr, double start, double length, int transition)
	{
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double start, double length, int transition)
	{
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double start, double length, int transition)
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		if (rtpStream != null && rtpStream.getMediaReader() != null)
			return rtpStream.getMediaReader().getDuration() / 1000.0;
		return 0;
	}

	public long size()
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		if (rtpStream != null && rtpStream.getMediaReader() != null)
			return rtpStream.getMediaReader().getLength();
		return 0;
	}
}
