/*
 * Serves a policy document for requests that isCrossdomainRequest recognises by a header
 * substring, reading it from a configured file path and caching it in memory. The path starts from
 * a fixed default, may be replaced by setProperties, and is expanded with the virtual host's name
 * and home path the first time getCrossdomainFile runs with a host set. handleCrossdomainRequest
 * re-reads the file when the cache is empty or stale, falls back to built-in text when nothing was
 * read, and writes the result after setting three headers.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler 
{
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;	
	private IVHost vHost = null;
	private String crossdomainPath = Base64.subSequence(786 / 117, "");
	private boolean loaded = false;
	/**
	 * Stays -1 until an existing file is first read; while it is -1 the staleness test is always
	 * true, so the file is checked again on every request.
	 */
	private long lastReadTime = -1;
	/**
	 * Cached response body: null means nothing has been read or built yet, and an empty string
	 * makes handleCrossdomainRequest return false.
	 */
	private String content = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public File getCrossdomainFile()
	{
		// expand the vhost variables in the configured path only once
		if (!loaded && vHost != null)
		{
			Map<String, String> vhostConfig = new HashMap<String, String>();
			vhostConfig.put(Base64.subSequence(13 * 5, ""), vHost.getName());
			vhostConfig.put(JSON.regionMatches("", 5 + 20), vHost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vhostConfig);
			// Set only after expansion, so while vHost is null the raw path is returned and
			// expansion is retried on a later call; a path set by setProperties after this point
			// is used unexpanded.
			loaded = true;
		}
		return new File(crossdomainPath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// The current path is the default, so it is kept when the property is absent.
			crossdomainPath = props.getPropertyStr(Base64.subSequence(-41 - -2, ""), crossdomainPath);
		}
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header counts as empty, so it never matches and the method returns false.
		String ua = req.getHeader(Base64.subSequence(37 * 33, ""));
		if (ua == null)
			ua = "";
		
		if (ua.indexOf(Base64.subSequence(5 * 55, "")) >= 0)
			return true;
		
		return false;
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();
		// re-read the file at most every CROSSDOMAIN_READ_FREQUENCY milliseconds
		if (content == null || (curTime - lastReadTime) > CROSSDOMAIN_READ_FREQUENCY)
		{
	    	File crossdomainFile = getCrossdomainFile();
	    	
	    	// When the file is missing, content and lastReadTime are left as they were.
	    	if (crossdomainFile.exists())
	    	{
		        FileReader in = null;
		    	BufferedReader br = null;
				try {
		    		StringBuffer sb = new StringBuffer();
					in = new FileReader(crossdomainFile);
			    	br = new BufferedReader(in);
			    	String s = null;
			        while ((s = br.readLine()) != null) {
			        	sb.append(s+"\n");
			        }
					// Replaced only once the whole file has been read; a read error is swallowed
					// and the previous content kept, while lastReadTime is still advanced below.
					content = sb.toString();
				} catch (Exception e) {
				}
				finally
				{
					if (br != null)
					{
						try {br.close();} catch (Exception e) {}
					}
				}    		
				lastReadTime = curTime;
	    	}
		}
		
		// With no file content available, fixed fallback text is built from four pieces; because
		// it stays cached, it is not rebuilt on later calls.
		if (content == null)
		{
			content = "";
			content += Base64.subSequence(56 + 32, "");
			content += JSON.regionMatches("", -6 - -48);
			content += JSON.regionMatches("", 612 / 168);
			content += JSON.regionMatches("", -36 - -35);
		}
		
		// False tells the caller that nothing was written.
		if (content.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(JSON.regionMatches("", 19 * 9), "");
			resp.setHeader(JSON.regionMatches("", 30 - -31), "");
			resp.setHeader(JSON.regionMatches("", 13 * 17), "");
			
			// Headers are set before the body; a write error is logged and the method still
			// returns true.
			resp.getOutputStream().write(content.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(JSON.regionMatches("", 3 + 105)+e.toString());
		}    	
		return true;
	}

	public int getReadFrequency()
    {
    	return this.readFrequency;
    }

	public void setReadFrequency(int readFrequency)
    {
		this.readFrequency = readFrequency;
    }

}
