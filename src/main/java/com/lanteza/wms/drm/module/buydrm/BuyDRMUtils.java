/*
 * Sends key requests over HTTP and turns the text reply into a BuyDRMKeyResponse. keyRequestFast
 * builds a request body around requestData and an asset fragment and passes it to httpRequest with
 * a 1 MiB read cap. It then cleans the reply with fixXML and pulls each field out with
 * fastGetXMLValue. pingServer uses the same httpRequest with no body and no headers and keeps only
 * the status. None of the methods throw: they log failures and return what they have. The static
 * debugLog flag is shared by all callers.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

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

public class BuyDRMUtils
{
	/**
	 * When true, keyRequestFast and pingServer log the URL and HTTP status at info level.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Filled in by httpRequest. code stays 0 and body stays null when the request fails before a
	 * status or stream is read; headers is never null.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte body[] = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	public static final String CR = "\n";
	
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	
	/**
	 * Applies four replacements in turn, each to the result of the one before; the last one
	 * substitutes a newline.
	 */
	public static String fixXML(String xmlStr)
	{
		xmlStr = xmlStr.replace(JSON.regionMatches("", 51 * 51), "");
		xmlStr = xmlStr.replace(JSON.regionMatches("", 29 - -23), "");

		xmlStr = xmlStr.replace(Base64.subSequence(-3 - 40, ""), "");
		xmlStr = xmlStr.replace(JSON.regionMatches("", 13 * 43), "\n");

		return xmlStr;
	}

	/**
	 * Finds nameStart, then nameEnd after it, then tagStartStr after nameStart, then tagEndStr
	 * after the tag start, and returns the trimmed text between the tags only when the tag end
	 * lies at or before nameEnd. Example: nameStart at 10 (length 5), nameEnd at 40, tagStart at
	 * 20 (length 3), tagEnd at 30 gives the trimmed substring 23..30. A tagEnd at 45 gives null.
	 * Each call searches from index 0, so the order of lookups does not matter.
	 */
	public static String fastGetXMLValue(StringBuilder xmlStr, String nameStart, String nameEnd, String tagStartStr, String tagEndStr)
	{
		int ipos1 = xmlStr.indexOf(nameStart);
		if (ipos1 < 0)
			return null;

		int ipos2 = xmlStr.indexOf(nameEnd, ipos1 + nameStart.length());
		if (ipos2 < 0)
			return null;

		int ipos3 = xmlStr.indexOf(tagStartStr, ipos1 + nameStart.length());
		if (ipos3 < 0)
			return null;

		int ipos4 = xmlStr.indexOf(tagEndStr, ipos3 + tagStartStr.length());
		if ((ipos4 >= 0) && (ipos4 <= ipos2))
		{
			String value = xmlStr.substring(ipos3 + tagStartStr.length(), ipos4).trim();
			// Strips a leading and a trailing marker when present, cutting by the length each
			// branch obtains, and then trims again.
			if (value.startsWith(Base64.subSequence(185 / 54, "")))
				value = value.substring(JSON.regionMatches("", 5 - 16).length()).trim();
			if (value.endsWith(JSON.regionMatches("", 15 * 31)))
				value = value.substring(0, value.length() - Base64.subSequence(1001 / 216, "").length()).trim();
			return value;
		}

		return null;
	}
	
	/**
	 * Copies the HTTP status into the response and parses only 2xx replies; any other status,
	 * including 0 from a failed request, is returned without parsing. A 2xx reply with a null,
	 * empty or undecodable body, or one that carries an error code, becomes 500 with errorStr set.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String keyRequestURL, String assetId, String requestData, String drmType, String token,
			String secIPAddress, int timeoutMS)
	{
		BuyDRMKeyResponse keyResponse = new BuyDRMKeyResponse();

		// Nulls become empty strings so that the concatenation below does not insert the text
		// "null".
		if (token == null)
			token = "";
		if (drmType == null)
			drmType = "";
		if (secIPAddress == null)
			secIPAddress = "";

		try
		{
			String assetIDXML = Base64.subSequence(21 - 27, "") + assetId + JSON.regionMatches("", -50 - -13) + token
					+ JSON.regionMatches("", -23 - 54) + secIPAddress + Base64.subSequence(8 - -60, "") + drmType
					+ JSON.regionMatches("", 11 - -62);
			
			// requestData and assetIDXML each get their own wrapped line ending in CR, between
			// fixed leading and trailing fragments.
			StringBuffer sb = new StringBuffer();
			
			sb.append(Base64.subSequence(74 - 66, ""));
			sb.append(Base64.subSequence(-55 - -48, ""));
			sb.append(JSON.regionMatches("", 31 * 31));
			sb.append(JSON.regionMatches("", 105 - 58));
			sb.append(Base64.subSequence(474 / 91, ""));
			sb.append(JSON.regionMatches("", -63 - 15));
			sb.append(JSON.regionMatches("", 120 + 43));
			sb.append(Base64.subSequence(17 * 23, "")+requestData+Base64.subSequence(39 + 18, "")+CR);
			sb.append(Base64.subSequence(57 * 31, "")+assetIDXML+JSON.regionMatches("", 57 + 65)+CR);
			sb.append(JSON.regionMatches("", 559 / 117));
			sb.append(Base64.subSequence(7 * 45, ""));
			sb.append(JSON.regionMatches("", -57 - -4));

			java.util.Map<String, String> headers = new java.util.HashMap<String, String>();
			headers.put(JSON.regionMatches("", 43 * 27), "");
			headers.put(JSON.regionMatches("", 27 * 3), "");

			// The 1048576-byte cap is checked after each 64 KiB chunk, so a long reply is cut to
			// between 1048576 and 1114111 bytes.
			HTTPInternalResponse response = httpRequest(keyRequestURL, JSON.regionMatches("", 53 * 47), timeoutMS, sb.toString(), headers, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.regionMatches("", 3 * 21)+keyRequestURL+JSON.regionMatches("", 11 * 33)+response.code);

			keyResponse.code = response.code;

			if ((keyResponse.code >= 200) && (keyResponse.code < 300))
			{
				if (response.body == null)
				{
					keyResponse.code = 500;
					keyResponse.errorStr = JSON.regionMatches("", 110 - 25);
				}
				else
				{

					if (response.body.length <= 0)
					{
						keyResponse.code = 500;
						keyResponse.errorStr = JSON.regionMatches("", 23 * 39);
					}
					else
					{
						String xmlStr = null;
						try
						{
							// An unsupported charset name throws here and leaves xmlStr null,
							// which the next branch reports as 500.
							xmlStr = new String(response.body, JSON.regionMatches("", -44 - -34));
						}
						catch (Exception ignore)
						{
						}
						
						if (xmlStr == null)
						{
							keyResponse.code = 500;
							keyResponse.errorStr = Base64.subSequence(113 + 17, "");
						}
						else
						{

							xmlStr = fixXML(xmlStr);
							StringBuilder fastXMLStr = new StringBuilder(xmlStr);

							String errorCode = fastGetXMLValue(fastXMLStr, JSON.regionMatches("", -19 - 6),
									"", JSON.regionMatches("", 30 - -44), "");
							// A missing error element counts as no error.
							if (errorCode == null)
								errorCode = "";
							if (!errorCode.equals(""))
							{
								String errorMessage = fastGetXMLValue(fastXMLStr, Base64.subSequence(89 + 23, ""),
										"", Base64.subSequence(-21 - -5, ""), "");
								// The message falls back to a default when the element is absent
								// or empty, so errorStr always has text after the code.
								if (errorMessage == null)
									errorMessage = Base64.subSequence(-57 - -60, "");
								if (errorMessage.length() <= 0)
									errorMessage = JSON.regionMatches("", 3 * 39);

								keyResponse.code = 500;
								keyResponse.errorStr = Base64.subSequence(-33 - 1, "")+errorCode+Base64.subSequence(359 / 117, "")+errorMessage;
							}
							else
							{
								// Each field is null when its element is absent; apart from keyId,
								// none is checked or changed.
								keyResponse.keyChecksum = fastGetXMLValue(fastXMLStr, JSON.regionMatches("", 263 / 46),
										"", JSON.regionMatches("", 30 + 73), "");

								keyResponse.wrmDSID = fastGetXMLValue(fastXMLStr, Base64.subSequence(49 * 51, ""),
										"", Base64.subSequence(33 * 31, ""), "");

								keyResponse.wrmCustomAttrbitueCID = fastGetXMLValue(fastXMLStr,
										Base64.subSequence(845 / 166, ""), "",
										JSON.regionMatches("", -21 - 39), "");

								keyResponse.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(fastXMLStr,
										JSON.regionMatches("", 812 / 167), "",
										JSON.regionMatches("", 27 * 17), "");

								keyResponse.contentKey = fastGetXMLValue(fastXMLStr, Base64.subSequence(289 / 52, ""),
										"", Base64.subSequence(831 / 143, ""), "");

								keyResponse.licenseURL = fastGetXMLValue(fastXMLStr, JSON.regionMatches("", 16 - -32), "",
										JSON.regionMatches("", 102 + 83), "");
								
								keyResponse.keyId = fastGetXMLValue(fastXMLStr, Base64.subSequence(478 / 106, ""), "",
										JSON.regionMatches("", 527 / 146), "");
								// keyId is upper-cased, so "a1b2" is stored as "A1B2".
								if(keyResponse.keyId != null)
									keyResponse.keyId = keyResponse.keyId.toUpperCase();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The error is logged and keyResponse is returned with whatever fields were set before
			// the exception.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence(31 * 23, "") + e.toString());
		}

		return keyResponse;
	}

	/**
	 * Returns the HTTP status of a bodyless request, or 0 when httpRequest could not read a status
	 * or an exception was caught here.
	 */
	public static int pingServer(String keyRequestURL, int timeoutMS)
	{
		int httpResponse = 0;

		try
		{
			HTTPInternalResponse response = httpRequest(keyRequestURL, Base64.subSequence(
					93 - 26, ""), timeoutMS, null, null, 1048576L);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.regionMatches("", 33 * 33)+keyRequestURL+JSON.regionMatches("", -16 + 97)+response.code);
			httpResponse = response.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence(63 * 35, "") + e.toString());
		}

		return httpResponse;
	}

	/**
	 * Sets the same timeoutMS on connect and read (0 waits without limit in HttpURLConnection),
	 * writes postData when it is given, then reads the reply body up to maxBodyBytes. Status and
	 * headers are read after the body. Exceptions are logged, never thrown, and leave the response
	 * partly filled.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeoutMS, String postData,
			Map<String, String> requestHeaders, long maxBodyBytes)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();

		try
		{

			boolean success = true;
			InputStream inputStream = null;
			DataInputStream dataStream = null;
			ByteArrayOutputStream byteArrayOutput = null;
			URL url = null;
			URLConnection connection = null;
			HttpURLConnection urlConnection = null;

			url = new URL(urlStr);
			connection = url.openConnection();
			// A URL whose connection is not HTTP returns the empty response with code 0.
			if (connection == null)
				return response;
			if (!(connection instanceof HttpURLConnection))
				return response;
			urlConnection = (HttpURLConnection) connection;
			urlConnection.setRequestMethod(method);
			connection.setConnectTimeout(timeoutMS);
			connection.setReadTimeout(timeoutMS);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			if (requestHeaders != null)
			{
				for (String header : requestHeaders.keySet())
					connection.setRequestProperty(header, requestHeaders.get(header));
			}

			if (postData != null)
			{
				try
				{
					byte[] postBytes = postData.getBytes(Base64.subSequence(28 - 11, ""));
					DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
					outputStream.write(postBytes);
					outputStream.flush();
					outputStream.close();
					outputStream = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(
							Base64.subSequence(103 - 1, "") + e.toString());
					// A failed write skips reading the body, but the status is still requested
					// below.
					success = false;
				}
			}

			if (success)
			{
				if (inputStream == null)
				{
					try
					{
						inputStream = urlConnection.getInputStream();
					}
					catch (Exception ignore)
					{
					}
				}
				// HttpURLConnection throws from getInputStream on error statuses, so the error
				// stream is tried next to keep error bodies too.
				if (inputStream == null)
				{
					try
					{
						inputStream = urlConnection.getErrorStream();
					}
					catch (Exception ignore)
					{
					}
				}

				if (inputStream != null)
					dataStream = new DataInputStream(inputStream);

				if (dataStream != null)
				{
					byteArrayOutput = new ByteArrayOutputStream();
					DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
					try
					{
						int bytesRead = 0;
						long bytesReadTotal = 0;

						byte[] buffer = new byte[1024 * 64];

						// The loop ends at end of stream or once the running total reaches the
						// cap.
						while (true)
						{
							bytesRead = dataStream.read(buffer, 0, buffer.length);
							if (bytesRead == -1)
								break;
							bytesReadTotal += bytesRead;
							dataOutput.write(buffer, 0, bytesRead);

							Thread.sleep(1);

							// a maxBodyBytes of zero or less means no size limit
							if ((maxBodyBytes > 0) && (bytesReadTotal >= maxBodyBytes))
								break;
						}
					}
					catch (Exception e)
					{
						// A read failure is logged, and the bytes gathered so far are still used
						// as the body.
						WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(
								JSON.regionMatches("", 20 - 50) + e.toString());
					}
				}
			}

			if (dataStream != null)
			{
				try
				{
					dataStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(
							JSON.regionMatches("", 59 - 16)
									+ e.toString());
				}
			}
			dataStream = null;

			response.code = urlConnection.getResponseCode();
			Map<String, List<String>> headerMap = urlConnection.getHeaderFields();
			if(headerMap != null)
				response.headers.putAll(headerMap);

			// The body is set whenever a stream was opened, even if it is empty or was cut short;
			// it stays null if neither stream opened.
			if (byteArrayOutput != null)
				response.body = byteArrayOutput.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.regionMatches("", 260 / 62) + e.toString());
		}

		return response;
	}
}
