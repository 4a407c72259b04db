/*
 * Abstract base for multi-page wizard dialogs: subclasses add JPanel pages, set the page count and
 * implement hooks for validation, page changes and finishing. Back and Next both go through
 * changePage, which needs validatePage and then beforePageChange(forward) to succeed. Only then
 * does it show the page at pageIndex, call afterPageChange and refresh the buttons. On the last
 * page Next turns into Finish, which calls finishWizard and disposes the dialog; Cancel just
 * disposes. The center panel starts empty, so a subclass must add its pages and call
 * showCurrentPage to display the first one.
 */
package velnobex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public abstract class WizardDialog
    extends ParentDisablingDialog {
  /**
   * Starts at 1, so until setPageCount raises it the only page counts as last and Next reads
   * Finish.
   */
  protected int pageCount = 1;
  /**
   * changePage shows whatever index is current once beforePageChange returns, and nothing in this
   * class changes it after init.
   */
  protected int pageIndex = 0;
  private boolean modal = true;
  private Vector pages = new Vector();
  private BorderLayout contentLayout = new BorderLayout();
  private JPanel sidePanel = new JPanel();
  private JPanel buttonPanel = new JPanel();
  private JPanel pagePanel = new JPanel();
  private JPanel eastPanel = new JPanel();
  private JLabel iconLabel = new JLabel();
  protected JButton backButton = new JButton();
  protected JButton nextButton = new JButton();
  protected JButton cancelButton = new JButton();
  private Border etchedBorder;
  private FlowLayout sidePanelLayout = new FlowLayout();
  private FlowLayout buttonLayout = new FlowLayout();
  private FlowLayout spacerLayout = new FlowLayout();
  private JLabel separator = new JLabel();

  public WizardDialog() {
  }

  public WizardDialog(Frame frame, boolean modal) {
    super(frame, modal);
    this.init(modal);
  }

  private void init(boolean modal) {
    try {
      this.modal = modal;
      this.pageCount = 1;
      this.pageIndex = 0;
      this.pages.removeAllElements();
      this.layoutComponents();
      this.updateButtons();
    }
    catch (Exception e) {
      // Layout errors are only printed, which can leave the dialog partly built.
      e.printStackTrace();
    }

  }

  /**
   * Called with the direction after the current page validates; returning false cancels the move.
   */
  abstract protected boolean beforePageChange(boolean forward);

  abstract protected boolean validatePage();

  /**
   * Its result is ignored by changePage.
   */
  abstract protected boolean afterPageChange();

  abstract protected void finishWizard();

  private void layoutComponents() throws Exception {
    this.etchedBorder = new EtchedBorder(EtchedBorder.RAISED,
        Color.white, new Color(148, 145, 140));
    this.setModal(this.modal);
    this.setResizable(false);
    this.setTitle("");
    this.setBounds(0, 0, 460, 350);
    this.getContentPane().setLayout(this.contentLayout);
    this.setLocationRelativeTo(this.getParent());
    this.sidePanel.setMaximumSize(new Dimension(140, 280));
    this.sidePanel.setMinimumSize(new Dimension(140, 280));
    this.sidePanel.setPreferredSize(new Dimension(140, 280));
    this.sidePanel.setLayout(this.sidePanelLayout);
    this.iconLabel.setIcon(null);
    // 0 is SwingConstants.CENTER, which centers the icon both ways.
    this.iconLabel.setHorizontalAlignment(0);
    this.iconLabel.setVerticalAlignment(0);
    this.iconLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    this.sidePanel.add(this.iconLabel);
    this.buttonPanel.setPreferredSize(new Dimension(400, 50));
    this.buttonPanel.setLayout(this.buttonLayout);
    this.buttonLayout.setHgap(15);
    this.buttonLayout.setVgap(5);
    this.getContentPane().add(this.buttonPanel, "South");
    this.separator.setMaximumSize(new Dimension(440, 2));
    this.separator.setMinimumSize(new Dimension(440, 2));
    this.separator.setPreferredSize(new Dimension(440, 2));
    this.separator.setToolTipText("");
    // With the etched border and 2-pixel height, the empty label draws a thin rule above the
    // buttons.
    this.separator.setBorder(this.etchedBorder);
    this.getContentPane().add(this.sidePanel, "West");
    this.backButton.setText("< Back");
    this.backButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        goBack();
      }
    });
    this.nextButton.setText("Next >");
    this.nextButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        goNext();
      }
    });
    this.cancelButton.setText("Cancel");
    this.cancelButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        cancel();
      }
    });
    this.buttonPanel.add(this.separator, null);
    // 0 selects the Back/Next/Cancel order, centered
    if (WCClass.getOsType() == 0) {
      this.buttonPanel.add(this.backButton, null);
      this.buttonPanel.add(this.nextButton, null);
      this.buttonPanel.add(this.cancelButton, null);
      ( (FlowLayout) this.buttonPanel.getLayout()).setAlignment(FlowLayout.CENTER);
    }
    else {
      this.buttonPanel.add(this.cancelButton, null);
      this.buttonPanel.add(this.backButton, null);
      this.buttonPanel.add(this.nextButton, null);
      ( (FlowLayout) this.buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
    }

    this.eastPanel.setMaximumSize(new Dimension(10, 280));
    this.eastPanel.setMinimumSize(new Dimension(10, 280));
    this.eastPanel.setPreferredSize(new Dimension(10, 280));
    this.eastPanel.setLayout(this.spacerLayout);
    this.getContentPane().add(this.eastPanel, "East");
    this.pagePanel.setLayout(this.spacerLayout);
    this.getContentPane().add(this.pagePanel, "Center");
  }

  public final void setIcon(ImageIcon icon) {
    this.iconLabel.setIcon(icon);
  }

  /**
   * Refreshes the buttons at once so the Back state and the Next/Finish label match the new count.
   */
  public final void setPageCount(int count) {
    this.pageCount = count;
    this.updateButtons();
  }

  public final void setTitle(String title) {
    super.setTitle(title);
  }

  public final void addPage(JPanel page) {
    this.pages.add(page);
  }

  public static int getDefaultWidth() {
    return 320;
  }

  public final void showCurrentPage() {
    try {
      // Swaps the center panel for the page at pageIndex; an index outside pages throws, and any
      // exception here is swallowed.
      this.getContentPane().remove(this.pagePanel);
      this.pagePanel = (JPanel) this.pages.get(this.pageIndex);
      this.getContentPane().add(this.pagePanel, "Center");
      this.pagePanel.repaint();
      // Queues the next button for revalidation, which lays out its validate root again so the new
      // page appears; this is done only on the event dispatch thread.
      if (SwingUtilities.isEventDispatchThread()) {
        RepaintManager.currentManager(this.nextButton).addInvalidComponent(
            this.nextButton);
      }
    }
    catch (Exception e) {
    }

  }

  public final JPanel getCurrentPage() {
    return this.pagePanel;
  }

  public static int countComponents(JPanel panel) {
    // Counts only direct children, not nested ones.
    Component[] components = panel.getComponents();
    int count = 0;
    count = components.length;
    return count;
  }

  protected final void dialogInit() {
    super.dialogInit();
  }

  private void goBack() {
    this.changePage(false);
  }

  private void goNext() {
    // Before the last page Next moves forward. On the last page, where the button reads Finish, it
    // finishes the wizard and closes the dialog once the page validates.
    if (this.pageIndex < this.pageCount - 1) {
      this.changePage(true);
    }
    else if (this.validatePage()) {
      // finishWizard runs before dispose, so the subclass acts before a modal caller resumes.
      this.finishWizard();
      this.dispose();
    }
  }

  private void cancel() {
    this.dispose();
  }

  private boolean changePage(boolean forward) {
    // Validation runs in both directions, so Back is also blocked while the current page is
    // invalid.
    if (!this.validatePage()) {
      return false;
    }
    else if (!this.beforePageChange(forward)) {
      return false;
    }
    else {
      this.showCurrentPage();
      this.afterPageChange();
      this.updateButtons();
      return true;
    }
  }

  /**
   * With pageCount 3, for example, index 0 disables Back and shows "Next >", while index 2 enables
   * Back and shows "Finish".
   */
  private void updateButtons() {
    this.backButton.setEnabled(this.pageIndex > 0);
    if (this.pageIndex < this.pageCount - 1) {
      this.nextButton.setText("Next >");
    }
    else {
      this.nextButton.setText("Finish");
    }

  }
}
