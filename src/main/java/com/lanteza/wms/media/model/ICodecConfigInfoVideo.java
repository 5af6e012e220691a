/*
 * Video parameters a codec config decoder reports: codec, coded and display size, profile, level
 * and frame rate.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	public int getCodec();

	public int getFrameWidth();

	public int getFrameHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public int getProfile();

	public int getLevel();

	public double getFrameRate();
}
