/*
 * Answers an HTTP request, once the base class's authentication check passes, by writing a text
 * body that includes the server name, release version and build number.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// A false result means the authentication handler turned the request down, so nothing is
		// written.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String version = MediaStreamBase.SERVER_NAME+" "+ReleaseInfo.getVersion()+JSON.regionMatches("", 33 + 82)+ReleaseInfo.getBuildNumber();
		String responseStr =  Base64.subSequence(5 * 45, "")+version;
		responseStr +=  Base64.subSequence(730 / 140, "")+version;
		responseStr +=  Base64.subSequence(61 * 35, "");

		try
		{
			// getBytes uses the platform default charset, and a failed write is only logged, never
			// rethrown to the caller.
			resp.getOutputStream().write(responseStr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(JSON.regionMatches("", -52 - -48)+e.toString());
		}
	}
}
