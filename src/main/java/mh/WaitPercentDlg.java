/*
 * Shows a borderless progress dialog with three equal rows: a message label, a progress bar and a
 * status label. It is centred over the parent frame once, at construction. Callers set the bar's
 * range, then advance its value; each setter repaints the dialog after changing its component.
 */
package mh;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

public class WaitPercentDlg extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JLabel lblMessage;
	private JLabel lblStatus;
	private JProgressBar progressBar;
	
	public WaitPercentDlg(JFrame theParent) {
		setUndecorated(true);
		
		setBounds(100, 100, 450, 96);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Three rows and one column give each child the same height, in the order they are added
		// below.
		contentPanel.setLayout(new GridLayout(3, 1, 0, 0));
		{
			lblMessage = new JLabel("");
			contentPanel.add(lblMessage);
		}
		{
			progressBar = new JProgressBar();
			contentPanel.add(progressBar);
		}
		{
			lblStatus = new JLabel("");
			contentPanel.add(lblStatus);
		}
		
		// center the dialog on the parent window
		Rectangle parentBounds = theParent.getBounds();
		Rectangle myBounds = this.getBounds();
		// Uses the bounds set above, e.g. a parent at x=0 that is 1050 wide gives x = (1050 - 450)
		// / 2 = 300.
		myBounds.x = parentBounds.x + (parentBounds.width - myBounds.width ) / 2;
		myBounds.y = parentBounds.y + (parentBounds.height - myBounds.height ) / 2;
		setBounds(myBounds);
	}
	
	public void setRange(int min, int max) {
		progressBar.setMinimum(min);
		progressBar.setMaximum(max);
		repaint();
	}
	
	/**
	 * The progress bar's model keeps the value within the range last given to setRange.
	 */
	public void setValue(int value) {	
		progressBar.setValue(value);
		repaint();
	}
	
	public void setMessage(String message) {
		lblMessage.setText(message);
		repaint();
	}
	
	public void setStatus(String status) {
		lblStatus.setText(status);
		repaint();
	}	
	
}
