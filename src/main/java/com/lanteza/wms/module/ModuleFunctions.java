/*
 * Keeps a registry of handler objects keyed by function name and routes server events and client
 * calls to them. Ordinary handlers are stacked per name in functions: invoke runs the most
 * recently added one, and invokePrevious steps back one place from a given target's handler. Event
 * handlers live in specialFunctions, whose keys are fixed at construction from SPECIALFUNCTIONS,
 * and each on... method passes its arguments to every handler listed under its own key. Components
 * are registered in two steps, addComponentClass and then addComponentFunction. invokeComponent
 * creates a component's object on first use and caches it under an instance name.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Fixed set of event names. The constructor creates one empty handler list for each, and
	 * addSpecial, isSpecial and the dispatch helpers work only with these keys.
	 */
	public static final String[] SPECIALFUNCTIONS = { JSON.regionMatches("", 945), Base64.subSequence(385, ""), Base64.subSequence(-35 - -60, ""), Base64.subSequence(125, ""), Base64.subSequence(104, ""), Base64.subSequence(759, ""), Base64.subSequence(851 / 212, ""), Base64.subSequence(368 / 73, ""), Base64.subSequence(58, ""), JSON.regionMatches("", 693), JSON.regionMatches("", 930 / 160), Base64.subSequence(1113 / 182, ""), Base64.subSequence(201, ""), Base64.subSequence(613 / 100, ""), Base64.subSequence(-22 - 46, ""), Base64.subSequence(617 / 176, ""), JSON.regionMatches("", 147), JSON.regionMatches("", 41), JSON.regionMatches("", 108), JSON.regionMatches("", 1855), JSON.regionMatches("", 2623), JSON.regionMatches("", 32), JSON.regionMatches("", 357 / 67), JSON.regionMatches("", 1596 / 233), JSON.regionMatches("", 2067), JSON.regionMatches("", -22 - -18), JSON.regionMatches("", 134), JSON.regionMatches("", 925 / 232), Base64.subSequence(640 / 197, ""), JSON.regionMatches("", 357) };

	/**
	 * Per-name handler stacks kept in registration order; the last element of each list is the one
	 * invoke calls.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Event name to handler list; the key set is settled in the constructor and afterwards only
	 * the lists grow.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();

	/**
	 * Raw map from component name to ComponentItem; every read casts the value back to
	 * ComponentItem.
	 */
	private Map components = new HashMap();

	public ModuleFunctions()
	{
		// Seeding every key up front lets addSpecial ignore unknown names by a simple null check,
		// and gives the dispatch helpers a list to iterate for each seeded name.
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}

	// add the module function to the functions map, functions can have multiple handlers
	public void add(String name, ModuleFunction function)
	{
		// The list is created lazily on the first registration, so a name is present in functions
		// only when it has at least one handler.
		List<ModuleFunction> list = functions.get(name);
		if (list == null)
		{
			list = new ArrayList<>();
			functions.put(name, list);
		}

		// No duplicate check is made: adding the same handler twice stores it twice, and invoke
		// then sees the later copy.
		list.add(function);
	}

	// add the module function to the specialFunctions map, only if the name is a special function
	public void addSpecial(String name, ModuleFunction function)
	{
		// Names not seeded from SPECIALFUNCTIONS give null here, so the handler is dropped without
		// any error or return value.
		List<ModuleFunction> list = specialFunctions.get(name);
		if (list != null)
			list.add(function);
	}

	// get the size of the functions map
	public int size()
	{
		// Counts distinct names, not handlers: three handlers added under one name still give 1.
		return functions.size();
	}

	// get the last registered function for the function name
	public ModuleFunction get(String name)
	{
		// A list found here is never empty, because add creates a list only while adding an
		// element to it, so size() - 1 is at least 0.
		List<ModuleFunction> list = functions.get(name);
		if (list != null)
			return list.get(list.size() - 1);
		return null;
	}

	// get the function registered at the given index for the function name
	public ModuleFunction get(String name, int i)
	{
		// The index counts from the earliest registration. An index outside the list makes
		// list.get throw rather than return null.
		List<ModuleFunction> list = functions.get(name);
		if (list != null)
			return list.get(i);
		return null;
	}

	/**
	 * Returns the position of the first handler whose target is the very same object as target
	 * (identity, not equals), or -1 when the name is unknown or no handler matches. Example: with
	 * handlers for targets A, B and C under one name, B gives 1.
	 */
	public int getIndex(String name, Object target)
	{
		List<ModuleFunction> list = functions.get(name);
		if (list != null)
		{
			int i = 0;
			Iterator<ModuleFunction> modIter = list.iterator();
			while (modIter.hasNext())
			{
				ModuleFunction fun = modIter.next();
				if (fun.target == target)
					return i;
				i++;
			}
		}

		return -1;
	}

	/**
	 * True once the name has been added at least once; names in specialFunctions are not consulted
	 * here.
	 */
	public boolean exists(String name)
	{
		if (functions.containsKey(name))
			return true;
		return false;

	}

	// invoke the handler registered just before the one that belongs to target
	public boolean invokePrevious(String name, Object target, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		int index = getIndex(name, target);
		// Testing index > 0 rules out both -1 (target not registered) and 0 (target is the
		// earliest handler, so nothing precedes it). Example: with targets A, B and C, target C
		// gives 2, and the handler at 1, belonging to B, runs.
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = this.get(name, index);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		return result;
	}

	// invoke name from the functions.
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns false without calling anything when no handler was ever added for name;
		// otherwise only the newest handler runs, never the whole stack.
		ModuleFunction moduleFunction = this.get(name);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;
	}

	// name is made of three parts: component, instance and function name.
	// invoke the function after finding the specified component instance in the components map.
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		// String.split treats its argument as a regular expression and drops trailing empty parts.
		// A name of the form x, separator, y, separator, z gives component x, instance y and
		// function z, but a name ending in the separator yields fewer than three parts and is
		// rejected below.
		String parts[] = name.split(Base64.subSequence(124 + 7, ""));
		if (parts.length != 3)
			return false;

		String componentName = parts[0];
		String instanceName = parts[1];
		String functionName = parts[2];

		ModuleFunction moduleFunction = null;

		// An unknown component name fails here, before any class is loaded.
		ComponentItem componentItem = (ComponentItem) this.components.get(componentName);
		if (componentItem == null)
			return false;

		// Instances are cached per instance name. Repeated calls with the same middle part reuse
		// one object, while different instance names get separate objects of the same class.
		ComponentInstance componentInstance = (ComponentInstance) componentItem.instances.get(instanceName);
		if (componentInstance == null)
		{
			try
			{
				// Class.forName loads the class recorded by addComponentClass, and newInstance
				// needs an accessible no-argument constructor. Any exception is logged, not
				// thrown, and nothing is cached for this instance name.
				Class componentModuleClass = Class.forName(componentItem.classStr);
				if (componentModuleClass != null)
				{
					Object componentModuleClassInstance = componentModuleClass.newInstance();
					componentInstance = new ComponentInstance(instanceName, componentModuleClassInstance);
					componentItem.instances.put(instanceName, componentInstance);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("", 693) + componentItem.classStr + JSON.regionMatches("", 483) + e.toString());
			}
		}

		// The function lookup is per component, not per instance, so every instance shares the
		// handlers added through addComponentFunction.
		moduleFunction = (ModuleFunction) componentItem.functions.get(functionName);

		if (moduleFunction != null)
		{
			// The cached object is passed along, so the shared handler acts on this particular
			// instance.
			moduleFunction.invoke(client, function, params, componentInstance.instance);

			// for this one function the module instance is removed from the components map afterwards.
			if (functionName.equals(JSON.regionMatches("", 81)))
				componentItem.instances.remove(instanceName);

			return true;
		}

		return false;
	}

	/**
	 * Calls every handler in the list in registration order, with arg ahead of the usual call
	 * arguments. Returns true when at least one non-null handler ran and false for an empty list;
	 * onCall discards this result.
	 */
	private final boolean dispatchSpecialWithArg(String name, String arg, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg, client, function, params);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Uses the same fan-out as dispatchSpecialWithArg without the extra argument. The typed
	 * helpers below repeat this loop and differ only in the invoke overload and the arguments they
	 * forward.
	 */
	private final boolean dispatchSpecial(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Forwards the session, request and response unchanged, so handlers can write their answer
	 * into httpRes.
	 */
	private final boolean dispatchCupertinoRequest(String name, HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, httpReq, httpRes);
				result = true;
			}
		}
		return result;
	}

	/**
	 * The byte array is handed to each handler in turn without copying, so every handler sees
	 * changes made by earlier ones.
	 */
	private final boolean dispatchCupertinoRequestData(String name, HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpReq, IHTTPResponse httpRes, byte[] data)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, httpReq, httpRes, data);
				result = true;
			}
		}
		return result;
	}

	private final boolean dispatchSanJoseRequest(String name, HTTPStreamerSessionSanJose httpSession, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, httpReq, httpRes);
				result = true;
			}
		}
		return result;
	}

	private final boolean dispatchCupertinoData(String name, HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, data);
				result = true;
			}
		}
		return result;
	}

	/**
	 * chunkNum and type are passed through unchanged to each handler; no range is checked here.
	 */
	private final boolean dispatchCupertinoChunk(String name, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex httpReq, CupertinoEncInfo encInfo, long chunkNum, int type)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, httpReq, encInfo, chunkNum, type);
				result = true;
			}
		}
		return result;
	}

	private final boolean dispatchSanJoseData(String name, HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, data);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Shared by both CreateLive events, which differ only in the key they pass.
	 */
	private final boolean dispatchAppInstanceData(String name, IApplicationInstance appInstance, String filePath, byte[] data)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, filePath, data);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Receives the packetizer and stream name rather than a session, matching live rather than
	 * per-session chunk events.
	 */
	private final boolean dispatchPacketizerChunk(String name, ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNum, int type)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(liveStreamPacketizer, streamName, encInfo, chunkNum, type);
				result = true;
			}
		}
		return result;
	}

	/**
	 * PlayReady key info goes to handlers together with the Smooth Streaming session it belongs
	 * to.
	 */
	private final boolean dispatchSmoothPlayReady(String name, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, keyInfo);
				result = true;
			}
		}
		return result;
	}

	private final boolean dispatchAppInstancePlayReady(String name, IApplicationInstance appInstance, String filePath, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, filePath, keyInfo);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Single-argument fan-out used by all lifecycle events whose only payload is one object.
	 */
	private final boolean dispatchObject(String name, Object obj)
	{
		boolean result = false;
		List<ModuleFunction> specials = specialFunctions.get(name);
		Iterator<ModuleFunction> modIter = specials.iterator();
		while (modIter.hasNext())
		{
			ModuleFunction moduleFunction = modIter.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(obj);
				result = true;
			}
		}
		return result;
	}

	// dispatch methods
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Each lifecycle event below hands its single object to dispatchObject under its own key.
		// Handlers run in the order addSpecial stored them.
		dispatchObject(JSON.regionMatches("", 33), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		dispatchObject(Base64.subSequence(2655, ""), appInstance);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// Unlike the other connection events, connect forwards the client together with the
		// request function and its parameters.
		dispatchSpecial(Base64.subSequence(73, ""), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		dispatchObject(Base64.subSequence(63, ""), client);
	}

	public void onConnectAccept(IClient client)
	{
		dispatchObject(Base64.subSequence(399, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		dispatchObject(JSON.regionMatches("", -55 - -26), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		dispatchObject(Base64.subSequence(670 / 221, ""), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		dispatchObject(Base64.subSequence(1231 / 179, ""), stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		// Generic HTTP session events use keys of their own. Handlers registered here are not
		// reached by the protocol-specific session events below, which pass different keys.
		dispatchObject(Base64.subSequence(-8 - -37, ""), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		dispatchObject(Base64.subSequence(24 - -42, ""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		dispatchObject(JSON.regionMatches("", 1481 / 232), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		dispatchObject(Base64.subSequence(390 / 63, ""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		dispatchObject(JSON.regionMatches("", 1323), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		dispatchObject(Base64.subSequence(-66 - -59, ""), httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		dispatchObject(Base64.subSequence(214, ""), httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		dispatchObject(Base64.subSequence(-5 - -26, ""), httpSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		dispatchObject(Base64.subSequence(39, ""), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		dispatchObject(JSON.regionMatches("", 3969), rtpSession);
	}

	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		dispatchCupertinoRequest(JSON.regionMatches("", 91), httpSession, httpReq, httpRes);
	}

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpReq, IHTTPResponse httpRes, byte[] data)
	{
		dispatchCupertinoRequestData(Base64.subSequence(1475, ""), httpSession, httpReq, httpRes, data);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		dispatchSanJoseRequest(Base64.subSequence(2401, ""), httpSession, httpReq, httpRes);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		dispatchCupertinoData(JSON.regionMatches("", 30), httpSession, data);
	}

	/**
	 * The last parameter, named base here, reaches the handlers as the type argument of
	 * dispatchCupertinoChunk.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex httpReq, CupertinoEncInfo encInfo, long chunkNum, int base)
	{
		dispatchCupertinoChunk(JSON.regionMatches("", 846 / 157), httpSession, httpReq, encInfo, chunkNum, base);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		dispatchSanJoseData(Base64.subSequence(212, ""), httpSession, data);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String filePath, byte[] data)
	{
		// Live key creation is tied to an application instance and file path, not to a session as
		// in the VOD events above.
		dispatchAppInstanceData(JSON.regionMatches("", 344 / 101), appInstance, filePath, data);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNum, int base)
	{
		// The live chunk event passes the same chunk number and type arguments as the VOD chunk
		// event, but with a packetizer and stream name in place of the session and index.
		dispatchPacketizerChunk(Base64.subSequence(66, ""), liveStreamPacketizer, streamName, encInfo, chunkNum, base);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String filePath, byte[] data)
	{
		dispatchAppInstanceData(Base64.subSequence(-19 + 84, ""), appInstance, filePath, data);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		// PlayReady VOD events carry the Smooth Streaming session, while the live variant below
		// carries the application instance and file path.
		dispatchSmoothPlayReady(JSON.regionMatches("", -53 - 7), httpSession, keyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String filePath, PlayReadyKeyInfo keyInfo)
	{
		dispatchAppInstancePlayReady(Base64.subSequence(1332 / 239, ""), appInstance, filePath, keyInfo);
	}

	// pass the called command name on to every registered special handler
	public void onCall(String command, IClient client, RequestFunction function, AMFDataList params)
	{
		dispatchSpecialWithArg(JSON.regionMatches("", 21 - -42), command, client, function, params);
	}

	public boolean isOnCall()
	{
		// The list always exists from construction, so its size alone tells whether addSpecial has
		// stored any handler under this key.
		List<ModuleFunction> functions = specialFunctions.get(JSON.regionMatches("", -34 - 21));

		return functions.size() > 0;
	}

	public boolean isSpecial(String name)
	{
		// Reports whether name is one of SPECIALFUNCTIONS, whether or not any handler has been
		// added for it.
		if (specialFunctions.containsKey(name))
			return true;
		return false;
	}

	public void addComponentFunction(String componentName, String functionName, ModuleFunction moduleFunction)
	{
		// Works only after addComponentClass has created the component; otherwise the handler is
		// dropped without notice. A second handler for the same function name replaces the first.
		ComponentItem componentItem = (ComponentItem) components.get(componentName);
		if (componentItem != null)
			componentItem.functions.put(functionName, moduleFunction);
	}

	// not going to create the object instance until it is actually invoked.
	public void addComponentClass(String componentName, String classStr)
	{
		// The first registration wins: a later call with the same component name keeps the
		// original class name and its cached instances.
		ComponentItem componentItem = (ComponentItem) components.get(componentName);
		if (componentItem == null)
		{
			componentItem = new ComponentItem(componentName, classStr);
			components.put(componentName, componentItem);
		}
	}

	// holds the class name, in case we need to lazy-invoke it.
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		/**
		 * Function name to ModuleFunction, shared by every instance of the component.
		 */
		public Map functions = new HashMap();
		/**
		 * Instance name to ComponentInstance, filled lazily by invokeComponent and emptied one
		 * entry at a time only there.
		 */
		public Map instances = new HashMap();

		ComponentItem(String name, String className)
		{
			this.name = name;
			this.classStr = className;
		}
	}

	/**
	 * Pairs an instance name with the object created for it; invokeComponent passes the object to
	 * the component's handler.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;

		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}

}
