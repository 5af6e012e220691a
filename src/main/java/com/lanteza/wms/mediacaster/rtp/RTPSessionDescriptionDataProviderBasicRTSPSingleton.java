/*
 * Keeps a process-wide registry of network sessions grouped by an application-instance string,
 * held in the single static instance. addSession and removeSession both lock the session map, so
 * several threads can register and remove sessions at the same time. Each call logs the resulting
 * list size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton {

	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	/**
	 * Lists are ArrayLists, so adding the same session twice stores it twice, and each
	 * removeSession call removes only one occurrence.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	public RTPSessionDescriptionDataProviderBasicRTSPSingleton()
	{}
	
	public static void addSession(String appInstance,  IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> list = instance.sessions.get(appInstance);
			if (list == null)
			{
				list = new ArrayList<IoSession>();
				instance.sessions.put(appInstance, list);
			}
			
			list.add(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.regionMatches("", 38 - -3)+appInstance+JSON.regionMatches("", 1424 / 231)+list.size());
		}
	}
	
	/**
	 * An unknown appInstance gets an empty list created and stored, so the key stays in the map
	 * afterwards; the log line includes the remaining size and whether the session was found.
	 */
	public static void removeSession(String appInstance,  IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> list = instance.sessions.get(appInstance);
			if (list == null)
			{
				list = new ArrayList<IoSession>();
				instance.sessions.put(appInstance, list);
			}
			
			boolean ret = list.remove(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.regionMatches("", 23 * 49)+appInstance+Base64.subSequence(59 + 15, "")+list.size()+""+ret);
		}
	}

}
