/*
 * Media atom that adds timescale, duration, a language code and a subtype string to the base atom,
 * and links to its minf child. getMinfType forwards to that child and falls back to a fixed string
 * when no child is attached.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom=null;
	long timescale=0;
	long duration=0;
	int language=0;
	String subType=Base64.subSequence(11 + 18, "");
	
	public QTAtommdia(String type,long offset,long size,long headerSize)
	{
		super(type,offset,size,headerSize);
	}
	
	/**
	 * Only the four base fields come from srcAtom; timescale, duration, language, subtype and the
	 * minf link keep their defaults until the setters run.
	 */
	public QTAtommdia(QTAtom srcAtom)
	{
		super(srcAtom.type,srcAtom.offset,srcAtom.size,srcAtom.headerSize);
	}
	
	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}
	
	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
	
	public String getMinfType()
	{
		// Without a minf child the track gets the fixed fallback type rather than a classified
		// one.
		if(minfAtom!=null)
			return minfAtom.getMinfType();
		return Base64.subSequence(199 / 42, "");
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	@Override
	public String toString()
	{
		return Base64.subSequence(93 + 109, "")+super.type+Base64.subSequence(2 - -26, "")+super.offset+Base64.subSequence(127 + 85, "")+super.size+Base64.subSequence(43 * 5, "")+timescale+JSON.regionMatches("", 53 + 39)+duration+JSON.regionMatches("", -5 - -43)+subType+"";
	}
}
