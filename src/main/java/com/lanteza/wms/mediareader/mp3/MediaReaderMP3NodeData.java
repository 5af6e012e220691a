package com.lanteza.wms.mediareader.mp3;

/**
 * Per reader data of MediaReaderMP3 (its nodeData field); the reader keeps none yet.
 */
public class MediaReaderMP3NodeData
{
}
