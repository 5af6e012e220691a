/*
 * Each round opens with onValidateMediaCastersStart and closes with onValidateMediaCastersStop.
 * Between them, onValidateMediaCaster and onResetMediaCaster are called for single casters with
 * their application instance, and each returns a boolean answer for that caster.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Asked by the media casters whether each one is sound (and to reset it), in rounds marked by start and stop.
 */
public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);

	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);

	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);

	public void onValidateMediaCastersStop(IApplicationInstance appInstance);
}
