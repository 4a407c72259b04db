/*
 * Shows a dialog for editing one FilterSettings object: whether matching URLs are included or
 * excluded, and the scheme, server, directory and file name to match. The constructor stores the
 * settings and builds the widgets, and the build ends by copying the settings into them. While the
 * user edits, the full URL field and the part fields are kept in step in both directions. The
 * updating flag is cleared while code writes to the widgets, so those writes don't start the
 * opposite sync. OK writes the widgets back into the settings and sets accepted, which the caller
 * reads through isAccepted; Cancel only closes.
 */
package velnobex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import velnobex.CrawlSettings.FilterSettings;

public final class UrlFilterDialog extends ParentDisablingDialog implements ActionListener {

	/**
	 * Replaced by the constructor argument before buildUi passes it to setModal.
	 */
	private boolean modal = true;
	/**
	 * Set to true only by accept(), which only the OK button calls, so Cancel or closing the
	 * window leaves it false.
	 */
	private boolean accepted = false;
	/**
	 * True while user edits should be copied between the URL field and the part fields. It is
	 * cleared while code sets widget values, because setSelectedIndex on protocolBox fires
	 * actionPerformed, which would otherwise rebuild the URL from fields that are only partly
	 * filled.
	 */
	private boolean updating = true;

	private FilterSettings settings; //The filter provided to the dialog.

	JRadioButton excludeButton;
	JRadioButton includeButton;

	JTextField urlField;
	JComboBox protocolBox;
	JTextField serverField;
	JTextField directoryField;
	JTextField fileNameField;

	/**
	 * Does not call initialize, so settings and every widget field stay null and no UI is built.
	 */
	public UrlFilterDialog() {
		super();
	}

	public UrlFilterDialog(Frame parent, boolean modal, FilterSettings s) {
		super(parent, modal);
		initialize(modal, s);
	}

	private void initialize(boolean modal, FilterSettings s) {
		// Any exception from buildUi is printed and swallowed, so the constructor still returns,
		// possibly with a dialog that is only partly built.
		try {
			this.modal = modal;
			accepted = false;
			settings = s;
			buildUi();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every widget field must be assigned before the final transferData(false), which dereferences
	 * all of them as well as settings.
	 */
	private void buildUi() throws Exception {
		double[] rowResize = { 0.5, 1 }; //Column weights: labels first, then fields.

		JTextField sampleField = new JTextField();
		// Sizes are multiples of one text field's preferred height, so the dialog scales with the
		// font. For example, a height of 20 gives a dialog 340 pixels tall, a 60-pixel action
		// panel, a 200-pixel URL panel and a 40-pixel button panel.
		int fieldHeight = sampleField.getPreferredSize().height;

		this.setModal(modal);
		this.setResizable(false);
		this.setTitle("URL Filter");
		this.setBounds(0, 0, 360, fieldHeight*17);
		// Comes after setBounds so that centring uses the final size.
		this.setLocationRelativeTo(this.getParent());

		GridBagLayout g1 = new GridBagLayout();
		this.getContentPane().setLayout(g1);
		GridBagConstraints c1 = new GridBagConstraints();
		// The same constraints object is reused for the four rows of the content pane; only gridy
		// changes: 0 action, 1 spacer, 2 URL fields, 3 buttons.
		c1.fill = GridBagConstraints.HORIZONTAL;

		//Panel for filter selection
		JPanel filterPanel = new JPanel();
		filterPanel.setBorder(BorderFactory.createTitledBorder("Filter Action"));
		filterPanel.setPreferredSize(new Dimension(340, 3*fieldHeight));
		filterPanel.setMinimumSize(new Dimension(340, 3*fieldHeight));
		BoxLayout b1 = new BoxLayout(filterPanel, BoxLayout.X_AXIS);
		filterPanel.setLayout(b1);
		c1.gridx = 0;
		c1.gridy = 0;
		g1.setConstraints(filterPanel, c1);
			JPanel includeExcludePanel = new JPanel();
			FlowLayout parenzCentrerad = new FlowLayout();
			includeExcludePanel.setLayout(parenzCentrerad);
			ButtonGroup b = new ButtonGroup(); //A button group is necessary to make the radio buttons interfere each other.
			excludeButton = new JRadioButton("Exclude");
			includeButton = new JRadioButton("Include");
			b.add(excludeButton);
			b.add(includeButton);
			includeExcludePanel.add(excludeButton);
			includeExcludePanel.add(Box.createRigidArea(new Dimension(40, 0)), null); //Space between radio buttons, but not vertically.
			includeExcludePanel.add(includeButton);
			filterPanel.add(includeExcludePanel);
		this.getContentPane().add(filterPanel);

		//Space between panels.
		JPanel spacePanel = new JPanel();
		spacePanel.setBorder(BorderFactory.createEmptyBorder());
		spacePanel.setPreferredSize(new Dimension(340, 10));
		spacePanel.setMinimumSize(new Dimension(340, 10));
		BoxLayout b2 = new BoxLayout(spacePanel, BoxLayout.X_AXIS);
		spacePanel.setLayout(b2);
		c1.gridx = 0;
		c1.gridy = 1;
		g1.setConstraints(spacePanel, c1);
		this.getContentPane().add(spacePanel);

		//Panel for URL fields
		JPanel urlPanel = new JPanel();
		urlPanel.setBorder(BorderFactory.createTitledBorder(""));
		urlPanel.setPreferredSize(new Dimension(340, 10*fieldHeight));
		urlPanel.setMinimumSize(new Dimension(340, 10*fieldHeight));
		BoxLayout b3 = new BoxLayout(urlPanel, BoxLayout.Y_AXIS);
		urlPanel.setLayout(b3);
		c1.gridx = 0;
		c1.gridy = 2;
		g1.setConstraints(urlPanel, c1);

		JPanel urlSubPanel = new JPanel();
		GridBagLayout g2 = new GridBagLayout(); //Second-level layout manager, for fields inside the panel.
		urlSubPanel.setLayout(g2);
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.HORIZONTAL;

		//Create field for URL
		JLabel urlLabel = new JLabel("URL:");
		// A weight of 0.5 on the label column against 1 on the field column gives the fields about
		// twice the labels' share of any extra width.
		c2.weightx = rowResize[0];
		c2.gridx = 0;
		c2.gridy = 0;
		g2.setConstraints(urlLabel, c2);
		urlSubPanel.add(urlLabel);
		urlField = new JTextField();
		c2.weightx = rowResize[1];
		c2.gridx = 1;
		c2.gridy = 0;
		g2.setConstraints(urlField, c2);
		urlSubPanel.add(urlField);
		//It is interesting, that I have to name all methods I implement in KeyListener, even if I am only going to use one of them.
		urlField.addKeyListener(new KeyListener() {
			@Override public void keyPressed(KeyEvent arg0) {}
			//When there is a change in the field, update the values in the fields below:
			@Override public void keyReleased(KeyEvent arg0) {
				if (updating) loadFieldsFromUrl();
			}
			@Override public void keyTyped(KeyEvent arg0) {}
		});

		//Add separator
		EtchedBorder eb = new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140));
		JLabel lineLabel = new JLabel("");
		lineLabel.setBorder(eb);
		lineLabel.setMaximumSize(new Dimension(320, 2));
		lineLabel.setMinimumSize(new Dimension(320, 2));
		lineLabel.setPreferredSize(new Dimension(320, 2));
		lineLabel.setHorizontalAlignment(JLabel.CENTER);
		c2.weightx = rowResize[0];
		c2.gridx = 0;
		c2.gridy = 1;
		c2.gridwidth = 2;
		c2.insets = new Insets(10, 0, 5, 0);
		g2.setConstraints(lineLabel, c2);
		urlSubPanel.add(lineLabel);
		
		//Create URL subparts
		//Protocol string
		JLabel protocolLabel = new JLabel("Protocol:");
		c2.weightx = rowResize[0];
		c2.gridx = 0;
		c2.gridy = 2;
		g2.setConstraints(protocolLabel, c2);
		urlSubPanel.add(protocolLabel);
		// The order of this list matters: indices 0 to 4 map to the scheme codes 1, 2, 4, 8 and 15
		// in transferData and buildUrlFromFields, so reordering it means changing those mappings
		// too.
		String[] contentList = {"http", "https", "ftp", "file", "All"};
		protocolBox = new JComboBox(contentList);
		c2.weightx = rowResize[1];
		c2.gridx = 1;
		c2.gridy = 2;
		g2.setConstraints(protocolBox, c2);
		// The dialog itself handles the combo box's events in actionPerformed, which rebuilds the
		// URL when the protocol changes.
		protocolBox.addActionListener(this);
		urlSubPanel.add(protocolBox);

		JLabel serverLabel = new JLabel("Server:");
		c2.weightx = rowResize[0];
		c2.gridx = 0;
		c2.gridy = 3;
		g2.setConstraints(serverLabel, c2);
		urlSubPanel.add(serverLabel);
		serverField = new JTextField();
		c2.weightx = rowResize[1];
		c2.gridx = 1;
		c2.gridy = 3;
		g2.setConstraints(serverField, c2);
		urlSubPanel.add(serverField);
		serverField.addKeyListener(new KeyListener() {
			@Override public void keyPressed(KeyEvent arg0) {}
			@Override public void keyReleased(KeyEvent arg0) {
				// Edits to the server, directory and file name fields flow one way only, into the
				// URL field.
				if (updating) buildUrlFromFields();
			}
			@Override public void keyTyped(KeyEvent arg0) {}
		});

		JLabel directoryLabel = new JLabel("Directory:");
		c2.weightx = rowResize[0];
		c2.gridx = 0;
		c2.gridy = 4;
		g2.setConstraints(directoryLabel, c2);
		urlSubPanel.add(directoryLabel);
		directoryField = new JTextField();
		c2.weightx = rowResize[1];
		c2.gridx = 1;
		c2.gridy = 4;
		g2.setConstraints(directoryField, c2);
		urlSubPanel.add(directoryField);
		directoryField.addKeyListener(new KeyListener() {
			@Override public void keyPressed(KeyEvent arg0) {}
			@Override public void keyReleased(KeyEvent arg0) {
				if (updating) buildUrlFromFields();
			}
			@Override public void keyTyped(KeyEvent arg0) {}
		});

		JLabel fileNameLabel = new JLabel("File name:");
		c2.weightx = rowResize[0];
		c2.gridx = 0;
		c2.gridy = 5;
		g2.setConstraints(fileNameLabel, c2);
		urlSubPanel.add(fileNameLabel);
		fileNameField = new JTextField();
		c2.weightx = rowResize[1];
		c2.gridx = 1;
		c2.gridy = 5;
		g2.setConstraints(fileNameField, c2);
		urlSubPanel.add(fileNameField);
		fileNameField.addKeyListener(new KeyListener() {
			@Override public void keyPressed(KeyEvent arg0) {}
			@Override public void keyReleased(KeyEvent arg0) {
				if (updating) buildUrlFromFields();
			}
			@Override public void keyTyped(KeyEvent arg0) {}
		});

		urlPanel.add(urlSubPanel);
		this.getContentPane().add(urlPanel);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder());
		buttonPanel.setPreferredSize(new Dimension(340, 2*fieldHeight));
		buttonPanel.setMinimumSize(new Dimension(340, 2*fieldHeight));
		FlowLayout fl = new FlowLayout();
		buttonPanel.setLayout(fl);
		c1.gridx = 0;
		c1.gridy = 3;
		g1.setConstraints(buttonPanel, c1);        

		JButton okButton = new JButton();
		okButton.setText("OK"); 
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// accept() runs before dispose so that the settings are updated while the widgets
				// still hold the user's values.
				accept();
				dispose();
			}
		});
		// Makes Enter in any field act as OK.
		this.getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton();
		cancelButton.setText("Cancel"); 
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		//Place the two buttons according to the operating system type.
		if(WCClass.getOsType() == 0) {
			// When getOsType() returns 0, OK comes first and Cancel second with a 20-pixel gap,
			// centred; otherwise Cancel comes before OK and both are right-aligned.
			buttonPanel.add(okButton);
			buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)), null); //Space between buttons, but not vertically.
			buttonPanel.add(cancelButton);
			((FlowLayout)buttonPanel.getLayout()).setAlignment(FlowLayout.CENTER);
		}
		else {
			buttonPanel.add(cancelButton);
			buttonPanel.add(okButton);
			((FlowLayout)buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		}
		this.getRootPane().setDefaultButton(okButton);

		this.getContentPane().add(buttonPanel);

		// Fills the widgets from the settings, so the settings passed to the constructor must not
		// be null.
		transferData(false);
	}

	/**
	 * Read by the caller after the dialog closes, to decide whether the settings were changed.
	 */
	public boolean isAccepted() {return accepted;}

	protected void accept() {
		transferData(true);
		accepted = true;
	}

	/**
	 * Transfers data to/from dialog and settings.
	 * 
	 * @param saveData If true, data is transferred from the dialog to the settings. 
	 */
	private boolean transferData(boolean saveData) {
		// Load direction: copies the settings into the widgets.
		if(!saveData) {
			excludeButton.setSelected(!settings.include);
			includeButton.setSelected(settings.include);

			// Keeps the protocolBox.setSelectedIndex below from calling buildUrlFromFields before
			// the server, directory and file name fields have been filled.
			updating = false;
			PathUtils r = new PathUtils();
			String url = PathUtils.buildUrl(settings.scheme, settings.server, settings.directory, settings.fileName);
			urlField.setText(url);
			int protocolType;
			// Only the single codes 1, 2, 4 and 8 select a specific protocol; any other value,
			// such as 15 or a combination like 3, selects "All". A scheme of 3 is therefore saved
			// back as 15 if the user presses OK.
			if(settings.scheme == 1) protocolType = 0;
			else if(settings.scheme == 2) protocolType = 1;
			else if(settings.scheme == 4) protocolType = 2;
			else if(settings.scheme == 8) protocolType = 3;
			else protocolType = 4;
			protocolBox.setSelectedIndex(protocolType);
			serverField.setText(settings.server);
			directoryField.setText(settings.directory);
			fileNameField.setText(settings.fileName);
			updating = true;
		}
		else {
			// Only the Include button is read, so include is false whenever Include is not
			// selected, including when neither button is.
			settings.include = includeButton.isSelected();
			int selectedProtocol = protocolBox.getSelectedIndex(); //Change from an integer to the filter scheme bit code.
			switch(selectedProtocol) {
			// Falls through to case 4, so an index of -1 (no selection) is stored as 15, the same
			// as "All".
			default:
			case 4:
				settings.scheme = 15; break;
			case 3:
				settings.scheme = 8; break;
			case 2:
				settings.scheme = 4; break;
			case 1:
				settings.scheme = 2; break;
			case 0:
				settings.scheme = 1; break;
			}
			settings.server = serverField.getText();
			settings.directory = directoryField.getText();
			settings.fileName = fileNameField.getText();
		}
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		// Ignores combo events raised while updating is false, for example during
		// transferData(false) or loadFieldsFromUrl.
		if(e.getSource() == protocolBox && updating) buildUrlFromFields();
	}

	/**
	 * Updates the filter-parts of the dialog to reflect the URL-field. Should be called after
	 * text input to the URL field. 
	 */
	private void loadFieldsFromUrl() {
		String url = urlField.getText();
		updating = false; //Prevent updating from the state change.
		PathUtils r = new PathUtils();
		// Uses the same code-to-index mapping as transferData, so a URL whose scheme code is not
		// 1, 2, 4 or 8 shows "All".
		int schemeId = PathUtils.schemeCode(url);
		int selected;
		if(schemeId == 1) selected = 0;
		else if(schemeId == 2) selected = 1;
		else if(schemeId == 4) selected = 2;
		else if(schemeId == 8) selected = 3;
		else selected = 4; //Any selected instead.
		protocolBox.setSelectedIndex(selected);
		// The server, directory and file name fields are all overwritten from the parsed URL, even
		// when a part is missing from it.
		serverField.setText(r.getServer(url));
		directoryField.setText(r.getDirectory(url));
		fileNameField.setText(r.getFileName(url));
		updating = true;
	}

	/**
	 * Updates the URL-field to reflect the filter-parts of the dialog. Should be called after
	 * other text input. This does not update the server, directory, file- or protocol fields.
	 */
	private void buildUrlFromFields() {
		PathUtils r = new PathUtils();
		int selectedProtocol = protocolBox.getSelectedIndex(); //Change from an integer to the filter scheme bit code.
		int protocol;
		switch(selectedProtocol) {
		// Mirrors the save mapping in transferData. For example, index 0 ("http") gives protocol
		// 1, and an index of -1 gives 15.
		default:
		case 4:
			protocol = 15; break;
		case 3:
			protocol = 8; break;
		case 2:
			protocol = 4; break;
		case 1:
			protocol = 2; break;
		case 0:
			protocol = 1; break;
		}
		// The URL is built only from the widgets' current values; the stored settings are not read
		// or changed here.
		String url = PathUtils.buildUrl(protocol, serverField.getText(), directoryField.getText(), fileNameField.getText());
		updating = false; //Prevent updating from the state change.
		urlField.setText(url);
		updating = true; //Resume updating by state change.
	}
}
