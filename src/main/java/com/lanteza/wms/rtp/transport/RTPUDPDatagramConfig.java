/*
 * Holds the settings for the vhost's RTP UDP sockets, with defaults, as plain getters and setters.
 * configureSessionConfig copies the generic socket options onto a MINA datagram session config.
 * The multicast and packet-size settings are not applied there; code that reads them through the
 * getters uses them.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Socket settings of the vhost's UDP (RTP) sockets, incoming and outgoing.
 */
public class RTPUDPDatagramConfig
{
	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	/**
	 * 65000-byte receive and send buffers by default.
	 */
	private int receiveBufferSize = 65000;
	private int sendBufferSize = 65000;
	/**
	 * 0 means the traffic class is left unset.
	 */
	private int trafficClass = 0;
	private int multicastTimeout = 50;
	/**
	 * Default maximum size of a received datagram, in bytes.
	 */
	private int datagramMaximumPacketSize = 8192;

	/**
	 * reuseAddress is always applied. Buffer sizes and traffic class are applied only when
	 * positive, so 0 or a negative value leaves the session config's own default in place.
	 */
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		sessionConfig.setReuseAddress(reuseAddress);
		if (receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			sessionConfig.setSendBufferSize(sendBufferSize);
		if (trafficClass > 0)
			sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
