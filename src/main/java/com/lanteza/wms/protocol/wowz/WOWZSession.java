/*
 * Parses, checks and writes WOWZ headers. A reader calls parseHeader on buffered bytes and gets
 * null until a whole header is there. It then passes the header to handleMessage before reading
 * size body bytes, and passes session messages to handleProtocolMessage. Writers either frame one
 * message with sendStart, writeHeader and sendStop, or convert a buffer of RTMP chunks with
 * wrapWrite. The only state is the own and the peer's version.
 */
package com.lanteza.wms.protocol.wowz;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One side of a WOWZ connection: the server-to-server protocol that replaces RTMP chunking after a
 * handshake that offered and accepted it (WOWZUtils). Each message is a WOWZHeader and its whole
 * body; messages are not cut into chunks, so no start or stop markers frame them.
 * Session messages (FLAG_PROTOCOL): PROTOCOL_VERSION (body: the peer's version, 4 bytes) and
 * PROTOCOL_KEEPALIVE (no body).
 */
public class WOWZSession
{
	/**
	 * Header layout: flags (1), chunk stream id (2), timecode (4), size (4), type (1) and source
	 * stream (4) make 16 bytes; with FLAG_LONGTIMECODE the timecode takes 8 bytes, giving 20.
	 */
	public static final int HEADERSIZE = 16;
	public static final int HEADERSIZE_LONGTIMECODE = 20;
	/**
	 * The largest accepted body is 0x1000000 = 16,777,216 bytes.
	 */
	public static final int MAXMESSAGESIZE = 0x1000000;

	public static final int PROTOCOL_VERSION = 1;
	public static final int PROTOCOL_KEEPALIVE = 2;

	private int version = 0;
	private int mode = 0;
	private int peerVersion = 0;

	/** A session of the protocol version agreed in the handshake; mode is kept for the session's options. */
	public WOWZSession(int version, int mode)
	{
		this.version = version;
		this.mode = mode;
		this.peerVersion = version;
	}

	/** The size of a header that starts with the flags byte. */
	public static int getHeaderSize(int flags)
	{
		return ((flags & WOWZHeader.FLAG_LONGTIMECODE) != 0) ? HEADERSIZE_LONGTIMECODE : HEADERSIZE;
	}

	/**
	 * Reads a big-endian number: each byte shifts the value left 8 bits, so bytes 01 02 give 258.
	 * Up to 8 bytes fit a long.
	 */
	private static long readNumber(byte[] data, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}

	/** Reads a header; null while fewer bytes than a header are there. */
	public WOWZHeader parseHeader(byte[] data, int offset, int len)
	{
		if (len < 1)
			return null;
		// The flags byte alone gives the header size, so one byte is enough to tell whether more
		// bytes are needed.
		int flags = data[offset] & 0xff;
		int headerSize = getHeaderSize(flags);
		if (len < headerSize)
			return null;

		WOWZHeader header = new WOWZHeader();
		int pos = offset;
		header.flags = flags;
		header.isTimecodeAbs = (flags & WOWZHeader.FLAG_ABSTIMECODE) != 0;
		header.isProtocol = (flags & WOWZHeader.FLAG_PROTOCOL) != 0;
		pos++;
		header.cid = (int)readNumber(data, pos, 2);
		pos += 2;
		int tcLen = (headerSize == HEADERSIZE_LONGTIMECODE) ? 8 : 4;
		header.timecode = readNumber(data, pos, tcLen);
		pos += tcLen;
		// A size at or above 0x80000000 turns negative in the int cast (FF FF FF FF gives -1), and
		// handleMessage then rejects it.
		header.size = (int)readNumber(data, pos, 4);
		pos += 4;
		header.type = data[pos] & 0xff;
		pos++;
		// Unlike the RTMP message stream id, the source stream is read big-endian.
		header.src = (int)readNumber(data, pos, 4);
		return header;
	}

	/** Checks a header before its body is read. */
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		// Any header whose bits under FLAG_MARKMASK differ from FLAG_MARK closes the connection
		// before its size is looked at.
		if ((header.flags & WOWZHeader.FLAG_MARKMASK) != WOWZHeader.FLAG_MARK)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "bad WOWZ header flags: " + Integer.toHexString(header.flags));
		if (header.size < 0 || header.size > MAXMESSAGESIZE)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "bad WOWZ message size: " + header.size);
		return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_OK, "");
	}

	/** Handles a session message (FLAG_PROTOCOL). */
	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		switch (header.type)
		{
			case PROTOCOL_VERSION:
				if (len < 4)
					return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "short WOWZ version message");
				// The peer's version is stored even when it is rejected. The accepted range runs
				// from 1 up to the own version, so with version 1 a peer that sends 2 or 0 is
				// closed.
				peerVersion = (int)readNumber(data, offset, 4);
				if (peerVersion < 1 || peerVersion > version)
					return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "WOWZ version not supported: " + peerVersion);
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_OK, "");
			case PROTOCOL_KEEPALIVE:
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_OK, "");
			default:
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_IGNORE, "unknown WOWZ session message: " + header.type);
		}
	}

	/** Start of a message: WOWZ messages need no start marker. Returns the bytes written. */
	public static int sendStart(OutputStream out)
	{
		return 0;
	}

	/** End of a message: WOWZ messages need no end marker. Returns the bytes written. */
	public static int sendStop(OutputStream out)
	{
		return 0;
	}

	/**
	 * Writes messages that were framed for RTMP (chunk headers before single chunk bodies) as WOWZ
	 * messages; returns the bytes written.
	 */
	public int wrapWrite(OutputStream out, byte[] data, int offset, int len)
	{
		int written = 0;
		int pos = offset;
		int end = offset + len;
		WOWZHeader last = null;
		try
		{
			while (pos < end)
			{
				// Basic header: fmt is the top two bits and the id the low six. Id 0 means one
				// more byte (64 plus it), and id 1 means two more, little-endian. For example,
				// 0x43 gives fmt 1 and id 3, and 0x40 0x05 gives fmt 1 and id 69.
				int fmt = (data[pos] >> 6) & 0x03;
				int cid = data[pos] & 0x3f;
				pos++;
				if (cid == 0)
					cid = 64 + (data[pos++] & 0xff);
				else if (cid == 1)
				{
					cid = 64 + (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
					pos += 2;
				}

				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				// Fields a shorter header leaves out come from the previous message of this call,
				// whatever its chunk stream; a buffer that starts without a full header keeps
				// zeros there.
				if (last != null)
				{
					header.timecode = last.timecode;
					header.size = last.size;
					header.type = last.type;
					header.src = last.src;
				}
				// fmt 0 to 2 carry the timecode (3 bytes). fmt 0 and 1 add size (3) and type (1),
				// only fmt 0 adds the stream id, and fmt 3 carries none of these.
				if (fmt <= 2)
				{
					header.timecode = readNumber(data, pos, 3);
					pos += 3;
				}
				if (fmt <= 1)
				{
					header.size = (int)readNumber(data, pos, 3);
					header.type = data[pos + 3] & 0xff;
					pos += 4;
				}
				if (fmt == 0)
				{
					// the stream id is little endian
					header.src = (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8) | ((data[pos + 2] & 0xff) << 16) | ((data[pos + 3] & 0xff) << 24);
					pos += 4;
				}
				// A 3-byte timecode of 0xFFFFFF means the real value follows as 4 bytes.
				if (fmt <= 2 && header.timecode == 0xffffffL)
				{
					header.timecode = readNumber(data, pos, 4);
					pos += 4;
				}
				// Only a fmt 0 timecode is absolute; the deltas of fmt 1 and 2 pass through
				// unchanged, marked not absolute.
				header.isTimecodeAbs = (fmt == 0);

				// The body is taken to follow its header in one piece, clipped to the bytes left
				// in the buffer.
				int size = Math.min(header.size, end - pos);
				written += sendStart(out);
				written += writeHeader(out, header);
				out.write(data, pos, size);
				written += size;
				written += sendStop(out);
				pos += size;
				last = header;
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("WOWZSession.wrapWrite: " + e.toString());
		}
		return written;
	}

	/** Writes the header (its flags set from its fields); returns the bytes written. */
	public static int writeHeader(OutputStream out, WOWZHeader header)
	{
		// Flags must be set first, because FLAG_LONGTIMECODE chooses between 16 and 20 bytes.
		header.updateFlags();
		int headerSize = getHeaderSize(header.flags);
		byte[] buffer = new byte[headerSize];
		int pos = 0;
		// Uses the layout parseHeader reads, with every number big-endian; only the low 16 bits of
		// cid fit.
		buffer[pos++] = (byte)header.flags;
		buffer[pos++] = (byte)(header.cid >> 8);
		buffer[pos++] = (byte)header.cid;
		int tcLen = (headerSize == HEADERSIZE_LONGTIMECODE) ? 8 : 4;
		for (int i = tcLen - 1; i >= 0; i--)
			buffer[pos++] = (byte)(header.timecode >> (8 * i));
		for (int i = 3; i >= 0; i--)
			buffer[pos++] = (byte)(header.size >> (8 * i));
		buffer[pos++] = (byte)header.type;
		for (int i = 3; i >= 0; i--)
			buffer[pos++] = (byte)(header.src >> (8 * i));
		try
		{
			out.write(buffer, 0, headerSize);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("WOWZSession.writeHeader: " + e.toString());
		}
		return headerSize;
	}
}
