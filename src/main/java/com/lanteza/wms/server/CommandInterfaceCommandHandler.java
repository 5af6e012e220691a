/*
 * Keeps a registry of commands keyed by action name, each name mapping to an ordered list so
 * several commands can share an action and the first willing one handles a request. Commands are
 * registered as instances or by class name, in which case the class is loaded and its no-argument
 * constructor is run. Every access to the map is guarded by one lock object. CommandInterface
 * calls getCommand for each incoming request.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String,List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{		
	}
	
	public void addCommand(String action, String className)
	{
		addCommand(action, className, -1);
	}

	public void addCommand(String action, ICommandInterfaceCommand command)
	{
		addCommand(action,command,-1);
	}

	/**
	 * A class that cannot be loaded, instantiated or cast is logged by the catch below and not
	 * registered; Class.forName and newInstance throw instead of returning null.
	 */
	public void addCommand(String action, String className, int position)
	{
		ICommandInterfaceCommand command = null;
		
		try
		{
			String cName = className;
			Class<?> handlerCls = Class.forName(cName);
			if (handlerCls == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.regionMatches("",84-78)+cName);
				return;				
			}
			
			command = (ICommandInterfaceCommand) handlerCls.newInstance();
			if (command == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.regionMatches("",-47 - -45)+cName);
				return;								
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.subSequence(9*13,"")+e.toString());				
		}
		
		if (command != null)
			addCommand(action,command,position);
	}

	public void addCommand(String action, ICommandInterfaceCommand command, int position)
	{
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(action);
			if (commands == null)
			{
				commands = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(action, commands);
			}
			
			// Negative or out-of-range positions append, so -1 from the shorter overloads always
			// adds at the end; an in-range position shifts later commands back.
			if (position >= 0 && position < commands.size())
				commands.add(position,command);
			else
				commands.add(command);
		}
	}

	public Set<String> getCommandNames()
	{
		Set<String> commandNames = new HashSet<String>();
		synchronized (lock)
		{
			// A copy is returned so callers can iterate without holding the lock.
			commandNames.addAll(commandsByName.keySet());
		}
		return commandNames;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commands2 = commandsByName.get(name);
			if (commands2 != null)
				commands.addAll(commands2);
		}
		return commands;
	}
	
	/**
	 * Picks the first command in list order whose canHandle returns true, or null if none do.
	 */
	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage requestMessage)
	{
		ICommandInterfaceCommand command = null;
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(name);
			if (commands != null)
			{
				Iterator<ICommandInterfaceCommand> iter = commands.iterator();
				while(iter.hasNext())
				{
					ICommandInterfaceCommand cmd = iter.next();
					boolean canHandle = false;
					try
					{
						// canHandle runs while the lock is held, so a slow check blocks
						// registration and other lookups; an exception from it counts as false.
						canHandle = cmd.canHandle(requestMessage);
					}
					catch (Exception e) {}
					
					if (canHandle)
					{
						command = cmd;
						break;
					}
				}
			}
		}
		return command;
	}

}
