/*
 * Holds a 512-byte buffer and a fileSize count that starts at zero.
 */
package com.aldaria.etcble.data;

public class FileBuffer {

	public byte[] buffer = new byte[512];
	public int fileSize = 0;

}
