/*
 * Licence counterpart of IConnectionNotify: a LicenseCounter reports accepted, rejected and ended
 * uses of a LicenseHolder, with wasCounted on disconnect.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date connectTime, long connectTimeStamp);
	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int rejectReasonId, Date connectTime, long connectTimeStamp);
	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean wasCounted, Date disconnectTime, long disconnectTimeStamp);
}
