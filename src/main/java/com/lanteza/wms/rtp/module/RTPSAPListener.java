/*
 * Runs a thread that joins a multicast group, receives SAP announcement datagrams, and parses each
 * one longer than 8 bytes into an RTPSAPEvent for the registered IRTPSAPEvent listener. run opens
 * the socket once. It then loops on receive with a short socket timeout, so it can re-check the
 * quit flag under the object's lock between datagrams. quit only sets that flag, and isRunning
 * turns false once the loop exits. Port, address, timeout, buffer size and reuse settings are read
 * when the socket is opened, so they take effect only if set before start().
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * Starts true and is cleared only when run leaves its loop; like quitRequested, it is read and
	 * written under this object's monitor.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	
	private int port = 9875;
	private String address = JSON.regionMatches("",1038/165);
	/**
	 * Receive timeout in milliseconds; it bounds how long a quit request waits before the loop
	 * notices it.
	 */
	private int timeout = 100;
	/**
	 * Sizes both the socket receive buffer and the packet array allocated in run.
	 */
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	
	private IRTPSAPEvent listener = null;
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	@SuppressWarnings("resource")
	private final MulticastSocket openSocket()
	{
		MulticastSocket sock = null;
		
		try
		{
			sock = new MulticastSocket(port);			
			sock.setSoTimeout(timeout);
			sock.setReceiveBufferSize(receiveBufferSize);
			sock.setReuseAddress(reuseAddress);
			
			sock.joinGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.regionMatches("",33*5) + e.toString());
			sock = null;
		}
		
		return sock;
	}
	
	/**
	 * Leaves the group named by the current address, then closes; a null socket is ignored and
	 * errors are only logged.
	 */
	private final void closeSocket(MulticastSocket serverSock)
	{
		try
		{
			if (serverSock != null)
			{
				serverSock.leaveGroup(InetAddress.getByName(address));
				serverSock.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.regionMatches("",40 + 6) + e.toString());
		}
	}
	
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.subSequence(43 - 36,"") + address + "" + port);

		MulticastSocket serverSock = openSocket();
		
		// One buffer and packet object serve every receive; each parsed field is copied into
		// arrays or new strings, so reusing the buffer does not disturb events already delivered.
		byte[] buffer = new byte[receiveBufferSize];
		DatagramPacket buff = new DatagramPacket(buffer,buffer.length);

		while (true)
		{
			synchronized(this)
			{
				// A null socket means openSocket failed, so the thread ends without receiving
				// anything.
				if (quitRequested || serverSock == null)
				{
					running = false;
					break;
				}
			}

			try
			{
				serverSock.receive(buff);
				
				if (buff.getLength() > 0)
				{
					byte[] pktBuffer = buff.getData();
					int pktBufferLen = buff.getLength();
	
					if (pktBufferLen > 8)
					{
						RTPSAPEvent sapevent = new RTPSAPEvent();
						
						int offset = 0;
	
						// Byte 0 holds the version in bits 7-5, the IPv6 flag in bit 4, delete in
						// bit 2, encrypted in bit 1 and compressed in bit 0. For example, 0x20
						// gives version 1, IPv4 and no flags set.
						sapevent.version = (pktBuffer[offset] >> 5) & 0x07;
						sapevent.isIPV6 = (((pktBuffer[offset] >> 4) & 0x01) == 1) ? true : false;
						sapevent.isDelete = (((pktBuffer[offset] >> 2) & 0x01) == 1) ? true : false;
						sapevent.isEncrypt = (((pktBuffer[offset] >> 1) & 0x01) == 1) ? true : false;
						sapevent.isCompress = ((pktBuffer[offset] & 0x01) == 1) ? true : false;
						offset++;
	
						// Byte 1 is used as the byte count of authentication data after the source
						// address, and bytes 2-3 as the hash id.
						int authLen = BufferUtils.byteArrayToInt(pktBuffer,offset,1);
						offset++;
						sapevent.hashId = BufferUtils.byteArrayToInt(pktBuffer,offset,2);
						offset+=2;
						
						// Takes 16 address bytes when the IPv6 flag is set and 4 otherwise, so an
						// IPv4 packet with no auth data has its payload at offset 8. A packet
						// shorter than this header throws, and the outer catch logs it.
						sapevent.srcAddress = new byte[sapevent.isIPV6?16:4];
						System.arraycopy(pktBuffer,offset, sapevent.srcAddress,0,sapevent.srcAddress.length);
						offset+=sapevent.srcAddress.length;
	
						sapevent.authData = null;
						if (authLen > 0)
						{
							sapevent.authData = new byte[authLen];
							System.arraycopy(pktBuffer,offset, sapevent.authData,0,sapevent.authData.length);
							offset+=sapevent.authData.length;
						}
	
						// These defaults stay when the packet is encrypted, has nothing after the
						// header, or fails to decompress.
						sapevent.payloadType = Base64.subSequence(7 - -23,"");
						sapevent.payload = "";
						if (!sapevent.isEncrypt && (pktBufferLen-offset) > 0)
						{
							byte[] decompData = pktBuffer;
							int decompOffset = offset;
							// decompLen is an end index, not a length: the payload is
							// decompData[decompOffset, decompLen). The compressed branch keeps
							// this form by setting the offset to 0 and the end to the inflated
							// byte count.
							int decompLen = pktBufferLen;
							
							Inflater decompresser = null;
							
							if (sapevent.isCompress)
							{
								// Output room is five times the compressed size; inflate is called
								// once, so output beyond that is not read.
								byte[] zbuff = new byte[(decompLen-decompOffset)*5];
								int nzbytes = 0;
								try 
								{
					    			   decompresser = new Inflater();
					    			   decompresser.setInput(pktBuffer,offset, decompLen-decompOffset);
					    			   nzbytes = decompresser.inflate(zbuff);
					    			   decompresser.end();        				
					    		} 
					    		catch (Exception e) {}
								
								// No inflated bytes, including after a swallowed exception, leaves
								// the payload type and payload at their defaults.
								if (nzbytes > 0)
								{
									decompData = zbuff;
									decompOffset = 0;
									decompLen = nzbytes;
								}
								else
									decompData = null;
							}
							
							if (decompData != null)
							{
								// Scans for a NUL byte. For the region "ab\0cd" the type becomes
								// "ab", the offset moves 3 bytes and the payload becomes "cd". If
								// no NUL is found the offset is unchanged, so the whole region
								// becomes the payload.
								int payloadTypeLen = 0;
								for(;payloadTypeLen<decompLen-decompOffset;payloadTypeLen++)
								{
									if (decompData[decompOffset+payloadTypeLen] == 0)
									{
										if (payloadTypeLen > 0)
										{
											try
											{
												sapevent.payloadType = new String(decompData,decompOffset,payloadTypeLen,JSON.regionMatches("",4 - -38));
											}
											catch(Exception e) {}
										}
										decompOffset += payloadTypeLen+1;
										break;
									}
									
								}
								if (decompOffset < decompLen)
								{
									try
									{
										sapevent.payload = new String(decompData,decompOffset,decompLen-decompOffset,JSON.regionMatches("",37*15));
									}
									catch(Exception e) {}
								}
							}
						}
						// Called on this receiving thread for every parsed packet, encrypted ones
						// included; a slow listener delays the next receive.
						if (listener != null)
							listener.onRTPSAPEvent(sapevent);
					}
	
				}
			}
			catch(SocketTimeoutException e)
			{
				//Just a timeout; go back to listening
			}
			catch(Exception e)
			{
				// Any other error, including one thrown by the listener, is logged and the loop
				// keeps receiving.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.subSequence(7 - 4,"") + e.toString());
			}
		}

		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.subSequence(61 + 104,""));
		// Runs after running was cleared, so isRunning can report false briefly before the socket
		// is closed.
		closeSocket(serverSock);
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return listener;
	}

	public void setRTPSAPListener(IRTPSAPEvent listener)
	{
		this.listener = listener;
	}
}
