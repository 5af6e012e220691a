/*
 * An encryptor reports whether it works on whole chunks, with lastChunk marking the final piece,
 * or on samples, meaning video NAL units and audio frames with a header size.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo, int firstSequence, int streamIndex);
	public void close();
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
	public byte[] encryptChunk(byte[] src, int pos, int length, boolean lastChunk);
	public byte[] encryptVideoNALUnit(byte[] src, int pos, int length);
	public byte[] encryptAudioFrame(int audioCodecId, byte[] src, int pos, int length, int headerSize);
}
