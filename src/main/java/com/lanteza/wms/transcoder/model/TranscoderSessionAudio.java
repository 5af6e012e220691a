/*
 * Keeps the audio pipeline's counters and queue behind one lock. Every method except getLock
 * synchronises on that lock, and the lock is reentrant, so isDecoderWorkWaiting can call
 * getDecoderNextFrame. The buffer ring is two ever-growing counters: decoderSentFrames is the next
 * number to hand out, decoderCurrentFrame the oldest still held, and their difference is the
 * number of buffers in use. Release passes move decoderCurrentFrame forward over numbers that have
 * no remaining encoder count. Callers can hold getLock across several calls to make a sequence
 * atomic.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The audio state of a transcoder session, shared by the audio decoder and encoders under getLock().
 *
 * Source packets queue for the decoder, which decodes into one of decoderTotalFrames sample buffers; the
 * encoders take their samples from there. Buffers are numbered as they are handed out (number modulo the
 * buffer count is the index); a buffer is free again once every encoder it was given to is done with it
 * (addEncoderFrameCounter, markEncoderFrameDone).
 */
public class TranscoderSessionAudio
{
	/**
	 * Returned by getLock so callers can group several calls under one hold.
	 */
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	/**
	 * Kept at 1 or more by setDecoderTotalFrames, so the ring always has at least one slot.
	 */
	private int decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	/**
	 * Stays at or below decoderSentFrames: every method that moves it forward checks against or
	 * copies that value.
	 */
	private long decoderCurrentFrame = 0;
	/**
	 * Key is a buffer number, value the count of encoders still using it. A number with no entry
	 * counts as finished.
	 */
	private TreeMap<Long, Integer> encoderFrameCounters = new TreeMap<Long, Integer>();

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private int decoderFilter = TranscoderSession.BEHINDFILTER_AUDIO_ALL;

	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	private Map<String, TranscoderSessionAudioEncode> encodes = new HashMap<String, TranscoderSessionAudioEncode>();

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			// Returns null on an empty queue instead of letting removeFirst throw.
			return packets.isEmpty() ? null : packets.removeFirst();
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.isEmpty() ? null : packets.getFirst();
		}
	}

	public int getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		synchronized(lock)
		{
			// Clamped, so 0 or -3 both become 1.
			this.decoderTotalFrames = Math.max(1, decoderTotalFrames);
		}
	}

	// frees the buffers, oldest first, that no encoder still works on
	private final void releaseDecoderFrames()
	{
		// Stops at the first number still held, even if later ones are done. With sent 5, current
		// 2 and counters {3}, current moves to 3 and stops, and buffer 4 stays counted as in use
		// until 3 is done.
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(new Long(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	/**
	 * The number of the buffer to decode the next frame into, -1 while all are in use.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Runs a release pass first, so even this query can free buffers and move
			// decoderCurrentFrame forward.
			releaseDecoderFrames();
			// With 3 buffers, sent 7 and current 4, three are in use and the result is -1. Once
			// current reaches 5 it returns 7, which is buffer index 7 % 3 = 1.
			if ((decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames)
				return decoderSentFrames;
			return -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			// Call this after filling the buffer that getDecoderNextFrame returned; until then
			// that method keeps handing out the same number.
			decoderSentFrames++;
		}
	}

	/**
	 * Frees the oldest buffer in use.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			if (decoderCurrentFrame < decoderSentFrames)
			{
				// Drops whatever encoder count is left for that buffer, so it is freed even if
				// encoders were still counted on it.
				encoderFrameCounters.remove(new Long(decoderCurrentFrame));
				decoderCurrentFrame++;
			}
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Needs both a queued packet and a free buffer. The inner call may also advance
			// decoderCurrentFrame.
			return !packets.isEmpty() && getDecoderNextFrame() >= 0;
		}
	}

	public void addEncoderFrameCounter(long decoderFrame, int count)
	{
		synchronized(lock)
		{
			// A count of 0 or less stores nothing, so the next release pass treats the buffer as
			// finished.
			if (count > 0)
				encoderFrameCounters.put(new Long(decoderFrame), new Integer(count));
		}
	}

	public void markEncoderFrameDone(long decoderFrame)
	{
		synchronized(lock)
		{
			Long key = new Long(decoderFrame);
			Integer count = encoderFrameCounters.get(key);
			if (count != null)
			{
				// The last encoder removes the entry rather than storing 0, because the release
				// loop tests only whether the key is present.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
			}
			// Runs even when the number had no counter, so a call for an unknown buffer still
			// frees any finished buffers at the front.
			releaseDecoderFrames();
		}
	}

	/**
	 * Frees every buffer: used when only pass-through encoders take the audio, so nothing is decoded.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			encoderFrameCounters.clear();
			// Empties the ring without touching decoderSentFrames, so numbering carries on from
			// where it was.
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	/**
	 * The channels and sample rate the decoder puts out.
	 */
	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode();
			// A name that is already present is replaced, and the previous encode is no longer
			// reachable through this map.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			// Null for a name that was never added.
			return encodes.get(name);
		}
	}
}
