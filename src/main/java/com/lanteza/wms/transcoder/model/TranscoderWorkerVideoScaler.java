/*
 * Moves decoded video frames from the decoder's native buffer to the encoder's native buffer,
 * applying overlays, destination rectangles, padding and frame grabs on the way. It then hands the
 * frame to each encoder worker that is not pass-through. Pending decoded frames and encoder slot
 * state live in TranscoderSessionVideo, guarded by the lock this worker takes from it.
 * addDecodedFrame and markEncoderFrameDone change that state and call runIfNeeded. Each cycle
 * takes a frame only when an encoder slot is free, does the native work outside the lock, then
 * re-locks to advance the decoder and encoder counters.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{	
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
    {
		super.init(liveStreamTranscoder);

		this.sessionVideo = transcodingSession.getSessionVideo();
		// Every read or write of sessionVideo state in this class happens under this lock.
		this.lock = sessionVideo.getLock();
		
		this.sourceVideo = sourceVideo;
		
		this.videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
    }
	
	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}
	
	/**
	 * Freeing an encoder slot can let a waiting decoded frame proceed, which is why the worker
	 * rechecks for work right after.
	 */
	public void markEncoderFrameDone(long encodeNextFrame)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(encodeNextFrame);
			runIfNeeded();
		}
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return sessionVideo.isScalerWorkWaiting();
		}
	}

	public void run()
	{
    	int decodeFrameCount = 0;
    	while(true)
        {
        	try
        	{
	    		TranscoderDecodedFrame decodedFrame = null;
	    		long encoderNextFrame = -1;
	    		
    			// detect work to do
    			synchronized (lock) 
    			{
    				boolean doneScaling = true;
    				if (active)
    				{
    					// Caps one run at maxCycleCount + 1 frames, the same counting as in the
    					// data encoder.
    					if (decodeFrameCount <= maxCycleCount)
    					{
	    					encoderNextFrame = sessionVideo.getEncoderNextFrame();
	    					// A negative value means no encoder slot is free, so the decoded frame
	    					// stays queued in sessionVideo and the run ends.
	    					if (encoderNextFrame >= 0)
	    					{
	    						decodedFrame = sessionVideo.popScalerDecodedFrame();
	    						if (decodedFrame != null)
	    						{
	    							decodeFrameCount++;
	    							doneScaling = false;
	    						}
	    					}
    					}
    				}
    				
    				if (doneScaling)
    				{
    					isRunning = false;
    			    	runIfNeeded();
    					break;
    				}    				
    			}
    			
    			
    			// frameCount comes from the base worker and is passed with the same value to the
    			// before and after notifications, then incremented once per frame.
    			sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);

    			// add pending overlays and clear
    			if (sourceVideo.isOverlayAvailable())
    			{
     				Map<Integer, TranscoderVideoOverlayFrame> pendingOverlaysCopy = sourceVideo.getAndClearPendingOverlays();
    				// Source overlays go to the decoder buffer, which every destination shares. A
    				// null entry clears that index, a transparent overlay is also sent as null,
    				// and a disabled overlay or one with an invalid image is skipped, leaving that
    				// index unchanged.
    				for(int overlayIdx : pendingOverlaysCopy.keySet())
    				{
    					TranscoderVideoOverlayFrame overlayFrame = pendingOverlaysCopy.get(overlayIdx);
    					if (overlayFrame == null)
    					{
    						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIdx, null);
    						continue;
    					}
    					
        				if (!overlayFrame.isEnabled())
        					continue;
    					
    					overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
    					TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
    					if (!overlayVideoFrame.isValid())
    						continue;
    					
    					boolean isTransparent = overlayFrame.isTransparent();
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIdx, (isTransparent ? null : overlayVideoFrame));
    				}
    			}
    			
    			// update edge rects and clear flags, add pending overlays and clear
    			List<TranscoderStreamDestination> destinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
    			for(TranscoderStreamDestination destination : destinations)
    			{
    				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
    	        	long sizeIdx = destinationVideo.getFrameSizeIndex();
    	        	// A destination with a negative frame size index is skipped entirely,
    	        	// including its rectangle, padding and overlays.
    	        	if (sizeIdx < 0)
    	        		continue;
    	        	
    	        	// The flag is cleared as it is read, so the native rectangle is only pushed
    	        	// when it has changed; a null rectangle is passed as null.
    	        	if (destinationVideo.checkAndClearDidDstRectChange())
    	        	{
    	        		int[] dstRect = destinationVideo.getDstRect();
    					long[] dstRectLong = null;
    					if (dstRect != null)
    					{
    						// Only the first four ints are widened to long, so a non-null
    						// rectangle must hold at least four values; padding below is copied
    						// the same way.
    						dstRectLong = new long[4];
    						for(int i = 0; i < 4; i++)
    							dstRectLong[i] = dstRect[i];
    					}
    					nativeSession.videoEncoderBufferSetDestinationRect(this.nativeObj, sizeIdx, dstRectLong);

    	        	}

    	        	if (destinationVideo.checkAndClearDidPaddingChange())
    				{
    					int[] padding = destinationVideo.getPadding();
    					long[] paddingLong = null;
    					if (padding != null)
    					{
    						paddingLong = new long[4];
    						for(int i = 0; i < 4; i++)
    							paddingLong[i] = padding[i];
    					}
    					nativeSession.videoEncoderBufferSetPadding(this.nativeObj, sizeIdx, paddingLong);
    				}

    				// add pending overlays and clear
    				if (destinationVideo.isOverlayAvailable())
    				{
    	    			// Per-destination overlays follow the same null, disabled, invalid and
    	    			// transparent rules as the source overlays, but they target the encoder
    	    			// buffer at sizeIdx.
    	    			Map<Integer, TranscoderVideoOverlayFrame> pendingOverlaysCopy = destinationVideo.getAndClearPendingOverlays();
        				for(int overlayIdx : pendingOverlaysCopy.keySet())
        				{
        					TranscoderVideoOverlayFrame overlayFrame = pendingOverlaysCopy.get(overlayIdx);
        					if (overlayFrame == null)
        					{
        						nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, sizeIdx, overlayIdx, null);
        						continue;
        					}
        					
            				if (!overlayFrame.isEnabled())
            					continue;

            				overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
            				TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
            				if (!overlayVideoFrame.isValid())
            					continue;
      					
        					boolean isTransparent = overlayFrame.isTransparent();
        					nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, sizeIdx, overlayIdx, (isTransparent ? null : overlayVideoFrame));
        				}
    				}
    			}
    				
    			try
    			{
    				// The counters wrap onto the buffer sizes, for example decoderNextFrame 10
    				// with 4 decoder frames gives slot 2, and encoderNextFrame 7 with 3 encoder
    				// frames gives slot 1. A native failure is only logged, so the cycle still
    				// advances the counters and notifies the encoders.
    				nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
    				doNativeLogging();
    			}
    			catch(Exception e)
    			{
	    	    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(-6 - 42, "")+e.toString());
    			}
    			
    			// scan for frame grabs
    			if (sourceVideo.isFrameGrabAvailable())
				{
					// Grabs read the same decoder slot that was just transferred, at the width and
					// height each request asked for. A grab whose bytes come back null is dropped,
					// and the rest are handed to the virtual host's handler thread pool.
					List<TranscoderFrameGrabHolder> pendingFrameGrabs = sourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrabHolder : pendingFrameGrabs)
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(frameGrabHolder.width);
						videoFrame.setHeight(frameGrabHolder.height);

						nativeSession.videoDecoderBufferGetVideoFrame(this.nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), videoFrame);
						if (videoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(frameGrabHolder, videoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
						}
					}
				}
    			
    			sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);
    			frameCount++;

    			synchronized (lock) 
    			{
    				// Re-locks before changing the shared counters, so a concurrent
    				// addDecodedFrame or markEncoderFrameDone sees them change together.
    				videoDecoderWorker.incDecoderCurrentFrame();
    				// notify encoders that they have some work
    				sessionVideo.incEncoderSentFrames();
    				
    				int encoderFrameCount = 0; 
    				for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
    				{
    					// skip encoders if pass through
    					if (videoEncoderWorker.isPassThrough())
    						continue;
    					
    					encoderFrameCount++;
    					// Every encoder receives the same decodedFrame object, stamped with the
    					// same encoder slot.
    					decodedFrame.encoderNextFrame = encoderNextFrame;
    					videoEncoderWorker.addEncoderFrame(decodedFrame);
    				}
    				
    				// needed because encoders might be passthrough
    				if (encoderFrameCount > 0)
    					sessionVideo.addEncoderFrameCounter(encoderNextFrame, encoderFrameCount);
    		
    			}
    		}
        	catch(Exception e)
        	{
    	    	// The frame was already popped, so an exception here is logged and the loop moves
    	    	// on to the next cycle.
    	    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(694 / 153, "")+e.toString());
    	    	e.printStackTrace();
        	}
        }
	}

}
