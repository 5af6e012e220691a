/*
 * Removes each complete message from a client's list and dispatches it by type; incomplete ones
 * stay for a later call. Commands route by their leading name, and replies are queued on the
 * client rather than written. Shared object messages are decoded event by event and handed to
 * SharedObjectActions with the object's name and persistence flag.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the complete messages a client sent: commands go to connect (before the client is connected)
 * or to the module functions of its application instance, call results to the client's pending calls,
 * data messages to the callbacks of the stream they came on, shared object messages to the shared objects.
 */
public class RequestProcessFunctions
{
	public static final String COMMAND_CONNECT = "connect";
	public static final String COMMAND_RESULT = "_result";
	public static final String COMMAND_ERROR = "_error";

	// shared object events
	public static final int SO_USE = 1;
	public static final int SO_RELEASE = 2;
	public static final int SO_REQUESTCHANGE = 3;
	public static final int SO_SENDMESSAGE = 6;
	public static final int SO_REQUESTREMOVE = 10;

	/**
	 * The list must support Iterator.remove.
	 */
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator iter = functions.iterator();
		while (iter.hasNext())
		{
			RequestFunction function = (RequestFunction)iter.next();
			if (function.isPartial())
				continue;
			// Removed before dispatch, so a handler that throws never sees the same message again.
			iter.remove();

			try
			{
				switch (function.getType())
				{
					// Type codes are the same as ResponseFunction's: 0x14/0x11 commands, 0x12/0x0f
					// data and 0x13/0x10 shared objects, in AMF0/AMF3.
					case 0x14:
					case 0x11:
						processCommand(vhost, client, function);
						break;
					case 0x12:
					case 0x0f:
						processData(client, function);
						break;
					case 0x13:
					case 0x10:
						processSharedObject(client, function);
						break;
					default:
						WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions.processFunctions[" + client.getClientId() + "]: message type not handled: " + function.getType());
						break;
				}
			}
			catch (Exception e)
			{
				// A failure is logged, and the loop goes on with the next message.
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions[" + client.getClientId() + "]: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// A body without a leading string name is dropped without a reply.
		if (params == null || params.size() == 0 || params.get(0).getType() != AMFData.STRING)
			return;

		String name = params.getString(0);
		if (!client.isConnected())
		{
			if (COMMAND_CONNECT.equals(name))
				ModuleConnect.connect(vhost, client, function, params);
			else
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions.processCommand[" + client.getClientId() + "]: call before connect: " + name);
			return;
		}

		// Results and errors go to the client's pending calls, never to module functions.
		if (COMMAND_RESULT.equals(name) || COMMAND_ERROR.equals(name))
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;

		ModuleFunctions moduleFunctions = appInstance.getModFunctions();
		// Module functions are tried first, then components; the first that handles the name ends
		// the search.
		if (moduleFunctions.invoke(name, client, function, params))
			return;
		if (moduleFunctions.invokeComponent(name, client, function, params))
			return;

		WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions.processCommand[" + client.getClientId() + "]: method not found: " + name);
		// Only a positive numeric transaction id gets an error reply: ["foo", 0] gets none, while
		// ["foo", 5] gets _error with id 5.
		double transactionId = params.size() > 1 && params.get(1).getType() == AMFData.NUMBER ? params.getDouble(1) : 0;
		if (transactionId > 0)
		{
			ResponseFunction error = new ResponseFunction(client);
			error.createDefaultMessage(COMMAND_ERROR, transactionId);
			AMFDataObj info = new AMFDataObj();
			info.put("level", new AMFDataItem("error"));
			info.put("code", new AMFDataItem("NetConnection.Call.Failed"));
			info.put("description", new AMFDataItem("Method not found (" + name + ")."));
			error.addBody(info);
			client.getRespFunctions().add(error);
		}
	}

	private static void processData(Client client, RequestFunction function)
	{
		int src = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		// Message stream 0 belongs to the connection, so only data on ids above 0 reaches a
		// stream.
		if (src <= 0 || appInstance == null)
			return;
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams == null ? null : streams.getStream(client, src);
		if (stream != null && function.getMessage() != null)
			stream.handleCallback(function);
	}

	private static String readUTF(ByteBuffer data)
	{
		// Reads a two-byte unsigned big-endian length, then that many UTF-8 bytes. A short buffer
		// throws BufferUnderflowException, which processFunctions catches.
		int len = data.getShort() & 0xffff;
		byte[] bytes = new byte[len];
		data.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * A shared object message: an optional zero byte (AMF3), name, version (4), flags (4, 2: persistent),
	 * 4 reserved bytes, then events: type (1), length (4) and data.
	 */
	private static void processSharedObject(Client client, RequestFunction function)
	{
		if (client.getAppInstance() == null)
			return;

		byte[] body = function.getData();
		int size = function.getSize();
		ByteBuffer data = ByteBuffer.wrap(body, 0, size);
		// Only an AMF3 shared object message (0x10) may start with the zero format byte.
		if (function.getType() == 0x10 && size > 0 && body[0] == 0)
			data.get();

		String soName = readUTF(data);
		data.getInt(); // version
		int flags = data.getInt();
		boolean persistent = (flags & 2) != 0;
		data.getInt();

		// One context serves every action of this message; values are parsed with fresh contexts.
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		while (data.remaining() >= 5)
		{
			int eventType = data.get() & 0xff;
			int eventLength = data.getInt();
			// A length that is negative or runs past the body ends the loop and drops the later
			// events.
			if (eventLength < 0 || eventLength > data.remaining())
				break;
			int eventEnd = data.position() + eventLength;
			// The slice is bounded to the event and data skips past it, so the next event is found
			// whatever a handler reads.
			ByteBuffer event = (ByteBuffer)data.slice().limit(eventLength);
			data.position(eventEnd);

			switch (eventType)
			{
				case SO_USE:
					SharedObjectActions.connect(client, soName, persistent, context);
					break;
				case SO_RELEASE:
					SharedObjectActions.disconnect(client, soName, persistent, context);
					break;
				case SO_REQUESTCHANGE:
					// Holds name and value pairs. Each value's extent is found by parsing it; the
					// position is then rewound and the raw bytes copied, so an AMF0 number (marker
					// plus 8 bytes) gives 9 bytes.
					while (event.remaining() >= 2)
					{
						String slotName = readUTF(event);
						int start = event.position();
						AMFData.deserializeInnerObject(event, AMFData.createContextDeserialize());
						byte[] value = new byte[event.position() - start];
						event.position(start);
						event.get(value);
						SharedObjectActions.setValue(client, soName, persistent, slotName, value, context);
					}
					break;
				case SO_SENDMESSAGE:
				{
					// The first value names the handler and must be a string; the remaining bytes
					// pass on unparsed as its arguments.
					AMFData handler = AMFData.deserializeInnerObject(event, AMFData.createContextDeserialize());
					if (handler == null || handler.getType() != AMFData.STRING)
						break;
					byte[] args = new byte[event.remaining()];
					event.get(args);
					SharedObjectActions.send(client, soName, persistent, (String)handler.getValue(), args, context);
					break;
				}
				case SO_REQUESTREMOVE:
					if (event.remaining() >= 2)
						SharedObjectActions.delete(client, soName, persistent, readUTF(event), context);
					break;
				default:
					WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions.processSharedObject[" + client.getClientId() + "]: event not handled: " + eventType);
					break;
			}
		}
	}
}
