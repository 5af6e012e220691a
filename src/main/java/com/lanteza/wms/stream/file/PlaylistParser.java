package com.lanteza.wms.stream.file;

/**
 * A parser of playlist files; PlaylistParserFactory makes one from its class name.
 */
public interface PlaylistParser
{
}
