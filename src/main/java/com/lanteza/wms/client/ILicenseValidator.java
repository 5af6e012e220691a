/*
 * Decides whether a LicenseCounter may accept a LicenseHolder, given key bytes.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key);
}
