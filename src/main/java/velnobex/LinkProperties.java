/*
 * Shows a dialog with a link's title, URL, file name, status, size and level, and lets the user
 * edit the first three. Values move between the public strings and the text fields only through
 * transferData: false fills the widgets and true copies edits back. The Change button calls
 * confirm, which copies the edits and sets confirmed before the dialog closes; Close only
 * disposes. The check box toggles whether the editable fields and the Change button are enabled.
 */
package velnobex;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class LinkProperties extends ParentDisablingDialog
	implements ActionListener {

	/**
	 * Data shared with the caller: the strings fill the text fields, propertiesEnabled sets the
	 * check box's initial state, and changeSelected both enables the check box and reports whether
	 * it was checked on confirm.
	 */
	public String title, url, fileName, status, fileSize, level;
	public boolean propertiesEnabled, changeSelected;
	private boolean modal = true;
	/**
	 * Set only by confirm, so it stays false when the dialog is closed with Close.
	 */
	private boolean confirmed = false;

	JTextField titleField, urlField, fileNameField, statusField, fileSizeField,
	levelField;
	JCheckBox changeCheckBox;
	JButton changeButton;

	/**
	 * Builds no widgets, so transferData and setFieldsEnabled cannot be used on an instance made
	 * this way.
	 */
	public LinkProperties() {
	}

	public LinkProperties(Frame parentFrame, boolean modal) {
		super(parentFrame, modal);
		// Builds the widgets and fills them at once, while the public strings still hold their
		// defaults, so a caller that sets them afterwards must call transferData(false) again.
		setup(modal);
	}

	/**
	 * Any exception from building is printed and swallowed, so the constructor returns even when
	 * the layout is incomplete.
	 */
	private void setup(boolean modal) {
		try {
			this.modal = modal;
			confirmed = false;
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void buildLayout()throws Exception {
		// Column weights: labels 0.20, file size 0.40, a spacer 0.10, the level label 0.20 and the
		// level field 0.40. The full-row fields span columns 1 to 4 with weight 1.0.
		double[] columnSpan = {
			0.20D, 0.40D, 0.10D, 0.20D, 0.40D
		};
		JTextField testField = new JTextField();
		// Heights scale with a text field's preferred height: the dialog is 12 of these rows tall,
		// the field panel 8 and the button bar 2.
		java.awt.Dimension fieldSize = testField.getPreferredSize();
		int cellHeight = fieldSize.height;
		setModal(modal);
		setResizable(false);
		setTitle("Properties");
		setBounds(0, 0, 460, 12 * cellHeight);
		setLocationRelativeTo(getParent());
		java.awt.GridBagLayout mainLayout = new java.awt.GridBagLayout();
		getContentPane().setLayout(mainLayout);
		java.awt.GridBagConstraints mainConstraints = new java.awt.GridBagConstraints();
		// Fill 2 is GridBagConstraints.HORIZONTAL, which stretches each component across its cell.
		mainConstraints.fill = 2;
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createRaisedBevelBorder());
		panel.setPreferredSize(new java.awt.Dimension(440, 8 * cellHeight));
		panel.setMinimumSize(new java.awt.Dimension(440, 8 * cellHeight));
		// BoxLayout axis 1 stacks the field grid above the check box row.
		panel.setLayout(new BoxLayout(panel, 1));
		mainConstraints.gridx = 0;
		mainConstraints.gridy = 0;
		mainLayout.setConstraints(panel, mainConstraints);
		JPanel inputPanel = new JPanel();
		java.awt.GridBagLayout inputLayout = new java.awt.GridBagLayout();
		inputPanel.setLayout(inputLayout);
		java.awt.GridBagConstraints inputConstraints = new java.awt.GridBagConstraints();
		inputConstraints.fill = 2;
		inputConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
		JLabel titleLabel = new JLabel("Title:");
		inputConstraints.weightx = columnSpan[0];
		inputConstraints.gridx = 0;
		inputConstraints.gridy = 0;
		inputConstraints.gridwidth = 1;
		inputLayout.setConstraints(titleLabel, inputConstraints);
		inputPanel.add(titleLabel);
		titleField = new JTextField();
		inputConstraints.weightx = 1.0D;
		inputConstraints.gridx = 1;
		inputConstraints.gridy = 0;
		inputConstraints.gridwidth = 4;
		inputLayout.setConstraints(titleField, inputConstraints);
		inputPanel.add(titleField);
		JLabel urlLabel = new JLabel("URL:");
		inputConstraints.weightx = columnSpan[0];
		inputConstraints.gridx = 0;
		inputConstraints.gridy = 1;
		inputConstraints.gridwidth = 1;
		inputLayout.setConstraints(urlLabel, inputConstraints);
		inputPanel.add(urlLabel);
		urlField = new JTextField();
		inputConstraints.weightx = 1.0D;
		inputConstraints.gridx = 1;
		inputConstraints.gridy = 1;
		inputConstraints.gridwidth = 4;
		inputLayout.setConstraints(urlField, inputConstraints);
		inputPanel.add(urlField);
		JLabel fileNameLabel = new JLabel("File Name:");
		inputConstraints.weightx = columnSpan[0];
		inputConstraints.gridx = 0;
		inputConstraints.gridy = 2;
		inputConstraints.gridwidth = 1;
		inputLayout.setConstraints(fileNameLabel, inputConstraints);
		inputPanel.add(fileNameLabel);
		fileNameField = new JTextField();
		inputConstraints.weightx = 1.0D;
		inputConstraints.gridx = 1;
		inputConstraints.gridy = 2;
		inputConstraints.gridwidth = 4;
		inputLayout.setConstraints(fileNameField, inputConstraints);
		inputPanel.add(fileNameField);
		JLabel statusLabel = new JLabel("Status:");
		inputConstraints.weightx = columnSpan[0];
		inputConstraints.gridx = 0;
		inputConstraints.gridy = 3;
		inputConstraints.gridwidth = 1;
		inputLayout.setConstraints(statusLabel, inputConstraints);
		inputPanel.add(statusLabel);
		statusField = new JTextField();
		inputConstraints.weightx = 1.0D;
		inputConstraints.gridx = 1;
		inputConstraints.gridy = 3;
		inputConstraints.gridwidth = 4;
		inputLayout.setConstraints(statusField, inputConstraints);
		inputPanel.add(statusField);
		JLabel fileSizeLabel = new JLabel("File Size:");
		inputConstraints.weightx = columnSpan[0];
		inputConstraints.gridx = 0;
		inputConstraints.gridy = 4;
		inputConstraints.gridwidth = 1;
		inputLayout.setConstraints(fileSizeLabel, inputConstraints);
		inputPanel.add(fileSizeLabel);
		// Row 4 is split into File Size, an empty spacer label, the Level label and the Level
		// field, one column each.
		fileSizeField = new JTextField();
		inputConstraints.weightx = columnSpan[1];
		inputConstraints.gridx = 1;
		inputConstraints.gridy = 4;
		inputConstraints.gridwidth = 1;
		inputLayout.setConstraints(fileSizeField, inputConstraints);
		inputPanel.add(fileSizeField);
		JLabel levelSpaceLabel = new JLabel("");
		inputConstraints.weightx = columnSpan[2];
		inputConstraints.gridx = 2;
		inputConstraints.gridy = 4;
		inputConstraints.gridwidth = 1;
		inputLayout.setConstraints(levelSpaceLabel, inputConstraints);
		inputPanel.add(levelSpaceLabel);
		JLabel levelLabel = new JLabel("Level:");
		inputConstraints.weightx = columnSpan[3];
		inputConstraints.gridx = 3;
		inputConstraints.gridy = 4;
		inputConstraints.gridwidth = 1;
		inputLayout.setConstraints(levelLabel, inputConstraints);
		inputPanel.add(levelLabel);
		levelField = new JTextField();
		inputConstraints.weightx = columnSpan[4];
		inputConstraints.gridx = 4;
		inputConstraints.gridy = 4;
		inputConstraints.gridwidth = 1;
		inputLayout.setConstraints(levelField, inputConstraints);
		inputPanel.add(levelField);
		panel.add(inputPanel);
		JPanel changePanel = new JPanel();
		changePanel.setLayout(new java.awt.FlowLayout());
		changeCheckBox = new JCheckBox("Change properties");
		changeCheckBox.addActionListener(this);
		changePanel.add(changeCheckBox);
		panel.add(changePanel);
		getContentPane().add(panel);
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder());
		buttonsPanel.setPreferredSize(new java.awt.Dimension(440, 2 * cellHeight));
		buttonsPanel.setMinimumSize(new java.awt.Dimension(440, 2 * cellHeight));
		buttonsPanel.setLayout(new java.awt.FlowLayout());
		((java.awt.FlowLayout)buttonsPanel.getLayout()).setVgap(10);
		mainConstraints.gridx = 0;
		mainConstraints.gridy = 3;
		mainLayout.setConstraints(buttonsPanel, mainConstraints);
		// Copies the edits back and marks the dialog confirmed before disposing it.
		changeButton = new JButton();
		changeButton.setText("Change");
		changeButton.addActionListener(new java.awt.event.ActionListener() {
				private final LinkProperties linkProps;
				{
				    linkProps = LinkProperties.this;
				}

				public final void actionPerformed(ActionEvent e) {
					linkProps.confirm();
					linkProps.dispose();
				}
			});
		buttonsPanel.add(changeButton);
		buttonsPanel.add(Box.createRigidArea(new java.awt.Dimension(20, 0)), null);
		JButton exitButton = new JButton();
		exitButton.setText("Close");
		// Disposes without copying anything back.
		exitButton.addActionListener(new java.awt.event.ActionListener() {
				private final LinkProperties linkProps;
				{
				    linkProps = LinkProperties.this;
				}

				public final void actionPerformed(ActionEvent e) {
					linkProps.dispose();
				}
			});
		// FlowLayout alignment 1 centres the buttons and 2 right-aligns them, chosen by the value
		// WCClass.getOsType() returns.
		if (WCClass.getOsType() == 0)
			((java.awt.FlowLayout)buttonsPanel.getLayout()).setAlignment(1);
		else
			((java.awt.FlowLayout)buttonsPanel.getLayout()).setAlignment(2);
		// Close is the default button, so Enter dismisses the dialog without saving any changes.
		getRootPane().setDefaultButton(exitButton);
		buttonsPanel.add(exitButton);
		getContentPane().add(buttonsPanel);
		transferData(false);
	}

	public final boolean isConfirmed() {
		return confirmed;
	}

	protected final void confirm() {
		transferData(true);
		confirmed = true;
	}

	/**
	 * With save true, title, URL and file name are copied back only when the check box is checked;
	 * status, size and level never are. The method always returns true.
	 */
	public final boolean transferData(boolean save) {
		if (!save) {
			titleField.setText(title);
			urlField.setText(url);
			fileNameField.setText(fileName);
			statusField.setText(status);
			fileSizeField.setText(fileSize);
			levelField.setText(level);
			changeCheckBox.setSelected(propertiesEnabled);
			setFieldsEnabled(propertiesEnabled);
		} else {
			changeSelected = changeCheckBox.isSelected();
			if (changeSelected) {
				title = titleField.getText();
				url = urlField.getText();
				fileName = fileNameField.getText();
			}
		}
		return true;
	}

	/**
	 * Status, file size and level stay read-only whatever enabled is; the check box follows
	 * changeSelected rather than enabled.
	 */
	private void setFieldsEnabled(boolean enabled) {
		titleField.setEnabled(enabled);
		urlField.setEnabled(enabled);
		fileNameField.setEnabled(enabled);
		statusField.setEnabled(false);
		fileSizeField.setEnabled(false);
		levelField.setEnabled(false);
		changeCheckBox.setEnabled(changeSelected);
		changeButton.setEnabled(enabled);
	}

	/**
	 * Only the check box is handled here, because the two buttons have their own listeners.
	 */
	public final void actionPerformed(ActionEvent ae) {
		Object selectedButton = ae.getSource();
		if (selectedButton == changeCheckBox)
			setFieldsEnabled(changeCheckBox.isSelected());
	}
}
