/*
 * Both output methods first update the channel's AMFObj and then share writeMessage, which picks
 * the WOWZ or chunked form from the stream's protocol. The AMFObj carries each channel's state
 * between calls: its new flag, stream id and absolute timecode decide whether the next header is
 * full or short. Messages on one channel must therefore pass through the same AMFObj, in the order
 * they are sent.
 */
package com.lanteza.wms.util;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;


import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The stream types of a vhost, and the writing of media messages to a player's connection: as RTMP chunks,
 * or as WOWZ messages when the output stream is marked with protocol 4.
 */
public class StreamUtils
{
	private static final int PROTOCOL_WOWZ = 4;

	// a chunk's first header: 12 bytes, the type 1 header that reuses the stream id: 8 bytes
	private static final int HEADER_FULL = 0x00;
	private static final int HEADER_SAMESOURCE = 0x40;
	/**
	 * A format 3 header is only the basic header, plus the extended timecode when one is in use;
	 * it continues the message whose header went before it.
	 */
	private static final int HEADER_CONTINUATION = 0xC0;

	/**
	 * Loads the stream types:
	 * Root/Streams/Stream with Name, Description, ClassBase, ClassPlay and Properties/Property.
	 */
	public static void loadConfigFile(StreamList streamList, String configURL)
	{
		try
		{
			Document doc = XMLUtils.loadConfigDocument(configURL);

			// Stream elements are matched at any depth below the root.
			NodeList streamNodes = doc.getDocumentElement().getElementsByTagName("Stream");
			for (int i = 0; i < streamNodes.getLength(); i++)
			{
				Element streamElem = (Element)streamNodes.item(i);
				// trim turns a missing or blank value into null, so a Name of only spaces counts
				// as missing.
				String name = trim(XMLUtils.getNodeValueByTagName(streamElem, "Name"));
				String baseClass = trim(XMLUtils.getNodeValueByTagName(streamElem, "ClassBase"));
				// ClassPlay is optional and may reach StreamItem as null.
				String playClass = trim(XMLUtils.getNodeValueByTagName(streamElem, "ClassPlay"));
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).warn("StreamUtils.loadConfigFile: stream without Name or ClassBase in: " + configURL);
					continue;
				}

				StreamItem streamItem = new StreamItem(name, baseClass, playClass);
				String description = trim(XMLUtils.getNodeValueByTagName(streamElem, "Description"));
				if (description != null)
					streamItem.setDescription(description);
				XMLUtils.loadConfigProperies(streamElem.getElementsByTagName("Property"), streamItem.getProperties());
				streamList.addStreamDef(streamItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.loadConfigFile[" + configURL + "]: " + e.toString());
		}
	}

	private static String trim(String value)
	{
		if (value == null)
			return null;
		value = value.trim();
		return value.length() == 0 ? null : value;
	}

	/**
	 * Writes one message: header holds the type, the size and the timecode to put in the header. A full header
	 * (with the stream id) goes out when sendAbs is set, when the channel is new or when its stream id changes;
	 * else the shorter header that keeps the stream id. data may be null for a message without body.
	 * Returns the bytes written.
	 */
	public static int directOutput(byte[] data, int[] header, boolean sendAbs, int src, OutputStream out, AMFObj amfObj, byte[] buffer, int chunkSize)
	{
		int type = header[0];
		int size = header[1];
		// The timecode is read as an unsigned 32-bit value, so an int of -1 becomes 4294967295.
		long timecode = header[2] & 0xffffffffL;

		boolean isNew = amfObj.isNew();
		// The new flag is cleared on first use, so only the channel's first message forces a full
		// header for that reason.
		amfObj.setNew(false);
		boolean fullHeader = sendAbs || isNew || amfObj.getSrc() != src;

		amfObj.setSize(size);
		amfObj.setType(type);
		amfObj.setTimecode(timecode);
		amfObj.setLastSentAbsTimecode(fullHeader);
		amfObj.setSrc(src);

		// The timecode goes out as given, with no delta from the previous message, and the body
		// starts at offset 0.
		return writeMessage(out, amfObj.getId(), type, size, timecode, src, fullHeader, data, 0, chunkSize, false);
	}

	/**
	 * Writes an AMF packet of a live stream at the absolute timecode. The first message of a channel (or of a
	 * new stream id) carries the absolute timecode, later ones the time since the last message; a timecode going
	 * back sends the absolute one again. With referenceWrite the packet's bytes are handed on uncopied where the
	 * output stream takes references.
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] workBuffer, int chunkSize, boolean referenceWrite)
	{
		int src = stream.getSrc();
		int type = packet.getType();
		byte[] data = packet.getData();
		// Null data sends a header with size 0; otherwise the size never runs past the end of the
		// array.
		int size = data == null ? 0 : Math.min(packet.getSize(), data.length);

		boolean isNew = amfObj.isNew();
		amfObj.setNew(false);
		long lastTimecode = amfObj.getAbsTimecode();
		boolean fullHeader = isNew || amfObj.getSrc() != src || timecode < lastTimecode;
		// Example: with a last absolute time of 1000, now 1040 and the same stream id, a short
		// header carries 40; with now at 900, a full header carries 900.
		long headerTimecode = fullHeader ? timecode : timecode - lastTimecode;

		amfObj.setSize(size);
		amfObj.setType(type);
		amfObj.setTimecode(headerTimecode);
		// The absolute timecode is saved so that the next delta is taken from this message.
		amfObj.setAbsTimecodeLong(timecode);
		amfObj.setLastSentAbsTimecode(fullHeader);
		amfObj.setSrc(src);

		return writeMessage(out, amfObj.getId(), type, size, headerTimecode, src, fullHeader, data, 0, chunkSize, referenceWrite);
	}

	private static int writeMessage(OutputStream out, int cid, int type, int size, long timecode, int src, boolean fullHeader, byte[] data, int offset, int chunkSize, boolean referenceWrite)
	{
		int totalSent = 0;
		if (chunkSize <= 0)
			chunkSize = 128;
		try
		{
			// Protocol 4 streams get one WOWZ message holding the whole body; every other stream
			// gets RTMP chunks.
			if (IFasterByteArrayOutputStream.getProtocol(out) == PROTOCOL_WOWZ)
			{
				// WOWZ messages are not chunked
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = fullHeader;
				wowzHeader.size = size;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				// The total counts what the start, header and stop writers report, plus the body
				// size.
				totalSent += WOWZSession.sendStart(out);
				totalSent += WOWZSession.writeHeader(out, wowzHeader);
				if (size > 0)
				{
					write(out, data, offset, size, referenceWrite);
					totalSent += size;
				}
				totalSent += WOWZSession.sendStop(out);
				return totalSent;
			}

			// A timecode of 0xFFFFFF or more puts 0xFFFFFF in the 3-byte field and the full value
			// in 4 extra bytes, both after the message header and after every continuation basic
			// header.
			boolean extendedTimecode = timecode >= 0x00ffffffL;
			// 18 bytes hold the largest header: 3 basic, 11 message (3 timecode, 3 size, 1 type, 4
			// stream id) and 4 extended.
			byte[] headerBytes = new byte[18];
			int pos = writeBasicHeader(headerBytes, 0, fullHeader ? HEADER_FULL : HEADER_SAMESOURCE, cid);
			long timecodeField = extendedTimecode ? 0x00ffffffL : timecode;
			headerBytes[pos++] = (byte)(timecodeField >> 16);
			headerBytes[pos++] = (byte)(timecodeField >> 8);
			headerBytes[pos++] = (byte)timecodeField;
			headerBytes[pos++] = (byte)(size >> 16);
			headerBytes[pos++] = (byte)(size >> 8);
			headerBytes[pos++] = (byte)size;
			headerBytes[pos++] = (byte)type;
			if (fullHeader)
			{
				// the stream id is little-endian
				headerBytes[pos++] = (byte)src;
				headerBytes[pos++] = (byte)(src >> 8);
				headerBytes[pos++] = (byte)(src >> 16);
				headerBytes[pos++] = (byte)(src >> 24);
			}
			if (extendedTimecode)
				pos = writeExtendedTimecode(headerBytes, pos, timecode);
			out.write(headerBytes, 0, pos);
			totalSent += pos;

			int sent = 0;
			// The body is cut into chunkSize pieces, and each piece after the first gets a format
			// 3 header. Size 300, chunk 128, channel 3, full header: 12 + 128 + 1 + 128 + 1 + 44 =
			// 314 bytes.
			while (sent < size)
			{
				if (sent > 0)
				{
					pos = writeBasicHeader(headerBytes, 0, HEADER_CONTINUATION, cid);
					if (extendedTimecode)
						pos = writeExtendedTimecode(headerBytes, pos, timecode);
					out.write(headerBytes, 0, pos);
					totalSent += pos;
				}
				int len = Math.min(chunkSize, size - sent);
				write(out, data, offset + sent, len, referenceWrite);
				sent += len;
				totalSent += len;
			}
		}
		catch (Exception e)
		{
			// On an exception the bytes counted so far are returned, so the result can fall short
			// of a full message.
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.writeMessage: " + e.toString());
		}
		return totalSent;
	}

	private static void write(OutputStream out, byte[] data, int offset, int len, boolean referenceWrite) throws java.io.IOException
	{
		// Only streams that implement IFasterByteArrayWriteReference take the reference path;
		// other streams get a plain write even when referenceWrite is set.
		if (referenceWrite && out instanceof IFasterByteArrayWriteReference)
			((IFasterByteArrayWriteReference)out).write(data, offset, len, true);
		else
			out.write(data, offset, len);
	}

	/**
	 * The chunk basic header: format bits and chunk stream id in 1 byte (id 2..63), 2 bytes (64..319) or 3
	 * bytes (above, id - 64 little-endian).
	 */
	private static int writeBasicHeader(byte[] buf, int pos, int format, int cid)
	{
		// Examples: channel 3 is one byte, format | 3; channel 100 is the format byte then 36;
		// channel 400 is format | 1, then 80 and 1, since 400 - 64 = 336 = 0x150.
		if (cid < 64)
		{
			buf[pos++] = (byte)(format | cid);
		}
		else if (cid < 320)
		{
			buf[pos++] = (byte)format;
			buf[pos++] = (byte)(cid - 64);
		}
		else
		{
			buf[pos++] = (byte)(format | 1);
			buf[pos++] = (byte)((cid - 64) & 0xff);
			buf[pos++] = (byte)(((cid - 64) >> 8) & 0xff);
		}
		return pos;
	}

	private static int writeExtendedTimecode(byte[] buf, int pos, long timecode)
	{
		// Writes the low 32 bits big-endian, unlike the little-endian stream id.
		buf[pos++] = (byte)(timecode >> 24);
		buf[pos++] = (byte)(timecode >> 16);
		buf[pos++] = (byte)(timecode >> 8);
		buf[pos++] = (byte)timecode;
		return pos;
	}
}
