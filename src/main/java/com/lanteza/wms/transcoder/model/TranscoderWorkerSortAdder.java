/*
 * Takes packets released by the packet sorter for one destination and writes them to that
 * destination's publisher on a worker thread. addSorterPacket queues holders under the
 * session-data lock, which the data encoder also uses. run removes holders in FIFO order and
 * dispatches each by packet type to addAudio, addVideo or addData. Each of these rebuilds the
 * packet from its fragments under the destination lock. init must run before any packet is added.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Guarded by lock; run always removes index 0, so the remaining holders shift down each time.
	 */
	List<TranscoderPacketSorterHolder> packets = new ArrayList<TranscoderPacketSorterHolder>();

	String destinationName = null;
	
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = destination.getName();
		this.sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		// The session-data lock is shared with the data encoder of the same session.
		this.lock = sessionData.getLock();
	}

	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return (packets.size() > 0);
		}
	}	

	public void addSorterPacket(TranscoderPacketSorterHolder packet) 
	{
		// Only queues the holder; unlike the data encoder's add methods, it does not call
		// runIfNeeded itself.
		synchronized(lock)
		{
			packets.add(packet);
		}		
	}
	
	public boolean addVideo(TranscoderPacketSorterHolder packet)
	{
		boolean isProcessed = false;
		try
		{
			synchronized (sessionDestination.getLock()) 
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					// The publisher is first told how many fragments follow and the packet
					// timecode, then each fragment is appended in list order; a null publisher
					// writes nothing but still returns true.
					publisher.startVideoData(packet.fragmentList.size(), packet.packetTimecode);
					for(IPacketFragment fragment : packet.fragmentList.getFragmentsInternal())
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			isProcessed = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.subSequence(9 * 39, "")+this.destinationName+Base64.subSequence(109 - 101, "")+e.toString());
		}
		
		return isProcessed;
	}
    
	/**
	 * Follows the same start-then-append pattern as addVideo on the audio channel; a failure is
	 * logged and yields false.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder packet)
	{
		boolean isProcessed = false;
		try
		{
			synchronized (sessionDestination.getLock()) 
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(packet.fragmentList.size(), packet.packetTimecode);
					for(IPacketFragment fragment : packet.fragmentList.getFragmentsInternal())
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			isProcessed = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.regionMatches("", 11 * 17)+this.destinationName+JSON.regionMatches("", 59 - -24)+e.toString());
		}
		
		return isProcessed;
	}   
		
	public boolean addData(TranscoderPacketSorterHolder packet)
	{
		boolean isProcessed = false;
		try
		{
			synchronized (sessionDestination.getLock()) 
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					// The data variant of the same pattern; unlike addVideo and addAudio, a
					// failure also prints the stack trace.
					publisher.startDataData(packet.fragmentList.size(), packet.packetTimecode);
					for(IPacketFragment fragment : packet.fragmentList.getFragmentsInternal())
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			isProcessed = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.regionMatches("", 68 - 48)+this.destinationName+JSON.regionMatches("", 7 * 43)+e.toString());
			e.printStackTrace();
		}
		
		return isProcessed;
	}   
	
	public void run()
	{
		// There is no cycle cap or active check here: the loop runs until the list is empty, then
		// clears isRunning and exits.
		while(true)
        {		
    		TranscoderPacketSorterHolder packet = null;
    		// detect work to do
			synchronized (lock) 
			{
				boolean doneSorting = true;
				if (packets.size() > 0)
				{
					packet = packets.remove(0);
					doneSorting = false;
				}
				
				if (doneSorting)
				{
					isRunning = false;
					break;
				}
				
			}
			
			// The codes are the FLV tag types: 8 audio, 9 video and 18 script data. Any other type
			// is dropped, and the boolean results of the add methods are ignored.
			switch(packet.packetType)
			{
				case 8:
					addAudio(packet);
					break;
				case 9:
					addVideo(packet);
					break;
				case 18:
					addData(packet);
					break;
				default:
					break;
			}
        }
	}
}
