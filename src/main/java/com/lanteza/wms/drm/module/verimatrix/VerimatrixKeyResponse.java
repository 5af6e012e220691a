/*
 * Plain result holder with public fields; code starts at 0, so an untouched response is never a
 * good key.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The answer of the Verimatrix key server: the HTTP code, the key bytes, and the key's location (the URL
 * players fetch it from) and the location base it is built on.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * True for a successful answer carrying an HLS (AES-128) key.
	 */
	public boolean isGoodKey()
	{
		// The key length must equal ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH exactly, so a 2xx
		// answer with a shorter or longer key fails.
		return code >= 200 && code < 300 && key != null && key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH;
	}
}
