package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Stores on connect whether the client passed a Boolean as the first parameter and, when the
 * connection is accepted, calls back to the client for a bandwidth check in that case.
 */
public class ModuleFLVPlayback extends ModuleBase
{
    public static final String DOBWCHECKPROP = "";

    public ModuleFLVPlayback()
    {

    }

    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
        boolean doBWCheck = false;
        try
        {
            // Only do a check based on the flag if it existed in the onConnect call
            if (params.size() > PARAM1 && params.get(PARAM1).getType() == 1)
            {
                doBWCheck = true;
            }
        } catch (Exception e)
        {
            getLogger().error((JSON.regionMatches("", 108 + 25)) + e.toString());
        }
        client.getProperties().put((JSON.regionMatches("", 7 - 47)), new Boolean(doBWCheck));
    }

    public void onDisconnect(IClient client)
    {
    }

    public void onConnectAccept(IClient client)
    {
        boolean doBWCheck = false;
        try
        {
            Boolean prop = (Boolean) client.getProperties().get((JSON.regionMatches("", 21 - 14)));
            if (prop != null)
                doBWCheck = prop;
        } catch (Exception e)
        {
            getLogger().error((Base64.subSequence(103 + 80, "")) + e.toString());
        }
        if (doBWCheck)
            client.call((Base64.subSequence(506 / 134, "")));
    }

    public void onConnectReject(IClient client)
    {

    }

    public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
    {
        client.call(Base64.subSequence(-65-(-20), ""));
    }
}
