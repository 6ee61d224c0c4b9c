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
 * This class is the UI for the help message.  It will explain the usage of the tool and tabs
 * 
 */

public class HelpPage
	extends JFrame
{
    private static final int WIDTH = 400;
    private static final int HEIGHT = 200;

    private JPanel appPanel;
    private JPanel contentPanel;
    private JPanel buttonPanel;

    private JButton okay;
    private JTextArea helpContent;

    /**
     * Overview of the Help Page
     */
    public HelpPage()
	    {
	super("Help page");
	// The size is fixed before the window is centred below, because centring reads getSize.
	setSize(WIDTH, HEIGHT);

	// BUTTON PANEL CREATION
	okay = new JButton("OK");
	okay.addActionListener(new QuoteActionListener());

	buttonPanel = new JPanel();
	buttonPanel.add(okay);

	// CONTENT PANEL
	helpContent = new JTextArea(
		"This tool will generate all possible MMDs for a CPA, or a specific MMD by specifying the service and action.  The advanced tab is used to set Messaging Characteristics in a delivery channel.  All MMDs will be written to the output folder specfied.");
	// Without line wrap the single long sentence would run past the 400-pixel window.
	helpContent.setLineWrap(true);
	helpContent.setSize(350, 150);
	// Matching the button panel colour makes the text area look like a label.
	helpContent.setBackground(buttonPanel.getBackground());

	contentPanel = new JPanel();
	contentPanel.add(helpContent);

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
		// This only closes the help window. The menu stays open.
		dispose();
	    }
	}
    }
}
