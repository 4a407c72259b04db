/*
 * Displays the progress of a download run: elapsed and remaining time, a status line, a LinkTable
 * log of files, and counts and speeds. Callers push text into fields through setStatusField, keyed
 * by single-bit codes. They report transferred bytes through onProgress, where -1 starts a run and
 * -2 ends it. Between those calls a one-second Swing timer recomputes speed, average speed,
 * elapsed and remaining time from shared state: startTime, the byte totals and the counts that
 * setStatusField parses. Only onProgress(-1) sets startTime and starts the timer.
 */
package velnobex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

public final class StatusPanel extends JPanel implements ActionListener {
	/**
	 * Public; addFileEntry and clearLog delegate to it.
	 */
	public LinkTable logView;
	
	private JTextField elapsedField;
	private JTextField remainingField;
	private JTextField downloadStatusField;
	private JTextField foundField;
	private JTextField processedField;
	private JTextField filteredField;
	private JTextField errorsField;
	private JTextField speedField;
	private JTextField averageSpeedField;
	private JTextField downloadedField;
	private JTextField totalSizeField;
	
	/**
	 * Bytes reported by onProgress since the last speed update; updateSpeed reads it and zeroes it
	 * each tick.
	 */
	private int bytesSinceUpdate;
	/**
	 * Running byte total from onProgress, divided by whole elapsed seconds in updateAverageSpeed.
	 */
	private long totalBytes;
	/**
	 * Last shown speed in KB/sec, kept so that an idle tick can halve it.
	 */
	private double speedKbPerSec;
	/**
	 * These four counts come from numeric text passed to setStatusField and feed the
	 * remaining-time estimate.
	 */
	private int foundCount;
	private int processedCount;
	private int filteredCount;
	private int errorCount;
	private Timer tickTimer;
	/**
	 * Set only by onProgress(-1); the elapsed, average and remaining calculations subtract it from
	 * the current time.
	 */
	private Date startTime;
	
	public StatusPanel() {
		buildLayout();
		bytesSinceUpdate = 0;
		totalBytes = 0;
		speedKbPerSec = 0.0d;
		foundCount = 0;
		processedCount = 0;
		filteredCount = 0;
		errorCount = 0;
		
		// Fires every 1000 ms on the Swing event thread into actionPerformed, but it is not
		// started until onProgress(-1).
		tickTimer = new Timer(1000, this);
	}
	
	private void buildLayout() {
	        // Local Vars
		JPanel topPanel;
		JPanel firstPanel;
		JPanel elapsedPanel;
		JLabel label;
		JPanel statusOuterPanel;
		JPanel statusPanel;
		JScrollPane sp;
		JPanel countOuterPanel;
		JPanel countPanel;
		Dimension size1;

		// Establish Panel Layout
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createEmptyBorder());

		// Result is not used
		WCClass.backgroundColor();

		// Add Top, Bottom, Left, and Right spaces
		for (int i=0; i<4; i++) {
			// Four 10 by 10 pixel filler panels give a fixed margin on each side and leave CENTER
			// for the content.
			final JPanel p = new JPanel();
			p.setMaximumSize(new Dimension(10, 10));
			p.setMinimumSize(new Dimension(10, 10));
			p.setPreferredSize(new Dimension(10, 10));
			p.setLayout(new FlowLayout());
			// Initialised so that the variable is definitely assigned; the switch sets it for
			// every i from 0 to 3.
			String where = BorderLayout.NORTH;
			switch (i) {
				case 0:
					where = BorderLayout.NORTH;
				break;
				case 1:
					where = BorderLayout.WEST;
				break;
				case 2:
					where = BorderLayout.EAST;
				break;
				case 3:
					where = BorderLayout.SOUTH;
				break;
			}
			add(p, where);
        } // for i

		// Center Layout
		topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		topPanel.setBorder(BorderFactory.createEmptyBorder());
		add(topPanel, BorderLayout.CENTER);

		// Build the Elapsed/Remaining section
		{
			// Outer panel with a raised bevel border
			firstPanel = new JPanel();
			firstPanel.setBorder(BorderFactory.createRaisedBevelBorder());
			firstPanel.setLayout(new BoxLayout(firstPanel, BoxLayout.Y_AXIS));

			// Inner Layout
			elapsedPanel = new JPanel();
			elapsedPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			// Zero rows with five columns lets rows grow as cells are added; the five cells here
			// (label, field, spacer, label, field) form one row.
			elapsedPanel.setLayout(new GridLayout(0, 5, 5, 5));

			// Elapsed
			label = new JLabel("Elapsed");
			label.setHorizontalAlignment(JLabel.RIGHT);
			elapsedPanel.add(label);
			elapsedField = new JTextField();
			elapsedField.setEnabled(false);
			elapsedPanel.add(elapsedField);
			elapsedPanel.add(new JLabel(""));

	        // Remaining
			label = new JLabel("Remaining");
			label.setHorizontalAlignment(JLabel.RIGHT);
			elapsedPanel.add(label);
			remainingField = new JTextField();
			remainingField.setEnabled(false);
			elapsedPanel.add(remainingField);

			// Layout inner panel
			size1 = elapsedField.getPreferredSize();
			// Ten pixels are added for the 5-pixel empty border at the top and the bottom.
			size1.height += 10;
			elapsedPanel.setPreferredSize(size1);
			elapsedPanel.setMinimumSize(size1);
			// A width of 32767 lets the vertical BoxLayout stretch the row across while its height
			// stays fixed.
			elapsedPanel.setMaximumSize(new Dimension(32767, size1.height));
			firstPanel.add(elapsedPanel);
			topPanel.add(firstPanel);
			topPanel.add(Box.createRigidArea(new Dimension(0,10)), null);
		}
		
	        // Build status section
		{
			// Outer panel with a raised bevel border
			statusOuterPanel = new JPanel();
			statusOuterPanel.setBorder(BorderFactory.createRaisedBevelBorder());
			statusOuterPanel.setLayout(new BoxLayout(statusOuterPanel, BoxLayout.Y_AXIS));

	        // Inner Layout
			statusPanel = new JPanel();
			statusPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));

			// Download Status
			statusPanel.add(new JLabel("Download Status"));
			statusPanel.add(Box.createRigidArea(new Dimension(5,0)));
		   
			downloadStatusField = new JTextField();
			downloadStatusField.setEnabled(false);
			size1 = downloadStatusField.getPreferredSize();
			size1.height += 10;
			statusPanel.add(downloadStatusField);
			statusPanel.setPreferredSize(size1);
			statusPanel.setMinimumSize(size1);
			statusPanel.setMaximumSize(new Dimension(32767, size1.height));
			statusOuterPanel.add(statusPanel);
			topPanel.add(statusOuterPanel);
			topPanel.add(Box.createRigidArea(new Dimension(0,10)), null);
		}
		
	        // File list section
                logView = new LinkTable();
		sp = new JScrollPane(logView);
		size1 = logView.getPreferredSize();
		// The scroll pane asks for the table's preferred size plus 20 pixels of height.
		size1.height += 20;
		sp.setPreferredSize(size1);
		sp.setBorder(BorderFactory.createEmptyBorder());

                if (WCClass.getOsType() == 1) {
                    // Mac Look and Feel
                    logView.setBorder(BorderFactory.createEmptyBorder());	
                    sp.setBorder(BorderFactory.createLoweredBevelBorder());	
                }
                else {
                    // Generic Look and Feel
                    logView.setBorder(BorderFactory.createEtchedBorder());	
                    sp.setBorder(BorderFactory.createEmptyBorder());	
                }

		topPanel.add(sp);
		topPanel.add(Box.createRigidArea(new Dimension(0,10)), null);

		// Last Section - Counts Panel
		{
			// Outer panel with a raised bevel border
			countOuterPanel = new JPanel();
			countOuterPanel.setBorder(BorderFactory.createRaisedBevelBorder());
			countOuterPanel.setLayout(new BoxLayout(countOuterPanel, BoxLayout.Y_AXIS));
			
			// Inner Layout
			countPanel = new JPanel();
			countPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			// Each of the four rows holds label, field, spacer, label, field, so the twenty cells
			// below form a four-row grid.
			countPanel.setLayout(new GridLayout(0, 5, 5, 5));
			
			// Found
			label = new JLabel("Found");
			label.setHorizontalAlignment(JLabel.RIGHT);
			countPanel.add(label);
			foundField = new JTextField();
			foundField.setEnabled(false);
			countPanel.add(foundField);
			countPanel.add(new JLabel(""));

			// Speed
			label = new JLabel("Speed");
			label.setHorizontalAlignment(JLabel.RIGHT);
			countPanel.add(label);
			speedField = new JTextField();
			speedField.setEnabled(false);
			countPanel.add(speedField);
			
			// Processed
			label = new JLabel("Processed");
			label.setHorizontalAlignment(JLabel.RIGHT);
			countPanel.add(label);
			processedField = new JTextField();
			processedField.setEnabled(false);
			countPanel.add(processedField);
			countPanel.add(new JLabel(""));

			// AvgSpeed
			label = new JLabel("Avg Speed");
			label.setHorizontalAlignment(JLabel.RIGHT);
			countPanel.add(label);
			averageSpeedField = new JTextField();
			averageSpeedField.setEnabled(false);
			countPanel.add(averageSpeedField);

			// Filtered
			label = new JLabel("Filtered");
			label.setHorizontalAlignment(JLabel.RIGHT);
			countPanel.add(label);
			filteredField = new JTextField();
			filteredField.setEnabled(false);
			countPanel.add(filteredField);
			countPanel.add(new JLabel(""));

			// Downloaded
			label = new JLabel("Downloaded");
			label.setHorizontalAlignment(JLabel.RIGHT);
			countPanel.add(label);
			downloadedField = new JTextField();
			downloadedField.setEnabled(false);
			countPanel.add(downloadedField);

			// Errors
			label = new JLabel("Errors");
			label.setHorizontalAlignment(JLabel.RIGHT);
			countPanel.add(label);
			errorsField = new JTextField();
			errorsField.setEnabled(false);
			countPanel.add(errorsField);
			countPanel.add(new JLabel(""));

			// Total Size
			label = new JLabel("Total Size");
			label.setHorizontalAlignment(JLabel.RIGHT);
			countPanel.add(label);
			totalSizeField = new JTextField();
			totalSizeField.setEnabled(false);
			countPanel.add(totalSizeField);

			// Layout inner panel
			size1 = speedField.getPreferredSize();
			size1.height += 5;
			// One field height plus 5 pixels per row, times four rows; for example, a 20-pixel
			// field gives (20 + 5) * 4 = 100 pixels.
			size1.height *= 4;
			countPanel.setPreferredSize(size1);
			countPanel.setMinimumSize(size1);
			countPanel.setMaximumSize(new Dimension(32767, size1.height));
			countOuterPanel.add(countPanel);
			topPanel.add(countOuterPanel);
		}
	}
	
	public final boolean addFileEntry(String url, String size, String status,
	                                  int row, int columns) {
		// Returns LinkTable.addRow's result unchanged.
		return logView.addRow(url, size, status, row, columns);
	}
	
	public final boolean clearLog() {
		return logView.clearRows();
	}
	
	/**
	 * Returns false and changes nothing for an unknown code. For the four count codes, newValue
	 * must be a decimal integer: Integer.parseInt runs before the field is written, so text like
	 * "12 files" throws NumberFormatException and leaves both the count and the field unchanged.
	 * For example, setStatusField("42", 128) stores foundCount = 42 and shows "42" in the Found
	 * field.
	 */
	public final boolean setStatusField(String newValue, int fieldCode) {
		// Determine field to update
		JTextField targetField;
		switch(fieldCode) {
		case 2048:
			targetField = elapsedField;
			break;
		case 4096:
			targetField = remainingField;
			break;
		case 32:
			targetField = downloadStatusField;
			break;
		case 128:
			targetField = foundField;
			foundCount = Integer.parseInt(newValue);
			break;
		case 8:
			targetField = processedField;
			processedCount = Integer.parseInt(newValue);
			break;
		case 256:
			targetField = filteredField;
			filteredCount = Integer.parseInt(newValue);
			break;
		case 512:
			targetField = errorsField;
			errorCount = Integer.parseInt(newValue);
			break;
		case 64:
			targetField = speedField;
			break;
		case 1024:
			targetField = downloadedField;
			break;
		case 16:
			targetField = totalSizeField;
			break;
		default:
                       return false;
		}

        // Update Value
		targetField.setText(newValue);
		
		return true;
	}
	
	/**
	 * Always returns true. -1 starts timing, -2 stops it, and any other value is added to both
	 * byte totals.
	 */
	public final boolean onProgress(int newsize) {
		if(newsize == -1) {
			startTime = new Date();
			// An initial delay of 0 makes the first tick fire as soon as the event thread is free,
			// not one second later. The direct calls below fill the fields at once, with zero
			// current and average speed because no time has passed.
			tickTimer.setInitialDelay(0);
			tickTimer.start();
			updateSpeed(true);
			updateAverageSpeed();
			updateElapsed();
			updateRemaining(false);
		}
		else if(newsize == -2) {
			tickTimer.stop();
			// After the timer stops, remaining time is pinned to 0:00:00, and the other fields
			// keep their last ticked values.
			updateRemaining(true);
		}
		else {
			bytesSinceUpdate += newsize;
			totalBytes += newsize;
		}
		return true;
	}
	
	/**
	 * Only the text and the log are cleared; the counts, byte totals and timer keep their state.
	 */
	public final boolean clearFields() {
		// Clear all fields and the log
		elapsedField.setText("");
		remainingField.setText("");
		downloadStatusField.setText("");
		foundField.setText("");
		processedField.setText("");
		filteredField.setText("");
		errorsField.setText("");
		speedField.setText("");
		averageSpeedField.setText("");
		downloadedField.setText("");
		totalSizeField.setText("");
		clearLog();
		return true;
	}
		
	public final void actionPerformed(ActionEvent ev) {	
		final Object source = ev.getSource();
		// Ticks come only from tickTimer, and they update speed without reset, so the reading
		// reflects the bytes of the last second.
		if(source == tickTimer) {
			updateSpeed(false);
			updateAverageSpeed();
			updateElapsed();
			updateRemaining(false);
		}	
	}
	
	/**
	 * With reset false, the bytes since the last call count as one second's worth: 51,200 bytes
	 * gives 50.0 KB/sec. A tick with no bytes halves the previous value, so 50.0 decays to 25.0
	 * and then 12.5 rather than dropping straight to zero. In both cases the byte count is zeroed
	 * for the next tick.
	 */
	private void updateSpeed(boolean reset) {	
		if(reset) {
			speedKbPerSec = 0.0;
		}
		else {
			if(bytesSinceUpdate != 0)
				speedKbPerSec = ((double) bytesSinceUpdate) / 1024.0;
			else
				speedKbPerSec = speedKbPerSec / 2.0;
		}
		bytesSinceUpdate = 0;
		String s = StatusPanel.formatSpeed(speedKbPerSec);
		speedField.setText(s);
	}
	
	/**
	 * Whole seconds are used, so under one second shows 0.0. For example, 3,072,000 bytes after 30
	 * s is 102,400 bytes per second, shown as 100.0 KB/sec.
	 */
	private void updateAverageSpeed() {
        Date now = new Date();
        long timediff = now.getTime() - startTime.getTime();
        long elapsedSeconds = timediff / 1000;
        double speed;
        
        if(elapsedSeconds == 0) {
        	speed = 0.0;
        }
        else {
    	    speed = ((double) totalBytes) / ((double) elapsedSeconds);
    	    speed = speed / 1024.0;
        }
        String s = StatusPanel.formatSpeed(speed);
		averageSpeedField.setText(s);
	}
	
	/**
	 * Shows wall time since startTime with a leading space, for example 75,000 ms as " 0:01:15".
	 */
	private void updateElapsed() {
		Date now = new Date();
        long timediff = now.getTime() - startTime.getTime();
        String s = StatusPanel.formatDuration(timediff);
        s = " " + s;
		elapsedField.setText(s);
	}
	
	private void updateRemaining(boolean completed) {
		String s = null;
		long estimated;
		// A completed run shows " 0:00:00"; otherwise elapsed time is projected from the share of
		// found items already done.
		if(completed) {
			estimated = 0;
		}
		else {
			// Processed, filtered and errored items all count as done.
			int done = processedCount + filteredCount + errorCount;
			if(done != 0) {
        		Date now = new Date();
        		long timediff = now.getTime() - startTime.getTime();
        		// Scales elapsed time by the found items not yet processed, filtered or errored
        		// over those that are. For example, 60,000 ms with 25 of 100 done gives 180,000 ms,
        		// shown as " 0:03:00".
        		estimated = (long) ((double) timediff * ((double) (foundCount - done) / (double) done));
        	}
        	else {
        		// Until anything is done, one second is shown.
        		estimated = 1 * 1000;
        	}
        }
        s = formatDuration(estimated);
        s = " " + s;
		remainingField.setText(s);
	}
	
	// Static Methods
	
	private static String formatSpeed(double speed) {
        String s = null;
        
    	// Format Speed
        s = Double.toString(speed);
        int pos = s.indexOf(".");
        if(pos != -1 && s.length() > pos+1+1)
            	s = s.substring(0, pos+1+1);
       	s = s + " KB/sec";
       	
       	return s;
	}
	
	/**
	 * Splits milliseconds into hours, minutes and seconds and drops the leftover milliseconds.
	 * Hours are not padded, but minutes and seconds are padded to two digits: 3,723,400 ms gives 1
	 * hour, 62 - 60 = 2 minutes and 3723 - 120 - 3600 = 3 seconds, so "1:02:03".
	 */
	private static String formatDuration(long duration) {
		String s = null;
		int hours = (int) (duration / (60 * 60 * 1000));
        int minutes = (int) ((duration / (60 * 1000)) - (hours * 60));
        int seconds = (int) (duration / 1000) - (minutes * 60) - (hours * 60 * 60);
        
        // Assemble string
        s = Integer.toString(hours);
        String minutestring = Integer.toString(minutes);
        if(minutestring.length() < 2) {
        	minutestring = '0' + minutestring;
        }
        String secondstring = Integer.toString(seconds);
        if(secondstring.length() < 2) {
        	secondstring = '0' + secondstring;
        }
        s = s + ':' + minutestring + ':' + secondstring;
        
        return s;
	}

	
} // public final class StatusPanel extends JPanel implements ActionListener
