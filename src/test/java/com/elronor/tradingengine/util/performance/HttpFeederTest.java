/*
 * Writes a zip file with one entry, made of headers, a blank line and then a body. It serves a
 * local HttpServer context that records each request as the method, the AS2-From header and the
 * body, and runs HttpFeeder configured through system properties. The test waits up to 30 seconds
 * for "POST ZZC2 ISA*00*" and then clears the properties and stops the server.
 */
package com.elronor.tradingengine.util.performance;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each packaged document of the zip file (its HTTP headers, a blank line, then its body)
 * is posted to the URL with those headers and that body.
 */
public class HttpFeederTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void eachPackagedDocumentIsPostedWithItsHeaders() throws Exception {
		InstallConf.conf();
		// the HTTP client asks the stored system properties whether to go through a DMZ proxy
		new SchemaLoader().start("sharedSchemas");
		File zip = dir.newFile("docs.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("doc1"));
			// The CRLF pair after the last header is the blank line that separates the headers
			// from the body "ISA*00*".
			out.write("AS2-From: ZZC2\r\nContent-Type: application/edi-x12\r\n\r\nISA*00*".getBytes(StandardCharsets.US_ASCII));
		}
		LinkedBlockingQueue<String> posted = new LinkedBlockingQueue<String>();
		// Binding to port 0 on the loopback address gives a free port, which goes into the url
		// property.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/exchange/ZZC1", exchange -> {
			String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("AS2-From") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
			// A length of -1 sends the 200 response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			// The request is recorded only after the exchange closes. poll then blocks up to 30 s
			// for it instead of racing the feeder's thread.
			posted.add(request);
		});
		server.start();
		try {
			// HttpFeeder reads its zip file, target URL and thread count from these properties.
			// The finally block clears them so later tests do not see them.
			System.setProperty("zipFile", zip.getPath());
			System.setProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/exchange/ZZC1");
			System.setProperty("sendThreads", "1");
			new HttpFeeder().run();
			assertEquals("POST ZZC2 ISA*00*", posted.poll(30, TimeUnit.SECONDS));
		} finally {
			System.clearProperty("zipFile");
			System.clearProperty("url");
			System.clearProperty("sendThreads");
			server.stop(0);
		}
	}
}
