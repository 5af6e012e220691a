/*
 * Carries one outgoing multicast stream. sendMessage passes data, together with this connection,
 * to the UDPSender shared through its MulticastOutgoing slot, while handleSendMessage writes a
 * datagram directly to the socket.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;
	
	public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket clientSocket, UDPSender sender, int connectorIndex)
	{
		this.parent = parent;
		this.socket = clientSocket;
		this.sender = sender;
		this.connectorIndex = connectorIndex; 
		this.isMulticast=true;
	}
	
	/**
	 * The packet has no address; it reaches the group because the socket was connected to it.
	 * Nothing is sent after isOpen is cleared, and send errors are only logged.
	 */
	public synchronized void handleSendMessage(byte[] buffer, int start, int length)
	{
		try
		{
			if (isOpen)
			{
				DatagramPacket clientPacket = new DatagramPacket(buffer, start, length);
				socket.send(clientPacket);
			}
		}
		catch (Exception e)
        {
    		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(JSON.regionMatches("", 319 / 70)+e.toString());
        }
	}

    /**
     * Synchronized on the connection, the same monitor disconnect holds while it closes the
     * socket.
     */
    @Override
    public synchronized void sendMessage(byte[] buffer, int start, int length)
	{
		try
		{
			if (isOpen)
			{
				sender.handleMessage(this, buffer, start, length);
			}
		}
		catch (Exception e)
        {
    		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(JSON.regionMatches("", 45 * 27)+e.toString());
        }
	}
   
}
