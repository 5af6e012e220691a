/*
 * Carries the header fields and payload of one SAP announcement as plain public fields, which the
 * reader fills in and listeners read. The only logic is toString, which prints the header fields
 * in a short summary for logs.
 */
package com.lanteza.wms.rtp.module;

/**
 * One SAP announcement (RFC 2974) as RTPSAPListener read it: the header fields and the payload (usually SDP).
 */
public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	/**
	 * Raw address bytes: 4 for IPv4, or 16 when isIPV6 is set. toString joins them with '.' or ':'
	 * to match.
	 */
	public byte[] srcAddress = null;
	public byte[] authData = null;
	public String payloadType = null;
	public String payload = null;

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{version: ").append(version);
		sb.append(", hashId: ").append(hashId);
		sb.append(", source: ");
		if (srcAddress != null)
		{
			for (int i = 0; i < srcAddress.length; i++)
			{
				if (i > 0)
					sb.append(isIPV6 ? ":" : ".");
				// The & 0xff prints each byte as 0 to 255, so a byte holding 0xC0 prints as 192,
				// not -64.
				sb.append(srcAddress[i] & 0xff);
			}
		}
		sb.append(", delete: ").append(isDelete);
		sb.append(", encrypted: ").append(isEncrypt);
		sb.append(", compressed: ").append(isCompress);
		// Only the length of the auth data is printed, and it is 0 when no auth data was read. The
		// payload itself never appears in the summary.
		sb.append(", authLength: ").append(authData == null ? 0 : authData.length);
		sb.append(", payloadType: ").append(payloadType);
		sb.append("}");
		return sb.toString();
	}
}
