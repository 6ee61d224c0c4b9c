/*
 * Exercises Oftp2Message in two ways. A zlib-compressed EDIFACT payload is written and read back,
 * and a payload stream that fails after 5000 bytes must make writeTo throw. The round trip needs a
 * configured install and an initialized crypto layer, whose changes to the JVM's security
 * providers are undone in a finally block.
 */
package com.elronor.businessprotocols.oftp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.dalrolia.cmsmsg.exception.CmsMessageGeneralException;
import com.elronor.businessprotocols.oftp2.packaging.Oftp2Message;
import com.elronor.collaboration.CompressionType;
import com.elronor.crossworks.Crossworks;
import com.elronor.packager.content.InputStreamContent;
import com.elronor.packager.content.VirtualDataContent;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import org.junit.Test;

/**
 * A compressed OFTP 2.0 file as the sender packages it and the receiver unpackages it. The
 * receiver's MIC, which a signed EERP carries back, is the one the sender kept for the file; a
 * file whose payload fails while it is packaged is not written as complete.
 */
public class Oftp2MessageTest {

	@Test
	public void theReceiverComputesTheSendersMicOfACompressedFile() throws Exception {
		InstallConf.conf();
		// The providers are captured before initialize changes the list; the finally block removes
		// every provider and re-adds the snapshot in its original order.
		Provider[] jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		try {
			roundTrip();
		} finally {
			Crossworks.resetInstance();
			for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
			for (Provider p : jvmProviders) Security.addProvider(p);
		}
	}

	@Test
	public void aFileWhosePayloadFailsMidwayIsNotWrittenAsComplete() throws Exception {
		Oftp2Message out = new Oftp2Message();
		out.setCompressionType(CompressionType.fromString("ZLIB"));
		// SequenceInputStream serves 5000 zero bytes and then moves to a stream whose read throws,
		// so the failure hits partway through compression.
		out.setPayload(new InputStreamContent(new SequenceInputStream(new ByteArrayInputStream(new byte[5000]),
				new InputStream() {
					public int read() throws IOException {
						throw new IOException("disk gone");
					}
				})));
		try {
			// writeTo must surface the IOException as a CmsMessageGeneralException; returning
			// normally reaches fail.
			out.writeTo(new ByteArrayOutputStream());
			fail("a truncated file was written as complete");
		} catch (CmsMessageGeneralException e) {
			// the compressing thread's failure reaches the writer
		}
	}

	private static void roundTrip() throws Exception {
		byte[] edifact = "UNB+UNOA:1+SENDER+RECEIVER'UNZ+0+1'".getBytes(StandardCharsets.US_ASCII);
		Oftp2Message out = new Oftp2Message();
		out.setCompressionType(CompressionType.fromString("ZLIB"));
		out.setPayload(new VirtualDataContent(new VirtualData(edifact)));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		out.writeTo(file);

		Oftp2Message in = new Oftp2Message();
		in.setMessageSource(new ByteArrayInputStream(file.toByteArray()));
		// No PSE id is given, since the file was neither signed nor encrypted.
		in.unpackage(null, false, true, false, false);
		assertArrayEquals(edifact, new VirtualDataInputStream(((VirtualDataContent) in.getPayload()).getVirtualData()).readAllBytes());
		// getMic on the sender is read after writeTo, once the file bytes have been produced.
		assertArrayEquals(out.getMic(), in.getMic());
	}
}
