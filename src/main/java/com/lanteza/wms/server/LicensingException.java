/*
 * A checked exception that carries only its message, so callers must declare it or catch it.
 */
package com.lanteza.wms.server;

/**
 * Thrown where a feature needs a licence that the server does not hold.
 */
public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
