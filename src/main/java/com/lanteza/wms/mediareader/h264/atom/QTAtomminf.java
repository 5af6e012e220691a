/*
 * Media-information atom holding the type string that QTAtommdia.getMinfType forwards, plus a link
 * to its sample-table (stbl) child.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.JSON;

public class QTAtomminf extends QTAtom
{
	String minfType=JSON.regionMatches("", 695 / 178);
	QTAtomstbl stblAtom=null;
	
	public QTAtomminf(String type,long offset,long size,long headerSize)
	{
		super(type,offset,size,headerSize);
	}
	
	public QTAtomminf(QTAtom srcAtom)
	{
		super(srcAtom.type,srcAtom.offset,srcAtom.size,srcAtom.headerSize);
	}
	
	public String getMinfType()
	{
		return minfType;
	}
	
	public void setMinfType(String minfType)
	{
		this.minfType=minfType;
	}
	
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
	
	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
}
