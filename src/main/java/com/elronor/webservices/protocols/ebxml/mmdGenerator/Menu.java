/*
 * Builds the generator's main window with two tabs. The Settings tab collects a CPA file path and
 * an output folder and offers the generate actions; the Advanced tab collects four true/false
 * delivery-channel values. One listener class handles every button by comparing the event source
 * with the button fields, and each action calls the single shared MmdGenerator. Generate All calls
 * startUI, then swaps the button rows for a party combo box filled from getNames(). Select From
 * Party passes the chosen name to setNamesAndFinish, closes this window and opens ExitPage;
 * Generate A Specific MMD hands the generator and both paths to SingleMmd.
 */
package com.elronor.webservices.protocols.ebxml.mmdGenerator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * This class is the UI for the menu of the MMD Generator.  It will provide options to the user to perform
 * different kinds of methods in the generator.
 * 
 */

public class Menu
	extends JFrame
{
    /**
     * The size stays fixed because the constructor calls setResizable(false).
     */
    private static final int WIDTH = 500;
    private static final int HEIGHT = 210;

    private JPanel appPanel;
    private JPanel buttonPanel1;
    private JPanel buttonPanel2;
    private JPanel buttonPanel3;

    private JPanel filePanel1;
    private JPanel filePanel2;
    /**
     * Starts empty and hidden; only a successful Generate All fills it with the party combo box
     * and the Select From Party button, then shows it.
     */
    private JPanel hiddenfilePanel;

    // advanced filed panels for the advanced panel
    private JPanel advancedPanel;
    private JPanel advPanel1;
    private JPanel advPanel2;
    private JPanel advPanel3;
    private JPanel advPanel4;
    private JPanel advPanel5;
    private JPanel advPanel6;
    private JPanel advPanel7;
    private JPanel advPanel8;

    private JButton generateAll;
    private JButton generateOne;
    private JButton exit;
    private JButton cpa;
    private JButton help;
    private JButton output;
    private JButton selectParty;
    private JButton advButton;

    private JFileChooser fileChooser;
    private JTextField filePath;
    private JTextField outputPath;
    /**
     * Assigned only in the Generate All branch, so it stays null until that action succeeds.
     */
    private JComboBox parties;

    // advanced combo boxes for the advanced panel
    private JComboBox syncReply;
    private JComboBox ackRequested;
    private JComboBox ackSigRequested;
    private JComboBox dupElimination;

    // advanced labels for the advanced panel
    private JLabel syncReplyLabel;
    private JLabel ackRequestedLabel;
    private JLabel ackSigRequestedLabel;
    private JLabel dupEliminationLabel;
    private JLabel advancedTabExplanation;

    /**
     * The same instance receives the Advanced values and the Generate All calls, and it is passed
     * to SingleMmd, so any state it keeps between calls is shared by all of them.
     */
    private MmdGenerator generator;

    private JTabbedPane tabPanel;

    /**
     * This class will be the main page for the MMD Generator tool.  It will provide option to
     * the user to filesystem for the cpa and output folder.  It will also provide different options
     * on the methods of generating the MMDs from the CPA and an advanced tab to set the Advanced
     * Messaging Characteristics.
     */
    public Menu()
    {
	super("Cyclone Commerce MMD Generator");
	setSize(WIDTH, HEIGHT);
	setResizable(false);

	generator = new MmdGenerator();

	// Index 0 is "true" and index 1 is "false". The setSelectedIndex(1) calls below default three
	// boxes to "false", while syncReply keeps index 0, "true".
	String[] falseTrue = { "true", "false" };
	// advanced combo boxes
	syncReply = new JComboBox(falseTrue);
	ackRequested = new JComboBox(falseTrue);
	ackSigRequested = new JComboBox(falseTrue);
	dupElimination = new JComboBox(falseTrue);
	ackRequested.setSelectedIndex(1);
	ackSigRequested.setSelectedIndex(1);
	dupElimination.setSelectedIndex(1);

	// advanced labels
	syncReplyLabel = new JLabel("  Synchronous Reply");
	ackRequestedLabel = new JLabel("Acknowledgement Requested");
	ackSigRequestedLabel = new JLabel("       Signed Acknowledgement");
	dupEliminationLabel = new JLabel("Duplicate Elimination");
	advancedTabExplanation = new JLabel("The following represent attribute values of a Delivery Channel.");

	// button creation
	cpa = new JButton("     Select CPA File       ");
	generateAll = new JButton("Generate All MMDs");
	generateOne = new JButton("Generate A Specific MMD");
	exit = new JButton("Exit");
	help = new JButton("Help");
	output = new JButton("Select Output Folder ");
	selectParty = new JButton("Select From Party");
	advButton = new JButton("Set Values");

	// Each button gets its own listener instance, but every instance reads the same outer fields,
	// so the dispatch in actionPerformed behaves the same whichever instance fires.
	generateAll.addActionListener(new QuoteActionListener());
	generateOne.addActionListener(new QuoteActionListener());
	exit.addActionListener(new QuoteActionListener());
	cpa.addActionListener(new QuoteActionListener());
	help.addActionListener(new QuoteActionListener());
	output.addActionListener(new QuoteActionListener());
	selectParty.addActionListener(new QuoteActionListener());
	advButton.addActionListener(new QuoteActionListener());

	// BUTTON PANEL CREATION
	buttonPanel1 = new JPanel();
	buttonPanel1.add(Box.createRigidArea(new Dimension(0, 5)));
	buttonPanel1.add(generateAll);
	buttonPanel1.add(generateOne);

	buttonPanel2 = new JPanel();
	buttonPanel2.add(Box.createRigidArea(new Dimension(0, 5)));
	buttonPanel2.setAlignmentX(Component.LEFT_ALIGNMENT);
	buttonPanel2.setAlignmentY(Component.BOTTOM_ALIGNMENT);
	buttonPanel2.add(help);
	buttonPanel2.add(exit);

	buttonPanel3 = new JPanel();
	buttonPanel3.setLayout(new BoxLayout(buttonPanel3, BoxLayout.X_AXIS));
	buttonPanel3.add(Box.createRigidArea(new Dimension(0, 5)));
	buttonPanel3.add(buttonPanel1);
	buttonPanel3.add(buttonPanel2);

	filePath = new JTextField(25);
	outputPath = new JTextField(25);

	filePanel1 = new JPanel();
	filePanel1.add(filePath);
	filePanel1.add(cpa);

	filePanel2 = new JPanel();
	filePanel2.add(outputPath);
	filePanel2.add(output);

	hiddenfilePanel = new JPanel();
	hiddenfilePanel.setVisible(false);

	// populate advanced message attributes panel
	advPanel1 = new JPanel();
	advPanel1.add(advancedTabExplanation);
	advPanel2 = new JPanel();
	advPanel2.add(syncReplyLabel);
	advPanel2.add(syncReply);
	advPanel3 = new JPanel();
	advPanel3.add(ackRequestedLabel);
	advPanel3.add(ackRequested);
	advPanel4 = new JPanel();
	advPanel4.add(ackSigRequestedLabel);
	advPanel4.add(ackSigRequested);
	advPanel5 = new JPanel();
	advPanel5.add(dupEliminationLabel);
	advPanel5.add(dupElimination);
	advPanel6 = new JPanel();
	advPanel6.add(advButton);
	advPanel7 = new JPanel();
	advPanel7.add(advPanel2);
	advPanel7.add(advPanel4);
	advPanel8 = new JPanel();
	advPanel8.add(advPanel5);
	advPanel8.add(advPanel3);

	advancedPanel = new JPanel();
	advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.Y_AXIS));
	advancedPanel.add(advPanel1);
	advancedPanel.add(advPanel7);
	advancedPanel.add(advPanel8);
	advancedPanel.add(advPanel6);

	// WHOLE APP PANEL
	appPanel = new JPanel();
	appPanel.add(filePanel1);
	appPanel.add(filePanel2);
	appPanel.add(hiddenfilePanel);
	appPanel.add(buttonPanel3);

	// add multi-tab ability
	tabPanel = new JTabbedPane(JTabbedPane.TOP);
	tabPanel.add("Settings", appPanel);
	tabPanel.add("Advanced", advancedPanel);

	setContentPane(tabPanel);

	// Pressing Enter activates Select CPA File unless another button has focus.
	getRootPane().setDefaultButton(cpa);

	// Centres the window on screen; for example, a screen 1920 wide puts the 500-wide frame at x =
	// 960 - 250 = 710.
	Dimension ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension FrameSize = this.getSize();
	this.setLocation(ScreenSize.width / 2 - FrameSize.width / 2,
		ScreenSize.height / 2 - FrameSize.height / 2);
    }

    private class QuoteActionListener
	    implements ActionListener
    {
	/**
	 * Implementation for ActionListener, that defined what to do when a button is
	 * clicked.
	 */
	public void actionPerformed(ActionEvent event) {
	    if (event.getSource() == generateAll) {
		try {
		    // Runs first so no generation starts while either path field is blank.
		    checkParams();
		    generator.setGenerateOneMmd(false);
		    // The array holds the CPA path first and the output folder second.
		    generator.startUI(new String[] { filePath.getText(), outputPath.getText() });

		    // The names are read only after startUI has returned without an exception.
		    parties = new JComboBox(generator.getNames());
		    hiddenfilePanel.add(parties);
		    hiddenfilePanel.add(selectParty);

		    // Hiding both button rows stops a second Generate All click, which would add another
		    // combo box and button to hiddenfilePanel. It also hides Help and Exit at this stage.
		    buttonPanel1.setVisible(false);
		    buttonPanel2.setVisible(false);
		    hiddenfilePanel.setVisible(true);

		} catch (Exception e) {
		    ErrorPage error = new ErrorPage(e.getMessage(), false);
		    error.setVisible(true);
		}
	    } else if (event.getSource() == generateOne) {
		try {
		    checkParams();
		    SingleMmd nextPage = new SingleMmd(generator, new String[] { filePath.getText(),
			    outputPath.getText() });
		    nextPage.setVisible(true);
		} catch (Exception e) {
		    ErrorPage error = new ErrorPage(e.getMessage(), false);
		    error.setVisible(true);
		}

	    } else if (event.getSource() == exit) {
		System.exit(0);
	    } else if (event.getSource() == cpa) {
		// INSTANCIATE THE FILE CHOOSER FOR THE CPA FILE
		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The dialog blocks until closed. The null check below leaves the current text unchanged
		// when no file was chosen.
		fileChooser.showOpenDialog(Menu.this);
		if (fileChooser.getSelectedFile() != null) {
		    filePath.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
	    } else if (event.getSource() == output) {
		// INSTANCIATE THE FILE CHOOSER FOR THE OUTPUT FOLDER
		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.showOpenDialog(Menu.this);
		if (fileChooser.getSelectedFile() != null) {
		    outputPath.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
	    } else if (event.getSource() == selectParty) {
		try {
		    // parties is non-null here because selectParty is only added to the window by the
		    // Generate All branch, after parties has been assigned.
		    String selectedName = (String) parties.getSelectedItem();
		    generator.setNamesAndFinish(selectedName);

		    // Reached only when setNamesAndFinish returns normally. ExitPage then ends the
		    // application when its Finish button is pressed.
		    dispose();
		    ExitPage lastPage = new ExitPage(outputPath.getText());
		    lastPage.setVisible(true);
		} catch (MmdGeneratorException e) {
		    // These pages use exit true, so pressing OK ends the application, even though the menu
		    // was not disposed on this path.
		    ErrorPage error = new ErrorPage(e.getMessage(), true);
		    error.setVisible(true);
		} catch (IOException e) {
		    ErrorPage error = new ErrorPage(e.getMessage(), true);
		    error.setVisible(true);
		}
	    } else if (event.getSource() == help) {
		HelpPage help = new HelpPage();
		help.setVisible(true);
	    } else if (event.getSource() == advButton) {
		// The four values are passed in a fixed order, syncReply, ackRequested, ackSigRequested,
		// dupElimination, each as the string "true" or "false".
		generator.setMessagingCharacteristicsUI(new String[] { (String) syncReply.getSelectedItem(),
			(String) ackRequested.getSelectedItem(), (String) ackSigRequested.getSelectedItem(),
			(String) dupElimination.getSelectedItem() });

		// ErrorPage is reused here only to show a notice; exit false keeps the menu open.
		ErrorPage nextPage = new ErrorPage(
			"Note: These values will be set back to their defaults each time this tool is closed.", false);
		nextPage.setVisible(true);
	    }

	}

	/**
	 * Checks only that both fields hold at least one character. A path made of spaces passes, and
	 * this method does not check whether the file or folder exists.
	 */
	private void checkParams()
		throws MmdGeneratorException
	{
	    if (filePath.getText().length() <= 0
		    || outputPath.getText().length() <= 0) {
		throw new MmdGeneratorException("The CPA File and Output Folder are both required fields.");
	    }
	}
    }
}
