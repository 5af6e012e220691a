/*
 * Decodes command interface HTTP requests from a byte stream and encodes responses. The decoder
 * waits for a complete header, and then for the full Content-Length body, before producing one
 * request message. The encoder writes a status line, a date, the body length and "Connection:
 * close", followed by the body.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * The HTTP codec of the command interface port: requests (header and Content-Length body) become
 * CommandInterfaceRequestMessages, CommandInterfaceResponseMessages go out as HTTP responses.
 */
public class CommandInterfaceCodecFactory implements ProtocolCodecFactory
{
	public static final int MAXHEADERSIZE = 16384;

	static class RequestDecoder extends CumulativeProtocolDecoder
	{
		protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
			// Starts at the current position, because bytes before it belong to requests already
			// decoded.
			int start = in.position();
			int limit = in.limit();
			int headerEnd = -1;
			// The scan stops at limit - 4, so a CRLFCRLF split across reads is found once the rest
			// of it arrives.
			for (int i = start; i + 3 < limit; i++)
			{
				if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n')
				{
					headerEnd = i;
					break;
				}
			}
			if (headerEnd < 0)
			{
				// If no header end has arrived within 16384 bytes, the data is rejected and not
				// buffered any further.
				if (limit - start > MAXHEADERSIZE)
					throw new IllegalStateException("CommandInterface: request header too long");
				// Returning false keeps the bytes buffered in CumulativeProtocolDecoder until more
				// arrive, and the header is scanned again then.
				return false;
			}

			byte[] headerBytes = new byte[headerEnd - start];
			for (int i = 0; i < headerBytes.length; i++)
				headerBytes[i] = in.get(start + i);
			String[] lines = new String(headerBytes, StandardCharsets.ISO_8859_1).split("\r\n");
			// The first line is the request line and the rest are headers. A header with no
			// request line gives an empty request line.
			String[] headerLines = new String[lines.length - 1];
			System.arraycopy(lines, 1, headerLines, 0, headerLines.length);
			CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage(lines[0], headerLines);

			// The body starts after the 4 bytes of CRLFCRLF. For example, a header ending at index
			// 40 gives a body starting at index 44.
			int bodyStart = headerEnd + 4;
			int contentLength = request.getContentLength();
			// The position has not moved yet, so returning false here means the whole request is
			// decoded again once the body is complete. A negative Content-Length counts as no
			// body.
			if (limit - bodyStart < contentLength)
				return false;

			if (contentLength > 0)
			{
				byte[] body = new byte[contentLength];
				// Moving the position past the body marks the request as consumed. Returning true
				// lets CumulativeProtocolDecoder call again for a following request already in the
				// buffer.
				in.position(bodyStart);
				in.get(body);
				request.setBody(body);
			}
			else
				in.position(bodyStart);

			out.write(request);
			return true;
		}
	}

	static class ResponseEncoder extends ProtocolEncoderAdapter
	{
		private static String httpDate()
		{
			// A new formatter is made for each call, because SimpleDateFormat is not thread-safe
			// and encoders can run concurrently.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format.format(new Date());
		}

		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
		{
			CommandInterfaceResponseMessage response = (CommandInterfaceResponseMessage)message;
			byte[] body = response.getBody();
			int code = response.getResponseCode();
			StringBuffer header = new StringBuffer();
			header.append("HTTP/1.1 ").append(code).append(' ').append(HTTPUtils.statusCodeToStr(code)).append("\r\n");
			header.append("Date: ").append(httpDate()).append("\r\n");
			header.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
			// Every response closes the connection, so each connection serves one request.
			header.append("Connection: close\r\n\r\n");
			byte[] headerBytes = header.toString().getBytes(StandardCharsets.ISO_8859_1);

			// The buffer is sized exactly to the header plus body, so nothing needs to grow while
			// putting.
			ByteBuffer buffer = ByteBuffer.allocate(headerBytes.length + (body == null ? 0 : body.length));
			buffer.put(headerBytes);
			if (body != null)
				buffer.put(body);
			buffer.flip();
			out.write(buffer);
		}
	}

	public ProtocolEncoder getEncoder() throws Exception
	{
		return new ResponseEncoder();
	}

	public ProtocolDecoder getDecoder() throws Exception
	{
		return new RequestDecoder();
	}
}
