package com.lanteza.wms.transcoder.model;

/**
 * The settings object that TranscoderSessionNative.vodTranscodeFrames hands to the native engine. No Java code
 * in the server sets or reads a member of it.
 */
public class TranscoderNativeVODTranscoderSettings
{
}
