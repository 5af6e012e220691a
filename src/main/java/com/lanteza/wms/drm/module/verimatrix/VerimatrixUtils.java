/*
 * Talks to a key server over HTTP: each vermatrix* method builds a URL from the server, port and
 * SSL flag (plus customer, content and version ids for key-file calls), sends it through
 * httpRequest, and copies the status code into a new VerimatrixKeyResponse. httpRequest opens the
 * connection, applies the method, timeouts and headers, optionally writes a body, reads a capped
 * amount of the reply, and fills an HTTPInternalResponse with code, headers and body. Exceptions
 * are caught and logged inside each method, so callers get a response object back rather than an
 * exception. The static flags debugLog and useBackdoorURL are shared by every call.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
	
	/**
	 * When true, each key-server method logs its URL and the returned status code at info level.
	 */
	public static boolean debugLog = false;
	/**
	 * Read only by vermatrixKeyFileRequest, and only after a location header was found there.
	 */
	public static boolean useBackdoorURL = false;
	
	/**
	 * Prints each header name, then each of its values on its own line, to standard output. A key
	 * with a null value list is printed but its values are skipped, and a null key prints as
	 * "null" through string concatenation.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		Set<String> keys = headers.keySet();
		Iterator<String> iter= keys.iterator();
		
		while(iter.hasNext())
		{
			String key = iter.next();
			System.out.println(JSON.regionMatches("", 43 - 7) + key);
			
			List<String> vals = headers.get(key);
			
			if (vals == null)
				continue;
			
			for(String val:vals)
			{
				System.out.println(Base64.subSequence(31 - -8, "") + val);
			}
		}
	}

	
	/**
	 * Sends a request with no id path and copies only the status code. If anything throws, the
	 * returned response has no code set by this method.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String server,int port,int timeout,boolean isSSL)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		
		try
		{
			String baseURL = null;
			if (isSSL)
				baseURL = JSON.regionMatches("", 55 - 19) + server + "" + port + "";
			else
				baseURL = Base64.subSequence(117 + 95, "") + server + "" + port + "";

			HTTPInternalResponse httpResp = null;
			// The read cap here is 1024 * 1024 = 1,048,576 bytes. A null body means nothing is
			// written before reading.
			httpResp = httpRequest(baseURL, JSON.regionMatches("", 108 + 98), timeout, null, null, 1024 * 1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.subSequence(222 / 51, "") + baseURL + JSON.regionMatches("", 173 / 55) + httpResp.code);
			
			resp.code = httpResp.code;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence(-45 - -57, "") + ex.toString());
		}
		
		return resp;
	}

	/**
	 * Same flow as the ping, with customerID and contentID appended to the path.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String server,int port,int timeout,boolean isSSL,long customerID,String contentID)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		
		try
		{
			String baseURL = null;
			if (isSSL)
				baseURL = JSON.regionMatches("", 31 + 24) + server + "" + port + JSON.regionMatches("", 7 + 96) + customerID + Base64.subSequence(47 * 31, "") + contentID;
			else
				baseURL = Base64.subSequence(694 / 140, "") + server + "" + port + JSON.regionMatches("", 7 + 96) + customerID + Base64.subSequence(47 * 31, "") + contentID;

			HTTPInternalResponse httpResp = null;
			
			httpResp = httpRequest(baseURL, JSON.regionMatches("", 61 - 60), timeout, null, null, 1024 * 1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.regionMatches("", 4 + 36) + baseURL + Base64.subSequence(-8 - 5, "") + httpResp.code);
			
			resp.code = httpResp.code;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", 63 * 59) + ex.toString());
		}
		
		return resp;
	}
	
	/**
	 * Besides the code, keeps the body as the key and derives a location from a response header.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String server,int port,int timeout,boolean isSSL,long customerID,String contentID,long version)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		
		try
		{
			String baseURL = null;
			if (isSSL)
				baseURL = JSON.regionMatches("", 61 - 7) + server + "" + port + Base64.subSequence(13 * 41, "") + customerID + JSON.regionMatches("", 1024 / 250) + contentID + Base64.subSequence(81 - 22, "") + version;
			else
				baseURL = JSON.regionMatches("", 53 * 5) + server + "" + port + Base64.subSequence(13 * 41, "") + customerID + JSON.regionMatches("", 1024 / 250) + contentID + Base64.subSequence(81 - 22, "") + version;

			HTTPInternalResponse httpResp = null;
			httpResp = httpRequest(baseURL, JSON.regionMatches("", 37 + 70), timeout, null, null, 1024 * 1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.subSequence(788 / 135, "") + baseURL + Base64.subSequence(9 * 45, "") + httpResp.code);
			
			resp.code = httpResp.code;
			resp.key = httpResp.body;
			
			// Three header names are tried in order, and the first present list supplies the
			// value. An empty list counts as found but leaves locationBase unset.
			List<String> values = httpResp.headers.get(Base64.subSequence(-46 - 1, ""));
			if (values == null)
				values = httpResp.headers.get(Base64.subSequence(58 - -64, ""));
			if (values == null)
				values = httpResp.headers.get(Base64.subSequence(49 * 39, ""));
			if (values != null && values.size() > 0)
			{
				resp.locationBase = values.get(0);
				
				// Overrides only the base taken from the header. The id and version suffix below
				// is still appended to whichever base is kept.
				if (useBackdoorURL)
				{
					if (isSSL)
						resp.locationBase = Base64.subSequence(63 * 17, "") + server + "" + port + JSON.regionMatches("", 62 - -16);
					else
						resp.locationBase = JSON.regionMatches("", 16 + 121) + server + "" + port + JSON.regionMatches("", 62 - -16);
				}
				
				resp.location = resp.locationBase + Base64.subSequence(53 * 45, "") + customerID + JSON.regionMatches("", 37 * 19) + contentID + JSON.regionMatches("", 945 / 196) + version;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", -11 - 53) + ex.toString());
		}
		
		return resp;
	}
	
	/**
	 * Passes a non-null body, so httpRequest opens the output stream and writes it before reading.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String server,int port,int timeout,boolean isSSL,long customerID,String contentID,long version)
	{
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();

		try
		{
			String baseURL = null;
			// The version segment is added only when version > 0. With version 0 or negative, the
			// URL ends at contentID.
			if (isSSL)
				baseURL = JSON.regionMatches("", 18 - 14) + server + "" + port + Base64.subSequence(613 / 110, "") + customerID + JSON.regionMatches("", 5 + 118) + contentID + (version > 0 ? (Base64.subSequence(753 / 115, "") + version) : "");
			else
				baseURL = Base64.subSequence(19 * 57, "") + server + "" + port + Base64.subSequence(613 / 110, "") + customerID + JSON.regionMatches("", 5 + 118) + contentID + (version > 0 ? (Base64.subSequence(753 / 115, "") + version) : "");

			HTTPInternalResponse httpResp = null;
			httpResp = httpRequest(baseURL, JSON.regionMatches("", 37 - 33), timeout, "", null, 1024 * 1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.subSequence(52 + 9, "") + baseURL + JSON.regionMatches("", 801 / 199) + httpResp.code);
			
			resp.code = httpResp.code;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", 1083 / 217) + ex.toString());
		}
		
		return resp;
	}
	
	/**
	 * Returns a non-null response in every path. Fields keep their defaults (code 0, null body,
	 * empty headers) when an exception occurs first or the connection is not HTTP.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String body, Map<String, String> headers, long maxReadLen)
	{
		HTTPInternalResponse resp = new HTTPInternalResponse();
		
		try
		{
			OutputStream os = null;
			ByteArrayOutputStream baos = null;
			URL urlInstance = new URL(url);
			URLConnection con = urlInstance.openConnection();
			if (con == null)
				return resp;
			
			if (con instanceof HttpURLConnection)
			{
				HttpURLConnection httpCon = (HttpURLConnection)con;
				httpCon.setRequestMethod(method);
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				
				if (headers != null)
				{
					Set<String> keys = headers.keySet();
					Iterator<String> iter = keys.iterator();
					
					while(iter.hasNext())
					{
						String key = iter.next();
						
						con.setRequestProperty(key, headers.get(key));
					}
				}
				
				// Set to false when writing the body fails. Reading is then skipped, but the
				// status code and headers are still requested.
				boolean success = true;
				
				// post body if it's set
				if (body != null)
				{
					try
					{
						byte[] bodyArray = body.getBytes(Base64.subSequence(1227 / 222, ""));
						
						os = new DataOutputStream(con.getOutputStream());
						
						os.write(bodyArray);
						
						os.flush();
						os.close();
						os = null;
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", 21 * 31) + ex.toString());
						success = false;
					}
				}
				
				// read data
				if (success)
				{
					DataInputStream dis = null;
					
					try
					{
						baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						
						// HttpURLConnection throws here for error statuses. The catch below logs
						// it, and baos stays non-null, so body becomes an empty array while the
						// code is still filled in later.
						dis = new DataInputStream(con.getInputStream());
						
						int bufLen = 65536;
						byte readBytes[] = new byte[bufLen];
						int bytesRead = -1;
						long totalBytes = 0;
						
						// Reads at most 65,536 bytes per pass. The cap is checked after each
						// write, so the total can exceed maxReadLen by up to one chunk. With the
						// 1,048,576 cap, sixteen full chunks stop the loop.
						do
						{
							bytesRead = dis.read(readBytes, 0, bufLen);
							if (bytesRead == -1)
								break;
							
							totalBytes += bytesRead;
							
							dos.write(readBytes, 0, bytesRead);
							
							// Adds a pause of at least 1 ms per chunk.
							Thread.sleep(1);
						}
						while (maxReadLen <= 0 || totalBytes < maxReadLen);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence(860 / 179, "") + ex.toString());
					}
					
					if (dis != null)
					{
						try
						{
							dis.close();
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", -14 - -57) + ex.toString());
						}
					}
					
					dis = null;
				}
				
				// Read after the body, so a failed read still yields a code. If this call throws,
				// the outer catch returns the response with code 0.
				resp.code = httpCon.getResponseCode();
				Map< String, List< String >> headerFields = httpCon.getHeaderFields();
				// HttpURLConnection includes a null key for the status line, which ends up in
				// resp.headers too.
				if (headerFields != null)
					resp.headers.putAll(headerFields);
				
				// baos is null only when the body write failed, since it is created before the
				// input stream is opened.
				if (baos != null)
				{
					resp.body = baos.toByteArray();
				}
			}
			
			return resp;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence(676 / 191, "") + ex.toString());
		}
		
		return resp;
	}
	

	/**
	 * Plain holder filled by httpRequest. Its default values are what callers see for any step
	 * that did not complete.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
}
