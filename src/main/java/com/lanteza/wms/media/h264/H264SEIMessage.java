package com.lanteza.wms.media.h264;

/**
 * One SEI message (payloadType and payload bytes, without emulation prevention) of an H.264 SEI NAL unit.
 */
public class H264SEIMessage
{
	public static final int PAYLOADTYPE_USER_DATA_REGISTERED_ITU_T_T35 = 4;

	private int payloadType = 0;
	private byte[] payload = null;

	public H264SEIMessage(int payloadType, byte[] data, int offset, int len)
	{
		this.payloadType = payloadType;
		this.payload = new byte[len];
		System.arraycopy(data, offset, this.payload, 0, len);
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayload()
	{
		return payload;
	}
}
