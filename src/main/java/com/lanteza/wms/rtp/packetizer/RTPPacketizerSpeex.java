/*
 * Turns FLV Speex audio packets into RTP packets and builds the stream's SDP description.
 * handleAMFPacket first sends any due RTCP through rtcpSender. It then drops the one-byte FLV
 * audio header, splits the Speex payload into chunks of at most maxPacketSize bytes, queues each
 * chunk as a padded buffer and writes the queue out at once, returning the byte count.
 * getDescribeInfo works out the timescale and channel count and stores them both on the instance
 * and in the returned RTPDescribeInfo.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Largest payload per RTP packet; bigger Speex frames are split, e.g. 3000 bytes go out as
	 * 1438, 1438 and 124.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();;
	protected int timescale = -1;	
	protected int channels = -1;
	
	public RTPPacketizerSpeex()
	{
		super();
		// 96 is the first of the dynamic RTP payload types.
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		int numBytesOut = 0;
		// RTCP bytes count toward the returned total even when the audio packet is then skipped.
		numBytesOut += rtcpSender.sendRTCP(outputStream, this, stream, track, packet, timecode);
		        
    	try
    	{
            // Needs the header byte plus at least one payload byte, which also keeps the do-while
            // below from running on an empty payload.
            if (packet.getSize() >= 2)
            {
            	// 11 is the FLV audio codec id for Speex
            	if (FLVUtils.getAudioCodec(packet.getFirstByte()) != 11)
            		return numBytesOut;
            	
                byte[] buf = packet.getData();
                // Skips the FLV audio tag header byte; the rest is Speex data.
                int bufOffs = 1;
                
                int speexLen = packet.getSize()-bufOffs;
                
                int timebase = track.getTimescale();
                
                int blockIdx = 0;
                do
                {
                    int len = maxPacketSize;
                    if (len > speexLen-blockIdx)
                    	len = speexLen-blockIdx;
                    
                	int pad = 0;
                	if ((len % 4) > 0)	// pad to a multiple of 4 bytes
                		pad = 4 - (len % 4);
                	
                	// 12 byte RTP header in front of the payload
                	byte[] rtpBuf = new byte[12+len+pad];
                    // Every chunk of one packet shares the same RTP timestamp, milliseconds scaled
                    // to the track clock, e.g. timecode 2000 at timescale 16000 gives 32000.
                    addPendingBlock(new PendingBlock(rtpBuf, rtpBuf.length, (timecode*timebase)/1000));

                    System.arraycopy(buf, bufOffs + blockIdx, rtpBuf, 12, len);
                    
                    // Padding is 0x7F then 0xFF bytes, e.g. len 10 gives pad 2 and a 24-byte
                    // buffer.
                    for(int p=0; p < pad; p++)
                    	rtpBuf[12+len+p] = (byte)(p==0?0x7F:0xFF);
                	
                    blockIdx += len;
                } while (blockIdx < speexLen);  
                
                numBytesOut += writePendingBlocks(outputStream, track, sdpTypeId);
            }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.regionMatches("", 552 / 97)+e.toString());
    		e.printStackTrace();
    	}
        
        return numBytesOut;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		// Nothing is held between calls, since handleAMFPacket writes all of its blocks before it
		// returns.
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket config, int requestedSdpTypeId, int timescale)
	{
        StringBuffer sdpStr = new StringBuffer();
        channels = 1;
        this.timescale = timescale;
        
        try
        {   		
        	if (packet != null)
        	{
                byte[] packetData = packet.getData();
            	int config_len = packet.getSize()-1;
               	
                // Timescale defaults to 16000 only when a packet is given; with a null packet the
                // passed value is kept and channels stays 1.
                if (this.timescale <= 0)
               		this.timescale = 16000;
                 
                // The low bit of the FLV audio header is the sound type flag, and when it is set
                // the stream is stereo.
                if ((packetData[0] & 1) == 1)
               		channels = 2;
        	}
        	
        	sdpStr.append(Base64.subSequence(380 / 57, "") + sdpTypeId +
    		JSON.regionMatches("", 50 - -19) + this.timescale + "" + channels +
    		Base64.subSequence(718 / 121, ""));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.regionMatches("", 1253 / 220)+e.toString());
        }        
        

        RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
        rtpDescribeInfo.setSDPStr(sdpStr.toString());
        rtpDescribeInfo.setTimescale(this.timescale);
        rtpDescribeInfo.setChannels(channels);
        rtpDescribeInfo.setSDPTypeId(sdpTypeId);
        
        return rtpDescribeInfo;
	}

}
