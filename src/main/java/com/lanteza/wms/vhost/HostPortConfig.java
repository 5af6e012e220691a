/*
 * Extends MINA's SocketSessionConfigImpl, so the inherited socket options plus its own backlog,
 * connect timeout and read buffer size form one template that is copied onto MINA acceptor and
 * connector configs. configureSocketAcceptor sets reuse-address and backlog, and
 * configureSocketConnector sets the connect timeout. Both then hand the target's session config to
 * applySessionConfig, which copies each option in turn. With debug logging on, every step logs the
 * old and the new value before overwriting it. An exception ends the copy and is logged, not
 * thrown, so options after the failing one keep their previous values.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;
import org.apache.mina.common.support.MinaAdditions;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Length of the pending-connection queue, passed to the acceptor's setBacklog.
	 */
	private int acceptorBackLog = 100;
	/**
	 * Kept in milliseconds and turned into whole seconds only for connectors.
	 */
	private int connectionTimeout = 10000;
	/**
	 * Applied through MinaAdditions.setReadBufferSize, separately from the inherited receive
	 * buffer size.
	 */
	private int readBufferSize = 65000;
	

	/**
	 * Copies reuse-address, receive buffer, read buffer, send buffer, traffic class, keep-alive,
	 * OOB inline, linger and TCP no-delay from this object onto the target, each setter preceded
	 * by an optional debug line.
	 */
	private final void applySessionConfig(SocketSessionConfig config)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
    	// Setting the logger to null when debug is off lets each step skip building its message
    	// with one null check.
    	if (!logger.isDebugEnabled())
    		logger = null;	
    	
    	try
    	{
	        if (logger != null)
	        	logger.debug(Base64.subSequence(366 / 83, "") + config.isReuseAddress() + Base64.subSequence(-67 + 69, "") + isReuseAddress());
	        config.setReuseAddress(isReuseAddress());
	
	        if (logger != null)
	        	logger.debug(Base64.subSequence(75 + 90, "") + config.getReceiveBufferSize()+ JSON.regionMatches("", 25 + 97) + getReceiveBufferSize());
	        config.setReceiveBufferSize(getReceiveBufferSize());
	
	        if (logger != null)
	        	logger.debug(Base64.subSequence(47 * 17, "") + MinaAdditions.getReadBufferSize(config) + JSON.regionMatches("", -33 + 124) + getReadBufferSize());
	        // The read buffer size is not set by a setter on the session config; the MinaAdditions
	        // helper reads and writes it instead.
	        MinaAdditions.setReadBufferSize(config, getReadBufferSize());
	
	        if (logger != null)
	        	logger.debug(JSON.regionMatches("", 436 / 63)+ config.getSendBufferSize() + JSON.regionMatches("", 591 / 152) + getSendBufferSize());
	        config.setSendBufferSize(getSendBufferSize());
	
	        if (logger != null)
	        	logger.debug(Base64.subSequence(78 + 79, "") + config.getTrafficClass() + Base64.subSequence(1429 / 248, "") + getTrafficClass());
	        config.setTrafficClass(getTrafficClass());
	
	        if (logger != null)
	        	logger.debug(Base64.subSequence(5 * 55, "") + config.isKeepAlive() + Base64.subSequence(539 / 102, "") + isKeepAlive());
	        config.setKeepAlive(isKeepAlive());
	
	        if (logger != null)
	        	logger.debug(Base64.subSequence(258 / 55, "") + config.isOobInline() + Base64.subSequence(15 - -57, "") + isOobInline());
	        config.setOobInline(isOobInline());
	
	        if (logger != null)
	        	logger.debug(Base64.subSequence(16 - 20, "") + config.getSoLinger() + Base64.subSequence(25 + 53, "") + getSoLinger());
	        config.setSoLinger(getSoLinger());
	
	        if (logger != null)
	        	logger.debug(Base64.subSequence(115 - 103, "") + config.isTcpNoDelay() + JSON.regionMatches("", 9 * 41) + isTcpNoDelay());
	        config.setTcpNoDelay(isTcpNoDelay());
    	}
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.regionMatches("", 22 + 28) + e.toString());
        }
    }	
	
	public void configureSocketConnector(SocketConnectorConfig config)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
    	try
    	{
	        // The connector's session config is cast to the socket type; if it is null, the
	        // session options are skipped and only the timeout is set.
	        SocketSessionConfig soConfig = (SocketSessionConfig)config.getSessionConfig();
	        if (soConfig != null)
	        	applySessionConfig(soConfig);
	        
	        // connect timeout is configured in milliseconds but applied in seconds, at least 1
	        int conTimeout = getConnectionTimeout() / 1000;
	        if (conTimeout < 1)
	        	conTimeout = 1;
	        
	        if (logger != null)
	        	logger.debug(JSON.regionMatches("", -12 - -20) + config.getConnectTimeout()+ Base64.subSequence(96 - 6, "") + conTimeout);
	        config.setConnectTimeout(conTimeout);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.subSequence(453 / 121, "") + e.toString());
    	}
	}
	/**
	 * Steps run in this order: reuse-address on the acceptor, the backlog, then the session
	 * options; a failure in any step skips the steps after it.
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig config)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
    	if (!logger.isDebugEnabled())
    		logger = null;	
    	
    	try
    	{
	        if (logger != null)
	        	logger.debug(Base64.subSequence(-63 - 53, "") + config.isReuseAddress() + JSON.regionMatches("", 39 * 7) + isReuseAddress());
	        config.setReuseAddress(isReuseAddress());
	        
	        config.setBacklog(getAcceptorBackLog());

	        SocketSessionConfig soConfig = (SocketSessionConfig)config.getSessionConfig();
	        if (soConfig != null)
	        	applySessionConfig(soConfig);
    	}
       	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.subSequence(37 * 63, "") + e.toString());
       	}
    }
	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}
	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	/**
	 * Milliseconds; any value below 2000, including zero or a negative one, becomes a one-second
	 * connector timeout.
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	public int getReadBufferSize()
	{
		return readBufferSize;
	}
	/**
	 * Read only when a configure method runs, so a change affects configs set up afterwards.
	 */
	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
}
