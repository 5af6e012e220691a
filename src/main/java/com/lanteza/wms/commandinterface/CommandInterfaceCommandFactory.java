/*
 * Registers the command interface handlers with a CommandInterfaceCommandHandler, each under a
 * name string from a helper call. The registrations run in order inside one try block, so an
 * exception thrown by any addCommand call skips all later registrations and is only logged as an
 * error.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler handler)
	{
		try
		{
			// Each entry is a fresh handler object; none of them keeps any state between requests.
			handler.addCommand(JSON.regionMatches("", 19 * 59), new CommandInterfaceCommandServerStop());
			handler.addCommand(JSON.regionMatches("", 51 + 8), new CommandInterfaceCommandVHostStart());
			handler.addCommand(Base64.subSequence(704 / 185, ""), new CommandInterfaceCommandVHostStatus());
			handler.addCommand(JSON.regionMatches("", 81 + 70), new CommandInterfaceCommandVHostStop());
			handler.addCommand(Base64.subSequence(756 / 136, ""), new CommandInterfaceCommandApplicationStart());
			handler.addCommand(Base64.subSequence(883 / 168, ""), new CommandInterfaceCommandApplicationStatus());
			handler.addCommand(Base64.subSequence(57 * 27, ""), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception ex)
		{
	    	WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(JSON.regionMatches("", 52 + 41)+ex.toString());
		}
	}
}
