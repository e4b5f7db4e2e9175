/*
 * Stand-in for the Parse SDK's ParseFile: a named block of bytes. The hosted file storage is gone,
 * so the file keeps its own bytes and the objects that hold it keep it in the in-memory store.
 */
package com.parse;

public class ParseFile {

	private final byte[] mData;

	/** The name only served the hosted storage; the bytes are all the store needs. */
	public ParseFile(String name, byte[] data) {
		mData = data;
	}

	/** Nothing to upload: the bytes stay with this file, which the saving object holds. */
	public void save() throws ParseException {
	}

	public byte[] getData() throws ParseException {
		return mData;
	}
}
