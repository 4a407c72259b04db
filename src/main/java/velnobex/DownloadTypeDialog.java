/*
 * Dialog that lets the user pick one of four download types, each coded as a single bit: 1 new, 2
 * continue, 4 selected files only, 8 previously failed files only. The constructor stores the
 * allowed-type mask and the preselected type. buildLayout then creates the radio buttons and calls
 * syncSelection(false) to mark the preselection and disable types missing from the mask. Start
 * Download calls confirm, which reads the chosen button back into selectedType and sets the
 * confirmed flag before the dialog is disposed; Cancel only disposes. Callers read isConfirmed and
 * selectedType after the dialog closes.
 */
package velnobex;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public final class DownloadTypeDialog
    extends ParentDisablingDialog {
  private boolean modal = true;
  /**
   * Stays false unless the user presses Start Download, so closing or cancelling reads as not
   * confirmed.
   */
  private boolean confirmed = false;
  // bit mask of the download types that may be chosen
  private int allowedTypes = 0;
  /**
   * Type code 1, 2, 4 or 8; holds the preselection until confirm overwrites it with the user's
   * choice.
   */
  public int selectedType = 0;
  JRadioButton newDownloadButton;
  JRadioButton continueButton;
  JRadioButton selectedOnlyButton;
  JRadioButton failedOnlyButton;

  /**
   * Builds no components, so the radio button fields stay null with this constructor.
   */
  public DownloadTypeDialog() {
  }

  public DownloadTypeDialog(Frame frame, boolean modal, int allowedTypes, int selectedType) {
    super(frame, modal);
    this.init(modal, allowedTypes, selectedType);
  }

  private void init(boolean modal, int allowedTypes, int selectedType) {
    try {
      this.modal = modal;
      this.confirmed = false;
      this.allowedTypes = allowedTypes;
      this.selectedType = selectedType;
      this.buildLayout();
    }
    catch (Exception e) {
      // A failure while building the layout is only printed, which can leave the dialog partly
      // built.
      e.printStackTrace();
    }

  }

  private void buildLayout() throws Exception {
    // The preferred height of a text field serves as the row unit: the dialog is 11 units tall,
    // the type panel 7 and the button panel 2.
    JTextField field = new JTextField();
    Dimension preferredSize = field.getPreferredSize();
    int height = preferredSize.height;
    this.setModal(this.modal);
    this.setResizable(false);
    this.setTitle("Download Type");
    this.setBounds(0, 0, 300, height * 11);
    this.setLocationRelativeTo(this.getParent());
    GridBagLayout layout = new GridBagLayout();
    this.getContentPane().setLayout(layout);
    GridBagConstraints constraints;
    (constraints = new GridBagConstraints()).fill = GridBagConstraints.
        HORIZONTAL;
    JPanel typePanel;
    (typePanel = new JPanel()).setBorder(BorderFactory.createTitledBorder(
        "Choose the Download Type"));
    typePanel.setPreferredSize(new Dimension(280, 7 * height));
    typePanel.setMinimumSize(new Dimension(280, 7 * height));
    typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.Y_AXIS));
    constraints.gridx = 0;
    constraints.gridy = 0;
    layout.setConstraints(typePanel, constraints);
    JPanel optionsPanel;
    (optionsPanel = new JPanel()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
    ButtonGroup group = new ButtonGroup();
    this.newDownloadButton = new JRadioButton("Start new download");
    this.continueButton = new JRadioButton("Continue previous download");
    this.selectedOnlyButton = new JRadioButton("Download only selected files");
    this.failedOnlyButton = new JRadioButton("Download only files failed before");
    group.add(this.newDownloadButton);
    group.add(this.continueButton);
    group.add(this.selectedOnlyButton);
    group.add(this.failedOnlyButton);
    optionsPanel.add(this.newDownloadButton);
    optionsPanel.add(this.continueButton);
    optionsPanel.add(this.selectedOnlyButton);
    optionsPanel.add(this.failedOnlyButton);
    typePanel.add(optionsPanel);
    this.getContentPane().add(typePanel);
    this.getContentPane().add(Box.createRigidArea(new Dimension(0, 10)), null);
    JPanel spacerPanel;
    (spacerPanel = new JPanel()).setBorder(BorderFactory.createEmptyBorder());
    spacerPanel.setPreferredSize(new Dimension(280, 10));
    spacerPanel.setMinimumSize(new Dimension(280, 10));
    spacerPanel.setLayout(new FlowLayout());
    constraints.gridx = 0;
    constraints.gridy = 1;
    layout.setConstraints(spacerPanel, constraints);
    this.getContentPane().add(spacerPanel);
    JPanel buttonPanel;
    (buttonPanel = new JPanel()).setBorder(BorderFactory.createEmptyBorder());
    buttonPanel.setPreferredSize(new Dimension(280, 2 * height));
    buttonPanel.setMinimumSize(new Dimension(280, 2 * height));
    buttonPanel.setLayout(new FlowLayout());
    constraints.gridx = 0;
    constraints.gridy = 2;
    layout.setConstraints(buttonPanel, constraints);
    JButton startButton;
    (startButton = new JButton()).setText("Start Download");
    startButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        // confirm runs first so selectedType and confirmed are set before the dialog closes and a
        // modal caller resumes.
        confirm();
        dispose();
      }
    });
    this.getRootPane().setDefaultButton(startButton);
    JButton cancelButton;
    (cancelButton = new JButton()).setText("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        dispose();
      }
    });
    // Only the button order and alignment depend on this value: 0 places Start before Cancel,
    // centered, and any other value puts Cancel first, right-aligned.
    if (WCClass.getOsType() == 0) {
      buttonPanel.add(startButton);
      buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)), null);
      buttonPanel.add(cancelButton);
      ( (FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.CENTER);
    }
    else {
      buttonPanel.add(cancelButton);
      buttonPanel.add(startButton);
      ( (FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
    }

    this.getRootPane().setDefaultButton(startButton);
    this.getContentPane().add(buttonPanel);
    // Must run after the buttons exist, since it selects and disables them.
    this.syncSelection(false);
  }

  public final boolean isConfirmed() {
    return this.confirmed;
  }

  protected final void confirm() {
    this.syncSelection(true);
    this.confirmed = true;
  }

  // false: show selectedType in the buttons; true: read the chosen button into selectedType
  private boolean syncSelection(boolean store) {
    if (!store) {
      // Any code other than 2, 4 or 8 falls back to new download. The selection is set before the
      // enable flags, and disabling a Swing button does not clear its selection.
      switch (this.selectedType) {
        case 1:
          this.newDownloadButton.setSelected(true);
          break;
        case 2:
          this.continueButton.setSelected(true);
          break;
        case 4:
          this.selectedOnlyButton.setSelected(true);
          break;
        case 8:
          this.failedOnlyButton.setSelected(true);
          break;
        default:
          this.newDownloadButton.setSelected(true);
      }

      // Bit 1 is never tested, so new download is always enabled. For example, allowedTypes 6
      // (2|4) leaves continue and selected-only enabled and disables failed-only.
      if ( (this.allowedTypes & 2) != 2) {
        this.continueButton.setEnabled(false);
      }

      if ( (this.allowedTypes & 4) != 4) {
        this.selectedOnlyButton.setEnabled(false);
      }

      if ( (this.allowedTypes & 8) != 8) {
        this.failedOnlyButton.setEnabled(false);
      }
    }
    else if (this.newDownloadButton.isSelected()) {
      this.selectedType = 1;
    }
    else if (this.continueButton.isSelected()) {
      this.selectedType = 2;
    }
    else if (this.selectedOnlyButton.isSelected()) {
      this.selectedType = 4;
    }
    else if (this.failedOnlyButton.isSelected()) {
      this.selectedType = 8;
    }
    else {
      this.selectedType = 1;
    }

    return true;
  }
}
