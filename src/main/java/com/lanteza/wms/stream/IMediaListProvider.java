package com.lanteza.wms.stream;

/**
 * A provider of media lists that an application instance may be given (ApplicationInstance.setMediaListProvider).
 */
public interface IMediaListProvider
{
}
