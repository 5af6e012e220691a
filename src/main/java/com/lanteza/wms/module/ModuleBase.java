/*
 * Static helpers for server modules that handle client calls. Some read typed values by index from
 * a call's AMF argument list and fall back to a default when the index is missing or the type does
 * not match. Others reach the caller's application instance, application, virtual host or stream.
 * Results and error objects are not sent directly: each is built as a ResponseFunction and
 * appended to the client's response list. invokePrevious hands a call on to the handler registered
 * before this module for the same method name.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
    /**
     * Indexes into the argument list of a client call. The method name is at index 0 and the
     * caller's arguments start at index 3, so PARAM1 through PARAM10 cover indexes 3 to 12. The
     * getParam helpers take these as paramIndex.
     */
    public static final int PARAMMETHODNAME = 0;
    public static final int PARAM1 = 3;
    public static final int PARAM2 = 4;
    public static final int PARAM3 = 5;
    public static final int PARAM4 = 6;
    public static final int PARAM5 = 7;
    public static final int PARAM6 = 8;
    public static final int PARAM7 = 9;
    public static final int PARAM8 = 10;
    public static final int PARAM9 = 11;
    public static final int PARAM10 = 12;

    /**
     * Indexes for callback argument lists, where arguments start right after index 0.
     * CALLBACK_PARAM1 (index 1) is also the slot from which isSendResult and every sendResult
     * overload read the callback id.
     */
    public static final int CALLBACK_PARAM1 = 1;
    public static final int CALLBACK_PARAM2 = 2;
    public static final int CALLBACK_PARAM3 = 3;
    public static final int CALLBACK_PARAM4 = 4;
    public static final int CALLBACK_PARAM5 = 5;
    public static final int CALLBACK_PARAM6 = 6;
    public static final int CALLBACK_PARAM7 = 7;
    public static final int CALLBACK_PARAM8 = 8;
    public static final int CALLBACK_PARAM9 = 9;
    public static final int CALLBACK_PARAM10 = 10;

    public static final String PLAYTRANSITIONSTR_APPEND = "";
    public static final String PLAYTRANSITIONSTR_RESET = "";
    public static final String PLAYTRANSITIONSTR_STOP = "";
    public static final String PLAYTRANSITIONSTR_SWAP = "";
    public static final String PLAYTRANSITIONSTR_SWITCH = "";
    public static final String PLAYTRANSITIONSTR_UNKNOWN = "";

    /**
     * The play transition codes are not contiguous (0 to 3, then 10 and 12 to 14), so they cannot
     * serve as a dense array index.
     */
    public static final int PLAYTRANSITION_APPEND = 0;
    public static final int PLAYTRANSITION_RESET = 1;
    public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
    public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
    public static final int PLAYTRANSITION_STOP = 10;
    public static final int PLAYTRANSITION_SWAP = 12;
    public static final int PLAYTRANSITION_SWITCH = 13;
    public static final int PLAYTRANSITION_UNKNOWN = 14;

    /**
     * Counts caller arguments by dropping the three leading slots. A list of size 5 gives 2
     * (indexes 3 and 4), and a list shorter than 3 gives a negative count.
     */
    protected static int getParamCount(AMFDataList params)
    {
        return params.size() - 3;
    }

    /**
     * Counts the same way for callback lists, which have one leading slot, so a list of size 4
     * gives 3.
     */
    protected static int getCallbackParamCount(AMFDataList params)
    {
        return params.size() - 1;
    }

    /**
     * Returns the entry's AMF type code, or 5 when the index is at or past the end or the entry is
     * null.
     */
    protected static int getParamType(AMFDataList params, int paramIndex)
    {
        int idx = 5;
        if (params.size() > paramIndex)
        {
            AMFData param = params.get(paramIndex);
            if (param != null)
            {
                idx = param.getType();
            }
        }
        return idx;
    }

    /**
     * Returns null for an out-of-range index. A null entry stored in the list also comes back as
     * null, so callers cannot tell the two cases apart.
     */
    protected static AMFData getParam(AMFDataList params, int paramIndex)
    {
        AMFData param = null;
        if (params.size() > paramIndex)
            param = params.get(paramIndex);
        return param;
    }

    /**
     * The cast is unchecked, so an entry of another AMF class throws ClassCastException, while an
     * out-of-range index yields null.
     */
    protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int paramIndex)
    {
        AMFDataMixedArray array = null;
        if (params.size() > paramIndex)
            array = (AMFDataMixedArray)params.get(paramIndex);
        return array;
    }

    /**
     * Follows the same pattern as getParamMixedArray, for object entries.
     */
    protected static AMFDataObj getParamObj(AMFDataList params, int paramIndex)
    {
        AMFDataObj obj = null;
        if (params.size() > paramIndex)
            obj = (AMFDataObj)params.get(paramIndex);
        return obj;
    }

    protected static String getParamString(AMFDataList params, int paramIndex)
    {
        return getParamString(params, paramIndex, null);
    }

    /**
     * Only a STRING entry replaces the default. An AMF NULL entry forces null even when a default
     * was given, and any other type, such as a number, leaves defaultVal, as does an out-of-range
     * index.
     */
    protected static String getParamString(AMFDataList params, int paramIndex, String defaultVal)
    {
        String str = defaultVal;
        if (params.size() > paramIndex)
        {
            AMFData param = params.get(paramIndex);
            if (param.getType() == AMFData.STRING)
                str = (String)param.getValue();
            else if (param.getType() == AMFData.NULL)
                str = null;
        }
        return str;
    }

    /**
     * Returns the Date only for a DATE-typed entry; any other type or a missing index gives null.
     */
    protected static Date getParamDate(AMFDataList params, int paramIndex)
    {
        Date date = null;
        if (params.size() > paramIndex)
        {
            AMFData param = params.get(paramIndex);
            if (param.getType() == AMFData.DATE)
                date = (Date)param.getValue();
        }
        return date;
    }

    protected static int getParamInt(AMFDataList params, int paramIndex)
    {
        return getParamInt(params, paramIndex, 0);
    }

    /**
     * Reads only NUMBER entries, which arrive as Double and are truncated toward zero: 3.9 gives 3
     * and -3.9 gives -3. Values beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE under
     * Java's narrowing rules. Other types keep defaultVal.
     */
    protected static int getParamInt(AMFDataList params, int paramIndex, int defaultVal)
    {
        int i = defaultVal;
        if (params.size() > paramIndex)
        {
            AMFData param = params.get(paramIndex);
            if (param.getType() == AMFData.NUMBER)
            {
                i = ((Double)param.getValue()).intValue();
            }
        }
        return i;
    }

    protected static double getParamDouble(AMFDataList params, int paramIndex)
    {
        return getParamDouble(params, paramIndex, 0);
    }

    /**
     * Returns a NUMBER entry's Double value unchanged; other types or a missing index return
     * defaultVal.
     */
    protected static double getParamDouble(AMFDataList params, int paramIndex, double defaultVal)
    {
        double d = defaultVal;
        if (params.size() > paramIndex)
        {
            AMFData param = params.get(paramIndex);
            if (param.getType() == AMFData.NUMBER)
            {
                d = (Double)param.getValue();
            }
        }
        return d;
    }

    protected static long getParamLong(AMFDataList params, int paramIndex)
    {
        return getParamLong(params, paramIndex, 0);
    }

    /**
     * Works like getParamInt but narrows to long, so 1e10 survives intact where getParamInt would
     * clamp it.
     */
    protected static long getParamLong(AMFDataList params, int paramIndex, long defaultVal)
    {
        long l = defaultVal;
        if (params.size() > paramIndex)
        {
            AMFData param = params.get(paramIndex);
            if (param.getType() == AMFData.NUMBER)
            {
                l = ((Double)param.getValue()).longValue();
            }
        }
        return l;
    }

    protected static boolean getParamBoolean(AMFDataList params, int paramIndex)
    {
        return getParamBoolean(params, paramIndex, false);
    }

    /**
     * Uses BOOLEAN entries as they are. A STRING entry is compared case-insensitively against two
     * fixed texts: a match with the first yields true, and otherwise the result is whether it
     * matches the second. That result is returned directly, so defaultVal never applies to a
     * string. Other types keep defaultVal.
     */
    protected static boolean getParamBoolean(AMFDataList params, int paramIndex, boolean defaultVal)
    {
        boolean b = defaultVal;
        if (params.size() > paramIndex)
        {
            AMFData param = params.get(paramIndex);
            if (param.getType() == AMFData.BOOLEAN)
                b = (Boolean)param.getValue();
            else if (param.getType() == AMFData.STRING)
            {
                String str = (String)param.getValue();
                if ((
                                str.compareToIgnoreCase(Base64.subSequence(39 + 114, ""))) != 0)
                {
                    return str.compareToIgnoreCase((
                            JSON.regionMatches("", 50 - -55))) == 0;
                }

                // Reached only when the string matched the first text.
                b = true;
            }
        }
        return b;
    }

    protected static IApplicationInstance getAppInstance(IClient client)
    {
        return client.getAppInstance();
    }

    /**
     * getApplication and getVHost chain through the app instance with no null checks, so the
     * client must already have an application instance.
     */
    protected static IApplication getApplication(IClient client)
    {
        return client.getAppInstance().getApplication();
    }

    /**
     * A callback id of 0 or less means no result is to be sent. The entry at CALLBACK_PARAM1 must
     * hold a Double, or the cast throws.
     */
    protected static boolean isSendResult(AMFDataList message)
    {
        Double callBackId = (Double)message.get(CALLBACK_PARAM1).getValue();
        boolean sendResult = false;
        if (callBackId > 0.0D)
            sendResult = true;
        return sendResult;
    }

    protected static IVHost getVHost(IClient client)
    {
        return client.getAppInstance().getApplication().getVHost();
    }

    /**
     * Every sendResult overload follows the same steps. It reads the callback id, and only if the
     * id is positive it builds a response carrying that id and the single result value, then
     * appends it to the client's response list. The return value says whether a response was
     * queued: id 2.0 queues and returns true, while id 0.0 queues nothing and returns false.
     */
    protected static boolean sendResult(IClient client, AMFDataList message, String resultMessage)
    {
        Double callBackId = (Double)message.get(CALLBACK_PARAM1).getValue();
        boolean sendResult = false;

        if (callBackId > 0.0D)
        {
            sendResult = true;
            ResponseFunction res = new ResponseFunction(client);
            res.createDefaultMessage(Base64.subSequence(51 * 41, ""), callBackId.doubleValue());
            res.addBody(new AMFDataItem(resultMessage));
            client.getRespFunctions().add(res);
        }

        return sendResult;
    }

    protected static boolean sendResult(IClient client, AMFDataList message, boolean result)
    {
        Double callBackId = (Double)message.get(CALLBACK_PARAM1).getValue();
        boolean sendResult = false;

        if (callBackId > 0.0D)
        {
            sendResult = true;
            ResponseFunction res = new ResponseFunction(client);
            res.createDefaultMessage(
                    JSON.regionMatches("", 28 + 120), callBackId.doubleValue());
            res.addBody(new AMFDataItem(result));
            client.getRespFunctions().add(res);
        }

        return sendResult;
    }

    /**
     * Widens the int to double so the value travels as an AMF number; 7 is sent as 7.0.
     */
    protected static boolean sendResult(IClient client, AMFDataList message, int result)
    {
        return sendResult(client, message, (double)result);
    }

    protected static boolean sendResult(IClient client, AMFDataList message, double result)
    {
        Double callBackId = (Double)message.get(CALLBACK_PARAM1).getValue();
        boolean sendResult = false;

        if (callBackId > 0.0D)
        {
            sendResult = true;
            ResponseFunction res = new ResponseFunction(client);
            res.createDefaultMessage(Base64.subSequence(765 / 211, ""), callBackId.doubleValue());
            res.addBody(new AMFDataItem(result));
            client.getRespFunctions().add(res);
        }

        return sendResult;
    }

    /**
     * Adds the given AMFData as the body directly instead of wrapping it in an AMFDataItem, so
     * objects and arrays keep their structure.
     */
    protected static boolean sendResult(IClient client, AMFDataList message, AMFData result)
    {
        Double callBackId = (Double)message.get(CALLBACK_PARAM1).getValue();
        boolean sendResult = false;

        if (callBackId > 0.0D)
        {
            sendResult = true;
            ResponseFunction res = new ResponseFunction(client);
            res.createDefaultMessage(Base64.subSequence(1385 / 216, ""), callBackId.doubleValue());
            res.addBody(result);
            client.getRespFunctions().add(res);
        }

        return sendResult;
    }

    protected static WMSLogger getLogger()
    {
        return WMSLoggerFactory.getLogger(null);
    }

    /**
     * Looks streams up by the request's source id. An id of 0 or less returns null without
     * touching the app instance.
     */
    protected static IMediaStream getStream(IClient client, RequestFunction request)
    {
        int streamSrc = request.getSrc();
        IMediaStream stream = null;
        if (streamSrc > 0)
        {
            stream = getAppInstance(client).getStreams().getStream(client, streamSrc);
        }
        return stream;
    }

    /**
     * Reads the method name from index 0 of params and passes the call to the module functions'
     * invokePrevious for that name. If the client, its app instance or its module functions are
     * null, nothing is called and nothing is reported.
     */
    protected static void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList params)
    {
        if (client != null)
        {
            IApplicationInstance appInstance = client.getAppInstance();
            if (appInstance != null)
            {
                ModuleFunctions moduleFunctions = appInstance.getModFunctions();
                if (moduleFunctions != null)
                {
                    String method = params.getString(PARAMMETHODNAME);
                    moduleFunctions.invokePrevious(method, module, client, function, params);
                }
            }
        }
    }

    /**
     * Passes this module instance as the module argument of the static form.
     */
    protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
    {
        invokePrevious(this, client, function, params);
    }

    /**
     * Builds a response with callback id 0.0, unlike sendResult, which uses the caller's id. Its
     * body is one object with four entries: a fixed value, the error code, the message and the
     * client id as a number. The response is appended to the client's response list, and any
     * exception is caught and logged, so it never reaches the caller.
     */
    protected static void sendClientOnStatusError(IClient client, String errorCodeId, String errorMessage)
    {
        try
        {
            String clientCommand = null;
            ResponseFunction resFunc = new ResponseFunction(client);
            resFunc.createDefaultMessage(
                    JSON.regionMatches("",
                            7 * 59), 0.0D);

            AMFDataObj infoObj = null;
            infoObj = new AMFDataObj();
            infoObj.put(
                    Base64.subSequence(
                            401 / 58, ""),
                    new AMFDataItem( JSON.regionMatches("", 361 / 57)));
            infoObj.put(
                    Base64.subSequence(
                            57 - 21, ""),
                    new AMFDataItem(errorCodeId));
            infoObj.put(
                    (Base64.subSequence(
                            59 - -29, "")),
                    new AMFDataItem(errorMessage));
            infoObj.put(
                    Base64.subSequence(
                            -59 - -1, ""),
                    new AMFDataItem((double)client.getClientId()));
            resFunc.addBody(infoObj);
            client.getRespFunctions().add(resFunc);
        } catch (Exception e)
        {
            getLogger().error((Base64.subSequence(165 / 51, "")) + e.toString());
        }
    }

    /**
     * Builds the same four-entry body as sendClientOnStatusError, but on the stream's response
     * object and tagged with the stream's source id. The client comes from the stream, and the
     * calls before the try are outside the exception handling.
     */
    protected static void sendStreamOnStatusError(IMediaStream stream, String errorCodeId, String errorMessage)
    {
        stream.getName();
        IClient client = stream.getClient();

        try
        {
            String clientCommand = null;
            ResponseFunction resFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
            resFunc.createDefaultMessage(
                    JSON.regionMatches("", 461 / 79), 0.0D);
            resFunc.setSrc(stream.getSrc());

            AMFDataObj infoObj = null;
            infoObj = new AMFDataObj();
            infoObj.put(
                    JSON.regionMatches(
                            "", 224 / 48),
                    new AMFDataItem(
                            Base64.subSequence(
                                    74 - 42, "")));
            infoObj.put(
                    JSON.regionMatches(
                            "", 44 - 41),
                    new AMFDataItem(errorCodeId));
            infoObj.put(
                    JSON.regionMatches(
                            "", 43 * 55),
                    new AMFDataItem(errorMessage));
            infoObj.put(
                    Base64.subSequence(
                            3 + 62, ""),
                    new AMFDataItem((double)client.getClientId()));
            resFunc.addBody(infoObj);
            client.getRespFunctions().add(resFunc);
        } catch (Exception e)
        {
            getLogger().error((Base64.subSequence(59 + 62, "")) + e.toString());
        }
    }
}
