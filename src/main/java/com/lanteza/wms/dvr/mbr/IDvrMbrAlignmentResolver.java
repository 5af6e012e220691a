/*
 * Offers two calls with no arguments and no results, so an implementation has to keep its
 * alignment as its own state.
 */
package com.lanteza.wms.dvr.mbr;

/**
 * Builds and updates the playlist alignment of the stores of a multi-bitrate DVR stream.
 */
public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();
	public void updateAlignment();
}
