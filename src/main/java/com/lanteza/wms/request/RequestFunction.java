/*
 * Extends AMFPacket with the chunk stream id, a header size and a cached parse of the body.
 * addData appends bytes and drops the cache, and getMessage parses once the body is complete.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;

/**
 * A message received on an RTMP connection (command, data or shared object message): its header
 * values, the chunk stream it came on and its body, filled chunk by chunk.
 */
public class RequestFunction extends AMFPacket
{
	private int wmsNumber = 0;
	private int headerSize = 0;
	private AMFDataList message = null;

	public RequestFunction()
	{
		super();
	}

	/** The chunk stream id the message came on. */
	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	/** True while bytes of the body are still missing. */
	public boolean isPartial()
	{
		return getMissing() > 0;
	}

	public int addData(byte[] b, int offset, int len)
	{
		// New bytes discard the parsed list, so getMessage never returns values from a shorter
		// body.
		message = null;
		return super.addData(b, offset, len);
	}

	/**
	 * The body read as a list of AMF values (command or data message). An AMF3 message (types 17 and
	 * 15) starts with a zero format byte, which is skipped: a call never starts with a number.
	 */
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			byte[] data = getData();
			int size = getSize();
			// Returns null while the body is empty or incomplete.
			if (data == null || size <= 0 || isPartial())
				return null;
			// For example, an AMF3 command starting 00 02 is parsed from byte 1, and an AMF0 one
			// starting 02 from byte 0.
			int offset = (data[0] == 0) ? 1 : 0;
			message = new AMFDataList(data, offset, size - offset);
		}
		return message;
	}
}
