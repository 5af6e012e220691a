/*
 * Handles a client's connect request for a streaming virtual host and builds the reply. It copies
 * fields from the connect object into the client and splits the requested path into an application
 * name, an instance name and a query string. It then asks that instance's connection counter
 * whether the connection may join, and the answer picks one of two reply paths. Each path queues
 * response functions on the client and reports the outcome to the counter and the module
 * functions, with every counter call made under the virtual host's application write lock. A key
 * derived from lc and values in MediaStreamBase.sinfo is passed to the counter, and checks against
 * those values stop the JVM on a mismatch. Nested tables of looked-up strings and int arrays are
 * reached through small static getters, and serializeInt writes an int as a run of 7-bit groups.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * Has only static members, so its shared state is the public static flags and key arrays plus the
 * lazily built nested tables.
 */
public class ModuleConnect extends ModuleBase
{
	public static final String LIVEREPEATERSWFURL = "";

	/**
	 * Read on every accepted connect: when false, the capability object is left out of body slot
	 * 2. It is public, static and not volatile, so a change made on another thread may not be seen
	 * at once.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When false, the accepted reply leaves out the mixed array that carries the looked-up version
	 * string.
	 */
	public static boolean sendVersionArray = true;

    /**
     * Base bytes for every key check in this class, and each check loop runs once per byte of lc.
     * The array reference is final but its contents are not, so a write into it changes all later
     * checks.
     */
    public static final byte[] lc = { };
    /**
     * Points to the very same array as lc, not a copy, so any change to its bytes is seen under
     * both names.
     */
    public static final byte[] connectKey = lc; // the name RTPSession uses for it

	public static final String CONNECT_PROPERTY_PREFIX = "";

	/**
	 * Handles one connect call. Params index 1 must hold the request ID as a number, and index 2,
	 * when present, is used as the connect object. Nothing is returned: replies are queued on the
	 * client's response functions in this order: an acknowledgement buffer, then a result or error
	 * reply, and on rejection a trailing buffer. When a connect object is present, the calling
	 * thread must be a VHostWorkerThread, because its context is cleared through a cast.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		int clientChunkSize;
		IApplication app = null;
		IApplicationInstance appInstance = null;
		// Stays true unless the connection counter refuses the client. A missing application
		// leaves it true, and the app == null test below then rejects with 404.
		boolean acceptConnection = true;
		String appInstanceName = "";
		String appName = "";
		
		Client vClient = (Client)client;
		ResponseFunctions respFuncs = vClient.getRespFunctions();
		
		// Unboxing cast: a request ID that is not a Double throws ClassCastException, and a null
		// value throws NullPointerException, both before any reply is queued.
		double reqID = (Double)params.get(1).getValue();

		// Starting value only; a connect field or the 4096 floor below may replace it, and each
		// change is pushed to the client with setSendChunkSize.
		clientChunkSize = vClient.getSendChunkSize();


		// Default that is compared with a looked-up string near the end. It is replaced, and
		// stored as the client's referrer, when the connect object carries the matching field.
		String redirectPrimaryURL = JSON.regionMatches("", 26 - 56);

		// With fewer than three params no connect object is read, so app stays null and the call
		// ends on the 404 reject path.
		if (params.size() >= 3)
		{
			AMFDataObj param2Obj = (AMFDataObj)params.get(2);
	
			if (param2Obj.getType() == AMFData.OBJECT)
			{
				// Runs before any connect field is copied into the client and receives the
				// unmodified params.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
	
				String streamName = JSON.regionMatches("", -32 - -10);
				String queryStr = "";

				// Each field below follows the same pattern: one lookup tests for presence, and
				// the value read by another lookup is cast to the expected Java type. A value of
				// another type throws ClassCastException, which is not caught here and leaves
				// connect.
				if (param2Obj.containsKey(Base64.subSequence(804 / 156, "")))
				{
					streamName = (String)param2Obj.get(JSON.regionMatches("", 101 - 19)).getValue();
				}

				if (param2Obj.containsKey(JSON.regionMatches("", 913 / 253)))
					vClient.setFlashVer((String)param2Obj.get(Base64.subSequence(93 - 60, "")).getValue());
	
				if (param2Obj.containsKey(JSON.regionMatches("", 83 + 46)))
				{
					String uri = (String)param2Obj.get(Base64.subSequence(602 / 93, "")).getValue();
					
					// strip off anything after the delimiter
					int idx = uri.indexOf("");
					// idx is -1 when the delimiter is absent, and then the whole value is kept as
					// the client URI.
					if (idx >= 0)
						uri = uri.substring(0, idx);

					vClient.setUri(uri);
				}
				
				if (param2Obj.containsKey(Base64.subSequence(-18 - -54, "")))
				{				
					// The value replaces the default set above, so both the referrer and the later
					// equality test use it. A null value falls back to a looked-up string instead.
					redirectPrimaryURL = (String)param2Obj.get(JSON.regionMatches("", -48 - -13)).getValue();
					if(redirectPrimaryURL==null)
						redirectPrimaryURL = Base64.subSequence(1127 / 197, "");
					
					vClient.setReferrer(redirectPrimaryURL);
				}
	
				if (param2Obj.containsKey(Base64.subSequence(-60 - 30, "")))
				{				
					String pageURL = (String)param2Obj.get(JSON.regionMatches("", 108 + 60)).getValue();
					if(pageURL==null)
						pageURL = Base64.subSequence(49 * 37, "");

					vClient.setPageUrl(pageURL);
				}
	
				if (param2Obj.containsKey(JSON.regionMatches("", -6 - -21)))
				{				
					// The unboxing inside the try catches a null value, which becomes 0.0 with an
					// error log. A non-Double value still throws at the cast outside the try.
					Double objectEncoding = (Double)param2Obj.get(JSON.regionMatches("", 97 - 33)).getValue();
					double objectEncodingValue;
					try{ objectEncodingValue = objectEncoding; }catch(Exception ex) { 
						objectEncodingValue = 0.0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 541 / 95) + objectEncoding + JSON.regionMatches("", 417 / 94)+ex.toString());
					}
					// Rounded to the nearest int, so 3.0 gives 3 and 2.6 gives 3. This is the
					// encoding echoed back in either reply.
					vClient.setObjectEncoding((int)Math.round(objectEncodingValue));
				}
				
				// Defaults to 0 and stays 0 when the field is missing, null or not a number,
				// because every failure in the read is swallowed. A value such as 3.9 is truncated
				// to 3 by intValue. The result is set on the client either way.
				int liveRepeaterCapabilities = 0;
				if (param2Obj.containsKey(JSON.regionMatches("", 9 * 63)))
				{
					try
					{
						liveRepeaterCapabilities = ((Double)param2Obj.get(Base64.subSequence(48 + 49, "")).getValue()).intValue();
					}
					catch(Exception e)
					{}
				}
				
				vClient.setLiveRepeaterCapabilities(liveRepeaterCapabilities);

				// Everything after the first query delimiter becomes the query string and is cut
				// from the path. pos + 1 skips exactly one character past the match.
				int pos = streamName.indexOf("");
				if (pos >= 0)
				{
					queryStr = streamName.substring(pos + 1);
					streamName = streamName.substring(0, pos);
				}

				String[] parsedAppInstanceName;

				// split takes a regular expression, so the separator is matched as a pattern. The
				// first segment, trimmed, is the application name. The second, if present, is the
				// instance name; otherwise appInstanceName keeps its initial value.
				parsedAppInstanceName = streamName.split("");

				appName = parsedAppInstanceName[0].trim();

				if (parsedAppInstanceName.length > 1)
					appInstanceName = parsedAppInstanceName[1].trim();

				// Extra segments act as the query string only when nothing followed the query
				// delimiter. For segments app, inst, a, b the result is application app, instance
				// inst and query a then b with the joiner between them. Blank segments are
				// dropped.
				if (parsedAppInstanceName.length > 2 && queryStr.length() == 0)
				{
					for (int ii = 2; ii < parsedAppInstanceName.length; ii++)
					{
						String param = parsedAppInstanceName[ii].trim();
						if (param.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += param;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.subSequence(17 * 61, "") + queryStr);
				vClient.setQueryStr(queryStr);

				byte[] conKey = null;
				
				// Copied before the lock so the key handed to the counter is a separate array, and
				// writes to it do not reach lc.
				byte[] keyCopy = new byte[lc.length];
				System.arraycopy(lc,0,keyCopy,0,lc.length);
				
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				// The write lock covers the application lookup, the instance lookup and the
				// counter check, so other holders of the vhost application lock cannot change them
				// in between. The finally block releases it even after an exception.
				appLock.writeLock().lock();

				try
				{
					app = vhost.getApplication(appName);

					if (app != null)
					{
						// conKey is set only when the application exists, so the key check after
						// the lock is skipped for unknown applications and when getApplication
						// throws.
						conKey = keyCopy;

						appInstance = app.getAppInstance(appInstanceName);

						// The client is bound to the instance before the counter check. Any
						// exception from here until unlock is only logged and leaves
						// acceptConnection as it was.
						vClient.init(appInstance);

						// The counter receives the client's connection holder and the key copy,
						// and its answer becomes the accept flag.
						acceptConnection = appInstance.getConnectionCounter().validateNewConnection(vClient.getConnectionHolder(), conKey);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(707 / 156, "") + appName + Base64.subSequence(58 - 30, ""));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", -54 - 17)+ e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}

				// verify the connection key; the server exits on mismatch
				if(conKey!=null)
                {
                	// x starts as a fresh copy of lc. Each byte is XORed with four bytes from the
                	// two sinfo values at offsets i+3, i+8, i+2 and i+1, each wrapped by the
                	// array's length; for example, with a 5-byte array and i = 4, offset i+3 maps
                	// to index 2. The first differing byte logs both values and ends the JVM with
                	// status 1.
                	byte[] x = new byte[lc.length];
                	System.arraycopy(lc,0,x,0,lc.length);
                    // Both values come from the shared MediaStreamBase.sinfo map. A missing entry
                    // throws NullPointerException at toByteArray, outside any try.
                    BigInteger b0 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(35 * 45, ""));
                    BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 37 * 7));
        			// BigInteger.toByteArray always returns at least one byte, so the modulo in
        			// the loop never divides by zero.
        			byte[] b0Bytes = b0.toByteArray();
        			byte[] b1Bytes = b1.toByteArray();
        			
                    for(int i=0;i<lc.length;i++)
                    {
                    	x[i]^=b1Bytes[(i+3)%(b1Bytes.length)];
                    	x[i]^=b0Bytes[(i+8)%(b0Bytes.length)];
                    	x[i]^=b1Bytes[(i+2)%(b1Bytes.length)];
                    	x[i]^=b0Bytes[(i+1)%(b0Bytes.length)];
                    	if(x[i]!=conKey[i])
                    	{
                    		WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1150 / 195, "")+conKey[i]+""+x[i]);
                    		System.exit(1);
                    	}
                    }
                }

				((VHostWorkerThread)Thread.currentThread()).clearContext();

				// Scalar connect fields are copied into the client's properties under a looked-up
				// prefix plus the field name. Objects and arrays are not copied but are still
				// written to the debug log.
				WMSProperties connectProps = vClient.getProperties();

				List<String> keys = param2Obj.getKeys();
				for (String key : keys)
				{
					AMFData amfData = param2Obj.get(key);
					// A field whose value is null is skipped entirely and is not even logged.
					if (amfData == null)
						continue;

					switch (amfData.getType())
					{
						case AMFData.NUMBER:
						case AMFData.BOOLEAN:
						case AMFData.STRING:
						case AMFData.NULL:
							AMFDataItem amfDataItem = (AMFDataItem)amfData;
							connectProps.setProperty(Base64.subSequence(59 * 19, "") + key, amfDataItem.getValue());
							// Matched case-insensitively. Values from 0 to 0x7FFFFF (8388607)
							// become the new send chunk size at once, and others are ignored:
							// 65536 is applied, while -1 leaves the size unchanged.
							if (key.equalsIgnoreCase(Base64.subSequence(250 / 74, "")))
							{
								int ccs = amfDataItem.intValue();
								if (ccs >= 0 && ccs <= 0x7FFFFF)
								{
									clientChunkSize = ccs;
									vClient.setSendChunkSize(clientChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.subSequence(285 / 60, "")+ clientChunkSize);
								}
							}
							break;
					}
					getLogger().debug(JSON.regionMatches("", 33 * 35) + key + "" + param2Obj.get(key));
				}
			}
	
			// Logged with status 100 whenever a third param is present, whatever its type. The
			// accept and reject paths then log 200 or their own code.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.subSequence(47 * 13, ""), "", 100, vClient.getIp());
		}

		// When testFlashVersion returns zero or more, the send chunk size has a floor of 4096. A
		// size of 128 is raised to 4096 and pushed to the client, while 8192 is left alone.
		if (vClient.testFlashVersion(new int[]{}) >= 0 && clientChunkSize < 4096)
		{
			clientChunkSize = 4096;
			vClient.setSendChunkSize(clientChunkSize);
		}

		// Queued before any result message, so it is always the first response function this call
		// adds.
		byte[] ackBuff = new byte[]{};
		ResponseFunction respFunc = new ResponseFunction(vClient);
		respFunc.addBytes(ackBuff);
		respFuncs.add(respFunc);
		
		// A new variable in the outer scope; the conKey checked earlier belonged to the
		// connect-object block. Each byte is lc XORed with one byte of another sinfo value at
		// offset i+11 modulo its length; for example, i = 2 with a 4-byte array reads index 1.
		// This key goes to acceptConnection or rejectConnection and to verifyChecksum.
		byte[] conKey = null;
		{
			byte[] x = new byte[lc.length];System.arraycopy(lc,0,x,0,lc.length);
			
			byte[] b1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(21 - 11, ""))).toByteArray();
			
			for(int i=0;i<lc.length;i++)
            {
            	x[i]^=b1[(i+11)%(b1.length)];
            }
			
			conKey = x;
        }
		
		ModuleFunctions functions = null;
		
		// Runs only when both lookups succeeded. The referrer domain check can clear the client's
		// accept flag, and onConnect runs before that flag and the accept descriptions are read
		// below.
		if (app != null && appInstance != null)
		{
			String[] domains = appInstance.getAllowDomains();
			if (domains != null)
			{
				vClient.setAcceptConnection(SecurityUtils.checkReferrer(vClient.getReferrer(), vClient.getIp(), domains));
			}

			functions = appInstance.getModFunctions();
			functions.onConnect(vClient, function, params);
		}

		// Looked up once and used twice: in the version array and appended to a string in the
		// capability object.
		String envVer = Base64.subSequence(37 * 45, "");
		
		// All three must hold: the counter accepted, the client's flag is still set, and the
		// application exists.
		if (acceptConnection && vClient.isAcceptConnection() && app != null)
		{
			vClient.setIsConnected(true);

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.regionMatches("", 103 + 114), "", 200, vClient.getIp());

			// Forced to AMF0 whatever the client's object encoding is. The request ID from params
			// index 1 ties this reply to the call.
			ResponseFunction responseFunc = new ResponseFunction(vClient);
			responseFunc.setForceAMF0(true);
			responseFunc.createDefaultMessage(Base64.subSequence(47 - 21, ""), reqID);

			// Read after parsing, so it is the rounded objectEncoding field, or whatever the
			// client held before when that field was absent.
			int clientVer = vClient.getObjectEncoding();

			AMFDataObj reqObj = new AMFDataObj();
			reqObj.put(Base64.subSequence(59 * 25, ""), new AMFDataItem(JSON.regionMatches("", 740 / 191)));
			reqObj.put(Base64.subSequence(37 * 33, ""), new AMFDataItem(Base64.subSequence(57 * 3, "")));
			
			// has accept description been set?
			if(vClient.getAcceptConnectionDescription()!=null)
				reqObj.put(JSON.regionMatches("", 33 - 14), new AMFDataItem(vClient.getAcceptConnectionDescription()));
			else
				reqObj.put(JSON.regionMatches("", -1 - -36), new AMFDataItem(JSON.regionMatches("", 31 * 37)));
			
			// add version array
			if (sendVersionArray)
			{
				// A mixed array with a single entry, the version string, stored under a looked-up
				// field of the reply object.
				AMFDataMixedArray envVerArray = new AMFDataMixedArray();
				envVerArray.put(JSON.regionMatches("", 727 / 155), new AMFDataItem(envVer));
				reqObj.put(JSON.regionMatches("", 126 - 95), envVerArray);
			}

			// add client id
			reqObj.put(Base64.subSequence(726 / 104, ""), new AMFDataItem(vClient.getClientId()));
			
			// has accept description object been set?
			if(vClient.getAcceptConnectionObj()!=null)
				reqObj.put(JSON.regionMatches("", 223 / 35), vClient.getAcceptConnectionObj());

			// has accept description ex object been set?
			if(vClient.getAcceptConnectionExObj()!=null)
				reqObj.put(JSON.regionMatches("", 29 * 33), vClient.getAcceptConnectionExObj());
				
			reqObj.put(Base64.subSequence(17 * 35, ""), new AMFDataItem(clientVer));

			// Compares the referrer value, or the initial default, with a looked-up string, and
			// adds a numeric field of 1 on a match.
			if (redirectPrimaryURL.equals(JSON.regionMatches("", -12 - 32)))
				reqObj.put(JSON.regionMatches("", -59 - -14), new AMFDataItem(1));

			// Extra attributes are added after the fixed fields, and entries with a null key or
			// null value are skipped.
			Map<String,AMFData> extraMap = vClient.getAcceptConnectionAttributes();
			for(String keyName : extraMap.keySet())
			{
				AMFData keyData = extraMap.get(keyName);
				if (keyName != null && keyData != null)
				{
					reqObj.put(keyName,keyData);
				}
			}

			responseFunc.addBody(reqObj);

			// The capability object goes into body slot 2 through setBody, apart from the main
			// object added with addBody.
			if(sendCapabilities)
			{
				AMFDataObj reqObj2 = new AMFDataObj();
				reqObj2.put(Base64.subSequence(101 - 16, ""), new AMFDataItem(JSON.regionMatches("", 37 * 61)+envVer));
				reqObj2.put(Base64.subSequence(-51 - -14, ""), new AMFDataItem(31.0));
				reqObj2.put(JSON.regionMatches("", 45 * 5), new AMFDataItem(1.0));
	
				responseFunc.setBody(2, reqObj2);
			}
			
			respFuncs.add(responseFunc);
			
			if(app!=null)
			{
				// The counter is told of the accept under the same write lock used for validation,
				// together with the key derived above.
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				
				try
				{
					appInstance.getConnectionCounter().acceptConnection(vClient.getConnectionHolder(), conKey);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(591 / 188, "") + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				
				// Called after the lock is released, so these callbacks run without holding the
				// application lock.
				functions.onConnectAccept(vClient);
				((ApplicationInstance)appInstance).notifyClientAccept(vClient);
			}
		}
		else
		{
			// Checks run in this order, so a missing app gives 404 even if other conditions also
			// fail. A refused counter gives 413, a redirect flag gives 302, and anything else,
			// such as a failed domain check, gives 401.
			int statusCode = 401;

			if (app == null)
				statusCode = 404;
			else if (!acceptConnection)
				statusCode = 413;
			else if (vClient.isAcceptConnectionExIsRedirect())
				statusCode = 302;
			else
				statusCode = 401;

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.subSequence(104 + 40, ""), "", statusCode, vClient.getIp());

			ResponseFunction responseFunc = new ResponseFunction(vClient);
			responseFunc.setForceAMF0(true);
			// Uses the same AMF0 and request ID handling as the accept reply, but a different
			// looked-up message name.
			responseFunc.createDefaultMessage(JSON.regionMatches("", 35 - -59), reqID);

			// Description priority: a value set on the client wins, then a message naming the
			// missing app, then one for a refused counter, then a generic one.
			AMFDataObj reqObj = new AMFDataObj();
			reqObj.put(Base64.subSequence(25 * 57, ""), new AMFDataItem(Base64.subSequence(96 - 83, "")));
			reqObj.put(JSON.regionMatches("", -25 - -46), new AMFDataItem(Base64.subSequence(15 * 53, "")));

			// has accept description been set?
			if (vClient.getAcceptConnectionDescription() != null)
				reqObj.put(Base64.subSequence(850 / 183, ""), new AMFDataItem(vClient.getAcceptConnectionDescription()));
			else if (app == null)
				reqObj.put(Base64.subSequence(-2 - 30, ""), new AMFDataItem(JSON.regionMatches("", 893 / 187) + appName + Base64.subSequence(45 - -54, "")));
			else if (!acceptConnection)
				reqObj.put(JSON.regionMatches("", 21 - -32), new AMFDataItem(Base64.subSequence(806 / 151, "")));
			else
				reqObj.put(JSON.regionMatches("", -19 - -14), new AMFDataItem(JSON.regionMatches("", -50 + 115)));

			if (vClient.getAcceptConnectionObj() != null)
				reqObj.put(Base64.subSequence(66 - 61, ""), vClient.getAcceptConnectionObj());

			if (vClient.getAcceptConnectionExObj() != null)
				reqObj.put(Base64.subSequence(-61 - -62, ""), vClient.getAcceptConnectionExObj());

			// Unlike the accept reply, the encoding field is added only when above 0, and the
			// client ID is sent as a double.
			int clientVer = vClient.getObjectEncoding();
			if (clientVer > 0)
				reqObj.put(Base64.subSequence(80 + 13, ""), new AMFDataItem(clientVer));

			reqObj.put(Base64.subSequence(-35 - 63, ""), new AMFDataItem((double)vClient.getClientId()));

			Map<String,AMFData> extraMap = vClient.getAcceptConnectionAttributes();
			for(String keyName : extraMap.keySet())
			{
				AMFData keyData = extraMap.get(keyName);
				if (keyName != null && keyData != null)
				{
					reqObj.put(keyName,keyData);
				}
			}

			responseFunc.addBody(reqObj);
			respFuncs.add(responseFunc);

			// A trailing buffer is queued after the error reply, so a reject adds three response
			// functions in all.
			byte[] buff = new byte[]{};
			respFunc = new ResponseFunction(vClient);
			respFunc.addBytes(buff);
			respFuncs.add(respFunc);
			
			if(app!=null)
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				
				try
				{
					// The second argument tells the counter why: 0 when the counter itself
					// refused, and 1 when the reject came from elsewhere, such as the domain check
					// or a redirect.
					appInstance.getConnectionCounter().rejectConnection(vClient.getConnectionHolder(),!acceptConnection?0:1,conKey);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 41 * 37) + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}

				// Called after unlock, the same as on the accept path.
				functions.onConnectReject(vClient);
				((ApplicationInstance)appInstance).notifyClientReject(vClient);
			}
		}

		// Runs only after the reply is queued and the counter updated, so a mismatch exits after
		// both.
		if(app!=null)
			verifyChecksum(conKey);
	}
	
	/**
	 * Rebuilds the expected key from lc with two XORs, against one sinfo value at offset i+11 and
	 * another at offset i+8, and compares it byte by byte with conKey. On the first mismatch it
	 * logs the index, both bytes, the three intermediate values and the lengths of every array,
	 * then calls System.exit(1). conKey must be at least as long as lc, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void verifyChecksum(byte[] conKey)
	{
		byte[] x = new byte[lc.length];
    	System.arraycopy(lc,0,x,0,lc.length);
        BigInteger b0 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 508 / 76));
        BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 17 * 7));
		byte[] b0Bytes = b0.toByteArray();
		byte[] b1Bytes = b1.toByteArray();
    	
        for(int i=0;i<lc.length;i++)
        {
        	// temp00 to temp02 keep the byte before and after each XOR, because x[i] ^= yields the
        	// updated value; they are used only in the log line.
        	byte temp00 = x[i];
        	byte temp01 = x[i]^=b0Bytes[(i+11)%(b0Bytes.length)];
        	byte temp02 = x[i]^=b1Bytes[(i+8)%(b1Bytes.length)];
    		if(conKey[i]!=x[i])
    		{
    			WMSLoggerFactory.getLogger(null).error(
    					Base64.subSequence(23 - -2, "")+i+
    					JSON.regionMatches("", 383 / 95)+conKey[i]+
    					Base64.subSequence(1695 / 251, "")+x[i]+
    					JSON.regionMatches("", 33 - 11)+temp00+
    					""+temp01+
    					""+temp02+
    					""+Base64.subSequence(20 - -1, "")+b0Bytes.length+
    					""+b1Bytes.length+
    					JSON.regionMatches("", 92 + 97)+conKey.length+
    					""+lc.length+
    					""+x.length+
    					""
    				);
    			System.exit(1);
    		}
        }
	}
	
	/**
	 * Holds the looked-up strings in a nested class, which is initialised on the first getN call
	 * rather than when ModuleConnect loads.
	 */
	static final class SK
	{
		static String[] strings = 
		{
			JSON.regionMatches("", 31 * 57),
			JSON.regionMatches("", 997 / 221),
			Base64.subSequence(1272 / 185, ""),
			JSON.regionMatches("", -25 - -29),
			Base64.subSequence(-45 - -9, ""),
			Base64.subSequence(127 + 26, ""),
			Base64.subSequence(33 + 98, ""),
			Base64.subSequence(-10 - 57, ""),
			JSON.regionMatches("", -43 - 61),
			Base64.subSequence(63 - 46, ""),
			Base64.subSequence(8 + 52, ""),
			Base64.subSequence(1121 / 217, ""),
			JSON.regionMatches("", 104 + 125),
			Base64.subSequence(10 + 96, ""),
			JSON.regionMatches("", 41 * 41),
			Base64.subSequence(265 / 61, ""),
			Base64.subSequence(127 / 40, ""),
			Base64.subSequence(31 * 15, ""),
			JSON.regionMatches("", 59 * 17),
			Base64.subSequence(70 - 38, ""),
			JSON.regionMatches("", -43 - 16),
			JSON.regionMatches("", 126 / 31),
			JSON.regionMatches("", -22 - -18),
			JSON.regionMatches("", 49 * 51),
			Base64.subSequence(96 + 68, ""),
			Base64.subSequence(-73 + 105, ""),
			JSON.regionMatches("", 3 * 27),
			JSON.regionMatches("", 9 * 23),
			Base64.subSequence(56 - -40, ""),
			JSON.regionMatches("", 364 / 94),
			JSON.regionMatches("", 21 * 25),
			Base64.subSequence(16 - -33, ""),
			JSON.regionMatches("", 55 * 33),
			JSON.regionMatches("", 15 * 61),
			Base64.subSequence(882 / 196, ""),
			JSON.regionMatches("", 23 * 41),
			JSON.regionMatches("", 59 + 55),
			JSON.regionMatches("", -55 - -42),
			Base64.subSequence(11 * 31, ""),
			Base64.subSequence(36 - -54, ""),
			Base64.subSequence(46 - 43, ""),
			JSON.regionMatches("", 25 * 55),
			JSON.regionMatches("", 10 + 42),
			Base64.subSequence(-48 - -19, ""),
			Base64.subSequence(13 - 9, ""),
			Base64.subSequence(-46 - -45, ""),
			JSON.regionMatches("", 406 / 111),
			JSON.regionMatches("", 114 + 40),
			Base64.subSequence(23 + 123, ""),
			JSON.regionMatches("", -38 - 19),
			Base64.subSequence(362 / 109, ""),
			Base64.subSequence(3 * 17, ""),
			Base64.subSequence(27 + 78, ""),
			JSON.regionMatches("", 119 - 50),
			Base64.subSequence(51 - 1, ""),
			JSON.regionMatches("", -31 - 59),
			Base64.subSequence(13 * 23, ""),
			JSON.regionMatches("", -12 - -41),
			JSON.regionMatches("", 23 * 53),
			JSON.regionMatches("", 1310 / 225),
			Base64.subSequence(12 + 46, ""),
			Base64.subSequence(-68 + 113, ""),
			Base64.subSequence(-42 - -35, ""),
			Base64.subSequence(567 / 99, ""),
			JSON.regionMatches("", 276 / 56),
			JSON.regionMatches("", 29 * 59),
			JSON.regionMatches("", 1254 / 214),
			Base64.subSequence(-23 - -39, ""),
			JSON.regionMatches("", -41 - -46),
			Base64.subSequence(-31 - 24, ""),
			JSON.regionMatches("", 55 * 31),
			JSON.regionMatches("", 37 * 3),
			Base64.subSequence(38 - 4, ""),
			JSON.regionMatches("", 21 * 19),
			JSON.regionMatches("", 47 + 114),
			Base64.subSequence(105 - 56, ""),
			JSON.regionMatches("", 17 - 30),
			Base64.subSequence(5 - -8, ""),
			Base64.subSequence(-64 - -46, ""),
			JSON.regionMatches("", 13 * 59),
			Base64.subSequence(450 / 138, ""),
			Base64.subSequence(81 - 29, ""),
			Base64.subSequence(-56 - -16, ""),
			Base64.subSequence(-46 - -22, ""),
			JSON.regionMatches("", 1129 / 252),
			Base64.subSequence(28 + 52, ""),
			JSON.regionMatches("", 3 * 25),
			Base64.subSequence(524 / 118, ""),
			JSON.regionMatches("", 52 + 100),
			Base64.subSequence(21 * 31, ""),
			Base64.subSequence(19 + 23, ""),
			Base64.subSequence(10 - 24, ""),
			Base64.subSequence(876 / 156, ""),
			Base64.subSequence(-30 - 54, ""),
			Base64.subSequence(61 * 41, ""),
			Base64.subSequence(83 + 21, ""),
			JSON.regionMatches("", 13 - -26),
			JSON.regionMatches("", 613 / 118),
			Base64.subSequence(10 - 48, ""),
			JSON.regionMatches("", 1543 / 239),
			JSON.regionMatches("", 82 + 119),
			Base64.subSequence(570 / 114, ""),
			Base64.subSequence(38 + 57, ""),
			JSON.regionMatches("", 1434 / 238),
			Base64.subSequence(51 - -6, ""),
			JSON.regionMatches("", 54 - -21),
			JSON.regionMatches("", 33 * 7),
			Base64.subSequence(57 * 41, ""),
			Base64.subSequence(25 * 9, ""),
			Base64.subSequence(559 / 158, ""),
			JSON.regionMatches("", 62 + 8),
			JSON.regionMatches("", 70 + 38),
			Base64.subSequence(44 + 14, ""),
			JSON.regionMatches("", -60 - 18),
			Base64.subSequence(1014 / 249, ""),
			JSON.regionMatches("", -36 - -25),
			JSON.regionMatches("", 1 - 28),
			Base64.subSequence(41 * 25, ""),
			JSON.regionMatches("", 903 / 186),
			Base64.subSequence(95 - 65, ""),
			JSON.regionMatches("", 42 - -28),
			JSON.regionMatches("", -60 - 38),
			Base64.subSequence(124 - 38, ""),
			Base64.subSequence(351 / 85, ""),
			Base64.subSequence(51 * 25, ""),
			JSON.regionMatches("", -58 - 48),
			Base64.subSequence(-34 - -12, ""),
			JSON.regionMatches("", 53 * 21),
			Base64.subSequence(12 - 32, ""),
			JSON.regionMatches("pqstvs", -37 - -6),
			JSON.regionMatches("", 1320 / 195),
			Base64.subSequence(87 + 114, ""),
			Base64.subSequence(942 / 161, ""),
			JSON.regionMatches("", 37 * 41),
			Base64.subSequence(34 + 75, ""),
			Base64.subSequence(45 * 49, ""),
			JSON.regionMatches("", 14 + 46),
			JSON.regionMatches("", -32 - 48),
			Base64.subSequence(33 * 29, ""),
			JSON.regionMatches("", 55 - 2),
			Base64.subSequence(785 / 133, ""),
			Base64.subSequence(3 * 3, ""),
			JSON.regionMatches("", 55 - 36),
			Base64.subSequence(2 - 62, ""),
			JSON.regionMatches("", 831 / 121),
			JSON.regionMatches("", 12 - -15),
			JSON.regionMatches("", 118 + 61),
			JSON.regionMatches("", 59 - -42),
			Base64.subSequence(-17 - 48, ""),
			Base64.subSequence(7 * 55, ""),
			JSON.regionMatches("", 63 - 35),
			JSON.regionMatches("", 101 + 68),
			JSON.regionMatches("", 37 * 33),
			JSON.regionMatches("", 45 * 37),
			JSON.regionMatches("", 21 - 12),
			Base64.subSequence(72 + 57, ""),
			JSON.regionMatches("", 29 * 31),
			Base64.subSequence(-18 - -50, ""),
			Base64.subSequence(13 * 57, ""),
			Base64.subSequence(7 * 51, ""),
			Base64.subSequence(13 + 62, ""),
			Base64.subSequence(37 * 21, ""),
			JSON.regionMatches("", 25 * 43),
			JSON.regionMatches("", 32 - 38),
			Base64.subSequence(101 + 48, ""),
			JSON.regionMatches("", -16 - 39),
			Base64.subSequence(16 - -40, ""),
			JSON.regionMatches("", 182 / 40),
			Base64.subSequence(667 / 121, ""),
			Base64.subSequence(881 / 134, ""),
			JSON.regionMatches("", 328 / 92),
			Base64.subSequence(-32 - 8, ""),
			JSON.regionMatches("", -44 - -59),
			JSON.regionMatches("", -2 - 46),
			Base64.subSequence(379 / 104, ""),
			Base64.subSequence(740 / 139, ""),
			Base64.subSequence(49 - -54, ""),
			JSON.regionMatches("", 1112 / 223)
		};
	};
	
	/**
	 * Returns the entry at n directly; an n outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getN(int n) 
	{
		return SK.strings[n];
	}
	
	/**
	 * Reads the same table shifted by 26, so getNS(0) returns getN(26) and getNS(3) returns
	 * getN(29).
	 */
	public static String getNS(int n) 
	{
		return getN(n+26);
	}

	/**
	 * Two tables initialised together on the first use of SK2, through getK2 or getP2.
	 */
	static final class SK2
	{
		static String[] names = 
		{
			Base64.subSequence(127 + 47, ""),
			Base64.subSequence(59 * 37, ""),
			Base64.subSequence(37 * 17, ""),
			Base64.subSequence(106 + 59, ""),
			JSON.regionMatches("", 72 + 54),
			Base64.subSequence(7 + 51, ""),
			JSON.regionMatches("", -11 - -15),
			Base64.subSequence(-26 - 26, ""),
			JSON.regionMatches("", 8 + 31),
			Base64.subSequence(28 - -17, ""),
			JSON.regionMatches("", 77 - 5),
			JSON.regionMatches("", 419 / 65),
			Base64.subSequence(777 / 217, ""),
			JSON.regionMatches("", 43 * 31),
			Base64.subSequence(47 * 13, ""),
			JSON.regionMatches("", 61 * 43),
			Base64.subSequence(25 * 63, ""),
			JSON.regionMatches("", 7 * 33),
			JSON.regionMatches("", 1295 / 214),
			JSON.regionMatches("", 35 + 45),
			JSON.regionMatches("", 28 + 27),
			JSON.regionMatches("", 485 / 94),
			Base64.subSequence(53 * 59, ""),
			JSON.regionMatches("", 607 / 161),
			JSON.regionMatches("", 238 / 37),
			Base64.subSequence(25 * 57, ""),
			JSON.regionMatches("", 25 * 7),
			Base64.subSequence(-7 + 26, ""),
			Base64.subSequence(14 + 85, ""),
			JSON.regionMatches("", 122 - 53),
			Base64.subSequence(126 + 21, ""),
			Base64.subSequence(75 - 6, ""),
			Base64.subSequence(27 * 55, ""),
			JSON.regionMatches("", 262 / 49),
			JSON.regionMatches("", -3 - -28),
			Base64.subSequence(41 - 56, ""),
			Base64.subSequence(625 / 126, ""),
			Base64.subSequence(14 + 74, ""),
			JSON.regionMatches("", 91 + 5),
			Base64.subSequence(7 * 29, ""),
			Base64.subSequence(115 + 43, ""),
			JSON.regionMatches("", 28 + 109),
			JSON.regionMatches("", 39 * 55),
			Base64.subSequence(-2 - -7, ""),
			Base64.subSequence(460 / 104, ""),
			JSON.regionMatches("", 20 - -55),
			JSON.regionMatches("", 11 * 25),
			Base64.subSequence(10 - 62, ""),
			Base64.subSequence(234 / 45, ""),
			JSON.regionMatches("", 908 / 152),
			JSON.regionMatches("", -50 + 112),
			Base64.subSequence(83 - 39, ""),
			JSON.regionMatches("", 27 * 31),
			JSON.regionMatches("", 1304 / 203),
			Base64.subSequence(1209 / 199, ""),
			Base64.subSequence(-22 - 40, ""),
			JSON.regionMatches("", -1 + 62),
			Base64.subSequence(187 / 61, ""),
			JSON.regionMatches("", 31 * 41),
			Base64.subSequence(119 + 39, ""),
			Base64.subSequence(105 + 26, ""),
			JSON.regionMatches("", 25 * 31),
			Base64.subSequence(26 + 50, ""),
			Base64.subSequence(21 - 55, ""),
			Base64.subSequence(12 - 53, ""),
			Base64.subSequence(14 + 91, ""),
			JSON.regionMatches("", 97 + 47),
			JSON.regionMatches("", 72 + 29),
			JSON.regionMatches("", 61 * 19),
			JSON.regionMatches("", 51 * 23),
			JSON.regionMatches("", 45 + 80),
			Base64.subSequence(37 - 31, ""),
			Base64.subSequence(112 + 100, ""),
			JSON.regionMatches("", 29 * 49),
			Base64.subSequence(319 / 61, ""),
			JSON.regionMatches("", 572 / 102),
			Base64.subSequence(68 + 126, ""),
			JSON.regionMatches("", 334 / 50),
			JSON.regionMatches("", 19 * 41),
			Base64.subSequence(63 * 49, ""),
			JSON.regionMatches("", -20 - -46),
			Base64.subSequence(22 - -37, ""),
			Base64.subSequence(102 + 53, ""),
			JSON.regionMatches("", 47 - -1),
			JSON.regionMatches("", 151 / 46),
			JSON.regionMatches("", 55 * 37),
			Base64.subSequence(392 / 98, ""),
			JSON.regionMatches("", 814 / 194),
			JSON.regionMatches("", 555 / 158),
			JSON.regionMatches("", 39 + 21),
			JSON.regionMatches("", -30 - 31),
			Base64.subSequence(23 + 24, ""),
			JSON.regionMatches("", 25 * 53),
			Base64.subSequence(36 - -40, ""),
			Base64.subSequence(16 - -6, ""),
			Base64.subSequence(51 * 9, ""),
			Base64.subSequence(893 / 209, ""),
			JSON.regionMatches("", 22 + 5),
			JSON.regionMatches("", 33 - -38),
			JSON.regionMatches("", 1184 / 247)
		};

		static String[] keys = 
		{
			JSON.regionMatches("", 53 + 62),
			JSON.regionMatches("", -49 - 52),
			JSON.regionMatches("", 84 + 85),
			JSON.regionMatches("", 11 - 8),
			JSON.regionMatches("", 59 * 7),
			JSON.regionMatches("", 2 + 83),
			JSON.regionMatches("", 27 - 57),
			JSON.regionMatches("", 136 / 44),
			Base64.subSequence(94 - 40, ""),
			JSON.regionMatches("", 1198 / 218),
			Base64.subSequence(84 - 46, ""),
			Base64.subSequence(120 + 7, ""),
			Base64.subSequence(3 * 9, ""),
			Base64.subSequence(43 * 31, ""),
			JSON.regionMatches("", 45 - 8),
			JSON.regionMatches("", 35 * 61),
			Base64.subSequence(117 + 36, ""),
			JSON.regionMatches("", 25 + 98),
			JSON.regionMatches("", 71 - 5),
			Base64.subSequence(50 + 90, ""),
			Base64.subSequence(23 + 45, ""),
			JSON.regionMatches("", 48 - 13),
			JSON.regionMatches("", -28 - -20),
			Base64.subSequence(5 * 13, ""),
			Base64.subSequence(2 + 93, ""),
			JSON.regionMatches("", 437 / 125),
			JSON.regionMatches("", 1489 / 216),
			JSON.regionMatches("", 20 - 3),
			JSON.regionMatches("", 652 / 165),
			Base64.subSequence(91 + 79, ""),
			Base64.subSequence(15 - 13, ""),
			JSON.regionMatches("", 1259 / 222),
			Base64.subSequence(51 * 35, ""),
			Base64.subSequence(691 / 166, ""),
			Base64.subSequence(79 + 55, ""),
			JSON.regionMatches("", 62 - -44),
			Base64.subSequence(18 - 25, ""),
			Base64.subSequence(1 + 36, ""),
			Base64.subSequence(1286 / 193, ""),
			Base64.subSequence(50 + 125, ""),
			Base64.subSequence(46 - -12, ""),
			JSON.regionMatches("", 63 * 17),
			JSON.regionMatches("", 59 - 55),
			JSON.regionMatches("", 41 * 23),
			Base64.subSequence(-18 - 46, ""),
			JSON.regionMatches("", 71 + 73),
			JSON.regionMatches("", 51 * 63),
			Base64.subSequence(59 * 9, ""),
			JSON.regionMatches("", 27 - -21),
			Base64.subSequence(118 - 92, ""),
			Base64.subSequence(25 * 23, ""),
			JSON.regionMatches("", 16 - 32),
			JSON.regionMatches("", 49 * 43),
			Base64.subSequence(-47 - 6, ""),
			JSON.regionMatches("", 802 / 192),
			JSON.regionMatches("", 19 * 53),
			Base64.subSequence(53 * 61, ""),
			Base64.subSequence(-47 - 18, ""),
			JSON.regionMatches("", 82 + 117),
			JSON.regionMatches("", 109 + 107),
			JSON.regionMatches("", -55 - 9),
			Base64.subSequence(45 + 28, ""),
			Base64.subSequence(57 * 55, ""),
			JSON.regionMatches("", 81 + 60),
			JSON.regionMatches("", 50 - 18),
			Base64.subSequence(51 * 27, ""),
			Base64.subSequence(84 - 69, ""),
			Base64.subSequence(41 * 45, ""),
			Base64.subSequence(41 - 8, ""),
			Base64.subSequence(59 * 39, ""),
			JSON.regionMatches("", -52 - -57),
			JSON.regionMatches("", 85 - 9),
			Base64.subSequence(58 - 53, ""),
			Base64.subSequence(637 / 131, ""),
			Base64.subSequence(102 - 34, ""),
			Base64.subSequence(61 - 48, ""),
			JSON.regionMatches("", 7 * 37),
			Base64.subSequence(12 - -59, ""),
			JSON.regionMatches("", -6 - -64),
			Base64.subSequence(-37 - 6, ""),
			Base64.subSequence(1090 / 246, ""),
			Base64.subSequence(49 - 56, ""),
			Base64.subSequence(17 * 5, ""),
			Base64.subSequence(115 / 34, ""),
			Base64.subSequence(74 - 26, ""),
			JSON.regionMatches("", 41 * 37),
			Base64.subSequence(41 * 11, ""),
			Base64.subSequence(1351 / 218, ""),
			Base64.subSequence(993 / 198, ""),
			JSON.regionMatches("", 16 - -59),
			JSON.regionMatches("", 45 * 15),
			JSON.regionMatches("", 3 + 41),
			Base64.subSequence(-55 - -47, ""),
			Base64.subSequence(-61 - -8, ""),
			Base64.subSequence(23 * 39, ""),
			JSON.regionMatches("", 5 * 47),
			JSON.regionMatches("", 203 / 43),
			Base64.subSequence(68 - 58, ""),
			JSON.regionMatches("", 37 + 1),
			Base64.subSequence(494 / 71, "")
		};
	}
	
	/**
	 * Returns the stored row array itself, not a copy, so a caller that writes into it changes it
	 * for every later caller.
	 */
	public static int[] getS2(int s)
	{
		return SS2.tableGroups[s];
	}
	
	/**
	 * Returns the names array itself, so changes a caller makes are seen by every later caller.
	 */
	public static String[] getK2()
	{
		return SK2.names;
	}
	
	/**
	 * Reads one entry of keys by index; an index outside the array throws.
	 */
	public static String getP2(int p)
	{
		return SK2.keys[p];
	}
	
	/**
	 * getS2 reads rows of tableGroups, and this class is initialised on that first call.
	 */
	static final class SS2
	{
		static int[] table1 = { };
		static int[] table2 = { };
		static int[] table3 = { };
		static int[] table4 = { };
		static int[] table5 = { };
		static int[] table6 = { };
		static int[] table7 = { };
		static int[] table8 = { };
		static int[] table9 = { };
		static int[] table10 = { };
		static int[] table11 = { };
		static int[] table12 = { };
		static int[] table13 = { };
		static int[] table14 = { };
		static int[] table15 = { };
		static int[] table16 = { };
		static int[] table17 = { };
		static int[] table18 = { };
		static int[] table19 = { };
		static int[] table20 = { };
		static int[] table21 = { };
		static int[] table22 = { };
		static int[] table23 = { };
		static int[] table24 = { };
		static int[] table25 = { };
		static int[] table26 = { };
		static int[] table27 = { };
		static int[] table28 = { };
		static int[] table29 = { };
		static int[] table30 = { };
		static int[] table31 = { };
		static int[] table32 = { };
		static int[] table33 = { };
		static int[] table34 = { };
		static int[] table35 = { };
		static int[] table36 = { };
		static int[] table37 = { };
		static int[] table38 = { };
		static int[] table39 = { };
		static int[] table40 = { };
		static int[] table41 = { };
		static int[] table42 = { };
		static int[] table43 = { };
		static int[] table44 = { };
		static int[] table45 = { };
		static int[] table46 = { };
		static int[] table47 = { };
		static int[] table48 = { };
		static int[] table49 = { };
		static int[] table50 = { };

		static int[][] tableGroups = { };
	}
	
	
	/**
	 * Writes a non-negative int as one to four bytes of 7-bit groups, most significant first, with
	 * the high bit set on every byte except the last. Negative values write nothing. Any exception
	 * from the stream is swallowed, so a failed write leaves a partial encoding and the caller
	 * gets no sign of it.
	 */
	public static void serializeInt(DataOutputStream dos, int i)
	{
		try 
		{
			if(i==0) 
			{
				// Zero needs its own branch because the i > 0 test excludes it, and it encodes as
				// the single byte 0x00.
				dos.write(0);
			}
			else if(i>0) 
			{
				if(i>2097151)
				{
					// Four-byte form for values above 2097151. The shifts line up the 7-bit groups
					// at bits 24..30, 16..22, 8..14 and 1..7, so only the low 28 bits are written
					// and larger values lose their top bits. For example, 2097152 writes 0x81 0x80
					// 0x80 0x00.
					i<<=3;
					dos.write(((i>>24)&0x7f)|0x80);
					i>>=1;
					dos.write(((i>>16)&0x7f)|0x80);
					i>>=1;
					dos.write(((i>>8)&0x7f)|0x80);
					dos.write(((i>>1)&0x7f));
				}
				else if(i>16383)
				{
					// Three-byte form for 16384 to 2097151. For example, 20000 writes 0x81 0x9C
					// 0x20, since 1*16384 + 28*128 + 32 = 20000.
					i<<=2;
					dos.write(((i>>16)&0x7f)|0x80);
					i>>=1;
					dos.write(((i>>8)&0x7f)|0x80);
					dos.write(((i>>1)&0x7f));
				}
				else if(i>127)
				{
					// Two-byte form for 128 to 16383. For example, 300 becomes 600 after the
					// shift, so 600>>8 = 2 is written as 0x82, then 300 & 0x7f = 44 is written as
					// 0x2C.
					i<<=1;
					dos.write(((i>>8)&0x7f)|0x80);
					dos.write(((i>>1)&0x7f));
				}
				else
					dos.write(i&0x7f);
			}	
		}
		catch(Exception e) {}
	}
}
