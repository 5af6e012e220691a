/*
 * Splits the bytes received on one connection into chunks, reassembles them into complete messages
 * and routes each finished message. processNextRequest first joins any bytes left over from the
 * previous call to the new data. It then parses headers in one of two framings: the WOWZ session
 * header when the connection protocol is 4, or the one-byte basic header format otherwise.
 * Payloads are appended to a per-chunk-id AMFObj kept in the connection's reqAMFObjs list, which
 * also holds the header state between calls. Complete audio, video and data messages are fed to a
 * media stream, control messages are handled inline, and command and data messages are passed to
 * NetConnectionProcessFunctions. An unread tail, a pending chunk id and still-partial functions
 * are stored back on the connection, so the next call resumes where this one stopped.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
    /**
     * Logs the client id, then closes the connection. An exception from close is logged and not
     * rethrown, so the caller's parsing loop carries on.
     */
    private static void closeConnection(INetConnection netConnection)
    {
        WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.subSequence(29+67, "")+netConnection.getClientId());
        if (netConnection != null)
        {
        	try
        	{
        		netConnection.close();
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(35*3, "")+e.toString());
        	}
        }
    }

    /**
     * Only the last datasize bytes before buffer.limit() are new input. The functions list
     * collects RequestFunctions for the caller. Functions still partial when parsing ends are
     * moved out of this list and back onto the connection.
     */
    public static void processNextRequest(INetConnection netConnection, ByteBuffer buffer, int fileuuid, int datasize, List functions)
    {
    	try
    	{
	    	byte[] leftOverData;
	    	int leftOverCID;
	        int b = 0;
	        
		  	List reqAMFObjs;
		    boolean errClose = false;
		    
		    byte[] rawBytes = null;
	        
    		// The stored leftover is cleared before parsing starts. The unread tail saved at the
    		// end then replaces it instead of adding to it.
    		leftOverData = netConnection.getLeftOverData();
    		leftOverCID = netConnection.getLeftOverCID();
    		netConnection.clearLeftOverData();
	        if (leftOverData != null)
	        {
	        	// Example: 10 leftover bytes and 100 new bytes give a 110-byte array with the new
	        	// bytes copied after the old ones. datasize becomes 110 and b starts at 0.
	        	int newdatasize = datasize+leftOverData.length;
	        	rawBytes = new byte[newdatasize];
	        	System.arraycopy(leftOverData, 0, rawBytes, 0, leftOverData.length);
	        	buffer.position(buffer.limit()-datasize);
	            buffer.get(rawBytes, leftOverData.length, datasize);
	            datasize = newdatasize;
	        }
	        else
	        {
		        // read straight from the backing array when there is one, datasize becomes the end offset
		        try {
		        	rawBytes = buffer.array();
		        	// Here b is the offset of the new bytes in the array and datasize becomes the
		        	// end offset. For example, limit 200 and datasize 50 give b = 150 and datasize
		        	// = 200.
		        	b = buffer.limit() - datasize;
		        	datasize += b;
		        }catch(Exception e) {}
		        // If there is no backing array, the new bytes are copied into a fresh array, so b
		        // stays 0 and datasize stays a plain length.
		        if(rawBytes == null) {
			        rawBytes = new byte[datasize];
			        buffer.position(buffer.limit() - datasize);
			        buffer.get(rawBytes);
		        }
	        }
	
		  	// Partial functions from earlier calls are registered again by chunk id and added back
		  	// to functions, so a continued message can find its function. They are then cleared
		  	// from the connection because the final loop re-adds any that are still partial.
		  	Map amfobjs = new HashMap();
		  	Map partials = netConnection.getPartialFunctions();
		  	Set keys = partials.keySet();
		  	for(Iterator iter = keys.iterator(); iter.hasNext();)
		  	{
		  		Integer id = (Integer)iter.next();
		  		amfobjs.put(id, partials.get(id));
		  		functions.add(partials.get(id));
		  	}
		  	
		    netConnection.clearPartialFunctions();
		    // reqAMFObjs is indexed by chunk id and lives across calls. The size, type, source and
		    // timecodes it keeps are what the shorter headers reuse.
		    reqAMFObjs = netConnection.getReqAMFObjs();
	        
	        MediaStreamMap streams = netConnection.getStreams();
	        
	        // Caps the payload of each chunk in the basic-header framing. It is updated inside the
	        // loop when a type 1 message arrives.
	        int chunkSize = netConnection.getReceiveChunkSize();
	        
	        // lastStream and lastFUID let consecutive media messages for the same stream id skip
	        // the stream lookup.
	        IMediaStream lastStream = null;
	        int lastFUID = -1;
	        AMFObj amfobj = null;
	        int lastCID = -1;
	        int protocol = netConnection.getProtocol();
	        
	        WOWZSession wowzsession = netConnection.getWowzSession();
	        
	        while(true)
	        {
	        	// bptr marks where this chunk began, so the basic-header path can rewind b and
	        	// keep the whole incomplete chunk as leftover.
	        	int bptr = b;
	        	
	        	int cid;
	        	int streamId;
	        	int clen;
	        	int rpc_type;
		
		        if(protocol == 4) // WOWZ framing
		        {
		        	WOWZHeader wowzheader = null;
			        // A pending chunk id means the previous call stopped inside a WOWZ message
			        // body, so the next bytes are body data with no header in front of them.
			        if(leftOverCID >= 0)
			        {
			        	cid = leftOverCID;
			        	leftOverCID = -1;
			        }
			        else
			        {
				        wowzheader = wowzsession.parseHeader(rawBytes, b, datasize-b);
			        	if(wowzheader == null) break;			        	 
			        	int headerSize = wowzsession.getHeaderSize(wowzheader.flags);
		
			        	// Nothing is consumed until the header and up to 512 body bytes are all
			        	// present. On a break, b still points at the header, so it is saved as
			        	// leftover.
			        	if((b + headerSize + Math.min(wowzheader.size,512)) > datasize) break;
			        	b += headerSize;
				        WOWZProtocolMsgResponse result = wowzsession.handleMessage(wowzheader, rawBytes, b, Math.min(wowzheader.size,512));
				        // A close request closes the connection, but parsing of the remaining
				        // bytes in this call continues.
				        if(result.action == 2) // close requested
				        {
				    		WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence(63+113, "")+result.description);
						    closeConnection(netConnection);
				        }
			        
			        	// Protocol messages are handled entirely by the session and skipped. They
			        	// never reach an AMFObj.
			        	if(wowzheader.isProtocol)
			        	{
					        if(wowzsession.handleProtocolMessage(wowzheader, rawBytes, b, Math.min(wowzheader.size,512)).action == 2)
					        {
					    		WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.regionMatches("", 45-(-5))+result.description);
							    closeConnection(netConnection);
					        }
					        b += Math.min(wowzheader.size,512);
					        continue;
			        	}
			        	cid = wowzheader.cid;
			        }
			        	
			        if(lastCID != cid)
			        {
			        	// If no object exists for this chunk id, one is created and the list is
			        	// padded with nulls so that set(cid) is in range. For example, a list of
			        	// size 3 with cid 5 gets nulls added at indexes 3, 4 and 5, then index 5
			        	// is set.
			        	amfobj = cid<reqAMFObjs.size()?(AMFObj)reqAMFObjs.get(cid):null;
				
			        	if(amfobj == null) {
			        		amfobj = new AMFObj(cid, netConnection.getObjectEncoding());
				        	while(reqAMFObjs.size() <= cid) reqAMFObjs.add(null);
				        	reqAMFObjs.set(cid, amfobj);
				        }
			        	lastCID = cid;
			        }
			        
			        // A null header means this is body continuation, so the fields stay as they
			        // were. A new header resets the container to start a new message.
			        if(wowzheader!=null)
			        {
			        	amfobj.setSize(wowzheader.size);
			        	amfobj.setType(wowzheader.type);
			        	amfobj.setSrc(wowzheader.src);
			        	if(wowzheader.isTimecodeAbs)
			        		amfobj.setAbsTimecodeLong(wowzheader.timecode);
			        	else
			        		amfobj.incAbsTimecode(wowzheader.timecode);
			            amfobj.clearByteContainer();
			        }
			        
			        streamId = amfobj.getSrc();
		            rpc_type = amfobj.getType();
		            // clen is the number of bytes the message still lacks. A negative value means
		            // the container holds more than the declared size. The first time this happens
		            // the connection is closed and the loop stops. If the connection was already
		            // closed in this call, the chunk is treated as empty.
		            clen = amfobj.getSize() - amfobj.getByteContainerLevel();
		            if(clen < 0) {
		                WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(825/212, "")+clen);
		            	if (!errClose)
		                {
		                    closeConnection(netConnection);
		                    errClose = true;
		                    break;
		                }
		            	clen = 0;
		            }
		            
		            // Example: 300 bytes are missing and 120 are available. All 120 are consumed
		            // and the chunk id is kept, so the next call continues this body without a
		            // header.
		            if(clen > (datasize-b))
		            {
		            	clen = datasize - b;
		            	leftOverCID = cid;
		            }
		        }
		        else
		        {
		        	// basic header format selects the length of the chunk message header
		        	int headerLen = 1;
			        // The top two bits of the first byte select the header length: 12, 8, 4 or 1
			        // byte.
			        switch(rawBytes[b] & 0xc0)
			        {
				        default:
				        	String sHeadptr = Integer.toHexString(0xff & rawBytes[b]);
				        	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.regionMatches("", 61+76)+sHeadptr+Base64.subSequence(898/151, "")+b);
				        	if (!errClose)
				            {
				                closeConnection(netConnection);
				                errClose = true;
				            }
				        	break;
				        case 0x00 : 
				        	headerLen = 12;
				        	break;
				        case 0x40 : 
				        	headerLen = 8;
				        	break;
				        case 0x80 : 
				        	headerLen = 4;
				        	break;
				        case 0xc0 : 
				        	headerLen = 1;
			        }
			
			        int i = 0;
			        // The low six bits are the chunk id. The values 0 and 1 mean the id continues
			        // in 1 or 2 further bytes, and the id is then 64 plus their value. b is left
			        // on the last id byte so that the b++ below steps onto the message header.
			        cid = (rawBytes[b] & 0x3f);
			        if(cid <= 1)
			        {
			        	b++;
			            i = cid + 1;
			          	if((b+i) > datasize) {
			            	b = bptr;
			            	break;
			            }
			          	
			            cid = 64 + BufferUtils.byteArrayToInt(rawBytes, b, i, true);
			            b += i - 1;
			        }
			        	
			        if(lastCID != cid)
			        {
			        	amfobj = cid<reqAMFObjs.size()?(AMFObj)reqAMFObjs.get(cid):null;
				
			        	if(amfobj == null) {
			        		amfobj = new AMFObj(cid, netConnection.getObjectEncoding());
				        	while(reqAMFObjs.size() <= cid) reqAMFObjs.add(null);
				        	reqAMFObjs.set(cid, amfobj);
				        }
			        	lastCID = cid;
			        }
		
			        // If the header is incomplete, b rewinds to the chunk start and the chunk is
			        // retried on the next call.
			        if((b + headerLen + i) > datasize) {
			            b = bptr;
			            break;
			        }
			            
			        b++;
			
			        // -1 marks a 1-byte header, which carries no timestamp field.
			        long timecode = -1L;
			        if(headerLen >= 4)
			        {
				        // A 3-byte value of 0xFFFFFF means a 4-byte extended timestamp follows the
				        // header. The flag is only set here, so 1-byte continuation headers keep
				        // it and read the extended field too.
				        timecode = BufferUtils.byteArrayToInt(rawBytes, b, 3, false);
			        	amfobj.setLongTimecode(timecode == 0x00FFFFFFL);
			        	b += 3;
			       	}
			
			        if(headerLen >= 8)
				    {
				        // The message length is 3 bytes, followed by a 1-byte type id.
				        int msgSize = BufferUtils.byteArrayToInt(rawBytes, b, 3, false);
				        b += 3;
				        amfobj.setSize(msgSize);
				        amfobj.setType(0xff & rawBytes[b]);
				        b++;
				    }
			
			        if(headerLen == 12)
			        {
			            // Only the 12-byte header carries the 4-byte source (stream) id.
			            amfobj.setSrc(BufferUtils.byteArrayToInt(rawBytes, b, 4, true));
			            b += 4;
			        }
			
			        if(amfobj.isLongTimecode())
			        {
			        	if((b + 4) > datasize) {
				            b = bptr;
				            break;
				        }
			        	
			        	timecode = BufferUtils.byteArrayToLong(rawBytes, b, 4, false);
			        	amfobj.setTimecode(timecode);
			        	b += 4;
		            }

					streamId = amfobj.getSrc();
		            rpc_type = amfobj.getType();
			        
			        // Any header with a timestamp starts a new message. A 1-byte header keeps
			        // filling the current one.
			        if(headerLen >= 4)
				    {
			        	amfobj.clearByteContainer();
				    }
			        
			        clen = amfobj.getSize() - amfobj.getByteContainerLevel();
			        			        
			        if(clen < 0)
			        {
			            WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(26+99, "")+clen);
			        	if (!errClose)
			            {
			                closeConnection(netConnection);
			                errClose = true;
			                break;
			            }
			            clen = 0;
			        }
			        
			        // Example: a 300-byte message with a chunk size of 128 arrives as payloads of
			        // 128, 128 and 44 bytes.
			        if(clen > chunkSize)
			        {
			            clen = chunkSize;
			        }
			    
			        // The whole chunk payload must be present. Otherwise b rewinds so that the
			        // header is parsed again next time.
			        if((b + clen) > datasize) 
		            {
			        	b = bptr;
			        	break;
		            }
						            
			        // A 1-byte header reuses the stored timecode. A 4- or 8-byte header stores its
			        // value as the new timecode unless an extended timestamp was read.
			        if(timecode == -1L)
			        {
			        	timecode = amfobj.getTimecode();
			        }
			 		else if(headerLen < 12)
			        {
			        	if (!amfobj.isLongTimecode())
			        	{
			        		amfobj.setTimecode(timecode);
			             }
			         }

			        // The absolute timecode is set only on the first chunk of a message. An
			        // extended timestamp is taken as absolute, a 12-byte header sets it as
			        // absolute, and the other headers add a delta.
			        if(amfobj.isByteContainerEmpty()) {
			        	long absTimecode = amfobj.getAbsTimecode();
			        	
			        	if(amfobj.isLongTimecode())
				        {
			        		amfobj.setAbsTimecodeLong(timecode);
		        			String sSetTimecodeLong = JSON.regionMatches("", 204/50);
			        	}
			        	else if (headerLen == 12)
			            {
			        		// The stored absolute value is split into the bits above 24 and the
			        		// low 24 bits. A small low part combined with a new value within 250
			        		// of 2^24 (16777216 − 250 = 16776966) is placed in the previous 24-bit
			        		// period. Example: stored 0x1000064 (high 0x1000000, low 100) and
			        		// timecode 16777000 give newTC = 16777000.
			        		long highTC = absTimecode & ~0xFFFFFFL;
			        		long lowTC = absTimecode & 0xFFFFFFL;
			        		
			        		if(highTC > 0 && lowTC <= 250L && timecode >= 16776966L)
			        		{
			        			// overflow check for past timecodes
			        			long newTC = highTC - 0x1000000L + timecode;
			        			
			        			amfobj.setAbsTimecodeLong(newTC);

			        			String sSetLowTCOverflow = Base64.subSequence(4 - (-47), "");
			        			WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.subSequence(106-18, "")+highTC+Base64.subSequence(1355/204, "")+lowTC+JSON.regionMatches("", 21*49)+timecode+JSON.regionMatches("", 63*53)+newTC);
			        			
			        		}
			        		else
			        		{
				        		amfobj.setAbsTimecodeShort(timecode);
				        		// When no absolute timecode has been set yet, the 12-byte value is
				        		// also kept as the per-message timecode.
				        		if(absTimecode == 0L)
				        		{
				        			amfobj.setTimecode(timecode);
				        		}
			        			String sSetTimecodeShort = JSON.regionMatches("", 49*21);			
			        		}
			            } else {
			        		amfobj.incAbsTimecode(timecode);
			        		String sincTimeCode = JSON.regionMatches("", 25*61);
			            }
			        }
		        }

		        boolean cbFlag = false;
		        List messages = null;
		        AMFObjChunk chunk = null;
		        // The payload range is added and the fill level raised by clen. cbFlag tells
		        // whether the message is now complete.
		        amfobj.addChunk(rawBytes, b, clen);
		        amfobj.incByteContainerLevel(clen);
	            cbFlag = amfobj.isByteContainerFull();
		
		        if(cbFlag)
		        {
		        	// The first chunk is kept so control messages can read their fields from its
		        	// start. The extended-timestamp flag is reset so the next message's header
		        	// sets it again.
		        	messages = amfobj.getChunks();
			        if(messages.size() > 0) {
				        chunk = (AMFObjChunk)messages.get(0);
			        }
		            amfobj.clearByteContainer();
		            amfobj.setLongTimecode(false);
		        }
		        
		        if(cbFlag)
		        {
		        	// audio (8), video (9) and data (18, 15) go to the target stream
		        	if((rpc_type == 8 || rpc_type == 9 || rpc_type == 18 || rpc_type == 15) && streamId > 0)
		            {
			            // The stream is looked up only when the stream id changes. The
			            // connection's target stream takes precedence over the stream map, and
			            // this step casts to the concrete NetConnection.
			            if(streamId != lastFUID)
			            {
			            	NetConnection nc = (NetConnection)netConnection;
			            	lastStream = nc.getTargetStream();
			            	
			            	if (lastStream == null)
				            {
			            		lastStream = streams.getStream(netConnection, streamId);
				            }
			            }
			            // lastFUID is set only after a successful lookup. It is reset to -1
			            // otherwise, so the next message looks the stream up again.
			            if(lastStream != null)
			            {
			            	lastFUID = streamId;
				            NetConnection nc = (NetConnection)netConnection;
			            	int size2 = amfobj.getSize();
		            		
				            // For each media type the size and absolute timecode are set, a packet
				            // is started, every chunk is fed in order, and the bytes are counted
				            // as media input.
				            if(rpc_type == 8)
				            {
					            lastStream.setAudioSize(size2);
					            lastStream.setAudioTC(amfobj.getAbsTimecode());
					            lastStream.startAudioPacket();
						    	for(int i = 0; i < messages.size(); i++)
					            {
						    		chunk = (AMFObjChunk)messages.get(i);
						    		lastStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
						    		nc.incrementMediaInBytes(chunk.len);
					            }
				            }
				            else if(rpc_type == 9)
				            {
					            lastStream.setVideoSize(size2);
					            lastStream.setVideoTC(amfobj.getAbsTimecode());
					            lastStream.startVideoPacket();
						    	for(int i = 0; i < messages.size(); i++)
					            {
						    		chunk = (AMFObjChunk)messages.get(i);
						    		lastStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
						    		nc.incrementMediaInBytes(chunk.len);
					            }
				            }
				            else if(rpc_type == 18 ||  rpc_type == 15)
				            {
				            	lastStream.setDataType(rpc_type);
					            lastStream.setDataSize(size2);
					            lastStream.setDataTC(amfobj.getAbsTimecode());
					            lastStream.startDataPacket();
						    	for(int i = 0; i < messages.size(); i++)
					            {
						    		chunk = (AMFObjChunk)messages.get(i);
						    		lastStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
						    		nc.incrementMediaInBytes(chunk.len);
					            }
				            }
			            }
			        	else
			        	{
			            	lastFUID = -1;
			        	}
		            }
		        	
		        	// Data types 18 and 15 pass this test as well. They are delivered to the
		        	// stream above and also turned into request functions below.
		        	if(rpc_type != 8 && rpc_type != 9)
		        	{
			            if(rpc_type == 1) // set chunk size
			            {
			            	// The new size is read from the start of the first chunk. It is used
			            	// at once for later chunks in this call and stored on the connection
			            	// for later calls.
			            	if(chunk != null)
			            		chunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
			            	netConnection.setReceiveChunkSize(chunkSize);
				            WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.subSequence(418/89, "")+chunkSize);
			            }
			            else if(rpc_type == 3) // bytes read acknowledgement, value is not used
			            {
			            	int n = 0;
			            	if(chunk != null)
			            		n = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
						}
			            else if(rpc_type == 4) // user control message
			            {
			            	// The event type is the first 2 bytes. For event 3, a 4-byte stream id
			            	// sits at offset 2 and a 4-byte buffer length at offset 6.
			            	int evt = 0;
			            	if(chunk != null)
			            		evt = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);

							//client buffer
						    if(evt == 3)
			            	{
				            	int evtStreamId = 0;
				            	int bufferLengthMs = 0;

				            	if(chunk != null)
			            		{
			            			evtStreamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
			            			bufferLengthMs = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 6, 4);
			            		}

			            		// The buffer event is turned into a type 20 command holding a
			            		// name, transaction 0.0, an empty item and the buffer length. The
			            		// command is dispatched immediately rather than queued in
			            		// functions.
			            		AMFDataList reqList = new AMFDataList();
			        			reqList.add(new AMFDataItem(Base64.subSequence(-22 - (-5), "")));
					        	reqList.add(new AMFDataItem(0.0));
			       				reqList.add(new AMFDataItem());
			        			reqList.add(new AMFDataItem((double)bufferLengthMs));
			        			byte[] reqBytes = reqList.serialize();
		    					RequestFunction requestFunction = new RequestFunction();
		    					requestFunction.setSize(reqBytes.length);
		    					requestFunction.setSrc(evtStreamId);
		    					requestFunction.setType(20);
		    					requestFunction.setTimecode(amfobj.getAbsTimecode());
		    					requestFunction.setWmsNumber(cid);
		        				requestFunction.addData(reqBytes, 0, reqBytes.length);
		    					List requestFunctions = new ArrayList();
		    					requestFunctions.add(requestFunction);
								NetConnectionProcessFunctions.processFunctions(netConnection, requestFunctions);
			            	}
						    //ping request
						    else if(evt == 6)
			            	{
				            	int pingTime = 0;
				            	if(chunk != null)
			            			pingTime = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);

			            		// the ping response echoes the timestamp
			            		byte[] reqBytes = NetConnection.userControlMessage(NetConnection.USERCONTROL_PINGRESPONSE, pingTime);
		    					// The ping response is queued on the connection's response
		    					// functions, not written here.
		    					ResponseFunction responseFunction = new ResponseFunction(netConnection);
								responseFunction.addBytes(reqBytes);
								netConnection.getRespFunctions().add(responseFunction);
			            	}
						    //ping response
						    else if(evt == 7)
			            	{
				            	int pingTime = 0;
				            	if(chunk != null)
			            			pingTime = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
				            	netConnection.handlePingResult(pingTime, true);
			            	}
			            }
			            else if(rpc_type == 20 || rpc_type == 17 || rpc_type == 18 || rpc_type == 15 || rpc_type == 19 || rpc_type == 16)
			            {
			        		// A size of zero or less closes the connection the first time it is
			        		// seen and stops the loop.
			        		RequestFunction requestFunction = (RequestFunction)amfobjs.get(new Integer(cid));
			        		if(amfobj.getSize() <= 0)
			        		{
			        			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.regionMatches("", 122+8)+rpc_type+Base64.subSequence(1114/160, "")+amfobj.getSize());
								if (!errClose)
					            {
					                closeConnection(netConnection);
					                errClose=true;
					                break;
					            }
			        		}
			        		
			        		boolean isRequestNull = (requestFunction == null);
			        		// a completed message always starts a new request function
			        		if(!isRequestNull)
			        			isRequestNull = true;
			    			
			        		if(isRequestNull)
			        		{
			        			// Each complete message gets a new function stored under its chunk
			        			// id. It is added to functions only if the declared size is
			        			// positive.
			        			requestFunction = new RequestFunction();
			        			requestFunction.setSize(amfobj.getSize());
			        			requestFunction.setSrc(amfobj.getSrc());
			        			requestFunction.setType(rpc_type);
			        			requestFunction.setTimecode(amfobj.getAbsTimecode());
			        			requestFunction.setWmsNumber(cid);
			        			amfobjs.put(new Integer(cid), requestFunction);
			        			if(amfobj.getSize() > 0)
			        				functions.add(requestFunction);
			            	}

			            	if(requestFunction != null)
		            		{
			            		for(int i = 0; i < messages.size(); i++)
					            {
				        			chunk = (AMFObjChunk)messages.get(i);
					            	requestFunction.addData(chunk.buffer, chunk.offset, chunk.len);		            		
					            }

			    		        // The finished function is processed on its own at once. It is
			    		        // then removed from functions and amfobjs, so the final loop and
			    		        // later chunks do not see it.
			    		        if(cbFlag)
			    		        {
			    		        	List singles = new ArrayList();
	            					singles.add(requestFunction);
	     							NetConnectionProcessFunctions.processFunctions(netConnection, singles);		                
	    				        	functions.remove(requestFunction);		            		            	
	    				        	amfobjs.remove(new Integer(cid));		            		            	
	            				}
	            			}
	            			else
	            			{
	    						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.regionMatches("", 7*29));
	            			}
			            }
		        	}
		        }
	            // The loop also ends when the cursor reaches the end of the data.
	            b += clen;
	            if(b >= datasize) break;
	        }

	        // Unread bytes left by a rewind or break are saved with the pending chunk id. If
	        // everything was consumed but a WOWZ body is unfinished, only the chunk id is saved.
	        if(b < datasize)
            {
	            netConnection.setLeftOverData(rawBytes, b, datasize-b, leftOverCID);
            }
	        else if(leftOverCID >= 0)
	        {
	            netConnection.setLeftOverData(null, 0, 0, leftOverCID);
	        }
		    
	        // Functions still marked partial go back onto the connection, keyed by their chunk id,
	        // and are removed from the caller's list. The next call restores them at the start.
	        for(Iterator iter = functions.iterator(); iter.hasNext();)
	        {
	        	RequestFunction function = (RequestFunction)iter.next();
	        	if(function.isPartial())
	        	{
	        		netConnection.addPartialFunction(new Integer(function.getWmsNumber()), function);
	        		iter.remove();
	        	}
	        }
	                
	    }
	    catch (Exception ex)
	    {
	    	// Exceptions are logged and not rethrown, so the caller cannot tell a failed parse
	    	// from a successful one.
	    	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence(11*31, "")+ex.toString());
	    	ex.printStackTrace();
	    }
	    finally
	    {
	    	// The buffer is released on every exit, so this method owns the buffer once it is
	    	// called.
	    	buffer.release();
	    }
    }

}
