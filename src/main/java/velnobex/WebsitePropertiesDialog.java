/*
 * Shows a website's statistics in a fixed-size dialog: title, URL, link counts, errors and total
 * size, each in a disabled text field, with a Close button below. The two-argument constructor
 * builds the whole layout and then calls populate(false). At that moment the public strings are
 * still null. A caller therefore assigns those strings and calls populate(false) again to show
 * them.
 */
package velnobex;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final public class WebsitePropertiesDialog extends ParentDisablingDialog {

	// public variables
	public String title, url, foundLinks, downloadedLinks, errors,
			filteredLinks, totalSize;

	// private variables
	private boolean modal = true;

	// private UI components
	JTextField titleField;
	JTextField urlField;
	JTextField foundLinksField;
	JTextField downloadedLinksField;
	JTextField errorsField;
	JTextField filteredLinksField;
	JTextField totalSizeField;

	/**
	 * Builds no components, so every text field stays null and populate would throw
	 * NullPointerException after this constructor.
	 */
	public WebsitePropertiesDialog() {
		super();

	}

	// Constructor with simple params
	public WebsitePropertiesDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initialize(modal);
	}

	/**
	 * The modal flag is stored before buildLayout, which reads it for setModal. Any exception from
	 * buildLayout is printed and swallowed, so the dialog may be left partly built.
	 */
	private void initialize(boolean modal) {
		try {
			this.modal = modal;
			// create the layout of the UI
			buildLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void buildLayout() throws Exception {

		// column weights
		double[] c = { 0.2, 0.4, 0.2, 0.4 };

		// use JTextField to get height of a text field
		JTextField dummyText = new JTextField();
		// get the preferred size of the text field
		Dimension s = dummyText.getPreferredSize();
		// this is the height of a textfield
		int vertGapText = s.height;

		// set content
		setModal(modal);
		// The height of a default text field serves as the layout unit: the dialog is 11 units
		// tall, the field panel 7 and the button panel 2. For a 20-pixel field that gives a
		// 420x220 dialog, a 400x140 field panel and a 400x40 button panel. Resizing is disabled so
		// these sizes hold.
		setResizable(false);
		setTitle("Website Properties");
		// set size according to content
		setBounds(0, 0, 420, 11 * vertGapText);
		// center on the parent
		setLocationRelativeTo(getParent());
		// set the grid bag layout manager of the main dialog
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		getContentPane().setLayout(gridBagLayout1);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;

		// raised bevel border around the fields
		JPanel insetsPanel2 = new JPanel();
		insetsPanel2.setBorder(BorderFactory.createRaisedBevelBorder());
		insetsPanel2.setPreferredSize(new Dimension(400, 7 * vertGapText));
		insetsPanel2.setMinimumSize(new Dimension(400, 7 * vertGapText));
		insetsPanel2.setLayout(new BoxLayout(insetsPanel2, BoxLayout.Y_AXIS));

		// The field panel sits in grid row 0 and the button panel in row 3. Rows 1 and 2 hold no
		// component, so the button panel sits directly below.
		constraints.gridx = 0;
		constraints.gridy = 0;
		gridBagLayout1.setConstraints(insetsPanel2, constraints);

		// insert a panel with gridbag layout for aligning the text field label
		// to the left
		JPanel subPanel = new JPanel();

		// Use GridBagLayout to layout the subPanel
		GridBagLayout sublayout = new GridBagLayout();
		subPanel.setLayout(sublayout);

		// Set up the constraints
		GridBagConstraints subConstr = new GridBagConstraints();
		// GridBagLayout.setConstraints copies the object, so one subConstr is reused for every
		// component. Any field not reset carries over to the next component.
		subConstr.fill = GridBagConstraints.HORIZONTAL;
		subConstr.insets = new Insets(2, 5, 2, 5);

		// attach components
		JLabel titleLabel = new JLabel("Title:");
		subConstr.weightx = c[0];
		subConstr.gridx = 0;
		subConstr.gridy = 0;
		subConstr.gridwidth = 1;
		sublayout.setConstraints(titleLabel, subConstr);
		subPanel.add(titleLabel);

		// Title and URL fields span columns 1 to 3 with weight 1. The rows below split into two
		// label/field pairs weighted by c.
		titleField = new JTextField();
		subConstr.weightx = 1;
		subConstr.gridx = 1;
		subConstr.gridy = 0;
		subConstr.gridwidth = 3;
		sublayout.setConstraints(titleField, subConstr);
		subPanel.add(titleField);

		JLabel urlLabel = new JLabel("URL:");
		subConstr.weightx = c[0];
		subConstr.gridx = 0;
		subConstr.gridy = 1;
		subConstr.gridwidth = 1;
		sublayout.setConstraints(urlLabel, subConstr);
		subPanel.add(urlLabel);

		urlField = new JTextField();
		subConstr.weightx = 1;
		subConstr.gridx = 1;
		subConstr.gridy = 1;
		subConstr.gridwidth = 3;
		sublayout.setConstraints(urlField, subConstr);
		subPanel.add(urlField);

		// second row
		JLabel foundLinksLabel = new JLabel("Found Links:");
		subConstr.weightx = c[0];
		subConstr.gridx = 0;
		subConstr.gridy = 2;
		subConstr.gridwidth = 1;
		sublayout.setConstraints(foundLinksLabel, subConstr);
		subPanel.add(foundLinksLabel);

		// gridwidth is not set here and stays 1 from the label above, so this field takes a single
		// column.
		foundLinksField = new JTextField();
		subConstr.weightx = c[1];
		subConstr.gridx = 1;
		subConstr.gridy = 2;
		sublayout.setConstraints(foundLinksField, subConstr);
		subPanel.add(foundLinksField);

		JLabel filler = new JLabel("");
		JLabel downloadedLinksLabel = new JLabel("Downloaded Links:");
		subConstr.weightx = c[2];
		subConstr.gridx = 2;
		subConstr.gridy = 2;
		subConstr.gridwidth = 1;
		sublayout.setConstraints(downloadedLinksLabel, subConstr);
		subPanel.add(downloadedLinksLabel);

		downloadedLinksField = new JTextField();
		subConstr.weightx = c[3];
		subConstr.gridx = 3;
		subConstr.gridy = 2;
		sublayout.setConstraints(downloadedLinksField, subConstr);
		subPanel.add(downloadedLinksField);

		// third row
		JLabel errorsLabel = new JLabel("Errors:");
		subConstr.weightx = c[0];
		subConstr.gridx = 0;
		subConstr.gridy = 3;
		subConstr.gridwidth = 1;
		sublayout.setConstraints(errorsLabel, subConstr);
		subPanel.add(errorsLabel);

		errorsField = new JTextField();
		subConstr.weightx = c[1];
		subConstr.gridx = 1;
		subConstr.gridy = 3;
		sublayout.setConstraints(errorsField, subConstr);
		subPanel.add(errorsField);

		filler = new JLabel("");
		JLabel filteredLinksLabel = new JLabel("Filtered Links:");
		subConstr.weightx = c[2];
		subConstr.gridx = 2;
		subConstr.gridy = 3;
		subConstr.gridwidth = 1;
		sublayout.setConstraints(filteredLinksLabel, subConstr);
		subPanel.add(filteredLinksLabel);

		filteredLinksField = new JTextField();
		subConstr.weightx = c[3];
		subConstr.gridx = 3;
		subConstr.gridy = 3;
		sublayout.setConstraints(filteredLinksField, subConstr);
		subPanel.add(filteredLinksField);

		// fourth row
		JLabel totalSizeLabel = new JLabel("Total Size:");
		subConstr.weightx = c[0];
		subConstr.gridx = 0;
		subConstr.gridy = 4;
		subConstr.gridwidth = 1;
		sublayout.setConstraints(totalSizeLabel, subConstr);
		subPanel.add(totalSizeLabel);

		totalSizeField = new JTextField();
		subConstr.weightx = c[1];
		subConstr.gridx = 1;
		subConstr.gridy = 4;
		subConstr.gridwidth = 1;
		sublayout.setConstraints(totalSizeField, subConstr);
		subPanel.add(totalSizeField);

		insetsPanel2.add(subPanel);

		getContentPane().add(insetsPanel2);

		// button panel below the fields
		JPanel insetsPanel1 = new JPanel();
		insetsPanel1.setBorder(BorderFactory.createEmptyBorder());
		insetsPanel1.setPreferredSize(new Dimension(400, 2 * vertGapText));
		insetsPanel1.setMinimumSize(new Dimension(400, 2 * vertGapText));
		insetsPanel1.setLayout(new FlowLayout());
		((FlowLayout) insetsPanel1.getLayout()).setVgap(10);
		constraints.gridx = 0;
		constraints.gridy = 3;
		gridBagLayout1.setConstraints(insetsPanel1, constraints);

		// Close clicked
		JButton btnClose = new JButton();
		btnClose.setText("Close");
		btnClose.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		// OS type 0 centers the Close button. Every other type aligns it to the right.
		if (WCClass.getOsType() == 0) {
			((FlowLayout) insetsPanel1.getLayout())
					.setAlignment(FlowLayout.CENTER);
		} else {
			((FlowLayout) insetsPanel1.getLayout())
					.setAlignment(FlowLayout.RIGHT);
		}

		// Makes Enter trigger Close, which disposes the dialog.
		getRootPane().setDefaultButton(btnClose);

		insetsPanel1.add(btnClose);

		getContentPane().add(insetsPanel1);

		// populate the controls with returned data
		populate(false);

	}

	/**
	 * With addProject false it copies every public string into its field and disables the fields,
	 * so the dialog is read-only. With true it changes nothing and the fields stay editable. It
	 * returns true in both cases.
	 */
	public final boolean populate(boolean addProject) {
		if (!addProject) {
			titleField.setText(title);
			urlField.setText(url);
			foundLinksField.setText(foundLinks);
			downloadedLinksField.setText(downloadedLinks);
			errorsField.setText(errors);
			filteredLinksField.setText(filteredLinks);
			totalSizeField.setText(totalSize);
			disableFields();
		}
		return true;
	}

	private void disableFields() {
		titleField.setEnabled(false);
		urlField.setEnabled(false);
		foundLinksField.setEnabled(false);
		downloadedLinksField.setEnabled(false);
		errorsField.setEnabled(false);
		filteredLinksField.setEnabled(false);
		totalSizeField.setEnabled(false);
	}

}
