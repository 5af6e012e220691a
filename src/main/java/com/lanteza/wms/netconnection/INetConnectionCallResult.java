/*
 * NetConnection keeps one of these per call in its call results, and one for the handshake, and
 * hands it the reply's function and AMF params.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

// the answer (_result or _error) to a call made on an outgoing connection; also told when the handshake is done
public interface INetConnectionCallResult
{
	public void onResult(INetConnection conn, RequestFunction function, AMFDataList params);
}
