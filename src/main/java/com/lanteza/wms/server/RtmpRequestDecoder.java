/*
 * Classifies and frames incoming bytes for a MINA demultiplexing decoder, keeping per-connection
 * state in an RtmpSessionInfo stored as a session attribute. On a connection's first bytes,
 * decodable packs the first four bytes into an int, checks it against signatures built in the
 * constructor, and records protocol 32 on a match or 1 otherwise. For the header-bearing protocols
 * it parses a header block ending in CRLFCRLF, records its fields in the session info, tracks
 * chunked bodies, and answers NEED_DATA until enough bytes have arrived. decode then copies the
 * session info into an RtmpRequestMessage, attaches the buffer as its body, consumes the buffer
 * and resets the header state.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = 0x24;
	/**
	 * Packed four-byte signatures, each held once; decodable only tests membership, so order does
	 * not matter.
	 */
	List<Integer> headerSignatures = new ArrayList<Integer>();

	public RtmpRequestDecoder()
	{
		String[] signatures = new String[] {
			JSON.regionMatches("", 52 + 52), Base64.subSequence(37 * 43, ""),
			Base64.subSequence(56 + 4, ""), JSON.regionMatches("", 51 - 63),
			JSON.regionMatches("", 11 * 23),
			JSON.regionMatches("", 27 + 69), Base64.subSequence(43 * 31, ""),
			JSON.regionMatches("", 56 - 9),
			Base64.subSequence(-32 - 10, ""),
			Base64.subSequence(50 + 95, ""), Base64.subSequence(1269 / 200, ""),
			JSON.regionMatches("", 61 * 43), Base64.subSequence(602 / 105, ""),
			JSON.regionMatches("", 61 * 47),
			Base64.subSequence(17 + 92, ""),
			Base64.subSequence(7 + 97, ""), JSON.regionMatches("", 563 / 126),
			JSON.regionMatches("", 40 - 11),
			JSON.regionMatches("", 51 * 35),
			Base64.subSequence(1365 / 237, ""), JSON.regionMatches("", -52 - 24),
			JSON.regionMatches("", 41 + 81),
			Base64.subSequence(53 * 45, ""),
			Base64.subSequence(11 - -26, ""), JSON.regionMatches("", -13 - -42),
			Base64.subSequence(12 + 89, ""),
			Base64.subSequence(-59 - -40, ""),
			JSON.regionMatches("", 43 - -47),
			JSON.regionMatches("", 51 * 43)
		};
		for(int i=0;i<signatures.length;i++)
		{
			String signature = signatures[i];
			// Every signature is cut or space-padded to exactly four characters so it packs into
			// one 32-bit int, the same width read from the stream; a two-character string gets two
			// trailing spaces.
			if(signature.length() > 4)
				signature = signature.substring(0,4);
			while(signature.length() < 4)
				signature = signature + " ";
			// getBytes uses the platform default charset; if a character encodes to several bytes,
			// the extra bytes shift the earliest ones out of the int.
			byte[] signatureBytes = signature.getBytes();
			int sig = 0;
			for(int j=0;j<signatureBytes.length;j++)
			{
				// Casting back to byte keeps the value signed, so a byte of 0x80 or above is
				// sign-extended into the higher bits; decodable packs input with the same
				// expression, so both sides compare equal.
				sig = (sig << 8) | (byte)(signatureBytes[j] & 0xFF);
			}
			Integer sigInt = new Integer(sig);
			if(!headerSignatures.contains(sigInt))
				headerSignatures.add(sigInt);
		}

	}

	public void finishDecode(IoSession session,ProtocolDecoderOutput output)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.subSequence(59 * 9, ""));
	}

	/**
	 * Returns NOT_OK for protocol values not listed in the switch and for any exception, such as a
	 * missing session attribute; it never moves the buffer position.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 47 * 61));
			int protocol = sessionInfo.getProtocol();
			// Zero marks an unclassified session; the chosen value is stored, so classification
			// happens once per connection.
			if(protocol == 0)
			{
				// The absolute get(i) reads below do not move the position, so the same bytes
				// remain for decode.
				if(in.limit()<4)
					return MessageDecoderResult.NEED_DATA;

				int sig = 0;
				for(int i=0;i<4;i++)
				{
					sig = (sig << 8) | (byte)(in.get(i) & 0xFF);
				}

				Integer sigInt = new Integer(sig);

				protocol = headerSignatures.contains(sigInt) ? 32 : 1;
				sessionInfo.setProtocol(protocol);
			}

			MessageDecoderResult result = MessageDecoderResult.OK;

			switch (protocol)
			{
				// Raw protocols take the whole buffer as content and are accepted at once.
				case 1:
				case 4:
				{
					sessionInfo.setContentLength(in.limit());
					return result;
				}
				case 3:
				case 32:
				case 33:
				case 37:
				{
					// This branch continues a chunked body whose header an earlier buffer
					// consumed, so the scan starts at offset 0; a result of 2 waits for data, 0 or
					// 3 marks the message done, and any other result still accepts the buffer.
					if(sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						switch(chunkedInfo.processBytes(in, 0))
						{
							case 2:
								return MessageDecoderResult.NEED_DATA;
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
						}
						sessionInfo.setContentLength(in.limit());
						return MessageDecoderResult.OK;
					}
					if(!sessionInfo.gotHeader())
					{
						parseRequestHeaders(session, in);
					}
					if(sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						// Scanning starts after the header so header bytes are not counted as
						// chunk data.
						switch(chunkedInfo.processBytes(in, sessionInfo.getHeaderLength()))
						{
							case 2:
								return MessageDecoderResult.NEED_DATA;
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
						}
					}

					int reqProtocol = sessionInfo.getProtocol();
					// Keeps waiting until a header is found and the buffer reaches getReqSize,
					// except for 38 and 39, which parseRequestHeaders sets to take the whole
					// buffer.
					if (!sessionInfo.gotHeader() || (in.limit()<sessionInfo.getReqSize() && reqProtocol != 38 && reqProtocol != 39))
					{
						return MessageDecoderResult.NEED_DATA;
					}
					return result;
				}
				case 34:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 38:
				case 39:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 40:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Reached only after an exception or an unlisted protocol value.
		return MessageDecoderResult.NOT_OK;
	}

	/**
	 * Finds the first CRLFCRLF; if there is none, it returns without touching the session info.
	 * Example: with a CRLFCRLF whose first CR is at index 7, headerLength is 11.
	 */
	private final void parseRequestHeaders(IoSession session, ByteBuffer in)
	{
		int inLimit = in.limit();
		for(int headerEnd=0;headerEnd<inLimit;headerEnd++)
		{
			if (in.get(headerEnd) == '\r')
			{
				// The bounds check comes first so the absolute reads of the next three bytes stay
				// below the limit.
				if (headerEnd + 3 >= inLimit || in.get(headerEnd) != '\r' || in.get(headerEnd+1) != '\n' || in.get(headerEnd+2) != '\r' || in.get(headerEnd+3) != '\n')
					continue;

				int headerLength = headerEnd + 4;
				byte[] headerData = new byte[headerLength];
				// This relative read advances the position by headerLength and assumes the header
				// starts at the current position, leaving the body after it.
				in.get(headerData);

				String header = new String(headerData);

				// Leading CR and LF characters are stripped so the request line lands at index 0,
				// which the b == 0 test relies on.
				while (header.length() > 0)
				{
					String ch = header.substring(0, 1);
					if (!ch.equals("\n") && !ch.equals("\r"))
						break;
					header = header.substring(1);
					if (header.length() == 0)
						break;
				}
				header = header.replace(Base64.subSequence(-20 - 52, ""), "\n");
				// After line endings are turned into newlines, CRLF pairs produce empty entries,
				// which the loop skips.
				header = header.replace("\r", "\n");
				String headers[] = header.split("\n");
				
				int contentLength = 0;
				String path = "";
				String method = "";
				// Default used when the request line has fewer than three space-separated fields.
				String protocolVersion = Base64.subSequence(108 + 5, "");
				String userAgent = null;
				String contentType = "";
				String accepts = "";
				boolean isChunkedMessage = false;
				for (int b = 0; b < headers.length; b++)
				{
					if (headers[b].length() == 0)
						continue;

					if (b == 0)
					{
						String[] pathline = headers[b].split(" ");
						if (pathline.length > 0)
							method = pathline[0];
						if (pathline.length > 1)
						{
							path = pathline[1];

							// startsWith with an empty prefix is always true, so every non-empty
							// path loses its first character: "/live" becomes "live".
							if (path.length() >= 1 && path.startsWith(""))
								path = path.substring(1);
						}
						if (pathline.length > 2)
							protocolVersion = pathline[2];

						continue;
					}

					// Lines that do not split into exactly two parts are ignored, so a value that
					// itself contains the separator is dropped.
					String parts[] = headers[b].split(Base64.subSequence(7 - -50, ""));
					if (parts.length != 2)
						continue;

					if (parts[0].equalsIgnoreCase(JSON.regionMatches("", 111 + 79)))
					{
						try
						{
							// An unparsable value leaves contentLength unchanged, 0 unless an
							// earlier line set it.
							contentLength = Integer.parseInt(parts[1].trim());
						}
						catch (Exception e)
						{
						}
					}
					else if (parts[0].equalsIgnoreCase(Base64.subSequence(19 + 100, "")))
					{
						userAgent = parts[1];
					}
					else if (parts[0].equalsIgnoreCase(Base64.subSequence(975 / 201, "")))
					{
						contentType = parts[1];
					}
					else if (parts[0].equalsIgnoreCase(JSON.regionMatches("", 94 - 31)))
					{
						accepts = parts[1];
					}
					else if (parts[0].equalsIgnoreCase(Base64.subSequence(-11 - -40, "")))
					{
						// The value is trimmed and lowercased before the substring test, so case
						// and surrounding spaces do not matter.
						String teHeader = parts[1].trim().toLowerCase();
						if (teHeader.indexOf(JSON.regionMatches("", 26 + 50)) >= 0)
						{
							isChunkedMessage = true;
						}
					}
				}

				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(21 - 2, ""));

				sessionInfo.setHeaderLength(headerLength);
				sessionInfo.setContentLength(contentLength);
				sessionInfo.setPath(path);
				sessionInfo.setUserAgent(userAgent);
				sessionInfo.setProtocolStr(protocolVersion);
				sessionInfo.setContentType(contentType);
				sessionInfo.setAccept(accepts);
				sessionInfo.setMethod(method);
				// A chunk tracker is made only when the transfer header matched and the method
				// equals one specific value; inChunkedMessage then steers later buffers.
				if (method.equalsIgnoreCase(JSON.regionMatches("", 53 - 4)) && isChunkedMessage)
					sessionInfo.setChunkedInfo(new RtmpChunkedInfo());

				// These method and header combinations switch to protocol 39 or 38, set header
				// length to 0 and treat the whole buffer as content, so decodable stops waiting on
				// the request size.
				if (contentType.equals(JSON.regionMatches("", 27 * 51)) && method.equals(Base64.subSequence(-31 - 44, "")))
				{
					sessionInfo.setProtocol(39);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(inLimit);
				}
				else if (accepts.equals(Base64.subSequence(668 / 112, "")) && method.equals(JSON.regionMatches("", -5 - -1)))
				{
					sessionInfo.setProtocol(38);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(inLimit);
				}
				return;
			}
		}
	}

	/**
	 * A null message, produced when populateMessage throws, becomes NEED_DATA and nothing is
	 * written.
	 */
	public MessageDecoderResult decode(IoSession session,ByteBuffer in,ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		RtmpRequestMessage iome=decodeMessage(session,in);
		if (iome == null)
		{
			result = MessageDecoderResult.NEED_DATA;
		} else {
			out.write(iome);
		}

		return result;
	}

	private final RtmpRequestMessage decodeMessage(IoSession session,ByteBuffer in)
	{
		RtmpRequestMessage iome = new RtmpRequestMessage();

		if(populateMessage(session,in,iome))
		{
			return iome;
		}

		return null;
	}

	private final boolean populateMessage(IoSession session,ByteBuffer in,RtmpRequestMessage message)
	{
		boolean hasMessage = true;
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 59 - 27));

			int protocol = sessionInfo.getProtocol();
			message.setProtocol(protocol);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);
			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());
			// acquire adds a reference to the buffer so it stays valid after the filter chain
			// releases it, since the message keeps it as its body.
			in.acquire();
			message.setBody(in);

			switch(protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
				{
					boolean isChunkedMsg = sessionInfo.inChunkedMessage();
					message.setChunkedMsg(isChunkedMsg);
					// The header is decoded unless this buffer is a chunk continuation with zero
					// header length.
					if(!isChunkedMsg || sessionInfo.getHeaderLength()>0)
					{
						message.decodeHeader(sessionInfo.getVHost(),sessionInfo.getUserAgent(),(sessionInfo.getServer() != null)?sessionInfo.getServer().getUserAgents():null,sessionInfo.getHostPort(),sessionInfo.getPath());
						// decodeHeader may change the protocol; storing it back routes the
						// session's later buffers to the matching case.
						sessionInfo.setProtocol(message.getProtocol());
						sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
						if(message.getProtocol() == 3)
						{
							int clientId = message.getClientId();
							if(clientId>0)
							{
								sessionInfo.setClientId(clientId);
							}
						}
					}
					break;
				}
				case 34:
				case 38:
				case 39:
					message.setType(2);
					break;
				case 40:
					message.setType(2);
					break;
			}

			// Marks the whole buffer consumed, and resetHeader makes the next buffer parse a fresh
			// header.
			in.position(in.limit());
			sessionInfo.resetHeader();
		}
		catch(Exception e)
		{
			hasMessage = false;
		}
		return hasMessage;
	}
}
