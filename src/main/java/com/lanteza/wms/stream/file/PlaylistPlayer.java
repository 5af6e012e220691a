/*
 * Plays a list of stored media items onto one client stream by reading packets through a per-item
 * media reader and writing them in timed chunks. The caller invokes play() repeatedly. Each call
 * either starts the current item (seek, play notifications, an initial buffer fill) or writes the
 * next chunk up to a target timecode. It then records a tracker so later calls can estimate how
 * far the client has really received and pick video and audio filters. seekTo, pause, startPlay,
 * reset, switchName and shutdown only change the shared cursor, under the media stream's monitor
 * or through an atomic reference, and play() acts on those changes on its next call. When an item
 * reaches its end, finishNode moves to the next item or ends the playlist.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Drives playlist playback for a single media stream; all per-item playback state lives in the
 * cursor, and the media stream object is the monitor that orders control calls against play().
 */
public class PlaylistPlayer
{
	/**
	 * Values stored as the cursor's seek type; play() switches on them when it starts an item: a
	 * fresh start, a client seek, or a resume from pause.
	 */
	public final static int SEEKTYPE_NONE = 0;
	public final static int SEEKTYPE_SEEK = 1;
	public final static int SEEKTYPE_UNPAUSE = 2;

	/**
	 * Items are played in order, and nodeIndex selects the current one.
	 */
	private Playlist playlist = null;

	/**
	 * Reader for the current item only; it is created lazily and closed and set to null whenever
	 * the item changes, on a full reset and on shutdown.
	 */
	private IMediaReader reader = null;
	/**
	 * Holds the playback state shared by play() and the control methods, such as seek results,
	 * timecodes, flags and the write control.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();

	private IMediaStream mediaStream = null;
	/**
	 * Kept within the playlist's range; when finishNode steps past the last item it puts the index
	 * back on the last item.
	 */
	private int nodeIndex = 0;
	/**
	 * Set once the last item has finished or a zero-length play is done; play() then writes no
	 * more chunks, and finishNode does nothing until reset clears it or an item start sets it
	 * false.
	 */
	private boolean ended = false;
	/**
	 * Scratch buffer for StreamUtils.directOutput; ensureBuffer grows it to the chunk size and
	 * never shrinks it.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused five-int packet header: slot 0 is the message type (8 for the blank audio packets, 18
	 * for metadata here), slot 1 the payload length and slot 2 the timecode cut to 32 bits.
	 */
	private int header[] = null;
	/**
	 * Guards bufferTime apart from the media stream's monitor, so setBufferTime does not wait for
	 * a play() call in progress.
	 */
	private Object bufferLock =null;
	/**
	 * Buffer length in ms requested for the client; zero or less makes an item start use the
	 * smaller 1000/1000/500 ms fill, minimum and drop values.
	 */
	private int bufferTime = 0;
	/**
	 * Cleared only by shutdown; play() checks it after each time it takes the media stream's
	 * monitor and stops there.
	 */
	private boolean running = true;
	/**
	 * Copied from the file player in startPlay; when false, each chunk covers minMs of media and
	 * wall-clock pacing is skipped.
	 */
	private boolean throttled = true;
	/**
	 * True after a play-start, seek or unpause notification has gone out, meaning a stop
	 * notification is owed; finishNode, zero-length plays and the next fresh start send it and
	 * clear the flag.
	 */
	private boolean pendingStop = false;

	// adaptive bandwidth
	private boolean disableAdapt = false;
	/**
	 * Thresholds on lowerWater, the estimated ms of media the client holds beyond its buffers;
	 * crossing low, mid and high lowers the video filter to 3, 1 and 0.
	 */
	private int lowWaterMs = 1000;
	private int midWaterMs = 2000;
	private int highWaterMs = 3000;
	/**
	 * Above this value audio filtering is also switched on; the constructor makes it default to
	 * whatever highWaterMs ends up as.
	 */
	private int maxWaterMs = 3000;
	/**
	 * Adaptive filtering is applied only once at least this many chunks have been sent since the
	 * send sequence count was last reset.
	 */
	private int minSeqCount = 2;

	/**
	 * Configured fill, minimum and drop times in ms; play() copies them into fillMs, minMs and
	 * dropMs at each item start, before any override for a zero buffer time.
	 */
	private int defaultFillMs = 2000;
	private int defaultMinMs = 2000;
	private int defaultDropMs = 1000;


	/**
	 * Active pacing values: fillMs is the least initial fill, minMs the smallest chunk and buffer
	 * margin, and dropMs how far behind a call may fall before it writes nothing.
	 */
	private int fillMs = 0;
	private int minMs = 0;
	private int dropMs = 0;

	/**
	 * Upper bound in ms on both the initial fill past the seek point and on any one chunk's wait
	 * time.
	 */
	private int maxLeadMs = 8000;

	// response tracking
	private long seqCounter = 0;
	/**
	 * Id of the tracker made at the latest item start; adaptive checks ignore acknowledgments
	 * older than it.
	 */
	private long lastTrackerSeq = -1;
	/**
	 * Newest-first linked list of trackers, one per play() call that wrote bytes.
	 */
	private PlaylistTracker trackHead = null;
	/**
	 * Last applied video filter, kept so that a change can be logged.
	 */
	private int lastVideoFilter = 7;
	private long lastStamp = 0;
	/**
	 * Cap on start trackers the client has not yet acknowledged; seekTo refuses seeks and unpauses
	 * above it, and zero or less turns the check off.
	 */
	private int maxConcurrent = 4;

	//delayed switch
	class PlaylistSwitch
	{
		/**
		 * Stream switch requested through switchName and held until the next play() call; only
		 * name and streamExt are read when it is applied.
		 */
		String name = null;
		String prevName = null;
		String streamExt = null;
		String prevStreamExt = null;
		double start = 0.0;
		double length = 0.0;
		int reset = 0;

		public PlaylistSwitch(String name, String prevName, String streamExt, String prevStreamExt, double start, double length, int reset)
		{
			this.name = name;
			this.prevName = prevName;
			this.streamExt = streamExt;
			this.prevStreamExt = prevStreamExt;
			this.start = start;
			this.length = length;
			this.reset = reset;
		}

		@Override
		public String toString()
		{
			// Builds a text form around the target name for logging.
			return Base64.subSequence(274/59, "") + name + JSON.regionMatches("", 16+57) ;
		}
	}

	/**
	 * Lets switchName run from another thread: a newer request replaces one not yet taken, and
	 * play() takes it with getAndSet(null) so each request is handled at most once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	// burst start stop
	private boolean burstActive = false;
	/**
	 * When set, whether the client takes burst start and stop messages is tested once, on the
	 * first play() call, and stored in burstActive.
	 */
	private boolean burstCheck = true;
	private boolean firstPlay = true;

	//timing tracker
	class PlaylistTracker
	{
		/**
		 * One play() call's output: bytes written, first and last timecode, the buffer time in
		 * effect and whether the call started an item. It is stored in the client's pending
		 * response tracker, and play() later matches it with the client's last acknowledged
		 * tracker to estimate client position.
		 */
		long written = 0;
		long firstTC = -1;
		long lastTC = -1;
		long id = 0;
		boolean isStart = false;
		int bufferTime = 0;
		PlaylistTracker next = null;

		public PlaylistTracker()
		{
			// Ids come from one increasing counter, so comparing ids orders trackers by creation.
			id = ++seqCounter;
		}
	}

	public PlaylistPlayer(Playlist playlist, IMediaStream mediaStream)
	{
		super();

		this.playlist = playlist;
		this.mediaStream = mediaStream;
		header = new int[5];
		bufferLock = new Object();

		// The initial index and flags are set under the media stream's monitor, the same lock the
		// control methods and play() use.
		synchronized(this.mediaStream)
		{
			this.nodeIndex = 0;
			this.ended = false;
			this.cursor.setFirstStream(true);
		}

		// The logger is kept only when debug output is on, so the debug lines below cost nothing
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.mediaStream != null)
		{
			// Each tuning value is read from the stream's properties, falling back to the field's
			// current value when the property is absent.
			WMSProperties props = this.mediaStream.getProperties();
			String startOnKeyFrame = props.getPropertyStr(Base64.subSequence(29+32, ""), null);
			String playoutFrames = props.getPropertyStr(Base64.subSequence(-9-2, ""), null);
			this.disableAdapt = props.getPropertyBoolean(Base64.subSequence(391/78, ""), this.disableAdapt);
			this.lowWaterMs = props.getPropertyInt(JSON.regionMatches("", 21*33), this.lowWaterMs);
			this.midWaterMs = props.getPropertyInt(Base64.subSequence(300/66, ""), this.midWaterMs);
			this.highWaterMs = props.getPropertyInt(Base64.subSequence(10+84, ""), this.highWaterMs);
			this.maxWaterMs = this.highWaterMs;	// defaults to highWaterMs
			this.maxWaterMs = props.getPropertyInt(Base64.subSequence(63*33, ""), this.maxWaterMs);
			this.minSeqCount = props.getPropertyInt(Base64.subSequence(47*9, ""), this.minSeqCount);
			this.maxConcurrent = props.getPropertyInt(Base64.subSequence(68-20, ""), this.maxConcurrent);
			this.defaultFillMs = props.getPropertyInt(Base64.subSequence(57*25, ""), this.defaultFillMs);
			this.defaultMinMs = props.getPropertyInt(Base64.subSequence(95+123, ""), this.defaultMinMs);
			this.defaultDropMs = props.getPropertyInt(JSON.regionMatches("", 32-17), this.defaultDropMs);
			this.maxLeadMs = props.getPropertyInt(Base64.subSequence(-64-61, ""), this.maxLeadMs);
			this.burstCheck = props.getPropertyBoolean(Base64.subSequence(43*31, ""), this.burstCheck);
			// The active fill, minimum and drop values start out equal to the configured defaults.
			this.fillMs = this.defaultFillMs;
			this.minMs = this.defaultMinMs;
			this.dropMs = this.defaultDropMs;

			if (logger != null)
			{
				logger.debug(JSON.regionMatches("", -49-60) + this.disableAdapt);
				logger.debug(Base64.subSequence(37*31, "") + this.lowWaterMs);
				logger.debug(Base64.subSequence(16+38, "") + this.midWaterMs);
				logger.debug(Base64.subSequence(458/122, "") + this.highWaterMs);
				logger.debug(Base64.subSequence(11*9, "") + this.maxWaterMs);
				logger.debug(Base64.subSequence(57*19, "") + this.minSeqCount);
				logger.debug(Base64.subSequence(49-39, "") + this.maxConcurrent);
				logger.debug(JSON.regionMatches("", 55*49) + this.defaultFillMs);
				logger.debug(Base64.subSequence(775/252, "") + this.defaultMinMs);
				logger.debug(JSON.regionMatches("", 390/59) + this.defaultDropMs);
				logger.debug(JSON.regionMatches("", -48-15) + this.maxLeadMs);
			}

			// The key-frame start option accepts three values, mapping to seek target and video
			// target pairs (1,3), (3,2) and (4,1); anything else is logged as an error and leaves
			// the cursor's defaults.
			if (startOnKeyFrame != null)
			{
				if (startOnKeyFrame.trim().equalsIgnoreCase(JSON.regionMatches("", 51*15)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (startOnKeyFrame.trim().equalsIgnoreCase(Base64.subSequence(3-  -12, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (startOnKeyFrame.trim().equalsIgnoreCase(Base64.subSequence(952/231, "")))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence(24+42, "") + startOnKeyFrame);
				}

				if (logger != null)
					logger.debug(Base64.subSequence(668/112, "") + startOnKeyFrame);
			}

			// The playout-frames option only sets the video seek target, to 3, 1 or 2; an unknown
			// value is logged and ignored.
			if (playoutFrames != null)
			{
				if (playoutFrames.equalsIgnoreCase(JSON.regionMatches("", 7+8)))
					cursor.setSeekVideoTarget(3);
				else if (playoutFrames.equalsIgnoreCase(Base64.subSequence(31*19, "")))
					cursor.setSeekVideoTarget(1);
				else if (playoutFrames.equalsIgnoreCase(Base64.subSequence(55*27, "")))
					cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.regionMatches("", 218/52) + playoutFrames);

				if (logger != null)
					logger.debug(Base64.subSequence(61-24, "") + playoutFrames);
			}
		}
	}

	/**
	 * Returns true only when the stream has a client whose version test returns zero or more; a
	 * stream without a client is never treated as burst capable.
	 */
	protected boolean isBurstCapable(IMediaStream ms)
	{
		IClient c = ms.getClient();
		if (c != null)
		{
			int[] minVersion = { };
			if (c.testFlashVersion(minVersion) >= 0)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Writes the stream's burst-start message only while burstActive. Outputs reporting protocol 4
	 * go through the session's wrapWrite; the rest are written raw. Write failures are ignored, so
	 * a lost marker does not stop playback.
	 */
	protected void sendBurstStart(OutputStream os, IMediaStream ms)
	{
		if (burstActive)
		{
			byte[] burstMsg = ms.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(os) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(os).wrapWrite(os, burstMsg, 0, burstMsg.length);
				}
				else
					os.write(burstMsg);
			}
			catch (Exception e)
			{

			}
		}
	}

	/**
	 * Mirror of sendBurstStart for the burst-end message, with the same protocol handling and
	 * error handling.
	 */
	protected void sendBurstEnd(OutputStream os, IMediaStream ms)
	{
		if (burstActive)
		{
			byte[] burstMsg = ms.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(os) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(os).wrapWrite(os, burstMsg, 0, burstMsg.length);
				}
				else
					os.write(burstMsg);
			}
			catch (Exception e)
			{

			}
		}
	}

	/**
	 * Only stores the request; play() applies it at its next call, and a second call before then
	 * replaces the first.
	 */
	public void switchName(String name, String prevName, String streamExt, String prevStreamExt, double start, double length, int reset)
	{
		PlaylistSwitch newSwitch = new PlaylistSwitch(name, prevName, streamExt, prevStreamExt, start, length, reset);
		pendingSwitch.set(newSwitch);
	}

	/**
	 * setLogNode, the log call and clearLogNode are used as a bracket so the global log value
	 * names the right item only for that one log line.
	 */
	private final void setLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(1143/179, ""), node);
	}

	/**
	 * Falls back to the current playlist item when no node has been put into the global log
	 * values.
	 */
	private final PlaylistNode getLogNode()
	{
		PlaylistNode ret = null;
		ret = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(31-27, ""));
		if (ret == null)
			ret = playlist.get(nodeIndex);
		return ret;
	}

	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 56+3));
	}

	/**
	 * Allocates only when there is no buffer or the current one is shorter than chunkSize; for
	 * example a 4096-byte buffer is kept for a 128-byte chunk size.
	 */
	private final void ensureBuffer(int chunkSize)
	{
		boolean allocBuffer = false;
		if (chunkBuffer == null)
			allocBuffer = true;
		else if (chunkBuffer.length < chunkSize)
			allocBuffer = true;

		if (allocBuffer)
			chunkBuffer = new byte[chunkSize];
	}

	/**
	 * Sets the interrupt flag and clears running under the lock, so a play() call in progress
	 * stops at its next check; the reader is closed here as well.
	 */
	public void shutdown()
	{
		synchronized(mediaStream)
		{
			cursor.setInterruptPlay();
			this.running = false;
			if (reader != null)
				reader.close();
			reader = null;
		}
	}

	/**
	 * A full reset returns to the first item, marks a playlist reset so the next start sends a
	 * reset notification, and clears timecode, trackers and filter history. Both forms clear ended
	 * so play() writes again.
	 */
	public void reset(boolean all)
	{
		synchronized(mediaStream)
		{
			if (all)
			{
				nodeIndex = 0;
				if (reader!= null)
					reader.close();
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerSeq = -1;
				trackHead = null;
				lastVideoFilter = 7;
			}
			ended = false;
		}
	}

	/**
	 * Asks the next play() call to start the current item and fill the client buffer.
	 */
	public void playStart()
	{
		synchronized(mediaStream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Returns 0 when there is no reader. Otherwise it writes one seek-style data message at the
	 * given timecode, followed by each metadata buffer from the reader as a type 18 packet with
	 * that timecode. It returns the total bytes written.
	 */
	public int sendMetadata(OutputStream outputStream, long writeStats[], AMFObj dataObj, long timecode)
	{
		int written = 0;

		if (reader == null)
			return 0;

		List<ByteBuffer> metaList = reader.getMetadata();

		if (metaList != null)
		{
			// Chunk size comes from the write control, which play() sets from the client on each
			// call.
			int chunkSize = cursor.getWriteControl().getChunkSize();

			this.ensureBuffer(chunkSize);

			byte[] buff = null;
			AMFObj amfObj = null, obj = null;

			ResponseFunction response;

			// add a seek message
			{
				// The message is built on the stream's response data object and carries this
				// stream's source id and type 18, so the client takes it as data for this stream.
				response = null;
				response = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
				response.createSeekMessage(JSON.regionMatches("", 3+60));
				response.setSrc(mediaStream.getSrc());
				response.setType(18);
				response.setTimecode(timecode);

				AMFDataObj body =new AMFDataObj();

				body.put(JSON.regionMatches("", 42- -28), new AMFDataItem(JSON.regionMatches("", 71+120)));
				response.addBody(body);

				written+=response.write(outputStream, true, chunkSize);
			}

			// Each metadata buffer's whole backing array is sent as one packet; its length fills
			// the header's length slot.
			for (ByteBuffer metadataBuff : metaList)
			{
				buff = metadataBuff.array();
				header[0] = 18;
				header[1] = buff.length;
				// The timecode is masked to 32 bits; for example 0x100000005 becomes 5.
				header[2] = (int) (timecode & 0xffffffffL);

				int metaLen = StreamUtils.directOutput(buff, header, true, mediaStream.getSrc(), outputStream, dataObj, chunkBuffer, chunkSize);

				written += metaLen;
				writeStats[4] += metaLen;	// metadatalen
				writeStats[5]++;	// numpackets
			}

		}

		return written;
	}

	private final int finishNode(OutputStream outputStream, PlaylistNode node)
	{
		return finishNode(outputStream, node, true);
	}

	/**
	 * Runs only while ended is false. With notify set, it logs the owed stop event, steps
	 * nodeIndex, then either ends the playlist or prepares the next item; without notify it just
	 * sends an owed stop and resets the cursor.
	 */
	private final int finishNode(OutputStream outputStream, PlaylistNode node, boolean notify)
	{
		int written = 0;
		String name = node.getName();

		if (ended == false)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (logger.isDebugEnabled() == false)
				logger = null;

			if (notify)
			{
				// The stop log event and stop action fire at most once per item start, because the
				// flag is cleared here.
				if (mediaStream.isSendPlayStopLogEvent())
				{
					setLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.regionMatches("", 47*15), "", 200, name);
					clearLogNode();

					mediaStream.notifyActionStop();
					mediaStream.setSendPlayStopLogEvent(false);
				}

				int chunkSize = cursor.getWriteControl().getChunkSize();
				this.ensureBuffer(chunkSize);

				// Moving to the next item; stepping past the last one ends the playlist.
				nodeIndex++;
				if (nodeIndex >= playlist.size())
				{
					// Timeline position is the item timecode plus the item's offset; for example
					// last TC 5000 and offset 12000 give 17000.
					long baseTC = cursor.getLastTC();
					long offsetTC = baseTC + cursor.getStartTCOffset();
					boolean doPlayStop = pendingStop;
					pendingStop = false;
					if (logger != null)
						logger.debug(Base64.subSequence(133/39, "") + baseTC + JSON.regionMatches("", 18-62) + offsetTC);

					// An empty audio packet at the timeline position marks where output stops.
					header[0] = 8;
					header[1] = 0;
					header[2] = (int) (offsetTC & 0xffffffffL);

					written+=StreamUtils.directOutput((byte[])null, header, true, mediaStream.getSrc(), outputStream, mediaStream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
					// Status code 2 and the stop notification are sent only when a start
					// notification was sent and not yet matched.
					if (doPlayStop)
					{
						written += mediaStream.sendPlayStatus(outputStream, offsetTC, 2, 0, 0);
						if (logger != null)
							logger.debug(Base64.subSequence(842/140, "") + baseTC + JSON.regionMatches("", 43+103) + offsetTC);
						written += mediaStream.sendPlayStop(outputStream, offsetTC, name);
					}

					// The index is put back on the last item so later calls to length, size and
					// pause still find a node.
					nodeIndex = playlist.size()-1;
					ended = true;
				}
				else
				{
					// Moving to a following item: no stop is sent, and any owed stop is dropped
					// because pendingStop is cleared.
					long baseTC = cursor.getLastTC();
					long offsetTC = baseTC + cursor.getStartTCOffset();
					pendingStop = false;
					if (logger != null)
						logger.debug(JSON.regionMatches("", 25*29) + baseTC + JSON.regionMatches("", 23*3) + offsetTC);

					header[0] = 8;
					header[1] = 0;
					header[2] = (int) (offsetTC & 0xffffffffL);

					written+=StreamUtils.directOutput((byte[])null, header, true, mediaStream.getSrc(), outputStream, mediaStream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
					// Status code 1 is sent for the transition between items.
					written += mediaStream.sendPlayStatus(outputStream, offsetTC, 1, 0, 0);

					// The old item's reader is closed and the cursor is set to start the next item
					// with fresh absolute timecodes on the next play() call.
					if (reader != null)
						reader.close();
					reader = null;
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// The quiet path sends only an owed stop and resets the cursor; the index does not
				// move.
				long baseTC = cursor.getLastTC();
				long offsetTC = baseTC + cursor.getStartTCOffset();
				boolean doPlayStop = pendingStop;
				pendingStop = false;

				if (doPlayStop)
				{
					if (logger != null)
						logger.debug(Base64.subSequence(216/46, "") + baseTC + JSON.regionMatches("", 20-42) + offsetTC);
					written+=mediaStream.sendPlayStop(outputStream, offsetTC, name);
				}
				cursor.reset();
			}
		}

		return written;
	}

	private final IMediaReader createReader(PlaylistNode node)
	{
		return createReader(node, false);
	}

	/**
	 * Picks a reader by the lowercased stream extension from the host's reader list and
	 * initializes it with the application's storage path and the item name. It opens the reader
	 * only when asked. It returns null when no reader matches the extension.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		IMediaReader tmpReader = null;

		String ext = node.getStreamExt().toLowerCase();

		tmpReader = MediaReaderFactory.getInstance(mediaStream.getStreams().getAppInstance(), mediaStream.getStreams().getVHost().getMediaReaders(), ext);

		if (tmpReader != null)
		{
			String path = null;

			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			path = appInstance.getStreamStoragePath();

			tmpReader.init(appInstance, mediaStream, node.getStreamExt(), path, node.getName());

			if (open)
				tmpReader.open(path, node.getName());
		}

		return tmpReader;
	}

	/**
	 * Works out and caches the item's start and stop timecodes, then returns stop minus start,
	 * floored at 0. Each lookup opens a separate reader and closes it, so the playing reader's
	 * position is untouched.
	 */
	private final long nodeDuration(PlaylistNode node)
	{
		long start = 0;
		long stop = 0;

		IMediaReader openReader = null;

		// start time
		if (!node.isStartTCValid())
		{
			// With a play start, the start timecode is the result of seeking with target 1 to that
			// time, which may move it off the requested value.
			start = 0;
			if (node.getPlayStart() > 0)
			{
				start = Math.round(node.getPlayStart());
				if (openReader == null)
					openReader = createReader(node, true);
				PlaylistSeekResult result = openReader.seek(start, 1);
				if (result != null)
					start = result.getResultTimecode();

				if (openReader != null)
					openReader.close();
				openReader = null;
			}
			node.setStartTC(start);
		}

		// stop time
		if (!node.isStopTCValid())
		{
			// With a play length, the stop is start plus length, snapped by a seek with target 4;
			// for example start 2000 and length 5000 seek to 7000.
			stop = 0;
			if (node.getPlayLen() > 0)
			{
				stop = 0;
				if (node.getPlayStart() > 0)
					stop = Math.round(node.getPlayStart());
				stop += Math.round(node.getPlayLen());

				if (openReader == null)
					openReader = createReader(node, true);
				PlaylistSeekResult result = openReader.seek(stop, 4);
				if (result != null)
					stop = result.getResultTimecode();

				if (openReader != null)
					openReader.close();
				openReader = null;
			}
			else
			{
				String path = mediaStream.getStreams().getAppInstance().getStreamStoragePath();

				// With no play length, the stop is the file's full duration.
				if (openReader == null)
					openReader = createReader(node, true);
				stop = openReader.getDuration();

				if (openReader != null)
					openReader.close();
				openReader = null;
			}
			node.setStopTC(stop);
		}

		// A stop before the start counts as zero length rather than negative.
		long ret = node.getStopTC() - node.getStartTC();
		if (ret < 0) ret = 0;

		return ret;
	}

	/**
	 * Sums the durations of all earlier items and subtracts this item's start timecode, so adding
	 * the result to an in-item timecode gives the timeline position. It reads the player's own
	 * playlist field.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long nodeOffset = 0;

		for (int i=0; i<nodeIndex; i++)
		{
			nodeOffset += nodeDuration(this.playlist.get(i));
		}

		// For example earlier items of 10000 and 8000 ms and a start TC of 3000 give 15000, so
		// in-item time 3000 maps to 18000.
		nodeOffset -= this.playlist.get(nodeIndex).getStartTC();

		return nodeOffset;
	}

	/**
	 * Reuses the given tracker or makes one; isStart is set only at creation, so a tracker made at
	 * an item start keeps that mark when it is reused at the end of the call.
	 */
	private final PlaylistTracker obtainTracker(PlaylistTracker tracker, boolean add)
	{
		PlaylistTracker ret = tracker;
		if (ret == null)
		{
			ret = new PlaylistTracker();
			ret.isStart = add;
		}

		return ret;
	}

	/**
	 * Counts start trackers the client has not yet acknowledged for this stream. Any exception is
	 * logged and the count reached so far is returned.
	 */
	private final int countActive(IMediaStream stream)
	{
		int ret = 0;

		try
		{
			// get last track
			long head = -1;
			// head becomes the id of the client's last acknowledged tracker for this stream, or
			// stays -1 when there is none, so every tracker is newer.
			if (stream != null)
			{
				String trackName = JSON.regionMatches("", 25*9) + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeList = client.getWriteListener();
					if (writeList != null)
					{
						ClientResponseTracker cTrack = writeList.getLastTracker();
						if (cTrack != null)
						{
							PlaylistTracker node = (PlaylistTracker)cTrack.getInfo(trackName);
							if (node != null)
								head = node.id;
						}
					}
				}
			}

			// The walk begins at the entry after the newest and stops at the first tracker older
			// than head; for example with head 5, entries 9 (start), 8, 7 (start), 6, 4 give a
			// count of 2.
			if (trackHead != null)
			{
				PlaylistTracker node = trackHead.next;
				while (node != null)
				{
					if (node.id < head)
						break;

					if (node.isStart)
						ret++;
					node = node.next;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence(25- -62, "") + e.toString());
		}

		return ret;
	}

	public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj,  long writeStats[])
	{
		int written = 0;

		// An absent or empty playlist writes nothing.
		if (playlist == null)
			return 0;

		if (playlist.size() <= 0)
			return 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (logger.isDebugEnabled() == false)
			logger = null;

		// enterReader is called only after the interrupt and running checks pass, and leaveReader
		// at the end of the method matches it on every path that leaves playBlock.
		synchronized(this.mediaStream)
		{
			if (cursor.isBreakLoop())
				return 0;

			if (running == false)
				return 0;

			cursor.enterReader();
		}

		// set up adaptive streaming
		Client client = (Client)mediaStream.getClient();
		// Chunk size is taken from the client on each call, so a change during playback applies to
		// the next chunk.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		// values reported in the debug log
		int videoFilter = -1;
		// These hold values only for the debug summary at the end; -1 means the step that sets
		// them did not run.
		long logLagMs = -1;
		long logWaitMs = -1;
		long logSendSeqCount = -1;

		PlaylistTracker curTracker = null;
		PlaylistReaderWriteResults writeResults = null;
		ClientWriteListener writeListener = client.getWriteListener();
		// Key that ties this stream's trackers to the client's response trackers, made unique by
		// the stream source id.
		final String trackName = JSON.regionMatches("", 932/238) + mediaStream.getSrc();

		final PlaylistNode cursorNode = playlist.get(nodeIndex);
		playBlock:
		if (cursorNode != null)
		{
			// The reader is created lazily for the current item and opened below.
			if (reader == null)
				reader = createReader(cursorNode);
			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					// Opening happens under the lock, after the interrupt and running checks. A
					// failed open sends stream-not-found at most once per item and then finishes
					// the item, so the next call moves on.
					synchronized(this.mediaStream)
					{
						if (cursor.isBreakLoop())
							break playBlock;

						if (running == false)
							break playBlock;

						cursor.reset();
						String path = this.mediaStream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(path, cursorNode.getName());
							cursor.setStartPlaying(true);

							if (reader.isOpen() == false && cursorNode.isSentStreamNotFound() == false)
							{
								written += this.mediaStream.sendStreamNotFound(cursorNode.getName());
								cursorNode.setSentStreamNotFound(true);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence(-20- -37, "") + path + "" + cursorNode.getName() + JSON.regionMatches("", -57- -2) + e.toString());
							e.printStackTrace();
						}

						if (reader.isOpen() == false)
						{
							written += finishNode(outputStream, cursorNode);
							break playBlock;
						}
					}
				}

				// The write control is reset on every call; filters and the max timecode are then
				// set fresh for this call.
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				writeControl.reset();

				writeResults = cursor.getWriteResults();
				FastPlaySettings fastPlaySettings = this.mediaStream.getFastPlaySettings();
				final boolean doFastPlay = (fastPlaySettings != null);
				// Reset mode applies to written packets only when the item's reset value is above
				// 1.
				final boolean doReset = cursorNode.getPlayReset()>1;

				boolean rtmpStream = false;
				if (this.mediaStream.getClient().getProtocol() == 1 || this.mediaStream.getClient().getProtocol() == 4)
					rtmpStream = true;

				// The burst capability test runs once per player, on the first call.
				if (firstPlay)
				{
					if (burstCheck)
					{
						burstActive = isBurstCapable(this.mediaStream);
					}
					firstPlay = false;
				}

				// check for pending stream switch
				PlaylistSwitch ps = pendingSwitch.getAndSet(null);

				// A pending switch opens a reader on the new name. If nothing has been sent yet
				// the readers are simply swapped. If video has been sent, the new reader is sought
				// to the last video timecode and the old one writes up to that keyframe before the
				// swap. In other cases the request is dropped.
				if (ps != null)
				{
					PlaylistNode node = null;
					IMediaReader pendingReader = null;

					node = new PlaylistNode();
					node.setName(ps.name);
					node.setStreamExt(ps.streamExt);

					// get a new reader
					pendingReader = createReader(node, true);

					if (pendingReader != null)
					{
						// get the last times of each stream
						long audioTC = cursor.getLastTC();
						// Video timecode is needed to line the new stream up at a keyframe; audio
						// timecode only tells whether anything has been sent.
						long videoTC = cursor.getLastVideoTC();

						if (audioTC <= 0)
						{
							// switch before anything is sent
							cursorNode.setName(ps.name);
							cursorNode.setStreamExt(ps.streamExt);

							if (reader != null)
								reader.close();
							reader =  pendingReader;
							pendingReader = null;
						}
						else
						{
							if (!(audioTC > 0 && videoTC <= 0))
							{
								if (logger != null)
									logger.debug(Base64.subSequence(29*51, "") + videoTC);

								PlaylistSeekResult seekResult = pendingReader.seek(videoTC, 2);
								if (seekResult != null)
								{
									IMediaReaderStreamPosition videoStreamPosition = seekResult.getVideoStreamPos();

									if (videoStreamPosition != null)
									{
										long seekTC = seekResult.getResultVideoTimecode();
										if (logger != null)
											logger.debug(Base64.subSequence(-37-59, "") + videoTC  + ""  + seekTC);

										// force process of packets to 1st keyframe
										writeControl.setMaxTC(seekTC);
										// The current reader writes up to the new stream's
										// keyframe time, so playback has no gap before the switch
										// point.
										written += reader.writePackets(mediaStream, outputStream, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, writeStats, fastPlaySettings, doReset);
										cursor.incSendSeqCount();

										if (writeControl.getVideoFilter() != 7)
											cursor.setWaitForKeyFrame(true);

										if (cursor.isDelayedFillBuffer())
											cursor.setDelayedFillBuffer(false);

										if (logger != null)
											logger.debug(Base64.subSequence(1416/205, ""));

										cursorNode.setName(ps.name);
										cursorNode.setStreamExt(ps.streamExt);

										if (reader != null)
											reader.close();
										reader =  pendingReader;
										pendingReader = null;

										// position next stream
										reader.setStreamPosition(videoStreamPosition);

										// The client is told of the switch at the keyframe
										// timecode, and sample descriptions are reset because the
										// new file may carry different codec setup.
										this.mediaStream.sendVODPlaySwitch(outputStream, ps.name, seekTC);
										cursor.resetSampleDesc();

									}
								}
							}

						}

						// clean up stray readers
						if (pendingReader != null)
							pendingReader.close();
						pendingReader = null;
					}
				}

				// playback start
				boolean justFilledBuffer = false;
				// zeroPlay marks an item with a play length of exactly 0, which sends only the
				// starting frame; the seek latch holds a video position for a generated keyframe.
				boolean zeroPlay = false;
				IMediaReaderStreamPosition seeklatchStreamPosition = null;

				// Item start: seek, notify the client, reset cursor state and fill the buffer. All
				// of this runs under the lock, so a concurrent seek or pause cannot interleave
				// with it.
				if (cursor.isStartPlaying())
				{
					synchronized(this.mediaStream)
					{
						if (cursor.isBreakLoop())
							break playBlock;

						if (running == false)
							break playBlock;

						long seekTC = 0;
						PlaylistNode node = cursorNode;

						PlaylistSeekResult seekResult = null;

						long seekMaxTC = -1;

						cursor.setFastPlaySettings(fastPlaySettings);

						// if reset before new play item, then notify here
						if (cursor.isPlaylistReset())
						{
							// A reset notification is sent once, before the first item plays after
							// a full reset.
							written+=this.mediaStream.sendPlayReset(outputStream, cursorNode.getName());
							cursor.setPlaylistReset(false);
						}

						// The seek type set by seekTo, pause or startPlay decides which start
						// notification is sent.
						int seekType = cursor.getSeekType();
						switch (seekType)
						{
							case 0:
							{
								// A fresh start seeks only when the item has a play start or a
								// duration of 0. A failed seek rewinds to 0. Target 1 prefers the
								// video keyframe position and latches it only for items with a
								// play length of 0; targets 3 and 4 start at the overall result
								// and latch the video position.
								if (cursorNode.getPlayStart() > 0 || cursorNode.getDuration() == 0 )
								{
									seekTC = Math.round(node.getPlayStart());
									long nS = System.currentTimeMillis();

									seekResult = reader.seek(seekTC, 1);

									long nE = System.currentTimeMillis();

									if (seekResult == null)
									{
										seekTC = 0;
										reader.rewind();
									}
									else
									{
										switch (cursor.getSeekTarget())
										{
											case 1:
											{
												IMediaReaderStreamPosition videoStreamPosition = seekResult.getVideoStreamPos();
												if (videoStreamPosition == null || !videoStreamPosition.isValid())
												{
													seekTC = seekResult.getResultTimecode();
													reader.setStreamPosition(seekResult.getStreamPos());
												}
												else
												{
													seekTC = seekResult.getResultVideoTimecode();
													reader.setStreamPosition(seekResult.getVideoStreamPos());
												}

												seeklatchStreamPosition = null;
												if (node.getPlayLen() == 0)
													seeklatchStreamPosition = videoStreamPosition;
											}
											break;

											case 3:
											{
												seekTC = seekResult.getResultTimecode();

												seeklatchStreamPosition = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
											}
											break;

											case 4:
											{
												seekTC = seekResult.getResultTimecode();
												seeklatchStreamPosition = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
											}
											break;
										}
									}

									if (logger != null)
										logger.debug(JSON.regionMatches("", 832/178) + (nE-nS) + JSON.regionMatches("", 111-47) + seekTC);

									cursor.setSeekReqLocation(seekTC);
									cursor.setSeekResLocation(seekTC);
								}

								// The seek is clamped so that the timeline position is not
								// negative; for example seekTC 1500 with offset -2000 becomes
								// 2000.
								if ((seekTC + cursor.getStartTCOffset()) < 0)
								{
									seekTC = -cursor.getStartTCOffset();
								}

								cursor.setFillBuffer(true);
								node.setStartTC(seekTC);
								cursor.setEndTC(-1);

								// A positive length fixes the end timecode, snapped with seek
								// target 4. A length of 0 sets zeroPlay. A negative length leaves
								// the end timecode at -1, so no end point is set.
								if (node.getPlayLen() > 0)
								{
									long start = 0;
									if (node.getPlayStart() > 0)
										start = Math.round(node.getPlayStart());
									long stopTC = start + Math.round(node.getPlayLen());
									seekResult = reader.seek(stopTC, 4);
									if (seekResult != null)
										stopTC = seekResult.getResultTimecode();
									cursor.setEndTC(stopTC);
									node.setStopTC(stopTC);
								}
								else if (node.getPlayLen() == 0)
									zeroPlay = true;

								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);

								// set node offset
								cursor.setStartTCOffset(this.getNodeOffset(playlist, nodeIndex));
								// Fast play is given the same start and offset so its timecodes
								// line up with the cursor.
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								// If the previous item still owes a stop, that stop is sent and
								// logged before this start.
								if (pendingStop)
								{
									PlaylistNode lastNode = cursor.getNode();
									if (lastNode != null)
									{
										written+=this.mediaStream.sendPlayStop(outputStream, -1, lastNode.getName());

										setLogNode(lastNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.regionMatches("", 118-13), "", 200, lastNode.getName());
										clearLogNode();

										mediaStream.notifyActionStop();
									}
									pendingStop = false;
								}

								// After the start notification goes out, a stop is owed for this
								// item.
								long offsetTC = seekTC + cursor.getStartTCOffset();
								written+=this.mediaStream.sendPlayStart(outputStream, node.getName(), (cursor.isFirstStream() == false), offsetTC, cursor.getSeekTypes());
								pendingStop = true;
							}
							break;

							// For a seek, seekTo has already positioned the reader and stored the
							// results; this only clamps the timecode and sends the seek
							// notification.
							case SEEKTYPE_SEEK:
							{
								seekTC = cursor.getSeekResLocation();
								seeklatchStreamPosition = cursor.getSeekVideoStreamPos();

								if (seekTC < 0)
									seekTC = 0;

								if ((seekTC + cursor.getStartTCOffset()) < 0)
								{
									seekTC = -cursor.getStartTCOffset();
								}

								long offsetTC = seekTC + cursor.getStartTCOffset();

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								written += this.mediaStream.sendPlaySeek(outputStream, cursor.getSeekReqLocation(), offsetTC, node.getName(), cursor.getSeekTypes());
								pendingStop = true;
							}
							break;

							// Resume works like a seek, but the client gets an unpause
							// notification instead.
							case SEEKTYPE_UNPAUSE:
							{
								seekTC = cursor.getSeekResLocation();
								seeklatchStreamPosition = cursor.getSeekVideoStreamPos();

								if (seekTC < 0)
									seekTC = 0;

								if ((seekTC + cursor.getStartTCOffset()) < 0)
								{
									seekTC = -cursor.getStartTCOffset();
								}

								long offsetTC = seekTC + cursor.getStartTCOffset();

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								written += this.mediaStream.sendUnpauseNotify(outputStream, offsetTC, node.getName(), cursor.getSeekTypes());
								pendingStop = true;
							}
							break;
						}

						// do logging
						List<Integer> seekTypes = cursor.getSeekTypes();
						// Play actions and log events fire only for fresh starts, when the seek
						// types are empty or include the fresh-start type, and not for a bare seek
						// or unpause.
						if (seekTypes.size() == 0 || seekTypes.contains(new Integer(0)))
						{
							mediaStream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
							mediaStream.setSendPlayStopLogEvent(true);

							WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 84-37), new Long(seekTC));

							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.regionMatches("", 1310/234), "", 200, node.getName());
							clearLogNode();
						}

						// catch killed client before looking at buffer
						if (client.isConnected() == false)
							break playBlock;

						// Pacing values go back to the defaults at each start; a buffer time of 0
						// or less uses 1000/1000/500 ms instead.
						fillMs = defaultFillMs;
						minMs = defaultMinMs;
						dropMs = defaultDropMs;

						if (getBufferTime() <= 0)
						{
							fillMs = 1000;
							minMs = 1000;
							dropMs = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.regionMatches("", 924/208));
						}

						// set up more writeStates after seek position is established
						cursor.setLastAudioWasZero(false);
						// All per-stream timecodes are set to the seek point, and seek, keyframe
						// and codec state is cleared, before any packet of this start is written.
						cursor.resetPacketCounts();

						cursor.setNode(node);
						cursor.setLastAudioTC(seekTC);
						cursor.setLastVideoTC(seekTC);
						cursor.setLastBroadcastTC(seekTC);
						cursor.setLastVideoFastTC(seekTC);
						cursor.setLastTC(seekTC);
						cursor.setStartTC(seekTC);

						cursor.setFirstStream(false);
						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();
						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC(-1);
						cursor.setLastSendBufferTime(0);
						cursor.setSendSeqCount(0);

						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						cursor.setLastAudioCodecConfig(null);
						cursor.setLastVideoCodecConfig(null);

						ended = false;

						// The start tracker is made here and its id marks where acknowledgments
						// for this start begin.
						curTracker = obtainTracker(curTracker, true);
						lastTrackerSeq = curTracker.id;

						reader.startPlayback();

						// An empty audio packet carries the absolute timeline position, seekTC
						// plus offset, floored at 0; for example 4000 plus 10000 gives 14000. It
						// is skipped for fast play or when the client does not take audio.
						if (cursor.isSendAbsAudioTC())
						{
							if (doFastPlay == false && this.mediaStream.isReceiveAudio())
							{
								int chunkSize = cursor.getWriteControl().getChunkSize();
								this.ensureBuffer(chunkSize);
								header[0] = 8;
								header[1] = 0 ;	// Audio packets are blank since this is an audio absolute timecode packet
								header[2] = (int) (seekTC & 0xffffffffL);
								header[2] += cursor.getStartTCOffset();
								if (header[2] < 0)
									header[2] = 0;

								written+=StreamUtils.directOutput((byte[])null, header, true, mediaStream.getSrc(), outputStream, audioObj, chunkBuffer, chunkSize);
								writeResults.incAudioPackets();
							}
							cursor.setLastAudioTC(seekTC);
							cursor.setSendAbsAudioTC(false);
						}

						// Metadata is resent at each start, at the same timeline position.
						if (doFastPlay == false)
						{
							long offsetTC = seekTC + cursor.getStartTCOffset();
							if (offsetTC < 0) offsetTC = 0;
							written += sendMetadata(outputStream, writeStats, dataObj, offsetTC);
						}

						// The buffer time is capped by the client's maximum when that maximum is
						// above 0; for example a request of 10000 with a cap of 5000 uses 5000.
						int bufferTime;
						synchronized(bufferLock)
						{
							bufferTime = getBufferTime();
							int clientBufferMax = client.getMaximumSetBufferTime();

							if (clientBufferMax>0 && bufferTime > clientBufferMax)
								bufferTime = clientBufferMax;

							cursor.setLastSendBufferTime(bufferTime);
						}

						// The buffer fill sends all video and audio.
						if (cursor.isFillBuffer())
						{
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);
							if (this.mediaStream.isPlaying() && zeroPlay == false)
							{
								// process to next gop or fillbuffer time
								int writeBufferTime = 0;
								// The fill target is seekTC plus the larger of buffer time and
								// fillMs, cut to one ms before the end timecode and to maxLeadMs;
								// for example seekTC 4000, buffer 5000 and an end of 7000 give
								// 6999.
								writeBufferTime = bufferTime;
								writeBufferTime = Math.max(writeBufferTime, fillMs);
								long maxTC = seekTC + writeBufferTime;
								if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
								{
									maxTC = cursor.getEndTC();
									if (maxTC>0)
										maxTC--;
								}
								// we still have to break eventually
								if (maxTC > seekTC + maxLeadMs)
									maxTC = seekTC + maxLeadMs;
								writeControl.setMaxTC(maxTC);
							}
							else
							{
								// extend to next gop
								writeControl.setMaxTC(0);
								// With max timecode 0, audio is skipped and the reader writes only
								// up to the next keyframe group.
								writeControl.setSkipAudio(true);
							}

							// jump back into packet processing for next video frames
							if (seekType == SEEKTYPE_SEEK && this.mediaStream.isPlaying())
							{
								// A seek during playback sends only the keyframe group now and
								// postpones the fill to later chunks; the client is marked idle
								// straight away.
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								cursor.setDelayedFillBuffer(true);
								((Client)this.mediaStream.getClient()).setImmediateIdle(true);
							}

						}
						justFilledBuffer = cursor.isFillBuffer();
					}
				}

				// prep to send buffer.
				boolean burstSent = false;

				// After a start, the real start time and timecode are recorded; later chunks pace
				// themselves against these.
				if (justFilledBuffer)
				{
					cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());
					videoFilter = writeControl.getVideoFilter();
					logLagMs = 0;
					logSendSeqCount = cursor.getSendSeqCount();

					long maxTC = writeControl.getMaxTC();

					IMediaReaderStreamPosition streamPosition = reader.getStreamPosition();

					// write a generated keyframe at the seek position
					boolean buffAdded = false;
					// When a video position was latched, the reader jumps there, writes a
					// generated keyframe stamped with the start timecode, then returns to its
					// saved position and fill target. After that it waits for a real keyframe
					// unless the seek target is 4.
					if (seeklatchStreamPosition == null ? false : seeklatchStreamPosition.isValid())
					{
						if (burstSent == false)
						{
							sendBurstStart(outputStream, mediaStream);
							burstSent = true;
						}

						reader.setStreamPosition(seeklatchStreamPosition);
						writeControl.setMaxTC(0);

						cursor.setForceVideoTC(cursor.getStartTC());
						cursor.setSeekStartStreamPos(streamPosition);
						written+=reader.writeGeneratedKeyFrame(mediaStream, outputStream, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, writeStats, fastPlaySettings, doReset);
						writeControl.setSkipAudio(false);
						cursor.setSeekStartStreamPos(null);

						reader.setStreamPosition(streamPosition);
						writeControl.setMaxTC(maxTC);
						cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
						buffAdded = true;
					}

					// If a keyframe was written and there is no fill target (paused, zero-length
					// or a deferred fill), nothing more is read; zero-length items get an empty
					// video packet. Otherwise packets are written up to the fill target.
					if (buffAdded && maxTC <= 0)
					{
						if (zeroPlay)
						{
							if (burstSent == false)
							{
								sendBurstStart(outputStream, mediaStream);
								burstSent = true;
							}

							written += reader.sendZeroLengthPacket(9, 0, false, mediaStream, outputStream, videoObj, cursor, writeControl, writeResults, writeStats, false);
						}
					}
					else
					{
						if (burstSent == false)
						{
							sendBurstStart(outputStream, mediaStream);
							burstSent = true;
						}

						written+=reader.writePackets(mediaStream, outputStream, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, writeStats, fastPlaySettings, doReset);
						writeControl.setSkipAudio(false);
					}

					// A deferred fill does not count as a sent chunk, so adaptive filtering waits
					// longer.
					if (cursor.isDelayedFillBuffer() == false)
						cursor.incSendSeqCount();
				}

				// Finishing the start is done under the lock; after this block startPlaying and
				// fillBuffer are false.
				if (cursor.isStartPlaying())
				{
					synchronized(this.mediaStream)
					{
						if (cursor.isBreakLoop())
							break playBlock;

						if (running == false)
							break playBlock;

						// close out the buffer fill when paused or zero length
						if (justFilledBuffer && writeResults.getAudioPackets() == 1 && (this.mediaStream.isPlaying() == false || zeroPlay))
						{
							// When paused or zero-length and only the one audio packet went out,
							// the start is closed with a blank audio packet at relative time 0, an
							// empty video packet if video was sent, and the paused control bytes.
							int chunkSize = cursor.getWriteControl().getChunkSize();
							this.ensureBuffer(chunkSize);

							if (doFastPlay == false && this.mediaStream.isReceiveAudio())
							{
								header[0] = 8;
								header[1] = 0 ;	// Audio packets are blank since this is an audio absolute timecode packet
								header[2] = 0;
								written+=StreamUtils.directOutput((byte[])null, header, false, mediaStream.getSrc(), outputStream, audioObj, chunkBuffer, chunkSize);
							}

							if (writeResults.getVideoPackets() > 0)
							{
								if (this.mediaStream.isReceiveVideo())
									written += reader.sendZeroLengthPacket(9, 0, false, mediaStream, outputStream, videoObj, cursor, writeControl, writeResults, writeStats, false);
							}

							if (this.mediaStream.isPlaying() == false)
								written += mediaStream.sendControlBytes(MediaStream.SEND_CONTROL1, outputStream);
						}

						cursor.setFillBuffer(false);
						cursor.setStartPlaying(false);

						// A zero-length item ends right after its frame: it logs and sends the
						// owed stop, resets the cursor and sets ended.
						if (zeroPlay)
						{
							final boolean doPlayStop = pendingStop;
							pendingStop = false;

							long baseTC = cursor.getLastTC();
							long offsetTC = baseTC + cursor.getStartTCOffset();

							if (mediaStream.isSendPlayStopLogEvent())
							{
								setLogNode(cursorNode);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.subSequence(45+98, ""), "", 200, cursorNode.getName());
								clearLogNode();

								mediaStream.setSendPlayStopLogEvent(false);
								mediaStream.notifyActionStop();
							}

							if (doPlayStop)
							{
								written +=this.mediaStream.sendPlayStatus(outputStream, offsetTC, 2, 0, 0);
								written+=this.mediaStream.sendPlayStop(outputStream, offsetTC, cursorNode.getName());
							}
							cursor.reset();
							ended = true;

						}
						else if (writeResults.isHitEnd())
						{
							// nextstream will be generated inside startplaying
							written += finishNode(outputStream, cursorNode);
						}

					}
				}

				// process packets for remaining duration
				if (justFilledBuffer)
				{
					// A start that began a burst ends it in the same call; chunk calls below close
					// their own.
					if (burstSent)
						sendBurstEnd(outputStream, mediaStream);
				}
				else
				{
					// Steady playback: one paced chunk per call while the item has not ended.
					if (ended == false)
					{
						// lastTCAdj and nextTC bound this chunk; endRequested marks that the chunk
						// was cut at the item's end.
						long lastTCAdj = 0;
						long nextTC = 0;
						boolean endRequested = false;
						long waitMs = 0;

						synchronized(this.mediaStream)
						{
							if (cursor.isBreakLoop())
								break playBlock;

							if (running == false)
								break playBlock;

							// While paused, no chunk is written.
							if (this.mediaStream.isPlaying() == false)
								break playBlock;

							int requestBufferTime = 0;
							int lastFillBufferMs = 0;

							// The buffer time now in effect is recorded. A larger value than last
							// time, or a deferred fill, resets the send sequence count, so
							// adaptation waits minSeqCount chunks again.
							synchronized(bufferLock)
							{
								requestBufferTime = getBufferTime();
								int clientBufferMax = client.getMaximumSetBufferTime();

								if (clientBufferMax>0 && requestBufferTime > clientBufferMax)
									requestBufferTime = clientBufferMax;

								lastFillBufferMs = cursor.getLastSendBufferTime();
								cursor.setLastSendBufferTime(requestBufferTime);
							}

							// Chunks are timed from the wall clock taken here.
							long nowTime = System.currentTimeMillis();
							int lastBufferMs = Math.max(fillMs, requestBufferTime);

							if (cursor.isDelayedFillBuffer() || requestBufferTime > lastFillBufferMs)
							{
								cursor.setSendSeqCount(0);
							}

							// account for time initial gop has taken to process and adjust seek startTC
							long playTime = nowTime - cursor.getRealStartTime();
							// waitMs is wall time since start, minus media time written, plus the
							// buffer target; for example 10000 ms elapsed, 9000 written and a 3000
							// buffer give 4000, with lagMs 1000.
							long chunkTime = cursor.getLastTCAdj() - cursor.getStartTC();
							waitMs = playTime - chunkTime + lastBufferMs;

							long lowerWater = 0;
							int topFilter = 7;
							boolean doAudioFilter = false;
							boolean throttleCheck = false;
							int scanMax = 0;

							// lagMs is how far wall time is ahead of the media written, not
							// counting the buffer target.
							long lagMs = waitMs - lastBufferMs;

							// do check and filter for adaptive bitrate
							ClientResponseTracker clientTracker = writeListener.getLastTracker();
							// Adaptive check: compares what has been written with how much of the
							// client's last acknowledged tracker was sent.
							if (clientTracker != null)
							{
								// capture last track
								PlaylistTracker tmpTrack = (PlaylistTracker)clientTracker.getInfo(trackName);
								if (tmpTrack != null)
								{
									// The walk takes the largest buffer time seen, counts
									// unacknowledged starts and cuts the list at the first
									// acknowledged tracker, so only trackers not yet acknowledged
									// stay linked.
									PlaylistTracker bestTrack = null;
									scanMax = trackHead.bufferTime;
									int aCount = 0;
									PlaylistTracker walker = trackHead.next;
									// If the acknowledged tracker is older than the latest start,
									// the start tracker found in the list is used in its place.
									boolean seqStale = (tmpTrack.id < lastTrackerSeq);
									while (walker != null)
									{
										if (walker.bufferTime > scanMax)
											scanMax = walker.bufferTime;

										// stop when we get to old tracks
										if (walker.id < tmpTrack.id)
										{
											// dump tracker
											walker.next = null;
											// The list is cut here, so entries older than the
											// acknowledged tracker are dropped from memory.
											break;
										}

										if (seqStale && walker.id == lastTrackerSeq)
											bestTrack = walker;

										if (walker.isStart)
											aCount++;

										walker = walker.next;
									}

									// The fallback is taken only when the walk reached the latest
									// start tracker.
									if (bestTrack != null)
										tmpTrack = bestTrack;

									// Client position is interpolated inside the acknowledged
									// tracker by the fraction of bytes sent; for example TC 10000
									// to 12000 with 500 of 1000 bytes sent gives 11000.
									if (tmpTrack.id >= lastTrackerSeq)
									{
										// get the position
										long tmpsent = clientTracker.getSent();
										// lowerWater is the newest written timecode minus that
										// position, minus the largest buffer time and minMs; for
										// example 20000 − 11000 − 3000 − 2000 = 4000.
										long tmpsize = clientTracker.getSize();
										long tmpTC = tmpTrack.firstTC;
										long timeWindow = tmpTrack.lastTC - tmpTrack.firstTC;
										long tmpTimeTC = tmpTC + (timeWindow*tmpsent)/tmpsize;

										// check against tc written - head has the most recent tc written
										lowerWater = trackHead.lastTC - tmpTimeTC;

										// add in abr buffers
										lowerWater -= scanMax;

										// subtract the minimum buffer
										lowerWater -= minMs;

										// too many streams
										if (aCount >= 2 || lowerWater > Math.max(maxWaterMs, highWaterMs))
											throttleCheck = true;

										// Filters are chosen only after more than one chunk. With
										// the defaults, lowerWater 4000 drops video to filter 0
										// and turns on audio filtering; 1500 gives filter 3.
										if (cursor.getSendSeqCount() > 1)
										{
											if (lowerWater > maxWaterMs)
												doAudioFilter = true;

											if (lowerWater > highWaterMs)
												topFilter = 0;
											else if (lowerWater > midWaterMs)
												topFilter = 1;
											else if (lowerWater > lowWaterMs)
												topFilter = 3;
										}
									}
								}
							}

							// Filter changes are logged with the stream key and the current water
							// level.
							if (lastVideoFilter != topFilter)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(JSON.regionMatches("", 9- -25) + trackName + JSON.regionMatches("", 37- -5) + lastVideoFilter + "" + topFilter + JSON.regionMatches("", 6-27) +lowerWater + Base64.subSequence(50- -35, "") + scanMax);
							}

							// apply the filter changes now
							if (doFastPlay || disableAdapt || cursor.getSendSeqCount() < minSeqCount)
							{
								// Fast play, disabled adaptation or too few chunks keep full video
								// and audio.
								topFilter = 7;
								doAudioFilter = false;
							}

							// A video frame-rate limit of -2 caps the filter at 3; -3 caps it at 1
							// and waits for a keyframe.
							int videoFPS = this.mediaStream.getReceiveVideoFPS();
							if (videoFPS < -1)
							{
								if (videoFPS == -2 && topFilter == 7)
									topFilter = 3;
								else if (videoFPS == -3 && (topFilter == 7 || topFilter == 3))
								{
									topFilter = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}

							writeControl.setVideoFilter(topFilter);
							writeControl.setAudioFilter(doAudioFilter);

							lastVideoFilter = topFilter;
							videoFilter = writeControl.getVideoFilter();
							logLagMs = lagMs;
							logSendSeqCount = cursor.getSendSeqCount();
							logWaitMs = waitMs;

							if (cursor.isBreakLoop())
								break playBlock;

							if (running == false)
								break playBlock;

							// Without throttling each chunk covers minMs. With it, a call more
							// than dropMs behind writes nothing, small waits rise to minMs, too
							// many starts or too high a water level reset the real start time and
							// skip the call, and waits are capped at maxLeadMs.
							if (throttled == false)
							{
								waitMs = minMs;
							}
							else
							{
								if (waitMs < -dropMs)
									break playBlock;

								if (waitMs < minMs)
									waitMs = minMs;

								if (throttleCheck)
								{
									long timePassed = nowTime - chunkTime + lastBufferMs;
									cursor.setRealStartTime(timePassed);
									break playBlock;
								}

								if (waitMs > maxLeadMs)
									waitMs = maxLeadMs;
							}
						}

						// account for actual time spent writing buffers
						lastTCAdj = cursor.getLastTCAdj();
						// The chunk ends waitMs past the last adjusted timecode, cut to one ms
						// before the item's end, which then counts as reaching it.
						nextTC = lastTCAdj + waitMs;

						if (cursor.getEndTC() >= 0)
						{
							if (nextTC > cursor.getEndTC())
							{
								endRequested = true;
								nextTC = cursor.getEndTC();
								if (nextTC>0)
									nextTC--;
							}
						}

						// The reader writes only packets up to this timecode during this call.
						writeControl.setMaxTC(nextTC);
						if (burstSent == false)
						{
							sendBurstStart(outputStream, mediaStream);
							burstSent = true;
						}

						// Each chunk is written inside its own burst start and end pair when
						// bursts are active.
						long tmpWritten = reader.writePackets(mediaStream, outputStream, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, writeStats, fastPlaySettings, doReset);
						sendBurstEnd(outputStream, mediaStream);

						written += tmpWritten;
						cursor.incSendSeqCount();

						if (writeControl.getVideoFilter() != 7)
							cursor.setWaitForKeyFrame(true);

						if (cursor.isDelayedFillBuffer())
							cursor.setDelayedFillBuffer(false);

						synchronized(this.mediaStream)
						{
							if (cursor.isBreakLoop())
								break playBlock;

							if (running == false)
								break playBlock;

							if (endRequested)
								writeResults.setHitEnd(true);

							// At the item end, an unknown stop timecode is taken from the last
							// timecode written, unless the chunk had no max timecode; the item is
							// then finished so the next call starts the next one.
							if (writeResults.isHitEnd())
							{
								if (writeControl.getMaxTC() != 0)
								{
									if (cursorNode.isStopTCValid() == false)
										cursorNode.setStopTC(cursor.getLastTC());
								}

								// nextstream will be generated inside startplaying
								written += finishNode(outputStream, cursorNode);
							}
						}
					}
				}
			}
		}

		// Matches the enterReader call at the top of the method.
		synchronized(this.mediaStream)
		{
			cursor.leaveReader();
		}

		// The debug summary is logged only for calls that wrote bytes.
		if (written > 0 && logger != null)
		{
			String text = "" + Base64.subSequence(60-  -24, "") + videoFilter;
			text += JSON.regionMatches("", 23*55) + logWaitMs;
			text += JSON.regionMatches("", 27*31) + logLagMs + "" + lowWaterMs + "" + midWaterMs + "" + highWaterMs + "" + maxWaterMs + "";
			text += JSON.regionMatches("", 41*57) + logSendSeqCount + "" + this.minSeqCount + "";
			logger.debug(Base64.subSequence(17+39, "") + written + JSON.regionMatches("", 727/213) + cursor.getLastTC() + Base64.subSequence(45*63, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(text);

		}

		// add tracker
		if (writeResults != null && written > 0)
		{
			// A call that wrote bytes adds its tracker at the head of the list and gives it to the
			// client's pending tracker under this stream's key, for later matching in the adaptive
			// check and in countActive.
			curTracker = obtainTracker(curTracker, false);

			curTracker.written = written;
			curTracker.firstTC = writeResults.getFirstTC();
			curTracker.lastTC = writeResults.getLastTC();
			curTracker.bufferTime = cursor.getLastSendBufferTime();

			// The newest tracker becomes the head, so the list stays ordered newest first.
			curTracker.next = trackHead;
			trackHead = curTracker;

			// write it in
			writeListener.getPendingTracker().putInfo(trackName, curTracker);

		}

		return written;
	}

	/**
	 * Works out where a seek lands and stores the results in the cursor for the next play() call,
	 * all under the media stream's monitor. The item is picked from the offset, the reader is
	 * positioned, and the end timecode and timeline offset are set.
	 */
	private final void seekTo(long offsetMs, int seekType)
	{
		if (playlist == null) return;
		if (playlist.size() <= 0) return;

		PlaylistNode node = playlist.get(nodeIndex);

		if (node != null)
		{
			synchronized(mediaStream)
			{
				// check for max instances
				if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
				{
					// Seeks and unpauses are refused and logged as a warning when more
					// unacknowledged starts than maxConcurrent are outstanding.
					if (maxConcurrent > 0)
					{
						int countActive = countActive(mediaStream);
						if (countActive > maxConcurrent)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(89-54, "") + countActive + "" + maxConcurrent + "", mediaStream, Base64.subSequence(-44-21, ""), "", 500, node.getName());
							return;
						}
					}
				}

				// With one item the offset is used as is; with several it is turned into an offset
				// inside the item that contains it.
				long trueOffsetMs = offsetMs;

				// check offset if more than 1 playlist item
				int totalNodes = playlist.size();
				if (totalNodes > 1)
				{
					long total = 0;

					long nodeDuration = 0;
					int newNodeIndex = -1;
					// Durations are summed until the offset fits; for example with 10000, 8000 and
					// 6000 ms items, offset 15000 gives item 1 at 5000. Offsets past the end land
					// in the last item.
					for (int i = 0; i < totalNodes; i++)
					{
						nodeDuration = nodeDuration(playlist.get(i));

						if (offsetMs<=total+nodeDuration || i==(totalNodes-1))
						{
							// offset relative to the selected node
							trueOffsetMs=offsetMs-total;

							newNodeIndex=i;
							break;
						}
						else
							total+=nodeDuration;
					}

					// Changing item closes the old reader so a new one is made for the chosen
					// item.
					if (nodeIndex != newNodeIndex)
					{
						if (reader != null)
							reader.close();
						reader = null;
						nodeIndex = newNodeIndex;
						node = playlist.get(nodeIndex);
					}
				}

				if (reader == null)
					reader = createReader(node);
				if (reader != null)
				{
					// A failed open is only logged; nothing further is stored for this seek.
					if (reader.isOpen() == false)
					{
						String path = mediaStream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(path, node.getName());
							cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.regionMatches("", 23*13) + path + "" + node.getName() + Base64.subSequence(181/53, "") + e.toString());
						}
					}

					if (reader.isOpen())
					{
						// The seeking flag is set and play is interrupted before the reader is
						// moved, so play() stops at its next check.
						cursor.setSeeking(true);
						cursor.setInterruptPlay();

						if (node.isStartTCValid() == false)
							nodeDuration(node);

						// The requested position is the in-item offset plus the item's start
						// timecode, which nodeDuration fills in when not yet known.
						long seekReqLocation = trueOffsetMs + node.getStartTC();
						long seekResLocation = seekReqLocation;
						IMediaReaderStreamPosition seeklatchStreamPosition = null;

						PlaylistSeekResult seekResult = null;
						long t1 = System.currentTimeMillis();
						// The seek normally uses the video target; an unpause with seek target 1
						// seeks with target 1.
						int seekTarget = cursor.getSeekVideoTarget();	// keyframe target
						if (cursor.getSeekTarget() == 1)
						{
							if (seekType == SEEKTYPE_UNPAUSE)
							{
								seekTarget = 1;
							}
						}

						// A failed seek rewinds to 0. Target 1 prefers and latches the video
						// keyframe position; targets 3 and 4 use the overall result and latch the
						// video position.
						seekResult = reader.seek(seekReqLocation, seekTarget);
						long t2 = System.currentTimeMillis();
						if (seekResult == null)
						{
							seekResLocation = 0;
							reader.rewind();
						}
						else
						{
							switch (cursor.getSeekTarget())
							{
								case 1:
									seeklatchStreamPosition = null;
									if (seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid())
									{
										seekResLocation = seekResult.getResultVideoTimecode();
										reader.setStreamPosition(seekResult.getVideoStreamPos());
										seeklatchStreamPosition = seekResult.getVideoStreamPos();
									}
									else
									{
										seekResLocation = seekResult.getResultTimecode();
										reader.setStreamPosition(seekResult.getStreamPos());
									}
								break;

								case 3:
									seekResLocation = seekResult.getResultTimecode();
									seeklatchStreamPosition = seekResult.getVideoStreamPos();
									reader.setStreamPosition(seekResult.getStreamPos());
								break;

								case 4:
									seekResLocation = seekResult.getResultTimecode();
									seeklatchStreamPosition = seekResult.getVideoStreamPos();
									reader.setStreamPosition(seekResult.getStreamPos());
								break;
							}
						}

						// The seek type is both set and added to the list, so play() can tell a
						// fresh start, a seek and an unpause apart when it logs.
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);

						cursor.setSeekReqLocation(seekReqLocation);
						cursor.setSeekResLocation(seekResLocation);
						cursor.setSeekVideoStreamPos(seeklatchStreamPosition);
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);

						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);

						// The end timecode is worked out once per item through a seek with target
						// 4 and cached in the item's stop timecode; an item with no positive
						// length has no end.
						long endTC = -1;
						if (node.getPlayLen() > 0)
						{
							if (node.getStopTC() == -1)
							{
								long start = 0;
								if (node.getPlayStart() > 0)
									start = Math.round(node.getPlayStart());
								long stopTC = start + Math.round(node.getPlayLen());
								PlaylistSeekResult stopSeekResult = reader.seek(stopTC, 4);
								if (stopSeekResult != null)
									stopTC = stopSeekResult.getResultTimecode();
								endTC = stopTC;
								node.setStopTC(stopTC);
							}
							else
							{
								endTC = node.getStopTC();
							}
						}
						cursor.setEndTC(endTC);

						// set node offset
						long nodeOffset = getNodeOffset(playlist, nodeIndex);
						// Timeline offset for the chosen item; play() adds it to every timecode it
						// sends.
						cursor.setStartTCOffset(nodeOffset);

						cursor.setSeeking(false);

						// The resulting position is stored in the global log values before the
						// seek or unpause event is logged.
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-58-57, ""), new Long(seekResLocation));

						// A resume marks that a stop log event is owed, because the pause ended
						// the earlier play.
						if (seekType == SEEKTYPE_UNPAUSE)
						{
							mediaStream.setSendPlayStopLogEvent(true);

							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.regionMatches("", 13-42), "", 200, node.getName());
							clearLogNode();
						}
						else
						{
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.regionMatches("", 1431/206), "", 200, node.getName());
							clearLogNode();
						}

					}
				}
			}
		}
	}

	public void seek(long offset)
	{
		seekTo(offset, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	/**
	 * pause -1 toggles, 1 pauses and any other value resumes. Pausing sends a notification and
	 * logs it; resuming seeks back to the timecode as an unpause.
	 */
	public void pause(int pause, long timecode)
	{
		synchronized(mediaStream)
		{
			boolean isPause = false;

			if (pause == -1)
			{
				isPause = mediaStream.isPlaying();
			}
			else
				isPause = pause == 1;

			mediaStream.setIsPlaying(!isPause);

			if (isPause)
			{
				// send pause notification
				PlaylistNode playlistItem = playlist.get(nodeIndex);
				// If the current item is missing, the stream's own name is used in the
				// notification and the log.
				mediaStream.sendPauseNotify(timecode, (playlistItem == null ? mediaStream.getName() : playlistItem.getName()));

				if (playlistItem != null)
				{
					setLogNode(playlistItem);
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.subSequence(475/128, ""), "", 200, (playlistItem == null ? mediaStream.getName() : playlistItem.getName()));

				if (playlistItem != null)
				{
					clearLogNode();
				}
			}
			else
			{
				seekTo(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Returns true when the playlist has at least one item.
	 */
	public boolean play()
	{
		return playlist.size()>0;
	}

	public void setBufferTime(int bufferTime)
	{
		synchronized(bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	/**
	 * The value is read under bufferLock so it is consistent with setBufferTime.
	 */
	public int getBufferTime(boolean reset)
	{
		int bufferTime = 0;
		synchronized(bufferLock)
		{
			bufferTime = this.bufferTime;
		}

		return bufferTime;
	}

	/**
	 * Flags the cursor so a play() call in progress stops at its next check.
	 */
	public void interruptPlay()
	{
		synchronized(mediaStream)
		{
			cursor.setInterruptPlay();
		}
	}

	/**
	 * Requests a fresh start of the current item with a buffer fill, and takes the throttle
	 * setting from the stream's file player.
	 */
	public void startPlay()
	{
		synchronized(mediaStream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			MediaStreamFilePlay player = (MediaStreamFilePlay)mediaStream.getPlayer();
			this.throttled = player.isThrottled();
		}
	}

	public void switchPlay()
	{
	}

	/**
	 * Item length in seconds from the reader's duration in ms; for example 125500 gives 125.5. It
	 * returns 0.0 when no reader is found, the open fails, or play is interrupted or shut down.
	 */
	public double length()
	{
		double ret = 0.0;

		final PlaylistNode cursorNode = playlist.get(nodeIndex);
		if (cursorNode != null)
		{
			if (reader == null)
				reader = createReader(cursorNode);
			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					synchronized(mediaStream)
					{
						if (cursor.isBreakLoop())
						{
							return ret;
						}

						if (running == false)
						{
							return ret;
						}

						String path = mediaStream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(path, cursorNode.getName());
						} catch (Exception e)
						{
						}
					}
				}

				if (reader.isOpen())
				{
					String path = mediaStream.getStreams().getAppInstance().getStreamStoragePath();
					ret = reader.getDuration()/1000.0;
				}
			}
		}

		return ret;
	}

	/**
	 * Byte length of the current item from its reader, or 0 when no reader is found, it cannot be
	 * opened, or play is interrupted or shut down.
	 */
	public long size()
	{
		long ret = 0;

		final PlaylistNode cursorNode = playlist.get(nodeIndex);
		if (cursorNode != null)
		{
			if (reader == null)
				reader = createReader(cursorNode);
			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					synchronized(mediaStream)
					{
						if (cursor.isBreakLoop())
						{
							return ret;
						}

						if (running == false)
						{
							return ret;
						}

						String path = mediaStream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(path, cursorNode.getName());
						} catch (Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					String path = mediaStream.getStreams().getAppInstance().getStreamStoragePath();
					ret = reader.getLength();
				}
			}
		}
		return ret;
	}

	/**
	 * Fills the global log values for the item being logged from its open reader: path, extension,
	 * length, duration in seconds, name, a stream name taken from another global value when that
	 * is set, the last timecode if not already set, and the URI with the query string appended
	 * when there is one.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode cursorNode = getLogNode();
		if (cursorNode != null)
		{
			if (reader == null)
				reader = createReader(cursorNode);
			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					synchronized(mediaStream)
					{
						if (cursor.isBreakLoop())
						{
							return;
						}

						if (running == false)
						{
							return;
						}

						String path = mediaStream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(path, cursorNode.getName());
						} catch (Exception e)
						{
						}
					}
				}

				if (reader.isOpen())
				{
					String path = mediaStream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(25*59, ""), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 47*49), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 11*39), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 47- -10), new Double((double)reader.getDuration()/1000.0));
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(16+47, ""), cursorNode.getName());

					if (WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(603/134, "")) != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(20+31, ""), WMSLoggerFactory.getGlobalLogValue(""));
					}
					else
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 79-41), cursorNode.getName());
					}

					if (WMSLoggerFactory.isGlobalLogValueSet(JSON.regionMatches("", 49- -8)) == false)
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 53*45), new Long(cursor.getLastTC()));

					String uri = mediaStream.getClient().getUri() +"" + cursorNode.getName();
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(33*25, ""), uri);

					String queryStr = cursorNode.getQueryStr();
					// With an empty query string, the query values are removed so stale ones from
					// an earlier item are not logged.
					if (queryStr.length()>0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(94-17, ""), queryStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(32+124, ""), queryStr);
						uri += ""+queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 46+99));
						WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 418/129));
					}
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -6-40), uri);
				}
			}
		}
	}

	/**
	 * Reports the key-frame seek target set from the stream properties.
	 */
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * Closes any reader left open when the player is collected; exceptions during the close are
	 * ignored so collection continues.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{}
		super.finalize();
	}
}
