package com.elronor.webservices.protocols.ebxml.mmdGenerator;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This is the object that will be executed.  If no parameters are specified then the UI will be
 * launched.  If parameters are specified then the command line version will be launched.  If not
 * enough parameters are specified then the usage will be printed to the user.
 * 
 */

public class Driver
{
    /**
     * Picks the mode from the argument count: none opens the GUI, six or more run the command
     * line, and one to five print the usage.
     */
    public static void main(String[] args) {
	MmdGenerator generator = new MmdGenerator();
	try {
	    if (useGui(args)) {
		Menu m = new Menu();
		m.setVisible(true);
	    } else if (useCommandline(args)) {
		generator.startCmdLine(args);
	    } else {
		generator.printUsage();
	    }
	} catch (MmdGeneratorException e) {
	    System.out.println(e.getMessage());
	    generator.printUsage();
	} catch (ParserConfigurationException e1) {
	    System.out.println(e1.getMessage());
	    generator.printUsage();
	} catch (SAXException e2) {
	    System.out.println(e2.getMessage());
	    generator.printUsage();
	} catch (IOException e3) {
	    System.out.println(e3.getMessage());
	    generator.printUsage();
	}
    }

    /**
     * Are the command line parameters using the command line MMD Generator.
     * 
     * @param args command line parameters
     * @return true if there are at least 6 parameters
     */
    private static boolean useCommandline(String[] args) {
	// Exactly six arguments is enough.
	return (args.length >= 6);
    }

    /**
     * Are the command line parameters using the UI version of the MMD Generator
     * 
     * @param args command line parameters
     * @return true if there are no parameters
     */
    private static boolean useGui(String[] args) {
	return args.length == 0;
    }

}
