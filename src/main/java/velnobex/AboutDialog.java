/*
 * Builds a non-resizable about box whose product title, logo and OK button depend on
 * WCClass.getOsType(). The constructor enables window events, runs initComponents to place the
 * logo above a seven-row grid of labels, and then packs the dialog to its preferred size. Closing
 * goes through closeDialog, either from the OK button via actionPerformed or from the
 * window-closing event via processWindowEvent. On Mac no OK button is added, so only the
 * window-closing path exists there.
 */
package velnobex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class AboutDialog extends ParentDisablingDialog implements ActionListener {
	JPanel mainPanel = new JPanel();
	JPanel contentPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JPanel logoPanel = new JPanel();
	JPanel detailsPanel = new JPanel();
	JButton okButton = new JButton();
	JLabel logoLabel = new JLabel();
	JLabel titleLabel = new JLabel();
	JLabel versionLabel = new JLabel();
	JLabel copyrightLabel = new JLabel();
	JLabel companyLabel = new JLabel();
	JLabel websiteLabel = new JLabel();
	GridLayout detailsLayout = new GridLayout();
	/**
	 * Stays empty when getOsType returns a value other than 0, 1 or 2, and the title label then
	 * shows an empty string.
	 */
	String productName = "";
	String versionString = "2.0";
      	String copyrightText = "Copyright (c) 1999-2005";
      	String companyName = "Vendor Ltd.";
      	String websiteUrl = "www.vendor.example";
  	public AboutDialog(Frame parent) {
		super(parent);
		// Without this mask processWindowEvent would not receive WINDOW_CLOSING, and the close box
		// would never reach closeDialog.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			initComponents();
		}
		catch(Exception e) {
			// A failure while building is only printed; pack still runs, so the dialog is sized
			// around whatever components were added before the exception.
			e.printStackTrace();
		}
		pack();
	}
	
	private void initComponents() throws Exception {
	      // Set title
      setTitle("About VelnoBex");

      // Make dialog not resizable
      setResizable(false);

      // Set name of product (0 = Windows, 1 = Mac, 2 = Linux)
      if (WCClass.getOsType() == 0) {
        productName = "VelnoBex";
      } else if (WCClass.getOsType() == 1) {
        productName = "VelnoBex for Mac";
      } else if (WCClass.getOsType() == 2) {
        productName = "VelnoBex for Linux";
      } 
      
      // Load Logo
      logoLabel.setIcon(new ImageIcon(WCClass.getImageResource("dlg/about_logo.gif")));

      // Create top panel and add in the dialog logo
      mainPanel.setLayout(new BorderLayout());
      contentPanel.setLayout(new BorderLayout());
      buttonPanel.setLayout(new FlowLayout());
      logoPanel.setLayout(new FlowLayout());
      logoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	
      // Create labels
      detailsPanel.setLayout(detailsLayout);
      detailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      // Seven rows hold the five text labels plus the two empty spacer labels added below, so each
      // label gets its own equal-height row.
      detailsLayout.setRows(7);
      detailsLayout.setColumns(1);
      titleLabel.setText(productName);
      versionLabel.setText(versionString);
      copyrightLabel.setText(copyrightText);
      companyLabel.setText(companyName);
      websiteLabel.setText(websiteUrl);
      titleLabel.setHorizontalAlignment(JLabel.CENTER);
      versionLabel.setHorizontalAlignment(JLabel.CENTER);
      copyrightLabel.setHorizontalAlignment(JLabel.CENTER);
      companyLabel.setHorizontalAlignment(JLabel.CENTER);
      websiteLabel.setHorizontalAlignment(JLabel.CENTER);

	  // Create OK Button (not on Mac)
	  if(WCClass.getOsType() != 1) {
	    okButton.setText("OK");
	    okButton.addActionListener(this);
	    buttonPanel.add(okButton, null);
	  }


      // Add in top and bottom panels
      logoPanel.add(logoLabel, null);
      contentPanel.add(logoPanel, BorderLayout.NORTH);
      
      // Assemble contents of main panel
      detailsPanel.add(titleLabel, null);
      detailsPanel.add(versionLabel, null);
      detailsPanel.add(new JLabel(""), null);
      detailsPanel.add(copyrightLabel, null);
      detailsPanel.add(companyLabel, null);
      detailsPanel.add(new JLabel(""), null);
      detailsPanel.add(websiteLabel, null);
      contentPanel.add(detailsPanel, BorderLayout.CENTER);
      mainPanel.add(buttonPanel, BorderLayout.SOUTH);
      mainPanel.add(contentPanel, BorderLayout.NORTH);
      
      // Add main panel to the dialog
      getContentPane().add(mainPanel, null);
    }

	protected final void processWindowEvent(WindowEvent event) {
		// The close request becomes dispose before the event is handed on to the superclass
		// handler.
		if(event.getID() == WindowEvent.WINDOW_CLOSING) {
			closeDialog();
		}
		super.processWindowEvent(event);
	}
	
  private void closeDialog() {
    dispose();
  }

	public final void actionPerformed(ActionEvent event) {
		// Events from any other source are ignored.
		if(event.getSource() == okButton) {
			closeDialog();
		}
	}
	
}
