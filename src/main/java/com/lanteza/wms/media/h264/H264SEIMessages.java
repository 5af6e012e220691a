package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SEI messages of an H.264 video packet (FLV AVC packet: 5 byte header, then length prefixed NAL
 * units). Listeners may add messages; a modified set is written back as one SEI NAL unit.
 */
public class H264SEIMessages
{
	public static final int FLV_HEADER_SIZE = 5;

	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	/**
	 * The SEI messages of the packet (none is an empty set), or null if the packet's NAL units do not parse.
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLen)
	{
		if (packet == null || packet.getData() == null || packet.getSize() <= FLV_HEADER_SIZE || nalLen < 1 || nalLen > 4)
			return null;

		byte[] data = packet.getData();
		int end = packet.getSize();
		H264SEIMessages sei = new H264SEIMessages();
		int pos = FLV_HEADER_SIZE;
		while (pos + nalLen <= end)
		{
			int size = BufferUtils.byteArrayToInt(data, pos, nalLen);
			pos += nalLen;
			if (size < 0 || pos + size > end)
				return null;
			if (size > 1 && (data[pos] & 0x1f) == H264Utils.NALTYPE_SEI)
				sei.parseSEINALUnit(data, pos + 1, size - 1);
			pos += size;
		}
		return sei;
	}

	// sei_rbsp: messages of ff-coded payloadType and payloadSize, up to the rbsp trailing bits
	private void parseSEINALUnit(byte[] data, int offset, int len)
	{
		byte[] rbsp = H264Utils.unescapeRBSP(data, offset, len);
		int pos = 0;
		while (pos < rbsp.length)
		{
			if ((rbsp[pos] & 0xff) == 0x80 && pos == rbsp.length - 1)
				break;
			int payloadType = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;

			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;

			if (pos + payloadSize > rbsp.length)
				break;
			messages.add(new H264SEIMessage(payloadType, rbsp, pos, payloadSize));
			pos += payloadSize;
		}
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * Replaces the SEI NAL units of the packet by one that holds these messages, placed after any access
	 * unit delimiter and parameter sets, before the first slice.
	 */
	public void injectSEIMessages(AMFPacket packet, int nalLen)
	{
		if (packet == null || packet.getData() == null || packet.getSize() < FLV_HEADER_SIZE || nalLen < 1 || nalLen > 4)
			return;

		byte[] data = packet.getData();
		int end = packet.getSize();
		byte[] seiNAL = messages.size() > 0 ? buildSEINALUnit() : null;

		ByteArrayOutputStream out = new ByteArrayOutputStream(end + (seiNAL == null ? 0 : seiNAL.length + nalLen));
		out.write(data, 0, FLV_HEADER_SIZE);
		byte[] lenBytes = new byte[nalLen];
		boolean seiWritten = false;
		int pos = FLV_HEADER_SIZE;
		while (pos + nalLen <= end)
		{
			int size = BufferUtils.byteArrayToInt(data, pos, nalLen);
			if (size < 0 || pos + nalLen + size > end)
				return;
			int type = size > 0 ? data[pos + nalLen] & 0x1f : 0;
			if (type != H264Utils.NALTYPE_SEI)
			{
				boolean leading = type == H264Utils.NALTYPE_AUD || type == H264Utils.NALTYPE_SPS || type == H264Utils.NALTYPE_PPS;
				if (!leading && !seiWritten && seiNAL != null)
				{
					writeNAL(out, lenBytes, seiNAL);
					seiWritten = true;
				}
				out.write(data, pos, nalLen + size);
			}
			pos += nalLen + size;
		}
		if (!seiWritten && seiNAL != null)
			writeNAL(out, lenBytes, seiNAL);

		packet.setDataBuffer(out.toByteArray());
		modified = false;
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] lenBytes, byte[] nal)
	{
		BufferUtils.intToByteArray(nal.length, lenBytes, 0, lenBytes.length);
		out.write(lenBytes, 0, lenBytes.length);
		out.write(nal, 0, nal.length);
	}

	private byte[] buildSEINALUnit()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			writeFFCoded(rbsp, message.getPayloadType());
			byte[] payload = message.getPayload();
			writeFFCoded(rbsp, payload.length);
			rbsp.write(payload, 0, payload.length);
		}
		rbsp.write(0x80); // rbsp_stop_one_bit and alignment
		byte[] body = rbsp.toByteArray();
		byte[] escaped = H264Utils.nalEscape(body, 0, body.length);
		byte[] nal = new byte[escaped.length + 1];
		nal[0] = (byte)H264Utils.NALTYPE_SEI;
		System.arraycopy(escaped, 0, nal, 1, escaped.length);
		return nal;
	}

	private static void writeFFCoded(ByteArrayOutputStream out, int value)
	{
		while (value >= 255)
		{
			out.write(0xff);
			value -= 255;
		}
		out.write(value);
	}
}
