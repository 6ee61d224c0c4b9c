package com.elronor.tradingengine.transport.http.server;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet used to simply return an error using the status code
 * indicated in the path, for example "/4XX" or "/5XX".  If the
 * path is not a number, 500 is used.
 */
public class EmbeddedErrorServlet extends HttpServlet {
	public void doGet(HttpServletRequest req, HttpServletResponse rsp) {
		// Every slash is removed, so "/404" yields "404"; anything non-numeric leaves the 500
		// default.
		String code = req.getPathInfo().replace("/", "");
		int statusCode = 500;
		try {
			statusCode = Integer.parseInt(code);
		} catch (Exception e) {}
		rsp.setStatus(statusCode);
		// Write failures are ignored; the status has already been set.
		try {
			rsp.getOutputStream().print("Error status code: " + statusCode);
		} catch (Exception e) {}
	}
	
	/**
	 * POST gets the same error reply as GET.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse rsp) {
		doGet(req, rsp);
	}
}
