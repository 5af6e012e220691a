/*
 * Holds what a udta box yields: a name, a payload type number and its string (starting at -1 and
 * null), and hinf entries keyed by type.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user data box: its name, and the hint information (hinf) of a hint track with the RTP payload type (payt).
 */
public class QTAtomudta extends QTAtom
{
	private String name = null;
	private int paytType = -1;
	private String paytStr = null;
	/**
	 * Insertion-ordered; adding a type that is already present replaces its bytes but keeps its
	 * first position.
	 */
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomudta(QTAtom srcAtom)
	{
		super(srcAtom.type, srcAtom.offset, srcAtom.size, srcAtom.headerSize);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}
}
