/*
 * Starts the server from a copied home and registers a basic authentication item on the default
 * vhost. The item points at a one-line password file. A server-version HTTP provider that requires
 * that method is then bound, and a GET with no credentials is sent through HTTPRequestAdapter. The
 * response must carry 401 and no body, so the challenge happens before the provider runs.
 */
package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.http.HTTPProviderTest;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// An HTTP provider whose authentication method is basic, with a password file, asks a request without
// credentials to authenticate (401) and does not answer it
public class HTTPProviderAuthenticationTest
{
	@Test
	public void requestWithoutCredentialsIsChallenged() throws Exception
	{
		// A fresh copy per run lets the test add its own password file and logs without touching
		// conf-home.
		File home = BootstrapTest.copyServerHome();
		Bootstrap.start(home.getPath(), null);
		try
		{
			VHost vhost = (VHost)VHostSingleton.getInstance("_defaultVHost_");
			// the class of the vhost's response buffers has a hidden name in VHost.xml: named here as there
			vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
			File passwordFile = new File(home, "conf" + File.separator + "publish.password");
			// Writes a single credential line; the request sends no credentials, so the file only
			// has to exist and parse.
			Files.write(passwordFile.toPath(), "alice secret\n".getBytes());

			// as Authentication.xml names it (its property names are hidden: "")
			AuthenticationItem basic = new AuthenticationItem("basic", AuthenticateBasic.class.getName());
			basic.getProperties().setProperty("", passwordFile.getPath());
			// The key must equal the method name set on the provider below, or the provider finds
			// no authentication item.
			vhost.getAuthenticationList().put("basic", basic);

			// the provider as VHostUtils loads it and Server.bindHostPort binds it
			HostPort hostPort = new HostPort();
			HTTPServerVersion version = new HTTPServerVersion();
			version.setRequestFilters("*");
			version.setAuthenticationMethod("basic");
			hostPort.addHttpProvider(version);
			// The order of the calls follows loading and then binding: the provider joins the host
			// port, is initialised, and only then sees the vhost in onBind.
			version.init();
			version.onBind(vhost, hostPort);

			RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
			HTTPRequestAdapter.service(HTTPProviderTest.request(vhost, hostPort, "ServerVersion"), response);

			assertEquals(401, response.getResponseCode());
			// the provider did not answer
			assertNull(response.getBody());
		}
		finally
		{
			// Stopping in finally keeps a failed assertion from leaving the server and the shared
			// VHostSingleton state running for later tests.
			Bootstrap.stop();
		}
	}
}
