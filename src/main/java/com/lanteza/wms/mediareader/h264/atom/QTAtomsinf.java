/*
 * Represents a sinf box and carries the PlayReady track info found inside it, which is null until
 * setPlayReadyTrackInfo is called. QTAtomstbl reads that info through its sinf atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * The protection scheme information box of an encrypted sample entry, with the PlayReady track encryption
 * values (algorithm, IV size, key id) found in it.
 */
public class QTAtomsinf extends QTAtom
{
	private PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomsinf(QTAtom srcAtom)
	{
		super(srcAtom.type, srcAtom.offset, srcAtom.size, srcAtom.headerSize);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
