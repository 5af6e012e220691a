/*
 * Turns the bytes a client sends into complete protocol messages and hands each one on.
 * processNextRequest first joins any bytes held back from the previous call to the new buffer. It
 * then reads chunk headers, either through the client's WOWZ session (protocol 4) or as RTMP-style
 * basic and message headers, and appends each payload slice to the AMFObj that reqAMFObjs holds
 * for that chunk stream id. When an AMFObj's container fills, the message is dispatched by type:
 * media goes to the owning stream, control messages change the chunk size, buffer time or ping
 * state, and command/data messages become RequestFunction objects run through flushFunction.
 * Unconsumed bytes and unfinished functions are stored back on the client so the next call resumes
 * where this one stopped; killConnection closes and unregisters the client on protocol errors.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Window used to spot a late message from before a 24-bit timecode rollover. If the stored
	 * absolute timecode is 0x1000010 (low bits 16, at most 250) and a new 12-byte header carries
	 * 0xFFFFF0 (at least 0x1000000-250), the message is placed in the previous epoch: 0x1000000 -
	 * 0x1000000 + 0xFFFFF0 = 16777200.
	 */
	public static final long TIMEROLLOVERSLOP = 250;

	// largest chunk stream id that a three byte basic header can carry
	private static final int MAXCHUNKSTREAMID = 65599;
	
	/**
	 * One contiguous slice to parse: myData holds the bytes, index is where parsing starts, and
	 * myDataLen is the exclusive end offset within myData, not a count from index.
	 */
	public static class ContentChunk
	{
		public byte myData[] = null;
		public int myDataLen = 0;
		public int index = 0;
	}
	
	/**
	 * Logs the client id, then closes the client's IoSession and removes the client from the vhost
	 * by id; the close and removal run only when both vhost and client are non-null.
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.subSequence(782 / 241, "")+client.getClientId());
		if (vhost != null && client != null)
		{
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
			{
				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
				}
			}
			// Runs even when close threw, because that exception is swallowed above.
			vhost.removeClient(client.getClientId());
		}

	}
	
	/**
	 * A function whose data is complete is run at once as a one-element list, then dropped from
	 * the caller's pending list and the client is touched. Partial functions stay in the list, and
	 * processNextRequest later moves them to the client's partial map.
	 */
	public static void flushFunction(IVHost vhost, Client client, List functions, RequestFunction reqFunction)
	{
		if (!reqFunction.isPartial())
		{
			List tmpList = new ArrayList();
			tmpList.add(reqFunction);
			RequestProcessFunctions.processFunctions(vhost, client, tmpList);
			functions.remove(reqFunction);
			client.touch();
		}
	}

	/**
	 * Valid input is requestBuff's backing array from requestOffset to
	 * requestOffset+requestBufferLen. The buffer is released in the finally block on every path,
	 * and any exception is logged and swallowed, so callers never see a failure.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer requestBuff, int requestOffset, int requestBufferLen, List functions)
	{
		int errorCount = 0;
		
		try
		{
			// The left-over state is read and then cleared, so whatever remains unparsed at the
			// end of this call replaces it rather than adding to it.
			byte[] bufLeftOver = client.getLeftOverData();
			int bufLeftOverMissing = client.getLeftOverMissing();
			int bufLeftOverCID = client.getLeftOverCID();
			client.clearLeftOverData();
			
			requestBuff.position(0);
			byte requestData[] = requestBuff.array();
			ContentChunk contentChunks[] = null;

			if (bufLeftOver != null)
			{
				// A known shortfall that this buffer can cover: chunk 0 is the held bytes plus
				// exactly the missing bytes, so the pending chunk is complete in one array, and
				// chunk 1 parses the rest in place. With 5 held bytes, 10 missing, offset 0 and
				// 100 new bytes, chunk 0 has length 15 and chunk 1 runs from index 10 to 100. If
				// the missing count equals the new length, there is only one chunk.
				if (bufLeftOverMissing > 0 && bufLeftOverMissing <= requestBufferLen)
				{
					contentChunks = new ContentChunk[(bufLeftOverMissing < requestBufferLen ? 2 : 1)];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = bufLeftOverMissing + bufLeftOver.length;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(bufLeftOver, 0, contentChunks[0].myData, 0, bufLeftOver.length);
					System.arraycopy(requestData, requestOffset, contentChunks[0].myData, bufLeftOver.length, bufLeftOverMissing);
					if (contentChunks.length > 1)
					{
						contentChunks[1] = new ContentChunk();
						contentChunks[1].myDataLen = requestOffset+requestBufferLen;
						contentChunks[1].myData = requestData;
						contentChunks[1].index = requestOffset+bufLeftOverMissing;
					}	
				}
				else
				{
					// Shortfall unknown (zero) or larger than this buffer: all new bytes are
					// appended after the held bytes and parsed from index 0.
					contentChunks = new ContentChunk[1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = requestBufferLen + bufLeftOver.length;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(bufLeftOver, 0, contentChunks[0].myData, 0, bufLeftOver.length);
					System.arraycopy(requestData, requestOffset, contentChunks[0].myData, bufLeftOver.length, requestBufferLen);
				}
			}
			else
			{
				// Nothing held back, so the request array is parsed in place from requestOffset.
				contentChunks = new ContentChunk[1];
				contentChunks[0] = new ContentChunk();
				contentChunks[0].myDataLen = requestOffset + requestBufferLen;
				contentChunks[0].myData = requestData;
				contentChunks[0].index = requestOffset;
			}
			
			// Partial functions from earlier calls are copied into a temporary map keyed by chunk
			// stream id and put back into functions, so more data can be added to them below. The
			// client's map is cleared here and refilled at the end.
			Map tmpPartialFunctions = new HashMap();
			Map curPartialFunctions = client.getPartialFunctions();
			Set keys = curPartialFunctions.keySet();
			Iterator keyIter = keys.iterator();
			while (keyIter.hasNext())
			{
				Integer key = (Integer) keyIter.next();
				tmpPartialFunctions.put(key, curPartialFunctions.get(key));
				functions.add(curPartialFunctions.get(key));
			}
			client.clearPartialFunctions();

			// build one AMFObj for each function id
			List reqAMFObjs = client.getReqAMFObjs();

			// streams stays null when the client has no application instance.
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();

			// this is the current receive chunk size
			int recvChunkSize = client.getReceiveChunkSize();

			IMediaStream stream = null;
			// lastSrc caches the stream id of the last media lookup, and lastWmsNumber caches the
			// chunk stream id whose AMFObj is held in amfObj. leftOverWMSNumber, when
			// non-negative, names a protocol 4 message whose body ran past the previous buffer, so
			// the next pass reads body bytes with no header.
			int lastSrc = -1;
			AMFObj amfObj = null;
			int lastWmsNumber = -1;
			int leftOverWMSNumber = bufLeftOverCID;

			int type,src,headerSize;
			WOWZHeader header = null;
			int clientProtocol = client.getProtocol();
			WOWZSession wowzSession = client.getWowzSession();
				
			
			for (int chunkIndex = 0; chunkIndex < contentChunks.length; chunkIndex++)
			{
				int index = contentChunks[chunkIndex].index;
				byte data[] = contentChunks[chunkIndex].myData;
				int dataLen = contentChunks[chunkIndex].myDataLen;
				int missing1 = 0;

				while (true)
				{
					// Rewind point: when a header or body is incomplete, index returns here so the
					// whole chunk is kept as left over.
					int lastIndex = index; // the index at the start of this chunk
					header = null;
					headerSize = 0;
					missing1 = 0;

					long timecode = -1;
					int sizeFromFiles = -1;
					long baHash = 0;
					int cid;
					int bufferSize;

					if (clientProtocol == 4)
					{
						/// ==========WOWZ=========
						if(leftOverWMSNumber<0)
						{
							// A null header ends this slice; because index has not moved, the
							// remaining bytes are stored as left over below.
							header = wowzSession.parseHeader(data, index, dataLen-index);
							
							if(header== null)
								break;
							
							headerSize= wowzSession.getHeaderSize(header.flags);
							
							// The header plus up to 512 body bytes must all be present before
							// anything is consumed, since handleMessage reads that capped length.
							if((index+headerSize)+ Math.min(header.size, 512) > dataLen)
								break;
							
							index+=headerSize;

							WOWZProtocolMsgResponse response = wowzSession.handleMessage(header, data, index, Math.min(header.size, 512));
							// A response action of 2 logs the description and closes the
							// connection through killConnection.
							if (response.action == 2)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(37*19, "")+response.description);
								killConnection(vhost, client);
							}

							// Protocol messages are handled entirely by the session: their capped
							// body is skipped and never reaches an AMFObj.
							if (header.isProtocol)
							{
								if (wowzSession.handleProtocolMessage(header, data, index, Math.min(header.size, 512)).action == 2)
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(-21-24, "")+response.description);
									killConnection(vhost, client);
								}
								index += Math.min(header.size, 512);
								continue;
							}

							cid = header.cid;
							// An id beyond MAXCHUNKSTREAMID, or a negative one, closes the
							// connection. Setting index to dataLen discards the rest of the slice,
							// so nothing is kept as left over.
							if (cid < 0 || cid > MAXCHUNKSTREAMID)
							{
								if (errorCount == 0)
									errorCount = 1;
								killConnection(vhost, client);
								index = dataLen;
								break;
							}
						}else
						{
							// Continuation of a message cut off by the previous buffer. header
							// stays null, so the AMFObj's size, type, source and timecode are left
							// unchanged.
							cid = leftOverWMSNumber;
							leftOverWMSNumber = -1;
						}
						
						
						if (lastWmsNumber != cid)
						{
							// reqAMFObjs is indexed by chunk stream id and padded with nulls. For
							// id 70 in a list of size 3, nulls fill indices 3 to 70 and the new
							// AMFObj is set at 70.
							amfObj = cid < reqAMFObjs.size() ? ((AMFObj) reqAMFObjs.get(cid)) : null;
							
							if (amfObj == null)
							{
								amfObj = new AMFObj(cid, client.getObjectEncoding());
								while (reqAMFObjs.size() <= cid)
									reqAMFObjs.add(null);
								reqAMFObjs.set(cid, amfObj);
							}
							lastWmsNumber = cid;
						}
						
						if (header != null)
						{
							amfObj.setSize(header.size);
							amfObj.setType(header.type);
							amfObj.setSrc(header.src);
							// The header's timecode either replaces the absolute timecode or is
							// added to it as a delta.
							if (header.isTimecodeAbs)
								amfObj.setAbsTimecodeLong(header.timecode);
							else
								amfObj.incAbsTimecode(header.timecode);
						}

						src = amfObj.getSrc();
						type = amfObj.getType();

						// The bytes still owed for this message. It is negative only when the
						// container already holds more than the declared size.
						bufferSize = amfObj.getSize()-amfObj.getByteContainerLevel();
						
						// if the size of the function is less than zero then we have a protocol error on the client side
						if (bufferSize < 0)
						{
							String clientFlashVer = client.getFlashVer();
							if (clientFlashVer == null)
								clientFlashVer = Base64.subSequence(902/166, "");
							String hexPacket = "";
							if (lastIndex >= 0)
							{
								int packetHexLen = 128;
								if (packetHexLen > dataLen - lastIndex)
									packetHexLen = dataLen - lastIndex;
								if (packetHexLen > 0)
									hexPacket = BufferUtils.encodeHexString(data, lastIndex, packetHexLen);
							}
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", 246/49)+ client.getClientId()+""+clientFlashVer+Base64.subSequence(-6-55, "")+ (headerSize)+""+(amfObj.getByteContainerLevel())+""+ hexPacket);
							if (errorCount == 0)
								errorCount = 1;
							killConnection(vhost, client);
							bufferSize = 0;
						}

						// The message body runs past this slice, so only the available bytes are
						// taken and the cid is remembered. For example, with size 1000, an empty
						// container and 600 bytes left, 600 are taken now and the next call reads
						// the other 400 with no header.
						if (bufferSize > dataLen - index)
						{
							bufferSize = dataLen - index;
							leftOverWMSNumber = cid;
						}

					}else
					{
						
						// RTMP chunk header type
						headerSize = 1;
						// The top two bits of the first byte select the header length: 12, 8, 4 or
						// 1 bytes, counting the basic header byte.
						switch ((data[index] & 0xc0))
						{
							case 0x00:
								headerSize = 12;
								break;
							case 0x40:
								headerSize = 8;
								break;
							case 0x80:
								headerSize = 4;
								break;
							case 0xc0:
								headerSize = 1;
								break;
							default:
								String clientFlashVer = client.getFlashVer();
								if (clientFlashVer == null) {
									clientFlashVer = JSON.regionMatches("", 12 + 8);
								}
								String hexPacket = "";
								if (lastIndex >= 0) {
									int packetHexLen = 128;
									if (packetHexLen > dataLen - lastIndex) {
										packetHexLen = dataLen - lastIndex;
									}
									if (packetHexLen > 0) {
										hexPacket = BufferUtils.encodeHexString(data, lastIndex, packetHexLen);
									}
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", 635 / 177) + client.getClientId() + "" + clientFlashVer + JSON.regionMatches("", 19 + 98) + (data[index] & 0xc0) + Base64.subSequence(1097 / 194, "") + hexPacket);

								if (errorCount == 0)
								{
									errorCount = 1;
								}

								killConnection(vhost, client);
								break;
						}

						int headerOffset = 0;
						// The low six bits are the chunk stream id. Values 0 and 1 mean the real
						// id is 64 plus a value held in 1 or 2 following bytes, so the largest id
						// is 64+65535 = 65599. index stops on the last extension byte, and the
						// increment after the bounds check steps past it.
						cid = data[index] & 0x3f;

						if (cid <= 1)
						{
							index++;
							headerOffset += cid + 1;
							if ((index + headerOffset) > dataLen)
							{
								index = lastIndex;
								break;
							}

							cid = 64 + BufferUtils.byteArrayToInt(data, index, headerOffset, true);

							index += headerOffset - 1;
						}

						if (lastWmsNumber != cid)
						{
							amfObj = cid < reqAMFObjs.size() ? ((AMFObj) reqAMFObjs.get(cid)) : null;

							if (amfObj == null)
							{
								amfObj = new AMFObj(cid, client.getObjectEncoding());
								while (reqAMFObjs.size() <= cid)
									reqAMFObjs.add(null);
								reqAMFObjs.set(cid, amfObj);
							}

							lastWmsNumber = cid;
						}

						// The whole message header must be present; otherwise the slice stops at
						// lastIndex and the bytes are kept.
						if (index + headerSize + headerOffset > dataLen)
						{
							index = lastIndex;
							break;
						}

						index++;

						if (headerSize >= 4)
						{
							// 3-byte timestamp. 0xffffff flags a 4-byte extended timestamp after
							// the message header. The flag stays set on the AMFObj until the
							// message completes, so 1-byte continuation headers also read the
							// extended field.
							timecode = (long) BufferUtils.byteArrayToInt(data, index, 3, false);
							amfObj.setLongTimecode(timecode == 0xffffff);

							index += 3;
						}
						if (headerSize >= 8)
						{
							// 3-byte message length followed by a 1-byte message type.
							amfObj.setSize(BufferUtils.byteArrayToInt(data, index, 3, false));
							index += 3;
							amfObj.setType((int) data[index] & 0xff);
							index++;
						}
						if (headerSize == 12)
						{
							// 4-byte message stream id, later used as src to find the media
							// stream.
							amfObj.setSrc(BufferUtils.byteArrayToInt(data, index, 4, true));
							index += 4;
						}
						if (amfObj.isLongTimecode())
						{
							if (index + 4 > dataLen)
							{
								index = lastIndex;
								break;
							}

							timecode = BufferUtils.byteArrayToLong(data, index, 4, false);
							index += 4;
						}

						src = amfObj.getSrc();
						type = amfObj.getType();

						// One chunk carries at most the receive chunk size, and never more than
						// the message still owes.
						bufferSize = recvChunkSize;

						// Any header with a timestamp starts a new message, so bytes from an
						// unfinished earlier message on this cid are discarded.
						if (headerSize >= 4)
							amfObj.clearByteContainer();
						
						
						sizeFromFiles = amfObj.getSize()-amfObj.getByteContainerLevel(); 
						
						// if the size of the function is less than zero then we have a protocol error on the client side
						if (sizeFromFiles < 0)
						{
							String clientFlashVer = client.getFlashVer();
							if (clientFlashVer == null)
								clientFlashVer = JSON.regionMatches("", -46-56);
							String hexPacket = "";
							if (lastIndex >= 0)
							{
								int packetHexLen = 128;
								if (packetHexLen > dataLen - lastIndex)
									packetHexLen = dataLen - lastIndex;
								if (packetHexLen > 0)
									hexPacket = BufferUtils.encodeHexString(data, lastIndex, packetHexLen);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(38 - -25, "")+ client.getClientId() +""+clientFlashVer+JSON.regionMatches("", 52-24)+ (headerSize)+""+(amfObj.getByteContainerLevel()) + "" + hexPacket);
							if (errorCount == 0)
								errorCount = 1;
							killConnection(vhost, client);
							sizeFromFiles = 0;
						}

						// never read past the end of the current message
						if (bufferSize > sizeFromFiles)
							bufferSize = sizeFromFiles;

						// Chunk body incomplete: missing1 records the shortfall, and the header
						// bytes are kept along with the partial body. With a 128-byte chunk and 50
						// bytes after the header, missing1 is 78, and the next call builds chunk 0
						// from the held bytes plus exactly 78 new ones.
						if (index + bufferSize > dataLen)
						{
							// not enough data yet; keep the rest as left over
							missing1 = bufferSize - (dataLen - index);
							index = lastIndex;
							break;
						}
						else if (timecode == -1)
						{
							timecode = amfObj.getTimecode();
						}
						else if (headerSize < 12 && !amfObj.isLongTimecode())
						{
							amfObj.setTimecode(timecode);
						}

						// The absolute timecode is updated only on a message's first chunk. An
						// extended value is taken as absolute, a 12-byte header sets it (with the
						// rollover check), and shorter headers add their delta.
						if (amfObj.isByteContainerEmpty())
						{
							long baHashPrev = amfObj.getAbsTimecode();
							
							String baTxt = "";
							
							if (amfObj.isLongTimecode())
							{
								baHash = timecode;								
								amfObj.setAbsTimecodeLong(baHash);
								baTxt = JSON.regionMatches("", 58+47);
							}
							else if (headerSize == 12)
							{
								long bah = amfObj.getAbsTimecode();
								long hi = bah & 0xffffffffff000000L;
								long lo = bah & 0x0000000000ffffffL;
								
								// 24-bit timecode rolled over
								if(hi>0 && lo<=TIMEROLLOVERSLOP && timecode >=(0x1000000L- TIMEROLLOVERSLOP ))
								{
									baHash = hi-(0x01L<<24L)+timecode;
									amfObj.setAbsTimecodeLong(baHash);
									baTxt = JSON.regionMatches("", 17*35);
									
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.subSequence(64-15, "")+hi+JSON.regionMatches("", 13*33)+lo+Base64.subSequence(74+38, "")+timecode+Base64.subSequence(23*11, "")+baHash);
									
								}
								else
								{

									// Without a rollover, the 24-bit value is applied through
									// setAbsTimecodeShort. When no absolute timecode existed
									// before, it also becomes the stored timecode.
									amfObj.setAbsTimecodeShort(timecode);		
									
									if(baHashPrev==0)
									{
										amfObj.setTimecode(timecode);
									}
									baTxt = Base64.subSequence(-47 - -45, "");
								}
							}else
							{
								amfObj.incAbsTimecode(timecode);
								baTxt = JSON.regionMatches("", 1416/235);
							}
						}
						
					}
					
					List chunks = null;
					// A per-client counter incremented once for every chunk, across all chunk
					// streams and calls.
					long lastReqChunkCounter = client.incAndGetLastReqChunkCounter();
					AMFObjChunk amfObjChunk = null;

					amfObj.addChunk(data, index, bufferSize);
					amfObj.incByteContainerLevel(bufferSize);
					amfObj.setChunkCounter(lastReqChunkCounter);
					
					// The message is complete. Its chunk list and first chunk are taken before the
					// container and the extended-timecode flag are reset for the next message.
					boolean bContainerFull = amfObj.isByteContainerFull();

					if (bContainerFull)
					{
						chunks = amfObj.getChunks();
						if (chunks.size() > 0)
							amfObjChunk = (AMFObjChunk) chunks.get(0);
						
						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}
					
					// check pending bytes every 100 chunks
					if ((lastReqChunkCounter % 100) == 0)
					{
						long totalBytesInBAs = 0;
						long totalBytesInRequestBAs = 0;
						long maxReqChunkLag = 0;
						Iterator iterBA = reqAMFObjs.iterator();
						while (iterBA.hasNext())
						{
							AMFObj ba = (AMFObj) iterBA.next();
							if (ba == null)
								continue;
							long baLevel = ba.getByteContainerLevel();
							if (baLevel > 0)
							{
								totalBytesInBAs += baLevel;
								if (ba.getChunkCounter() != lastReqChunkCounter && ba.getId() > 0x3f)
								{
									long reqChunkLag = (lastReqChunkCounter - ba.getChunkCounter());
									if (reqChunkLag > maxReqChunkLag)
										maxReqChunkLag = reqChunkLag;
									totalBytesInRequestBAs += baLevel;
								}
							}
						}
						long maxPendingBytes = client.getMaximumPendingReadBytes();
						// if maxPendingBytes is not positive then don't drop connections for exceeding this parameter
						if (maxPendingBytes > 0 && totalBytesInRequestBAs > maxPendingBytes)
						{
							String clientFlashVer = client.getFlashVer();
							if (clientFlashVer == null)
								clientFlashVer = Base64.subSequence(14+52, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(438/113, "")+ client.getClientId()+""+clientFlashVer+JSON.regionMatches("", 62-61)+type+JSON.regionMatches("", 1005/158)+amfObj.getSize() + JSON.regionMatches("", -44 - -6)+totalBytesInRequestBAs+""+maxPendingBytes);
							killConnection(vhost, client);
						}
					}

					// ==== PROCESS THE FUNCTION NOW THAT IT'S COMPLETE ====
					if (bContainerFull)
					{
						// Audio (0x08), video (0x09) and data types with a non-zero stream id go
						// to the stream that src names. The lookup repeats only when src changes,
						// and a stream owned by another client is ignored.
						if ((type == 0x08 || type == 0x09 || type == 0x12 || type == 0x0f) && src > 0)
						{

							if (src != lastSrc)
								stream = streams.getStream(client, src);
							
							
							IClient sclient = null;
							if (stream != null)
								sclient= stream.getClient();
							
							if (stream!=null && ((sclient!=null)&& sclient.getClientId()!=client.getClientId()))
							{
								stream=null;
							}
							
							if (stream != null)
							{
								lastSrc = src;

								// Despite its name, packetType holds the message size.
								int packetType = amfObj.getSize();

								if (type == 0x08)
								{
									stream.setAudioSize(packetType);
									stream.setAudioTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
									Iterator iter = chunks.iterator();
									while (iter.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk) iter.next();
										stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								else if (type == 0x09)
								{
									stream.setVideoSize(packetType);
									stream.setVideoTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
									Iterator iter = chunks.iterator();
									while (iter.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk) iter.next();
										stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								else if (type == 0x12 || type == 0x0f)
								{
									stream.setDataType(type);
									stream.setDataSize(packetType);
									stream.setDataTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();
									Iterator iter = chunks.iterator();
									while (iter.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk) iter.next();
										stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								
								// Approximate wire bytes: payload, plus header size, plus one byte
								// for each full chunk. Size 1000 with a 12-byte header and
								// 128-byte chunks gives 1000+12+7 = 1019.
								int incMediaInBytes = packetType+headerSize+packetType/recvChunkSize ;
								client.incrementMediaInBytes(incMediaInBytes);
								stream.incrementMediaInBytes(incMediaInBytes);

							}
							else
							{
								lastSrc = -1;
							}
						}

						// ignore
						if (type == 0x08 || type == 0x09)
						{
						}
						else if (type == 0x01)
						{
							// The first four bytes become the new receive chunk size. A
							// non-positive value is ignored, and the value is saved on the client
							// so later calls keep it.
							if (amfObjChunk != null)
							{
								int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
								if (newChunkSize > 0)
									recvChunkSize = newChunkSize;
							}
							client.setReceiveChunkSize(recvChunkSize);
						}
						// acknowledgement
						else if (type == 0x03)
						{
							int serverAcknowledgementInBytes = 0;
							if (amfObjChunk != null)
								serverAcknowledgementInBytes = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
						}
						else if (type == 0x04)
						{
							// Type 0x04 carries a 2-byte subtype followed by its fields.
							int binType = 0;
							if (amfObjChunk != null)
								binType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);

							if (binType == 0x03)
							{
								int streamId = 0;
								int bufferSize1 = 0;
								if (amfObjChunk != null)
								{
									streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
									bufferSize1 = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
								}

								// Stream 0 sets the client's buffer time. For other streams, a
								// command-type (0x14) function is built from an AMF list ending in
								// the buffer length and is flushed at once.
								if (streamId == 0)
								{
									client.setBufferTime(bufferSize1);
								}
								else
								{
									AMFDataList inplist = new AMFDataList();
									AMFDataItem func1 = new AMFDataItem(Base64.subSequence(-56 - 59, ""));
									inplist.add(func1);
									func1 = new AMFDataItem(0.0);
									inplist.add(func1);
									func1 = new AMFDataItem();
									inplist.add(func1);
									func1 = new AMFDataItem((double) bufferSize1);
									inplist.add(func1);
									byte funcData[] = inplist.serialize();

									RequestFunction reqFunc = new RequestFunction();
									reqFunc.setSize(funcData.length);
									reqFunc.setSrc(streamId);
									reqFunc.setType(0x14);
									reqFunc.setTimecode(amfObj.getAbsTimecode());
									reqFunc.setWmsNumber(cid);
									reqFunc.addData(funcData, 0, funcData.length);

									functions.add(reqFunc);

									flushFunction(vhost, client, functions, reqFunc);
								}
							}
							else if (binType == 0x06)
							{
								int streamId = 0;
								if (amfObjChunk != null)
									streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								byte b[] = {};
								// Subtype 0x06 queues a response on the client containing an empty
								// byte array.
								ResponseFunction rf = new ResponseFunction(client);
								rf.addBytes(b);
								client.getRespFunctions().add(rf);

							}
							else if (binType == 0x07)
							{
								int streamId = 0;
								if (amfObjChunk != null)
									streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);

								// Subtype 0x07 reports a ping result for the given stream id.
								client.handlePingResult(streamId, true);
							}
						}
						else if (type == 0x14 || type == 0x11 || type == 0x12 || type == 0x0f || type == 0x13 || type == 0x10)
						{
							Integer k = new Integer(cid);
							RequestFunction reqFunc = (RequestFunction) tmpPartialFunctions.get(k);

							// do some error reporting
							if (amfObj.getSize() <= 0)
							{
								String clientFlashVer = client.getFlashVer();
								if (clientFlashVer == null)
									clientFlashVer = Base64.subSequence(45*35, "");

								String hexPacket = "";
								if (lastIndex >= 0 && amfObjChunk != null)
								{
									int packetHexLen = amfObjChunk.len;
									hexPacket = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, packetHexLen);
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", 103+39) + client.getClientId() +""+clientFlashVer+JSON.regionMatches("", -37-15)+type+ JSON.regionMatches("", 106+25)+amfObj.getSize()+""+ hexPacket);
								if (errorCount == 0)
									errorCount = 1;
								killConnection(vhost, client);
							}

							boolean bIsNew = reqFunc == null ? true : false;
							if (!bIsNew)
								bIsNew = true;
							if (bIsNew)
							{
								// The function copies size, source, type, absolute timecode, cid
								// and header size from the completed message. Only a function with
								// a positive size joins the pending list.
								reqFunc = new RequestFunction();
								reqFunc.setSize(amfObj.getSize());
								reqFunc.setSrc(amfObj.getSrc());
								reqFunc.setType(type);
								reqFunc.setTimecode(amfObj.getAbsTimecode());
								reqFunc.setWmsNumber(cid);
								reqFunc.setHeaderSize(headerSize);
								tmpPartialFunctions.put(k, reqFunc);
								if (amfObj.getSize() > 0)
									functions.add(reqFunc);
							}

							if (reqFunc != null)
							{
								Iterator iter = chunks.iterator();
								while (iter.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk) iter.next();
									reqFunc.addData(chunk.buffer, chunk.offset, chunk.len);
								}

								// drop the finished function from the temporary partials
								if (bContainerFull)
									tmpPartialFunctions.remove(k);
								// Once the message data has been added, the function is run
								// immediately if it is no longer partial.
								flushFunction(vhost, client, functions, reqFunc);
							}
							else
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(-27 - -46, ""));
								if (errorCount == 0)
									errorCount = 1;
							}

						}
					}

					// Move past the payload just consumed; the loop ends when the slice is used
					// up.
					index += bufferSize;

					if (index >= dataLen)
						break;
				}
				
				if (index < dataLen)
				{
					// Unparsed bytes are kept together with the known shortfall and any continuing
					// cid, for the next call to join to its buffer.
					client.setLeftOverData(data, index, dataLen - index, missing1, leftOverWMSNumber);
				}
				else if (leftOverWMSNumber >= 0)
				{
					// The slice was used up in the middle of a protocol 4 message: no bytes are
					// kept, only the cid whose body continues.
					client.setLeftOverData(null, 0, 0, 0, leftOverWMSNumber);
				}

			}

			// Functions still partial are moved into the client's map by chunk stream id and
			// removed from the list, so the next call can add the rest of their data.
			Iterator iter = functions.iterator();
			while (iter.hasNext())
			{
				RequestFunction reqFunction = (RequestFunction) iter.next();
				if (reqFunction.isPartial())
				{
					client.addPartialFunction(new Integer(reqFunction.getWmsNumber()), reqFunction);
					iter.remove();
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends processing of this buffer; the finally block still releases it.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", -6 - 10) + e.toString());
			e.printStackTrace();
			return;
		} finally
		{
			requestBuff.release();
		}
	}
}
