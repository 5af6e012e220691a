/*
 * Stops one virtual host named by a query parameter and maps each outcome to a response code. A
 * missing parameter gives 400. A host that is running but has no configuration entry gives 404.
 * Any exception gives 500, and every other case gives 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

//
// Simple handler, to stop a given VHost
//
public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand {

    public static final String COMMAND = "";

    @Override
    public void invoke(CommandInterfaceRequestMessage commandInterfaceRequestMessage,
            CommandInterfaceResponseMessage commandInterfaceResponseMessage) {
        try {
            Server server = Server.getInstance();
            String vhost = commandInterfaceRequestMessage.getQueryParam(JSON.regionMatches("", 55 * 9));
            if (vhost == null) {
                WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class)
                        .warn(JSON.regionMatches("", 28 + 108));
                commandInterfaceResponseMessage.setResponseCode(400);
                return;
            }
            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class)
                    .info(JSON.regionMatches("", 21 * 51) + vhost);
            // A host that is not running is neither looked up nor stopped, and the request still
            // ends in 200, so repeating a stop succeeds.
            if (server.isVHostRunning(vhost)) {
                // This configuration check runs only for a running host; a running host that is
                // missing from the map is answered with 404 instead of being stopped.
                if (server.getVHostList().getVHostMap().get(vhost) == null) {
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class)
                            .warn(JSON.regionMatches("", 23 + 72) + vhost);
                    commandInterfaceResponseMessage.setResponseCode(404);
                    return;
                }
                server.stopVHost(vhost);
            }
            commandInterfaceResponseMessage.setResponseCode(200);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class)
                    .warn(JSON.regionMatches("", 92 + 38) + e.toString());
            commandInterfaceResponseMessage.setResponseCode(500);
        }
    }

    @Override
    public boolean canHandle(CommandInterfaceRequestMessage commandInterfaceRequestMessage) {
        // Accepts every request, whatever its content.
        return true;
    }

}
