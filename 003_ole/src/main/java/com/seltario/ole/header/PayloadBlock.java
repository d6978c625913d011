package com.seltario.ole.header;

import java.util.Arrays;

/**
 * The content of an OLE object: the bytes that follow its header.
 */
public class PayloadBlock {

	private final byte[] content;

	public PayloadBlock(byte[] raw, int offset) {
		this.content = Arrays.copyOfRange(raw, offset, raw.length);
	}

	public byte[] toStream() {
		return content.clone();
	}
}
