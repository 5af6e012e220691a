/*
 * Public fields only: sequence gives its place in order, and reqType and buffer hold the request.
 */
package com.lanteza.wms.request;

/**
 * An RTMPT request that came ahead of its turn: kept by sequence number until the ones before it arrive.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
