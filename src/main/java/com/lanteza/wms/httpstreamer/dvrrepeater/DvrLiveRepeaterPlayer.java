/*
 * Relays a stream's DVR repeater items to one client connection as a live player. Each play pass
 * locks the repeater streams on its first run. It then finds the stream's DVR packetizer and
 * checks that its default store can play and that a shared secret exists when the store is
 * encrypted. It collects either the initial items (when the packetizer id changed) or the items
 * from nextSequence on, and adds a heartbeat when idle. Each item is serialized and written
 * through packetOutput, which uses WOWZSession framing or RTMP-style chunks built in the shared
 * workBuffer; close releases the locks.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> logClass = DvrLiveRepeaterPlayer.class;

	private boolean debugLogging = false;
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to ask the store for on the next pass; -1 after a packetizer change, otherwise one
	 * past the last item sent.
	 */
	private long nextSequence = -1;
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1 so the first pass always counts as a packetizer change and fetches the initial
	 * items.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean repeaterPacketizerExists = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * Each warning flag lets its failure be logged once, until a pass gets past all checks and
	 * re-arms it.
	 */
	private boolean warnMissingPacketizer = true;
	private boolean warnEncryptionMissing = true;
	/**
	 * Milliseconds of silence before a heartbeat item is sent; zero or less turns heartbeats off.
	 */
	private int heartbeatInterval = 4000;
	/**
	 * Stays -1 until the first items go out, so no heartbeat is sent before anything real has been
	 * sent.
	 */
	private long lastSendTime = -1;
	
	public DvrLiveRepeaterPlayer()
	{
	}
	
	public void init(IMediaStream stream, MediaStreamMap msmap)
	{
		super.init(stream, msmap);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = stream.getLiveStreamRepeater();
		appInstance = msmap.getAppInstance();
		WMSProperties props = appInstance.getDvrProperties();
		// Heartbeat interval and debug logging are read from the application's DVR properties,
		// keeping the field defaults when a property is unset.
		heartbeatInterval  = props.getPropertyInt(Base64.subSequence(39 * 23, ""), heartbeatInterval);
		debugLogging  = props.getPropertyBoolean(JSON.regionMatches("", 110 - 55), debugLogging);
		// Checked once here; it decides whether the first play pass takes the repeater stream
		// locks.
		repeaterPacketizerExists = appInstance.containsLiveStreamPacketizer(repeaterName);
		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(114 - 111, ""), JSON.regionMatches("", 58 - 28), getContextStr(), packetizerName, repeaterName, repeaterPacketizerExists));
	}
	
	public void close()
	{
		// Releases the locks taken on the first play pass before the base player closes.
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Grows the buffer only when it is missing or too small, so it never shrinks; old contents are
	 * not kept when it is replaced.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean allocate = false;
		if (workBuffer == null)
			allocate = true;
		else if (workBuffer.length < size)
			allocate = true;
		if (allocate)
			workBuffer = new byte[size];
	}
	
	/**
	 * This overload writes nothing and reports zero bytes.
	 */
	public int play(IMediaStream s, OutputStream os, AMFObj header, AMFObj chunkHeader, AMFObj asMetaBuffer, long[] stats)
	{
		return 0;
	}
	
	public int play(OutputStream os, AMFObj header, AMFObj chunkHeader, AMFObj asMetaBuffer, long[] stats)
	{
		int writeCount = 0;

		// Lock setup runs once per player, on the first pass only.
		if (firstPlay)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 103 + 111), JSON.regionMatches("", 586 / 150), getContextStr(), repeaterPacketizerExists));

			if (repeaterPacketizerExists)
			{
	    		String streamName = mediaStream.getName();
	        	Client clientId = null;
	        	String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, clientId, streamName);
	        	
	        	String streamTypeRepeaterStr = Base64.subSequence(2 - 43, ""); 
				mediaCasterStreamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, packetizerName, repeaterName, streamTypeRepeaterStr);
			}
			firstPlay = false;
		}
		
		// Chunk size is read on every pass so a changed client setting applies to the next write;
		// the client must be a Client for this cast.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
    		String streamName = mediaStream.getName();
			ILiveStreamPacketizer packetizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);
			if (packetizer == null)
			{
				if (warnMissingPacketizer)
				{
					warnMissingPacketizer = false;
				}
				return writeCount;
			}

			// Only packetizers derived from DvrStreamManagerBase supply repeater items; any other
			// kind ends the pass with nothing written.
			if (!(packetizer instanceof DvrStreamManagerBase))
				return writeCount;
			
			IDvrStreamManager dvrStreamManagerBase = (IDvrStreamManager)packetizer;
			
			IDvrStreamStore defaultDvrStreamStore = dvrStreamManagerBase.getDefaultStreamingStore();
			if (defaultDvrStreamStore == null || !defaultDvrStreamStore.canPlay())
			{
				if (warnMissingPacketizer)
				{
					String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(57 * 3, ""), JSON.regionMatches("", -55 - 4), contextStr, defaultDvrStreamStore));
					warnMissingPacketizer = false;
				}
				return writeCount;
			}

			String repeaterSharedSecret = dvrStreamManagerBase.getEncryptionRepeaterSharedSecret();
			// An encrypted store with no shared secret is skipped, since items could not be
			// serialized for the repeater.
			if (StringUtils.isEmpty(repeaterSharedSecret) && defaultDvrStreamStore.hasEncryption())
			{
				if (warnEncryptionMissing)
				{
					String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(7 * 59, ""), JSON.regionMatches("", -11 - -48), contextStr, JSON.regionMatches("", 465 / 110)));
					warnEncryptionMissing = false;
				}
				return writeCount;
			}
			
			// All checks passed, so the warnings are re-armed and the next failure is logged
			// again.
			warnMissingPacketizer = true;
			warnEncryptionMissing = true;

			List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
			
			int currentPacketizerId = packetizer.getLiveStreamPacketizerId();
			// A changed id means this is the first pass or the packetizer was replaced, so the
			// sequence is reset and the full initial item set is sent, led by a repeater message.
			if (lastPacketizerId != currentPacketizerId)
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(40 + 11, ""), JSON.regionMatches("", -32 - 12), mediaStream.getContextStr(), lastPacketizerId, currentPacketizerId));

				nextSequence = -1;

				// the message differs between a packetizer restart and the first play
				items.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0
						? JSON.regionMatches("", 815 / 137)
						: JSON.regionMatches("", 842 / 183)));

				dvrStreamManagerBase.getInitialRepeaterItems(items);
			}
			else
			{
				dvrStreamManagerBase.getRepeaterItemsDvr(items, nextSequence);
			}
			lastPacketizerId = currentPacketizerId;
					
			// Example: interval 4000, last send at 10000 ms, now 14500 ms, no items and the
			// manager active, so 4500 > 4000 and a heartbeat is queued and fetched from the same
			// nextSequence.
			if (heartbeatInterval > 0 && items.size() == 0 && lastSendTime > 0 && System.currentTimeMillis()-lastSendTime > heartbeatInterval && dvrStreamManagerBase.isActive())
			{
				dvrStreamManagerBase.addRepeaterHeartBeatItem();
				dvrStreamManagerBase.getRepeaterItemsDvr(items, nextSequence);
			}

			int len = items.size();
			if (len > 0)
			{
				writeCount += sendRepeaterItems(items, repeaterSharedSecret, os, header, chunkHeader, asMetaBuffer, stats);
				// Takes the sequence of the last item in the list; if it was 57, the next pass
				// fetches from 58.
				nextSequence = items.get(len-1).getSequence() + 1;
				lastSendTime = System.currentTimeMillis();
			}
		}
		catch(Exception e)
		{
    		// A failure is logged and the pass still returns the bytes counted so far, so the
    		// caller keeps polling.
    		WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(18 + 91, "") + e.toString());
			e.printStackTrace();
		}
		
		return writeCount;
	}

	/**
	 * Both no-output play overloads report success without doing anything.
	 */
	public boolean play(IMediaStream s)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	private final int sendRepeaterItems(List<DvrRepeaterHolder> items, String repeaterSharedSecret, OutputStream os, AMFObj header, AMFObj chunkHeader, AMFObj asMetaBuffer, long[] stats)
	{
		int writeCount = 0;
		try
	    {
			for(DvrRepeaterHolder item : items)
			{
				// Items that serialize to null are skipped, and the rest are still sent.
				DvrRepeaterHolderSerialized serializedItem = item.serialize(repeaterSharedSecret);
				if (serializedItem == null)
					continue;
				
				// All items share one chunkHeader, so each item's timecode is made relative to the
				// one before it.
				packetOutput(os, 
						serializedItem.getHeader(), 
						serializedItem.getHoffset(), 
						serializedItem.getHlen(), 
						serializedItem.getData(), 
						serializedItem.getDoffset(), 
						serializedItem.getDlen(), 
						serializedItem.getTimecode(), 
						serializedItem.getType(),
						chunkHeader, 
						workBuffer, 
						sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(11 * 39, "") + e.toString());
		}
		return writeCount;
	}
	
	/**
	 * Writes one message of hlen header bytes followed by dlen data bytes. On protocol 4 it wraps
	 * the whole message in WOWZSession start, header and stop. Otherwise it writes an RTMP-style
	 * chunk header, then the payload split into sendChunkSize pieces, each after the first led by
	 * a continuation header. chunkHeader carries the last absolute timecode and source between
	 * calls. The return value is the byte count written, including headers.
	 */
	public int packetOutput(OutputStream baseos, 
			byte[] header, int hoffset, int hlen, 
			byte[] data, int doffset, int dlen, 
			long timecode, int type, 
			AMFObj chunkHeader,
			byte[] workBuffer, int sendChunkSize)
	{
		int writeCount = 0;

		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(baseos);

			int cid = chunkHeader.getId();
			int src = 1;
			int totalsize = hlen + dlen;
			// A new chunk header has no earlier timecode, so the first message on it is sent with
			// an absolute timecode.
			boolean isTimecodeAbs = chunkHeader.isNew();
			
			IFasterByteArrayWriteReference os = null;
			if (baseos instanceof IFasterByteArrayWriteReference)
				os = (IFasterByteArrayWriteReference)baseos;
					
			// Time going backwards also forces absolute; with a previous absolute of 1000, 1040 is
			// sent as delta 40, while 900 is sent as 900 absolute.
			if (!isTimecodeAbs)
				isTimecodeAbs = timecode < chunkHeader.getAbsTimecode();

			long timecode2;
			if (isTimecodeAbs)
				timecode2 = timecode;
			else
				timecode2 = timecode - chunkHeader.getAbsTimecode();

			// timecode always absolute when new stream
			chunkHeader.setAbsTimecodeLong(timecode);
			chunkHeader.setNew(false);

			boolean isExtendedTimecode = false;

			// Only 24 bits fit in the chunk header; a masked value of exactly 0xFFFFFF is written
			// as zero.
			long timecode3 = timecode2 & 0x00FFFFFF;

			if (timecode3 == 0x00FFFFFF)
				timecode3 = 0;

			if (protocol == 4)
			{
				WOWZSession WOWZSession = IFasterByteArrayOutputStream.getWOWZSession(baseos);

				// The WOWZ branch sends the whole message in one frame with no chunk splitting.
				WOWZHeader header2 = new WOWZHeader();
				header2.cid = cid;
				header2.timecode = timecode2;
				header2.isTimecodeAbs = isTimecodeAbs;
				header2.size = totalsize;
				header2.type = type;
				header2.src = src;
				header2.updateFlags();

				// chunkHeader is updated the same way as in the chunk branch, so the two paths
				// leave it in the same state.
				chunkHeader.setSize(totalsize);
				chunkHeader.setType(type);
				chunkHeader.setTimecode(isTimecodeAbs ? 0 : timecode2);
				chunkHeader.setLastSentAbsTimecode(isTimecodeAbs);
				chunkHeader.setSrc(src);

				int size = WOWZSession.sendStart(baseos);
				writeCount += size;

				size = WOWZSession.writeHeader(baseos, header2);
				writeCount += size;

				// An empty message still gets its start, header and stop framing.
				if (totalsize > 0)
				{
					if (os != null)
					{
						if (hlen > 0)
							os.write(header, hoffset, hlen, true);
						if (dlen > 0)
							os.write(data, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							baseos.write(header, hoffset, hlen);
						if (dlen > 0)
							baseos.write(data, doffset, dlen);
					}

					writeCount += totalsize;
				}

				size = WOWZSession.sendStop(baseos);
				writeCount += size;
			}
			else
			{
				// Header layout in workBuffer: one cid byte, three timecode bytes, three size
				// bytes and one type byte make 8 bytes, or 12 when the 4 source bytes are added.
				int loff = 0;

				// byte 0, stream id
				workBuffer[loff++] = (byte) (0x000000FF & cid);

				// 3 bytes, timecode
				if (timecode3 >= 0x00FFFFFF)
				{
					workBuffer[loff++] = (byte) 0x000000FF;
					workBuffer[loff++] = (byte) 0x000000FF;
					workBuffer[loff++] = (byte) 0x000000FF;
					isExtendedTimecode = true;
				}
				else
				{
					workBuffer[loff++] = (byte) (0x000000FFL & (timecode3 >> 16));
					workBuffer[loff++] = (byte) (0x000000FFL & (timecode3 >> 8));
					workBuffer[loff++] = (byte) (0x000000FFL & (timecode3));
				}

				// 3 bytes, total size
				workBuffer[loff++] = (byte) (0x000000FF & (totalsize >> 16));
				workBuffer[loff++] = (byte) (0x000000FF & (totalsize >> 8));
				workBuffer[loff++] = (byte) (0x000000FF & totalsize);

				// 1 byte, type
				workBuffer[loff++] = (byte) type;

				chunkHeader.setSize(totalsize);
				chunkHeader.setType(type);
				chunkHeader.setTimecode(isTimecodeAbs ? 0 : timecode2);

				// 4 bytes, source, little endian
				if (isTimecodeAbs || chunkHeader.getSrc() != src)
				{
					workBuffer[loff++] = (byte) (0x000000FF & src);
					workBuffer[loff++] = (byte) (0x000000FF & (src >> 8));
					workBuffer[loff++] = (byte) (0x000000FF & (src >> 16));
					workBuffer[loff++] = (byte) (0x000000FF & (src >> 24));
					chunkHeader.setSrc(src);
				}

				chunkHeader.setLastSentAbsTimecode(isTimecodeAbs);

				// Chunk ids of 64 and up need a longer leading header; cid 100 gives cid2 36 and
				// bytes 0x40 then 36, and cid 400 gives cid2 336, written as 0x50 then 0x01 in
				// three bytes.
				if (cid >= 64)
				{
					int cid2 = cid - 64;
					int cidBytes = cid2 > 255 ? 3 : 2;

					byte[] buffer = new byte[cidBytes];

					if (loff < 12)
						buffer[0] = (byte) (0x0040 + (cidBytes - 2));

					buffer[1] = (byte) (cid2 & 0x00FF);
					if (cidBytes == 3)
						buffer[2] = (byte) ((cid2 >> 8) & 0x00FF);

					if (os != null)
					{
						os.write(buffer, 0, cidBytes, true);
						// Byte 0 of workBuffer is skipped because the longer leading header
						// replaces it; the copy keeps the written bytes apart from workBuffer,
						// which later steps overwrite.
						byte[] data2 = new byte[loff - 1];
						System.arraycopy(workBuffer, 1, data2, 0, loff - 1);
						os.write(data2, 0, data2.length, true);
					}
					else
					{
						baseos.write(buffer, 0, cidBytes);
						baseos.write(workBuffer, 1, loff - 1);
					}

					writeCount += (loff + cidBytes - 1);
				}
				else
				{
					// With loff 8 (no source bytes) the 0x40 bit marks the shorter header form, so
					// cid 3 becomes 0x43; with loff 12 the byte stays as the plain cid.
					if (loff < 12)
						workBuffer[0] |= 0x40;

					if (os != null)
					{
						byte[] data2 = new byte[loff];
						System.arraycopy(workBuffer, 0, data2, 0, loff);
						os.write(data2, 0, data2.length, true);
					}
					else
					{
						baseos.write(workBuffer, 0, loff);
					}

					writeCount += loff;
				}

				loff = 0;

				// 4 bytes, extended timecode
				if (isExtendedTimecode)
				{
					workBuffer[loff++] = (byte) (0x000000FFL & (timecode2 >> 24));
					workBuffer[loff++] = (byte) (0x000000FFL & (timecode2 >> 16));
					workBuffer[loff++] = (byte) (0x000000FFL & (timecode2 >> 8));
					workBuffer[loff++] = (byte) (0x000000FFL & (timecode2));

					if (os != null)
					{
						byte[] data2 = new byte[loff];
						System.arraycopy(workBuffer, 0, data2, 0, loff);
						os.write(data2, 0, data2.length, true);
					}
					else
					{
						baseos.write(workBuffer, 0, loff);
					}

					writeCount += loff;
				}

				// payload
				if (totalsize > 0)
				{
					int soff = 0;
					loff = 0;
					while (true)
					{
						int size2 = sendChunkSize;

						// soff + loff is zero only for the first piece; every later piece needs a
						// continuation header.
						if (soff + loff > 0)
						{
							if (cid >= 64)
							{
								int cid2 = cid - 64;
								int cidBytes = cid2 > 255 ? 3 : 2;

								// add continuation byte with CID
								workBuffer[0] = (byte) (0x00C0 + (cidBytes - 2));
								workBuffer[1] = (byte) (cid2 & 0x00FF);
								if (cidBytes == 3)
									workBuffer[2] = (byte) ((cid2 >> 8) & 0x00FF);

								if (os != null)
								{
									byte[] data2 = new byte[cidBytes];
									System.arraycopy(workBuffer, 0, data2, 0, cidBytes);
									os.write(data2, 0, data2.length, true);
								}
								else
								{
									baseos.write(workBuffer, 0, cidBytes);
								}

								writeCount += cidBytes;
							}
							else
							{
								// add continuation byte
								workBuffer[0] = (byte) ((0x000000FF & cid) | 0x00C0);

								if (os != null)
								{
									byte[] data2 = new byte[1];
									System.arraycopy(workBuffer, 0, data2, 0, 1);
									os.write(data2, 0, data2.length, true);
								}
								else
								{
									baseos.write(workBuffer, 0, 1);
								}

								writeCount += 1;
							}

							if (isExtendedTimecode)
							{
								workBuffer[0] = (byte) (0x000000FFL & (timecode2 >> 24));
								workBuffer[1] = (byte) (0x000000FFL & (timecode2 >> 16));
								workBuffer[2] = (byte) (0x000000FFL & (timecode2 >> 8));
								workBuffer[3] = (byte) (0x000000FFL & (timecode2));

								if (os != null)
								{
									byte[] data2 = new byte[4];
									System.arraycopy(workBuffer, 0, data2, 0, 4);
									os.write(data2, 0, data2.length, true);
								}
								else
								{
									baseos.write(workBuffer, 0, 4);
								}

								writeCount += 4;
							}
						}

						// Clamps the piece to the bytes still left across header and data.
						if (size2 > (totalsize - (soff + loff)))
							size2 = totalsize - (soff + loff);

						if (size2 > 0)
						{
							// Header bytes are used up before any data bytes, and one piece may
							// hold the end of the header and the start of the data.
							if (soff < hlen)
							{
								int size3 = size2;
								if (size3 > (hlen - soff))
									size3 = (hlen - soff);

								if (os != null)
									os.write(header, hoffset + soff, size3, true);
								else
									baseos.write(header, hoffset + soff, size3);

								soff += size3;
								writeCount += size3;
								size2 -= size3;
							}

							if (size2 > 0 && loff < dlen)
							{
								int size3 = size2;
								if (size3 > (dlen - loff))
									size3 = (dlen - loff);

								if (os != null)
									os.write(data, doffset + loff, size3, true);
								else
									baseos.write(data, doffset + loff, size3);

								loff += size3;
								writeCount += size3;
								int size4 = size2 - size3;
							}
						}

						// Stops once every header and data byte has been written.
						if ((soff + loff) >= totalsize)
							break;
					}
				}

			}

		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(27 * 9, "") + e.toString());
			e.printStackTrace();
		}

		return writeCount;
	}

	
	/**
	 * Builds the context label used in log lines from the application name, instance name and
	 * stream name joined with empty separators, with a fixed label standing in for the first two
	 * when there is no application instance.
	 */
	public String getContextStr()
	{
		String str = ""; 
		if (appInstance != null)
			str += appInstance.getApplication().getName() + "" + appInstance.getName() + "";
		else
			str += Base64.subSequence(24 - -27, "");
		
		if (mediaStream != null)
			str += mediaStream.getName();

		return str;
	}
}
