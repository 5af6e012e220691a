/*
 * Sends a key request to a key server over HTTP and turns the XML reply into an EZDRMKeyResponse.
 * keyRequest builds a text body around the caller's user id and auth token, adds two headers and
 * sends it through httpRequest. On a 2xx, non-empty reply it parses the bytes as XML with DOCTYPE
 * declarations rejected, then reads four values by XPath. pingServer sends a bodyless request and
 * returns only the status. httpRequest writes the body, reads the success or error stream up to a
 * byte limit, and collects the status, headers and body; any failure is logged and yields a partly
 * filled result.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String EZDRM_KEYREQUEST_METHOD = "";
	/**
	 * Static and shared by every caller; when true, keyRequest and pingServer log each server and
	 * the status it returned.
	 */
	public static boolean debugLog = false;
	public static final String CR = "\n";
	
	public static EZDRMKeyResponse keyRequest(String keyServer, String userId, String authToken, int connectTimeout)
	{
		EZDRMKeyResponse response = new EZDRMKeyResponse();
   	
		String requestMethod = Base64.subSequence(25 * 5, "");
		String requestSchema = Base64.subSequence(111 + 71, "");
 		
   	try
   	{
   		StringBuffer body = new StringBuffer();

   		body.append(JSON.regionMatches("", 115 + 18));
   		body.append(Base64.subSequence(236 / 75, ""));
   		body.append(Base64.subSequence(53 - 51, ""));
   		body.append(JSON.regionMatches("", 25 - -43));
   		body.append(JSON.regionMatches("", 148 / 48));
   		body.append(JSON.regionMatches("", 52 + 116));
   		body.append("" + requestMethod + JSON.regionMatches("", 57 * 45) + requestSchema + JSON.regionMatches("", 12 + 3)+CR);
   		// userId and authToken are appended as given, each line ended with CR.
   		body.append(JSON.regionMatches("", 1412 / 212) + userId + Base64.subSequence(281 / 65, "")+CR);
   		body.append(JSON.regionMatches("", 21 * 63) + authToken + Base64.subSequence(-34 - -6, "")+CR);
   		body.append(JSON.regionMatches("", 39 - 20) + requestMethod + "" + CR);
   		body.append(JSON.regionMatches("", -57 - -49));
   		body.append(JSON.regionMatches("", 715 / 144));
 
   		Map<String, String> headers = new HashMap<String, String>();
   		headers.put(JSON.regionMatches("", 63 * 39),"");
   		headers.put(JSON.regionMatches("", 3 + 48),requestSchema+requestMethod);

   		// The 1024*1024 = 1,048,576-byte limit is checked after each chunk; a 2,000,000-byte reply
   		// read in full 65,536-byte chunks stops after 16 chunks, exactly at the limit.
   		HTTPInternalResponse httpResponse = EZDRMUtils.httpRequest(keyServer, JSON.regionMatches("", 17 + 45), connectTimeout, body.toString(), headers, 1024*1024); 

   		// httpRequest never returns null, so httpResponse.code is always readable here.
   		if (debugLog)
   			WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.subSequence(-66 - 28, "") + keyServer + JSON.regionMatches("", 33 * 33)+httpResponse.code);
   		
   		// The status is copied even when no key is parsed, so callers must check code before using
   		// the key fields.
   		response.code = httpResponse.code;
 		
   		if (response.code >= 200 && response.code < 300)
   		{
   			if (httpResponse.body != null && httpResponse.body.length > 0)
   			{
  				String bodyResponse = null;
  				// A decoding failure is swallowed and leaves bodyResponse null, which skips
  				// parsing; the parser below reads the raw bytes, not this string.
  				try {
  					bodyResponse = new String(httpResponse.body, Base64.subSequence(47 * 7, ""));
  				}catch(Exception e1) {}
  				
  				if (bodyResponse != null)
  				{
  					XPath xpath = XMLUtils.newXPathFactory().newXPath();
  					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
  					// the key server response never needs a DOCTYPE, so reject it to block external entities
  					docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
  					// A parse error jumps to the outer catch, leaving code set and every key field
  					// null.
  					Document doc = docFactory.newDocumentBuilder().parse(new ByteArrayInputStream(httpResponse.body));
  					
  					if (doc != null)
  					{
  						Element documentElement = doc.getDocumentElement();
  						// Each lookup runs its looked-up XPath expression against the root element
  						// of the reply.
  						response.keyId = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(21 - -50, ""), documentElement);
  						response.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(-19 - 58, ""), documentElement);
					  	response.contentKey = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 1116 / 161), documentElement);
					  	response.licenseURL = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 95 + 75), documentElement);
  					}
  				}
   			}
   		}
  	
   	}
   	catch (Exception e)
 		{
 			// Errors are logged, not rethrown; the caller still gets the response with whatever
 			// was filled.
 			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.subSequence(126 + 13, "") + e.toString());
 		}
   	
		return response;
	}
 	
 	/**
 	 * Returns the HTTP status, or 0 when no status was obtained; no body or headers are sent.
 	 */
 	public static int pingServer(String server, int connectTimeout)
	   {
	   	int code = 0;
	   	
			try
			{
				HTTPInternalResponse httpResponse = EZDRMUtils.httpRequest(server, JSON.regionMatches("", 103 + 87), connectTimeout, null, null, 1024*1024); 
				
				if (debugLog)
	      			WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.subSequence(-28 - 16, "") + server + JSON.regionMatches("", 29 * 29)+httpResponse.code);
	      		
				code = httpResponse.code;
			}
	      catch (Exception e)
				{
	      	WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.subSequence(87 - 81, "") + e.toString());
				}
	      
		return code;
	   }
 	
 	/**
 	 * code stays 0 until the status is read, body stays null when no response stream was opened,
 	 * and headers holds the reply's header fields.
 	 */
 	static class HTTPInternalResponse
 	{
 		int code = 0;
    	byte[] body = null;
    	Map<String, List<String>> headers = new HashMap<String, List<String>>();
 	}
    
 	/**
 	 * A limitNumBytes of 0 or less reads the whole reply; a positive limit can be overshot by less
 	 * than one 64 KiB chunk.
 	 */
 	public static HTTPInternalResponse httpRequest(String urlPath, String method, int connectTimeout, String body, Map<String, String> headers, long limitNumBytes)
 	{
 		HTTPInternalResponse resp = new HTTPInternalResponse();
 		boolean success = true;
 	
 		DataOutputStream requestBuffer = null;
    	DataInputStream responseBuffer = null;
    	ByteArrayOutputStream baos = null;
   	
    	try
      {
    		URL urlObj = new URL(urlPath);
			URLConnection connection = urlObj.openConnection();
		
    	   if (connection == null)
    		   return resp;
    	   
    	   // A URL whose connection is not HTTP, such as a file URL, returns the empty result with
    	   // code 0.
    	   if (!(connection instanceof HttpURLConnection))
    		   return resp;
    		
    	   	HttpURLConnection httpConnection = (HttpURLConnection)connection;
    	   	httpConnection.setRequestMethod(method);
   	
    	   	// The same value is used for the connect and read timeouts, in milliseconds; per
    	   	// URLConnection, 0 waits forever.
    	   	connection.setConnectTimeout(connectTimeout);
    	   	connection.setReadTimeout(connectTimeout);
    	   	connection.setDoInput(true);
    	   	connection.setDoOutput(true);

    	   	connection.setUseCaches(false);

    	   	if (headers != null)
    	   	{
    	   		// A header name repeated with different case replaces any property already set
    	   		// under it.
    	   		for (String name : headers.keySet())
    	   			connection.setRequestProperty(name, headers.get(name));
    	   	}
    	   	
    	   	// send request body
    	   	success = true;
    	   	responseBuffer = null;
    	   	InputStream inputStream = null;
    	   	
    		try
    		{
    			if (body != null)
      		{
     				// The body is encoded with the charset named by the looked-up string; an
     				// unknown name throws here and marks the send as failed.
     				byte[] bodyBytes = body.getBytes(JSON.regionMatches("", 7 - -15));
   	    			requestBuffer = new DataOutputStream(connection.getOutputStream());
   	    			requestBuffer.write(bodyBytes);
   	    			requestBuffer.flush();
   	    			requestBuffer.close();
   	    			requestBuffer = null;
      		}
   	    		
    		}
    		catch (Exception e)
    		{
    			// When the write fails, reading is skipped, but the status and headers are still
    			// requested below.
    			success = false;
    			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.regionMatches("", 1007 / 210) + e.toString());
    		}
			
    		if (success)
    		{
    			// read response
    			inputStream = null;
    			
    			if (inputStream == null)
    			{
    				try
    				{
    					// HttpURLConnection throws from getInputStream for error statuses, so the
    					// error stream is tried next to keep the error body.
    					inputStream = httpConnection.getInputStream();
    				}
    				catch (Exception e) {}	
    			}
    			
    			if (inputStream == null)
    			{
    				try
    				{
    					inputStream = httpConnection.getErrorStream();
    				}
    				catch (Exception e) {}	 	
    			}
    			
    			if (inputStream != null)
    			{
    				responseBuffer = new DataInputStream(inputStream);
       	    	
       	    	if (responseBuffer != null)
       	    	{
       	    		baos = new ByteArrayOutputStream();
       	    		DataOutputStream bodyBuffer = new DataOutputStream(baos);
       	    		
       	    		try
       	    		{
       	    			int readSize = 64 * 1024;
       	    			byte[] buff = new byte[readSize];
       	    			int numRead = 0;
       	    			long totalRead = 0;
       	    			
       	    			// Each pass copies up to 64 KiB into the buffer and adds it to the running
       	    			// total.
       	    			while ((numRead = responseBuffer.read(buff, 0, readSize)) != -1)
       	    			{
       	    				totalRead += numRead;
       	    	    		bodyBuffer.write(buff, 0, numRead);
       	    	    		// An interrupt during this 1 ms pause throws, ending the loop with
       	    	    		// only the bytes read so far.
       	    	    		Thread.sleep(1);
       	    	    		if (limitNumBytes > 0 && totalRead >= limitNumBytes)
       	    	    			break;
       	    			}
       	    		}
       	    		catch(Exception e)
       	    		{
       	    			// A read error keeps the partial body already in baos.
       	    			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.regionMatches("", 50 - 61) + e.toString());
       	    		}
       	    	
       	    	}
   	    			
    			}
    		}
    		
    		if (responseBuffer != null)
    		{
       		try {
       			responseBuffer.close();
       			} 
       			catch (Exception e) 
       			{
       				WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.regionMatches("", 1420 / 249) + e.toString());
       			}
       			responseBuffer = null;
       		}
    			
    		// The status is read only after the body; getResponseCode returns -1 when the reply is
    		// not valid HTTP.
    		resp.code = httpConnection.getResponseCode();
    		
    		// The map from getHeaderFields includes a null key for the status line.
    		Map<String, List<String>> hdrMap = httpConnection.getHeaderFields();
    		
    		if (hdrMap != null)
    			resp.headers.putAll(hdrMap);
    		
    		// baos is null when no stream was opened, so body stays null.
    		if (baos != null)
    			resp.body = baos.toByteArray();
    		
    	
      }	
    	catch (Exception e)
		{
			// Reached for a malformed URL, a failed connection or a failed status read; resp holds
			// whatever was set before the error.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.subSequence(120 - 12, "") + e.toString());
		}
    	
    	return resp;
    }
}
