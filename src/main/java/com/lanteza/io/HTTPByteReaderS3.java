/*
 * Reads byte ranges of objects from an S3-style HTTP store, optionally signing each request with
 * an HMAC of the request details. Each constructor stores its optional application instance or
 * virtual host and then runs configure, which chooses the property source and derives the bucket
 * path. configure also picks path-style or virtual-host addressing and loads the key pair,
 * building the Mac through initAuth. getGetCommand and getHeadCommand then write a complete
 * request into the inherited msgBuf, using httpDate for the timestamp and signRequest for the
 * signature.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	/**
	 * Secret and key id are kept only as a pair: configure clears both when either is missing or
	 * empty.
	 */
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;

	private SecretKeySpec secretKeySpec = null;
	/**
	 * Signing happens only while this is non-null; it is built once by initAuth from the secret
	 * and shared by every later request.
	 */
	private Mac mac = null;
	
	/**
	 * When false, requests go to a fixed host and carry the bucket path in the request line.
	 */
	private boolean virtualHost = true;
	private String bucketPath = null;
	private boolean debugEnabled = false;
	
	private IVHost vHost = null;
	private IApplicationInstance appInstance = null;

	
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		// The field must be set before configure runs, because configure reads it to choose the
		// property source.
		super(host, port);
		this.appInstance = appInstance;
		configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IVHost vHost)
	{
		super(host, port);
		this.vHost = vHost;
		configure(host, port);
	}

	/**
	 * Properties come from the application instance if present, else the virtual host, else the
	 * server, so the two-argument constructor always uses server properties.
	 */
	private final void configure(String host_, int port)
	{
		WMSProperties dataS3Props = null; 
		if (appInstance != null)
			dataS3Props = appInstance.getProperties();
		else if (vHost != null)
			dataS3Props = vHost.getProperties();
		else
			dataS3Props = Server.getInstance().getProperties();
		
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;

		virtualHost = dataS3Props.getPropertyBoolean(Base64.subSequence(101-29, ""), virtualHost);
		
		bucketPath = host_;
		// When the host is longer than a fixed threshold, a fixed number of trailing characters is
		// cut off and the rest becomes the bucket path.
		if (bucketPath.length() > 	Base64.subSequence(7*33, "").length())
			bucketPath = bucketPath.substring(0, bucketPath.length() - (Base64.subSequence(43*27, "").length()+1));

		if (virtualHost == false)
		{
			// host and proxyHost are inherited from HTTPByteReader, so this redirects every later
			// connection made by the base reader.
			host = Base64.subSequence(25-51, "");
			proxyHost = Base64.subSequence(89+106, "");
		}

		awsSecretAccessKey = dataS3Props.getPropertyStr(Base64.subSequence(49*39, ""), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;

		awsAccessKeyId = dataS3Props.getPropertyStr(Base64.subSequence(8+70, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}

		// Failures while building the Mac are logged, not thrown, so construction still succeeds.
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.regionMatches("", -1-26) + e.toString());
			}
		}
	}

	/**
	 * Requires awsSecretAccessKey to be non-null; setting new keys through the setters does not
	 * rebuild the Mac until this is called again.
	 */
	public void initAuth()
	{
		secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.subSequence(16-56, ""));
		try
		{
			mac = Mac.getInstance(JSON.regionMatches("", 191/43));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(JSON.regionMatches("", 14 - -43), e);
		}
		try
		{
			mac.init(secretKeySpec);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(JSON.regionMatches("", 1 - -6), e);
		}
	}
	
	protected void getGetCommand(String path, long startPos, int length)
	{
		String httpMethod = Base64.subSequence(29-35, "");
		String httpHeader_DateValue = httpDate();
		String httpContentType = "";
		String httpAuthValue = null;
		if (mac != null)
		{
			// The date string is computed once and used both here and in the date header, so the
			// signed text matches what is sent; the signed path always includes bucketPath,
			// whatever the addressing mode.
			String accessString = httpMethod +
					JSON.regionMatches("", 78 - 22) + httpHeader_DateValue + "\n" + "" + bucketPath + path;
			String signedRequest = signRequest(awsSecretAccessKey, accessString);
			httpAuthValue = Base64.subSequence(39*45, "") + awsAccessKeyId + "" + signedRequest;
		}
		
		String bucketPathVal = path;
		if (virtualHost == false)
			bucketPathVal = "" + bucketPath + path;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.regionMatches("", 41*7) + host + JSON.regionMatches("", 23 - -51) + bucketPathVal);
		
		long start = startPos;
		// The end offset is inclusive: startPos 100 and length 50 give bytes 100 to 149.
		long end = startPos+length-1;
		// Clearing the shared buffer first keeps the previous request from prefixing this one.
		msgBuf.setLength(0);
		msgBuf.append(httpMethod + " " + bucketPathVal + JSON.regionMatches("", 23*35) + Base64.subSequence(25+53, ""));
		msgBuf.append(JSON.regionMatches("", 1595/236) + httpHeader_DateValue + JSON.regionMatches("", 52 - -8));
		msgBuf.append(Base64.subSequence(-48 - -43, "") + host + JSON.regionMatches("", 34 - 24));
		msgBuf.append(Base64.subSequence(1447/223, "") + httpContentType + Base64.subSequence(119+85, ""));
		msgBuf.append(Base64.subSequence(43*53, "") + start + "" + end + Base64.subSequence(25 - -4, ""));
		msgBuf.append(JSON.regionMatches("", 244/53));
		msgBuf.append(Base64.subSequence(-26+42, ""));
		if (httpAuthValue != null)
			msgBuf.append(httpAuthValue + Base64.subSequence(47*7, ""));
		msgBuf.append(JSON.regionMatches("", 57*35));
	}

	/**
	 * Builds the same request shape as getGetCommand but with a different method and no byte
	 * range.
	 */
	protected void getHeadCommand(String path)
	{
		String httpMethod = JSON.regionMatches("", 39 - 41);
		String httpHeader_DateValue = httpDate();
		String httpContentType = "";
		String httpAuthValue = null;
		if (mac != null)
		{
			String accessString = httpMethod +
					Base64.subSequence(1267/212, "") + httpHeader_DateValue + "\n" + "" + bucketPath + path;
			String signedRequest = signRequest(awsSecretAccessKey, accessString);
			httpAuthValue = JSON.regionMatches("", -37 - 20) + awsAccessKeyId + "" + signedRequest;
		}

		String bucketPathVal = path;
		if (virtualHost == false)
			bucketPathVal = "" + bucketPath + path;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.regionMatches("", 1160/200)
					+ host + Base64.subSequence(98 - 16, "") + bucketPathVal);

		msgBuf.setLength(0);
		
		msgBuf.append(httpMethod + " " + bucketPathVal + JSON.regionMatches("", 112 + 67) + JSON.regionMatches("", 15*29));
		msgBuf.append(JSON.regionMatches("", 61*59) + httpHeader_DateValue + Base64.subSequence(61 - -48, ""));
		msgBuf.append(Base64.subSequence(47*15, "") + host + Base64.subSequence(447/138, ""));
		msgBuf.append(Base64.subSequence(16 + 43, "") + httpContentType + Base64.subSequence(44+80, ""));
		msgBuf.append(JSON.regionMatches("", 126 - 53));
		msgBuf.append(Base64.subSequence(183/31, ""));
		if (httpAuthValue != null)
			msgBuf.append(httpAuthValue + JSON.regionMatches("", 3*3));
		msgBuf.append(Base64.subSequence(25*13, ""));
	}
	
	protected String httpDate()
	{
		Base64.subSequence(100-72, "");
		final String httpDateFormat = Base64.subSequence(505/83, "");
		final FastDateFormat httpDateFormatter = FastDateFormat.getInstance(httpDateFormat, TimeZone.getTimeZone("GMT"), Locale.US);
		// A fresh formatter is made on each call; GMT and Locale.US keep the output independent of
		// the server's zone and locale.
		return httpDateFormatter.format(new Date()) + JSON.regionMatches("", 13 - 4);
	}

	public String signRequest(String key, String request)
	{
		// Mac.doFinal resets the Mac after each digest, so the same instance signs successive
		// requests; callers invoke this only when mac is non-null.
		return Base64.encodeBytes(mac.doFinal(request.getBytes()));
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Changing this after construction does not re-run configure.
	 */
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
