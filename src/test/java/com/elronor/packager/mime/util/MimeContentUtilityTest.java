package com.elronor.packager.mime.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.junit.Test;

/** Content written into a pipe on its own thread. */
public class MimeContentUtilityTest {

	/** A part whose writing fails part way gives its reader an error instead of a shortened end of stream. */
	@Test(expected = IOException.class)
	public void failedWriteIsThrownToTheReader() throws Exception {
		InputStream in = MimeContentUtility.createPipedInputStream(new MimeBodyPart() {
			@Override
			public void writeTo(OutputStream os) throws IOException, MessagingException {
				os.write("Content-Type: text/plain\r\n".getBytes());
				throw new MessagingException("no body");
			}
		});
		in.readAllBytes();
	}
}
