/*
 * Routes each complete RequestFunction in a list to its handler. Data messages (types 18 and 15)
 * go to the media stream named by their source id. Command messages (types 20 and 17) go to the
 * connection's call-result handler when their first item is one of two names. Other commands go to
 * their stream, or to the connection when the source id is 0 or less. Any other type is only
 * logged with a hex dump of its data. Partial functions are skipped and nothing is removed from
 * the list.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	
	public static void processFunctions(INetConnection netConnection, List functions)
	{
        int position = 0;
		
		MediaStreamMap streams = netConnection.getStreams();

		int requestId = netConnection.getNetConnectionId();
		int requestClient = netConnection.getClientId();

		Iterator iter = functions.iterator();
		while(iter.hasNext())
		{
            position++;
	        
			RequestFunction function = (RequestFunction)iter.next();
			if(function.isPartial())
			{
				continue;
			}
			if(function.getType() == 18 || function.getType() == 15) // data messages
			{
		        int streamId = function.getSrc();
		        // A data message with a source id of 0 or less, or one whose stream is not found,
		        // is dropped without any log entry.
		        if(streamId > 0)
		        {
		        	IMediaStream stream = streams.getStream(netConnection, streamId);
		            if(stream != null)
		            {
		            	stream.handleCallback(function);
		            }
		        }
			}
			else if(function.getType() == 20 || function.getType() == 17) // command messages
			{
				AMFDataList message = function.getMessage();
				if(message != null)
				{
					// Only the first item of the message is inspected, and the command is routed
					// only when that item is a string.
					AMFData data = message.get(0);
		            if(data.getType() == AMFData.STRING) // string
		            {
		            	String commandName = (String)data.getValue();
				        int streamId; 
		            	if (commandName.equals(Base64.subSequence(34+17, "")) || commandName.equals(Base64.subSequence(49*33, "")))
		            	{
		            		// These two command names are handled as results of earlier calls
		            		// instead of as callbacks.
		            		netConnection.getCallResults().handleResult(netConnection, function, message);
		            	}
		            	else
		            	{
		                    streamId = function.getSrc();
		                    if(streamId > 0)
		                    {
		                    	IMediaStream stream = streams.getStream(netConnection, streamId);
		                        if(stream != null)
		                        {
		                        	stream.handleCallback(function);
		                        }
		                    }
		                    else
		                    {
		                    	netConnection.handleCallback(function);
		                    }
		                    
		            	}
		            }
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.subSequence(21+116, "")+requestId+""+requestClient+Base64.subSequence(63-(-17), "")+DebugUtils.formatBytes(function.getData())+"\n");
			}
		}
	}
}
