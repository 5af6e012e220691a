package com.lanteza.wms.transcoder.model;

/**
 * The data source part of a transcoder template.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
