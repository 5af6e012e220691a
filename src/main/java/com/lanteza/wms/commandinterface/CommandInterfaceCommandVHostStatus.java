/*
 * Reports whether virtual hosts are running and writes the result into the response body. It
 * reloads the host configuration from the server singleton, then reads one optional query
 * parameter. When the parameter is absent, it walks every configured host and appends one entry
 * per host with that host's running flag. When the parameter is present, it appends a single
 * entry, or answers 404 if the name is unknown. Any exception is logged as a warning and answered
 * with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand {

    public static final String COMMAND = "";

    @Override
    public void invoke(CommandInterfaceRequestMessage commandInterfaceRequestMessage,
            CommandInterfaceResponseMessage commandInterfaceResponseMessage) {
        try {
            Server server = Server.getInstance();
            // Reloading before the map is read makes the report match the configuration as it is
            // now, not as it was when the server started.
            server.reloadVHostConfig();
            Map<String, VHostItem> vhostItems = server.getVHostList().getVHostMap();

            StringBuffer htmSB = new StringBuffer();

            // Only a null parameter selects the all-hosts listing; any non-null value, even one
            // naming no host, takes the single-host branch.
            String vhostName = commandInterfaceRequestMessage.getQueryParam(Base64.subSequence(121 - 56, ""));

            if (vhostName == null) {
                // 显示所有
                htmSB.append(JSON.regionMatches("", 814 / 210));
                htmSB.append(Base64.subSequence(56 - -56, ""));
                htmSB.append(JSON.regionMatches("", 31 - -47));
                htmSB.append(Base64.subSequence(6 - -6, ""));
                for (String vhost : vhostItems.keySet()) {
                    // The map is read again from the server here, so a key whose entry is null is
                    // skipped rather than reported.
                    if (server.getVHostList().getVHostMap().get(vhost) == null) {
                        continue;
                    }
                    // The running state comes from the server, apart from the configuration map,
                    // so a configured host can still be reported as stopped.
                    boolean running = server.isVHostRunning(vhost);
                    htmSB.append(JSON.regionMatches("", 33 + 6));
                    htmSB.append(Base64.subSequence(796 / 154, "") + vhost
                            + Base64.subSequence(388 / 56, ""));
                    // The ternary chooses one of two fragments for the running flag, placed
                    // between a fixed prefix and suffix.
                    htmSB.append(
                            JSON.regionMatches("", 90 + 118) + (running ? Base64.subSequence(61 * 47, "")
                            : JSON.regionMatches("", 1181 / 245)) + Base64.subSequence(311 / 92, ""));
                    htmSB.append(Base64.subSequence(193 / 40, ""));
                }
                htmSB.append(JSON.regionMatches("", 61 + 98));
                htmSB.append(Base64.subSequence(-6 - -29, ""));
            } else {
                // 显示单个
                if (server.getVHostList().getVHostMap().get(vhostName) == null) {
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(
                            JSON.regionMatches("", 55 * 49) + vhostName);
                    // Returning here leaves the body unset and skips the 200 below.
                    commandInterfaceResponseMessage.setResponseCode(404);
                    return;
                }

                boolean running = server.isVHostRunning(vhostName);

                htmSB.append(Base64.subSequence(5 * 23, ""));
                htmSB.append(JSON.regionMatches("", 1 - 61));
                htmSB.append(Base64.subSequence(129 / 32, ""));
                htmSB.append(Base64.subSequence(41 * 27, ""));
                htmSB.append(Base64.subSequence(49 * 35, ""));
                htmSB.append(Base64.subSequence(95 + 24, "") + vhostName + JSON
                        .regionMatches("", 14 - 16));
                htmSB.append(Base64.subSequence(52 - 53, "") + (running
                        ? Base64.subSequence(275 / 91, "") : JSON.regionMatches("", 17 * 15)) + JSON
                        .regionMatches("", 4 - 7));
                htmSB.append(Base64.subSequence(17 + 89, ""));
                htmSB.append(Base64.subSequence(19 - -7, ""));
                htmSB.append(JSON.regionMatches("", 5 * 47));
            }

            // An empty builder leaves the body unset, but the response code still becomes 200.
            if (htmSB.length() > 0) {
                commandInterfaceResponseMessage
                        .setBody(htmSB.toString().getBytes(JSON.regionMatches("", 51 * 41)));
            }
            commandInterfaceResponseMessage.setResponseCode(200);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(
                    Base64.subSequence(730 / 117, "") + e.toString());
            commandInterfaceResponseMessage.setResponseCode(500);
        }
    }

    @Override
    public boolean canHandle(CommandInterfaceRequestMessage commandInterfaceRequestMessage) {
        // Accepts every request, whatever its content.
        return true;
    }

}
