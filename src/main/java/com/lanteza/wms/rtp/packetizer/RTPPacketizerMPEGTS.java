/*
 * Converts FLV-style audio and video packets into 188-byte MPEG transport stream packets and sends
 * them in blocks over a transport track, with an RTP header in front of each block when
 * isRTPWrapped is set. handleAMFPacket reads stream properties once, writes a PAT and PMT pair at
 * a wall-clock interval, and then handles the packet by type. Audio frames are queued in
 * waitingAAC until a group count is reached and then packed into one PES packet. Each H.264 frame
 * is rebuilt as start-code-prefixed NAL units and packed into one or more PES packets. Every
 * packet is written into the shared block at pptr after allocateTsPacket reserves it, and
 * extractStreamInfo sets the codec fields that the PMT and the PCR choice read.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{    
	public final static int PATINTERVAL = 1000;									// time (ms) between pat/pmt	
	public final static int PCRINTERVAL = 36;

	public final static int TS_PACKETLEN = 188;									// packet length
	public final static int TS_RTPHEADER = 12;									// rtp header length
	public final static int TS_SYNCBYTE = 0x47;									// sync byte value used at the beginning of each ts packet
	
	public final static int TS_PACKETPERBLOCK = 7;								// 7 packets per block
	public final static int TS_AUDIOGROUPCOUNT = 3;								// group together at least 3 raw frames

	
	/**
	 * Looked up by name from the RTP stream on each call until found; every transport packet,
	 * audio, video, PAT and PMT alike, is sent through this track rather than the caller's track.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock milliseconds of the last PAT/PMT pair; -1 forces a pair on the first call.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	
	/**
	 * Block being filled: optional 12-byte RTP header plus room for mpegtsPacketsPerBlock packets.
	 * pcount is the number of packets reserved so far and pptr is the byte offset of the newest
	 * one.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;
	
	/**
	 * PIDs and PES stream ids; the defaults can be replaced from stream properties on the first
	 * call.
	 */
	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte)0xe0;
	protected int videoCodec = -1;
	
	protected int audioPID = 0x101;
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte)0xc0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;

	/**
	 * Continuity counters; -1 makes the first packet carry 1, and only the low four bits are
	 * written, so the value wraps every 16 packets.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Given to both the PAT and the PMT and advanced once per pair.
	 */
	protected long patCCounter = 0;
	
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	/**
	 * Last media timecodes in milliseconds; computePcrTimecode derives the PCR from them and from
	 * the last PCR it returned.
	 */
	protected long lastAudioTimecode = -1; 
	protected long lastVideoTimecode = -1; 
	protected long lastPCRTimecode = -1; 
	/**
	 * Set the discontinuity indicator on the first audio and first video packet only; cleared
	 * after each is written.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;	
	/**
	 * Queue of audio fragments (an ADTS header and raw payload per AAC frame) waiting to be packed
	 * as one PES.
	 */
	protected WaitingAAC waitingAAC = new WaitingAAC();
	
	protected boolean inited = false;
	/**
	 * PCR is held this many milliseconds behind the media timecodes.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When set, every PES length field is written as 0 and video frames are never split across PES
	 * packets.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	/**
	 * Running AAC position in samples and the sample rate it was counted at, used when
	 * moreAccurateTimecodes is on.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	/**
	 * Stream types written into the PMT; -1 means derive them from the codec ids.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	protected int nalUnitLen = 4;

	/**
	 * Accumulates audio frames between PES packets; firstTimestamp becomes the PTS of the whole
	 * group.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		/**
		 * Resets firstTimecode, which the handlers test to decide when to record a new first
		 * timestamp, so firstTimestamp is overwritten with it on the next frame.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}		
	}
		
    public RTPPacketizerMPEGTS() 
    {
    	// 33 is the static RTP payload type for MPEG-2 transport streams.
    	sdpTypeId = 33;
	}
    
    // the rtp header, if any, precedes the first ts packet of a block
    private final void allocateTsPacket(OutputStream os,RTPTrack rtpTrack,long timecode)
    {
    	// When there is no block or it already holds mpegtsPacketsPerBlock packets, the full block
    	// is sent and a new zeroed one started. Example with RTP and 7 packets: block is 12 +
    	// 7*188 = 1328 bytes, the first packet starts at 12 and the next at 200. The caller must
    	// then fill all 188 bytes at pptr.
    	if(block == null || pcount >= mpegtsPacketsPerBlock)
		{
    		if(block != null)
    			sendBlock(os, rtpTrack, false, timecode, false);
    		 
    		block = new byte[(this.isRTPWrapped ? TS_RTPHEADER : 0) + mpegtsPacketsPerBlock*TS_PACKETLEN];
    		
			pcount = 1;
			pptr = (this.isRTPWrapped ? TS_RTPHEADER : 0);
		}
		else
		{
			pcount++;
			pptr = pptr + TS_PACKETLEN;
		}
    }
    
    private final void flushBlock(OutputStream os,RTPTrack rtpTrack,boolean blockOnly,long timecode,boolean isAudio)
    {
    	// Sends only the packets reserved so far, then drops the block so the next allocation
    	// starts a new one.
    	if(block != null)
    		sendBlock(os, rtpTrack, blockOnly, timecode, isAudio);
    	block = null;
    }
    
    private final void sendBlock(OutputStream os,RTPTrack rtpTrack,boolean blockOnly,long timecode,boolean isAudio)
    {
    	if(block != null)
    	{
			// Sized from pcount, so a partly filled block is sent without its unused tail.
			int blocksize = (this.isRTPWrapped ? TS_RTPHEADER : 0) + pcount*TS_PACKETLEN;
			
			if(this.isRTPWrapped)
			{
				long ssrc = rtpTrack.getSSRC();
				// The header goes into the reserved leading bytes; sequence advances once per
				// block, not once per transport packet.
				fillHeader(block, isAudio, sequence, timecode, ssrc, this.sdpTypeId);
				sequence++;
			}
			
			rtpTrack.sendRTPMessage(os, block, 0, blocksize);
    	}
    }

    /**
     * Writes one PAT packet and one PMT packet through allocateTsPacket, so they go into the
     * current block ahead of the media packets of this call.
     */
    private final int writePatAndPmt(OutputStream os,IMediaStream stream,RTPTrack rtpTrack,long timecode)
    {
    	int size = 0;

    	// pat
		
		allocateTsPacket(os, transportTrack,timecode);
		size+=TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		
		size+=TS_PACKETLEN;

		// Stream types come from the codec ids set by extractStreamInfo unless a configured value
		// of 0 or more overrides them; these locals hide the fields of the same name.
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec,audioObjectType);
		
		if(this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		
		if(this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;
		
		// pmt
		allocateTsPacket(os, transportTrack,timecode);
		size+=TS_PACKETLEN;	
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);
		
		
		size+=TS_PACKETLEN;

		// Advanced after both tables are written, so the PAT and PMT of one pair share a counter
		// value.
		patCCounter++;
		return size;
    }

    private final long computePcrTimecode()
    {
    	long pcrTimecode = -1;
		// Takes the lower of the two last timecodes, or the only one present. It is raised to the
		// last returned PCR if lower, set to 0 if still negative, and reduced by pcrBufferTime
		// once it reaches that value. Example: audio 2000, video 1980, buffer 750: 1980 - 750 =
		// 1230 ms. The result is in milliseconds; callers multiply by 90.
		if(lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode,lastVideoTimecode);
		else if(lastAudioTimecode >= 0)
			pcrTimecode = lastAudioTimecode;
		else if(lastVideoTimecode >= 0)
			pcrTimecode = lastVideoTimecode;
		
    	if(lastPCRTimecode != -1 && pcrTimecode < lastPCRTimecode)
    		pcrTimecode = lastPCRTimecode;
    	
    	if(pcrTimecode < 0)
    		pcrTimecode = 0;
    	
    	if(pcrTimecode >= pcrBufferTime )
    		pcrTimecode = pcrTimecode - pcrBufferTime;
    	
    	
		lastPCRTimecode = pcrTimecode;
		
		return pcrTimecode;
    }
    

    
    /**
     * Returns the number of transport bytes counted for this packet. Data only leaves when a block
     * fills or, with mpegtsFlushEveryPacket, at the end of the call.
     */
    public int handleAMFPacket(OutputStream os,IMediaStream stream,RTPTrack rtpTrack, AMFPacket amfPacket,long ltimecode)
    {
    	int size = 0;
    	
    	long timecode = ltimecode;      	 	// ms time code
    	// Milliseconds to 90 kHz ticks: 1000 ms becomes 90000.
    	long timestamp = timecode * 90L; 		// 90kHz clock
    	// Timecode handed to any block sent from here; updated to the packet being written.
    	long statsTimestamp = timestamp;
    	
		// Reads each tuning value from the stream properties once, keeping the current value as
		// default when a property is absent.
		if(!inited)
		{
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();
			if(stream != null)
			{
				WMSProperties streamProps = stream.getProperties();
				if(streamProps != null)
				{
					pcrBufferTime = streamProps.getPropertyInt(JSON.regionMatches("", 17 * 55), pcrBufferTime);
					pcrBufferTime = streamProps.getPropertyInt(JSON.regionMatches("", 13 * 25), pcrBufferTime);
					
					mpegtsPacketsPerBlock = streamProps.getPropertyInt(JSON.regionMatches("", 89 - 48), mpegtsPacketsPerBlock);
					
					mpegtsAudioGroupCount = streamProps.getPropertyInt(Base64.subSequence(35 - 45, ""), mpegtsAudioGroupCount);
					
					mpegtsFlushEveryPacket = streamProps.getPropertyBoolean(JSON.regionMatches("", 34 - 8), mpegtsFlushEveryPacket);
					debugAACTimecodes = streamProps.getPropertyBoolean(Base64.subSequence(-58 - 3, ""), debugAACTimecodes);

					mpegtsAlwaysSendZeroPacketLen = streamProps.getPropertyBoolean(Base64.subSequence(97 - 17, ""), mpegtsAlwaysSendZeroPacketLen);
										
					moreAccurateTimecodes = streamProps.getPropertyBoolean(JSON.regionMatches("", 987 / 184), moreAccurateTimecodes);
					
					videoPID = streamProps.getPropertyInt(Base64.subSequence(-12 - -6, ""), videoPID);
					// The configured int is masked to its low byte to form the PES stream id.
					videoStreamID = (byte)(streamProps.getPropertyInt(JSON.regionMatches("", 1005 / 201), videoStreamID) & 0xff);
					videoStreamType = streamProps.getPropertyInt(JSON.regionMatches("", -18 - 61), videoStreamType);
					
					audioPID = streamProps.getPropertyInt(JSON.regionMatches("", 83 + 21), audioPID);
					audioStreamID = (byte)(streamProps.getPropertyInt(Base64.subSequence(9 + 73, ""), audioStreamID) & 0xff);
					audioStreamType = streamProps.getPropertyInt(JSON.regionMatches("", -26 - -12), audioStreamType);
					patInterval = streamProps.getPropertyInt(JSON.regionMatches("", 660 / 130), patInterval);

					if(mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.subSequence(661 / 172, "")+mpegtsFlushEveryPacket);
				}				
			}
			
			// Set even when no stream or properties were found, so the properties are never read
			// again.
			inited = true;
		}
    	
		
		// pat/pmt every patInterval ms
		long currentTime = System.currentTimeMillis();
		// Uses the system clock, not media time, and writes the tables before this packet's data;
		// with the default 1000 a pair follows once more than a second has passed.
		if(lastPAT == -1 || (currentTime - lastPAT) > patInterval)
		{
			lastPAT = currentTime;
			size += writePatAndPmt(os, stream, rtpTrack, timestamp);
		}

		// send audio
		
		int type = amfPacket.getType();
		
		if(transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(Base64.subSequence(8 + 62, ""));

		// Packets shorter than two bytes, or any packet while no transport track is found, produce
		// no media packets.
		if(transportTrack != null && amfPacket.getSize() >= 2)
		{
			// b0 is the FLV tag header byte holding the codec id; b1 is the packet type byte that
			// follows it.
			int b0 = amfPacket.getFirstByte();
			int b1 = amfPacket.getSecondByte();
			
		
			if (type == 8) 	// audio
			{
				byte[] data = amfPacket.getData();
				int psize = amfPacket.getSize();
				int audioCodecId = FLVUtils.getAudioCodec(b0);
				boolean frameAdded = false;
	
				// For codec id 10, b1 0 carries the codec config, decoded from offset 2 into
				// aacFrame; other b1 values except 1 are ignored.
				if(audioCodecId == 10 && b1 != 1)
				{
					if(b1 == 0)
						aacFrame = AACUtils.decodeAACCodecConfig(data,2);
				}
				else if(audioCodecId == 10 && aacFrame == null)
				{
					// no aac codec config yet
				}
				else if (audioCodecId == 10)
				{
					
					// Derives the audio timestamp from a running sample count instead of the
					// millisecond timecode, which keeps rounding error from building up.
					if (moreAccurateTimecodes)
					{
						// On the first frame or a sample-rate change the count restarts from the
						// millisecond timecode: 1000 ms at 44100 Hz gives 44100.
						if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round((double) (timecode * lastAACSampleRate) / 1000.0);
						}
						else
						{
							// Adds one frame of samples: 44100 + 1024 = 45124, which is
							// round(45124000 / 44100) = 1023 ms. If the incoming timecode is 1023
							// the difference is 0 and the timestamp becomes round(45124 * 90000 /
							// 44100) = 90090 instead of 1023 * 90 = 92070.
							long aacTimecode = lastAACTimecode + aacFrame.getSampleCount();
	
							long compTimecode = Math.round((double) (aacTimecode * 1000) / lastAACSampleRate);
							int timeDiff = (int) Math.abs(compTimecode - ltimecode);
							if (debugAACTimecodes)
								System.out.println(Base64.subSequence(63 - -51, "") + timeDiff + Base64.subSequence(63 + 71, "") + compTimecode + "" + ltimecode + "" + lastAACSampleRate);
	
							if (timeDiff <= 1)
							{
								timestamp = Math.round((double) (aacTimecode * 90000L) / lastAACSampleRate);
								lastAACTimecode = aacTimecode;
							}
							else
							{
								// More than 1 ms apart: the count is resynced from the incoming
								// timecode and the millisecond-based timestamp is kept.
								lastAACTimecode = Math.round((double) (ltimecode * lastAACSampleRate) / 1000.0);
								if (debugAACTimecodes)
									System.out.println(Base64.subSequence(63 * 47, "") + timeDiff + Base64.subSequence(57 + 110, "") + lastAACTimecode);
							}
	
						}
					}
					// get raw aac payload data and add adts header
		
					
					aacFrame.setSize((psize-2) + 7);
		
					byte[] tmpBuf = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, tmpBuf, 0);
					waitingAAC.fragments.add(new PacketFragment(tmpBuf, 0, tmpBuf.length));
					waitingAAC.byteCount += tmpBuf.length;
		
					// Payload from offset 2 follows its own ADTS header in the queue.
					waitingAAC.fragments.add(new PacketFragment(data, 2, psize - 2));
					waitingAAC.byteCount += (psize - 2);
		
					waitingAAC.frameCount++;
					// Only the first frame of a group sets the timestamp that becomes the PTS of
					// the PES.
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = timestamp;
					}
		
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = timestamp;
					frameAdded = true;
				}
				else if(audioCodecId == 2)
				{
					// payload follows the one byte flv audio header
					waitingAAC.fragments.add(new PacketFragment(data,1,psize-1));
					waitingAAC.byteCount += (psize-1);
		
					waitingAAC.frameCount++;
					if(waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = timestamp;
					}
					
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = timestamp;
					frameAdded = true;
				}
			
				// Once the group count is reached (3 by default) all queued frames go out in one
				// PES; three 305-byte AAC frames give 915 payload bytes.
				if(frameAdded && waitingAAC.frameCount >= mpegtsAudioGroupCount)
				{
					// The group's first timecode feeds computePcrTimecode.
					lastAudioTimecode = waitingAAC.firstTimecode;
					
					int sendByteCount = waitingAAC.byteCount;
					long sendTimestamp = waitingAAC.firstTimestamp;
					
					int PESHeaderDataLength = 0;		
						
						
					long sendPTS = sendTimestamp;
					long sendDTS = sendTimestamp;
					
					// Audio carries only a PTS, so the PES header is 9 + 5 = 14 bytes.
					boolean useDTS = false;
						
					PacketFragment fragData = waitingAAC.fragments.remove(0);
					int fragOffset = 0;
					int fragLen = fragData.getLen();
					int fragLoc = fragData.getOffset();
					byte[] fragBuf = fragData.getBuffer();
						
					boolean firstPak = true;
					int sent = 0;
					boolean doPCR = false;
		
					long pcrTimecode = sendTimestamp;
					// Audio carries the PCR only while no video codec is known; otherwise the
					// video packets carry it.
					if(videoCodec == -1)
					{
						pcrTimecode = computePcrTimecode();
						doPCR = true;
					}
							        		
					// Each pass builds one transport packet: 4-byte header, optional adaptation
					// field, PES header on the first packet, then payload.
					do {
						int ptr = 0;
	        			
						statsTimestamp = sendTimestamp;
						allocateTsPacket(os, transportTrack,statsTimestamp);
						size += TS_PACKETLEN;
		        			        			        		
						block[pptr+ptr] = TS_SYNCBYTE; // sync byte
						ptr+=1;
		        			
						block[pptr+ptr] =  (byte)(((audioPID >> 8) & 0x1f)|(firstPak?0x40:0x00)); // payload unit start | pid high bits
						ptr+=1;
		        			
		        		block[pptr+ptr] = (byte)(audioPID & 0xff); 	// pid low byte
						ptr+=1;
							    
		        		if(audioCCounter == -1)
		        			audioCCounter = 1;
		        		else
		        			audioCCounter++;
							    
		        		// 0x10 marks payload only; 0x20 is added when an adaptation field follows.
		        		block[pptr+ptr] = (byte)(0x10L | (audioCCounter & 0x0fL));    // adapt len/cont count	
						ptr+=1;
							
		        		int PESHeaderLen = 0;
		        						        	
							
			        	if(firstPak)
						{
							PESHeaderDataLength = 5;
							if (useDTS)
		        				PESHeaderDataLength += 5;
									
							PESHeaderLen = 9 + PESHeaderDataLength;
						}
					
						// Room for payload: on the first packet 188 - 4 - 14 = 170, capped to what
						// is left to send.
						int httpPayload = TS_PACKETLEN - ptr - PESHeaderLen;
						if(httpPayload > sendByteCount - sent)
							httpPayload = sendByteCount - sent;
										
						if(doPCR)
						{
			        		block[pptr+3] |= 0x20; // includes adaptation field
							doPCR = false;
							
							int pcrLen = 8; // pcr len/minimum adaptation field for audio
							// The 8 bytes are the length, flags and 6 PCR bytes. AFSize here is
							// the payload that fits, and fillerLen pads the rest. Example with 100
							// bytes left on the first packet: 162 capped to 100, filler 188 - (4 +
							// 100 + 14 + 8) = 62, length byte 7 + 62 = 69.
							int AFSize = TS_PACKETLEN - ptr - PESHeaderLen - pcrLen;
							if(AFSize > sendByteCount - sent)
								AFSize = sendByteCount - sent;
							
							int fillerLen = 0;
						    if(ptr + AFSize + PESHeaderLen + pcrLen < TS_PACKETLEN)
								fillerLen = TS_PACKETLEN - (ptr + AFSize + PESHeaderLen + pcrLen);
			
			        		block[pptr+ptr] = (byte)((pcrLen-1) + (fillerLen & 0xff)); 
							ptr+=1;
			        		
							block[pptr+ptr] = (byte)(0x10 | (isFirstAudioPacket ? 0x80 : 0x00)); // pcr flag | discontinuity flag on first packet
							ptr+=1;
		        			
			        		// 1230 ms gives a PCR base of 110700 ticks. The sixth PCR byte, the
			        		// low extension bits, is never written and stays 0 from the new block.
			        		byte[] pcrBytes = BufferUtils.longToByteArray((pcrTimecode*90L) << 7L);
		        			
			        		// 33 bit pcr base followed by the reserved bits, extension left zero
							block[pptr+ptr+4] = (byte)((pcrBytes[7] & 0x80) + 0x7e);
							block[pptr+ptr+3] = (byte)(pcrBytes[6] & 0xff);
							block[pptr+ptr+2] = (byte)(pcrBytes[5] & 0xff);
							block[pptr+ptr+1] = (byte)(pcrBytes[4] & 0xff);
							block[pptr+ptr+0] = (byte)(pcrBytes[3] & 0xff);
							ptr+=6;
		        			
		        			if(fillerLen > 0)
		        			{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+ptr, fillerLen);
								ptr+=fillerLen;
		        			}
		        			
							// Payload room is recomputed after the adaptation field and filler are
							// written.
							httpPayload = TS_PACKETLEN - ptr - PESHeaderLen;
							if(httpPayload > sendByteCount - sent)
								httpPayload = sendByteCount - sent;
		        		} 
						else if((ptr + httpPayload + PESHeaderLen) < TS_PACKETLEN)
		        		{
		        			// we need to pad
							
		        			int AFSize = TS_PACKETLEN - (ptr + httpPayload + PESHeaderLen);
							// A packet whose remaining payload does not fill it is padded with
							// stuffing. Example: 50 bytes left and no PES header gives AFSize 134,
							// length byte 133, a flags byte and 132 stuffing bytes.
							block[pptr+3] |= 0x20; // includes adaptation field
		        			if(AFSize > 1)
							{
				        		block[pptr+ptr] = (byte)((AFSize-1) & 0xff); 
								ptr+=1;
				        		
				        		block[pptr+ptr] = (byte)0; // no adaptation flags
								ptr+=1;
								AFSize-=2;
				        		
		        				if(AFSize > 0)
				        		{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+ptr, AFSize);
				        		}
								ptr+=AFSize;
		        			}
		        			else
		        			{
			        			// single byte: adaptation field of length 0
				        		block[pptr+ptr] = (byte)0;
								// When only one byte is spare, the adaptation field has length 0
								// with no flags byte.
								ptr+=1;
		        			}
		        		}
	
	        			// write pes header
						if(firstPak)
		        		{
		        			// start code prefix
		        			block[pptr+ptr] = 0;
							ptr+=1;
		        			
		        			block[pptr+ptr] = 0;
							ptr+=1;
		        			
		        			block[pptr+ptr] = 1;
							ptr+=1;
		        			
		        			block[pptr+ptr] = audioStreamID;
							ptr+=1;
		        			
		        			// Counts the bytes after the length field: 915 payload + 5 header data
		        			// + 3 flag and length bytes = 923.
		        			int length = sendByteCount+PESHeaderDataLength+3;
		        			
							if(mpegtsAlwaysSendZeroPacketLen)
								length = 0;
		        			
		        			BufferUtils.intToByteArray(length, block, pptr+ptr, 2);
							ptr+=2;
		        			
		        			// Fixed '10' marker bits; no scrambling, priority or alignment flags
		        			// for audio.
		        			block[pptr+ptr] = (byte)0x80;
							ptr+=1;
							
		        			// PTS_DTS flags: 0x80 for PTS only, 0xC0 for PTS and DTS.
		        			block[pptr+ptr] = (byte)(useDTS ? 0xc0 : 0x80);
							ptr+=1;
		        			
		        			block[pptr+ptr] = (byte)PESHeaderDataLength;
							ptr+=1;
		        			
		        			long ts = sendPTS;
		        			
							// Packs the 33-bit timestamp into 5 bytes as 3, 15 and 15 bits, each
							// group followed by a marker bit of 1, filling from the last byte
							// backwards. The first byte's prefix is '0010' for PTS only and '0011'
							// when a DTS follows.
							long pc = ((ts & 0x7fL) << 1L) + 1L;
		        			block[pptr+ptr+4] =(byte)pc;
		        			
		        			ts = ts >> 7;
		        			pc = ((ts & 0xffL));
		        			block[pptr+ptr+3] =(byte)pc;
		        			
		        			ts = ts >> 8;
		        			pc = ((ts & 0x7fL) << 1L) + 1L;
		        			block[pptr+ptr+2] =(byte)pc;
		        			
		        			ts = ts >> 7;
		        			pc = ((ts & 0xffL));
		        			block[pptr+ptr+1] =(byte)pc;
		        			
		        			ts = ts >> 8;
		        			pc = (((ts & 0x07L) << 1L) + 1L) 
		        							+ (useDTS ? 0x30 : 0x20);
		        			
		        			block[pptr+ptr+0] =(byte)pc;
							ptr+=5;
							
							if (useDTS)
							{
								ts = sendDTS;
								
								// Same packing for the DTS, whose prefix is '0001'.
								pc = ((ts & 0x7fL) << 1L) + 1L;
		                		block[pptr+ptr+4] =(byte)pc;
		                		
								ts = ts >> 7;
								pc = ((ts & 0xffL));
		                		block[pptr+ptr+3] =(byte)pc;
		                				                		
		                		ts = ts >> 8;
		                		pc = ((ts & 0x7fL) << 1L) + 1L;
		                		block[pptr+ptr+2] =(byte)pc;
		                		
		                		ts = ts >> 7;
		                		pc = ((ts & 0xffL));
		                		block[pptr+ptr+1] =(byte)pc;
		                		
		                		ts = ts >> 8;
		                		pc = (((ts & 0x07L) << 1L) + 1L)
		                					+ (useDTS ? 0x10 : 0x20);
		                		
		                		block[pptr+ptr+0] =(byte)pc;
								ptr+=5;
							}
							
		        		}
					   		        			
	        			// Copies from the queued fragments until the packet is full or the group
	        			// is sent, moving to the next fragment when one is used up.
	        			do
						{
		        			int bytesToWrite = fragLen - fragOffset;
		        			if(bytesToWrite > httpPayload) 
		        			{
		        				bytesToWrite = httpPayload;
		        			}

							System.arraycopy(fragBuf, fragLoc+fragOffset, block, pptr+ptr, bytesToWrite);   
								
		        			fragOffset += bytesToWrite;
							ptr+=bytesToWrite;
							sent += bytesToWrite;
		        			
		        			httpPayload -= bytesToWrite;
		        			
		        			if(fragOffset >= fragLen)
		        			{
		        				fragOffset = 0;
		        				if(waitingAAC.fragments.size() > 0)
		        				{
		        					fragData = waitingAAC.fragments.remove(0);
									fragLen = fragData.getLen();
									fragLoc = fragData.getOffset();
									fragBuf = fragData.getBuffer();
		        				}
		        			}
	        			}
						while(ptr < TS_PACKETLEN && sent < sendByteCount);
				        			
						firstPak = false;
						isFirstAudioPacket = false;
					} 
					while(sent < sendByteCount);
					
					// Resets the queue so the next frame starts a new group.
					waitingAAC.clear();
				}
			}
			if(type == 9) // video
			{
				// Recorded for every video packet, config packets included.
				lastVideoTimecode = timecode;
				
				int videoCodecId = FLVUtils.getVideoCodec(b0);
				
				byte[] data = amfPacket.getData();
				int psize = amfPacket.getSize();
				// For codec id 7, b1 0 carries the codec config from offset 5; from it the SPS and
				// PPS units and the NAL length size are kept.
				if(videoCodecId == 7 && b1 != 1)
				{
					if(b1 == 0)
					{
						h264CodecConfigPart= H264Utils.breakApartAVCC(data, 5, psize-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
					}
				}
				else
				{
					// The composition offset makes the PTS differ from the DTS: timecode 1000 with
					// offset 80 gives PTS 97200 and DTS 90000.
					int ctsOffset = FLVUtils.getVideoTimecodeOffset(data);
                	
					long pts = timestamp;
                	if(ctsOffset != 0)
                		pts = (timecode + ctsOffset)*90L; 
                		
                	// A DTS is written only when the two differ.
                	boolean useDTS = (ctsOffset != 0);

                	List<PacketFragment> packetList = new ArrayList<PacketFragment>();
                	   		        
                	// One shared start code, 00 00 00 01, goes in front of each unit found in the
                	// frame.
                	byte startCode[] = new byte[4];
                	startCode[3] = 0x1;
                	
                	// Size of each unit's length prefix; 4 unless the stored config gives another
                	// size.
                	int nalLen = 4;
                	
                	if(h264CodecConfigInfo != null)
                		nalLen = h264CodecConfigInfo.nalUnitLen;
                	
                	int curBlockLength = 0;
                	int nalCount = 0;
                	int pos = 5;
                	
                	boolean hasSPS = false;
                	boolean hasPPS = false;
                	boolean hasSEI = false;
                	
                	// Walks the length-prefixed units from offset 5 and stops at a zero length or
                	// a unit running past the packet. Example with 4-byte lengths: a length of
                	// 1200 read at 5 puts the unit at bytes 9 to 1208.
                	while(pos+nalLen <= psize)
                	{
                		int bLen = BufferUtils.byteArrayToInt(data, pos, nalLen);
                		pos += nalLen;
                		if(bLen <= 0 || pos+bLen > psize)
                			break;
                		
                		// Low five bits of the first unit byte are the NAL type.
                		int nalType = (data[pos] & 0x1f);
                		
                		if(nalType == 7)
                			hasSPS = true;
                		else if(nalType == 8)
                			hasPPS = true;
                		else if(nalType == 9)
                			hasSEI = true;
                	
                		// Each unit becomes two fragments, start code then data, and adds 4 +
                		// length to the total.
                		packetList.add(new PacketFragment(startCode, 0, startCode.length));
                		packetList.add(new PacketFragment(data, pos, bLen));
                		curBlockLength += (startCode.length+bLen);
                		nalCount++;

                		pos += bLen;
                		if(pos >= psize)
                			break;
                	}
                	
                	// Insertion point for units added in front of the frame's own units.
                	int packetListIndex = 0;
                	int frameType = FLVUtils.getFrameType(b0);    
                	
                	// insert a nal unit of type 9 in front if the frame has none
                	if(!hasSEI)
                	{
                		// Start code, type byte 9 and a picture-type byte: 0x10 for frame type 1,
                		// 0x50 for type 3, 0x30 otherwise.
                		byte[] audStartCode = new byte[6];
                		audStartCode[3] = 0x1;
                		audStartCode[4] = 0x9;
                		if(frameType == 1)
                			audStartCode[5] = 0x10;
                		else if(frameType == 3)
                			audStartCode[5] = 0x50;
                		else
                			audStartCode[5] = 0x30;
                		packetList.add(packetListIndex++,new PacketFragment(audStartCode, 0, audStartCode.length));
                		curBlockLength += audStartCode.length;
                		nalCount++;
                	}
                	else
                		packetListIndex+=2;
                	
                	// inject pps/sps packets
                	
                	if(frameType == 1 && (!hasPPS || !hasSPS))
                	{
                		if(frameType == 1 && hasSPS)
                			packetListIndex+=2;
                		else if(frameType == 1 && h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
                		{
	                		byte[] spsStartCode = new byte[4];
	                		spsStartCode[3] = 0x1;
	
	                		packetList.add(packetListIndex++,new PacketFragment(spsStartCode, 0, spsStartCode.length));
	
	                		packetList.add(packetListIndex++,new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
	
	                		curBlockLength += (spsStartCode.length + h264CodecConfigPart.sps.length);
	                		nalCount++;
                		}
                		
                		if(frameType == 1 && hasPPS)
                			packetListIndex+=2;
                		else if(frameType == 1 && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
                		{
                			for(byte[] pps : h264CodecConfigPart.ppss)
                			{
	                			byte[] ppsStartCode = new byte[4];
	                			ppsStartCode[3] = 0x1;
	
	                			packetList.add(packetListIndex++,new PacketFragment(ppsStartCode, 0, ppsStartCode.length));
	
	                			packetList.add(packetListIndex++,new PacketFragment(pps, 0, pps.length));
	
	                			curBlockLength += (ppsStartCode.length + pps.length);
	                			nalCount++;
                			}
                		}
                	}
                		
                	if(nalCount > 0)
                	{
						int PESHeaderDataLength = 0;
						
						
						boolean firstPak = true;
						int offset = 0;
		            
		            	PacketFragment fragData = packetList.remove(0);
		    			int fragOffset = 0;
		    			int fragLen = fragData.getLen();
		    			int fragLoc = fragData.getOffset();
		    			byte[] fragBuf = fragData.getBuffer();
		    			
			        	boolean doPCR = true;
			        	long sendTimestamp = pts;
		        		
		        		// Every video PES starts with a PCR.
		        		long pcrTimecode = computePcrTimecode();
			        	
		        		// Caps each PES so its length field fits 16 bits: 65522 + 10 + 3 = 65535.
		        		// With zero lengths nothing is split.
		        		int maxAdtsSendSize = 65522;
		        		if(mpegtsAlwaysSendZeroPacketLen)
		        			maxAdtsSendSize = Integer.MAX_VALUE;
		        		
		        		int adtsToSendByteCount = curBlockLength;
		        	
		        		// Counts PES packets for this frame; a 150000-byte frame is sent as 65522,
		        		// 65522 and 18956 bytes, each with its own PES header and PCR.
		        		int adtsSplitCount = 0;
		        		do
		        		{
							boolean firstPak2 = true;
							boolean doPCR2 = true;
							int sent = 0;
							int sendByteCount = 0;
																				
	        				// Bytes still to send, capped at the per-PES limit.
	        				sendByteCount = adtsToSendByteCount - offset;
							if(sendByteCount > maxAdtsSendSize)
								sendByteCount = maxAdtsSendSize;
							
							adtsSplitCount++;
							
			        		do 
			        		{
			        			int ptr = 0;
			        			
			        			statsTimestamp = timestamp;
			        			allocateTsPacket(os, transportTrack,statsTimestamp);
								size += TS_PACKETLEN;
			        			
			        			block[pptr+ptr] = TS_SYNCBYTE; // sync byte
								ptr+=1;
			        			
			        			block[pptr+ptr] =  (byte)(((videoPID >> 8) & 0x1f)|(firstPak2 ? 0x40 : 0x00)); // payload unit start | pid high bits
								ptr+=1;
			        			
			        			block[pptr+ptr] = (byte)(videoPID & 0xff);		// pid low byte
								ptr+=1;
								
			        			if(videoCCounter == -1)
			        				videoCCounter = 1;
			        			else
			        				videoCCounter++;		
			        			
			        			block[pptr+ptr] = (byte)(0x10L | (videoCCounter & 0x0fL));    // adapt len/cont count	
								ptr+=1;
								
								int PESHeaderLen = 0;
				        						        	
								
				    			if(firstPak2)
								{
    								PESHeaderDataLength = 5;
    								if (useDTS)
				        				PESHeaderDataLength += 5;
												
    								PESHeaderLen = 9 + PESHeaderDataLength;
								}
				
								int httpPayload = TS_PACKETLEN - ptr - PESHeaderLen;
								if(httpPayload > sendByteCount - sent)
									httpPayload = sendByteCount - sent;
								
								if(doPCR2)
								{
				        			block[pptr+3] |= 0x20; // includes adaptation field
									
									int pcrLen = 8; 
									int AFSize = TS_PACKETLEN - ptr - PESHeaderLen - pcrLen;
									if(AFSize > (sendByteCount - sent))
										AFSize = (sendByteCount - sent);
									
									int fillerLen = 0;
									if(ptr + AFSize + PESHeaderLen + pcrLen < TS_PACKETLEN)
										fillerLen = TS_PACKETLEN - (ptr + AFSize + PESHeaderLen + pcrLen);
									
				        			block[pptr+ptr] = (byte)((pcrLen-1) + (fillerLen & 0xff)); 
									ptr+=1;
				        			
				        			block[pptr+ptr] = (byte)((isFirstVideoPacket ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0x00)); // pcr flag | discontinuity flag on first packet | random access flag on key frames
									ptr+=1;
									
				        			byte[] pcrBytes = BufferUtils.longToByteArray((pcrTimecode*90L) << 7L);
				        			
				        			// 33 bit pcr base followed by the reserved bits, extension left zero
									block[pptr+ptr+4] = (byte)((pcrBytes[7] & 0x80) + 0x7e);
									block[pptr+ptr+3] = (byte)(pcrBytes[6] & 0xff);
									block[pptr+ptr+2] = (byte)(pcrBytes[5] & 0xff);
									block[pptr+ptr+1] = (byte)(pcrBytes[4] & 0xff);
									block[pptr+ptr+0] = (byte)(pcrBytes[3] & 0xff);
									ptr+=6;
				        			
				        			if(fillerLen > 0)
				        			{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+ptr, fillerLen);
						        			
										ptr+=fillerLen;
				        			}
				        			
									httpPayload = TS_PACKETLEN - ptr - PESHeaderLen;
									if(httpPayload > sendByteCount - sent)
										httpPayload = sendByteCount - sent;
				        		} 
								else if((ptr + httpPayload + PESHeaderLen) < TS_PACKETLEN)
				        		{
				        			// we need to pad
				        			int AFSize = TS_PACKETLEN - (ptr + httpPayload + PESHeaderLen);
				        			
									block[pptr+3] |= 0x20; // includes adaptation field
				        			if(AFSize > 1)
									{
						        		block[pptr+ptr] = (byte)((AFSize-1) & 0xff); 
										ptr+=1;
						        		
										block[pptr+ptr] = (byte)0; // no adaptation flags
										ptr+=1;
										AFSize-=2;
                           
				        				if(AFSize > 0)
				        				{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+ptr, AFSize);
				        				}
										ptr+=AFSize;			        			
				        			}
				        			else
				        			{
				        				// single byte: adaptation field of length 0
						        		block[pptr+ptr] = (byte)0;
										ptr+=1;
				        			}			        			
				        		}
												
								doPCR2 = false;
			
			        			// write pes header
								if(firstPak2)
				        		{
				        			// start code prefix
				        			block[pptr+ptr] = 0;
									ptr+=1;
				        			
				        			block[pptr+ptr] = 0;
									ptr+=1;
				        			
				        			block[pptr+ptr] = 1;
									ptr+=1;
				        			
				        			block[pptr+ptr] = videoStreamID;
									ptr+=1;
				        			
				        			int length = sendByteCount+PESHeaderDataLength+3;

									if(mpegtsAlwaysSendZeroPacketLen)
										length = 0;
				        			
									if(length >= 65536)
										System.out.println(Base64.subSequence(43 * 27, "")+length);

				        			BufferUtils.intToByteArray(length, block, pptr+ptr, 2);
									ptr+=2;
				        			
				        			// Only the first PES of a frame sets the data alignment bit
				        			// (0x84); later parts use 0x80.
				        			block[pptr+ptr] = (byte)(adtsSplitCount > 1 ? 0x80 : 0x84);
									ptr+=1;
				        			
				        			block[pptr+ptr] = (byte)(useDTS ? 0xc0 : 0x80);
									ptr+=1;
				        			
				        			block[pptr+ptr] = (byte)PESHeaderDataLength;
									ptr+=1;
				        			
				        			long ts = sendTimestamp;
				        			
									long pc = ((ts & 0x7fL) << 1L) + 1L;
				        			block[pptr+ptr+4] =(byte)pc;
				        			
				        			ts = ts >> 7;
				        			pc = ((ts & 0xffL));
				        			block[pptr+ptr+3] =(byte)pc;
				        			
				        			ts = ts >> 8;
				        			pc = ((ts & 0x7fL) << 1L) + 1L;
				        			block[pptr+ptr+2] =(byte)pc;
				        			
				        			ts = ts >> 7;
				        			pc = ((ts & 0xffL));
				        			block[pptr+ptr+1] =(byte)pc;
				        			
				        			ts = ts >> 8;
				        			pc = (((ts & 0x07L) << 1L) + 1L) + (useDTS ? 0x30 : 0x20);
				        			
				        			block[pptr+ptr+0] =(byte)pc;
									ptr+=5;
									
									if (useDTS)
									{
										// The DTS is the packet's own timecode in 90 kHz ticks.
										ts = timestamp;
			                    		
										pc = ((ts & 0x7fL) << 1L) + 1L;
				                		block[pptr+ptr+4] =(byte)pc;
				                		
				                		ts = ts >> 7;
				                		pc = ((ts & 0xffL));
				                		block[pptr+ptr+3] =(byte)pc;
				                				                		
				                		ts = ts >> 8;
				                		pc = ((ts & 0x7fL) << 1L) + 1L;
				                		block[pptr+ptr+2] =(byte)pc;
				                		
				                		ts = ts >> 7;
				                		pc = ((ts & 0xffL));
				                		block[pptr+ptr+1] =(byte)pc;
				                		
				                		ts = ts >> 8;
				                		pc = (((ts & 0x07L) << 1L) + 1L) + (useDTS ? 0x10 : 0x20);
				                		
				                		block[pptr+ptr+0] =(byte)pc;
										ptr+=5;
									}
									
				        		}
					            		
				    			do
								{
				        			int bytesToWrite = fragLen - fragOffset;
				        			if(bytesToWrite > httpPayload) 
				        			{
				        				bytesToWrite = httpPayload;
				        			}
				
									System.arraycopy(fragBuf, fragLoc+fragOffset, block, pptr+ptr, bytesToWrite);   
				
				        			fragOffset += bytesToWrite;
									ptr+=bytesToWrite;
				        			sent += bytesToWrite;
				        			
				        			httpPayload -= bytesToWrite;
				        			
				        			if(fragOffset >= fragLen)
				        			{
				        				fragOffset = 0;
				        				if(packetList.size() > 0)
				        				{
				        					fragData = packetList.remove(0);
											fragLen = fragData.getLen();
											fragLoc = fragData.getOffset();
											fragBuf = fragData.getBuffer();
				        				}
				        			}
				        		}
								while(ptr < TS_PACKETLEN && sent < sendByteCount && offset+sent < adtsToSendByteCount);
	
				        			
								firstPak2 = false;
								isFirstVideoPacket = false;
			        		} 
							while(sent < sendByteCount && offset+sent < adtsToSendByteCount);
							
							// Moves past the bytes of this PES before the next one is built.
							offset+=sent;
		        		}
		        		while(offset < adtsToSendByteCount);
				
                	}
				}    		
			}
		}

  		if(transportTrack != null && size > 0)
  		{
  			// Without this setting a partly filled block stays and goes out once later packets
  			// fill it.
  			if(mpegtsFlushEveryPacket)
  				flushBlock(os, transportTrack,false,statsTimestamp,type==9);
		}
		
		return size;
    }
    
	public int flushPackets(OutputStream os,IMediaStream stream,RTPTrack rtpTrack)
	{
		// Sends nothing; queued audio and a partly filled block stay in place.
		return 0;
	}

	@Override
	public void extractStreamInfo(RTPTrack rtpTrack,AMFPacket codecPacket, AMFPacket configPacket)
	{
		// Records the codec ids, and for codec id 10 the AAC object type from the config.
		// writePatAndPmt uses these for the PMT stream types, and a missing video codec moves PCR
		// carriage to audio.
		if(codecPacket != null)
		{
			if(codecPacket.getType() == 8)
			{
    			audioCodec = FLVUtils.getAudioCodec(codecPacket);
				if(audioCodec == 10 && configPacket != null && configPacket.getSize() > 2)
				{
					byte[] data = configPacket.getData();
					
					if(data != null)
					{
						AACFrame decodedConfig = AACUtils.decodeAACCodecConfig(data,2);
						
						if(decodedConfig != null)
							audioObjectType = decodedConfig.getProfileObjectType();
					}
						
				}
			}
			else if(codecPacket.getType() == 9)
				videoCodec = FLVUtils.getVideoCodec(codecPacket);			
		}
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack,IMediaStream readerStream,AMFPacket videoConfigPacket, AMFPacket audioConfigPacket, int videoCount, int audioCount)
	{
	    StringBuffer sdpstr = new StringBuffer();
        
        int timescale = 90000;
        
	    try
	    {
            // Builds the SDP text from sdpTypeId and the 90000 clock between fixed text pieces; if
            // this throws, the error is logged and whatever was appended is used.
            sdpstr.append(Base64.subSequence(80 + 73, "")+sdpTypeId+Base64.subSequence(37 * 39, "")+timescale+JSON.regionMatches("", 7 - 60));
		}
	    catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.regionMatches("", 32 - -12) + e.toString());
		}
	    
		// Returns the SDP text together with the same timescale and payload type.
		RTPDescribeInfo descInfo = new RTPDescribeInfo();
		descInfo.setSDPStr(sdpstr.toString());
		descInfo.setTimescale(timescale);
		descInfo.setSDPTypeId(sdpTypeId);
		return descInfo;
	} 
}
