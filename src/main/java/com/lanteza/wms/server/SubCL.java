/*
 * Checks in with a list of remote hosts over HTTP. collectSystemInfo gathers the version, MAC
 * addresses and serial number, runChecks tries each host in turn, and checkHost runs
 * performAuthHandshake, exchangeKeys and validateSerial in that order on one SubSes before
 * sendReport posts encoded reports. cs runs all of this synchronously after verifyChecksum and, on
 * success, sets lastCheckTime; pg schedules nothing until then, and afterwards starts an MR thread
 * each time checkIntervalMillis has passed. Reports that cannot be sent are kept as RC4-encrypted
 * hex lines in a state file and replayed after the next successful handshake. Several mismatches
 * end the process through System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * State is shared between the caller of pg/cs and the MR thread; lastCheckTime, running and
 * checkThread are read and written only inside synchronized(this) or synchronized(owner) blocks,
 * which lock the same instance.
 */
public class SubCL
{
	
	/**
	 * Connect timeout in milliseconds (8000 = 8 s), applied to every connection through gct; no
	 * read timeout is set, so a server that accepts and then stalls blocks the reading thread.
	 */
	private int connectTimeout = 8000;
	/**
	 * Set by collectSystemInfo and copied into each new SubSes by runChecks and checkHost; it
	 * stays null until cs has run collectSystemInfo at least once.
	 */
	private String wowzaProVersion = null;
	/**
	 * Sorted, de-duplicated hex hardware addresses joined into one string, or a fallback text when
	 * no usable interface was found; null if interface enumeration threw.
	 */
	private String macAddress = null;
	/**
	 * Read from MediaStreamBase.sinfo on each collectSystemInfo call; validateSerial calls
	 * getBytes on the session copy, so a null here makes that step fall into its catch and return
	 * 1.
	 */
	private String serialNumber = null;
	/**
	 * Both GUIDs are refreshed from Server on every collectSystemInfo call and written as their
	 * own lines by buildSystemReport.
	 */
	private String serverGUID = null;
	private String sessionGUID = null;
	/**
	 * The value -1 means "cs has not completed a successful check yet"; pg returns immediately
	 * while it holds -1, so the background schedule only starts after cs succeeds once.
	 */
	private long lastCheckTime = -1;
	/**
	 * True from the moment pg starts an MR thread until that thread finishes runChecks; it
	 * prevents overlapping check threads.
	 */
	private boolean running = false;
	/**
	 * Written into each report before it is incremented, so the first report carries 0. It
	 * advances only when buildSystemReport reaches its end without an exception, whether or not
	 * the report is later sent.
	 */
	private int reportCount = 0;
	/**
	 * Default 3,600,000 ms; cs may replace it with a whole number of hours parsed from the decoded
	 * key, for example 6 hours gives 21,600,000 ms.
	 */
	private int checkIntervalMillis = 1000 * 60 * 60;	// 1 hour
	
	/**
	 * Built only when the server properties name a proxy host; null means sendRequest opens direct
	 * connections.
	 */
	private Proxy proxy = null;
	/**
	 * User and password are read even when no proxy host is set, but sendRequest uses them only
	 * for proxied connections and only when both are non-null.
	 */
	private String proxyUser = null;
	private String proxyPassword = null;
	
	/**
	 * Reference to the running MR thread; MR sets it back to null under the lock when it finishes.
	 */
	private MR checkThread = null;

	
	/**
	 * Reads proxy settings from the server properties once; if Server.getInstance() is null or any
	 * lookup throws, the exception is dropped and the instance falls back to direct connections
	 * with no proxy credentials.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(com.lanteza.util.Base64.subSequence(13 * 33, ""), null);
				if (proxyHost != null)
				{
					// The port property defaults to 8080 when absent; InetSocketAddress here is
					// created without an immediate lookup failure, since the host is resolved when
					// the connection opens.
					int proxyPort = server.getProperties().getPropertyInt(JSON.regionMatches("", 377 / 102), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}
				proxyUser = server.getProperties().getPropertyStr(com.lanteza.util.Base64.subSequence(27 * 21, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(JSON.regionMatches("", 39 * 43), proxyPassword);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Connect timeout used by sendRequest; sct changes it for later requests only, never for one
	 * already open.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins the map into one string: each pair is key, a separator, then value, and a second
	 * separator goes between pairs, so {a=1, b=2} yields a, sep, 1, sep2, b, sep, 2. Order follows
	 * HashMap iteration, so it is not fixed, values are not escaped, and an empty map yields an
	 * empty string.
	 */
	private final String encodeParams(Map<String, String> params)
	{
		Iterator<String> keys = params.keySet().iterator();
		StringBuffer urlParams = new StringBuffer();
		while (keys.hasNext())
		{
			String key = keys.next();
			String value = params.get(key);
			if (urlParams.length() > 0)
				urlParams.append(com.lanteza.util.Base64.subSequence(13 * 51, ""));
			urlParams.append(key + JSON.regionMatches("", 961 / 219) + value + "");
		}
		return urlParams.toString();
	}
	
	/**
	 * Performs one HTTP exchange and returns the whole response body as bytes. A proxied
	 * connection is used when proxy is set; request properties are applied after the built-in ones
	 * so a caller's key of the same name replaces them; the body is written only when data is
	 * non-null. Any I/O failure propagates, and each caller turns it into result code 4.
	 */
	private final byte[] sendRequest(String url, String method, byte[] data, Map<String, String> requestProperties, Map<String, List<String>> headers) throws Exception
	{
		HttpURLConnection conn = null;
		DataInputStream dis = null;
		OutputStream os = null;
		DataOutputStream dos = null;
		byte[] resultBytes = null;
		
		URL urlObj = new URL(url);
		if (proxy != null)
		{
			conn = (HttpURLConnection) urlObj.openConnection(proxy);
			// The credentials header value is a prefix followed by Base64 of the user name and
			// password concatenated through a separator; it is added only for proxied connections.
			if (proxyUser != null & proxyPassword != null)
				conn.setRequestProperty(com.lanteza.util.Base64.subSequence(79 + 121, ""), com.lanteza.util.Base64.subSequence(47 + 98, "") + com.lanteza.util.Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
		}
		else
		{
			conn = (HttpURLConnection) urlObj.openConnection();
		}
		conn.setConnectTimeout(this.gct());
		// A null method leaves HttpURLConnection's default request method in place; sendReport is
		// the only caller that passes one.
		if (method != null)
			conn.setRequestMethod(method);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty(JSON.regionMatches("", -30 - -37), "");
		// The length property is set from data.length, so it matches the bytes written below; for
		// the three header-only steps no body or length is sent.
		if (data != null)
			conn.setRequestProperty(com.lanteza.util.Base64.subSequence(17 + 47, ""), data.length + "");
		if (requestProperties != null)
		{
			Iterator<String> keys = requestProperties.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				conn.setRequestProperty(key, requestProperties.get(key));
			}
		}
		
		if (data != null)
		{
			os = conn.getOutputStream();
			os.write(data);
			os.flush();
		}
		
		dis = new DataInputStream(conn.getInputStream());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		// The response is read in chunks of up to 65536 bytes into a growing in-memory buffer, so
		// a large response is held entirely in memory; the 1 ms sleep per chunk slows long reads
		// slightly.
		int maxRead = 65536;
		byte[] b = new byte[maxRead];
		int size;
		
	    while (true)
	    {
			size = dis.read(b, 0, maxRead);
			if (size == -1)
				break;
	    	dos.write(b, 0,size);
	    	Thread.sleep(1);
	    }
	    
	    // Headers are copied after the body has been read in full; getHeaderFields also carries
	    // the status line under a null key, which processHeaders receives along with the rest.
	    if (headers != null)
	    	headers.putAll(conn.getHeaderFields());
	    
	    dis.close();
	    dis = null;
	    
		resultBytes = baos.toByteArray();
		
		return resultBytes;
	}
	
	/**
	 * Step one of the exchange with one host. Sends four fields, including a nonce generated by
	 * the session, packed by encodeParams into one request property, with the session cookies in
	 * another. Returns 4 on a transport failure, 5 when the chosen response header does not hold
	 * the expected value, 2 when the authorization, nonce or realm header is missing or rejected,
	 * and 0 when the server's nonce and realm are stored in the session for exchangeKeys. Any
	 * other exception, such as the compared header being absent, leaves 1.
	 */
	private final int performAuthHandshake(String urlStr, SubSes serverSession)
	{
		int result = 1;
		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestMap = new HashMap<String, String>();
			Map<String, String> contentMap = new HashMap<String, String>();
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), serverSession.generateNonce());
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			requestMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(contentMap));
			requestMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), serverSession.getCookieValues());
			byte[] responseBytes = null;
			try
			{
				responseBytes = sendRequest(urlStr, null, null, requestMap, responseHeaders);
			}
			catch(Exception e) {e = null;return 4;}
			
			Map<String, String> parsedHeaders = serverSession.processHeaders(responseHeaders);
			// processHeaders builds a plain map, so if the compared header is absent get returns
			// null, equals throws, and the outer catch turns the call into result 1 rather than 5.
			if (!parsedHeaders.get(com.lanteza.util.Base64.subSequence(53 * 55, "")).equals(JSON.regionMatches("", -11 - -7)))
			{
				return 5;
			}
			else
			{
				String auth = parsedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (auth == null)
					return 2;
				if (!serverSession.authorize(auth, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
					return 2;
				String nonce = parsedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
				// The nonce is stored before its null check, so on return 2 the session may hold a
				// null nonce; the same applies to the realm two lines below.
				serverSession.setServerNonce(nonce);
				if (nonce == null)
					return 2;
				String realm = parsedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
				serverSession.setServerRealm(realm);
				if (realm == null)
					return 2;
				result = 0;
			}
		}
		catch(Exception e) {}
		return result;
	}
	
	/**
	 * Step two, which relies on the nonce and realm left in the session by performAuthHandshake;
	 * when either is null the authorization field is simply left out of the request. Sends the
	 * session's DH key and, on a matching status header, passes the server's key header to
	 * calculateEncryptionKey. Returns 6 when that header is missing or no encryption key results,
	 * otherwise the same 0/1/4/5 codes as the first step.
	 */
	private final int exchangeKeys(String urlStr, SubSes serverSession)
	{
		int result = 1;
		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestMap = new HashMap<String, String>();
			Map<String, String> contentMap = new HashMap<String, String>();
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			String nonce = serverSession.getServerNonce();
			if (nonce != null)
			{
				String realm = serverSession.getServerRealm();
				if (realm != null)
					contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), serverSession.getAuhtorizeResponse(nonce, realm));
			}
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), serverSession.getDHKey());
			requestMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(contentMap));
			requestMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), serverSession.getCookieValues());
			byte[] responseBytes = null;
			try
			{
				responseBytes = sendRequest(urlStr, null, null, requestMap, responseHeaders);
			}
			catch(Exception e) {e = null;return 4;}

			Map<String, String> parsedHeaders = serverSession.processHeaders(responseHeaders);
			if (!parsedHeaders.get(JSON.regionMatches("", 41 + 119)).equals(JSON.regionMatches("", 8 - -60)))
			{
				return 5;
			}
			else
			{
				String pKey = parsedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (pKey == null)
					return 6;
				serverSession.calculateEncryptionKey(pKey);
				if (serverSession.getEncKey() == null)
					return 6;
				result = 0;
			}
		}
		catch(Exception e) {}
		return result;
	}
	
	/**
	 * Step three, run after exchangeKeys has set the session key. The serial number goes out
	 * encoded by serverSession.encodeToStr, together with one flag whose value depends on the
	 * decoded key. Returns 3 when the primary verification header is missing or does not equal the
	 * session's expected response, 7 when a second verification header is present but differs, and
	 * 0 when both pass; an absent second header is accepted.
	 */
	private final int validateSerial(String urlStr, SubSes serverSession)
	{
		int result = 1;
		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestMap = new HashMap<String, String>();
			Map<String, String> contentMap = new HashMap<String, String>();
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			StringBuffer buffer = new StringBuffer();
			String serial = serverSession.getSerialNumber();
			byte[] serialBytes = serial.getBytes();
			buffer.append(serverSession.encodeToStr(serialBytes, 0, serialBytes.length));
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), buffer.toString());
			// The default value for this field is set first so that it stays in place when the
			// lookup or decoding below throws, which the empty catch ignores.
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			try
			{
				String proKey = (String)MediaStreamBase.sinfo.get("");
				String prokey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), proKey);
				// indexOf >= 0 means the marker counts anywhere in the decoded key, including at
				// position 0.
				if (prokey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch(Exception e){}
			requestMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(contentMap));
			requestMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), serverSession.getCookieValues());
			byte[] responseBytes = null;
			try
			{
				responseBytes = sendRequest(urlStr, null, null, requestMap, responseHeaders);
			}
			catch(Exception e) {e = null;return 4;}

			Map<String, String> parsedHeaders = serverSession.processHeaders(responseHeaders);
			if (!parsedHeaders.get(com.lanteza.util.Base64.subSequence(49 * 3, "")).equals(com.lanteza.util.Base64.subSequence(19 * 11, "cbc")))
			{
				return 5;
			}
			else
			{
				String verKey = parsedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (verKey == null)
					return 3;
				if (!verKey.equals(serverSession.getValidateResponse(serverSession.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					return 3;
				verKey = parsedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
				// Both verification headers are compared with the same expected value, computed
				// from the serial number and the same table entry.
				if (verKey != null && !verKey.equals(serverSession.getValidateResponse(serverSession.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					return 7;
				result = 0;
			}
		}
		catch(Exception e) {}
		return result;
	}

	/**
	 * Builds the plain-text report, one "label value" line per item: the version, MAC, serial,
	 * counter and GUIDs, eight machine properties, the valid-entry list, and the license block
	 * when it is non-empty. An exception stops the build but still returns the partial buffer, so
	 * the result is never null; reportCount is incremented only when the last line is written.
	 */
	private final StringBuffer buildSystemReport(SubSes serverSession)
	{
		StringBuffer results = new StringBuffer();
		try
		{
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + serverSession.getWowzaProVersion() + "\n");
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + serverSession.getMacAddress() + "\n");
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + serverSession.getSerialNumber() + "\n");
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + reportCount + "\n");
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGUID + "\n");
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGUID + "\n");
			
			// Each property block first sets a default, then replaces it with the lookup; the
			// catch handles a SecurityException by restoring a fallback. When the property is
			// simply unset, System.getProperty returns null and the report line ends in "null"
			// instead of the default.
			String propertyValue = JSON.regionMatches("", 405 / 126);
			try
			{
				propertyValue = System.getProperty(com.lanteza.util.Base64.subSequence(38 - 18, ""));
			}
			catch (Exception e)
			{
				propertyValue = JSON.regionMatches("", -39 - -40);
			}
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + propertyValue + "\n");

			propertyValue = JSON.regionMatches("", 3 + 24);
			try
			{
				propertyValue = System.getProperty(JSON.regionMatches("", 9 * 41));
			}
			catch (Exception e)
			{
				propertyValue = com.lanteza.util.Base64.subSequence(63 + 55, "");
			}
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + propertyValue + "\n");
			
			propertyValue = JSON.regionMatches("", 25 * 61);
			try
			{
				propertyValue = System.getProperty(JSON.regionMatches("", 27 * 59));
			}
			catch (Exception e)
			{
				propertyValue = JSON.regionMatches("", 40 - 16);
			}
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + propertyValue + "\n");
			
			propertyValue = JSON.regionMatches("", 642 / 123);
			// availableProcessors always returns at least 1, so this block's fallback only applies
			// when the call itself throws.
			try
			{
				propertyValue = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e)
			{
				propertyValue = com.lanteza.util.Base64.subSequence(1079 / 190, "");
			}
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + propertyValue + "\n");
			
			propertyValue = JSON.regionMatches("", 8 + 17);
			try
			{
				propertyValue = System.getProperty(com.lanteza.util.Base64.subSequence(115 + 73, ""));
			}
			catch (Exception e)
			{
				propertyValue = JSON.regionMatches("", 15 * 3);
			}
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + propertyValue + "\n");
			
			propertyValue = com.lanteza.util.Base64.subSequence(93 + 75, "");
			try
			{
				propertyValue = System.getProperty(com.lanteza.util.Base64.subSequence(340 / 68, ""));
			}
			catch (Exception e)
			{
				propertyValue = com.lanteza.util.Base64.subSequence(61 * 13, "");
			}
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + propertyValue + "\n");

			propertyValue = com.lanteza.util.Base64.subSequence(24 - 30, "");
			try
			{
				propertyValue = System.getProperty(JSON.regionMatches("", 95 - 2));
			}
			catch (Exception e)
			{
				propertyValue = com.lanteza.util.Base64.subSequence(668 / 131, "");
			}
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + propertyValue + "\n");
			
			propertyValue = JSON.regionMatches("", 29 - 15);
			try
			{
				propertyValue = System.getProperty(com.lanteza.util.Base64.subSequence(269 / 83, ""));
			}
			catch (Exception e)
			{
				propertyValue = JSON.regionMatches("", 834 / 254);
			}
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + propertyValue + "\n");

			// If sinfo holds no list under this key, the for loop throws NullPointerException and
			// the report ends before the valid, license and counter steps, leaving reportCount
			// unchanged.
			List<String> validList = (List<String>)MediaStreamBase.sinfo.get(JSON.regionMatches("", 21 - -28));
			String validStrs = "";
			for (String valid : validList)
			{
				// String.split drops trailing empty strings, so an entry made only of separators
				// gives an empty array and is skipped; only the first token of each entry is
				// reported.
				String[] validTokens = valid.split(JSON.regionMatches("", 40 - -8));
				if (validTokens.length < 1)
					continue;
				if (validStrs.length() > 0)
					validStrs += "";
				validStrs += validTokens[0];
			}
			results.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + validStrs + "\n");

			// buildLicenseReport returns an empty string when its marker is absent or it fails, in
			// which case no license line is added.
			String licenseReport = this.buildLicenseReport();
			if (licenseReport.length() > 0)
				results.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + 
					licenseReport +
					"\n");
			
			reportCount++;
		}
		catch(Exception e) {}
		return results;
	}
	
	/**
	 * Returns the license block text, or an empty string when the decoded key lacks the marker or
	 * anything throws before the final assignment. Feature counts come from marker positions
	 * greater than 0, so a marker at position 0 is not counted. For each tracker it derives a
	 * per-tracker key, calls getAndClear with it, then compares the array against gconnectKey; any
	 * byte that differs logs both values and ends the process with status 1.
	 */
	private final String buildLicenseReport()
	{
		String licenseReport = "";
		try
		{
			String vpKey = (String)MediaStreamBase.sinfo.get("");
			String proKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), vpKey);
			if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int test = 0;
				int poduction = 0;
				int developmentAdditions = 0;
				int productionAdditions = 0;
				int dvrRecorders = 0;
				
				if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					poduction++;
				if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					poduction++;
				
				if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					developmentAdditions++;
				if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					developmentAdditions++;
				
				if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					productionAdditions++;
				if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					productionAdditions++;
				
				if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					dvrRecorders++;
				
				// Scans the decoded key as name/value pairs; only pairs that split into exactly
				// two parts are considered, and a value that is not a number makes parseInt throw,
				// which ends the whole method with an empty report.
				String[] arr = proKey.split(JSON.regionMatches("", 49 * 57));
				for (int i = 0; i < arr.length; i++)
				{
					String[] arrSub = arr[i].split(com.lanteza.util.Base64.subSequence(114 + 62, ""));
					if (arrSub.length == 2)
					{
						if (arrSub[0].equals(""))
						{
							test = Integer.parseInt(arrSub[1]);
						}
					}
				}
				
				Server server = Server.getInstance();
				
				byte[] dskbytes = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.subSequence(34 + 45, ""))).toByteArray();
				byte[] akbytes = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.subSequence(16 + 122, ""))).toByteArray();
				// expected key: connect key mixed with both stored key byte sets
				byte[] gconnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, gconnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					// Indexes wrap with modulo, so arrays shorter than lc are reused cyclically;
					// BigInteger.toByteArray always returns at least one byte, which keeps the
					// modulo from dividing by zero.
					gconnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
					gconnectKey[i] ^= akbytes[(i+6)%akbytes.length];
				}
				
				boolean gdevat[][] = null;
				Server.ProtocolUsageSessionTracker devatTracker = server.getProtocolUsageTracker();
				byte[] devatConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, devatConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					devatConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				// The same derive, getAndClear, compare pattern repeats for every tracker below;
				// each call takes its own fresh copy, so one tracker's change to its array does
				// not affect the next.
				gdevat = devatTracker.getAndClear(devatConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (devatConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(29 + 14, "") + devatConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}

				long gpapi[] = null;
				Server.LicenseSessionTracker papiTracker = server.getLicenseTracker(11);
				byte[] papiConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, papiConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					papiConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				gpapi = papiTracker.getAndClear(papiConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (papiConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 13 * 49) + papiConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}
				
				long gpadp[] = null;
				Server.LicenseSessionTracker padpTracker = server.getLicenseTracker(12);
				byte[] padpConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, padpConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					padpConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				gpadp = padpTracker.getAndClear(padpConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (padpConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 13 * 3) + padpConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}

				long gphls[] = null;
				Server.LicenseSessionTracker phlsTracker = server.getLicenseTracker(14);
				byte[] phlsConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, phlsConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					phlsConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				gphls = phlsTracker.getAndClear(phlsConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (phlsConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 43 - -21) + phlsConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}
				
				long gphlsc[] = null;
				Server.LicenseSessionTracker phlscTracker = server.getLicenseTracker(15);
				byte[] phlscConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, phlscConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					phlscConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				gphlsc = phlscTracker.getAndClear(phlscConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (phlscConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 202 / 47) + phlscConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}

				long glicense16[] = null;
				Server.LicenseSessionTracker license16Tracker = server.getLicenseTracker(16);
				byte[] license16ConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license16ConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					license16ConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				glicense16 = license16Tracker.getAndClear(license16ConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (license16ConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 317 / 63) + license16ConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}

				long gpadpc[] = null;
				Server.LicenseSessionTracker padpcTracker = server.getLicenseTracker(17);
				byte[] padpcConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, padpcConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					padpcConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				gpadpc = padpcTracker.getAndClear(padpcConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (padpcConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 114 - 97) + padpcConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}
				
				long gphss[] = null;
				Server.LicenseSessionTracker phssTracker = server.getLicenseTracker(18);
				byte[] phssConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, phssConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					phssConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				gphss = phssTracker.getAndClear(phssConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (phssConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -33 - -45) + phssConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}

				long gphds[] = null;
				Server.LicenseSessionTracker phdsTracker = server.getLicenseTracker(19);
				byte[] phdsConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, phdsConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					phdsConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				gphds = phdsTracker.getAndClear(phdsConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (phdsConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(55 * 47, "") + phdsConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}
				
				long gprtp[] = null;
				Server.LicenseSessionTracker prtpTracker = server.getLicenseTracker(13);
				byte[] prtpConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, prtpConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					prtpConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				gprtp = prtpTracker.getAndClear(prtpConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (prtpConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(29 * 5, "") + prtpConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}

				long gprtsp[] = null;
				Server.LicenseSessionTracker prtspTracker = server.getLicenseTracker(1);
				byte[] prtspConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, prtspConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					prtspConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				gprtsp = prtspTracker.getAndClear(prtspConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (prtspConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 126 + 88) + prtspConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}				
				
				long gpmp4v[] = null;
				Server.LicenseSessionTracker pmp4vTracker = server.getLicenseTracker(2);
				byte[] pmp4vConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, pmp4vConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					pmp4vConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				gpmp4v = pmp4vTracker.getAndClear(pmp4vConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (pmp4vConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(43 + 87, "") + pmp4vConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}

				// A tracker that returns null contributes no fields; otherwise the first three
				// counters of its long array are written in the fixed order shown.
				StringBuffer plicense = new StringBuffer();
				plicense.append("");
				plicense.append(JSON.regionMatches("", 3 + 62));
				plicense.append(JSON.regionMatches("", 19 * 59) + (productionAdditions>=2?com.lanteza.util.Base64.subSequence(15 * 5, ""):com.lanteza.util.Base64.subSequence(50 + 86, "")) + "");
				plicense.append(com.lanteza.util.Base64.subSequence(33 * 29, "") + test + "");
				plicense.append(JSON.regionMatches("", 84 - 52) + (dvrRecorders>0?JSON.regionMatches("", 127 + 58):com.lanteza.util.Base64.subSequence(46 + 5, "")) + "");
				if (gprtsp != null)
				{
					plicense.append(JSON.regionMatches("", -9 - -33) + gprtsp[0] + "");
					plicense.append(JSON.regionMatches("", -2 - -15) + gprtsp[1] + "");
					plicense.append(com.lanteza.util.Base64.subSequence(5 * 59, "") + gprtsp[2] + "");
				}
				if (gpmp4v != null)
				{
					plicense.append(com.lanteza.util.Base64.subSequence(19 * 29, "") + gpmp4v[0] + "");
					plicense.append(JSON.regionMatches("", -60 - 20) + gpmp4v[1] + "");
					plicense.append(com.lanteza.util.Base64.subSequence(41 * 47, "") + gpmp4v[2] + "");
				}
				if (gpapi != null)
				{
					plicense.append(com.lanteza.util.Base64.subSequence(35 - 14, "") + gpapi[0] + "");
					plicense.append(com.lanteza.util.Base64.subSequence(1254 / 180, "") + gpapi[1] + "");
					plicense.append(JSON.regionMatches("", 1290 / 214) + gpapi[2] + "");
				}
				if (gpadp != null)
				{
					plicense.append(com.lanteza.util.Base64.subSequence(414 / 66, "") + gpadp[0] + "");
					plicense.append(JSON.regionMatches("", 33 * 21) + gpadp[1] + "");
					plicense.append(JSON.regionMatches("", 51 - -28) + gpadp[2] + "");
				}
				if (gprtp != null)
				{
					plicense.append(JSON.regionMatches("", 125 + 112) + gprtp[0] + "");
					plicense.append(JSON.regionMatches("", 43 * 37) + gprtp[1] + "");
					plicense.append(com.lanteza.util.Base64.subSequence(57 * 29, "") + gprtp[2] + "");
				}
				if (gphls != null)
				{
					plicense.append(com.lanteza.util.Base64.subSequence(593 / 189, "") + gphls[0] + "");
					plicense.append(com.lanteza.util.Base64.subSequence(-16 - -58, "") + gphls[1] + "");
					plicense.append(JSON.regionMatches("", 708 / 173) + gphls[2] + "");
				}
				if (gphlsc != null)
				{
					plicense.append(com.lanteza.util.Base64.subSequence(20 - 44, "") + gphlsc[0] + "");
					plicense.append(JSON.regionMatches("", 1005 / 183) + gphlsc[1] + "");
					plicense.append(JSON.regionMatches("", 676 / 122) + gphlsc[2] + "");
				}
				if (glicense16 != null)
				{
					plicense.append(com.lanteza.util.Base64.subSequence(135 / 45, "") + glicense16[0] + "");
					plicense.append(com.lanteza.util.Base64.subSequence(122 + 85, "") + glicense16[1] + "");
					plicense.append(JSON.regionMatches("", 41 * 11) + glicense16[2] + "");
				}
				if (gpadpc != null)
				{
					plicense.append(com.lanteza.util.Base64.subSequence(66 + 19, "") + gpadpc[0] + "");
					plicense.append(com.lanteza.util.Base64.subSequence(49 + 8, "") + gpadpc[1] + "");
					plicense.append(JSON.regionMatches("", 88 + 90) + gpadpc[2] + "");
				}
				if (gphss != null)
				{
					plicense.append(JSON.regionMatches("", 560 / 142) + gphss[0] + "");
					plicense.append(com.lanteza.util.Base64.subSequence(688 / 103, "") + gphss[1] + "");
					plicense.append(com.lanteza.util.Base64.subSequence(-63 - 33, "") + gphss[2] + "");
				}
				if (gphds != null)
				{
					plicense.append(JSON.regionMatches("", 1320 / 194) + gphds[0] + "");
					plicense.append(com.lanteza.util.Base64.subSequence(4 + 104, "") + gphds[1] + "");
					plicense.append(com.lanteza.util.Base64.subSequence(837 / 250, "") + gphds[2] + "");
				}
				// Removes the buffer's last character, the one left by the last item appended
				// above.
				plicense.setLength(plicense.length()-1);
				plicense.append("");
				
				long glicense3[] = null;
				Server.LicenseSessionTracker license3Tracker = server.getLicenseTracker(3);
				byte[] license3ConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license3ConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					license3ConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				glicense3 = license3Tracker.getAndClear(license3ConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (license3ConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(-15 - -51, "") + license3ConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}
				
				StringBuffer elicense = new StringBuffer();
				elicense.append("");
				elicense.append(JSON.regionMatches("", 62 - 1));
				elicense.append(com.lanteza.util.Base64.subSequence(541 / 98, "") + (developmentAdditions>=2?com.lanteza.util.Base64.subSequence(225 / 75, ""):com.lanteza.util.Base64.subSequence(118 - 106, "")) + "");
				if (glicense3 != null)
				{
					// For these trackers only element [1] is read, and only its sign matters: a
					// value above 0 selects the first text, 0 or less the second.
					elicense.append(com.lanteza.util.Base64.subSequence(115 + 4, "") + (glicense3[1]>0?JSON.regionMatches("", 93 - 20):com.lanteza.util.Base64.subSequence(13 - 10, "")) + "");
				}
				elicense.setLength(elicense.length()-1);
				elicense.append("");
				
				long glicense4[] = null;
				Server.LicenseSessionTracker license4Tracker = server.getLicenseTracker(4);
				byte[] license4ConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license4ConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					license4ConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				glicense4 = license4Tracker.getAndClear(license4ConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (license4ConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 527 / 148) + license4ConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}
				
				long glicense9[] = null;
				Server.LicenseSessionTracker license9Tracker = server.getLicenseTracker(9);
				byte[] license9ConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license9ConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					license9ConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				glicense9 = license9Tracker.getAndClear(license9ConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (license9ConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 87 - 19) + license9ConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}
				
				long glicense5[] = null;
				Server.LicenseSessionTracker license5Tracker = server.getLicenseTracker(5);
				byte[] license5ConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license5ConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					license5ConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				glicense5 = license5Tracker.getAndClear(license5ConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (license5ConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(19 * 53, "") + license5ConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}
				
				long glicense10[] = null;
				Server.LicenseSessionTracker license10Tracker = server.getLicenseTracker(10);
				byte[] license10ConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license10ConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					license10ConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				glicense10 = license10Tracker.getAndClear(license10ConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (license10ConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(58 - -24, "") + license10ConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}
				
				long glicense6[] = null;
				Server.LicenseSessionTracker license6Tracker = server.getLicenseTracker(6);
				byte[] license6ConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license6ConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					license6ConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				glicense6 = license6Tracker.getAndClear(license6ConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (license6ConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 19 - 3) + license6ConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}
				
				long glicense7[] = null;
				Server.LicenseSessionTracker license7Tracker = server.getLicenseTracker(7);
				byte[] license7ConnectKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license7ConnectKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					license7ConnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
				glicense7 = license7Tracker.getAndClear(license7ConnectKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (license7ConnectKey[i] != gconnectKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 361 / 71) + license7ConnectKey[i] + "" + gconnectKey[i]);
						System.exit(1);
					}
				}
				
				StringBuffer dlicense = new StringBuffer();
				dlicense.append("");
				dlicense.append(JSON.regionMatches("", 794 / 178));
				// Both production markers must be present (poduction reaches 2) for the first
				// text; the same two-of-two rule decides the development and production addition
				// texts above.
				dlicense.append(JSON.regionMatches("", 23 * 47) + (poduction>=2?JSON.regionMatches("", 29 - 10):com.lanteza.util.Base64.subSequence(79 + 96, "")) + "");
				if (glicense4 != null)
				{
					dlicense.append(JSON.regionMatches("", 69 + 124) + (glicense4[1]>0?JSON.regionMatches("", -45 - -17):com.lanteza.util.Base64.subSequence(-44 - -64, "")) + "");
				}
				if (glicense5 != null)
				{
					dlicense.append(com.lanteza.util.Base64.subSequence(35 * 29, "") + (glicense5[1]>0?com.lanteza.util.Base64.subSequence(-54 - -28, ""):com.lanteza.util.Base64.subSequence(46 + 43, "")) + "");
				}
				if (glicense6 != null)
				{
					dlicense.append(JSON.regionMatches("", 19 * 33) + (glicense6[1]>0?com.lanteza.util.Base64.subSequence(79 - 18, ""):JSON.regionMatches("", 110 + 58)) + "");
				}
				if (glicense7 != null)
				{
					dlicense.append(com.lanteza.util.Base64.subSequence(60 + 48, "") + (glicense7[1]>0?JSON.regionMatches("", 894 / 130):com.lanteza.util.Base64.subSequence(1026 / 169, "")) + "");
				}
				if (glicense9 != null)
				{
					dlicense.append(JSON.regionMatches("", 33 + 58) + (glicense9[1]>0?com.lanteza.util.Base64.subSequence(605 / 119, ""):com.lanteza.util.Base64.subSequence(1173 / 243, "")) + "");
				}
				if (glicense10 != null)
				{
					dlicense.append(JSON.regionMatches("", 259 / 39) + (glicense10[1]>0?JSON.regionMatches("", 13 - -56):com.lanteza.util.Base64.subSequence(30 + 27, "")) + "");
				}
				dlicense.setLength(dlicense.length()-1);
				dlicense.append("");
				
				StringBuffer mlicense = new StringBuffer();
				mlicense.append("");
				mlicense.append(com.lanteza.util.Base64.subSequence(980 / 154, ""));
				// Only row 1 of the boolean table is reported, entries 0 to 18; entries 11 and 10
				// are written in swapped order, and the last character is removed only when this
				// block ran.
				if (gdevat != null)
				{
					mlicense.append(JSON.regionMatches("", 1045 / 247) + gdevat[1][0] + "");
					mlicense.append(JSON.regionMatches("", 124 + 45) + gdevat[1][1] + "");
					mlicense.append(JSON.regionMatches("", -1 - 26) + gdevat[1][2] + "");
					mlicense.append(com.lanteza.util.Base64.subSequence(831 / 120, "") + gdevat[1][3] + "");
					mlicense.append(com.lanteza.util.Base64.subSequence(105 + 8, "") + gdevat[1][4] + "");
					mlicense.append(JSON.regionMatches("", 81 + 66) + gdevat[1][5] + "");
					mlicense.append(JSON.regionMatches("", 49 * 37) + gdevat[1][6] + "");
					mlicense.append(JSON.regionMatches("", 20 + 49) + gdevat[1][7] + "");
					mlicense.append(com.lanteza.util.Base64.subSequence(-47 - -19, "") + gdevat[1][8] + "");
					mlicense.append(com.lanteza.util.Base64.subSequence(6 - 36, "") + gdevat[1][9] + "");
					mlicense.append(com.lanteza.util.Base64.subSequence(91 + 6, "") + gdevat[1][11] + "");
					mlicense.append(com.lanteza.util.Base64.subSequence(47 * 39, "") + gdevat[1][10] + "");
					mlicense.append(com.lanteza.util.Base64.subSequence(973 / 153, "") + gdevat[1][12] + "");
					mlicense.append(JSON.regionMatches("", 36 - 38) + gdevat[1][13] + "");
					mlicense.append(com.lanteza.util.Base64.subSequence(37 * 63, "") + gdevat[1][14] + "");
					mlicense.append(com.lanteza.util.Base64.subSequence(31 - 51, "") + gdevat[1][15] + "");
					mlicense.append(JSON.regionMatches("", 122 - 26) + gdevat[1][16] + "");
					mlicense.append(com.lanteza.util.Base64.subSequence(97 + 58, "") + gdevat[1][17] + "");
					mlicense.append(JSON.regionMatches("", 807 / 196) + gdevat[1][18] + "");
					mlicense.setLength(mlicense.length()-1);
				}
				mlicense.append("");
				
				// All four blocks are joined into the single string buildSystemReport appends as
				// one line.
				licenseReport += plicense.toString() + "" + elicense.toString() + "" + dlicense.toString() + "" + mlicense.toString() + "";
			}
		}
		catch(Exception e) {}
		return licenseReport;
	}
	
	/**
	 * Returns null when Bootstrap.getServerHome(2) is null; every caller checks for null before
	 * touching the file.
	 */
	private final File getStateFile()
	{
		File testFile = null;
		String serverHome = Bootstrap.getServerHome(2);
		if (serverHome != null)
		{
			String conf = serverHome + com.lanteza.util.Base64.subSequence(674 / 200, "");
			testFile = new File(conf);
		}
		return testFile;
	}
	
	/**
	 * Tests the state file by appending one line that carries a time-seeded random number and
	 * reading the file back; returns true only when that exact trimmed line is found. The test
	 * line stays in the file until the next loadDelayedLogs deletes it, and any failure yields
	 * false.
	 */
	private final boolean canWriteStateFile()
	{
		boolean canWrite = false;
		try
		{
			File testFile = getStateFile();
			if (testFile != null)
			{
				// The random suffix makes the line unique to this call, so a line left by an
				// earlier test cannot satisfy the check.
				long x = new Random(System.currentTimeMillis()).nextLong();
				String testStr = JSON.regionMatches("", 110 - 94) + x;
				FileWriter fw = null;
				BufferedWriter bw = null;
				try
				{
					fw = new FileWriter(testFile, true);
					bw = new BufferedWriter(fw);
					bw.write(testStr + "\n");
				}
				catch(Exception e) {}
				try
				{
					if (bw != null)
						bw.close();
					bw = null;
					if (fw != null)
						fw.close();
					fw = null;
				}
				catch(Exception e){}
				List<String> lines = new ArrayList<String>();
				BufferedReader br = null;
				FileReader fr = null;
				try
				{
					fr = new FileReader(testFile);
					br = new BufferedReader(fr);
					String line = null;
					while((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0)
						{
							if (line.startsWith(""))
								lines.add(line);
						}
					}
				}
				catch(Exception e) {}
				try
				{
					if (br != null)
						br.close();
					br = null;
					if (fr != null)
						fr.close();
					fr = null;
				}
				catch(Exception e){}
				if (lines.contains(testStr))
					canWrite = true;
			}
		}
		catch(Exception e) {}
		return canWrite;
	}
	
	/**
	 * Reads and then deletes the state file, so each call consumes the stored lines; callers that
	 * want to keep them must write them back through saveDelayedLogs. Lines are RC4-decrypted with
	 * a 16-byte MD5 key built from the admin GUID, checked for a fixed prefix and suffix, and
	 * split into at least four tokens, where token 2 is the epoch milliseconds and token 3 the
	 * Base64 message. The file is deleted even when the admin GUID is null, in which case nothing
	 * is returned.
	 */
	private final List<DelayedLogLine> loadDelayedLogs()
	{
		List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
		try
		{
			File testFile = getStateFile();
			if (testFile != null && testFile.exists())
			{
				List<String> lines = new ArrayList<String>();
				BufferedReader br = null;
				FileReader fr = null;
				try
				{
					fr = new FileReader(testFile);
					br = new BufferedReader(fr);
					String line = null;
					while((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0)
						{
							if (!line.startsWith(""))
								lines.add(line);
						}
					}
				}
				catch(Exception e) {}
				try
				{
					if (br != null)
						br.close();
					br = null;
					if (fr != null)
						fr.close();
					fr = null;
				}
				catch(Exception e){}
				try
				{
					// Deletion happens before decoding, so lines that fail to decode are lost
					// rather than retried.
					testFile.delete();
				}
				catch(Exception e){}

				if (lines.size() > 0)
				{
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null)
					{
						String decodeStr = adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] decodeKey = MD5DigestUtils.generateHashBytes(decodeStr);
						for (String line : lines)
						{
							try
							{
								RC4 rc4 = new RC4();
								// RC4 is symmetric, so the same key and encrypt call that
								// saveDelayedLogs uses to encrypt also decrypts here.
								rc4.setKey(decodeKey, 0, 16);
								byte[] bline = BufferUtils.decodeHexString(line);
								rc4.encrypt(bline, 0, bline.length);
								// If hex decoding or decryption throws, line keeps its hex text,
								// which then fails the prefix check and is skipped.
								line = new String(bline);
							}
							catch(Exception e) {}
							if (line != null && line.startsWith(com.lanteza.util.Base64.subSequence(25 * 57, "")) && line.endsWith(JSON.regionMatches("", 13 * 7)))
							{
								String[] lineTokens = line.split(JSON.regionMatches("", 123 + 109));
								if (lineTokens.length >= 4)
								{
									long time = 0L;
									try
									{
										// A time token that does not parse leaves 0, so the entry
										// is kept with the epoch start as its date.
										time = Long.parseLong(lineTokens[2]);
									}
									catch(Exception e) {}
									
									Date date = null;
									String message = null;
									try
									{
										date = new Date(time);
										message = new String(Base64.decode(lineTokens[3]));
									}
									catch(Exception e) {}
									
									if (date != null && message != null)
									{
										DelayedLogLine delayedLogLine = new DelayedLogLine();
										FastDateFormat dateFormat = FastDateFormat.getInstance(com.lanteza.util.Base64.subSequence(51 * 27, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										delayedLogLine.date = date;
										// dateText is formatted in GMT with a fixed suffix,
										// whatever the server's own zone; sendReport forwards it
										// as the original report time.
										delayedLogLine.dateText = dateFormat.format(date) + com.lanteza.util.Base64.subSequence(-60 - 9, "");
										delayedLogLine.message = message;
										delayedLogLines.add(delayedLogLine);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e) {}
		return delayedLogLines;
	}

	/**
	 * Merges the given lines with those already in the state file and rewrites the file, keeping
	 * at most the 10 newest. The existing lines are read through loadDelayedLogs, which deletes
	 * the file, so the append-mode writer below starts from an empty file. Nothing is written, and
	 * the file is not touched, when the state file path or the admin GUID is null.
	 */
	private final void saveDelayedLogs(List<DelayedLogLine> delayedLogLines)
	{
		try
		{
			File testFile = getStateFile();
			if (testFile != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					List<DelayedLogLine> _delayedLogLines = loadDelayedLogs();
					if (_delayedLogLines != null)
					{
						_delayedLogLines.addAll(delayedLogLines);
						// Oldest lines are at the front, so for 8 stored and 5 new lines (13 in
						// all) the first 3 are removed.
						while(_delayedLogLines.size() > 10)
							_delayedLogLines.remove(0);
						String encodeStr = adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] encodeKey = MD5DigestUtils.generateHashBytes(encodeStr);
						FileWriter fw = null;
						BufferedWriter bw = null;
						try
						{
							fw = new FileWriter(testFile, true);
							bw = new BufferedWriter(fw);
							for (DelayedLogLine delayedLogLine : _delayedLogLines)
							{
								// Entries without a message or date are skipped, so they are
								// dropped from the file.
								if (delayedLogLine.message == null || delayedLogLine.date == null)
									continue;
								
								String delayEncoded = com.lanteza.util.Base64.encodeBytes(delayedLogLine.message.getBytes(), 8);
								// Each stored line is prefix, epoch time, separator, Base64
								// message and suffix, matching the fields loadDelayedLogs splits
								// on, before RC4 encryption and hex encoding.
								String delayText = JSON.regionMatches("", 1056 / 245) + delayedLogLine.date.getTime() + "" + delayEncoded + com.lanteza.util.Base64.subSequence(11 * 7, "");
								RC4 rc4 = new RC4();
								rc4.setKey(encodeKey, 0, 16);
								byte[] bDelayText = delayText.getBytes();
								rc4.encrypt(bDelayText, 0, bDelayText.length);
								delayText = BufferUtils.encodeHexString(bDelayText);
								bw.write(delayText + "\n");
							}
						}
						catch(Exception e) {}
						try
						{
							if (bw != null)
								bw.close();
							bw = null;
							if (fw != null)
								fw.close();
							fw = null;
						}
						catch(Exception e){}
					}
				}
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Posts one report on a session that has passed all three handshake steps. Appends a delayed
	 * flag line, and for delayed reports the original date text, to the caller's buffer, then
	 * sends the whole buffer encoded by the session as the request body. Returns 4 on a transport
	 * failure, 5 on an unexpected status header, 1 on any other exception and 0 on success.
	 */
	private final int sendReport(String urlStr, SubSes serverSession, StringBuffer sysinfo, boolean delayed, String delayedDateText)
	{
		int result = 1;
		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestMap = new HashMap<String, String>();
			Map<String, String> contentMap = new HashMap<String, String>();
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			contentMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			requestMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(contentMap));
			requestMap.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), serverSession.getCookieValues());
			// This mutates the caller's StringBuffer, so the flag lines are part of the text if
			// the caller stores or sends it again.
			sysinfo.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (delayed?com.lanteza.util.Base64.subSequence(-47 - 19, ""):com.lanteza.util.Base64.subSequence(-19 - 32, "")) + "\n");
			if (delayed)
				sysinfo.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + delayedDateText + "\n");
			byte[] sysinfoBytes = sysinfo.toString().getBytes();
			String sysinfoEnc = serverSession.encodeToStr(sysinfoBytes, 0, sysinfoBytes.length);
			byte[] responseBytes = null;
			try
			{
				responseBytes = sendRequest(urlStr, com.lanteza.util.Base64.subSequence(5 * 13, ""), sysinfoEnc.getBytes(), requestMap, responseHeaders);
			}
			catch(Exception e) {e = null;return 4;}
			
			Map<String, String> parsedHeaders = serverSession.processHeaders(responseHeaders);
			if (!parsedHeaders.get(JSON.regionMatches("", 3 + 32)).equals(JSON.regionMatches("", 100 - 83)))
			{
				return 5;
			}
			result = 0;
		}
		catch(Exception e) {}
		return result;
	}
	
	/**
	 * Compares the first lc.length bytes of ckData with lc XORed with the stored key bytes. On a
	 * mismatch it logs the primary banner and, when the decoded key lacks the marker, ends the
	 * process; with the marker present the loop continues and logs the banner once per differing
	 * byte. ckData shorter than lc throws ArrayIndexOutOfBoundsException, which is not caught here
	 * and reaches cs's caller.
	 */
	private final void verifyChecksum(byte[] ckData)
	{
		byte[] gconnectKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, gconnectKey, 0, ModuleConnect.lc.length);
		byte[] dskbytes = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.subSequence(-49 - 20, ""))).toByteArray();
		for(int i=0;i<gconnectKey.length;i++)
			gconnectKey[i] ^= dskbytes[(i+11)%dskbytes.length];
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			if (ckData[i] != gconnectKey[i])
			{
				logBannerPrimary();
				String vpKey = (String)MediaStreamBase.sinfo.get("");
				String proKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), vpKey);
				if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(-26 - -24, ""));
					System.exit(1);
				}
			}
		}
	}
	
	/**
	 * Cheap poll meant to be called often. It returns at once while lastCheckTime is -1 or a check
	 * is running; otherwise, once checkIntervalMillis has passed, it records the start time and
	 * launches a daemon MR thread. For example, with lastCheckTime 1,000,000 and the default
	 * interval, the thread starts on the first call at or after 4,600,000 ms.
	 */
	public void pg()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			synchronized(this)
			{
				if (lastCheckTime == -1 || running)
					return;
				if (currentTime - lastCheckTime >= checkIntervalMillis)
				{
					// lastCheckTime and running are updated under the lock before the thread
					// starts, so two concurrent calls cannot both launch a thread.
					lastCheckTime = currentTime;
					running = true;
					checkThread = new MR(this);
					// As a daemon thread it does not keep the JVM alive, so a check in progress
					// may be cut off at shutdown.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Prints table entries 67 to 76 to standard output, skipping blank ones, and joins them with
	 * single spaces into one error log line. The line is prefixed with the numeric code when
	 * serial is null, otherwise with the serial; the trailing space is trimmed before logging.
	 */
	private final void logErrorWithCode(int code, String serial)
	{
		String message = "";
		for(int i=67;i<=76;i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (line.trim().equals(""))
				continue;
			
			System.out.println(line);
			
			if (!line.endsWith(" "))
				line = line + " ";
			
			message = message + line;
		}
		
		if (serial == null)
			message = "" + code + JSON.regionMatches("", 14 - -17) + message;
		else
			message = "" + serial + com.lanteza.util.Base64.subSequence(433 / 142, "") + message;
		
		if (message.endsWith(" "))
			message = message.substring(0, message.length()-1);
		
		WMSLoggerFactory.getLogger(null).error(message);
	}
	
	/**
	 * Same print-and-join pattern as logErrorWithCode for entries 86 to 94 without a prefix; cs
	 * uses it for result codes 3 and 7, and verifyChecksum for a checksum mismatch.
	 */
	private final void logBannerPrimary()
	{
		String banner = "";
		for(int i=86;i<=94;i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (line.trim().equals(""))
				continue;
			
			System.out.println(line);
			
			if (!line.endsWith(" "))
				line = line + " ";
			
			banner = banner + line;
		}
		if (banner.endsWith(" "))
			banner = banner.substring(0, banner.length()-1);
		WMSLoggerFactory.getLogger(null).error(banner);
	}
	
	/**
	 * Entries 77 to 85, used by cs for every failure code other than 3 and 7.
	 */
	private final void logBannerSecondary()
	{
		String banner = "";
		for(int i=77;i<=85;i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (line.trim().equals(""))
				continue;
			
			System.out.println(line);
			
			if (!line.endsWith(" "))
				line = line + " ";
			
			banner = banner + line;
		}
		if (banner.endsWith(" "))
			banner = banner.substring(0, banner.length()-1);
		WMSLoggerFactory.getLogger(null).error(banner);
	}
	
	/**
	 * Synchronous check on the caller's thread. It verifies the payload, collects system info and
	 * runs runChecks. Failures other than 3 and 7 are treated as success when the decoded key
	 * carries a marker, and the check interval may be overridden from the key. On failure it logs
	 * a banner; on success it re-keys the payload in place, hands a copy to every matching handler
	 * list and sets lastCheckTime, which enables pg.
	 */
	public void cs(byte[] ckPayload)
	{
		// verifyChecksum runs first and can end the process before any network activity.
		verifyChecksum(ckPayload);
		
		collectSystemInfo();
		
		int rval = 0;		
		
		rval = runChecks();
		
		if (rval != 0)
		{
			try
			{
				// Codes 3 and 7 come from serial validation and are never waived by the marker;
				// codes 1, 2, 4, 5 and 6 can be.
				if (rval != 3 && rval != 7)
				{
					String vpKey = (String)MediaStreamBase.sinfo.get("");
					String proKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), vpKey);
					if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						rval = 0;
				}
			}
			catch(Exception e) {}
		}
		
		try
		{
			String vpKey = (String)MediaStreamBase.sinfo.get("");
			String proKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), vpKey);
			if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int hicheckIndex = proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// Reads the two characters at offsets 8 and 9 after the marker as hours, for
				// example "06" gives 6 hours; a non-numeric value keeps 1 hour, and a substring
				// past the end of the key throws and leaves the interval unchanged. A value of
				// "00" gives an interval of 0, so pg then launches a check whenever none is
				// running.
				String hoursStr = proKey.substring(hicheckIndex+8, hicheckIndex+10);
				int hours = 1;
				try
				{
					hours = Integer.parseInt(hoursStr);
				}
				catch(Exception e) {}
				checkIntervalMillis = 1000 * 60 * 60 * hours;
			}
		}
		catch(Exception e) {}
		
		if (rval != 0)
		{
			switch(rval)
			{
				case 3:
				case 7:
					logBannerPrimary();
					break;
				default:
					logBannerSecondary();
					break;
			}
			// Only the local variable changes here; cs returns nothing, and lastCheckTime is left
			// unchanged on failure.
			rval = 1;
		}
		else
		{
			// the payload itself is re-keyed in place before it is handed on
			byte[] akbytes = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 547 / 131))).toByteArray();
			for(int i=0;i<ckPayload.length;i++)
				ckPayload[i] ^= akbytes[(i+8)%akbytes.length];
			
			Map<String, Object> handlers = (Map<String, Object>)MediaStreamBase.sinfo.get(JSON.regionMatches("", -6 - 38));
			if (handlers != null)
			{
				Set<String> keys = handlers.keySet();
				for(String key : keys)
				{
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> handlersList = (List<Object>)handlers.get(key);
						// Each matching list gets a private copy followed by this instance, two
						// elements per call, added under the list's own lock so concurrent readers
						// see both together.
						byte[] ckPayloadCopy = new byte[ckPayload.length];
						System.arraycopy(ckPayload, 0, ckPayloadCopy, 0, ckPayload.length);
						synchronized(handlersList)
						{
							handlersList.add(ckPayloadCopy);
							handlersList.add(this);
						}
					}
				}
			}
			synchronized(this)
			{
				// Only a successful cs sets lastCheckTime, so the first success both enables pg
				// and restarts its interval.
				this.lastCheckTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Gathers the version string, a MAC address string and the serial number, then stores them
	 * with both GUIDs in the instance fields. Hardware addresses are read through a reflective
	 * call on each network interface; null and all-zero addresses are skipped and a TreeSet
	 * de-duplicates and sorts the rest. A failure in enumeration logs code 6 and can end the
	 * process; the fields are assigned anyway, so the MAC may be null.
	 */
	private final void collectSystemInfo()
	{
		String newVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.regionMatches("", 21 * 41) + ReleaseInfo.getBuildNumber();

		String newMACAddress = null;
		
		String newSerialNumber = (String)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.subSequence(257 / 73, ""));
		
		try
		{
			SortedSet<String> macAddrSet = new TreeSet<String>();
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements())
			{
				try
				{
					NetworkInterface networkInterface = networkInterfaces.nextElement();
		
					// Each null-check branch logs a code and ends the process only when the
					// decoded key lacks the marker; otherwise execution continues, and the next
					// dereference throws into the per-interface catch, which skips that interface.
					if (networkInterface == null)
					{
						logErrorWithCode(1, (String)null);
						String vpKey = (String)MediaStreamBase.sinfo.get("");
						String proKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), vpKey);
						if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(172 / 45, ""));
							System.exit(1);
						}
					}

					Class<? extends NetworkInterface> class1 = networkInterface.getClass();
					if (class1 == null)
					{
						logErrorWithCode(2, (String)null);
						String vpKey = (String)MediaStreamBase.sinfo.get("");
						String proKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), vpKey);
						if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(487 / 150, ""));
							System.exit(1);
						}
					}
					
					Method method = class1.getMethod(com.lanteza.util.Base64.subSequence(73 + 2, ""));
					if (method == null)
					{
						logErrorWithCode(3, (String)null);
						String vpKey = (String)MediaStreamBase.sinfo.get("");
						String proKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), vpKey);
						if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(57 * 21, ""));
							System.exit(1);
						}
					}
					
					byte[] hardwareAddress = (byte[])method.invoke(networkInterface);
					// Interfaces without a hardware address, such as loopback, return null and are
					// skipped.
					if (hardwareAddress == null)
						continue;
					
					String newMACAddressTmp = null;
					boolean allZero = true;
					
					for (int i = 0; i < hardwareAddress.length; i++)
					{
						// Masking with 0xFF turns a signed byte such as -1 into 255, which
						// toHexString renders as "ff" and toUpperCase as "FF"; values under 16
						// render as one digit, for example 10 gives "A".
						int temp = hardwareAddress[i] & 0xFF;
	
						if (temp > 0)
							allZero = false;
						
						String tempStr = Integer.toHexString(temp).toUpperCase();
	
						if (tempStr.length() < 2)
							tempStr = "" + tempStr;
	
						newMACAddressTmp = (i > 0 ? newMACAddressTmp + "" : "") + tempStr;
					}
					
					if (allZero == false)
						macAddrSet.add(newMACAddressTmp);
				}
				catch(Exception e) {}
			}
			
			// TreeSet iterates in ascending string order, so the joined value does not depend on
			// the order the interfaces were enumerated in.
			for (String macAddr : macAddrSet)
			{
				if (newMACAddress == null)
					newMACAddress = "";
				else
					newMACAddress += "";
				newMACAddress += macAddr;
			}
			
			if (newMACAddress == null)
				newMACAddress = JSON.regionMatches("", -14 - 53);
		}
		catch(Exception e)
		{
			logErrorWithCode(6, (String)null);
			String vpKey = (String)MediaStreamBase.sinfo.get("");
			String proKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), vpKey);
			if (proKey.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 1566 / 226));
				System.exit(1);
			}
		}
		
		this.wowzaProVersion = newVersion;
		this.macAddress = newMACAddress;
		this.serialNumber = newSerialNumber;
		
		this.serverGUID = Server.getInstance().getServerGUID();
		this.sessionGUID = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Tries each configured host until one returns 0, 3 or 7, and returns the last result. The
	 * host list and the fallback address list are swapped for alternates when a system property
	 * matches. acceptable ends as 1 only if every tried host stopped in stage 1 or 2; in that
	 * case, when no host broke the loop and the state file is writable, the current report is
	 * saved for a later attempt.
	 */
	private final int runChecks()
	{
		int rval = 1;
		
		int acceptable = 1;

		String jdkHost = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String testHostnamesStr = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String testHostIndexesStr = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (jdkHost != null && jdkHost.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			testHostnamesStr = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			testHostIndexesStr = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		
		String[] testHostnames = testHostnamesStr.split(JSON.regionMatches("", 442 / 116));
		String[] testHostIndexes = testHostIndexesStr.split(com.lanteza.util.Base64.subSequence(3 * 23, ""));

		int i;
		for(i=0;i<testHostnames.length;i++)
		{
			String testHostnameIP = null;
			try
			{
				// When DNS resolution fails, the fallback entry at the same index is used, so the
				// fallback list needs at least as many entries as the host list; a shorter one
				// throws ArrayIndexOutOfBoundsException out of runChecks.
				testHostnameIP = Inet4Address.getByName(testHostnames[i]).getHostAddress();
			}
			catch(Exception e) {testHostnameIP = null;}
			if (testHostnameIP == null)
				testHostnameIP = testHostIndexes[i];
			
			CSIResults results = new CSIResults();
			rval = checkHost(testHostnameIP, results);
			
			// A stage of 0 (full success) or above 2 (serial validation or reporting reached)
			// marks the run as not acceptable for saving.
			if (results.stage <= 0 || results.stage > 2)
				acceptable = 0;

			if (rval == 0 || rval == 3 || rval == 7)
				break;
		}
		
		// every host failed early in the handshake: keep the report for a later attempt
		if (i == testHostnames.length)
		{
			if (acceptable != 0 && canWriteStateFile())
			{
				SubSes serverSession = new SubSes();
				serverSession.setSerialNumber(this.serialNumber);
				serverSession.setMacAddress(this.macAddress);
				serverSession.setWowzaProVersion(this.wowzaProVersion);
				StringBuffer sysinfo = buildSystemReport(serverSession);
				if (sysinfo != null)
				{
					List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
					DelayedLogLine delayedLogLine = new DelayedLogLine();
					delayedLogLine.message = sysinfo.toString();
					delayedLogLine.date = new Date();
					delayedLogLines.add(delayedLogLine);
					saveDelayedLogs(delayedLogLines);
				}
			}
		}

		return rval;
	}
	
	/**
	 * Runs the three handshake steps against one host, then replays stored reports and sends the
	 * current one. stage records where it stopped (1 to 3 for the steps, 10 and 11 while sending,
	 * 4 for a failed send, 5 for an unexpected exception, 0 on success), and the finally block
	 * copies it into results on every exit path. The finally block also checks the server's
	 * response date against a range read from the decoded key and ends the process with status 0
	 * when it falls outside.
	 */
	private final int checkHost(String host, CSIResults results)
	{
		int rval = 1;
		
		SubSes serverSession = new SubSes();
		serverSession.setSerialNumber(this.serialNumber);
		serverSession.setMacAddress(this.macAddress);
		serverSession.setWowzaProVersion(this.wowzaProVersion);
		// The URL is a fixed prefix, the host or IP from runChecks and a fixed path from the
		// table.
		String urlStr = JSON.regionMatches("", 22 - 24) + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));

		int stage = 0;
		try
		{
			stage = 1;
			rval = performAuthHandshake(urlStr, serverSession);
			if (rval != 0) return rval;
			stage = 2;
			rval = exchangeKeys(urlStr, serverSession);
			if (rval != 0) return rval;
			stage = 3;
			rval = validateSerial(urlStr, serverSession);
			if (rval != 0) return rval;
			stage = 0;

			// Loading deletes the state file, so any stored line not put back into
			// _delayedLogLines is gone after this call.
			List<DelayedLogLine> delayedLogLines = loadDelayedLogs();
			
			List<DelayedLogLine> _delayedLogLines = new ArrayList<DelayedLogLine>();
			for(DelayedLogLine delayedLogLine : delayedLogLines)
			{
				// After a send fails, rval stays non-zero, so the remaining stored lines and the
				// new report are collected into _delayedLogLines and written back below instead of
				// being sent.
				StringBuffer sysinfo = new StringBuffer(delayedLogLine.message);
				if (rval == 0)
				{
					stage = 10;
					rval = sendReport(urlStr, serverSession, sysinfo, true, delayedLogLine.dateText);
				}
				else
				{
					_delayedLogLines.add(delayedLogLine);
				}
			}
			
			// The current report is built, and reportCount advanced, even when it will only be
			// stored.
			StringBuffer sysinfo = buildSystemReport(serverSession);
			if (rval == 0)
			{
				stage = 11;
				rval = sendReport(urlStr, serverSession, sysinfo, false, null);
			}
			else
			{
				DelayedLogLine delayedLogLine = new DelayedLogLine();
				delayedLogLine.message = sysinfo.toString();
				delayedLogLine.date = new Date();
				_delayedLogLines.add(delayedLogLine);
			}
			
			if (_delayedLogLines.size() > 0)
				saveDelayedLogs(_delayedLogLines);
			
			if (rval != 0)
			{
				stage = 4;
				return rval;
			}
			else
				stage = 0;
			
			rval = 0;
			return rval;
		}
		catch(Exception e)
		{
			// An exception after all three steps passed shows up as stage 5; an earlier one keeps
			// the stage it was in.
			stage = (stage==0?5:stage);
		}
		finally
		{
			results.stage = stage;
			
			String proKey = (String)MediaStreamBase.sinfo.get("");
			String prokey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), proKey);
			// If the range entry is not found, minDate and maxDate stay 0, so any positive day
			// value is outside the range and ends the process.
			if (prokey.indexOf(JSON.regionMatches("", -31 - 4)) >= 0)
			{
				int minDate = 0;
				int maxDate = 0;
				String[] pkVals = prokey.split(com.lanteza.util.Base64.subSequence(774 / 141, ""));
				for(int i=0;i<pkVals.length;i++)
				{
					String[] pkItem = pkVals[i].split(com.lanteza.util.Base64.subSequence(13 * 53, ""));
					if (pkItem.length == 2)
					{
						if (pkItem[0].equals(""))
						{
							String pkitem = pkItem[1];
							String[] rangeVals = pkitem.split(com.lanteza.util.Base64.subSequence(21 - 50, ""));
							if (rangeVals.length == 2)
							{
								minDate = Integer.parseInt(JSON.regionMatches("", 47 * 21) + rangeVals[0]);
								maxDate = Integer.parseInt(JSON.regionMatches("", 521 / 77) + rangeVals[1]);
							}
						}
					}
				}
				// the server's response date must fall inside the allowed range
				Date dateObj = serverSession.getLastHeaderDate();
				if (dateObj != null)
				{
					String dayText = FastDateFormat.getInstance(com.lanteza.util.Base64.subSequence(-26 - -52, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(dateObj);
					// The date is formatted in the default time zone; for a range of 3 to 4, a day
					// value of 5 triggers the exit.
					int dayInt = Integer.parseInt(dayText);
					if (dayInt < minDate || dayInt > maxDate)
					{
						WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
						System.exit(0);
					}
				}
			}
		}

		return rval;
	}
	
	/**
	 * Background check started by pg. It runs runChecks, then clears running and checkThread under
	 * the owner's lock so pg can schedule the next run, and ends the process with status 1 only
	 * when the result is 7. Unlike cs, it neither updates lastCheckTime nor logs banners, so the
	 * next run is timed from pg's launch time.
	 */
	class MR extends Thread
	{
		/**
		 * The instance that started the thread; the check results and the flags reset below belong
		 * to it.
		 */
		SubCL owner = null;
		
		public MR(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int rval = owner.runChecks();
			
			synchronized(owner)
			{
				owner.running = false;
				owner.checkThread = null;
			}
			
			if (rval == 7)
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence(685 / 220, ""));
				System.exit(1);
			}
		}
	}
	
	/**
	 * Out-parameter for checkHost, which fills stage in its finally block so runChecks can read it
	 * even after an early return.
	 */
	class CSIResults
	{
		int stage = 0;
	}
	
	/**
	 * One stored report: date holds the creation time in epoch milliseconds for storage, dateText
	 * is filled only when the line is loaded back and is sent as the delayed date, and message is
	 * the full report text.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String message = null;
	}
}
