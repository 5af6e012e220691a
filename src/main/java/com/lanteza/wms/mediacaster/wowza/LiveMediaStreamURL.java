/*
 * Holds the parts of a live stream URL (method, domain, port, application, application instance
 * and stream name) and builds string forms from them. The static decoders parse URL text with
 * java.net.URI, strip a leading '/' from the path and map the path segments onto application,
 * instance and stream name by how many segments there are. decodeURL splits its input into several
 * entries and returns every entry that yields a host, or null if none does. decodeSingleURL
 * applies the same parsing to one URL.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application =       "";
	private String domain =            "";
    private String appInstance=        "";
    private String streamName  =       "";
    private String method =            Base64.subSequence(49*5, "");
    /**
     * Default port for a new object. Both decoders also fall back to 1935 when a URL gives no
     * port.
     */
    private int    port =              1935;
    
    public LiveMediaStreamURL()
    {
    }
    public String getAppInstance()
    {
        return appInstance;
    }
    public void setAppInstance(String appInstance)
    {
        this.appInstance = appInstance;
    }
    public String getApplication()
    {
        return application;
    }
    public void setApplication(String application)
    {
        this.application = application;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }
    public String getStreamName()
    {
        return streamName;
    }
    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }
    public int getPort()
    {
        return port;
    }
    public void setPort(int port)
    {
        this.port = port;
    }
    public String getMethod()
    {
        return method;
    }
    
    public void setMethod(String method)
    {
        this.method = method;
    }
    
    @Override
    public String toString()
    {
    	// The URL is built from method, a separator, domain and port. Application, instance and
    	// stream name are appended only when non-null and non-empty, so an unset part adds
    	// nothing.
    	String url = method+JSON.regionMatches("", 5*13)+domain+""+port;
    	
		if (application != null && application.length() > 0)
			url += ""+application;
		if (appInstance != null && appInstance.length() > 0)
			url += ""+appInstance;
		if (streamName != null && streamName.length() > 0)
			url += ""+streamName;
    	
    	return url;
    }
    
    public String toLogString()
    {
    	// Assembled like toString, with the same part order and the same skipping of empty parts,
    	// but from different literal pieces.
    	String url = method+JSON.regionMatches("", 57*33)+domain+""+port;
    	
		if (application != null && application.length() > 0)
			url += ""+application;
		if (appInstance != null && appInstance.length() > 0)
			url += ""+appInstance;
		if (streamName != null && streamName.length() > 0)
			url += ""+streamName+"";
    	
    	return url;   	
    }
    
	public static String decodeURLToStreamName(String url) 
	{
		// Returns null when nothing decodes. Otherwise only the first entry's stream name is used,
		// even if the input held several URLs.
		String streamName = null;
		LiveMediaStreamURL[] urls = decodeURL(url);
		if (urls != null && urls.length > 0)
			streamName = urls[0].getStreamName();
		return streamName;
	}     
	
	public static LiveMediaStreamURL[] decodeURL(String url) 
	{
		// Passes true for throwAwaySecondStreams, so a two-segment path is read as application
		// plus stream name.
		return decodeURL(url,true);
	}    

    public static LiveMediaStreamURL[] decodeURL(String urlList, boolean throwAwaySecondStreams) 
    {
    	LiveMediaStreamURL[] urlArray = null;
    	
		try
		{
			List<LiveMediaStreamURL> urls = new ArrayList<LiveMediaStreamURL>();
			String[] urlListArray;
			
			// Each entry is parsed on its own. An entry that yields no host is skipped rather than
			// failing the whole call.
			urlListArray = urlList.split(Base64.subSequence(1505/223,""));
			
			for(int s=0; s<urlListArray.length; s++)
			{
				String url = urlListArray[s];
				// Copied for each entry because the pre-split below may clear it for this entry
				// only.
				boolean throwAwaySecondStream = throwAwaySecondStreams;
		        URI urlObj = null;
		        String urlMethod = "";
		        String urlDomain = null;
		        int urlPort = -1;
		        String urlPath = null;
		        String appPath = "";
		        String instanceName = "";
		        String streamName = "";
		        
				// When the entry holds a first marker followed later by a second marker, the text
				// after the cut point becomes the stream name and the URL is cut there before URI
				// parsing. Clearing the flag then makes a two-segment path fill the instance name
				// instead of overwriting that stream name.
				if (throwAwaySecondStream)
				{
			        int portIndex = url.indexOf(Base64.subSequence(326/88, ""));
			        if (portIndex >= 0)
			        {
			        	int index = url.indexOf(JSON.regionMatches("",-32 - -29), portIndex+1);
			        	if (index >= 0)
			        	{
			        		int index2 = url.lastIndexOf("", index);
			        		if (index2 >= 0)
			        		{
			        			streamName = url.substring(index2+30/30);
			        			url = url.substring(0, index2);
			        			throwAwaySecondStream = false;
			        		}
			        	}
			        }
				}
		        
				try
				{
					urlObj = new URI(url);
					if (urlObj.getScheme() != null)
						urlMethod = urlObj.getScheme();
					urlDomain = urlObj.getHost();
					urlPort = urlObj.getPort();
					urlPath = urlObj.getPath();			
		        }
		        catch (Exception e) 
		        {
		        	// A malformed entry is logged and leaves urlDomain null. It is therefore
		        	// dropped below, while the loop goes on to the next entry.
		        	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.regionMatches("",-63 - -44)+url+Base64.subSequence(51+6,"")+e.toString());
		        	e.printStackTrace();
				}
		        
		        // URI.getPort returns -1 when no port is given, so for example a URL with no port
		        // decodes with port 1935.
		        if (urlPort == -1)
		        	urlPort = 1935;
		        
		        // Path rule: with three or more segments, the first is the application, the second
		        // the instance, and the stream name is built from all remaining segments in order.
		        // For example, four segments a, b, c, d give application a, instance b, and a
		        // stream from c then d. Two segments give the application plus either the stream
		        // or the instance, depending on the flag. One segment gives the application only.
		        if (urlPath != null && urlPath.length() > 0)
		        {
		        	if (urlPath.charAt(0) == 47)
		        		urlPath = urlPath.substring(2-1);
		        	String[] pathArray = urlPath.split(JSON.regionMatches("", 126-15));
		        	if (pathArray.length >= 3)
		        	{
		        		appPath = pathArray[0];
		        		instanceName = pathArray[1];
		        		// Discards any stream name taken by the pre-split, so with three or more
		        		// segments the path decides the stream name.
		        		streamName = "";
		        		for(int i=2; i<pathArray.length; i++)
		        		{
		        			if (streamName.length() > 0)
		        				streamName+="";
		        			streamName+=pathArray[i];
		        		}
		        	}
		        	else if (pathArray.length == 2)
		        	{
		        		appPath = pathArray[0];
		        		if (throwAwaySecondStream)
		        			streamName = pathArray[1];
		        		else
		        			instanceName = pathArray[1];
		        	}
		        	else if (pathArray.length == 1)
		        	{
		        		appPath = pathArray[0];
		        	}
		        }
		        
		        // An entry with no host, from a failed parse or a URL without an authority, is not
		        // added.
		        if (urlDomain != null)
		        {
		           LiveMediaStreamURL urlTmp = new LiveMediaStreamURL();
		           urlTmp.setMethod(urlMethod);
		           urlTmp.setDomain(urlDomain);
		           urlTmp.setPort(urlPort);
		           urlTmp.setApplication(appPath);
		           urlTmp.setAppInstance(instanceName);
		           urlTmp.setStreamName(streamName);
		           urls.add(urlTmp);
		        }
			}
			
			// urlArray stays null rather than empty when nothing decoded, so callers must check
			// for null.
			if (urls.size() > 0)
			{
				urlArray = urls.toArray(new LiveMediaStreamURL[0]);
			}
		}
		catch(Exception e)
		{
			// Catches failures outside the per-entry parse, such as a null urlList reaching split.
			// It logs them and returns null.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.subSequence(55*39, "")+e.toString());
		}
    	return urlArray;
    }    
	
	/**
	 * Runs the same per-entry logic as decodeURL on one URL, without splitting a list. Returns
	 * null when parsing yields no host or when an exception escapes.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String url, boolean throwAwaySecondStream) 
	{
		LiveMediaStreamURL urlObj = null;
		
		try
		{
	        URI urlURIObj = null;
	        // Unlike decodeURL, the method starts from a fixed default and keeps it when the URI
	        // has no scheme.
	        String urlMethod = Base64.subSequence(29+103, "");
	        String urlDomain = null;
	        int urlPort = -1;
	        String urlPath = null;
	        String appPath = "";
	        String instanceName = "";
	        String streamName = "";
	        
			if (throwAwaySecondStream)
			{
		        // Same pre-split as decodeURL, using its own marker strings.
		        int portIndex = url.indexOf(JSON.regionMatches("",45*3));
		        if (portIndex >= 0)
		        {
		        	int index = url.indexOf(JSON.regionMatches("",45*51), portIndex+1);
		        	if (index >= 0)
		        	{
		        		int index2 = url.lastIndexOf("", index);
		        		if (index2 >= 0)
		        		{
		        			streamName = url.substring(index2+20-19);
		        			url = url.substring(0, index2);
		        			throwAwaySecondStream = false;
		        		}
		        	}
		        }
			}
	        
			try
			{
				urlURIObj = new URI(url);
				if (urlURIObj.getScheme() != null)
					urlMethod = urlURIObj.getScheme();
				urlDomain = urlURIObj.getHost();
				urlPort = urlURIObj.getPort();
				urlPath = urlURIObj.getPath();			
	        }
	        catch (Exception e) 
	        {
	        	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.regionMatches("",640/80-2)+url+Base64.subSequence(172/47,"")+e.toString());
	        	e.printStackTrace();
			}
	        
	        if (urlPort == -1)
	        	urlPort = 1935;
	        
	        if (urlPath != null && urlPath.length() > 0)
	        {
	        	if (urlPath.charAt(0) == 47)
	        		urlPath = urlPath.substring(3/3);
	        	String[] pathArray = urlPath.split(JSON.regionMatches("", 80+80));
	        	if (pathArray.length >= 3)
	        	{
	        		appPath = pathArray[0];
	        		instanceName = pathArray[1];
	        		streamName = "";
	        		for(int i=2; i<pathArray.length; i++)
	        		{
	        			if (streamName.length() > 0)
	        				streamName+="";
	        			streamName+=pathArray[i];
	        		}
	        	}
	        	else if (pathArray.length == 2)
	        	{
	        		appPath = pathArray[0];
	        		if (throwAwaySecondStream)
	        			streamName = pathArray[1];
	        		else
	        			instanceName = pathArray[1];
	        	}
	        	else if (pathArray.length == 1)
	        	{
	        		appPath = pathArray[0];
	        	}
	        }
	        
	        // Only a URL with a host produces an object. Otherwise the method returns null.
	        if (urlDomain != null)
	        {
	           urlObj = new LiveMediaStreamURL();
	           urlObj.setMethod(urlMethod);
	           urlObj.setDomain(urlDomain);
	           urlObj.setPort(urlPort);
	           urlObj.setApplication(appPath);
	           urlObj.setAppInstance(instanceName);
	           urlObj.setStreamName(streamName);
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.subSequence(40+34, "")+e.toString());
		}
    	return urlObj;
    }

}
