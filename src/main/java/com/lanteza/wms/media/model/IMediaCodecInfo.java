package com.lanteza.wms.media.model;

/**
 * The codec description of a media packet: MediaCodecInfoBase with its audio and video kinds. Its users
 * test for and cast to the kind they need.
 */
public interface IMediaCodecInfo
{
}
