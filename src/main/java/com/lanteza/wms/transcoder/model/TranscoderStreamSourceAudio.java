package com.lanteza.wms.transcoder.model;

/**
 * The audio source part of a transcoder template.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
