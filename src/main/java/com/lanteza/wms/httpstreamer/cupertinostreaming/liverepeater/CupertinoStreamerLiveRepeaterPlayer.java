/*
 * Acts as the live player for a stream fed by a Cupertino live packetizer and relays that
 * packetizer's repeater items to a connected client. On the first play call it locks the repeater
 * streams when the repeater name has its own packetizer, and close unlocks them. Each play call
 * looks up the packetizer and fetches the items after the last sequence sent. Each item is then
 * serialized and written through packetOutput. packetOutput either wraps the message in a WOWZ
 * session header, or writes a chunked binary header and splits the payload into pieces no larger
 * than the client's send chunk size.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<CupertinoStreamerLiveRepeaterPlayer> loggerClass = CupertinoStreamerLiveRepeaterPlayer.class;
	private IMediaStream stream = null;
    private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence number to fetch from next; -1 asks the packetizer to start over, and it is reset
	 * whenever the packetizer instance changes.
	 */
	private long lastSequence = -1;
	/**
	 * Shared scratch buffer for header bytes, sized by checkWorkBuffer to at least the client's
	 * send chunk size.
	 */
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer last read from; a different id means a new packetizer instance and
	 * triggers a repeater message and a sequence reset.
	 */
	private int packetizerId = -1;
	private boolean hasPacketizer = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set once in init, from whether the application holds a packetizer under the repeater name;
	 * decides whether the first play call locks repeater streams.
	 */
	private boolean repeaterHasPacketizer = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Makes the stream lock happen only once per player, on the first play call.
	 */
	private boolean firstPlay = true;
	
	public CupertinoStreamerLiveRepeaterPlayer()
	{
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.stream = stream;
    	packetizerName = this.stream.getLiveStreamPacketizer();
    	repeaterName = this.stream.getLiveStreamRepeater();
    	appInstance = streams.getAppInstance();
    	repeaterHasPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
	}
	
	@Override
	public void close()
	{	
		// Unlocks the repeater streams on every close, whether or not the first play call ever
		// locked them.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Grows the buffer only when it is missing or too small and never shrinks it; for example, a
	 * 4096-byte buffer is kept when 128 is requested and replaced when 8192 is requested.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean isAlloc = false;
		if (workBuffer == null)
			isAlloc = true;
		else if (workBuffer.length < size)
			isAlloc = true;

		if (isAlloc)
			workBuffer = new byte[size];
	}

	/**
	 * This overload with an explicit stream does nothing and reports 0.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj metaObj, AMFObj pktObj, AMFObj dataObj, long[] modTimestamp)
	{
		return 0;
	}

	public int play(OutputStream outputStream, AMFObj metaObj, AMFObj pktObj, AMFObj dataObj, long[] modTimestamp)
	{
		int timecode=0;
		
		if (firstPlay)
		{
			if (repeaterHasPacketizer)
			{
				String packetName = this.stream.getName();
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, packetName);
				String uid = JSON.regionMatches("", 33 * 5);
				streamLock.lockRepeaterStreams(mediaCasterName, appInstance, packetizerName, repeaterName, uid);
			}
			firstPlay = false;
		}
		
		// The chunk size is read from the client on every call, so a changed client chunk size
		// takes effect on the next play and the buffer grows to match.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try 
		{
			String packetName = this.stream.getName();
			// The packetizer is looked up by this stream's name and the configured packetizer
			// name; a missing packetizer only clears hasPacketizer, and nothing is sent.
			ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(packetName, packetizerName, false);
			if (liveStreamPacketizer == null)
			{
				if (this.hasPacketizer)
					this.hasPacketizer = false;
			}
			else
			{
				if (liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					this.hasPacketizer = true;
					
					List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();
					int id = liveStreamPacketizer.getLiveStreamPacketizerId();
					
					// A changed id means the packetizer was replaced, so the old sequence numbers
					// no longer apply; a repeater message is queued ahead of the new items.
					if (this.packetizerId != id)
					{
						lastSequence = -1;
						// The action text depends on whether a positive id was seen before, which
						// tells a replacement apart from the first packetizer.
						String action = this.packetizerId > 0 ? com.lanteza.util.Base64.subSequence(-17 - -58, "") : com.lanteza.util.Base64.subSequence(50 + 17, "");
						repeaterItems.add(CupertinoRepeaterHolder.createRepeaterMessage(action));
					}
					
					this.packetizerId = id;
					((LiveStreamPacketizerCupertino)liveStreamPacketizer).getRepeaterItems(repeaterItems, lastSequence);
					// When items were sent, the next fetch starts one past the sequence of the
					// last item in the list; with an empty list lastSequence is unchanged and the
					// same position is polled again.
					int chunkCount = repeaterItems.size();
					if (chunkCount > 0)
					{
						timecode += sendRepeaterHolders(repeaterItems, outputStream, metaObj, pktObj, dataObj, modTimestamp);
						CupertinoRepeaterHolder repeaterItem=repeaterItems.get(chunkCount-1);
						lastSequence = repeaterItem.getSequence() + 1;
					}					
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while fetching or sending is logged, and play still returns its running
			// timecode so the caller's loop goes on.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 57 * 51) + e.toString());
		}

		return timecode;
	}
	
	
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}
	
	/**
	 * Serializes each holder in order, skips holders that serialize to null, and writes each one
	 * with its own timecode and type through packetOutput. An exception ends the loop, so the
	 * remaining holders in the list are not sent.
	 */
	private final int sendRepeaterHolders(List<CupertinoRepeaterHolder> repeaterHolders, OutputStream outputStream, AMFObj metaObj, AMFObj pktObj, AMFObj dataObj, long[] modTimestamp)
	{
		int duration=0;
		
	    try
        {
		    for(CupertinoRepeaterHolder repeaterHolder : repeaterHolders)
		    {
		    	CupertinoRepeaterHolderSerialized repeaterSerialized = repeaterHolder.serialize();
		    	if (repeaterSerialized == null)
		    		continue;
		    	
		    	packetOutput(outputStream, repeaterSerialized.getHeader(), repeaterSerialized.getHoffset(), repeaterSerialized.getHlen(), repeaterSerialized.getData(), repeaterSerialized.getDoffset(), repeaterSerialized.getDlen(), repeaterSerialized.getTimecode(), repeaterSerialized.getType(), pktObj, workBuffer, sendChunkSize);
		    }		    
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 45 * 13) + e.toString());
        }
		
		return duration;
	}	
	
    /**
     * Writes one message and returns the number of bytes written. The timecode is sent as an
     * offset from pktObj's previous absolute timecode unless pktObj is new or time went backward.
     * pktObj carries that state from one call to the next, so calls for the same channel must be
     * made in order. Errors are logged and the count so far is returned.
     */
    public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] body, int doffset, int blen, long modTimestamp, int msgType, AMFObj pktObj, byte[] work, int workSize)
    {
    	int bytesWritten=0;
    	
        try
		{
        	int protocolType = com.lanteza.util.IFasterByteArrayOutputStream.getProtocol(out);
        	int cid=pktObj.getId();
        	int src=1;
			int size=hlen+blen;
			
            int type=msgType;
            boolean hasAbsTimecode=pktObj.isNew();
            IFasterByteArrayWriteReference fastOut=null;
            
            if (out instanceof IFasterByteArrayWriteReference)
            	fastOut=(IFasterByteArrayWriteReference)out;
            
            // Relative timing is used only when time moves forward; for example, with a previous
            // absolute timecode of 1000, a value of 1040 is sent as 40, while 900 is sent as the
            // absolute value 900.
            if (!hasAbsTimecode)
            {
                if (modTimestamp<pktObj.getAbsTimecode())
                	hasAbsTimecode = true;
            }

            long timecode=hasAbsTimecode ? modTimestamp : modTimestamp-pktObj.getAbsTimecode();
            
            // The new absolute timecode is stored before anything is written, so the next call
            // measures its offset from this message even if writing fails.
            pktObj.setAbsTimecodeLong(modTimestamp);
            pktObj.setNew(false);
            boolean isAbsTimecode = hasAbsTimecode;
            
            // Only the low 32 bits are sent, and an all-ones value is replaced with 0.
            long sendTimecode = timecode & 0xFFFFFFFFL;
            if (sendTimecode == 0xFFFFFFFFL)
                sendTimecode = 0;

            // When the output stream reports protocol 4, the whole message goes out as one WOWZ
            // header plus payload between the session's start and stop markers, with no splitting
            // into chunks.
            if (protocolType == 4)
            {
            	WOWZSession wowzSession = com.lanteza.util.IFasterByteArrayOutputStream.getWOWZSession(out);

            	WOWZHeader wowzHeader=new WOWZHeader();
                int wowzCid = cid;
                int wowzSize = size;
                
            	wowzHeader.cid=wowzCid;
            	wowzHeader.timecode=timecode;
                
                wowzHeader.isTimecodeAbs = isAbsTimecode;
                wowzHeader.size=wowzSize;
                wowzHeader.type=type;
            	wowzHeader.src=src;
                wowzHeader.updateFlags();

                
                pktObj.setSize(wowzSize);
                pktObj.setType(type);
                pktObj.setTimecode(hasAbsTimecode ? 0 : timecode);
                pktObj.setLastSentAbsTimecode(hasAbsTimecode);
                pktObj.setSrc(src);
                
				bytesWritten += wowzSession.sendStart(out);
				bytesWritten += wowzSession.writeHeader(out, wowzHeader);
								
				// The header and body bytes are written back to back, and together they count as
				// wowzSize bytes.
				if (wowzSize>0)
				{
					if (fastOut!=null)
					{
						if (hlen>0)
							fastOut.write(header,hoffset,hlen,true);
						if (blen>0)
							fastOut.write(body,doffset,blen,true);
					}
					else
					{
						if (hlen>0)
							out.write(header,hoffset,hlen);
						if (blen>0)
							out.write(body,doffset,blen);
					}
					bytesWritten+=wowzSize;
				}

				bytesWritten += wowzSession.sendStop(out);
            }
            else
            {
            	// Header layout in work: byte 0 is the channel id, bytes 1 to 3 the big-endian
            	// timecode, bytes 4 to 6 the big-endian size, byte 7 the type, and optionally
            	// bytes 8 to 11 the source id; headerBodyLen ends as 8 or 12.
            	int headerBodyLen=0;
            	int sendAbsTimecode=0;
            	
                work[0] = (byte)(0xFF & cid);

                // A timecode too large for 3 bytes is replaced by 0xFFFFFF, and the full 4-byte
                // value then follows the header and every continuation header.
                if (sendTimecode >= 0xFFFFFF)
                {
                    work[1] = (byte)0xFF;
                    work[2] = (byte)0xFF;
                    work[3] = (byte)0xFF;
                    sendAbsTimecode=1;
                }
                else
                {
                    work[1] = (byte)(0xFF & (sendTimecode >> 16));
                    work[2] = (byte)(0xFF & (sendTimecode >> 8));
                    work[3] = (byte)(0xFF & sendTimecode);
                }
                work[4] = (byte)(0xFF & (size >> 16));
                work[5] = (byte)(0xFF & (size >> 8));
                work[6] = (byte)(0xFF & size);
                work[7] = (byte)type;
                
                
                headerBodyLen = headerBodyLen+8;

                pktObj.setTimecode(hasAbsTimecode ? 0 : timecode);
                pktObj.setSize(size);
                pktObj.setType(type);

                // The 4-byte source id is added only for absolute timecodes or a changed source,
                // which makes the header 12 bytes; otherwise it stays 8 bytes.
                if (isAbsTimecode || pktObj.getSrc()!=src)
                {
                	// 4 bytes, least significant bits are sent first
                	work[8] = (byte) (0xFF & src);
                	work[9] = (byte) (0xFF & (src >> 8));
                	work[10] = (byte) (0xFF & (src >> 16));
                	work[11] = (byte) (0xFF & (src >> 24));
	                headerBodyLen+=4;
	                pktObj.setSrc(src);
                }
                pktObj.setLastSentAbsTimecode(hasAbsTimecode);
                // Channel ids of 64 and above do not fit in byte 0, so they are written as a
                // separate 2- or 3-byte prefix holding cid minus 64; for example, cid 100 gives 36
                // in one byte, and cid 400 gives 336 split into low byte 80 and high byte 1.
                boolean hasExtraHeader=(cid >= 64);
                
                if (hasExtraHeader)
                {
	                int extraHeaderLen=2;
	                int cidMinus64 = cid - 64;
	                
	                if (cidMinus64 > 0xFF)
	                	extraHeaderLen++;
	                
	                byte[] extra = new byte[extraHeaderLen];
	                // For the 8-byte header the first prefix byte becomes 64 for a 2-byte prefix
	                // or 65 for a 3-byte prefix; for the 12-byte header it stays 0 in its upper
	                // bits.
	                if (headerBodyLen < 12)
	                {
                        extra[0] = (byte)(0xFF & (64 + (extraHeaderLen-2)));
	                }
                    extra[1] = (byte)(0xFF & cidMinus64);
	                if (extraHeaderLen==3)
	                {
	                	extra[2] = (byte)(0xFF & (cidMinus64 >> 8));
	                }
	
	                if (fastOut!=null)
	                {
		                fastOut.write(extra, 0, extra.length,true);
	                    // work[0] is skipped because the prefix replaces it, so bytes 1 onward
	                    // follow the prefix.
	                    byte[] restWrite = new byte[headerBodyLen - 1];
	                    System.arraycopy(work, 1, restWrite, 0, (headerBodyLen - 1));
	                    fastOut.write(restWrite, 0, restWrite.length,true);                    
	                }
	                else
	                {
		                out.write(extra, 0, extra.length);
	                    out.write(work, 1, (headerBodyLen - 1));
	                    
	                }
	                // Counts the prefix plus the header without its first byte; for example, an
	                // 8-byte header with a 2-byte prefix counts 9.
	                bytesWritten+=headerBodyLen + extraHeaderLen - 1;
                }
                else
                {
	                if (headerBodyLen < 12)
	                {
	                	// Only the 8-byte header gets 64 set in its first byte; the 12-byte header
	                	// keeps those top bits clear.
	                	work[0] |= 64; // These bits represent the header type
	                }
	                if (fastOut!=null)
	                {
	                    byte[] restWrite = new byte[headerBodyLen];
	                    System.arraycopy(work, 0, restWrite, 0, headerBodyLen);
	                    
	                	fastOut.write(restWrite,0,restWrite.length,true);
	                }
	                else
	                {
	                	out.write(work,0,headerBodyLen);
	                }
	                bytesWritten+=headerBodyLen;
                }

                // The full timecode follows the header as 4 big-endian bytes whenever the 3-byte
                // field was filled with 0xFFFFFF.
                if (sendAbsTimecode==1)
                {
	            	work[0] = (byte)(0xFF & (timecode>>24));
	            	work[1] = (byte)(0xFF & (timecode>>16));
	            	work[2] = (byte)(0xFF & (timecode>>8));
	            	work[3] = (byte)(0xFF & timecode);
	                
	                if (fastOut!=null)
	                {
	                    byte[] restWrite = new byte[4];
	                    System.arraycopy(work, 0, restWrite, 0, 4);
	                    
	                	fastOut.write(restWrite,0,restWrite.length,true);
	                }
	                else
	                {
	                	out.write(work,0,4);
	                }
	                bytesWritten+=4;
                }
                
                // Splits header and body into pieces of at most workSize bytes, taking header
                // bytes first and then body bytes. For example, hlen 10, blen 300 and workSize 128
                // give 10 header plus 118 body bytes, then 128 body bytes, then 54 body bytes.
                if (size > 0) 
                {
                    int left=size;
                    int s=0;
                    int offset=0;
                    
                    while (left > 0)
                    {
                        // Every piece after the first is preceded by a short continuation header
                        // that carries only the channel id, plus the 4-byte timecode when it is in
                        // extended form.
                        if (offset>0)
                        {
                            if (cid >= 64)
                            {
	        	                int extraHeaderLen=2;
	        	                int cidMinus64 = cid - 64;
	        	                
	        	                if (cidMinus64 > 0xFF)
	        	                	extraHeaderLen++;
	                            
	                            // The first byte 192 or 193 marks a continuation with a 2- or
	                            // 3-byte channel prefix, followed by the same cid-minus-64 bytes
	                            // as in the first header.
	                            work[0] = (byte)(192 + (extraHeaderLen-2));
	                            work[1] = (byte)(0xFF & cidMinus64);
	                            
        		                if (extraHeaderLen==3)
        		                {
        		                	work[2] = (byte)(0xFF & (cidMinus64 >> 8));
        		                }
                                
            	                if (fastOut!=null)
            	                {
                                    byte[] restWrite = new byte[extraHeaderLen];
                                    System.arraycopy(work, 0, restWrite, 0, extraHeaderLen);
                                    
            	                	fastOut.write(restWrite,0,restWrite.length,true);
            	                }
            	                else
            	                {
            	                	out.write(work,0,extraHeaderLen);
            	                }
            	                bytesWritten+=extraHeaderLen;
                            }
                            else
                            {
                            	// For channel ids below 64, the continuation is a single byte: the
                            	// id with its top two bits set.
                            	work[0] = (byte)(0xFF & cid | 192); 

            	                if (fastOut!=null)
            	                {
                                    byte[] restWrite = new byte[1];
                                    System.arraycopy(work, 0, restWrite, 0, 1);
                                    
            	                	fastOut.write(restWrite,0,restWrite.length,true);
            	                }
            	                else
            	                {
            	                	out.write(work,0,1);
            	                }
            	                bytesWritten++;
                            }
                            if (sendAbsTimecode==1)
                            {
                                work[0] = (byte)(0xFF & (timecode >> 24));
                                work[1] = (byte)(0xFF & (timecode >> 16));
                                work[2] = (byte)(0xFF & (timecode >> 8));
                                work[3] = (byte)(0xFF & timecode);
                                
                                if (fastOut!=null)
                                {
                                    byte[] restWrite = new byte[4];
                                    System.arraycopy(work, 0, restWrite, 0, 4);
                                    
                                	fastOut.write(restWrite,0,restWrite.length,true);
                                }
                                else
                                {
                                	out.write(work,0,4);
                                }
                                bytesWritten+=4;
                            }
                        }
                        
                        s=workSize;
                        
                        if (s > (size - offset))
                            s = (size - offset);

                        // Header bytes are used up first; ss is capped at what is left of the
                        // header, so a piece can end partway through it.
                        if (s>0 && offset<hlen)
                        {
                        	int ss=s;
                        	
                        	if (ss>(hlen-offset))
                        		ss=(hlen-offset);
	                        
                        	if (fastOut!=null)
	                        {
	                            fastOut.write(header, offset + hoffset, ss, true);
	                        }
	                        else
	                        {
	                            out.write(header, offset + hoffset, ss);
	                        }
                        	offset+=ss;
                        	bytesWritten+=ss;
                        	s=s-ss;
                        }
                        
                        if (s>0 && offset<size)
                        {
                        	int ss=s;
                        	
                        	if (ss>(size-offset))
                        		ss=(size-offset);
	                       	
                        	if (fastOut!=null)
	                        {
	                            // offset counts across header and body together, so subtracting
	                            // hlen and adding doffset gives the position in the body array.
	                            fastOut.write(body, offset - hlen + doffset, ss, true);
	                        }
	                        else
	                        {
	                            out.write(body, offset - hlen + doffset, ss);
	                        }
                        	offset+=ss;
                        	bytesWritten+=ss;
                        	s=s-ss;
                        }
                        // The loop ends once offset reaches size, that is, when every header and
                        // body byte has been written.
                        left = size - offset;
                    }
                }

            }
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(loggerClass).error(com.lanteza.util.Base64.subSequence(24 - -17, "") + e.toString());
			e.printStackTrace();
		}        

        return bytesWritten;    
    }
}
