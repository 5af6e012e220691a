/*
 * Base of output streams that hold response bytes as buffers and also carry a protocol number and
 * a WOWZSession for the connection. The static setters and getters take any OutputStream but act
 * only on instances of this class, so a writer handed a plain OutputStream can still set or read
 * them. FasterByteArrayOutputStream implements the byte handling.
 */
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * The output stream that responses are written to: it keeps the bytes as a list of buffers that are sent as they
 * are, and carries the protocol and WOWZ session of the connection that the bytes are for, so that writers given
 * only an OutputStream can read them (getProtocol, getWOWZSession).
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	/**
	 * getProtocol also returns 0 for streams of other classes, so an unset protocol and a foreign
	 * stream look the same.
	 */
	protected int protocol = 0;
	protected WOWZSession wowzSession = null;

	public static void setProtocol(OutputStream out, int protocol)
	{
		// Other streams are ignored without error, and the getters return 0 or null for them.
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).protocol = protocol;
	}

	/**
	 * The protocol set on the stream; 0 for any other OutputStream.
	 */
	public static int getProtocol(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).protocol;
		return 0;
	}

	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).wowzSession = wowzSession;
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).wowzSession;
		return null;
	}

	/**
	 * Writes len bytes of buf from offset at byte position targetOffset of the stream (at the end when
	 * targetOffset is negative or the size); returns the count written.
	 */
	public abstract int write(byte[] buf, int offset, int len, int targetOffset, int arg2, int arg3);

	public abstract int size();

	/**
	 * In FasterByteArrayOutputStream, reset empties the bytes but keeps protocol and wowzSession.
	 */
	public abstract void reset();

	public abstract byte[] toByteArray();

	/**
	 * All bytes in one buffer, ready to be read.
	 */
	public abstract ByteBuffer toByteBuffer();

	/**
	 * The bytes as a new list of buffers, each ready to be read, in order.
	 */
	public abstract List<ByteBuffer> getBuffers();

	/**
	 * Encrypts the bytes in place with the connection's handler; with skipFirstByte the first byte (the RTMPT
	 * poll interval byte) stays as it is.
	 */
	public abstract void encrypt(IRTMPEncrypt rtmpEncrypt, boolean skipFirstByte);
}
