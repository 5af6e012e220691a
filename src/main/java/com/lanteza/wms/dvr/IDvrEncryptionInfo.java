/*
 * Implementations report their serialized size and write themselves either to a new array or into
 * a given array at a position.
 */
package com.lanteza.wms.dvr;

/**
 * Encryption information recorded with DVR chunks (1 = HLS/Cupertino, 2 = PlayReady).
 * The serialized form starts with a version byte followed by the encryption type byte.
 */
public interface IDvrEncryptionInfo extends Cloneable
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] dst, int dstPos);
	public Object clone() throws CloneNotSupportedException;

	// The HLS (AES) key and method of an encryption. Encryptions that hold no such key (PlayReady key
	// info holds a content key, not an HLS key) have none and take none.
	public default byte[] getEncKeyBytes()
	{
		return null;
	}

	public default void setEncKeyBytes(byte[] encKeyBytes)
	{
		// Setting a key on a type that holds none throws rather than being ignored.
		throw new UnsupportedOperationException("encryption type " + getEncryptionType() + " holds no HLS key");
	}

	public default int getEncMethod()
	{
		// Returns 0 for types that have no HLS method.
		return 0;
	}
}
