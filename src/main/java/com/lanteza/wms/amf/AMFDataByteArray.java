/*
 * Wraps a byte array without copying it and writes it as an AMF3 ByteArray. When the context is
 * still AMF0, the value is wrapped in a one-value switch to AMF3. Reading happens in AMFData,
 * which builds this class from the inline bytes.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * An AMF3 ByteArray. AMF0 has no such type: in an AMF0 context it is written after a switch to AMF3.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] bytes = null;

	public AMFDataByteArray(byte[] bytes)
	{
		this.type = BYTEARRAY;
		// A null input becomes an empty array, so toString and serialize need no null check.
		this.bytes = bytes == null ? new byte[0] : bytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public Object getValue()
	{
		return bytes;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			boolean switched = false;
			if (context.isAMF0())
			{
				out.write(AMF3_SWITCH);
				context.setObjectEncoding(3);
				switched = true;
			}
			out.write(AMF3_BYTEARRAY);
			int reference = context.getObjectReference(this);
			if (reference >= 0)
				AMF3Utils.serializeInt(out, reference << 1);
			else
			{
				// Inline form: the header length << 1 | 1, then the bytes; e.g. 5 bytes give
				// header 0x0B.
				AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
				out.write(bytes);
			}
			// Returns the context to AMF0 so later values in the message use AMF0 markers again.
			if (switched)
				context.setObjectEncoding(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		return "ByteArray[" + bytes.length + "]";
	}
}
