/*
 * Pairs results coming back from the peer with the callbacks waiting for them. add stores a
 * callback under the current index, returns that index to tag the outgoing call, and advances the
 * counter. handleResult reads the index from the second parameter of the incoming result, removes
 * the matching callback under the object's lock, and then calls it outside the lock. add and
 * removal are synchronized; the index getter and setter are not.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	public final static int RESULTINDEX_CLIENT2SERVER = 1;
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private Map results = new HashMap();
	/**
	 * Only a default; both constructors overwrite it.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public NetConnectionCallResults()
	{
		this.initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int resultIndex)
	{
		this.initResultIndex(resultIndex);
	}
	
	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	
	public synchronized int add(INetConnectionCallResult result)
	{
		// Indexes rise by one per call, so the default start hands out 120781448 and then
		// 120781449.
		int rindex = resultIndex;
		Integer rindexI = new Integer(rindex);
		
		results.put(rindexI, result);
		resultIndex++;
		
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.regionMatches("", 11 * 29)+rindex);
		return rindex;
	}
	
	public void handleResult(INetConnection conn, RequestFunction function, AMFDataList params)
	{
		INetConnectionCallResult result = null;
		
		// remove result from queue
		synchronized(this)
		{
			// The second parameter must hold a Double, and intValue drops any fraction, so 5.0
			// matches index 5; a value of any other type throws a ClassCastException.
			Double rIndexD = (Double)params.get(1).getValue();
			Integer rIndexI = new Integer(rIndexD.intValue());
			result = (INetConnectionCallResult)results.get(rIndexI);
			if(result != null)
			{
				results.remove(rIndexI);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.subSequence(88 - 41, "")+conn.getNetConnectionId()+JSON.regionMatches("", 30 + 56)+rIndexI);
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.subSequence(305 / 75, "")+conn.getNetConnectionId()+Base64.subSequence(901 / 176, "")+rIndexI);
			}
		}
		
		// The callback runs after the lock is released, and because its entry was removed, an
		// index is answered at most once.
		if(result != null)
		{
			result.onResult(conn, function, params);
		}
	}
	
	public int getResultIndex()
	{
		return resultIndex;
	}
	
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}	
}
