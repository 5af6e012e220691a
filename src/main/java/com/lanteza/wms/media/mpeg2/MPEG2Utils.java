/*
 * Parses and repackages MPEG-2 video data carried in RTPPacket buffers by scanning for 00 00 01
 * start code prefixes. decodeConfigBytes reads a sequence header and extension into an
 * MPEG2CodecConfigInfo. extractCodecBytes pulls sequence header segments out of a packet as
 * configuration bytes. Both formatPacket overloads classify pictures as key, inter or disposable
 * frames. The list-returning overload also cuts a multi-picture packet into one packet per picture
 * and assigns timecodes and composition offsets. All methods are static and share only the
 * read-only lookup tables.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{

    /**
     * Indexed by the 4-bit aspect ratio code, with each row a numerator and denominator pair.
     * decodeConfigBytes reads an entry only when the code is below the table length; otherwise
     * aspect_num and aspect_den stay 0.
     */
    public final static int[][] ff_mpeg2_aspect = {
    };

    public final static double[] ff_mpeg1_aspect = {
        0.000,
        1.0000,
        0.6735,
        0.7031,
        0.7615,
        0.8055,
        0.8437,
        0.8935,
        0.9157,
        0.9815,
        1.0255,
        1.0695,
        1.0950,
        1.1575,
        1.2015,
    };

    /**
     * Indexed by the 4-bit frame rate code, with each row a numerator and denominator. Both
     * readers check the index against the length first, and decodeConfigBytes also needs a
     * positive denominator before it divides.
     */
    public final static int[][] ff_frame_rate_tab = {
    };

    static long noValueSentinel = -1L;
 
    /**
     * Scans bytes[offset, offset+len) for the sequence header start code 00 00 01 B3 and parses
     * the fields after it into a new MPEG2CodecConfigInfo. If no header is found, every field
     * keeps its constructor default. The loop does not stop after a successful parse, so a later
     * header in the same range overwrites earlier values; it breaks only when the bytes run out.
     */
    public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] bytes,int offset,int len)
    {
    	MPEG2CodecConfigInfo mpeg2ConfigInfo = new MPEG2CodecConfigInfo();
    	
    	byte[] configBytes = null;
    	BitReader bitReader;
    	// The len-5 bound keeps the four-byte comparison at offset+n+3 inside the range.
    	for (int n = 0; n < len-5; n++)
    	{
    		if (bytes[offset+n+0] == 0 && bytes[offset+n+1] == 0 && bytes[offset+n+2] == 1 && bytes[offset+n+3] == (byte)0xB3)
            {
     	        int l = len-(n+4);
     	        if (l <= 0)
     	        	break;
     	        // Everything after the start code is copied so that BitReader begins at bit 0 of
     	        // the header payload.
     	        configBytes = new byte[l];
     	        System.arraycopy(bytes, offset+n+4, configBytes, 0, configBytes.length);
     	        
     	        bitReader = new BitReader(configBytes);
     	        mpeg2ConfigInfo.frameWidth = bitReader.getInt(12);
     	        mpeg2ConfigInfo.frameHeight = bitReader.getInt(12);
     	        mpeg2ConfigInfo.aspect_ratio_info = bitReader.getInt(4);
     	        if (mpeg2ConfigInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
     	        {
     	        	mpeg2ConfigInfo.aspect_num = ff_mpeg2_aspect[mpeg2ConfigInfo.aspect_ratio_info][0];
     	        	mpeg2ConfigInfo.aspect_den = ff_mpeg2_aspect[mpeg2ConfigInfo.aspect_ratio_info][1];
     	        }
     	        mpeg2ConfigInfo.frame_rate_index = bitReader.getInt(4);
     	        if (mpeg2ConfigInfo.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[mpeg2ConfigInfo.frame_rate_index][1] > 0)
     	        	mpeg2ConfigInfo.frameRate = (double)ff_frame_rate_tab[mpeg2ConfigInfo.frame_rate_index][0] / (double)ff_frame_rate_tab[mpeg2ConfigInfo.frame_rate_index][1];
     	   
     	        // Skips the 18-bit bit rate, the marker bit and the 10-bit VBV buffer size, 29
     	        // bits in all. The next skip drops the constrained parameters flag.
     	        bitReader.skip(29);
     	        bitReader.skip(1);

     	        // optional quantiser matrices
     	        if (bitReader.getInt(1) > 0)
     	        	bitReader.skip(512); // quant matrix

     	        // Each load flag is followed by a 64-entry matrix of 8-bit values, so a set flag
     	        // means skipping 512 bits.
     	        if (bitReader.getInt(1) > 0)
     	        	bitReader.skip(512); // quant matrix

     	        // A header that ends here has no room for an extension. Parsing stops, and the
     	        // display size is derived from what was read.
     	        if (bitReader.remaining() <= 0)
     	        	break;
     	        
        	    bitReader.getInt(16); // skip config start

     	        // Together with the 16 bits discarded just above, this matches the 32-bit sequence
     	        // extension start code 00 00 01 B5. Any other code leaves the extension fields at
     	        // their defaults.
     	        if (bitReader.getInt(16) == 0x1b5)
     	        {
     	        	// Skips the 4-bit extension identifier. Next come the escape bit, the 3-bit
     	        	// profile, the 4-bit level and progressive_sequence, then the 2-bit chroma
     	        	// format, which is skipped.
     	        	bitReader.skip(4);
     	        	mpeg2ConfigInfo.escx  = bitReader.getInt(1);
     	        	mpeg2ConfigInfo.profile  = bitReader.getInt(3);
     	        	mpeg2ConfigInfo.level  = bitReader.getInt(4);
     	        	mpeg2ConfigInfo.progressive = bitReader.getInt(1) > 0;
     	        	bitReader.skip(2);
     	        	// The 2-bit size extensions become bits 12 and 13 of width and height. A value
     	        	// of 1 adds 4096, so a 12-bit width of 1920 with frame_hi 1 becomes 6016.
     	        	int frame_hi = bitReader.getInt(2);
     	        	if (frame_hi > 0)
     	        		mpeg2ConfigInfo.frameWidth |= (frame_hi << 12);
     	        	frame_hi = bitReader.getInt(2);
     	        	if (frame_hi > 0)
     	        		mpeg2ConfigInfo.frameHeight |= (frame_hi << 12);
     	        }
            }
    	}

        // The display size defaults to the coded size. With a known ratio only the width is
        // recomputed from the height; for example, height 576 at 16:9 gives 576*16/9 = 1024.
        mpeg2ConfigInfo.displayWidth = mpeg2ConfigInfo.frameWidth;
        mpeg2ConfigInfo.displayHeight = mpeg2ConfigInfo.frameHeight;
        if (mpeg2ConfigInfo.aspect_num > 0 && mpeg2ConfigInfo.aspect_den > 0)
        {
        	mpeg2ConfigInfo.displayWidth = (mpeg2ConfigInfo.displayHeight * mpeg2ConfigInfo.aspect_num) / mpeg2ConfigInfo.aspect_den;
        }
        
	    return mpeg2ConfigInfo;
    }
    
    /**
     * Collects every sequence header segment (B3), plus any extension segment (B5) that directly
     * follows one, and joins them in packet order as codec configuration bytes. A segment ends at
     * the next start code whose fourth byte is 0xB0-0xBF, 0x00, 0x01 or 0xAF; other start codes do
     * not end a segment. Returns null when the packet has no bytes or no sequence header.
     */
    public static byte[] extractCodecBytes(RTPPacket rtpPacket)
    {
        byte[] buffer = null;

        int len = rtpPacket.getSize();
        byte[] bytes = rtpPacket.toArray();
        if (bytes == null)
            return null;

        boolean seq = false;
        int iStart = -1;
        
        
        List<PacketFragment> frags = new ArrayList<PacketFragment>();
        int fragLen = 0;
        boolean lastPicture = false;
        // Each time a boundary start code is found at n, the segment that began at the previous
        // boundary iStart is judged, and then iStart moves to n.
        for (int n = 0; n < len-5; n++)
        {
        	if (bytes[0+n] == (byte)0x00 && bytes[1+n] == (byte)0x00 && bytes[2+n] == (byte)0x01 && ((bytes[3+n] & 0xf0) == 0xb0 || bytes[3+n] == (byte)0x00 || bytes[3+n] == (byte)0x01 || bytes[3+n] == (byte)0xaf))
            {
                if (iStart >= 0)                
                {
                	if (bytes[0+iStart] == 0x00 && bytes[1+iStart] == 0x00 && bytes[2+iStart] == 0x01
                			&& (bytes[3+iStart] == (byte)0xb3 || bytes[3+iStart] == (byte)0xb5))
                	{
	                    if (bytes[3+iStart] == (byte)0xb3)
	                    	seq = true;
	                    
			            // lastPicture records whether the segment just judged was a sequence
			            // header, so an extension is kept only right after one. Any other segment
			            // clears the flag.
			            if (bytes[3+iStart] == (byte)0xb3 || lastPicture)
			            {
		    				frags.add(new PacketFragment(bytes,iStart,n-iStart));
		    				fragLen += (n-iStart);
			            }
			            lastPicture = bytes[3+iStart] == (byte)0xb3;
                	}
                	else
                		lastPicture = false;
                }
                iStart = n;
            }
        }

        // The last segment has no following boundary, so it runs to the end of the packet and is
        // judged the same way.
        if (iStart >= 0 && (bytes[0+iStart] == 0x00 && bytes[1+iStart] == 0x00 && bytes[2+iStart] == 0x01 && (bytes[3+iStart] == (byte)0xb3 || bytes[3+iStart] == (byte)0xb5)))
        {
            if (bytes[3+iStart] == (byte)0xb3)
            	seq = true;

            if (bytes[3+iStart] == (byte)0xb3 || lastPicture)
            {
				frags.add(new PacketFragment(bytes,iStart,len-iStart));
				fragLen += (len-iStart);
            }
        }

        // frags is never empty when seq is set, because every sequence header segment is added.
        // The pieces are copied into one array of exactly fragLen bytes.
        if (seq && frags.size() >= 1)
        {
        	buffer = new byte[fragLen];
        	int offset = 0;
        	for(PacketFragment frag : frags)
        	{
                System.arraycopy(frag.getBuffer(), frag.getOffset(), buffer, offset, frag.getLen());
                offset+=frag.getLen();
        	}
        }
        
        return buffer;
    }    

    /**
     * Prints one diagnostic line per packet: its timecode and time offset, then a label and byte
     * index for each known start code found. The frame type starts as inter and is changed by each
     * picture header of type 1, 3 or 4, so the last such header wins. It is substituted into the
     * text before printing.
     */
    public static void debugPacket(RTPPacket rtpPacket)
    {
        int len = rtpPacket.getSize();
        byte[] bytes = rtpPacket.toArray();
        if (bytes == null)
            return;
        
        Map<Long, String> map = new HashMap<Long, String>();
        map.put(new Long(0x000001b7), JSON.regionMatches("", (72+88)));      // SEQ_END
        map.put(new Long(0x000001b3), JSON.regionMatches("", (0x7*0x29)));      // SEQ_START
        map.put(new Long(0x000001b8), Base64.subSequence((56+51), ""));      // GOP_START
        map.put(new Long(0x00000100), Base64.subSequence((0x2a+0x3e), "")); // PICT_START
        map.put(new Long(0x00000101), JSON.regionMatches("", (0x3f9/0xce)));      // slice start
        map.put(new Long(0x000001af), JSON.regionMatches("", (0xbf/0x3f)));      // slice start
        map.put(new Long(0x000001b5), Base64.subSequence((37*31), ""));      // EXT_START
        map.put(new Long(0x000001b2), Base64.subSequence((43*55), "")); // USER_START

        long sc = -1;

        StringBuffer sb = new StringBuffer();

        sb.append(JSON.regionMatches("", (232/36)) + rtpPacket.getTimecode() + Base64.subSequence(2+95, "") + rtpPacket.getTimeoffset() + JSON.regionMatches("", (74+4)));
        int frameType = 2;	// inter frame
        for (int n = 0; n < len-3; n++)
        {
        	// Reads the 4 bytes at n as one value and looks it up among the known start codes. The
        	// len-3 bound keeps those bytes inside the packet.
        	sc = BufferUtils.byteArrayToLong(bytes,n,4);
            String type = map.get(new Long(sc));
            if (type != null)
                sb.append(type + JSON.regionMatches("", (-42-16)) + n + "\n");
            
            if (bytes[0 + n] == 0x0 && bytes[1 + n] == 0x0 && bytes[2 + n] == 0x1 && bytes[3+n] == 0x0)
            {
            	BitReader bitReader = new BitReader(bytes, 4+n, bytes.length-(4+n));
            	bitReader.skip(10);
            	int pict_type = bitReader.getInt(3);
                if (pict_type == 1)
                	frameType = 1;	// key frame
                else if (pict_type == 3 || pict_type == 4)
                	frameType = 3;	// disposable inter frame
            }               
        }

        sb.append(JSON.regionMatches("", (19*15)));
        System.out.println(sb.toString().replace(Base64.subSequence((37-17), ""), FLVUtils.frameTypeToString(frameType)));
    }
    
    /**
     * Splits a packet holding several MPEG-2 pictures into cloned packets, one per picture. Each
     * clone gets one fragment over its bytes and the frame type of the picture it starts with.
     * With exactly one picture, the original packet is returned with its fragments reset to the
     * whole buffer. With none, the list is empty.
     */
    public static List<RTPPacket> formatPacket(RTPPacket rtpPacket,long lastTimecode)
    {
    	List<RTPPacket> pkts = new ArrayList<RTPPacket>();

    	int len = rtpPacket.getSize();
        byte[] bytes = rtpPacket.toArray();

        if (bytes == null)
            return pkts;

        int iStart = 0;
        int i = -1;

        int timing_framerate_num = 0;
        int timing_framerate_den = 0;

        int frameType = 2;	// inter frame
        int frameCount = 0;
        // Stepping by 3 still finds every 00 00 01 prefix, because one of its three bytes lands on
        // a sampled position and that byte is 0 or 1. Bytes above 1 are passed over at once;
        // otherwise the two positions before are checked too.
        for (int n = 0; n < len-3; n+=3)
        {
            if ((bytes[n] & 0xFF) > 0x01)
                continue;

            boolean foundPS = false;
            for (int o = 0; o <= 2 && n >= o; o++)
            {
                if (bytes[0+n-o] == 0x0 && bytes[1+n-o] == 0x0 && bytes[2+n-o] == 0x01)
                {
                    foundPS = true;
                    // Moves n back onto the prefix so the checks below read the start code there.
                    // The next step resumes 3 bytes past it.
                    n -= o;
                    break;
                }
            }
            if (!foundPS)
                continue;


            if (bytes[0 + n] == 0x0 && bytes[1 + n] == 0x0 && bytes[2 + n] == 0x1 && bytes[3 + n] == (byte)0xB3)
            {
                // MPEG2 sequence header
                if (len - n >= 8)
                {
                    // In the sequence header, bytes 4 to 6 hold width and height, and byte 7 holds
                    // the aspect code in its high nibble and the frame rate code in its low
                    // nibble.
                    int frameRateIndex = bytes[7+n] & 0x0f;                    
                    if (frameRateIndex < ff_frame_rate_tab.length)
                    {
	                    timing_framerate_num = ff_frame_rate_tab[frameRateIndex][0];
	                    timing_framerate_den = ff_frame_rate_tab[frameRateIndex][1];
                    }
                }
                // Remembers the header position so that the next emitted packet starts at this
                // header instead of at iStart.
                i = n;
            }

            if (bytes[0 + n] == 0x0 && bytes[1 + n] == 0x0 && bytes[2 + n] == 1 && bytes[3 + n] == 0x0)
            {// Picture start
                int curFrameType = 2;	// inter frame
                // picture_coding_type sits in bits 5 to 3 of the sixth byte from the prefix, just
                // after the 10-bit temporal reference.
                if (len - n >= 6)
                {
                    /* decide frame type */
                    int pictureType = (bytes[5+n] >> 3) & 7;

                    if (pictureType == 1)
                    	curFrameType = 1;	// key frame
                    else if (pictureType == 3 || pictureType == 4)
                    	curFrameType = 3;	// disposable inter frame
                }

                frameCount++;

                // A picture start closes the previous picture, so packets are emitted only from
                // the second picture on. At this point frameType still holds the previous
                // picture's type; it is updated just after.
                if (frameCount > 1)
                {
                    RTPPacket pkt = rtpPacket.clone();
            		if (i >= 0)
                		iStart = i;
                    // Clearing i means a sequence header shifts the start of only one emitted
                    // packet.
                    i = -1;
                    pkt.setFrameType(frameType);
                    pkt.clearFragments();
                    pkt.addFragment(new PacketFragment(bytes, iStart, n-iStart));
                    pkts.add(pkt);                    
                }

                frameType = curFrameType;
                iStart = n;
            }            
        }
            
        // A single picture keeps the original packet and the whole buffer, including any bytes
        // before its picture start.
        if (frameCount == 1)
        {
            rtpPacket.setFrameType(frameType);
            rtpPacket.clearFragments();
            rtpPacket.addFragment(new PacketFragment(bytes,0,len));
            pkts.add(rtpPacket);
        }
        else if (frameCount > 1)
        {
            // The last picture has no following picture start, so its slice runs from iStart to
            // the end of the buffer.
            RTPPacket pkt = rtpPacket.clone();
            pkt.setFrameType(frameType);
            pkt.clearFragments();
			pkt.addFragment(new PacketFragment(bytes, iStart, len-iStart));                    
            pkts.add(pkt);                    

            // Without a frame rate from a sequence header, timing uses 25 fps.
            if (timing_framerate_num <= 0 || timing_framerate_den <= 0)
            {
            	timing_framerate_num = 25;	// default to 25 fps
            	timing_framerate_den = 1;
            }
            
            int frameCount2 = 0;
            // Walks from the last packet down to index 1, so packet 0 keeps the timecode it was
            // cloned with. Packet n is decoded at lastTimecode plus n frame durations in
            // milliseconds; for example, at 25/1, index 2 gets lastTimecode + 80.
            for(int n=pkts.size()-1;n>=1;n--)
            {
            	pkt = pkts.get(n);
            	
            	int thisFrameType = pkt.getFrameType();
            	long thisTimecode = lastTimecode + (long)(n * timing_framerate_den * 1000) / timing_framerate_num;
            	long origTimecode = thisTimecode;
            	
            	// Disposable frames get offset 0 and are counted. The next non-disposable packet
            	// below them, with k counted, is shown k+1 frames after its decode time. For
            	// example, at 25 fps with P, B, B at indexes 1 to 3, index 1 gets offset 160 - 40
            	// = 120 ms.
            	if (thisFrameType == 3)
            	{
            		frameCount2++;
            	}
            	else
            	{
                	thisTimecode = lastTimecode + (long)((n + (frameCount2>0?frameCount2+1:0)) * timing_framerate_den * 1000) / timing_framerate_num;
                	frameCount2 = 0;
            	}
            	
                pkt.setTimecodeMillis(origTimecode);
                pkt.setTimeoffset(thisTimecode-origTimecode);
            }
        }
        
    	return pkts;
    }

    /**
     * Classifies the packet by its first picture start code only, defaulting to inter when there
     * is none, and resets its fragments to the whole buffer. Returns false only when the packet
     * has no bytes.
     */
    public static boolean formatPacket(RTPPacket rtpPacket,byte[] packetFormatInfo)
    {
        int len = rtpPacket.getSize();
        byte[] bytes = rtpPacket.toArray();

        if (bytes == null)
            return false;

        int frameType = 2;	// inter frame
        for (int n = 0; n < len-5; n++)
        {
        	if (bytes[0 + n] == 0x0 && bytes[1 + n] == 0x0 && bytes[2 + n] == 0x1 && bytes[3+n] == 0x0)
            {
        		if (len - n >= 6)
                {
                    /* decide frame type */
                    int pictureType = (bytes[5+n] >> 3) & 7;

                    if (pictureType == 1)
                    	frameType = 1;	// key frame
                    else if (pictureType == 3 || pictureType == 4)
                    	frameType = 3;	// disposable inter frame
                }
        		
        		break;        		
            }
        }

        rtpPacket.setFrameType(frameType);
        rtpPacket.clearFragments();
        rtpPacket.addFragment(new PacketFragment(bytes,0,len));

        return true;
    }
}
