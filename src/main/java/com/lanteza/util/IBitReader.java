/*
 * Contract for reading bit fields in order from a byte array: getInt and skip move on, while
 * peekInt looks ahead.
 */
package com.lanteza.util;

/**
 * Reads a byte array bit by bit, most significant bit first.
 */
public interface IBitReader
{
	/**
	 * The next numBits bits (at most 32) as an unsigned value.
	 */
	public int getInt(int numBits);

	/**
	 * The next numBits bits, without moving on.
	 */
	public int peekInt(int numBits);

	public void skip(int numBits);

	/**
	 * The count of bits left.
	 */
	public int remaining();
}
