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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * A generic progress dialog.
 */
public final class ProgressDialog extends ParentDisablingDialog implements ActionListener {
    /**
     * formatMessage replaces only the first occurrence of this token, and only with the number of
     * steps left. It is static and mutable, so changing it affects every dialog.
     */
    public static String placeholder = "@@";

    public String template;
    public int minimum;
    public int maximum;
    public int increment;
    private boolean modal;
    private boolean started;

    private JLabel messageLabel;
    private JProgressBar progressBar;

    private Timer timer;

    /**
     * This constructor never calls init, so the timer, bar and label stay null. startProgress,
     * formatMessage and the timer handler need an instance built with an owner.
     */
    public ProgressDialog() {
        template = "";
        minimum = 0;
        maximum = 5;
        increment = 1;
        modal = true;
        started = false;
    }

    public ProgressDialog(Frame owner) {
        super(owner, true);
        template = "";
        minimum = 0;
        maximum = 5;
        increment = 1;
        modal = true;
        started = false;

        // The bar's range is read from minimum and maximum here. Set fields before this line or
        // they have no effect on the bar.
        init();
    }

    private void init() {
        try {
            started = false;
            // The timer fires every 1000 ms on the event thread and is handled by this class's
            // actionPerformed.
            timer = new Timer(1000, this);
            buildUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // initialize the ui
    private void buildUi() throws Exception {
        // get the default control size for the current display
        javax.swing.JTextField tempTextField = new javax.swing.JTextField();
        // All panel sizes scale with one text-field height. With a height of 20, the dialog is
        // 360x120, the message and bar panels are 30 high and the button panel is 40.
        java.awt.Dimension preferredSize = tempTextField.getPreferredSize();
        int height = preferredSize.height;

        setModal(modal);
        setResizable(false);
        setTitle("VelnoBex");
        setBounds(0, 0, 360, 6 * height);
        setLocationRelativeTo(this.getParent());

        GridBagLayout gridBag = new GridBagLayout();
        getContentPane().setLayout(gridBag);
        GridBagConstraints gridConstraint = new GridBagConstraints();
        gridConstraint.fill = GridBagConstraints.HORIZONTAL;

        // message panel
        JPanel messagePanel = new JPanel();
        messagePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        messagePanel.setPreferredSize(new java.awt.Dimension(340, 3 * height / 2));
        messagePanel.setMinimumSize(new java.awt.Dimension(340, 3 * height / 2));
        messagePanel.setLayout(new FlowLayout());
        gridConstraint.gridx = 0;
        gridConstraint.gridy = 0;
        gridBag.setConstraints(messagePanel, gridConstraint);

        messageLabel = new JLabel(" ");
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messagePanel.add(messageLabel);
        getContentPane().add(messagePanel);

        // progress bar panel
        JPanel progressPanel = new JPanel();
        progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        progressPanel.setPreferredSize(new java.awt.Dimension(340, 3 * height / 2));
        progressPanel.setMinimumSize(new java.awt.Dimension(340, 3 * height / 2));
        progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));
        gridConstraint.gridx = 0;
        gridConstraint.gridy = 1;
        gridBag.setConstraints(progressPanel, gridConstraint);

        progressBar = new JProgressBar(minimum, maximum);
        progressBar.setValue(minimum);
        progressBar.setStringPainted(false);
        progressPanel.add(progressBar);
        getContentPane().add(progressPanel);

        // button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder());
        buttonPanel.setPreferredSize(new java.awt.Dimension(340, 2 * height));
        buttonPanel.setMinimumSize(new java.awt.Dimension(340, 2 * height));
        buttonPanel.setLayout(new FlowLayout());
        gridConstraint.gridx = 0;
        gridConstraint.gridy = 2;
        gridBag.setConstraints(buttonPanel, gridConstraint);

        JButton btnYes = new JButton();
        btnYes.setText("Start now");
        btnYes.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                //start now button click
              markStarted();
              dispose();
            }
        });
        JButton btnNo = new JButton();
        btnNo.setText("Cancel");
        btnNo.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // cancel button click; the countdown ends with the dialog
                timer.stop();
                dispose();
            }
        });

        // Only the button order and alignment depend on the OS type. Type 0 gets Start now first
        // and centered; any other type gets Cancel first and right-aligned.
        if (WCClass.getOsType() == 0) {
            buttonPanel.add(btnYes);
            buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)), null);
            buttonPanel.add(btnNo);
            ((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.CENTER);
        } else {
            buttonPanel.add(btnNo);
            buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)), null);
            buttonPanel.add(btnYes);
            ((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
        }

        // Pressing Enter acts as Start now.
        getRootPane().setDefaultButton(btnYes);
        getContentPane().add(buttonPanel);

        // start the progress
        startProgress(false);
    }

    /**
     * True after Start now or after the countdown runs out. False when the dialog is closed with
     * Cancel.
     */
    public final boolean isStarted() {
        return started;
    }

    protected final void markStarted() {
        started = true;
    }

    /**
     * Resets the progress gauge to its minimum and starts the timer.
     *
     * @param reset When true, nothing is done.
     */
    public final boolean startProgress(boolean reset) {
        // With reset true, nothing happens. The method always returns true.
        if (!reset) {
            progressBar.setValue(minimum);
            messageLabel.setText(formatMessage());

            // start the timer that handles animating
            timer.setInitialDelay(1000);
            timer.start();
        }

        return true;
    }

    // replaces the placeholder in the template string with the number of
    // steps left and returns the new string
    private String formatMessage() {
        // This stays empty when the template lacks the placeholder, so the label is blank.
        String message = "";

        int placeholderIndex;
        if ((placeholderIndex = template.indexOf(placeholder)) != -1) {
            // calculate the value that should be inserted in the message
            int current = progressBar.getValue();
            int finalValue = maximum;
            // With the defaults 0..5 and a bar value of 2, the message shows 3.
            int secondsLeft = finalValue - current;

            // replace the placholder with the seconds left
            StringBuffer buffer = new StringBuffer(template.substring(0, placeholderIndex));
            buffer.append(Integer.toString(secondsLeft));
            buffer.append(template.substring(placeholderIndex + placeholder.length()));
            message = buffer.toString();
        }

        return message;
    }

    /**
     * Invoked by the timer to replace the template string placeholder with the
     * actual timer value, and increments the progress value on the progress
     * bar.
     */
    public final void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Buttons have their own listeners, so only timer ticks arrive here.
        if (source == timer) {
            // check if we've reached the final value
            int current = progressBar.getValue();
            int finalValue = maximum;
            // With the defaults, ticks at 1 to 5 s raise the value to 5 and the label counts 4
            // down to 0. The tick at 6 s stops the timer and closes the dialog.
            if (current < finalValue) {
                // increment the current value
                progressBar.setValue(current + increment);
                messageLabel.setText(formatMessage());
            }
            else {
                // stop the timer
                timer.stop();
                // Running out of time is reported through isStarted the same way as Start now.
                markStarted();
                // dispose the dialog
                dispose();
            }
        }
    }
}
