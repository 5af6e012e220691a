/*
 * Keeps every piece of video pipeline state behind one lock so the decoder, scaler and encoder
 * threads see the same counters. All methods except getLock synchronise on it, and the lock is
 * reentrant, so the work-waiting checks can call the next-frame methods. Each ring is a pair of
 * ever-growing counters: the sent counter is the next number to hand out, the current counter the
 * oldest still held, and their difference is the number of buffers in use. The decoder ring is
 * freed only by explicit incDecoderCurrentFrame calls, while the encoder ring is freed by release
 * passes over numbers with no remaining count.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The video state of a transcoder session, shared by the video decoder, scaler and encoders under getLock().
 *
 * Source packets queue for the decoder. The decoder decodes into one of decoderTotalFrames buffers, the scaler
 * transfers each decoded frame into one of encoderTotalFrames encoder buffer sets (one buffer per frame size)
 * and the encoders encode from those. Buffers are numbered as they are handed out (frame number modulo the
 * buffer count is the buffer index): a decoder buffer is free again once the scaler has transferred it
 * (incDecoderCurrentFrame), an encoder buffer set once every encoder it was given to is done with it
 * (addEncoderFrameCounter, markEncoderFrameDone).
 */
public class TranscoderSessionVideo
{
	/**
	 * Returned by getLock so callers can hold it across several calls and make the sequence
	 * atomic.
	 */
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * FIFO of decoded frames waiting for the scaler, filled by addScalerDecodedFrame and drained
	 * by popScalerDecodedFrame.
	 */
	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	/**
	 * Kept at 1 or more by its setter; the encoder ring starts at 2 instead.
	 */
	private int decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	/**
	 * Moves forward only through incDecoderCurrentFrame or markEncoderAllFramesDone, never past
	 * decoderSentFrames.
	 */
	private long decoderCurrentFrame = 0;

	private int encoderTotalFrames = 2;
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;
	/**
	 * Key is an encoder buffer set number, value the count of encoders still using it. A number
	 * with no entry counts as finished.
	 */
	private TreeMap<Long, Integer> encoderFrameCounters = new TreeMap<Long, Integer>();

	private int encoderCount = 0;
	private int passThroughCount = 0;

	private int decoderFilter = TranscoderSession.BEHINDFILTER_VIDEO_ALL;
	/**
	 * Starts true, so decoding begins by waiting for a key frame. setDecoderFilter sets it again
	 * on most filter changes.
	 */
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = false;
	/**
	 * Makes isDecoderWorkWaiting report work even when the packet queue is empty.
	 */
	private boolean packetInProcess = false;

	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	/**
	 * Holds at most one holder per frame size object, because addEncoderFrameSize checks for an
	 * existing one by identity.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new HashMap<String, TranscoderSessionVideoEncode>();

	public Object getLock()
	{
		return lock;
	}

	// source packets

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
			// Null on an empty queue instead of the exception removeFirst would throw.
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

	// decoder buffers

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
			this.decoderTotalFrames = Math.max(1, decoderTotalFrames);
		}
	}

	/**
	 * The number of the decoder buffer to decode the next frame into, -1 while all are in use.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Unlike the encoder ring, this method has no release pass. With one buffer, once one
			// frame is sent it returns -1 until incDecoderCurrentFrame runs.
			if ((decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames)
				return decoderSentFrames;
			return -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// The guard keeps current from passing sent, so extra calls on an empty ring are
			// ignored.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// A full decoder ring blocks the decoder even when packets are queued.
			if (getDecoderNextFrame() < 0)
				return false;
			// A packet still in process counts as work even after the queue is empty.
			return packetInProcess || !packets.isEmpty();
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	/**
	 * Sets what the behind filter lets the decoder decode (all, key frames only, off). Decoding that resumes
	 * after frames were left out starts again at a key frame.
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			// Changing to OFF leaves the flag as it is, and so does setting the same value again.
			// Any other change, including OFF back to ALL, sets it.
			if (decoderFilter != this.decoderFilter && decoderFilter != TranscoderSession.BEHINDFILTER_VIDEO_OFF)
				waitForKeyFrame = true;
			this.decoderFilter = decoderFilter;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	// scaler

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			// Null when nothing is queued.
			return scalerDecodedFrames.isEmpty() ? null : scalerDecodedFrames.removeFirst();
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// The scaler needs both a queued frame and a free encoder buffer set. The check may
			// also advance encoderCurrentFrame.
			return !scalerDecodedFrames.isEmpty() && getEncoderNextFrame() >= 0;
		}
	}

	// encoder buffers

	public int getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		synchronized(lock)
		{
			// Clamped, so 0 or a negative value becomes 1.
			this.encoderTotalFrames = Math.max(1, encoderTotalFrames);
		}
	}

	// frees the encoder buffer sets, oldest first, that no encoder still works on
	private final void releaseEncoderFrames()
	{
		// Stops at the first set still held even if later ones are done, so sets are freed in
		// number order.
		while (encoderCurrentFrame < encoderSentFrames && !encoderFrameCounters.containsKey(new Long(encoderCurrentFrame)))
			encoderCurrentFrame++;
	}

	/**
	 * The number of the encoder buffer set to transfer the next decoded frame into, -1 while all are in use.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			releaseEncoderFrames();
			// With 2 sets, sent 5 and current 3, both sets are in use and the result is -1. After
			// markEncoderFrameDone(3), current moves to 4 and this returns 5, which is set index 5
			// % 2 = 1.
			if ((encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames)
				return encoderSentFrames;
			return -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			// Add the counter for this number before calling this, or hold getLock across both
			// calls. Once sent has passed the number, a release pass treats a number with no
			// counter as finished and frees it.
			encoderSentFrames++;
		}
	}

	/**
	 * Gives the encoder buffer set encoderFrame to count encoders.
	 */
	public void addEncoderFrameCounter(long encoderFrame, int count)
	{
		synchronized(lock)
		{
			// A count of 0 or less stores nothing, so the set is freed on the next release pass.
			if (count > 0)
				encoderFrameCounters.put(new Long(encoderFrame), new Integer(count));
		}
	}

	/**
	 * One encoder is done with the encoder buffer set encoderFrame.
	 */
	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			Long key = new Long(encoderFrame);
			Integer count = encoderFrameCounters.get(key);
			if (count != null)
			{
				// The last encoder removes the entry, because the release loop tests only whether
				// the key is present.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
			}
			// Runs even for an unknown number, freeing any finished sets at the front.
			releaseEncoderFrames();
		}
	}

	/**
	 * Frees every buffer: used when only pass-through encoders take the video, so nothing is decoded.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Empties both rings but leaves the packet and scaler queues as they are. The sent
			// counters stay, so numbering carries on.
			decoderCurrentFrame = decoderSentFrames;
			encoderFrameCounters.clear();
			encoderCurrentFrame = encoderSentFrames;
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

	// encoder frame sizes: one holder per encoder's frame size, its frameIndex the native buffer of that size

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// The check is by identity, so an equal but separate frame size object adds a second
			// holder.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				// Compared with ==, not equals.
				if (holder.getVideoFrameSize() == frameSize)
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// A copy of the list, so callers can iterate it without the lock; the holders
			// themselves are shared.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	// decoded stream

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	/**
	 * Stored as a plain Object with no type check.
	 */
	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	// encodes

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode();
			// Replaces any encode with the same name.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// A copy of the values taken under the lock; its order follows the HashMap and is not
			// fixed.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	// frame events: no listener registers through the server's own code, so there is nobody to tell

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
