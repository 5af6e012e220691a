/*
 * Keeps a small state machine across calls: a hex size line, then that many data bytes, then the
 * empty line that closes the chunk, and after a zero size, trailer lines until an empty one.
 * Callers must pass the same instance for every read of one body and act on the returned code.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.ByteBuffer;

/**
 * Follows the body of an HTTP request sent with chunked transfer encoding across the reads of a
 * session, to tell when it ends. Each call scans the bytes from offset to the limit once.
 */
public class RtmpChunkedInfo
{
	/** The body has ended (last chunk and trailer read). */
	public static final int RESULT_DONE = 0;
	/** Bytes were read; the body goes on. */
	public static final int RESULT_MORE = 1;
	/** No bytes to read yet. */
	public static final int RESULT_NEEDDATA = 2;
	/** The encoding is broken: the body is taken as ended. */
	public static final int RESULT_ERROR = 3;

	private static final int STATE_SIZE = 0;
	private static final int STATE_DATA = 1;
	private static final int STATE_DATAEND = 2;
	private static final int STATE_TRAILER = 3;
	private static final int STATE_DONE = 4;

	private int state = STATE_SIZE;
	private long dataLeft = 0;
	/**
	 * Holds a partial line between calls, so a size line split across two reads is joined before
	 * it is parsed.
	 */
	private StringBuffer line = new StringBuffer();

	public int processBytes(ByteBuffer in, int offset)
	{
		int limit = in.limit();
		// With nothing to scan, a finished body still reports DONE, so a call after the end is not
		// taken as a need for more data.
		if (offset >= limit)
			return (state == STATE_DONE) ? RESULT_DONE : RESULT_NEEDDATA;

		int pos = offset;
		while (pos < limit && state != STATE_DONE)
		{
			switch (state)
			{
				case STATE_DATA:
				{
					// Data bytes are skipped, not copied: dataLeft 10 with 4 bytes left in the
					// buffer moves pos by 4 and leaves 6 for the next call.
					long count = Math.min(dataLeft, limit - pos);
					pos += (int)count;
					dataLeft -= count;
					if (dataLeft == 0)
						state = STATE_DATAEND;
					break;
				}
				default:
				{
					// Line states read one byte at a time, masked to 0..255. CR is dropped and LF
					// ends the line, so both CRLF and a bare LF work.
					char c = (char)(in.get(pos++) & 0xff);
					if (c == '\r')
						break;
					if (c != '\n')
					{
						line.append(c);
						break;
					}
					String text = line.toString().trim();
					line.setLength(0);
					if (state == STATE_DATAEND)
					{
						// Only an empty line may follow a chunk's data; any text means the sizes
						// are out of step with the bytes.
						if (text.length() > 0)
							return error();
						state = STATE_SIZE;
					}
					else if (state == STATE_SIZE)
					{
						// Chunk extensions after ';' are dropped; for example, '1a;x=y' gives 26
						// data bytes.
						int ext = text.indexOf(';');
						if (ext >= 0)
							text = text.substring(0, ext).trim();
						try
						{
							dataLeft = Long.parseLong(text, 16);
						}
						catch (NumberFormatException e)
						{
							return error();
						}
						// parseLong accepts a leading minus sign, so a negative size has to be
						// caught here.
						if (dataLeft < 0)
							return error();
						state = (dataLeft == 0) ? STATE_TRAILER : STATE_DATA;
					}
					else if (state == STATE_TRAILER)
					{
						// Trailer header lines are read and thrown away; only an empty line ends
						// the body.
						if (text.length() == 0)
							state = STATE_DONE;
					}
					break;
				}
			}
		}
		// MORE is also returned when the buffer ends in the middle of a line or of a chunk's data.
		return (state == STATE_DONE) ? RESULT_DONE : RESULT_MORE;
	}

	private int error()
	{
		// An error leaves the state at DONE, so later calls report DONE and no more bytes are
		// scanned as chunked data.
		state = STATE_DONE;
		return RESULT_ERROR;
	}
}
