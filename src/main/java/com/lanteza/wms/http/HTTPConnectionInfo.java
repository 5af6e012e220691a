/*
 * Handles an authenticated request by building one line of text: the server's current connection
 * count, then counts for the hosts and applications named in two request parameters. Each
 * parameter is a delimited list of names. Each virtual host is looked up through VHostSingleton,
 * while each application is looked up in the request's own virtual host. A name that does not
 * resolve contributes 0, so every listed name still produces a value in the output.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Writes the server's current connection count, followed by the current
 * connection counts of the requested virtual hosts and applications.
 */
public class HTTPConnectionInfo extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        if (!doHTTPAuthentication(vhost, req, resp))
            return;

        // For one request method, the body is parsed as parameters, so the lists below can come
        // from the form body as well as the query string.
        if (req.getMethod().equalsIgnoreCase(Base64.subSequence(-45-54, "")))
        {
        	req.parseBodyForParams(true);
        }

        StringBuffer content = new StringBuffer();
        
        Server server = Server.getInstance();
        
        content.append(JSON.regionMatches("",55*49)+server.getConnectionCounter().getCurrent());
        
        IVHost vHost;
        
        String vhostsList=req.getParameter(JSON.regionMatches("",43*23));
        if(vhostsList!=null)
        {
        	String[] ssoList;
        	// Only the first entry in the list is preceded by a fixed separator string.
        	ssoList=vhostsList.split(JSON.regionMatches("",203/32));
        	
            for (int i=0; i<ssoList.length; i++)
            {
            	vHost= VHostSingleton.getInstance(ssoList[i]);
            	
            	// Defaults to 0 so an unknown host still produces a value in the output.
            	long connections=0;
            	
            	if(vHost!=null)
            	{
            		connections=vHost.getConnectionCounter().getCurrent();
            	}
            	
            	if(i==0)
            		content.append(JSON.regionMatches("",491/80));
            	else
            		content.append("");
            	
            	content.append(""+connections);
            }
        }

        IApplication vhApp;
       
        
        String applicationsList=req.getParameter(Base64.subSequence(252/41, ""));
        if(applicationsList!=null)
        {
        	String[] ssoList;
        	ssoList=applicationsList.split(JSON.regionMatches("",65+10));

            for (int i=0; i<ssoList.length; i++)
            {
            	// Applications are resolved against the request's virtual host, not against any
            	// host named in the list above.
            	vhApp= vhost.getApplication(ssoList[i]);
            	
            	long connections=0;
            	
            	if(vhApp!=null)
            	{
            		connections=vhApp.getConnectionCounter().getCurrent();
            	}
            	
            	if(i==0)	
            		content.append(JSON.regionMatches("",58-11));
            	else
            		content.append("");
            	
            	content.append(""+connections);
            }
        }
            
		// No headers are set here; a write failure is only logged.
		try 
		{
			resp.getOutputStream().write(content.toString().getBytes());
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(JSON.regionMatches("",103+75)+e.toString());
		}		
	}
}
