package com.lanteza.wms.rtp.depacketizer;

/**
 * A transcoder that a depacketizer can hand its decoded stream to.
 */
public interface ITranscode
{
}
