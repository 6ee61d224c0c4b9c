package com.elronor.xml.util.transform;

public class CycloneTemplateTransformerException extends Exception {

	public CycloneTemplateTransformerException() {
		super();
	}

	public CycloneTemplateTransformerException(String msg) {
		super(msg);
	}

	public CycloneTemplateTransformerException(String msg, Throwable nestedException) {
		super(msg, nestedException);
	}

	public CycloneTemplateTransformerException(Throwable nestedException) {
		super(nestedException);
	}

}
