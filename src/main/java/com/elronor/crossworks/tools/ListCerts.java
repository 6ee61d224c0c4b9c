package com.elronor.crossworks.tools;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.util.codec.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Reads lines from standard input, each holding four comma-separated quoted fields: issuer, serial
 * number, subject and a Base64 certificate. Each line is printed as its own block.
 */
public class ListCerts {

	protected static final String CRLF = "\r\n";
	protected static final String SEPARATOR = "*******************************";
	protected static final String LINE = "         Line: ";
	protected static final String ISSUER_NAME = "       Issuer: ";
	protected static final String SERIAL_NUMBER = "Serial Number: ";
	protected static final String USER_NAME = "      Subject: ";
	protected static final String CERTIFICATE = "  Certificate: ";

	public static void main(String[] args) {
		Crossworks.getInstance().initialize();
		new ListCerts().run();
	}

	protected void run() {
		listCerts(new BufferedReader(new InputStreamReader(System.in)),
				System.out);
	}

	protected void listCerts(BufferedReader in, PrintStream out) {
	    // Line numbers in the output start at 1.
	    int lineNumber = 1;
	    String lineText;

	    try {
		for( ; ( lineText = in.readLine() ) != null; ) {
		    listCert(lineNumber++, lineText, out);
		}
	    } catch (IOException e) {
		out.println("Error reading line " + String.valueOf(lineNumber)
			    + ": " + e.toString());
	    }

	}    
	
	protected void listCert( int lineNumber, String lineText,
				 PrintStream out ) {
	    StringTokenizer tokens;
	    String subToken;
		
	    out.println(SEPARATOR);
	    out.println();
	    out.println(LINE + String.valueOf(lineNumber));

	    try {
		// Fields are split only on a comma between a closing and an opening quote, so a field may
		// itself contain commas.
		tokens = new StringTokenizer(lineText.replace("\",\"", "\"\u0000\""), "\u0000");
		
		// get issuer name
		subToken = tokens.nextToken();
		// Drops the first and last character, the surrounding quotes: "\"CN=A\"" gives "CN=A". A
		// field shorter than two characters throws.
		subToken = subToken.substring(1, subToken.length() - 1);
		X500Name issuerName = X500Name.getInstance(subToken);
		out.println(ISSUER_NAME + issuerName.toString());

		// get serial number
		subToken = tokens.nextToken();
		subToken = subToken.substring(1, subToken.length() - 1);
		out.println(SERIAL_NUMBER + subToken);
		
		// get user name
		subToken = tokens.nextToken();
		subToken = subToken.substring(1, subToken.length() - 1);
		X500Name userName = X500Name.getInstance(subToken);
		out.println(USER_NAME + userName.toString());

		// get certificate
		subToken = tokens.nextToken();
		subToken = subToken.substring(1, subToken.length() - 1);
		X509Certificate cert;
		cert = new X509Certificate(Base64.decode(subToken));
		out.println(CERTIFICATE + CRLF + cert.toString(true));
		
	    } catch (Exception e) {
		// A malformed line only prints an error inside its own block. Reading goes on with the
		// next line.
		out.println("Error processing line: " + e.toString());
	    }
	    out.println();
	    out.println(SEPARATOR);

	}   
		
	    
}
