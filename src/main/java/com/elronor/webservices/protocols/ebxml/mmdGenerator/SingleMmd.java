/*
 * Shows a small window that collects a service, an action and an optional payload file path, then
 * passes them with the first two entries of params to MmdGenerator.startUI. A successful Generate
 * swaps the Back/Generate row for a combo box of names returned by the generator plus a Select
 * From Party button. Choosing a party calls setNamesAndFinish, closes this window and opens an
 * ExitPage. The party step relies on Generate having succeeded first, because only then do the
 * combo box and its button exist on screen. Failures from either step are shown in an ErrorPage.
 */
package com.elronor.webservices.protocols.ebxml.mmdGenerator;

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
import javax.swing.JTextField;

/**
 * Displays a gui to build a single-call mmd package
 *
 */
public class SingleMmd extends JFrame {

	//Size, in pixels, of this application's window.
    private static final int WIDTH = 400;
    private static final int HEIGHT = 200;
	
	private JPanel appPanel;
	private JPanel buttonPanel;
	/**
	 * Starts empty and invisible; the Generate handler fills it with the party combo box and
	 * button and then shows it.
	 */
	private JPanel hiddenfilePanel;
	private JPanel servicePanel;
	private JPanel actionPanel;
	private JPanel payloadPanel;
	private JButton back;
	private JButton generate;
	private JButton payload;
	private JButton selectParty;
	private JFileChooser fileChooser;
	private JTextField serviceType;
	private JTextField actionType;
	private JTextField payloadPath;
	/**
	 * Stays null until Generate succeeds, and the Select From Party handler reads it.
	 */
	private JComboBox parties;
	private MmdGenerator generator;
	/**
	 * Only params[0] and params[1] are read, so at least two entries are needed; params[1] is also
	 * handed to the ExitPage.
	 */
	private String [] params;
	private JLabel service;
	private JLabel action;
	
	public SingleMmd(MmdGenerator generator, String [] params)
	{
		 super("Select Service and Action");              
	     setSize(WIDTH, HEIGHT);
	     setResizable(false);
	     this.generator = generator;
	     this.params = params;
	     
	     service = new JLabel("     Service      ");
	     action = new JLabel("     Action        ");
	     payload = new JButton("Payload");
	     back = new JButton("Back");
	     generate = new JButton("Generate");
	     selectParty = new JButton("Select From Party");
	     // Each button gets its own listener instance, but the listener holds no state and
	     // branches on the event source, so the instances behave identically.
	     back.addActionListener(new QuoteActionListener());
	     generate.addActionListener(new QuoteActionListener());
	     payload.addActionListener(new QuoteActionListener());
	     selectParty.addActionListener(new QuoteActionListener());
	     
	     buttonPanel = new JPanel();
	     buttonPanel.add(Box.createRigidArea(new Dimension(0,5)));
	     buttonPanel.add(back);
	     buttonPanel.add(generate);
	     
	     serviceType = new JTextField(25);
	     actionType = new JTextField(25);
	     payloadPath = new JTextField(25);
	     
	     servicePanel = new JPanel();
	     servicePanel.add(serviceType);
	     servicePanel.add(service);
	     actionPanel = new JPanel();
	     actionPanel.add(actionType);
	     actionPanel.add(action);
	     payloadPanel = new JPanel();
	     payloadPanel.add(payloadPath);
	     payloadPanel.add(payload);
	     hiddenfilePanel = new JPanel();
	     hiddenfilePanel.setVisible(false);
	     
	     appPanel = new JPanel();
	     appPanel.setLayout(new BoxLayout(appPanel, BoxLayout.Y_AXIS));
	     appPanel.add(servicePanel);
	     appPanel.add(actionPanel);
	     appPanel.add(payloadPanel);
	     appPanel.add(hiddenfilePanel);
	     appPanel.add(buttonPanel);
	     
	     setContentPane(appPanel);
	     
         // Pressing Enter anywhere in the window fires Generate.
         getRootPane().setDefaultButton(generate);
	     //Center the window on the screen
	     Dimension ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
	     Dimension FrameSize = getSize();
	     // For example, a 1920x1080 screen and this 400x200 frame give a location of 960-200 = 760
	     // and 540-100 = 440.
	     setLocation(ScreenSize.width/2 - FrameSize.width/2, ScreenSize.height/2 - FrameSize.height/2);
	}
	
	private class QuoteActionListener implements ActionListener {
        public void actionPerformed(ActionEvent event)
        {	
        	//If this action came from the generate button,
        	//run the generator and offer the party selection
        	if(event.getSource() == generate){
        		String payload = payloadPath.getText();
          		// An empty payload field yields four entries {params[0], params[1], service,
          		// action}; a filled one appends the path as a fifth.
          		String[] uiParams = payload.length()==0?new String[] { params[0], params[1], serviceType.getText(), actionType.getText()}:new String[] { params[0], params[1], serviceType.getText(), actionType.getText(), payload };
	        	try
	        	{
	        		// Validation runs before startUI, so a blank service or action never reaches
	        		// the generator and goes straight to the ErrorPage below.
	        		checkParams();
        			generator.startUI(uiParams);
        			// Names are read only after startUI has run with these parameters.
        			parties = new JComboBox(generator.getNames());
        			hiddenfilePanel.add(parties);
         			hiddenfilePanel.add(selectParty);
        			// Hiding the button row leaves the party selection as the only visible way
        			// forward.
        			buttonPanel.setVisible(false);
        			hiddenfilePanel.setVisible(true);
	        	}
	        	catch(Exception e)
	        	{
	        		ErrorPage error = new ErrorPage(e.getMessage(), false);
	        		error.setVisible(true);
	        	}
        	}
        	else if (event.getSource() == back)
        	{
        		dispose();
        	}
        	else if (event.getSource() == payload)
        	{
       			fileChooser = new JFileChooser();
       			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
       			// The dialog's return code is not used; only a non-null selected file updates the
       			// path field.
       			fileChooser.showOpenDialog(SingleMmd.this);
       			if(fileChooser.getSelectedFile()!=null)
       				payloadPath.setText(fileChooser.getSelectedFile().getAbsolutePath());
        	}
        	else if (event.getSource() == selectParty)
        	{
        		try
        		{
        			// Reached only after a successful Generate, when parties has been created and
        			// the button is visible.
        			String selectedName = (String)parties.getSelectedItem();
        			generator.setNamesAndFinish(selectedName);
        			SingleMmd.this.dispose();
        			ExitPage lastPage = new ExitPage(params[1]);
        			lastPage.setVisible(true);
        		}
        		catch(MmdGeneratorException e)
        		{
	        		ErrorPage error = new ErrorPage(e.getMessage(), true);
	        		error.setVisible(true);
        		} catch (IOException e) {
	        		ErrorPage error = new ErrorPage(e.getMessage(), true);
	        		error.setVisible(true);
				}
        	}       	
        }
        private void checkParams() throws MmdGeneratorException
        {
        	// Only the length is checked, so a field holding only spaces passes.
        	if(serviceType.getText().length()<=0 || actionType.getText().length()<=0)
        	{
        		throw new MmdGeneratorException("The Service and Action are both required fields.");
        	}
        }
  }
}
