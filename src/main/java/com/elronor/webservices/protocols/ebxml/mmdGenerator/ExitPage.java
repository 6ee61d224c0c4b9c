package com.elronor.webservices.protocols.ebxml.mmdGenerator;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is the UI for the exit message.  It will display the location of where
 * the MMDs were written.
 * 
 */

public class ExitPage
	extends JFrame
{
    private static final int WIDTH = 325;
    private static final int HEIGHT = 130;

    private JPanel appPanel;
    private JPanel labelPanel;
    private JPanel buttonPanel;

    private JButton finish;
    private JLabel finishMessage;
    private JLabel fileLocation1;
    private JLabel fileLocation2;

    /**
     * Display the location of the output folder when MMDs were written.
     * 
     * @param outputFolder folder that the MMDs were written
     */
    public ExitPage(String outputFolder)
	    {
	super("Finished");
	setSize(WIDTH, HEIGHT);

	// BUTTON PANEL CREATION
	finish = new JButton("Finish");
	finish.addActionListener(new QuoteActionListener());
	finishMessage = new JLabel("The MMDs have been written to Directory");

	// Wrap the location of the MMDs because a long file path would not fit in the
	// window
	if (outputFolder.length() > 40) {
	    fileLocation1 = new JLabel(outputFolder.substring(0, 35));
	    fileLocation2 = new JLabel(outputFolder.substring(35, outputFolder.length()));
	    fileLocation2.setVisible(true);
	} else {
	    fileLocation1 = new JLabel(outputFolder);
	    // The second label is added to the panel in both cases, so it must exist even when hidden.
	    fileLocation2 = new JLabel();
	    fileLocation2.setVisible(false);
	}

	labelPanel = new JPanel();
	labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
	labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
	labelPanel.add(finishMessage);
	labelPanel.add(fileLocation1);
	labelPanel.add(fileLocation2);
	labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));

	buttonPanel = new JPanel();
	buttonPanel.add(finish);

	appPanel = new JPanel();
	appPanel.add(labelPanel);
	appPanel.add(buttonPanel);
	setContentPane(appPanel);

	// Pressing Enter clicks Finish.
	getRootPane().setDefaultButton(finish);

	Dimension ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension FrameSize = this.getSize();
	// Centring uses the size set above, so it must stay after setSize.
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
	    if (event.getSource() == finish) {
		// Finish stops the whole program, since this page is the last step after the MMDs are
		// written.
		System.exit(0);
	    }
	}
    }

}
