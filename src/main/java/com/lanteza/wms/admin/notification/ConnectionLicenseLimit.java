/*
 * Holds five string fields, each with a plain getter and setter, and joins them into one line of
 * text in toString. Because the class is Serializable, these non-transient fields are written out
 * with the object.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * Every field starts null and no setter checks its argument, so any getter may return null.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Each label comes from a helper call on a string and an int. A field value is
		// concatenated right after its label, so a null field prints as the text null.
		sb.append(JSON.regionMatches("Bmmj`esafdGenkact^zy|b-c", 17 * 17));
		sb.append(Base64.subSequence(-40 - -51, "}db}{^p\u007fv)") + vhostName);
		sb.append(Base64.subSequence(31 + 5, "(dvwd`ijxdaa^p\u007fv)") + applicationName);
		sb.append(JSON.regionMatches("`,>?<812 <99\u00117)/=3=:N`of9", 39 - 59) + applicationInstanceName);
		sb.append(Base64.subSequence(39 * 47, "%c{Mij}uba.") + ipAddress);
		sb.append(JSON.regionMatches("1lzfdpqaw;", 91 - 62) + referrer);
		// This closing brace is appended literally after the last field value.
		sb.append("}");
		return sb.toString();
	}

}
