package com.lanteza.wms.mediacaster.rtp;

/**
 * The side that a session description is fetched for (the RTPMediaCaster that publishes its stream).
 */
public interface IRTPSessionDescriptionSessionHandler
{
}
