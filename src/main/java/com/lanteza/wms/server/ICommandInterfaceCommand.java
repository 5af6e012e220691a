/*
 * Lets the command interface pick a command by asking canHandle and then call invoke with the
 * request and a response to fill.
 */
package com.lanteza.wms.server;

/**
 * A command of the command interface, chosen by its action name.
 */
public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage req);

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage res);
}
