package com.seltario.merge.pptx;

public class MergePptxException extends Exception {

	private static final long serialVersionUID = 1L;

	public MergePptxException(String message) {
		super(message);
	}
}
