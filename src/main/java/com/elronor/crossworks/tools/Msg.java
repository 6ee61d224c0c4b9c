/*
 * Command-line utility over the Crossworks message API. The constructor initializes Crossworks
 * with an empty list of PSE observer descriptors, reads the arguments into fields and runs the
 * single selected command. That command verifies a signed or detached-signature message, saves the
 * content of an enveloped message, prints a SHA-1 digest, dumps a file's ASN.1 structure or shows
 * a serial number in decimal and hex. Options fill fields that the commands read later, so all
 * parsing is done before any command runs. No arguments, -help and an unrecognized command print
 * usage and exit with status 0; other failures reach main, which prints the stack trace.
 */
package com.elronor.crossworks.tools;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.Crypto;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.X509CertificatePathValidator;
import com.elronor.crossworks.message.AbstractSignedMessage;
import com.elronor.crossworks.message.DetachedSignature;
import com.elronor.crossworks.message.EnvelopedMessage;
import com.elronor.crossworks.message.SignedMessage;
import com.elronor.crossworks.util.Util;
import com.elronor.util.codec.Base64;
import com.elronor.util.io.IoUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class Msg {

	static final String CMD_HELP = "-help";
	static final String CMD_SIGN = "-sign";
	static final String CMD_ENVELOPE = "-envelope";
	static final String CMD_VERIFY = "-verify";
	static final String CMD_UNENVELOPE = "-unenvelope";
	static final String CMD_DIGEST = "-digest";
	static final String CMD_PRINTASN = "-printasn";
	static final String CMD_SERIALNO = "-serialno";

	static final String OPT_FILE = "-file";
	static final String OPT_OUTFILE = "-outfile";
	static final String OPT_KEYSTORE = "-keystore";
	static final String OPT_KEYPASSWD = "-passwd";
	static final String OPT_ALIAS = "-alias";
	static final String OPT_SIG_FILE = "-sigfile";
	static final String OPT_VALUE = "-value";
	
	/**
	 * Set to "none" before parsing; if no recognized command flag overwrites it, dispatch falls
	 * through to printUsage.
	 */
	String command;

	String filename;
	String signatureFilename;
	/**
	 * Defaults to "msgout" in the constructor; verify and unenvelope write the extracted content
	 * here.
	 */
	String outputFilename;

	String keystoreFilename;
	String keystoreAlias;
	String keystorePasswd;
	
	/**
	 * Read only by serialNo, which rejects it when it is null or blank.
	 */
	String value;
	
	/**
	 * Set to System.out; printASN1 and verify also write straight to System.out.
	 */
	PrintStream out;
	
	/**
	 * Always ends the JVM with status 0, so callers never continue past it.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "System exit is okay for the tool application")
	void printUsage() {
		final String USAGE = "Msg usage: ";
		final String USAGE_VERIFY = "-file <*.p7m,txt> [-sigfile <*.p7m]" +
				" -outfile <*.*> -keystore <trusted certs> -alias <alias> -passwd <storepasswd>";
		final String USAGE_UNENVELOPE = "-file <*.p7m> -outfile <*.*> -keystore <trusted certs> -alias <alias> -passwd <storepasswd>";
		final String USAGE_PRINTASN = "-file <*.p7m>";
		final String USAGE_SERIALNO = "-value <hex|dec value>";
		final String USAGE_DIGEST = "-file <*.*>";

		System.out.println();
		System.out.println( USAGE );
		System.out.println();
		System.out.print( CMD_VERIFY );
		System.out.print( "\t" );
		System.out.println( USAGE_VERIFY );
		System.out.println();
		System.out.print( CMD_UNENVELOPE  );
		System.out.print( "\t" );
		System.out.println( USAGE_UNENVELOPE );
		System.out.println();
		System.out.print( CMD_DIGEST );
		System.out.print( "\t" );
		System.out.println( USAGE_DIGEST );
		System.out.println();
		System.out.print( CMD_PRINTASN );
		System.out.print( "\t" );
		System.out.println( USAGE_PRINTASN );
		System.out.println();
		System.out.print( CMD_SERIALNO );
		System.out.print( "\t" );
		System.out.println( USAGE_SERIALNO );
		System.out.println();
		System.out.println( CMD_HELP );
		System.out.println();

		System.exit(0);
	}

	public Msg(final String[] args) throws Exception {
		
		// Initialize CrossWorks in CLI Mode
		Crossworks.getInstance().initialize();
		
		// Disable PSE Observers
		Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList<>());
		
		out = System.out;
		outputFilename = "msgout";
		
		// printUsage exits, so nothing below runs when no arguments are given.
		if ( args.length == 0 ) {
			printUsage();
		}
		
		command = "none";
		
		// Later command flags overwrite earlier ones: "-verify -digest" runs digest.
		extractCmdLineValues( args );
		
		if ( command.equals( CMD_HELP ) ) {
			printUsage();
		}
		else if( command.equals( CMD_VERIFY ) ) {
			verify();
		}
		else if( command.equals( CMD_UNENVELOPE ) ) {
			unenvelope();
		}
		else if( command.equals( CMD_PRINTASN ) ) {
			printASN1();
		}
		else if( command.equals( CMD_DIGEST ) ) {
			digest();
		}
		else if( command.equals( CMD_SERIALNO ) ) {
			serialNo();
		}
		else {
			printUsage();
		}
	}
	
	private void serialNo() throws Exception {
		
		
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException("Value with null, empty or blank serial number not allowed");
		}
		BigInteger serialNumber;
		
		// Try to read in as decimal number
		try {
			// Decimal is tried first, so an all-digit value such as "10" always means ten, never
			// hex sixteen. "1f" fails as decimal and parses as hex 31, printed as 31 and 1f. A
			// "0x" prefix is accepted by neither parse.
			serialNumber = new BigInteger(value, 10);
			
		} catch (NumberFormatException e1) {
			
			// try reading in as hex
			try {
				serialNumber = new BigInteger(value, 16);
			} catch (NumberFormatException e2) {
				// Reached only when the value is neither valid decimal nor valid hex.
				throw new CertificateManagementException("Unable to parse serial number \"" + value + '"', e2);
			}
		}
		
		out.println("SerialNo (Dec): " + serialNumber.toString(10));
		out.println("SerialNo (Hex): " + serialNumber.toString(16));
	}
	
	
	public void verify() throws Exception {

		if ( filename == null ) {
			throw new IllegalArgumentException( "error: missing filename" );
		}
		
		FileInputStream fin = null;
		FileInputStream sigFin = null;
		
		try {
			fin = new FileInputStream( filename );
			AbstractSignedMessage msg;
	
			// With -sigfile, that file holds a detached signature and the -file content is
			// supplied as its data. Without it, the -file itself is a SignedMessage that carries
			// its own content.
			if(signatureFilename != null) {
				sigFin = new FileInputStream(signatureFilename);
				msg = new DetachedSignature(sigFin);
				msg.setDataStream( fin );
				
				// set default digest
				// NOTE: this will only work if the data being digested is
				// not mime-encoded during transmission. If the data has been
				// transformed in any way (like line wrapping for ex.)
				// it will cause the digest to fail
				msg.setDigestAlgorithm( AlgorithmIdentifier.sha1 );
			}
			else {
				msg = new SignedMessage( fin );
			}
			
			// The content is saved to the output file before verification, so it is written even
			// if verify then throws.
			InputStream dataStream = msg.getDataStream();
			byte[] data = Util.readStream( dataStream );
			Util.saveToFile( data, outputFilename );
			
			// get certpath processor
			X509CertificatePathValidator validator = new X509CertificatePathValidator();
	
			// An untrusted signer certificate only prints a warning here; the method still returns
			// normally.
			ValidatedCertificate signersCert = msg.verify( validator );
			
			if ( !signersCert.isTrusted() ) {
				System.out.println("Signer's certificate is not trusted!");
			}
			
		} finally {
			IoUtil.close(fin);
			IoUtil.close(sigFin);
		}
	}
	
	public void unenvelope() throws Exception {
		// Requires the keystore file, alias and password as well as the input file before anything
		// is opened.
		checkParams();
		
		FileInputStream in = new FileInputStream(filename);
		try {
			EnvelopedMessage msg = new EnvelopedMessage(in);
			
			InputStream dataStream = msg.getDataStream();
			byte[] data = Util.readStream(dataStream);
			
			Util.saveToFile(data, outputFilename);
		} finally {
			IoUtil.close(in);
		}
	}


	public void digest() throws Exception {
		// filename is not checked here; a null name makes FileInputStream throw
		// NullPointerException.
		FileInputStream in = new FileInputStream( filename );
		byte[] data = Util.readStream( in );
		in.close();
		
		String digestAlg = "SHA1";
		// The algorithm is fixed to SHA-1, and the same digest is printed twice, once through
		// Util.toString and once as Base64.
		byte[] digest = Crypto.hash(digestAlg, data);
		
		out.println( "Digest(" + digestAlg + ") = " + Util.toString( digest ) );
		out.println( "Base64 Digest(" + digestAlg + ") = " + Base64.encode( digest ) );
	}


	public void printASN1() throws Exception {
	    if ( filename == null ) {
	    	throw new Exception( "error: missing filename" );
	    }
	    
	    out.println("ASN.1 for file: " + filename);
	    
	    FileInputStream fis = new FileInputStream( filename );
	    try {
	        ASN1 asn1 = new ASN1( fis );
	        System.out.println("\nASN1:\n" );
	        System.out.println( asn1 );
	    } finally {
	        IoUtil.close(fis);
	    }
	}
	
	protected void checkParams() throws Exception {
		if ( filename == null ) {
			throw new IllegalArgumentException( "error: missing filename" );
		}
		if (keystoreFilename == null ) {
			throw new IllegalArgumentException( "keystore filename missing" );
		}
		if (keystoreAlias == null) {
			throw new IllegalArgumentException( "keystore alias missing" );
		}
		    
		if (keystorePasswd == null) {
			throw new IllegalArgumentException( "keystore password missing" );
		}
	}
	
	/**
	 * Exceptions are only printed, and main then returns normally, so the exit status is 0.
	 */
	public static void main(final String[] args) {
		try {
			new Msg(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void extractCmdLineValues( final String[] args ) throws Exception {
		// i is advanced past each option's value, so that value is never read as a flag: "-file
		// -x" sets filename to "-x". Arguments without a leading dash that are not option values
		// are ignored.
		for (int i = 0; i < args.length; i++) {
			final String arg = args[i];

			if (arg.startsWith("-")) {
				if (arg.equals(CMD_HELP)) {
					command = CMD_HELP;
				}
				if (arg.equals(CMD_VERIFY)) {
					command = CMD_VERIFY;
				}
				if (arg.equals(CMD_UNENVELOPE)) {
					command = CMD_UNENVELOPE;
				}
				if (arg.equals(CMD_PRINTASN)) {
					command = CMD_PRINTASN;
				}
				if (arg.equals(CMD_DIGEST)) {
					command = CMD_DIGEST;
				}
				if (arg.equals(CMD_SERIALNO)) {
					command = CMD_SERIALNO;
				}
				if (arg.equals(OPT_KEYSTORE)) {
					// An option in last position has no value after it and throws instead of
					// reading past the end of the array.
					if (i == args.length - 1)
						throw new Exception("error: missing keystore filename");
					i++;
					keystoreFilename = args[i];
				}
				if (arg.equals(OPT_KEYPASSWD)) {
					if (i == args.length - 1)
						throw new Exception("error: missing keystore password");
					i++;
					keystorePasswd = args[i];
				}
				if (arg.equals(OPT_ALIAS)) {
					if (i == args.length - 1)
						throw new Exception("error: missing keystore alias");
					i++;
					keystoreAlias = args[i];
				}
				if (arg.equals(OPT_FILE)) {
					if (i == args.length - 1)
						throw new Exception("error: missing filename");
					i++;
					filename = args[i];
				}
				if (arg.equals(OPT_SIG_FILE)) {
					if( i == args.length - 1 )
						throw new Exception("error: missing filename");
					i++;
					signatureFilename = args[i];
				}
				if (arg.equals(OPT_OUTFILE)) {
					if (i == args.length - 1)
						throw new Exception("error: missing output filename");
					i++;
					outputFilename = args[i];
				}
				if (arg.equals(OPT_VALUE)) {
					if (i == args.length -1)
						throw new Exception("error: missing value");
					i++;
					value = args[i];
				}
			}
		}
	}
}
