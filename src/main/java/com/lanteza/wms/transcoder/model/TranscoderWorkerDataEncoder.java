/*
 * Queues pass-through data packets and metadata for one transcoder destination and delivers them
 * on a worker thread. The add methods append a frame holder to a pending list under the
 * session-data lock and call runIfNeeded. run then takes holders off the list in FIFO order. Each
 * plain data packet goes either to the session's packet sorter, tagged as type 18 for this
 * destination's sort-adder, or straight to the destination publisher, and each metadata frame is
 * applied to the session destination. init must be called before any add or run, because it
 * resolves the destination, the shared lock and the sorter sender.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	@SuppressWarnings("unused")
	private long lastTimecode = -1L;

	/**
	 * FIFO queue of work, guarded by lock; run removes from the head while the add methods append
	 * to the tail.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	
	/**
	 * Starts as true but init overwrites it from the destination data; it is only read back
	 * through isPassThrough.
	 */
	private boolean passThroughEnabled = true;
	
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	public TranscoderWorkerDataEncoder()
	{
	}
	
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
    {
    	super.init(liveStreamTranscoder);
		this.destinationName = destinationData.getDestination().getName();
		this.sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		// Uses the session-data lock instead of a private one, so the add methods, isWorkWaiting
		// and run all serialize on the same monitor that the sort-adder worker for this session
		// uses.
		this.lock = sessionData.getLock();

		passThroughEnabled = destinationData.isPassThrough();
		
		this.destinationData = destinationData;
    }
		
	/**
	 * The holder keeps the timecode and set-data-frame flag, which run later passes unchanged to
	 * sendPassThroughOnMetadataPacket.
	 */
	public void addPassThroughOnMetadataPacket(AMFPacket amfPacket, long absTimecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(amfPacket, absTimecode, isSetDataFrame));
			runIfNeeded();
		}
	}

	/**
	 * Builds the holder with the same one-argument constructor as addPassThroughPacket, so run
	 * treats a metadata update exactly like a plain data packet.
	 */
	public void addPassThroughOnMetadataUpdate(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		// onMetadata packets are dropped here; only the two metadata add methods queue them.
		if (FLVUtils.isOnMetadataPacket(amfPacket))
			return;
		
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// While inactive this reports no work even if frames are queued, so they wait until
			// the worker is active again.
			if (!active)
				return false;
			return (pendingFrames.size() > 0);
		}
	}

	public String getName() {
		return destinationName;
	}

	public void setName(String destinationName) {
		this.destinationName = destinationName;
	}

	/**
	 * Returns true only when updateOnMetadata does not throw; a failure is logged with the
	 * destination name and swallowed.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket amfPacket, long absTimecode, boolean isSetDataFrame)
	{
		boolean isProcessed = false;
		try
		{
			sessionDestination.updateOnMetadata(amfPacket, absTimecode, isSetDataFrame);
			isProcessed = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 7 * 33)+this.destinationName+Base64.subSequence(61 * 53, "")+e.toString());
			e.printStackTrace();
		}
		
		return isProcessed;
	}
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean isProcessed = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			// With a sorter, the packet is copied as a single fragment into a holder of type 18
			// with its absolute timecode, and the holder carries sorterSender, the destination's
			// sort-adder, whose addData handles that type.
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(sorterSender, 18, amfPacket.getAbsTimecode());
				psh.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				packetSorter.addDataPacket(destinationName, psh);
			}
			else
			{
				// Without a sorter the packet is written directly under the destination lock; a
				// null publisher drops it but the method still returns true.
				synchronized (sessionDestination.getLock()) 
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addDataData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
				}
			}
			isProcessed = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 1 + 118)+this.destinationName+JSON.regionMatches("", 59 * 61)+e.toString());
			e.printStackTrace();
		}
		
		return isProcessed;
	}
	
	public void run()
	{
    	int encodeFrameCount = 0;
    	while(true)
        {
        	try
        	{
	    		TranscoderEncodeFrameHolder encodeFrame = null;
	    		
    			// detect work to do
    			synchronized (lock) 
    			{
    				boolean doneEncoding = true;
    				if (active)
    				{
    					// Because the test is <= and the count starts at 0, one run handles up to
    					// maxCycleCount + 1 frames; for example, with maxCycleCount 2 it handles
    					// frames at counts 0, 1 and 2, then stops.
    					if (encodeFrameCount <= maxCycleCount)
    					{
	    					if (pendingFrames.size() > 0)
	    					{
	    						encodeFrame = pendingFrames.remove(0);
	    						encodeFrameCount++;
	    						doneEncoding = false;
	    					}
    					}
    				}
    				
    				if (doneEncoding)
    				{
    					// isRunning is cleared and runIfNeeded called while still holding the
    					// lock, so no add method can run between the two steps.
    					isRunning = false;
    			    	runIfNeeded();
    					break;
    				}
    			}
    			
    			// Sending happens outside the lock, so producers are not blocked while publisher
    			// or sorter work runs.
    			if (encodeFrame.packet != null)
    				sendPassThroughPacket(encodeFrame.packet);
    			if (encodeFrame.onMetadataPacket != null)
    				sendPassThroughOnMetadataPacket(encodeFrame.onMetadataPacket, encodeFrame.timecode, encodeFrame.isSetDataFrame);
    			
    			// Called after every frame, whether or not the frame carried metadata.
    			sessionDestination.sendOnMetadataUpdate();
    		}
        	catch(Exception e)
        	{
    	    	// The frame was already removed from the queue, so a failing frame is logged and
    	    	// not retried, and the loop goes on to the next one.
    	    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", 39 * 33)+e.toString());
    	    	e.printStackTrace();
        	}
        }
	}

	public boolean isPassThrough() 
	{
		return passThroughEnabled;
	}

}
