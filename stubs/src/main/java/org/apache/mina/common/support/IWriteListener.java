/*
 * Stand-in for org.apache.mina.common.support.IWriteListener, an addition that the server's maker bundled into its
 * copy of MINA (not in the released mina-core 1.0.10): told when a write request is queued on a session, when
 * bytes of it have been written, and when it is complete.
 */
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long totalWriteCount);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
