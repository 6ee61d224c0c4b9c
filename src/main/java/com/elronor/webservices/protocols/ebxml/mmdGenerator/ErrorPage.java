package com.elronor.webservices.protocols.ebxml.mmdGenerator;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This class is the UI for the error messages.  It will display an error message to the user, which
 * is passed into the constructor of the class.
 * 
 */

public class ErrorPage
	extends JFrame
{
    private static final int WIDTH = 300;
    private static final int HEIGHT = 200;

    private JPanel appPanel;
    private JPanel contentPanel;
    private JPanel buttonPanel;

    private JButton okay;
    private JTextArea message;

    private boolean exit;

    /**
     * Constructor for the ErrorPage.  This class takes an error message and boolean to determine if
     * application should exit.  A page with overview is shown with the OK button. 
     * 
     * @param errorMessage error message to be shown to user
     * @param exit boolean if app should exit or not
     */
    public ErrorPage(String errorMessage, boolean exit)
	    {
	// The text comes in through the constructor, so the same window also serves as a plain notice.
	super("Note");
	setSize(WIDTH, HEIGHT);

	// BUTTON PANEL CREATION
	okay = new JButton("OK");
	okay.addActionListener(new QuoteActionListener());

	this.exit = exit;

	buttonPanel = new JPanel();
	buttonPanel.add(okay);

	// CONTENT PANEL
	contentPanel = new JPanel();
	message = new JTextArea(errorMessage);
	// Matching the panel colour makes the text area look like a label rather than an input box.
	message.setBackground(contentPanel.getBackground());
	message.setLineWrap(true);
	message.setWrapStyleWord(true);
	message.setSize(280, 150);
	contentPanel.add(message);

	// WHOLE APP PANEL
	appPanel = new JPanel();
	appPanel.setLayout(new BoxLayout(appPanel, BoxLayout.Y_AXIS));
	appPanel.add(contentPanel);
	appPanel.add(buttonPanel);
	setContentPane(appPanel);

	// Pressing Enter clicks OK.
	getRootPane().setDefaultButton(okay);

	Dimension ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension FrameSize = this.getSize();
	// This runs after setSize so getSize returns the final size. For example, a 1024x768 screen
	// and a 300x200 frame give (362, 284).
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
	    if (event.getSource() == okay) {
		dispose();
	    }
	    // With exit true, clicking OK ends the whole application, not just this window.
	    if (exit){
		System.exit(0);
	    }
	}
    }
}
