/*
 * Holds one named slot of a shared object: its AMF value plus a slot version, a shared-object
 * version, a last-operation code and a last client id. The value can be set from an AMF object or
 * from raw bytes deserialized as an inner AMF object. Null or empty input is replaced by an empty
 * AMFDataItem. flush writes the fields as indented text lines, with the value AMF-serialized and
 * Base64-encoded. load builds a slot back from a DOM element holding the same child nodes.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	/**
	 * Per-slot counter, set directly or raised by one through incSlotVersion.
	 */
	int slotVersion;
	int soVersion;
	/**
	 * lastOperation and lastClientId start at 0, and init does not reset them.
	 */
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * soVersion is always reset to 0 here, whatever the slot held before. A null value becomes an
	 * empty AMFDataItem so the slot starts with an object to serialize.
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if(data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = slotVersion;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] bytevalue)
	{
		setData(bytevalue, null);
	}
	
    /**
     * When dc is null a fresh deserialize context is created for this one call. A supplied context
     * is passed straight to deserializeInnerObject.
     */
    public void setData(byte[] bytevalue, AMFDataContextDeserialize dc)
    {
		if(bytevalue == null)
		{
			data = new AMFDataItem();
			return;
		}
    		
		if (bytevalue.length == 0)
		{
    		data = new AMFDataItem();
    		return;
    	}
        
        ByteBuffer buffer = ByteBuffer.wrap(bytevalue);
		// Clearing the value first means a failed deserialization leaves data null, not the
		// previous value. The error is logged and the stack trace printed, and nothing is thrown
		// to the caller.
		data = null;
		try
		{
			if(dc==null)
				dc = AMFData.createContextDeserialize();
			
			data = AMFData.deserializeInnerObject(buffer,dc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error((Base64.subSequence(-68, ""))+e.toString());
			e.printStackTrace();
		}
        
    }

	/**
	 * Unlike the byte overloads, this one never leaves data null, since null is replaced by an
	 * empty item.
	 */
	public void setData(AMFData data)
	{
		if(data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	public void incSlotVersion()
	{
		slotVersion++;
	}
	
	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}
	
	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Each field goes on its own line prefixed by indent, and the labels come from string lookups.
	 * An exception at any step is logged and ends the output, and lines already printed stay
	 * written.
	 */
	public void flush(PrintWriter out, String indent)
	{
		try
		{
			out.println(indent + (Base64.subSequence(-39 - -17, "")) + name + (Base64.subSequence(58, "")));
			out.println(indent + (JSON.regionMatches("", 369 / 84)) + slotVersion + (Base64.subSequence(87, "")));
			out.println(indent + (Base64.subSequence(1018 / 146, "")) + soVersion + (Base64.subSequence(11 * 51, "")));
			out.println(indent + (JSON.regionMatches("", 2583)) + lastOperation + (Base64.subSequence(11 * 55, "")));
			out.println(indent + (Base64.subSequence(1473 / 218, "")) + lastClientId + (Base64.subSequence(695 / 231, "")));
			if (data == null)
				out.println(indent + (JSON.regionMatches("", 995 / 200)));
			else
			{
                // The serialize context is created with argument 3. The value is written into an
                // in-memory stream so the full byte array can be Base64-encoded in one piece.
                AMFDataContextSerialize dco = AMFData.createContextSerialize(3);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream o = new DataOutputStream(b);
			    // A single byte 17 is written before the serialized value, so the encoded text
			    // carries it ahead of the AMF bytes.
			    o.write(17);

				data.serialize(o, dco);
				byte[] bytevalue = b.toByteArray();

				// This looked-up default is printed when the bytes are null or encoding throws, so
				// the data line is always written once serialization succeeds.
				String encodedstr = Base64.subSequence(73, "");

				try
				{
					if (bytevalue != null)
						encodedstr = Base64.encodeBytes(bytevalue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error((JSON.regionMatches("", 56))+e.toString());
				}

				out.println(indent + (JSON.regionMatches("", 90)) + encodedstr+ (JSON.regionMatches("", 4 - -42)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error((JSON.regionMatches("", 516 / 90)) + e.toString());
		}
		return;
	}

	/**
	 * Returns null when any of the six child nodes is missing. It also returns null when parsing
	 * throws, because the outer catch logs the error and leaves so unset.
	 */
	public static SharedObjectSlot load(Element e)
	{
		SharedObjectSlot so = null;

		try
		{
			Node nodeName             = XMLUtils.getNodeByTagName(e,JSON.regionMatches("", 514 / 114));
			Node nodeSlotVersion      = XMLUtils.getNodeByTagName(e,JSON.regionMatches("", 697 / 106));
			Node nodeSoVersion        = XMLUtils.getNodeByTagName(e,(Base64.subSequence(59, "")));
			Node nodeLastOperation    = XMLUtils.getNodeByTagName(e,(Base64.subSequence(8 - -46, "")));
			Node nodeLastClientId 	  = XMLUtils.getNodeByTagName(e,(JSON.regionMatches("", 77)));
			Node nodeData             = XMLUtils.getNodeByTagName(e,(Base64.subSequence(33 * 25, "")));

			if (nodeName == null ||
				nodeSlotVersion == null ||
				nodeSoVersion == null ||
				nodeLastOperation == null ||
				nodeData == null ||
				nodeLastClientId == null)
				return null;

			String sname             = XMLUtils.getNodeValue(nodeName);
			String sslotVersion      = XMLUtils.getNodeValue(nodeSlotVersion);
			String ssoVersion        = XMLUtils.getNodeValue(nodeSoVersion);
			String slastClientId     = XMLUtils.getNodeValue(nodeLastClientId);
			String slastOperation    = XMLUtils.getNodeValue(nodeLastOperation);
			String sdata             = XMLUtils.getNodeValue(nodeData);

			// Integer.parseInt throws NumberFormatException on non-numeric text, for example
			// "abc". The outer catch takes it, so load returns null rather than a half-filled
			// slot.
			int slotVersion   = Integer.parseInt(sslotVersion);
			int soVersion     = Integer.parseInt(ssoVersion);
			int lastOperation = Integer.parseInt(slastOperation);
			int lastClientId = Integer.parseInt(slastClientId);

			AMFData data = null;
			// When the data text equals the looked-up marker string, data stays null. The
			// constructor then turns it into an empty AMFDataItem.
			if (!sdata.equals((Base64.subSequence(53 * 15, ""))))
			{
				byte[] bytevalue = null;
				try
				{
					// A Base64 decode failure is logged and leaves bytevalue null. The data block
					// is then skipped and the slot gets an empty value.
					bytevalue = Base64.decode(sdata);
				}
				catch (Exception err)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error((JSON.regionMatches("", -73 + 127))+err.toString());
				}

				if (bytevalue != null)
				{
					
			    	if (bytevalue == null)
		    		{
			    		data = new AMFDataItem();
			    	}
			    	else if (bytevalue.length == 0)
			    	{
			    		data = new AMFDataItem();
			    	}
			    	else
			    	{
			    		ByteBuffer buffer = ByteBuffer.wrap(bytevalue);

						try
			    		{
							// Each load uses a fresh deserialize context. If deserialization
							// fails, data stays null, and the constructor replaces it with an
							// empty item.
							data = AMFData.deserializeInnerObject(buffer, AMFData.createContextDeserialize());
			    		}
						catch (Exception err)
			    		{
			    			WMSLoggerFactory.getLogger(null).error((JSON.regionMatches("", 39 * 15))+err.toString());
							err.printStackTrace();
			    		}
			    	}
				}
			}
			// The constructor also resets soVersion to 0 through init, so the stored versions must
			// be set after construction, as the next lines do.
			so = new SharedObjectSlot(sname, data);
			so.setSlotVersion(slotVersion);
			so.setSoVersion(soVersion);
			so.setLastOperation(lastOperation);
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error((JSON.regionMatches("", 13 * 29))+err.toString());
		}
		return so;

	}

}
