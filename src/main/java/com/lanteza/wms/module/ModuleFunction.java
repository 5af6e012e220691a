/*
 * Wraps one reflected Method, plus the object it runs on, so that callers can fire a handler
 * through a typed overload. Each invoke overload packs its arguments in order into an Object array
 * and passes them to method.invoke. The receiver is the stored target, except in the overload that
 * takes target2. Every overload shares the same failure path. It catches any Exception and unwraps
 * the cause when there is one, then logs the function name, the exception and its top stack frame,
 * prints the full trace and returns normally. The caller is never told the call failed.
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * Reflective handle called by every overload. Its parameter list must match, in count and
	 * type, the array an overload builds; otherwise Method.invoke throws IllegalArgumentException,
	 * which the catch block logs like any other failure.
	 */
	Method method = null;
	/**
	 * Read only when building the error log line, to name which handler failed.
	 */
	String functionName = null;
	/**
	 * Receiver for every overload except the one taking target2. For an instance method a null
	 * receiver makes Method.invoke throw NullPointerException, which is caught and logged.
	 */
	Object target = null;
	
	/**
	 * Stores the four values as given, with no checks, so a mismatched method and target shows up
	 * only later as a logged failure in invoke.
	 */
	public ModuleFunction(Class targetClass, Method methodObj, String functionName, Object target)
	{
		this.targetClass = targetClass;
		this.method = methodObj;
		this.functionName = functionName;
		this.target = target;
	}
	
	/**
	 * Calls the wrapped method with alias, client, function and params, in that order, on the
	 * stored target.
	 */
	public void invoke(String alias, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, new Object[] { alias, client, function, params });
		}
		catch (Exception e)
		{
			// Method.invoke wraps anything the target throws in InvocationTargetException, so
			// taking the cause logs the handler's own exception. An exception raised by
			// Method.invoke itself, such as IllegalArgumentException, usually has no cause and is
			// kept as is.
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			// Fallback text, produced by Base64.subSequence, for the frame part of the log line.
			// It is kept only when the exception carries no stack frames.
			String firstStack = Base64.subSequence(3, "vjnhh\u007fg");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			// A stack trace can be empty, for example when the throwable was created without a
			// writable trace, so the length is checked before reading element 0.
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				// Formats the top frame as class.method(file:line), such as
				// com.a.Handler.run(Handler.java:57). A missing file name prints as "null", and an
				// unknown line is a negative number.
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			// The log line joins a prefix, the function name, a separator, the exception's
			// toString, another separator and the frame. The fixed pieces come from
			// Base64.subSequence and JSON.regionMatches calls.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(42, "cezbej8") + functionName + Base64.subSequence(188, "5'>")+ realException.toString() + Base64.subSequence(-15, "kr") + firstStack);
			// After logging, the exception is swallowed and the method returns as if the call
			// succeeded. Errors are not Exceptions, so they are not caught here and still
			// propagate.
			realException.printStackTrace();
		}			
	}

	/**
	 * Same arguments as the three-argument client overload, but the receiver is given per call.
	 * The same Method can therefore run on any compatible object, and the stored target is
	 * ignored.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object target2)
	{
		try
		{
			method.invoke(target2, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = Base64.subSequence(87, "\"6244+3");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches(".&?% )e", 71) + functionName +  JSON.regionMatches("&*1", 1071)+ realException.toString() + Base64.subSequence(2115, "yd") + firstStack);
			realException.printStackTrace();
		}			
	}

	/**
	 * Passes a Cupertino streamer session with its HTTP request and response to the handler on the
	 * stored target.
	 */
	public void invoke(HTTPStreamerSessionCupertino cupertinoStreamer, IHTTPRequest request, IHTTPResponse response) 
	{
		try
		{
			method.invoke(target, new Object[] { cupertinoStreamer, request, response });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = Base64.subSequence(184, "mwqusjp");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(931, "jjsilm!") + functionName + Base64.subSequence(22, "?-8")+ realException.toString() + Base64.subSequence(407, "-8") + firstStack);
			realException.printStackTrace();
		}			
		
	}

	/**
	 * Adds a cookie byte array as a fourth argument. The explicit Object array keeps the byte
	 * array as one argument, so it is not spread into separate elements.
	 */
	public void invoke(HTTPStreamerSessionCupertino cupertinoStreamer, IHTTPRequest request, IHTTPResponse response, byte[] cookie) 
	{
		try
		{
			method.invoke(target, new Object[] { cupertinoStreamer, request, response, cookie });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = Base64.subSequence(32, "uoimkrh");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(-41, ">6/509u") + functionName + Base64.subSequence(399, "&*1")+ realException.toString() + JSON.regionMatches("9$", 3) + firstStack);
			realException.printStackTrace();
		}			
		
	}

	/**
	 * Same request and response shape as the Cupertino overload, but for a SanJose streamer
	 * session.
	 */
	public void invoke(HTTPStreamerSessionSanJose streamer, IHTTPRequest request, IHTTPResponse response) 
	{
		try
		{
			method.invoke(target, new Object[] { streamer, request, response });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = Base64.subSequence(495, ":>:<<#;");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(-111, "x|e{~s?") + functionName + Base64.subSequence(2, "+9$")+ realException.toString() + JSON.regionMatches(">%", 4) + firstStack);
			realException.printStackTrace();
		}			
		
	}

	/**
	 * Passes only the Cupertino session and the cookie bytes.
	 */
	public void invoke(HTTPStreamerSessionCupertino cupertinoStreamer, byte[] cookie) 
	{
		try
		{
			method.invoke(target, new Object[] { cupertinoStreamer, cookie });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = Base64.subSequence(5, "phlff}e");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("zzcy|}1", 275) + functionName + Base64.subSequence(83, "znu")+ realException.toString() + Base64.subSequence(51, ")4") + firstStack);
			realException.printStackTrace();
		}			
		
	}

	/**
	 * Takes an index file, encryption info and two primitives for a Cupertino session.
	 */
	public void invoke(HTTPStreamerSessionCupertino targetObj, IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo encInfo, long auth, int indexIndex) 
	{
		try
		{
			// auth and indexIndex are autoboxed to Long and Integer in the array. Method.invoke
			// unboxes them again when the handler declares long and int parameters, so either
			// primitive or boxed parameter types match.
			method.invoke(target, new Object[] { targetObj, indexFile, encInfo, auth, indexIndex });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = Base64.subSequence(697, "ltprriq");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("**3),-a", 195) + functionName + JSON.regionMatches("+9$", 162)+ realException.toString() + JSON.regionMatches("to", 78) + firstStack);
			realException.printStackTrace();
		}			
		
	}

	/**
	 * SanJose counterpart of the session-and-cookie overload.
	 */
	public void invoke(HTTPStreamerSessionSanJose targetObj, byte[] cookie) 
	{
		try
		{
			method.invoke(target, new Object[] { targetObj, cookie });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = Base64.subSequence(3, "vjnhh\u007fg");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches(")/4,/ n", 192) + functionName + JSON.regionMatches("*>%", 3)+ realException.toString() + JSON.regionMatches("ov", -11) + firstStack);
			realException.printStackTrace();
		}
		
	}

	/**
	 * Passes the application instance, a key host string and cookie bytes.
	 */
	public void invoke(IApplicationInstance appInstance, String keyHost, byte[] cookie) 
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, keyHost, cookie });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = Base64.subSequence(1219, "6*.((?'");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("~voupy5", 279) + functionName + JSON.regionMatches("-?&", 4)+ realException.toString() + JSON.regionMatches("/6", 53) + firstStack);
			realException.printStackTrace();
		}
		
	}

	/**
	 * Passes a live packetizer, a stream name and encryption info.
	 */
	public void invoke(ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo encInfo, long timecode, int duration) 
	{
		try
		{
			// timecode and duration are boxed to Long and Integer, as in the index overload, and
			// are unboxed by Method.invoke for primitive parameters.
			method.invoke(target, new Object[] { packetizer, streamName, encInfo, timecode, duration });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = Base64.subSequence(4, "qkmig~d");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches(" $=#&+g", 969) + functionName + Base64.subSequence(81, "xhs")+ realException.toString() + JSON.regionMatches("?&", 5) + firstStack);
			realException.printStackTrace();
		}
		
	}

	/**
	 * Passes a Smooth Streaming session and a PlayReady key info object to the handler.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer streamer, PlayReadyKeyInfo keyData) 
	{
		try
		{
			method.invoke(target, new Object[] { streamer, keyData });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = Base64.subSequence(6, "sicge|b");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches(",(1'\"/c", 1989) + functionName + Base64.subSequence(-23, "`pk")+ realException.toString() + Base64.subSequence(5, "?&") + firstStack);
			realException.printStackTrace();
		}			
		
	}

	/**
	 * Passes the application instance, a content id and PlayReady key info.
	 */
	public void invoke(IApplicationInstance appInstance, String contentId, PlayReadyKeyInfo keyInfo) 
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, contentId, keyInfo });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			// Fallback frame text here comes from JSON.regionMatches rather than
			// Base64.subSequence, and is used in the same way.
			String firstStack = JSON.regionMatches("qkmig~d", 4);

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("jjsilm!", 3) + functionName + JSON.regionMatches("`pk", 105)+ realException.toString() + JSON.regionMatches("!<", 315) + firstStack);
			realException.printStackTrace();
		}			
		
	}

	/**
	 * Same argument order as the target2 overload, but it always runs on the stored target.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params) 
	{
		try
		{
			method.invoke(target, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = JSON.regionMatches("fz~xxow", 2451);

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(-87, "`d}cfk'") + functionName + Base64.subSequence(91, "rf}")+ realException.toString() + JSON.regionMatches("?&", 5) + firstStack);
			realException.printStackTrace();
		}
		
	}

	/**
	 * Single-argument form typed as Object, so it fits any one-parameter handler whose parameter
	 * type accepts the runtime object. A mismatched type fails inside Method.invoke and is logged.
	 */
	public void invoke(Object appInstance) 
	{
		try
		{
			// A null appInstance is passed through as a null argument. That works for a reference
			// parameter but fails, and is logged, for a primitive one.
			method.invoke(target, new Object[] { appInstance });
		}
		catch (Exception e)
		{
			Throwable realException = e;
			if (e.getCause() != null)
			{
				realException = e.getCause();
			}
			
			String firstStack = Base64.subSequence(167, "rfbdd{c");

			StackTraceElement[] stackTrace = realException.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				String className = stackTrace[0].getClassName();
				String methodName = stackTrace[0].getMethodName();
				String fileName = stackTrace[0].getFileName();
				int lineNumber = stackTrace[0].getLineNumber();
				firstStack = className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
			}
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(6, "oi~fan$") + functionName + JSON.regionMatches(",<'", 5)+ realException.toString() + JSON.regionMatches("{b", -63) + firstStack);
			realException.printStackTrace();
		}			
		
	}

}
