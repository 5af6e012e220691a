/*
 * Serves a client access policy document for a virtual host over HTTP. The file path starts as a
 * default and can be overridden by setProperties. It is expanded with the host's name and home
 * path on the first file lookup, so setVHost and setProperties should run before the first
 * request. File content is cached and read again once more than CLIENTACCESSPOLICY_READ_FREQUENCY
 * milliseconds have passed since the last read. If no content has been read, a built-in policy
 * assembled from fixed strings is cached and served instead.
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

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;
	private String clientAccessPolicyPath = Base64.subSequence(78+47, "");
	/**
	 * Set after the first expansion, so variable substitution is applied to the path only once per
	 * handler.
	 */
	private boolean clientAccessPolicyResolved = false;
	/**
	 * -1 marks that no read has happened yet; together with null content, this forces a read on
	 * the first request.
	 */
	private long lastReadTime = -1;
	private String clientAccessPolicyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// Expand the configured path once, using the virtual host's name and home path
		if (!clientAccessPolicyResolved && vHost != null)
		{
			Map contextVars = new HashMap();
			contextVars.put(JSON.regionMatches("",-41-60), vHost.getName());
			contextVars.put(Base64.subSequence(-10-21, ""), vHost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, contextVars);
			clientAccessPolicyResolved = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	
	public void setProperties(WMSProperties wmsProperties)
	{
		if (wmsProperties != null)
        {
            clientAccessPolicyPath = wmsProperties.getPropertyStr(Base64.subSequence(63*23, ""), clientAccessPolicyPath);
        }
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header is treated as an empty string, so the lookup below cannot fail on null.
		String fromstr = req.getHeader(JSON.regionMatches("",45*13));
		if (fromstr == null)
			fromstr = "";
		int i = fromstr.indexOf(JSON.regionMatches("",37*5));
		return i >= 0;
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTimeMillis = System.currentTimeMillis();
		
		// Example: with lastReadTime 1,000 and now 11,500, the gap of 10,500 exceeds 10,000, so
		// the file is read again; at 11,000 the gap is exactly 10,000 and the cached copy is kept.
		if (clientAccessPolicyContent == null || (currentTimeMillis - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File f = getClientAccessPolicyFile();
			if (f.exists())
			{
				BufferedReader br = null;
		
				try
				{
					StringBuffer sb = new StringBuffer();
			
					br = new BufferedReader(new FileReader(f));
					String line = null;
				    // readLine strips line terminators, and each line gets a single newline
				    // appended. Content is replaced only after the whole file has been read, so a
				    // read that fails partway keeps the previous copy.
				    while ((line = br.readLine()) != null)
				    	sb.append(line+"\n");
				    clientAccessPolicyContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if(br!=null)
					{
						try{br.close();}catch (Exception eClose){}
					}
				}
				
				// Updated even when the read threw, so the next attempt waits a full interval; it
				// is not updated when the file is missing.
				lastReadTime = currentTimeMillis;
			}
		}
		
		// Fall back to the built-in policy when no file could be read
		if(clientAccessPolicyContent == null)
		{
			clientAccessPolicyContent = "";
			clientAccessPolicyContent += JSON.regionMatches("",96-31);
			clientAccessPolicyContent += Base64.subSequence(3-1, "");
			clientAccessPolicyContent += JSON.regionMatches("",30+117);	
		}
		
		// A zero-length result, such as from an empty policy file, makes the method return false
		// without writing headers or body.
		if (clientAccessPolicyContent.length() == 0)
			return false;
		
		try
		{
			// Headers are set before the body is written to the output stream; a failure here is
			// only logged, and the method still returns true.
			resp.setHeader(JSON.regionMatches("",59*11),"");
			resp.setHeader(JSON.regionMatches("",37+9),"");
			resp.setHeader(Base64.subSequence(1479/219, ""),"");
			resp.getOutputStream().write(clientAccessPolicyContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(JSON.regionMatches("",53-60)+e.toString());
		}
		
		return true;
	}
		
	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
