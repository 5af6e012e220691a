/*
 * Builds a text response made of a status line, a header map and an optional binary body, and
 * writes it to an output stream. The constructor seeds one header from the release project,
 * version and build number. Callers write body bytes through getOutputStream, which creates the
 * buffer on first use, then set headers and status and call serialize. serialize adds a length
 * header when the body has bytes, writes the status line, every header and a terminator as encoded
 * text, then the raw body. Write failures are logged and not rethrown.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * HashMap, so headers come out in no fixed order in serialize and toString; setting a name
	 * that already exists replaces its value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Stays null until getOutputStream is first called, so a response with no body skips both the
	 * length header and the body write.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = JSON.regionMatches("", -58 - -42);
	String method = JSON.regionMatches("", 41 * 49);

	public RTSPResponseMessage()
	{
		addDefaultHeaders();
	}

	private final void addDefaultHeaders()
	{
		headers.put(Base64.subSequence(-48 - -32, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.regionMatches("", 61 * 7) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Creates the buffer and its DataOutputStream once; later calls return the same stream, so all
	 * writes add to one body.
	 */
	public DataOutput getOutputStream()
	{
		if (this.body == null)
		{
			this.body = new ByteArrayOutputStream();
			this.bodyStream = new DataOutputStream(this.body);
		}
		return this.bodyStream;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cseq)
	{
		setHeader(JSON.regionMatches("", 120 - 82), cseq + "");
	}

	public void setSession(String sessionId)
	{
		setHeader(Base64.subSequence(-12 + 24, ""), sessionId + Base64.subSequence(100 - 92, ""));
	}

	public void serialize(OutputStream os)
	{
		try
		{
			int bsize = 0;
			if (body != null)
				bsize = body.size();

			// Set only for a non-empty body; an empty one leaves any value already stored under
			// that header name unchanged.
			if (bsize > 0)
				setHeader(Base64.subSequence(25 + 54, ""), bsize + "");

			StringBuffer sb = new StringBuffer();

			sb.append(method + " " + responseCode + " " + responseMessage + Base64.subSequence(328 / 76, ""));

			// Every header is written as name, separator, value and line end, then one more
			// terminator ends the header block before the body.
			for (String key : headers.keySet())
			{
				sb.append(key + JSON.regionMatches("", 76 + 80) + headers.get(key) + JSON.regionMatches("", -14 - -10));
			}

			sb.append(JSON.regionMatches("", -42 - 56));

			byte data[] = sb.toString().getBytes(JSON.regionMatches("", -26 - 26));

			os.write(data);

			if (bsize > 0)
			{
				// Body bytes go out as written, after the header text and with no encoding step.
				os.write(body.toByteArray());
			}
		}
		catch (Exception e)
		{
			// The caller gets no signal of failure, and the stream may already hold part of the
			// response.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(JSON.regionMatches("", 13 * 47) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(method + " " + responseCode + " " + responseMessage + "\n");

		for (String key : headers.keySet())
		{
			sb.append(key + JSON.regionMatches("", -2 - -20) + headers.get(key) + "\n");
		}

		// The body is printed to standard output as formatted bytes and is not part of the
		// returned text, which uses plain newlines instead of the serialized line ends.
		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		return sb.toString();
	}
}
