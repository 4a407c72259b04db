/*
 * Swing dialog that, on Mac only, clears an owning MainFrame's busy state while it shows and sets
 * it back afterwards; showDirect shows without that step.
 */
package velnobex;

import java.awt.Frame;

import javax.swing.JDialog;

public class ParentDisablingDialog extends JDialog {
	Frame parentFrame = null; 
	
	public ParentDisablingDialog() {
		super();
	}

	public ParentDisablingDialog(Frame owner) {
		super(owner);
		parentFrame = owner;
	}

        public ParentDisablingDialog(Frame owner, boolean modal) {
		super(owner, modal);
		parentFrame = owner;
	}
	
	public final void show() {
		MainFrame mainFrame = null;
		// Mac only: release the owning frame while the dialog is shown
		if(WCClass.getOsType() == 1) {
		    try {
			mainFrame = (MainFrame) parentFrame;
			mainFrame.setBusy(false);
		    } catch (Exception e) {
                        mainFrame = null;
                    }
		}

		showDirect();

		// A modal dialog's show blocks until it closes, so busy is restored only then; a failed
		// cast above leaves nothing to restore.
		if(WCClass.getOsType() == 1)
		    if (mainFrame != null) mainFrame.setBusy(true);
	}

	public final void showDirect() {
		super.show();
	}

}
