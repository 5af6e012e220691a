/*
 * Runs ModuleRequireSecureConnection against three clients of one started server: a plain one, one
 * marked as SSL, and one whose version string starts with the listed entry. Only the plain one is
 * refused. The allowed list is set on the application's properties before onAppStart, and each
 * onConnect sets the client's accept flag, which the test then reads.
 */
package com.lanteza.wms.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

// ModuleRequireSecureConnection turns away RTMP connections that are neither secure nor from a listed Flash
// version, and lets the others through
public class RequireSecureConnectionTest
{
	/** The client that a session's first message makes (a plain RTMP session). */
	private static Client client(IVHost vhost)
	{
		// Opens a new RTMP session on the vhost and looks up the client by the id held in the
		// session attribute with the empty name, so each call gives a new client.
		return (Client)vhost.getClient(((RtmpSessionInfo)RTMPSessionTest.open(vhost).getAttribute("")).getClientId());
	}

	@Test
	public void insecureConnectionIsRejected() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			IVHost vhost = appInstance.getVHost();
			// the module's list of Flash versions let through (Application.xml property, hidden name: "")
			appInstance.getProperties().setProperty("", "LNX 11");
			// as the application's module list starts it and ModuleConnect hands it each connect (the event names are hidden)
			ModuleRequireSecureConnection module = new ModuleRequireSecureConnection();
			// The module is started by hand with the instance whose properties hold the list.
			module.onAppStart(appInstance);

			Client plain = client(vhost);
			module.onConnect(plain, null, null);
			// Neither SSL nor a version string, so the connection is refused.
			assertFalse(plain.isAcceptConnection());

			// as RTMPRequestAdapter marks a client whose session came in on an SSL host port
			Client ssl = client(vhost);
			ssl.setSSL(true);
			module.onConnect(ssl, null, null);
			// SSL alone is enough for the client to be accepted.
			assertTrue(ssl.isAcceptConnection());

			// as ModuleConnect takes the Flash version from the connect's command object (its key is hidden)
			Client listed = client(vhost);
			listed.setFlashVer("LNX 11,2,202,235");
			module.onConnect(listed, null, null);
			// The listed entry "LNX 11" is the leading part of this version string, and the client
			// is accepted without SSL.
			assertTrue(listed.isAcceptConnection());
		}
		finally
		{
			// Stops the server even when an assertion fails.
			Bootstrap.stop();
		}
	}
}
