/*
 * Builds one outgoing message and writes it. The body comes from AMF values (a create method,
 * addBody or setBody), ready bytes (SO or broadcast), or raw bytes that skip framing. write
 * serializes the body and takes the chunk stream from the client's AMFObj. It picks a full or
 * shorter header from what that AMFObj last carried, writes RTMP chunks or one WOWZ message, then
 * records the message into the AMFObj. Nothing is synchronized.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A message to send on an RTMP connection: a command or data message built from AMF values, a
 * message with a ready body (shared object, broadcast), or raw bytes that are written as they are.
 * write() chunks it with RTMP chunk headers, or frames it with a WOWZ header on a WOWZ connection.
 */
public class ResponseFunction
{
	public static final int TYPE_COMMAND_AMF0 = 0x14;
	public static final int TYPE_COMMAND_AMF3 = 0x11;
	public static final int TYPE_DATA_AMF0 = 0x12;
	public static final int TYPE_DATA_AMF3 = 0x0f;
	public static final int TYPE_SO_AMF0 = 0x13;
	public static final int TYPE_SO_AMF3 = 0x10;

	/**
	 * Chunk stream used when no AMFObj is found.
	 */
	public static final int CHUNKSTREAM_COMMAND = 3;

	/** Set on a function after which ResponseFunctions.output stops until its next call. */
	public boolean doBreak = false;

	private IClient client = null;
	/**
	 * Gives the object encoding only when there is no client.
	 */
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	private int retAMFNumber = CHUNKSTREAM_COMMAND;

	private int type = TYPE_COMMAND_AMF0;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;

	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	/**
	 * Takes precedence: when set, write sends only these bytes.
	 */
	private byte[] rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.client = stream.getClient();
		if (this.client == null)
			this.netConnection = stream.getNetConnection();
		this.amfObj = amfObj;
		// The message goes out on the stream's message stream id.
		this.src = stream.getSrc();
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/** A call or result: name, transaction id and a null command object; addBody adds the arguments. */
	public void createDefaultMessage(String name, double transactionId)
	{
		type = TYPE_COMMAND_AMF0;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transactionId));
		// The third value, an AMF null, stands for the command object.
		body.add(new AMFDataItem());
	}

	/** A data message with the handler name; addBody adds the values. */
	public void createPlayStatusMessage(String name)
	{
		type = TYPE_DATA_AMF0;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	/** A data message with the handler name; addBody adds the values. */
	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	/** A shared object message with its body ready, in the encoding of the client. */
	public void createSOMessage(byte[] data, int encoding)
	{
		type = (encoding > 0) ? TYPE_SO_AMF3 : TYPE_SO_AMF0;
		body = null;
		bodyBytes = data;
	}

	/** A data message with its body ready. */
	public void createBroadcastMessage(ByteBuffer message)
	{
		type = TYPE_DATA_AMF0;
		body = null;
		// The duplicate has its own position, so the caller's buffer is not moved; only the
		// remaining bytes are copied.
		ByteBuffer data = message.duplicate();
		bodyBytes = new byte[data.remaining()];
		data.get(bodyBytes);
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data == null ? new AMFDataItem() : data);
	}

	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Pads with nulls, so setBody(3, x) on an empty body adds four nulls and puts x at index
		// 3.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data == null ? new AMFDataItem() : data);
	}

	/** Bytes written as they are, already framed. */
	public void addBytes(byte[] data)
	{
		// The first array is kept by reference; later calls join both into a new array.
		if (rawBytes == null)
			rawBytes = data;
		else
		{
			byte[] joined = new byte[rawBytes.length + data.length];
			System.arraycopy(rawBytes, 0, joined, 0, rawBytes.length);
			System.arraycopy(data, 0, joined, rawBytes.length, data.length);
			rawBytes = joined;
		}
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	private int getObjectEncoding()
	{
		if (forceAMF0)
			return 0;
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return 0;
	}

	private AMFObj getAMFObj()
	{
		// Fetched on first use; when the lookup throws, it stays null and is tried again next
		// time.
		if (amfObj == null && client != null)
		{
			try
			{
				amfObj = client.getResponseAMFObj(retAMFNumber);
			}
			catch (Exception e)
			{
				amfObj = null;
			}
		}
		return amfObj;
	}

	private int getChunkStreamId()
	{
		AMFObj obj = getAMFObj();
		return obj != null ? obj.getId() : retAMFNumber;
	}

	/** The message type and body as they go out: AMF values of an AMF3 client are sent as AMF3 messages. */
	private byte[] serializeBody(int[] typeOut)
	{
		int outType = type;
		// Ready bytes go out with the type as set and are never converted.
		if (bodyBytes != null)
		{
			typeOut[0] = outType;
			return bodyBytes;
		}
		if (body == null)
			body = new AMFDataList();

		int encoding = getObjectEncoding();
		// A command for a client with a positive encoding always goes out as 0x11, even one
		// created as AMF0; data messages keep their type.
		if (encoding > 0 && (type == TYPE_COMMAND_AMF0 || type == TYPE_COMMAND_AMF3))
		{
			outType = TYPE_COMMAND_AMF3;
			AMFDataContextSerialize context = AMFData.createContextSerialize(0);
			context.setTargetEncoding(encoding);
			typeOut[0] = outType;
			return body.serialize(context, new byte[] {0});
		}
		if (type == TYPE_DATA_AMF3 || type == TYPE_COMMAND_AMF3)
		{
			AMFDataContextSerialize context = AMFData.createContextSerialize(0);
			context.setTargetEncoding(3);
			typeOut[0] = outType;
			return body.serialize(context, new byte[] {0});
		}
		typeOut[0] = outType;
		return body.serialize();
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message. With absTimecode, or on a chunk stream that has not yet carried a message of
	 * this stream, the first chunk has a full header with the timecode as absolute timestamp; otherwise
	 * a header with the timecode as delta. Returns the bytes written.
	 */
	public int write(OutputStream out, boolean absTimecode, int chunkSize)
	{
		try
		{
			// Raw bytes skip serializing and chunking and leave the AMFObj untouched.
			if (rawBytes != null)
			{
				out.write(rawBytes);
				return rawBytes.length;
			}

			int[] typeOut = new int[1];
			byte[] data = serializeBody(typeOut);
			int outType = typeOut[0];

			AMFObj obj = getAMFObj();
			int cid = getChunkStreamId();
			// A full header is used when asked for, without an AMFObj, on an unused one, or when
			// it last carried another message stream.
			boolean fullHeader = absTimecode || obj == null || obj.isNew() || obj.getSrc() != src;

			// Protocol 4 on the output stream selects WOWZ framing, which ignores chunkSize.
			if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
				return writeWOWZ(out, obj, cid, fullHeader, outType, data);

			if (chunkSize <= 0)
				chunkSize = 128;

			int written = 0;
			// Timecodes from 0xFFFFFF = 16,777,215 up, and negative ones, write 0xFFFFFF in the
			// 3-byte field and the real low 32 bits after the header.
			boolean extendedTimecode = timecode >= 0xffffffL || timecode < 0;
			ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(18);
			// Uses fmt 0 (11-byte message header) for a full header; otherwise fmt 1 (7 bytes),
			// whose timecode the receiver reads as a delta.
			writeBasicHeader(headerBytes, fullHeader ? 0 : 1, cid);
			writeNumber(headerBytes, extendedTimecode ? 0xffffffL : timecode, 3);
			writeNumber(headerBytes, data.length, 3);
			headerBytes.write(outType);
			if (fullHeader)
			{
				// the stream id is little endian
				headerBytes.write(src & 0xff);
				headerBytes.write((src >> 8) & 0xff);
				headerBytes.write((src >> 16) & 0xff);
				headerBytes.write((src >> 24) & 0xff);
			}
			if (extendedTimecode)
				writeNumber(headerBytes, timecode, 4);
			byte[] header = headerBytes.toByteArray();
			out.write(header);
			written += header.length;

			// Always writes at least one chunk. For example, 300 bytes at chunk size 128 give 128,
			// 128 and 44, with a fmt 3 header before each of the last two.
			int pos = 0;
			while (true)
			{
				int len = Math.min(chunkSize, data.length - pos);
				out.write(data, pos, len);
				written += len;
				pos += len;
				if (pos >= data.length)
					break;

				ByteArrayOutputStream continuation = new ByteArrayOutputStream(8);
				writeBasicHeader(continuation, 3, cid);
				if (extendedTimecode)
					writeNumber(continuation, timecode, 4);
				byte[] cont = continuation.toByteArray();
				out.write(cont);
				written += cont.length;
			}

			// Recorded only after the whole message is out; after an exception the AMFObj keeps
			// its former state.
			updateAMFObj(obj, fullHeader, outType, data.length);
			return written;
		}
		catch (Exception e)
		{
			// Logged, and 0 is returned even when part of the message was already written.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return 0;
	}

	private int writeWOWZ(OutputStream out, AMFObj obj, int cid, boolean fullHeader, int outType, byte[] data) throws Exception
	{
		WOWZHeader header = new WOWZHeader();
		header.cid = cid;
		header.timecode = timecode;
		header.isTimecodeAbs = fullHeader;
		header.size = data.length;
		header.type = outType;
		header.src = src;
		header.updateFlags();

		int written = WOWZSession.sendStart(out);
		written += WOWZSession.writeHeader(out, header);
		out.write(data);
		written += data.length;
		written += WOWZSession.sendStop(out);
		// Same bookkeeping as the RTMP path, so the next message on this chunk stream picks its
		// header form the same way.
		updateAMFObj(obj, fullHeader, outType, data.length);
		return written;
	}

	private void updateAMFObj(AMFObj obj, boolean fullHeader, int outType, int size)
	{
		if (obj == null)
			return;
		// With isNew false and src recorded, the next message of this stream on this chunk stream
		// gets the shorter header.
		obj.setNew(false);
		obj.setSrc(src);
		obj.setType(outType);
		obj.setSize(size);
		obj.setTimecode(timecode);
		obj.setLastSentAbsTimecode(fullHeader);
	}

	private static void writeBasicHeader(ByteArrayOutputStream out, int fmt, int cid)
	{
		// One byte for ids below 64, two for 64 to 319 (id - 64), and three otherwise (id - 64,
		// little-endian). Id 70 gives fmt<<6 then 6; id 400 gives fmt<<6 | 1, then 0x50, 0x01.
		// WOWZSession.wrapWrite parses the same form.
		if (cid < 64)
			out.write((fmt << 6) | cid);
		else if (cid < 320)
		{
			out.write(fmt << 6);
			out.write(cid - 64);
		}
		else
		{
			out.write((fmt << 6) | 1);
			out.write((cid - 64) & 0xff);
			out.write(((cid - 64) >> 8) & 0xff);
		}
	}

	private static void writeNumber(ByteArrayOutputStream out, long value, int len)
	{
		// Writes the low len bytes of value, big-endian.
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((value >> (8 * i)) & 0xff));
	}

	public String toString()
	{
		return "ResponseFunction[type:" + type + " src:" + src + " timecode:" + timecode + (body != null ? " body:" + body.size() : "") + "]";
	}
}
