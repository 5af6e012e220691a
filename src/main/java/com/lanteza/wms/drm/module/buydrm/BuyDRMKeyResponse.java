/*
 * Mutable field bag filled by the request code. BuyDRMKeyCache reads code 0 as no answer and any
 * other non-2xx code as a failure; otherwise it decodes contentKey and keyChecksum from base64.
 */
package com.lanteza.wms.drm.module.buydrm;

/**
 * The answer of the BuyDRM key server to a key request (BuyDRMUtils.keyRequestFast): the HTTP code (500 with
 * errorStr when the answer carries an error or no usable body) and the key's parts as the server sends them:
 * key id (GUID, upper case), content key and checksum (base64), license URL, WRM DS id and the custom attributes.
 */
public class BuyDRMKeyResponse
{
	public int code = 0;
	public String errorStr = null;
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
}
