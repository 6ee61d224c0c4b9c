package com.elronor.clustercontroller.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.GeneratedConf;
import com.elronor.test.MainRunner;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The control node's HTTP server, as its Jetty configuration sets it up, strips script from
 * the request parameters before a web application of ../webapps reads them. Run from an install's
 * bin, where that folder lies.
 */
public class XSSFilterHandlerTest {

	/** A web application's servlet that answers the parameter it was given. */
	public static class Echo extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.getWriter().print("q=" + request.getParameter("q"));
		}
	}

	@Test
	public void webApplicationsReadTheParametersWithoutScript() throws Exception {
		File bin = GeneratedConf.bin();
		File webInf = new File(bin.getParentFile(), "webapps/echo/WEB-INF");
		webInf.mkdirs();
		Files.write(new File(webInf, "web.xml").toPath(), ("<web-app xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='3.1'>"
				+ "<servlet><servlet-name>echo</servlet-name><servlet-class>" + Echo.class.getName() + "</servlet-class></servlet>"
				+ "<servlet-mapping><servlet-name>echo</servlet-name><url-pattern>/*</url-pattern></servlet-mapping></web-app>")
				.getBytes(StandardCharsets.UTF_8));
		MainRunner run = MainRunner.run(bin, XSSFilterHandlerTest.class.getName());
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("answer: [q=Order 7]"));
	}

	/**
	 * Starts the control node's HTTP server from bin and asks the web application; the filter reads
	 * its system property from a database of this process's own.
	 */
	public static void main(String[] args) throws Exception {
		System.setProperty("derby.system.home", new File("../xssdb").getAbsolutePath());
		FileRegistry.getInstance().initialize(new File("../conf/filereg.xml"), false);
		new SchemaLoader().start("sharedSchemas");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HttpServerStarter starter = new HttpServerStarter();
		starter.init("port=" + port);
		starter.start();
		try {
			URL url = new URL("http://127.0.0.1:" + port + "/echo/x?q=Order+7%3Cscript%3Ealert(1)%3C/script%3E");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
				System.out.println("answer: [" + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "]");
			}
		} finally {
			starter.stop();
		}
		System.exit(0);
	}
}
