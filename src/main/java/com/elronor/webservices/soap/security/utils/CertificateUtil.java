/*
 * Parses one X.509 certificate from a stream with the Crossworks library and returns its serial
 * number, issuer name and subject name as strings. The constructor sets up the Crossworks
 * singleton before it parses, so every getter works on the certificate that was parsed. main is a
 * command-line entry point that takes a file path and a radix.
 */
package com.elronor.webservices.soap.security.utils;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CertificateUtil
{
	protected X509Certificate _cert;

	public CertificateUtil(InputStream certStream) throws CodingException, IOException
	{
		super();
		_cert = null;
		// Runs the library setup, with an empty observer list, on every construction and before
		// the certificate is parsed.
		Crossworks.getInstance().initialize();
		Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList());
		_cert = new X509Certificate(certStream);
	}

	public String getSerialNumber(int base)
	{
		// BigInteger.toString uses base as the radix, so serial 255 gives "ff" for base 16 and
		// "255" for base 10. A base outside 2 to 36 falls back to 10.
		return _cert.getSerialNumber().toString(base);
	}

	public String getIssuerName()
	{
		return _cert.getIssuer().getName();
	}

	public String getSubjectName()
	{
		return _cert.getSubject().getName();
	}

	public static void main(String argv[])
	{
		if(argv.length < 2)
		{
			System.err.println("Usage: CertificateUtil <Certificate path> <10 | 16>");
			System.exit(-1);
		}
		// Any integer is accepted here, not only 10 or 16. Non-numeric text throws
		// NumberFormatException, which nothing catches.
		int base = Integer.parseInt(argv[1]);
		CertificateUtil certUtil = null;
		// The file is closed once the constructor returns. certUtil stays null only when an
		// exception occurred, and that path exits before the prints.
		try(FileInputStream fis = new FileInputStream(argv[0]))
		{
			certUtil = new CertificateUtil(fis);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.exit(-1);
		}
		System.out.println((new StringBuilder()).append("Serial number (Base").append(base).append("): ").append(certUtil.getSerialNumber(base)).toString());
		System.out.println((new StringBuilder()).append("Issuer Name: ").append(certUtil.getIssuerName()).toString());
		System.out.println((new StringBuilder()).append("Subject Name: ").append(certUtil.getSubjectName()).toString());
	}
}
