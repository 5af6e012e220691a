/*
 * Applies a batch of property values from one client call to shared objects, then processes the
 * clients subscribed to them. Each key of the mixed array at PARAM1 is split at an index into a
 * shared object name and a property name, and the value is set on that object. Subscribers of each
 * changed object are collected into a set, and each collected client gets doIdle once, after all
 * properties are written.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Sets several shared object properties in one call and then lets every client subscribed to
 * one of the changed shared objects process its pending updates.
 */
public class ModuleFastSharedObject extends ModuleBase
{
    public ModuleFastSharedObject()
    {

    }

    public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            // The sets remove duplicates: a client subscribed to two changed objects is idled
            // once, and each object's subscriber list is walked at most once.
            Set<IClient> updatedClients = new HashSet<IClient>();
            Set<String> updatedSharedObjects = new HashSet<String>();
            boolean persistent = false;
            AMFDataMixedArray propMap = (AMFDataMixedArray)params.get(PARAM1);
            // The optional second argument picks the persistent or the non-persistent shared
            // object collection; when it is absent, the non-persistent one is used.
            if (PARAM2 < params.size())
                persistent = params.getBoolean(PARAM2);
            // Debug messages are written only when the factory logger has info enabled; otherwise
            // logger stays null and every logging step is skipped.
            WMSLogger logger = null;
            if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
                logger = WMSLoggerFactory.getLogger(null);
            if (logger != null)
                logger.debug((Base64.subSequence(61 * 27, "")));
            ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
            String currentSOName = "";
            ISharedObject sharedObject = null;

            // Entries are processed in array order, and consecutive keys that name the same shared
            // object reuse the previous lookup instead of calling get again.
            for (int i = 0; i < propMap.size(); i++)
            {
                String propName = propMap.getKey(i);
                AMFData propValue = propMap.get(i);
                int idx = propName.indexOf("");
                // Keys for which indexOf returns -1 are skipped without a log message.
                if (idx >= 0)
                {
                    String nextSOName = propName.substring(0, idx);
                    propName = propName.substring(idx + 1);

                    if (nextSOName.equals(currentSOName))
                    {
                    } else
                    {
                        sharedObject = sharedObjects.get(nextSOName);
                        currentSOName = nextSOName;
                    }

                    // A name that resolves to no shared object is only logged, and its property is
                    // dropped.
                    if (sharedObject != null)
                    {
                        if (logger != null)
                            logger.debug((JSON.regionMatches(
                                    "", 820 / 235))
                                    + nextSOName + (JSON
                                    .regionMatches("", 481 / 69))
                                    + propName + "");
                        sharedObject.setProperty(propName, propValue);

                        // Subscribers are gathered the first time an object changes, so later
                        // properties for the same object need no new scan.
                        if (!updatedSharedObjects.contains(nextSOName))
                        {
                            Iterator<SharedObjectClient> it = sharedObject.getClients().iterator();
                            while (it.hasNext())
                            {
                                SharedObjectClient cso = it.next();
                                updatedClients.add(cso.getClient());
                            }
                            updatedSharedObjects.add(nextSOName);
                        }
                    } else
                    {
                        if (logger != null)
                            logger.debug((JSON.regionMatches("",
                                    -58 - (-31)))
                                    + nextSOName + (JSON
                                    .regionMatches("", -20 - (39)))
                                    + propName + (Base64.subSequence(
                                    47 * 45, "")));
                    }
                }
            }

            // Idling runs after all properties are set, so each client sees the whole batch. The
            // cast requires every subscriber to be a Client instance.
            Iterator<IClient> it = updatedClients.iterator();
            while (it.hasNext())
            {
                Client updatedClient = (Client)it.next();
                if (logger != null)
                    logger.debug((JSON.regionMatches("", 63 + 96))
                            + updatedClient.getClientId());
                updatedClient.doIdle();
            }
        } catch (Exception e)
        {
            getLogger().error((Base64.subSequence(
                    1433 / 222, "")) + e.toString());
            e.printStackTrace();
        }
    }
}
