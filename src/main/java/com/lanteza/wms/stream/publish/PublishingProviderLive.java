/*
 * Republishes a live stream that the application instance already holds, passing it to a Publisher
 * one batch per play call. The constructor records the newest buffered packet. On its first useful
 * call, play picks a start point: the stream's last key frame, or optionally an earlier key frame
 * within a buffer window. Each later call sends the packets whose sequence numbers follow lastSeq.
 * sendPacket rebases every timecode on lastTimecode and adds timeOffset. Before the first media
 * data it sends metadata once, and each codec config once. The fields carry this position and
 * these one-shot flags from call to call.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider 
{
	/**
	 * Added to every rebased timecode in sendPacket, so output can continue from an earlier
	 * publisher position.
	 */
	private long timeOffset = 0;
	private String streamName = null;	
	private boolean initPending = true;
	/**
	 * Sequence number of the newest packet already handed on; play sends only packets after it.
	 */
	private long lastSeq = -1;
	/**
	 * Base subtracted from absolute timecodes in sendPacket; any packet older than this is
	 * dropped.
	 */
	private long lastTimecode = -1;
	private long realTimeStartTime = -1;
	/**
	 * While set, video packets are skipped until a key frame arrives; audio and data still pass.
	 */
	private boolean waitForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Zero means no limit; otherwise milliseconds of wall-clock time counted from the first play
	 * call.
	 */
	private long duration = 0;
	/**
	 * Value returned by play; once cleared, nothing in this class sets it back to true.
	 */
	private boolean playing = true;
	private long playStartTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of clamped video spacing to look back through when startOnPreviousKeyFrame is
	 * set.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Clamped span from the chosen earlier key frame to the newest video; play keeps that much of
	 * the newest video held back.
	 */
	private long keyFrameLeadTime = 0;
	private boolean stopIfStreamMissing = true;
	
	public PublishingProviderLive(Publisher p, long timeOffset, String streamName) 
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		
		// If the stream is absent or empty, lastSeq and lastTimecode stay -1.
		IMediaStream stream = p.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;
		
		List<AMFPacket> packets = stream.getPlayPackets();
		if (packets.size() == 0)
			return;
		
		AMFPacket lastPacket = packets.get(packets.size() - 1);
		lastSeq = lastPacket.getSeq();
		lastTimecode = lastPacket.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	/**
	 * Returns whether publishing should continue; the caller is expected to call it repeatedly.
	 */
	public boolean play(Publisher p)
	{
		MediaStreamMap streamMap = p.getAppInstance().getStreams();

		long curTime = System.currentTimeMillis();
		
		if (playStartTime<0)
			playStartTime = curTime;
		
		if (duration > 0 && (curTime-playStartTime) >= duration)
		{
			playing = false;
			return playing;
		}
		
		IMediaStream stream = streamMap.getStream(streamName);
		if (stream == null)
		{
			if (stopIfStreamMissing)
				playing = false;
			return playing;
		}
		
		List<AMFPacket> packets = stream.getPlayPackets();
		
		// nothing to send yet, return
		if (packets.size() == 0)
			return playing;

		if (realTimeStartTime < 0)
			realTimeStartTime = curTime;
		
		if (initPending)
		{
			AMFPacket lastPacket = packets.get(packets.size() - 1);
			AMFPacket lastFLVPacket = stream.getLastKeyFrame();
			
			// Walks back from the newest video packet to the newest key frame whose clamped
			// distance from the end is under startOnPreviousBufferTime; if none qualifies, the
			// default start is kept.
			if (startOnPreviousKeyFrame)
			{
				long lastTC = -1;
				long timeInBuffer = 0;
				for(int i=packets.size()-1;i>=0;i--)
				{
					AMFPacket tempPacket = packets.get(i);
					if (tempPacket == null || tempPacket.getType() != 9)
						continue;
					long tempTC = tempPacket.getAbsTimecode();
					if (lastTC >= 0)
					{
						long timeDiff = lastTC - tempTC;
						
						// Gaps are clamped so backward jumps add nothing and gaps over 1500 ms
						// count as 33 ms; e.g. 30 fps frames add 33 each, so 4100 ms is reached
						// after about 125 frames.
						if (timeDiff < 0)
							timeDiff = 0;
						if (timeDiff > 1500)
							timeDiff = 33;
						
						timeInBuffer += timeDiff;
						if (timeInBuffer >= this.startOnPreviousBufferTime)
							break;
					}
					lastTC = tempTC;
					
					if (FLVUtils.isVideoKeyFrame(tempPacket))
					{
						// keep processing to the end to compute the packet spacing
						lastPacket = tempPacket;
						lastFLVPacket = null;
						long keyFrameTC = tempPacket.getAbsTimecode();
						lastTC = keyFrameTC;
						long tempTimecode = lastTC;
						// Sums clamped gaps forward from the key frame to the newest video packet,
						// giving the lead time to preserve.
						for(int j=i+1;j<packets.size();j++)
						{
							tempPacket = packets.get(j);
							if (tempPacket == null || tempPacket.getType() != 9)
								continue;
							
							tempTC = tempPacket.getAbsTimecode();
							long timeDiff = tempTC - lastTC;
							if (timeDiff < 0)
								timeDiff = 0;
							if (timeDiff > 1500)
								timeDiff = 33;
								
							tempTimecode += timeDiff;
							lastTC = tempTC;
						}
						
						this.keyFrameLeadTime = tempTimecode - keyFrameTC;
						break;
					}
				}
			}			
			if (lastPacket != null)
			{
				// One below the start packet's sequence, so the send loop below includes the start
				// packet itself.
				lastSeq = lastPacket.getSeq()-1;
				// The start packet becomes timecode zero (plus timeOffset).
				lastTimecode = lastPacket.getAbsTimecode();
			}
			
			// Default start: an empty audio packet and then the last key frame, both forced to
			// timecode zero so decoding can begin at once.
			if (lastFLVPacket != null)
			{
				sendPacket(stream,p,null,lastTimecode);
				sendPacket(stream,p,lastFLVPacket,lastTimecode);
			}
			
			initPending = false;
		}
		
		AMFPacket lastPacket = packets.get(packets.size() - 1);
		if (lastPacket.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.regionMatches("", 70 + 55)+packets.size()+""+ lastPacket.getSeq()+""+lastSeq);
			
			// Assumes sequence numbers are contiguous in the list; e.g. 50 packets, newest seq
			// 1000, lastSeq 990 gives index 40, so the 10 new packets are sent.
			int startIndex = (int)(packets.size() - (lastPacket.getSeq() - lastSeq));
			
			// More new packets than the buffer holds means some were lost, so sending restarts
			// from the oldest and waits for a key frame.
			if (startIndex < 0)
			{
				waitForKeyFrame = true;
				startIndex = 0;
			}
			
			int lastIndex = packets.size();
			
			// hold back the newest video packets that fall within the key frame lead time
			if (keyFrameLeadTime > 0)
			{
				long lastTC = -1;
				long timeInBuffer = 0;
				for(int i=packets.size()-1;i>=0;i--)
				{
					AMFPacket tempPacket = packets.get(i);
					if (tempPacket == null || tempPacket.getType() != 9)
						continue;
					long tempTC = tempPacket.getAbsTimecode();
					if (lastTC >= 0)
					{
						long timeDiff = lastTC - tempTC;
						if (timeDiff < 0)
							timeDiff = 0;
						if (timeDiff > 1500)
							timeDiff = 33;
						
						timeInBuffer += timeDiff;
						if (timeInBuffer >= (this.keyFrameLeadTime-1))
							break;
						lastIndex = i+1;
					}
					lastTC = tempTC;
				}
			}
			
			for(int i=startIndex;i<lastIndex;i++)
			{
				AMFPacket nextPacket = packets.get(i);

				if (waitForKeyFrame && nextPacket.getType() == 9)
				{
					// scan video packets until you hit a video key frame.
					if (!FLVUtils.isVideoKeyFrame(nextPacket))
						continue;
					
					waitForKeyFrame = false;
				}
				
				sendPacket(stream,p,nextPacket,-1);
				lastSeq = nextPacket.getSeq();
			}
		}
		
		return playing;
	}

	/**
	 * absTimecode, when not negative, overrides the packet's own timecode; amfPacket may be null
	 * only in that case.
	 */
	private final void sendPacket(IMediaStream stream, Publisher p, AMFPacket amfPacket, long absTimecode)
	{
        long processTimeMs = 0;
		
        long timecode = (absTimecode < 0 ? amfPacket.getAbsTimecode() : absTimecode) - lastTimecode;
        
        if (timecode < 0)
        	return;
        
        timecode = timecode + timeOffset;
        
        // Runs on the first call that survives the negative-timecode check, whatever its packet
        // type; the flag is cleared even if the provider throws, so metadata is never retried.
        if (this.metadataPending)
        {
 			if (this.sendOnMetadata)
 			{
				try
				{
					IMediaStreamMetaDataProvider mdp = stream.getMetaDataProvider();
					if (mdp != null)
					{
						List<AMFPacket> mdList = new ArrayList<AMFPacket>();
						mdp.onStreamStart(mdList,absTimecode);
						for(AMFPacket mdPacket : mdList)
						{
							if (mdPacket == null || mdPacket.getSize()<=0)
									continue;
							byte[] mdData = mdPacket.getData();
							
							if (mdData == null)
								continue;

							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.regionMatches("", 39 * 45)+timecode);
							
							p.addDataData(mdData, mdData.length, timecode);
						}
						
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(JSON.regionMatches("", 432 / 142)+e.toString());
					e.printStackTrace();
				}
 			}
			metadataPending = false;
        }
        
		// if packet not set, send a null audio to keep stream active.
		if (amfPacket == null)
		{
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence(-4 - 22, "")+timecode+JSON.regionMatches("", 1342 / 198));
			p.addAudioData(new byte[0], 0, timecode);
		}
		else
		{
			// send the next packet
			switch(amfPacket.getType())
			{
				case 8:
					{
						if (this.debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence(8 - -20, "")+timecode+""+amfPacket.getSeq());
						// The audio codec config active at this packet's time goes out once, ahead
						// of the first audio.
						if (audioConfigPending)
						{
							AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
							if (audioConfigPacket != null)
								p.addAudioData(audioConfigPacket.getData(), audioConfigPacket.getSize(), timecode);
							audioConfigPending = false;
						}
						
						p.addAudioData(amfPacket.getData(), amfPacket.getSize(), timecode);
					}
					break;
				case 9:
					{
						if (this.debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence(54 - 19, "")+(FLVUtils.isVideoKeyFrame(amfPacket)?"":"")+""+timecode+""+amfPacket.getSeq());
						// The video codec config goes out once, ahead of the first video, in the
						// same way.
						if (videoConfigPending)
						{
							AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
							if (videoConfigPacket != null)
								p.addVideoData(videoConfigPacket.getData(), videoConfigPacket.getSize(), timecode);
							videoConfigPending = false;
						}
						
						p.addVideoData(amfPacket.getData(), amfPacket.getSize(), timecode);
					}
					break;
				// Types 15 and 18 are AMF3 and AMF0 data messages; any type other than 8, 9, 15 or
				// 18 is dropped silently.
				case 15:
				case 18:
					{
						if (this.debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.regionMatches("", 61 * 15)+timecode+""+amfPacket.getSeq());
						p.addDataData(amfPacket.getData(), amfPacket.getSize(), timecode);
					}
					break;
			}
		}
	}

	/**
	 * Seeking is not supported on a live source.
	 */
	public boolean seek(long offset)
	{
		return false;
	}

	public boolean seek(long offset, int seekMode)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	/**
	 * Read only while the start point is being chosen, so it must be set before the first play
	 * call that finds packets.
	 */
	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
	
	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	/**
	 * When false, a missing stream leaves playing unchanged, so the publisher keeps polling until
	 * the stream appears.
	 */
	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}

}
