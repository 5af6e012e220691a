/*
 * Plain mutable holder for per-track values (data type, algorithm id, IV size and key id) with no
 * validation; the numeric fields start at 0, and the key id array is stored and returned by
 * reference.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo {

	private String dataType = Base64.subSequence(1148 / 248, "");
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	
	public PlayReadyTrackInfo() {}
	
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public int getAlgorithmID() {
		return algorithmID;
	}
	public void setAlgorithmID(int algorithmID) {
		this.algorithmID = algorithmID;
	}
	public int getIvSize() {
		return ivSize;
	}
	public void setIvSize(int ivSize) {
		this.ivSize = ivSize;
	}
	public byte[] getKeyID() {
		return keyID;
	}
	public void setKeyID(byte[] keyID) {
		this.keyID = keyID;
	}
}
