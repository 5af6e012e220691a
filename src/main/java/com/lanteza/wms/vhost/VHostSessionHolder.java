/*
 * Groups one network session with its vhost, client, protocol and idle listener. All fields are
 * public and start unset, with protocol at -1.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public Client client = null;
	public int protocol = -1;
	public IIdleNotify idleNotify = null;
}
