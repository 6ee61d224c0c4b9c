/*
 * Answers each POST by reading its whole body in 1024-byte chunks and discarding it, then replying
 * 200, or 500 if reading the body throws an IOException.
 */
package com.elronor.tradingengine.util.performance;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpEaterServlet extends HttpServlet {
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			InputStream inputStream = req.getInputStream();
			
			byte[] bytes = new byte[1024];
			// read returns -1 at end of stream, which ends the loop.
			while (inputStream.read(bytes) > 0) {
				// discard the request body
			}
		
			resp.setStatus(javax.servlet.http.HttpServletResponse.SC_OK);
		} catch (IOException e) {
			e.printStackTrace();
			resp.setStatus(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} 
	}
}
