/*
 * Provides the request builder that the authentication test reuses, and checks provider dispatch.
 * A connection-counts provider without filters is added first, and a server-version provider with
 * "*" second. The ServerVersion path must skip the first and reach the second, which answers 200
 * with a body starting with the server name and release version. The vhost is null, so dispatch
 * here depends only on the host port.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// An HTTP request handed on as ServerHandler does goes to the first provider of the host port that takes
// its path, which answers through the response message
public class HTTPProviderTest
{
	/** The request as the decoder leaves it and ServerHandler hands it on: header bytes, vhost and host port. */
	public static RtmpRequestMessage request(IVHost vhost, HostPort hostPort, String path)
	{
		// The request is a request line and an empty line with no body; the header length and a
		// zero content length account for the whole buffer.
		byte[] header = ("GET /" + path + " HTTP/1.1\r\n\r\n").getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setProtocol(32);
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setMethod("GET");
		// The path has no leading slash, unlike the request line.
		request.setPath(path);
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		return request;
	}

	@Test
	public void versionIsServedByTheProviderThatTakesThePath()
	{
		// as VHostUtils loads them: a provider without request filters takes no path; "*" takes every path
		HostPort hostPort = new HostPort();
		HTTPConnectionCountsXML counts = new HTTPConnectionCountsXML();
		// Added first so dispatch must pass over a provider that takes no path.
		hostPort.addHttpProvider(counts);
		counts.init();
		HTTPServerVersion version = new HTTPServerVersion();
		version.setRequestFilters("*");
		hostPort.addHttpProvider(version);
		version.init();

		RtmpResponseMessage response = new RtmpResponseMessage("");
		HTTPRequestAdapter.service(request(null, hostPort, "ServerVersion"), response);

		assertEquals(200, response.getResponseCode());
		ByteBuffer body = response.getBody();
		// Reads what remains from the buffer's current position; the buffer is consumed here.
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		String text = new String(bytes);
		// The body is passed as the assertion message, so a failure shows what came back.
		assertTrue(text, text.startsWith(MediaStreamBase.SERVER_NAME + " " + ReleaseInfo.getVersion()));
	}
}
