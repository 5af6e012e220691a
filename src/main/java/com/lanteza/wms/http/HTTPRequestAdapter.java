/*
 * Passes one request to the HTTP providers of its host port, in list order, and stops at the first
 * provider that takes it and returns without throwing. A single request and response wrapper pair
 * is built and shared by every provider tried.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter {
    public static void service(RtmpRequestMessage request, RtmpResponseMessage response) {
        HostPort hostPort = request.getHostPort();
        List<IHTTPProvider> providerList = hostPort == null ? null : hostPort.getHttpProviders();
        
        // With no host port or no provider list, nothing is written to the response.
        if (providerList == null)
            return;
        
        HTTPRequest httpRequest = new HTTPRequest(request);
        HTTPResponse httpResponse = new HTTPResponse(response);
        
        String path = request.getPath();
        
        Iterator<IHTTPProvider> li = providerList.iterator();
        while (li.hasNext()) {
            try {
                IHTTPProvider httpProvider = li.next();
                if (httpProvider == null) continue;
                
                // Providers that implement IHTTPProvider2 can decline a path; plain providers are
                // always called.
                if (httpProvider instanceof IHTTPProvider2) {
                    IHTTPProvider2 httpProvider2 = ((IHTTPProvider2) httpProvider);
                    if (!httpProvider2.canHandle(path)) continue;
                }
                
                httpProvider.onHTTPRequest(request.getVHost(), httpRequest, httpResponse);
                break;    
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.subSequence(61 * 19, "") + e.toString());
                e.printStackTrace();
            }
        }
    }
}
