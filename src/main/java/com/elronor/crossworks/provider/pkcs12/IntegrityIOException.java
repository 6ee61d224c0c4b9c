package com.elronor.crossworks.provider.pkcs12;

import java.io.IOException;

/**
 * The integrity check (MAC) of a PKCS #12 file failed: the file was changed or the password is
 * wrong.
 */
public class IntegrityIOException extends IOException {

	private static final long serialVersionUID = 1L;

	public IntegrityIOException(String message) {
		super(message);
	}
}
