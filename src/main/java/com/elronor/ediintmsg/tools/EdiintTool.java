/*
 * Implements a command-line tool that dumps, unpackages or packages EDIINT messages, with concrete
 * subclasses supplying the message type through createMessage() and getReceiptRequest(). The
 * constructor runs the whole job: it initializes the platform services, parses the arguments into
 * fields, dispatches on the chosen command and always calls cleanup() afterward. The parsed fields
 * are the state that the handlers share. The input and output streams are opened lazily and held
 * so cleanup() can close them. The dump command recurses through nested S/MIME and MIME structures
 * via dumpContent() and dumpStream(), writing each layer to its own file, named by appending
 * suffixes to the output name.
 */
package com.elronor.ediintmsg.tools;

import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.collaboration.CompressionType;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.certmgmt.PSESelector;
import com.elronor.crossworks.util.Util;
import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintReceipt;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.packager.digester.MessageDigestProvider;
import com.elronor.packager.mime.ContentBodyPart;
import com.elronor.packager.mime.DispositionNotificationOptions;
import com.elronor.packager.mime.MessageDispositionNotification;
import com.elronor.packager.mime.MimeMultipartReport;
import com.elronor.packager.mime.StreamingMimeMultipart;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.content.GzipContent;
import com.elronor.packager.mime.pkcs7.MimeMultipartSigned;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeCertsOnly;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeCompressedData;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeEnvelopedData;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeSignedData;
import com.elronor.packager.mime.pkcs7.Pkcs7SignatureProvider;
import com.elronor.packager.util.PackagerUtility;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.util.codec.Base64;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimePart;

/**
 * All the work happens inside the constructor, so one instance corresponds to one run of the tool.
 * Subclasses only decide which EdiintMessage is built and how its receipt request is read.
 */
public abstract class EdiintTool
{
	static final String CMD_DUMP = "-dump";
	static final String CMD_HELP = "-help";
	static final String CMD_QUESTION = "-?";
	static final String CMD_UNPACKAGE = "-unpackage";
	static final String CMD_PACKAGE = "-package";
		
	static final String OPT_FILE = "-file";
	static final String OPT_OUTFILE = "-outfile";
	static final String OPT_PSEID = "-pseid";
	static final String OPT_PSENAME = "-psename";
	static final String OPT_EMPTYPSE = "-emptypse";
	static final String OPT_TYPE = "-type";
	static final String OPT_SIGN = "-sign";
	static final String OPT_ENCRYPT = "-encrypt";
	static final String OPT_COMPRESS = "-compress";
	static final String OPT_MESSAGEHDR = "-messagehdr";
	static final String OPT_PAYLOADHDR = "-payloadhdr";
	
	static final String USAGE = "Usage: ";
	/**
	 * The usage texts are printed after their command name by printUsage(String). USAGE_PACKAGE
	 * breaks onto indented continuation lines with CRLF.
	 */
	static final String USAGE_DUMP = OPT_FILE + " < file> [" + OPT_OUTFILE + " <outfile>] [" + OPT_PSEID + " <pseid> | " + OPT_PSENAME + " <psename>] [" + OPT_EMPTYPSE + ']';
	static final String USAGE_UNPACKAGE = OPT_FILE + " < file> [" + OPT_OUTFILE + " <outfile>] [" + OPT_PSEID + " <pseid> | " + OPT_PSENAME + " <psename>] [" + OPT_EMPTYPSE + ']';
	static final String USAGE_PACKAGE = OPT_FILE + " < file> " + OPT_TYPE + " <mimetype> [" + OPT_OUTFILE + " <outfile>]\r\n" + "    ["
			+ OPT_COMPRESS + " (EDIINT/ZLIB | MIME/GZIP)]\r\n" + "    [" + OPT_MESSAGEHDR + " <name> <value>]... [" + OPT_PAYLOADHDR
			+ " <name> <value>]...\r\n    [" + OPT_PSEID + " <pseid> | " + OPT_PSENAME + " <psename>] [" + OPT_EMPTYPSE + "]\r\n    [" + OPT_SIGN
				+ " sha1|sha256|sha384|sha512|md5]" + "\r\n    [" + OPT_ENCRYPT + " (<certificateid> | <certificatename>) rc2|rc4|des|3des|aes <keylength>]";

	private String command;
	private String inFilename;
	private String outFilename;
	private PSEId pseId;
	/**
	 * True only while pseId names a PSE created by -emptypse, which must be deleted before the
	 * process ends.
	 */
	private boolean deletePse = false;
	private String mimeType;

	/**
	 * Stays NONE unless -compress is given, and is passed unchanged to the message in doPackage().
	 */
	private CompressionType compressionType = CompressionType.NONE;

	private boolean sign = false;
	private AlgorithmIdentifier digestAlgorithm;

	private boolean encrypt = false;
	private CertificateId encryptionCertificateId;
	private AlgorithmIdentifier encryptionAlgorithm;
	/**
	 * Parsed from the argument after the algorithm name for every cipher, not only AES.
	 */
	private int encryptionKeyLength;

	private InternetHeaders messageHeaders = new InternetHeaders();
	private InternetHeaders payloadHeaders = new InternetHeaders();

	/**
	 * Null until parseHeaders() finds a Disposition-Notification-Options header. Every
	 * setDigestAlgorithm call made before that receives null.
	 */
	private AlgorithmIdentifier dumpDigestAlgorithm;

	private InputStream inputFileStream;
	/**
	 * Either a file stream or System.out. cleanup() closes whichever one is held here.
	 */
	private OutputStream outputFileStream;

	/**
	 *Creates an instance of the tool
	 */
	public EdiintTool(String[] args) throws Exception
	{
		// With no arguments, the tool exits through printUsage() before initialize() runs, so no
		// cluster connection is made.
		if(args.length == 0)
		{
			printUsage();
		}
		// This must come before parsing, because the PSE and certificate options look things up
		// through Crossworks while the arguments are still being read.
		initialize();

		extractCmdLineValues(args);

		// A -file argument is required for every command, so "-dump" alone prints usage just as
		// "-help" does.
		if(shouldPrintUsage())
		{
			printUsage();
		}
		try
		{
			// If a -file is given but no command is, command stays null and the last branch prints
			// usage.
			if(CMD_DUMP.equalsIgnoreCase(command))
			{
				doDump();
			}
			else if(CMD_UNPACKAGE.equalsIgnoreCase(command))
			{
				doUnpackage();
			}
			else if(CMD_PACKAGE.equalsIgnoreCase(command))
			{
				doPackage();
			}
			else
			{
				printUsage();
			}
		}
		finally
		{
			// This runs after a handler returns or throws, and deletes a pending empty PSE and
			// closes the streams.
			cleanup();
		}
	}

	/**
	 * Initializes the file registry and Crossworks, and joins the cluster as a tool node, which
	 * gives the generated message ids their node name
	 */
	protected void initialize()
	{
		ClusterInitHelper.connect();
		FileRegistry registry = FileRegistry.getInstance();

		try
		{
			// The property value is joined directly to the file name, so it must end with a
			// separator: "/opt/conf/" gives "/opt/conf/filereg.xml". A failed registry
			// initialization is ignored and the tool continues.
			registry.initialize(new File(System.getProperty("cyclone.confDir", "../conf/") + "filereg.xml"), false);
		}
		catch (FileRegistry.InitializationException e)
		{
		}

		Crossworks.getInstance().initialize();

		Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList());
	}

	/**
	 * Parses the command-line arguments into the tool's settings. If the value
	 * of an option is missing or invalid, the method
	 * <code>printUsage(String)</code> is called.
	 * 
	 * @see #printUsage
	 * @see #printUsage(String)
	 */
	void extractCmdLineValues(String[] args) throws Exception
	{
		// Arguments that do not start with "-" and are not consumed as option values are ignored.
		// Matching is case-insensitive, so "-FILE" works. For single-value options, a later
		// occurrence overwrites an earlier one.
		String arg = null;
		for(int i = 0; i < args.length; i++)
		{
			arg = args[i];

			if(arg.startsWith("-"))
			{
				if(CMD_HELP.equalsIgnoreCase(arg) || CMD_QUESTION.equalsIgnoreCase(arg))
				{
					command = CMD_HELP;
				}
				if(CMD_UNPACKAGE.equalsIgnoreCase(arg))
				{
					command = CMD_UNPACKAGE;
				}
				if(CMD_PACKAGE.equalsIgnoreCase(arg))
				{
					command = CMD_PACKAGE;
				}
				if(CMD_DUMP.equalsIgnoreCase(arg))
				{
					command = CMD_DUMP;
				}
				if(OPT_FILE.equalsIgnoreCase(arg))
				{
					// The i == args.length - 1 test means the option is the last argument. Because
					// printUsage() exits, the i++ that follows never reads past the array.
					if(i == args.length - 1)
					{
						printUsage("missing filename");
					}
					i++;
					// After i++ the value is consumed, so the for loop's own increment skips it
					// even if the value starts with "-".
					inFilename = args[i];
				}
				if(OPT_OUTFILE.equalsIgnoreCase(arg))
				{
					if(i == args.length - 1)
					{
						printUsage("missing output filename");
					}
					i++;
					outFilename = args[i];
				}
				if(OPT_PSEID.equalsIgnoreCase(arg))
				{
					if(i == args.length - 1)
					{
						printUsage("missing PSE id");
					}
					i++;
					// Dropping a pending empty PSE before pseId is overwritten keeps cleanup()
					// from deleting a PSE named on the command line.
					dropEmptyPse();
					pseId = PSEId.getInstance(args[i]);
				}
				if(OPT_PSENAME.equalsIgnoreCase(arg))
				{
					if(i == args.length - 1)
					{
						printUsage("missing PSE name");
					}
					i++;
					dropEmptyPse();
					// Yields null when no PSE has that friendly name, leaving the handlers without
					// a PSE.
					pseId = getNamedPse(args[i]);
				}
				if(OPT_EMPTYPSE.equalsIgnoreCase(arg))
				{
					// A later -pseid or -psename deletes this empty PSE at once and clears
					// deletePse, so cleanup never deletes the PSE that option names.
					pseId = getEmptyPse();
					// cleanup() will delete this PSE unless a later -pseid or -psename has already
					// dropped it.
					deletePse = true;
				}
				if(OPT_TYPE.equalsIgnoreCase(arg))
				{
					if(i == args.length - 1)
					{
						printUsage("missing MIME type");
					}
					i++;
					mimeType = args[i];
				}
				if(OPT_COMPRESS.equalsIgnoreCase(arg))
				{
					if(i == args.length - 1)
					{
						printUsage("missing compression type");
					}
					i++;
					compressionType = CompressionType.fromString(args[i]);
				}
				if(OPT_SIGN.equalsIgnoreCase(arg))
				{
					// The flag is set before the value is checked, but a missing value ends the
					// process in printUsage() anyway.
					sign = true;
					if(i == args.length - 1)
					{
						printUsage("missing digest algorithm");
					}
					i++;
					digestAlgorithm = PackagerUtility.digestAlgorithmMimeToIdentifier(args[i]);
				}
				if(OPT_ENCRYPT.equalsIgnoreCase(arg))
				{
					encrypt = true;
					if(i == args.length - 1)
					{
						printUsage("missing recipient certificate id or name");
					}
					i++;
					// The result may be null if the argument matches neither a certificate id nor
					// a friendly name. Encryption is still requested in that case.
					encryptionCertificateId = getCertificate(args[i]);

					if(i == args.length - 1)
					{
						printUsage("missing encryption algorithm");
					}
					i++;
					String alg = args[i];
					if("rc2".equalsIgnoreCase(alg))
					{
						// Each branch clones the shared static identifier, so the field holds its
						// own instance rather than the constant itself.
						encryptionAlgorithm = (AlgorithmIdentifier) AlgorithmIdentifier.rc2_CBC.clone();
					}
					else if("rc4".equalsIgnoreCase(alg))
					{
						encryptionAlgorithm = (AlgorithmIdentifier) AlgorithmIdentifier.rc4.clone();
					}
					else if("des".equalsIgnoreCase(alg))
					{
						encryptionAlgorithm = (AlgorithmIdentifier) AlgorithmIdentifier.des_CBC.clone();
					}
					else if("3des".equalsIgnoreCase(alg))
					{
						encryptionAlgorithm = (AlgorithmIdentifier) AlgorithmIdentifier.des_EDE3_CBC.clone();
					}
					else if("aes".equalsIgnoreCase(alg))
					{
						if(i == args.length - 1)
						{
							printUsage("missing encryption key length");
						}
						// we want to look at the next arg, but not yet iterate
						encryptionKeyLength = Integer.parseInt(args[i + 1]);
						// For AES, the following argument is read without advancing i, and the
						// variant is picked from it. With "-encrypt partner aes 256", this selects
						// aes256_CBC, and the common step below then consumes "256". A non-numeric
						// value throws NumberFormatException instead of printing usage.
						if(encryptionKeyLength == 128)
						{
							encryptionAlgorithm = (AlgorithmIdentifier) AlgorithmIdentifier.aes128_CBC.clone();
						}
						else if(encryptionKeyLength == 192)
						{
							encryptionAlgorithm = (AlgorithmIdentifier) AlgorithmIdentifier.aes192_CBC.clone();
						}
						else if(encryptionKeyLength == 256)
						{
							encryptionAlgorithm = (AlgorithmIdentifier) AlgorithmIdentifier.aes256_CBC.clone();
						}
						else
						{
							// Any other AES length, for example 512, ends in usage.
							printUsage("the valid key lengths for AES are 128, 192, and 256");
						}
					}
					else
					{
						printUsage("unsupported encryption algorithm \"" + alg + '"');
					}

					// Every algorithm, not only aes, needs a trailing key length; "-encrypt
					// partner 3des 168" consumes 168. An unrecognised algorithm name ends in
					// usage.
					if(i == args.length - 1)
					{
						printUsage("missing encryption key length");
					}
					i++;
					encryptionKeyLength = Integer.parseInt(args[i]);
				}

				if(OPT_MESSAGEHDR.equalsIgnoreCase(arg))
				{
					if(i == args.length - 1)
					{
						printUsage("missing message header name");
					}
					i++;
					String name = args[i];

					if(i == args.length - 1)
					{
						printUsage("missing value for message header \"" + name + '"');
					}
					i++;
					String value = args[i];

					// InternetHeaders.setHeader replaces an existing header with that name, so
					// repeating "-messagehdr Subject x" keeps only the last value.
					messageHeaders.setHeader(name, value);
				}
				if(OPT_PAYLOADHDR.equalsIgnoreCase(arg))
				{
					if(i == args.length - 1)
					{
						printUsage("missing payload header name");
					}
					i++;
					String name = args[i];

					if(i == args.length - 1)
					{
						printUsage("missing value for payload header \"" + name + '"');
					}
					i++;
					String value = args[i];

					// These headers go onto the payload's MIME part in doPackage(), not onto the
					// outer message.
					payloadHeaders.setHeader(name, value);
				}
			}
		}
	}

	/**
	 * Determines if the <code>printUsage</code> method should be called. This
	 * happens if no input file was given, or if the command
	 * of <code>CMD_HELP</code> was entered.
	 * @return If <code>true</code>, program has determined
	 * that usage info should be printed.
	 * @see #printUsage
	 * @see #CMD_HELP
	 */
	protected boolean shouldPrintUsage()
	{
		return (CMD_HELP.equalsIgnoreCase(command) || inFilename == null);
	}

	/**
	 * Prints the proper use of the sample application, then
	 * issues a <code>System.exit(0)</code>.
	 * @see #printUsage(String)
	 */
	protected void printUsage()
	{
		// Passing null prints the usage without an "Error:" line.
		printUsage(null);
	}

	/**
	 * Prints the specified error message, prints the proper use of the 
	 * sample application, then issues a <code>System.exit(0)</code>.
	 * @param error The error message
	 * @see #printUsage()
	 */
	protected void printUsage(String error)
	{
		if(error != null)
		{
			System.err.println();
			System.err.println("Error: " + error);
		}

		System.err.println();
		System.err.println(USAGE);
		System.err.println();
		System.err.print(CMD_UNPACKAGE);
		System.err.print(" ");
		System.err.println(USAGE_UNPACKAGE);
		System.err.println();
		System.err.print(CMD_DUMP);
		System.err.print(" ");
		System.err.println(USAGE_DUMP);
		System.err.println();
		System.err.print(CMD_PACKAGE);
		System.err.print(" ");
		System.err.println(USAGE_PACKAGE);
		System.err.println();
		System.err.println(CMD_HELP);
		System.err.println();

		// Callers depend on this never returning. Argument parsing reads args[i] right after
		// calling it, and the constructor falls through to command dispatch.
		System.exit(0);
	}

	private void dropEmptyPse() throws Exception
	{
		// Deletes the empty PSE created by an earlier -emptypse, if one is pending.
		if(deletePse)
		{
			PSE.delete(pseId);
			deletePse = false;
		}
	}

	/**
	 * The caller marks the returned PSE for deletion, so it exists only for the duration of this
	 * run.
	 */
	protected PSEId getEmptyPse() throws Exception
	{
		PSE pse = PSE.getInstance("Empty PSE");
		return pse.getId();
	}

	protected PSEId getNamedPse(String name) throws Exception
	{
		// select all PSE's with specified friendly name
		PSESelector selector = new PSESelector();
		selector.setFriendlyName(name);
		Collection pses = PSE.getInstances(selector);
		// When several PSEs share the friendly name, the first one in the collection's iteration
		// order is used. Null is returned when there is no match.
		return pses.isEmpty() ? null : ((PSE) pses.iterator().next()).getId();
	}

	/**
	 * The text is first treated as a certificate id and checked by loading the certificate. On any
	 * exception, it is looked up as a friendly name in the certificate store. If it parses as an
	 * id but neither lookup succeeds, that unverified id is still returned. If it fails to parse
	 * and no name matches, null is returned.
	 */
	protected CertificateId getCertificate(String idOrName) throws Exception
	{
		CertificateId id = null;

		try
		{
			id = CertificateId.getInstance(idOrName);

			// will throw an exception if id is invalid
			ManagedX509Certificate.getInstance(id);
		}
		catch(Exception e)
		{
			CertificateStore store = Crossworks.getInstance().getCertificateStore();
			ManagedX509CertSelector selector = new ManagedX509CertSelector();
			selector.setFriendlyName(idOrName);
			Collection certificates = store.getCertificates(selector);
			if(!certificates.isEmpty())
			{
				id = ((ManagedX509Certificate) certificates.iterator().next()).getId();
			}
		}

		return id;
	}

	/**
	 * The pending empty PSE is deleted before the cluster disconnect. Failures while closing
	 * streams are ignored so both streams get a close attempt. When no -outfile was given, the
	 * stream held is System.out, and it is closed too.
	 */
	protected void cleanup() throws Exception
	{
		if(deletePse)
		{
			PSE.delete(pseId);
		}
		ClusterInitHelper.disconnect();
		if(outputFileStream != null)
		{
			try
			{
				outputFileStream.close();
			}
			catch(Exception e)
			{
			}
		}
		if(inputFileStream != null)
		{
			try
			{
				inputFileStream.close();
			}
			catch(Exception e)
			{
			}
		}
	}

	protected InputStream getInputFileStream() throws Exception
	{
		// Opening the stream here lets cleanup() close it even when unpackaging throws.
		inputFileStream = new FileInputStream(new File(inFilename));
		return inputFileStream;
	}

	protected OutputStream getOutputFileStream() throws Exception
	{
		// With no -outfile, output goes to System.out. Otherwise FileOutputStream creates or
		// truncates the named file.
		outputFileStream = (outFilename == null) ? System.out : new FileOutputStream(new File(outFilename));
		return outputFileStream;
	}

	/**
	 * Returns the name of the output stream. If the output stream is {@link System#out}
	 * (that is, no output file was specified on the command line),
	 * "stdout" is returned. If an output file was specified, then the absolute name
	 * of the file is returned.
	 * @return The output stream name
	 */
	protected String getOutputStreamName()
	{
		return (outFilename == null) ? "stdout" : (new File(outFilename)).getAbsolutePath();
	}

	/**
	 * Returns a fresh, empty message of the subclass's type. Both packaging and unpackaging start
	 * from it.
	 */
	protected abstract EdiintMessage createMessage();

	protected EdiintMessage createMessage(InputStream is) throws Exception
	{
		// The message is built empty and then given its source stream, which unpackage() reads
		// later.
		EdiintMessage message = createMessage();
		message.setMessageSource(is);
		return message;
	}

	protected abstract EdiintReceiptRequest getReceiptRequest(EdiintMessage message);

	protected EdiintReceipt getReceipt(EdiintMessage message)
	{
		return message.getReceipt();
	}

	protected DocumentContent getPayload(EdiintMessage message)
	{
		return message.getPayload();
	}

	protected CertificateId getEncryptionCertificateId(EdiintMessage message)
	{
		return message.getRecipientCertificateId();
	}

	protected CertificateId getVerificationCertificateId(EdiintMessage message)
	{
		return message.getSigningCertificateId();
	}

	/**
	 * Any compression type other than NONE counts as compressed.
	 */
	protected boolean getWasCompressed(EdiintMessage message)
	{
		return !CompressionType.NONE.equals(message.getCompressionType());
	}

	protected String getCompressionType(EdiintMessage message)
	{
		return message.getCompressionType().getValue();
	}

	protected SmimeMessageException getDisposition(EdiintMessage message)
	{
		return message.getDisposition();
	}

	//
	// command handlers
	//

	protected void doDump() throws Exception
	{
		dumpFile(inFilename, outFilename);
	}

	protected void doUnpackage() throws Exception
	{
		EdiintMessage message = createMessage(getInputFileStream());
		try
		{
			// The report below runs in finally, so whatever was parsed before a failure is still
			// printed and written. The exception then propagates after the report.
			message.unpackage(pseId);
		}
		finally
		{
			EdiintReceiptRequest rr = getReceiptRequest(message);
			if(rr != null)
			{
				System.out.println("Unpackaged receipt request: " + rr.toString());
			}

			EdiintReceipt r = getReceipt(message);
			if(r != null)
			{
				System.out.println("Unpackaged receipt: " + r.toString());
			}

			CertificateId id = getEncryptionCertificateId(message);
			if(id != null)
			{
				System.out.println("Encryption certificate id: " + id.toString());
			}

			id = getVerificationCertificateId(message);
			if(id != null)
			{
				System.out.println("Verification certificate id: " + id.toString());
			}

			if(getWasCompressed(message))
			{
				System.out.println("Payload was compressed using " + getCompressionType(message));
			}

			DocumentContent p = getPayload(message);
			// A payload object that reports isNull() is treated as absent and nothing is written.
			if(p != null && !p.isNull())
			{
				System.out.println("Writing unpackaged " + p.getMimeType() + " payload to " + getOutputStreamName());
				p.getVirtualData().writeTo(getOutputFileStream());
			}

			SmimeMessageException disposition = getDisposition(message);
			if(disposition != null)
			{
				System.out.println("Disposition:");
				// The disposition is an exception object, so its stack trace is printed as the
				// report.
				disposition.printStackTrace(System.out);
			}
		}
	}

	/**
	 * A missing -type ends the process in printUsage() before any message is built. The message
	 * headers, the payload with its headers and the compression type are all set before signing
	 * and encryption, and the result is written last.
	 */
	protected void doPackage() throws Exception
	{
		if(mimeType == null)
		{
			printUsage();
		}

		// create message
		EdiintMessage message = createMessage();

		// add headers to message
		Enumeration e = messageHeaders.getAllHeaders();
		// Message headers from -messagehdr are copied onto the message in the order
		// InternetHeaders returns them.
		while(e.hasMoreElements())
		{
			Header h = (Header) e.nextElement();
			message.setHeader(h.getName(), h.getValue());
		}

		// create payload document content object
		DocumentContent payload = DocumentContent.getInstance(mimeType);

		// set document content to raw data
		payload.setContent(new File(inFilename));

		// add headers to payload
		InternetHeaders headers = payload.getMimeHeaders();
		// The payload content comes straight from the input file object, not from
		// getInputFileStream().
		e = payloadHeaders.getAllHeaders();
		while(e.hasMoreElements())
		{
			Header h = (Header) e.nextElement();
			headers.setHeader(h.getName(), h.getValue());
		}

		// add payload to message
		message.setPayload(payload);

		// set compression type
		message.setCompressionType(compressionType);

		// sign
		if(sign)
		{
			// pseId supplies the signing key and is also passed to encryption. It is null if no
			// PSE option was given.
			message.signMessage(pseId, digestAlgorithm);
		}
		if(encrypt)
		{
			message.encryptMessage(encryptionAlgorithm, encryptionKeyLength, encryptionCertificateId, pseId);
		}
		message.writeTo(getOutputFileStream());
	}

	/**
	 * The output file is always closed, but the input stream is left for the caller to close.
	 */
	protected void copy(InputStream inputStream, File outputFile) throws IOException
	{
		FileOutputStream outputStream = new FileOutputStream(outputFile);
		try
		{
			copy(inputStream, outputStream);
		}
		finally
		{
			outputStream.close();
		}
	}

	protected void copy(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		byte[] buffer = new byte[4096];
		int count;

		// The loop ends when read() returns -1 at end of stream. Neither stream is closed here.
		while((count = inputStream.read(buffer)) > 0)
		{
			outputStream.write(buffer, 0, count);
		}
	}

	protected void copy(InputStream inputStream, String outputFilename) throws IOException
	{
		copy(inputStream, new File(outputFilename));
	}

	protected void copy(String string, String outputFilename) throws IOException
	{
		// The string is encoded with the platform default charset.
		copy(new ByteArrayInputStream(string.getBytes()), outputFilename);
	}

	protected void dumpFile(File file, String outputFilename) throws IOException
	{
		FileInputStream stream = null;

		try
		{
			// With no -outfile, outputFilename is null, so string concatenation produces files
			// such as "null.txt" and "null_content.txt".
			System.out.println("Dumping file " + file.getPath() + " to file " + outputFilename);
			stream = new FileInputStream(file);
			dumpStream(stream, outputFilename);
		}
		finally
		{
			IoUtil.close(stream);
		}
	}

	protected void dumpFile(String filename, String outputFilename) throws IOException
	{
		dumpFile(new File(filename), outputFilename);
	}

	/**
	 * The type checks run in order and the first match wins, so an object that also matches a
	 * later branch is handled by the earlier one. Each handler appends its own suffix and may call
	 * back here for nested content, building a tree of files.
	 */
	protected void dumpContent(Object content, String outputFilename) throws Exception
	{
		System.out.println("Dumping " + className(content) + " to " + outputFilename);
		if(content instanceof Pkcs7MimeEnvelopedData)
		{
			dumpEnveloped((Pkcs7MimeEnvelopedData) content, outputFilename);
		}
		else if(content instanceof Pkcs7MimeSignedData)
		{
			dumpSigned((Pkcs7MimeSignedData) content, outputFilename);
		}
		else if(content instanceof MimeMultipartSigned)
		{
			dumpMultipartSigned((MimeMultipartSigned) content, outputFilename);
		}
		else if(content instanceof Pkcs7MimeCertsOnly)
		{
			dumpPkcs7MimeCertsOnly((Pkcs7MimeCertsOnly) content, outputFilename);
		}
		else if(content instanceof Pkcs7MimeCompressedData)
		{
			dumpPkcs7MimeCompressed((Pkcs7MimeCompressedData) content, outputFilename);
		}
		else if(content instanceof MimeMultipartReport)
		{
			dumpMultipartReport((MimeMultipartReport) content, outputFilename);
		}
		else if(content instanceof StreamingMimeMultipart)
		{
			dumpMultipart((StreamingMimeMultipart) content, outputFilename);
		}
		else if(content instanceof MessageDispositionNotification)
		{
			dumpMDN((MessageDispositionNotification) content, outputFilename);
		}
		else if(content instanceof GzipContent)
		{
			dumpGzipContent((GzipContent) content, outputFilename);
		}
		else if(content instanceof DocumentContent)
		{
			dumpDocumentContent((DocumentContent) content, outputFilename);
		}
		else
		{
			System.out.println("Unknown content: " + content.getClass().toString());
		}
	}

	protected void dumpDocumentContent(DocumentContent data, String outputFilename) throws IOException
	{
		try
		{
			// The digest algorithm must be set before the content is read so the MIC covers the
			// copied bytes. Only NoSuchAlgorithmException is written to an error file, and I/O
			// errors propagate.
			data.setDigestAlgorithm(dumpDigestAlgorithm);
			copy(data.getInputStream(), outputFilename + ".txt");
			System.out.println("MIC from document content: " + buildDigestString(data));
		}
		catch(NoSuchAlgorithmException e)
		{
			copy("Unable to dump document content: " + e.toString() + printStackTrace(e), outputFilename + "_error.txt");
		}
	}

	protected void dumpMultipart(StreamingMimeMultipart data, String outputFilename) throws Exception
	{
		try
		{
			data.setDigestAlgorithm(dumpDigestAlgorithm);
			// Part i is dumped under "<name>_multipart_i". An IOException aborts the whole dump,
			// while a MessagingException for one part goes to that part's error file and the loop
			// moves on.
			for(int i = 0; i < data.getCount(); i++)
			{
				try
				{
					dumpContent(data.getBodyPart(i).getContent(), outputFilename + "_multipart_" + i);
				}
				catch(IOException e)
				{
					throw e;
				}
				catch(MessagingException e)
				{
					copy("Unable to dump multipart body part: " + e.toString() + printStackTrace(e), outputFilename + "_multipart_" + i + "_error.txt");
				}
			}
			System.out.println("MIC from multipart: " + buildDigestString(data));
		}
		catch(MessagingException e)
		{
			copy("Unable to dump multipart: " + e.toString() + printStackTrace(e), outputFilename + "_multipart_error.txt");
		}
	}

	protected void dumpMultipartReport(MimeMultipartReport data, String outputFilename) throws Exception
	{
		try
		{
			// Unlike a plain multipart, a report sets no digest algorithm and prints no MIC.
			for(int i = 0; i < data.getCount(); i++)
			{
				try
				{
					dumpContent(data.getBodyPart(i).getContent(), outputFilename + "_multipart-report_" + i);
				}
				catch(IOException e)
				{
					throw e;
				}
				catch(MessagingException e)
				{
					copy("Unable to dump multipart/report body part: " + e.toString() + printStackTrace(e), outputFilename + "_multipart-report_" + i + "_error.txt");
				}
			}
		}
		catch(MessagingException e)
		{
			copy("Unable to dump multipart/report: " + e.toString() + printStackTrace(e), outputFilename + "_multipart-report_error.txt");
		}
	}

	protected void dumpPkcs7MimeCompressed(Pkcs7MimeCompressedData data, String outputFilename) throws IOException
	{
		// The suffix is added before the try, so the data file and the error file share the
		// "_compressed" base.
		outputFilename += "_compressed";
		try
		{
			data.setDigestAlgorithm(dumpDigestAlgorithm);
			dumpStream(data.getDataStream(), outputFilename);
			System.out.println("MIC from compressed data: " + buildDigestString(data));
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			// Any failure other than I/O, such as a decompression error, is recorded in a file
			// instead of stopping the dump.
			copy("Unable to uncompress: " + e.toString() + printStackTrace(e), outputFilename + "_error.txt");
		}
	}

	protected void dumpPkcs7MimeCertsOnly(Pkcs7MimeCertsOnly data, String outputFilename) throws IOException
	{
		try
		{
			// Only the nested content carries the "_certsOnly" suffix. The error file uses the
			// plain name.
			dumpContent(data.getContent(), outputFilename + "_certsOnly");
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			copy("Unable to dump PKCS7 certsOnly: " + e.toString() + printStackTrace(e), outputFilename + "_error.txt");
		}
	}

	protected void dumpMultipartSigned(MimeMultipartSigned data, String outputFilename) throws Exception
	{
		try
		{
			data.setDigestAlgorithm(dumpDigestAlgorithm);
			dumpContent(data.getContent(), outputFilename + "_multipart-signed_content");
			// verifySignature() writes its own failure file and returns, so a bad signature does
			// not reach the catch below.
			verifySignature(data, outputFilename + "_multipart-signed_signer");
			// The cast selects the MessageDigestProvider overload of buildDigestString.
			System.out.println("MIC from multipart signed: " + buildDigestString((MessageDigestProvider) data));
		}
		catch(MessagingException e)
		{
			copy("Unable to dump multipart/signed content: " + e.toString() + printStackTrace(e), outputFilename + "_multipart-signed_content_error.txt");
		}
	}

	protected void dumpSigned(Pkcs7MimeSignedData data, String outputFilename) throws IOException
	{
		try
		{
			data.setDigestAlgorithm(dumpDigestAlgorithm);
			// For output name "m", the signed content goes to "m_signed.txt" and the signer
			// details to "m_signer.txt".
			dumpStream(data.getDataStream(), outputFilename + "_signed");
			verifySignature(data, outputFilename + "_signer");
			System.out.println("MIC from signed data: " + buildDigestString(data));
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			copy("Unable to get signed data: " + e.toString() + printStackTrace(e), outputFilename + "_signed_error.txt");
		}
	}

	protected void dumpMDN(MessageDispositionNotification data, String outputFilename) throws IOException
	{
		copy(data.toString(), outputFilename + ".txt");
	}

	protected void dumpEnveloped(Pkcs7MimeEnvelopedData data, String outputFilename) throws Exception
	{
		outputFilename += "_enveloped";
		// Without a PSE option, no PSE is set and the object keeps its own setting. A failure in
		// setPSE is outside the try and propagates.
		if(pseId != null)
		{
			data.setPSE(pseId);
		}
		try
		{
			data.setDigestAlgorithm(dumpDigestAlgorithm);
			dumpStream(data.getDataStream(), outputFilename);
			System.out.println("MIC from enveloped data: " + buildDigestString(data));
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			copy("Unable to decrypt: " + e.toString() + printStackTrace(e), outputFilename + "_error.txt");
		}
	}

	protected void dumpGzipContent(GzipContent data, String outputFilename) throws IOException
	{
		outputFilename += "_compressed";
		try
		{
			// The gzip layer is unwrapped and its original content is dumped as document content
			// under the "_compressed" name.
			dumpDocumentContent(data.getOriginalContent(), outputFilename);
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			copy("Unable to uncompress: " + e.toString() + printStackTrace(e), outputFilename + "_error.txt");
		}
	}

	/**
	 * Writes an input stream to the file <code>outputFilename + ".txt"</code>,
	 * then parses that file as a MIME body part and dumps its content.
	 * @param stream The input stream.
	 * @param outputFilename The output filename.
	 */
	protected void dumpStream(InputStream stream, String outputFilename) throws IOException
	{
		// The stream is saved to disk first and then re-read from that file. For name "m", this
		// gives "m.txt", and its parsed content is dumped as "m_content". An envelope inside it
		// would give "m_content_enveloped.txt", and so on.
		copy(stream, outputFilename + ".txt");
		stream = new FileInputStream(outputFilename + ".txt");
		try
		{
			ContentBodyPart part = new ContentBodyPart(stream);
			// Headers are parsed before the content is dumped, so a digest algorithm announced at
			// this level is known before the nested layers set theirs.
			parseHeaders(part);
			dumpContent(part.getContent(), outputFilename + "_content");
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			copy("Unable to dump stream: " + e.toString() + printStackTrace(e), outputFilename + "_content_error.txt");
		}
		finally
		{
			// The parameter was reassigned above, so this closes only the file opened here. The
			// caller's stream is not closed.
			IoUtil.close(stream);
		}
	}

	protected void verifySignature(Pkcs7SignatureProvider data, String outputFilename) throws IOException
	{
		outputFilename += ".txt";
		ValidatedCertificate signersCert;

		try
		{
			if(pseId != null)
			{
				data.setPSE(pseId);
			}
			// A verification failure writes the error text to the signer file and skips the
			// certificate report.
			signersCert = data.verify();
		}
		catch(Exception e)
		{
			copy("Unable to verify signature: " + e.toString() + printStackTrace(e), outputFilename);
			return;
		}

		try
		{
			ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance(data.getVerificationCertificateId());
			managedCert.getCertificate(); // on failure, fall back to the signer's certificate below
			copy(managedCert.toString(), outputFilename);
		}
		catch(Exception e)
		{
			// The fallback uses the certificate returned by verify(), which is always set when
			// this point is reached.
			copy(signersCert.toString(), outputFilename);
		}
	}

	protected String className(Object obj)
	{
		String className = obj.getClass().getName();
		// If the name has no dot, lastIndexOf gives -1 and the whole name is kept. "a.b.Foo" gives
		// "Foo".
		return className.substring(className.lastIndexOf('.') + 1);
	}

	protected void parseHeaders(MimePart part) throws MessagingException
	{
		// The algorithm is set at most once. Because dumpStream() parses outer layers first, the
		// outermost header that carries the option decides the MIC algorithm for the rest of the
		// dump.
		if(dumpDigestAlgorithm == null)
		{
			String header = part.getHeader("Disposition-Notification-Options", null);
			if(header != null)
			{
				DispositionNotificationOptions dno = new DispositionNotificationOptions(header);
				dumpDigestAlgorithm = PackagerUtility.digestAlgorithmMimeToIdentifier(dno.getDigestAlgorithm());
			}
		}
	}

	protected String buildDigestString(StreamingMimeMultipart multipart)
	{
		return (multipart == null) ? "" : buildDigestString(multipart.getDigest(), multipart.getDigestAlgorithm());
	}

	protected String buildDigestString(MessageDigestProvider provider)
	{
		return (provider == null) ? "" : buildDigestString(provider.getDigest(), provider.getDigestAlgorithm());
	}

	/**
	 * A missing digest or algorithm gives "<unavailable>". Otherwise the digest appears twice,
	 * once as Util.toString renders it and once as Base64 without a line suffix, followed by the
	 * algorithm name. Any exception is folded into the returned text.
	 */
	protected String buildDigestString(byte[] digest, AlgorithmIdentifier digestAlgorithm)
	{
		if(digest == null || digestAlgorithm == null)
		{
			return "<unavailable>";
		}
		else
		{
			try
			{
				StringBuffer sb = new StringBuffer();
				sb.append(Util.toString(digest));
				sb.append(", ");
				sb.append(Base64.encodeWithoutLineSuffix(digest));

				sb.append(", ");
				sb.append(digestAlgorithm.getName());

				return sb.toString();
			}
			catch(Exception e)
			{
				return "<unavailable: " + e + ">";
			}
		}
	}

	protected String printStackTrace(Throwable e)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos, true);
		try
		{
			// The leading newline puts the trace on its own line after the message that the caller
			// prefixes.
			ps.println();
			e.printStackTrace(ps);
		}
		finally
		{
			ps.close();
		}
		// The bytes are decoded with the platform default charset, matching the PrintStream that
		// wrote them.
		return new String(baos.toByteArray());
	}

	protected static void exitNormal()
	{
		System.exit(0);
	}

	protected static void exitError(Exception e)
	{
		e.printStackTrace();
		// Status -1 marks failure, while exitNormal() and printUsage() both exit with 0.
		System.exit(-1);
	}
}
