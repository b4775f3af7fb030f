/*
 * Edits Forth screen files, which hold fixed 64-character lines with no line breaks and 16 lines
 * per screen. readScreens and readText build two parallel texts: the editable screen text, where
 * each screen is a 64-character divider line naming its number followed by 16 newline-terminated
 * lines, and a line-number column with one entry per display line. writeScreens reverses this by
 * dropping divider lines and padding or cutting each line back to 64 characters. Next, Prev, the
 * status bar and appendEmptyScreen all assume each screen takes exactly 17 lines of 65 characters
 * each. Window geometry and the last file are kept in user Preferences, and document edits are
 * collected in theEdits for Ctrl+Z.
 */
package mh;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class TheForthScreenEditor implements UndoableEditListener
{	
	/**
	 * Undo stack filled by undoableEditHappened, with the newest edit at the end and at most 500
	 * entries; it is cleared whenever a file is loaded or imported.
	 */
	private Vector<UndoableEdit> theEdits = new Vector<UndoableEdit>();

	private static final String title = Messages.getString("TheForthScreenViewer.title"); //$NON-NLS-1$
	static final String NODE_NAME = "FORTH_Editor"; //$NON-NLS-1$
	/**
	 * One display screen is (64+1)*(16+1) = 1105 characters, counting a newline on each line plus
	 * the divider line; Next, Prev and appendEmptyScreen step by that amount.
	 */
	private static final int CHARS_LINE = 64;
	private static final int LINES_SCREEN = 16;
	
	private JFrame frmForthScreenEditor;
	private JTextArea taLineNumbers;
	private JTextArea taScreens;
	private JPanel panel;
	private JPanel pnlFiller; 
	private JToolBar toolBar;
	private JButton btnLoad;
	private JButton btnSave;
	private JButton btnAppendScreen;
	private JButton btnNext;
	private JButton btnPrev;
	private JButton btnFind;
	private JTextField txtFind;
	private JToolBar toolBarFind;
	private JButton btnImport;
	private JPanel pnlFind;
	private Component verticalGlueNorth;
	private Component verticalGlueSouth;
	private JButton btnPrint;
	/**
	 * Last file loaded or saved; it seeds the file choosers and is stored as lastPath when the
	 * window closes.
	 */
	private File thePrevFile = null;
	private JPanel pnlStatus;
	private JLabel lblStatus;
	
	/**
	 * Create the application.
	 */
	public TheForthScreenEditor() 
	{
		// initialize must run first because readScreens writes into the text areas it creates.
		initialize();
		try 
		{
			// Load the default screen file (if it exists)
			File f = new File(Messages.getString("TheForthScreenViewer.1")); //$NON-NLS-1$
			// A missing default file leaves the editor empty, and read errors are only printed.
			if (f.exists())
				readScreens(f.getAbsolutePath());
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() 
	{
		//
		// Create the main frame for the application.
		//
		frmForthScreenEditor = new JFrame();
		frmForthScreenEditor.setIconImage(Toolkit.getDefaultToolkit().getImage(TheForthScreenEditor.class.getResource("/javax/swing/plaf/metal/icons/ocean/file.gif"))); //$NON-NLS-1$
		// Persists state on close; with EXIT_ON_CLOSE, JFrame notifies window listeners before it
		// exits, so these writes happen first.
		frmForthScreenEditor.addWindowListener(new WindowAdapter() 
		{
			@Override
			public void windowClosing(WindowEvent e) 
			{
				//
				// Save the previously opened file, the window position and size.
				//
				Preferences theNode = Preferences.userRoot().node(NODE_NAME);
				
				if (thePrevFile != null) theNode.put("lastPath", thePrevFile.getAbsolutePath()); //$NON-NLS-1$

				theNode.putInt("x", frmForthScreenEditor.getX()); //$NON-NLS-1$
				theNode.putInt("y", frmForthScreenEditor.getY()); //$NON-NLS-1$
				theNode.putInt("w", frmForthScreenEditor.getWidth()); //$NON-NLS-1$
				theNode.putInt("h", frmForthScreenEditor.getHeight()); //$NON-NLS-1$
			}
		});
		// The default "." means thePrevFile starts as the current directory when nothing was
		// saved.
		Preferences theNode = Preferences.userRoot().node(NODE_NAME);
		if (theNode != null)
		{
			//
			// Read and restore the saved file, window position and size.
			//
			String lastPath = theNode.get("lastPath", ".");  //$NON-NLS-1$//$NON-NLS-2$
			if (lastPath != null)
			{
				thePrevFile = new File(lastPath);
			}
			// Without saved values the window opens at 640x480 at position 20,20.
			frmForthScreenEditor.setSize(theNode.getInt("w", 640), theNode.getInt("h", 480));  //$NON-NLS-1$//$NON-NLS-2$
			frmForthScreenEditor.setLocation(theNode.getInt("x", 20), theNode.getInt("y", 20));  //$NON-NLS-1$//$NON-NLS-2$				
		}
		frmForthScreenEditor.setTitle(title);
		frmForthScreenEditor.getContentPane().setBackground(Color.GRAY);
		frmForthScreenEditor.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frmForthScreenEditor.getContentPane().setLayout(new BorderLayout());
		
		//
		// Create the tool bar for the frame
		//
		toolBar = new JToolBar();
		frmForthScreenEditor.getContentPane().add(toolBar, BorderLayout.NORTH);
		
		btnLoad = new JButton(Messages.getString("TheForthScreenViewer.7")); //$NON-NLS-1$
		btnLoad.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnLoad.setHorizontalTextPosition(SwingConstants.CENTER);
		btnLoad.setToolTipText(Messages.getString("TheForthScreenViewer.btnLoad.toolTipText")); //$NON-NLS-1$
		btnLoad.setMnemonic('L');
		btnLoad.addActionListener(new ActionListener() 
		{
			//
			// Process the load button
			//
			public void actionPerformed(ActionEvent e) 
			{
				JFileChooser theChooser = new JFileChooser();
				if (thePrevFile != null)
				{
					// When thePrevFile is a plain file, the chooser opens in its parent directory
					// with that file preselected.
					theChooser.setCurrentDirectory(thePrevFile);
					theChooser.setSelectedFile(thePrevFile);
				}
				if (theChooser.showOpenDialog(frmForthScreenEditor) == JFileChooser.APPROVE_OPTION)
				{
					File f = theChooser.getSelectedFile();
					// Rejects a missing or unreadable choice with a message and leaves the current
					// text untouched.
					if ((f == null) || (f.exists() == false) || (f.canRead() == false))
					{
						JOptionPane.showMessageDialog(frmForthScreenEditor, Messages.getString("TheForthScreenEditor.0")); //$NON-NLS-1$
					} else
					{
						try 
						{
							readScreens(f.getAbsolutePath());
							// Updated only after a successful read, so a failed load keeps the
							// earlier path.
							thePrevFile = f;
						} catch (IOException e1) 
						{
							e1.printStackTrace();
						}
					}
				}
			}
		});
		btnLoad.setIcon(new ImageIcon(TheForthScreenEditor.class.getResource("/rsc/open.gif"))); //$NON-NLS-1$
		toolBar.add(btnLoad);
		
		btnSave = new JButton(Messages.getString("TheForthScreenViewer.9")); //$NON-NLS-1$
		btnSave.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnSave.setHorizontalTextPosition(SwingConstants.CENTER);
		btnSave.setToolTipText(Messages.getString("TheForthScreenViewer.btnSave.toolTipText")); //$NON-NLS-1$
		btnSave.setMnemonic('S');
		btnSave.addActionListener(new ActionListener() 
		{
			//
			// Process the Save button
			//
			public void actionPerformed(ActionEvent e) 
			{
				JFileChooser theChooser = new JFileChooser();
				if (thePrevFile != null)
				{
					theChooser.setCurrentDirectory(thePrevFile);
					theChooser.setSelectedFile(thePrevFile);
				}
				if (theChooser.showSaveDialog(frmForthScreenEditor) == JFileChooser.APPROVE_OPTION)
				{
					File f = theChooser.getSelectedFile();
					if (f != null)
					{
						try 
						{
							// The wait cursor is reset on both the success path and the
							// FileNotFoundException path.
							frmForthScreenEditor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							writeScreens(f.getAbsolutePath());
							frmForthScreenEditor.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							// Also recorded when the user declines to overwrite inside
							// writeScreens, because that method just returns.
							thePrevFile = f;
						} catch (FileNotFoundException e1) 
						{
							e1.printStackTrace();
							frmForthScreenEditor.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							JOptionPane.showMessageDialog(frmForthScreenEditor, Messages.getString("TheForthScreenEditor.1")); //$NON-NLS-1$
						}
					}
				}
			}
		});
		
		btnImport = new JButton(Messages.getString("TheForthScreenViewer.btnImport.text")); //$NON-NLS-1$
		btnImport.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnImport.setHorizontalTextPosition(SwingConstants.CENTER);
		btnImport.setToolTipText(Messages.getString("TheForthScreenViewer.btnImport.toolTipText")); //$NON-NLS-1$
		btnImport.setIcon(new ImageIcon(TheForthScreenEditor.class.getResource("/rsc/import.gif"))); //$NON-NLS-1$
		btnImport.addActionListener(new ActionListener() 
		{
			//
			// Process the Import button
			//
			public void actionPerformed(ActionEvent e) 
			{
				JFileChooser theChooser = new JFileChooser();
				if (thePrevFile != null)
				{
					// No file is preselected here, and a successful import does not change
					// thePrevFile, so Save still proposes the last screen file.
					theChooser.setCurrentDirectory(thePrevFile);
				}
				if (theChooser.showOpenDialog(frmForthScreenEditor) == JFileChooser.APPROVE_OPTION)
				{
					File f = theChooser.getSelectedFile();
					if ((f == null) || (f.exists() == false) || (f.canRead() == false))
					{
						JOptionPane.showMessageDialog(frmForthScreenEditor, Messages.getString("TheForthScreenEditor.0")); //$NON-NLS-1$
					} else
					{
						try 
						{
							// readText takes ordinary line-based text rather than fixed
							// 64-character records.
							readText(f.getAbsolutePath());
						} catch (IOException e1) 
						{
							e1.printStackTrace();
						}
					}
				}
			}
		});
		btnImport.setMnemonic('I');
		toolBar.add(btnImport);
		// The toolbar order comes from these add calls, not from the order the buttons are
		// created: Load, Import, Save, Print, Append, Next, Prev, Find.
		btnSave.setIcon(new ImageIcon(TheForthScreenEditor.class.getResource("/rsc/save.gif"))); //$NON-NLS-1$
		toolBar.add(btnSave);
		
		btnAppendScreen = new JButton(Messages.getString("TheForthScreenViewer.11")); //$NON-NLS-1$
		btnAppendScreen.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnAppendScreen.setHorizontalTextPosition(SwingConstants.CENTER);
		btnAppendScreen.setToolTipText(Messages.getString("TheForthScreenViewer.btnAddScreen.toolTipText")); //$NON-NLS-1$
		btnAppendScreen.setIcon(new ImageIcon(TheForthScreenEditor.class.getResource("/rsc/add.gif"))); //$NON-NLS-1$
		btnAppendScreen.addActionListener(new ActionListener() 
		{
			//
			// Process the Append button
			//
			public void actionPerformed(ActionEvent e) 
			{
				appendEmptyScreen();
			}
		});
		
		btnPrint = new JButton(Messages.getString("TheForthScreenEditor.btnPrint.text")); //$NON-NLS-1$
		btnPrint.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				//
				// Process the Print button
				//
				PrinterJob theJob = PrinterJob.getPrinterJob();
				theJob.setJobName("Forth Screen Editor"); //$NON-NLS-1$
				PageFormat pf = theJob.defaultPage();
				Paper p = pf.getPaper();
				// Sets margins in points: left 72 and top 54; width minus 108 leaves a right
				// margin of 36, and height minus 108 leaves a bottom margin of 54.
				p.setImageableArea(72, 54, p.getWidth()-108, p.getHeight()-108);
				pf.setPaper(p);
				// printDialog returns false when the user cancels, and then nothing is printed.
				if (theJob.printDialog())
				{
					WaitPercentDlg theDialog = new WaitPercentDlg(frmForthScreenEditor);
					theDialog.setMessage("Printing..."); //$NON-NLS-1$
					// The printable gets the screen text area and the progress dialog.
					ScreenPrinter sc = new ScreenPrinter(taScreens, theDialog);
					theJob.setPrintable(sc, pf);
					frmForthScreenEditor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try
					{
						theDialog.setVisible(true);
						// Runs on the event thread, and a PrinterException ends printing silently;
						// the dialog and cursor are reset afterwards in either case.
						theJob.print();
					} catch (PrinterException e1)
					{
						//
						// Ignore exception
						//
					}
					theDialog.dispose();
					frmForthScreenEditor.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));					
				}
			}
		});
		btnPrint.setHorizontalTextPosition(SwingConstants.CENTER);
		btnPrint.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnPrint.setMnemonic('P');
		btnPrint.setToolTipText(Messages.getString("TheForthScreenEditor.btnPrint.toolTipText")); //$NON-NLS-1$
		btnPrint.setIcon(new ImageIcon(TheForthScreenEditor.class.getResource("/rsc/print.gif"))); //$NON-NLS-1$
		toolBar.add(btnPrint);
		btnAppendScreen.setMnemonic('A');
		toolBar.add(btnAppendScreen);
		
		btnNext = new JButton(Messages.getString("TheForthScreenViewer.13")); //$NON-NLS-1$
		btnNext.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnNext.setHorizontalTextPosition(SwingConstants.CENTER);
		btnNext.setToolTipText(Messages.getString("TheForthScreenViewer.btnNext.toolTipText")); //$NON-NLS-1$
		btnNext.setMnemonic('N');
		btnNext.addActionListener(new ActionListener() 
		{
			//
			// Process Next button (advances to next screen)
			//
			public void actionPerformed(ActionEvent e) 
			{
				// Moves one screen forward, capped at the text length; for example, caret 100
				// becomes 1205. It lands on the same line and column only while every display line
				// is still 65 characters long.
				int pos = Math.min(taScreens.getCaretPosition() + ((CHARS_LINE+1) * (LINES_SCREEN+1)), taScreens.getText().length());
				taScreens.setCaretPosition(pos);
			}
		});
		btnNext.setIcon(new ImageIcon(TheForthScreenEditor.class.getResource("/rsc/next.gif"))); //$NON-NLS-1$
		toolBar.add(btnNext);
		
		btnPrev = new JButton(Messages.getString("TheForthScreenViewer.15")); //$NON-NLS-1$
		btnPrev.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnPrev.setHorizontalTextPosition(SwingConstants.CENTER);
		btnPrev.setToolTipText(Messages.getString("TheForthScreenViewer.btnPrev.toolTipText")); //$NON-NLS-1$
		btnPrev.setMnemonic('P');
		btnPrev.setIcon(new ImageIcon(TheForthScreenEditor.class.getResource("/rsc/prev.gif"))); //$NON-NLS-1$
		btnPrev.addActionListener(new ActionListener() 
		{
			//
			// Process the Prev button
			//
			public void actionPerformed(ActionEvent e) 
			{
				// Moves one screen back, floored at 0; for example, caret 500 becomes 0.
				int pos = Math.max(0,  taScreens.getCaretPosition() - ((CHARS_LINE+1) * (LINES_SCREEN+1)));
				taScreens.setCaretPosition(pos);
			}
		});
		toolBar.add(btnPrev);
		
		toolBarFind = new JToolBar();
		toolBar.add(toolBarFind);
		
		btnFind = new JButton(Messages.getString("TheForthScreenViewer.17")); //$NON-NLS-1$
		btnFind.setHorizontalTextPosition(SwingConstants.CENTER);
		btnFind.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnFind.setIcon(new ImageIcon(TheForthScreenEditor.class.getResource("/rsc/find.gif"))); //$NON-NLS-1$
		
		btnFind.setToolTipText(Messages.getString("TheForthScreenViewer.btnFind.toolTipText")); //$NON-NLS-1$
		toolBarFind.add(btnFind);
		btnFind.addActionListener(new ActionListener() 
		{
			//
			// Process the Find button
			//
			public void actionPerformed(ActionEvent e) 
			{
				String s = txtFind.getText();
				if (s != null)
				{
					// Searches forward from the caret; if that fails, it moves the caret to the
					// start and tries once more, so the search wraps at most once.
					for(int repeat = 0; repeat < 2; repeat++)
					{
						int i = taScreens.getText().indexOf(s, taScreens.getCaretPosition());
						if (i > 0)
						{
							// Setting the end and then the start leaves the caret at the end of
							// the match, so pressing Find again continues after it.
							taScreens.setSelectionEnd(i + s.length());
							taScreens.setSelectionStart(i);
							taScreens.requestFocus();
							break;
						} else
						{
							taScreens.setCaretPosition(0);
						}
					}
				}
			}
		});
		btnFind.setMnemonic('F');
		
		pnlFind = new JPanel();
		toolBarFind.add(pnlFind);
		pnlFind.setLayout(new BorderLayout(0, 0));
		
		txtFind = new JTextField();
		pnlFind.add(txtFind);
		txtFind.addKeyListener(new KeyAdapter() 
		{
			//
			// Process an ENTER key as if the user clicked the Find button
			//
			@Override
			public void keyPressed(KeyEvent e) 
			{
				// Enter in the search field runs the same handler as the Find button.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) btnFind.doClick();
			}
		});
		txtFind.setColumns(10);
		
		// The 12-pixel glue above and below vertically pads the search field inside the toolbar.
		verticalGlueNorth = Box.createVerticalGlue();
		verticalGlueNorth.setPreferredSize(new Dimension(0, 12));
		pnlFind.add(verticalGlueNorth, BorderLayout.NORTH);
		
		verticalGlueSouth = Box.createVerticalGlue();
		verticalGlueSouth.setPreferredSize(new Dimension(0, 12));
		pnlFind.add(verticalGlueSouth, BorderLayout.SOUTH);
		
		//
		// Create the text field that will display the screen contents.
		// Use a monospaced font.
		// Use the following dimensions:  64 characters wide,  17 lines tall (including the line for the screen number)
		//
		Font theFont = new Font(Font.MONOSPACED, Font.BOLD, 14);
		// With a monospaced font, one character width times 64 gives the width of a full screen
		// line.
		FontMetrics fm = frmForthScreenEditor.getFontMetrics(theFont);
		int w = fm.charWidth('X');
		int h = fm.getHeight();
		// The size of one screen: 64 columns by 17 rows, counting the divider row.
		Dimension d = new Dimension(CHARS_LINE*w, (LINES_SCREEN + 1)*h);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setAutoscrolls(true);
		scrollPane.getViewport().setMinimumSize(d);
		scrollPane.getViewport().setPreferredSize(d);
		// The wheel and arrows scroll one text row, and page scrolling moves one screen height.
		scrollPane.getVerticalScrollBar().setUnitIncrement(h);
		scrollPane.getVerticalScrollBar().setBlockIncrement(d.height);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		frmForthScreenEditor.getContentPane().add(scrollPane, BorderLayout.CENTER);
		
		panel = new JPanel();
		panel.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		panel.setLayout(new BorderLayout(0, 0));
		// Both text areas sit in one panel so they scroll together and their rows stay aligned.
		scrollPane.setViewportView(panel);
		
		// Holds one entry per display line, built alongside the screen text by the read and append
		// methods.
		taLineNumbers = new JTextArea();
		taLineNumbers.setFocusable(false);
		taLineNumbers.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		taLineNumbers.setEditable(false);
		taLineNumbers.setBackground(UIManager.getColor(Messages.getString("TheForthScreenViewer.18"))); //$NON-NLS-1$
		taLineNumbers.setColumns(5);
		taLineNumbers.setFont(theFont);
		panel.add(taLineNumbers, BorderLayout.WEST);
		
		taScreens = new JTextArea();
		// Turns the caret offset into a screen, a line and a column by dividing the display line
		// by 17.
		taScreens.addCaretListener(new CaretListener() 
		{
			//
			// When the caret moves, update the status bar.
			//
			@Override
			public void caretUpdate(CaretEvent e) 
			{
				try 
				{
					int dot = e.getDot();
					int fileLine = taScreens.getLineOfOffset(dot);
					int column= dot - taScreens.getLineStartOffset(fileLine);
					int screen = fileLine / (LINES_SCREEN + 1);
					int screenLine = fileLine - (screen * (LINES_SCREEN + 1)) - 1;
					String statusMessage = "Screen: " + screen; //$NON-NLS-1$
					if (screenLine >= 0)
					{
						statusMessage += "    Line: " + screenLine + "    Column: " + column; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					lblStatus.setText(statusMessage);
				} catch (BadLocationException e1) 
				{
					e1.printStackTrace();
				}
			}
		});
		taScreens.setRows(LINES_SCREEN-1);
		// Every document edit is pushed onto theEdits through undoableEditHappened.
		taScreens.getDocument().addUndoableEditListener(this);
		taScreens.addKeyListener(new KeyAdapter() 
		{
			@Override
			public void keyTyped(KeyEvent e) 
			{
				// With Control held, keyTyped reports Ctrl+Z as character 26 ('z'-'a'+1).
				if (e.isControlDown() && (e.getKeyChar() == 'z' - 'a' + 1))
				{
					System.out.println("CTRL+Z"); //$NON-NLS-1$
					try
					{
						// Undoes the newest stored edit and removes it from the stack; undo errors
						// are ignored.
						int idx = theEdits.size() - 1;
						if (idx > 0)
						{
							UndoableEdit lastEdit = theEdits.get(idx);
							if (lastEdit != null)
							{
								lastEdit.undo();
								theEdits.remove(idx);
							}
						}
					} catch (CannotUndoException e1)
					{
						//
						// Ignore
						//
					}
				}
			}
		});
		// Because this preferred size is fixed, the panel's BorderLayout height is set by the
		// tallest child, the line-number column, which grows by one row per display line.
		taScreens.setPreferredSize(d);
		taScreens.setMaximumSize(new Dimension(d.width, Integer.MAX_VALUE));
		taScreens.setSelectedTextColor(Color.WHITE);
		taScreens.setSelectionColor(Color.BLUE.darker());
		taScreens.setFont(theFont);
		panel.add(taScreens);
		
		// Takes the space right of the text at the same size as one screen.
		pnlFiller = new JPanel();
		pnlFiller.setPreferredSize(d);
		pnlFiller.setBackground(UIManager.getColor("Button.background")); //$NON-NLS-1$
		panel.add(pnlFiller, BorderLayout.EAST);
		
		pnlStatus = new JPanel();
		// A JPanel's default layout is FlowLayout, which this cast depends on; left alignment
		// keeps the status text at the left edge.
		FlowLayout flowLayout = (FlowLayout) pnlStatus.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		frmForthScreenEditor.getContentPane().add(pnlStatus, BorderLayout.SOUTH);
		
		lblStatus = new JLabel(Messages.getString("TheForthScreenEditor.lblStatus.text")); //$NON-NLS-1$
		pnlStatus.add(lblStatus);
	}
	
	/**
	 * Adds one blank screen after the last one by rebuilding the whole text, and extends the
	 * line-number column to match.
	 */
	private void appendEmptyScreen()
	{
		//
		// Create an empty screen at the end of the ForthScreen file.
		//
		String sDivider = createDividerTemplate();
		String sFiller = getFillerLine();
		
		StringBuilder sb = new StringBuilder(taScreens.getText());
		// Infers the number of screens from the text length; for example, 2210 characters gives 2,
		// so the new screen is #2. This holds only while every line is still 65 characters.
		int nScreens = sb.length() / ((CHARS_LINE+1) * (LINES_SCREEN+1));
		
		//Append a new screen divider line
		sb.append(getDividerLine(sDivider, nScreens));
		
		// Append blank lines
		for (int nLine = 1; nLine <= LINES_SCREEN; nLine++)
		{
			sb.append(sFiller);
			sb.append("\n");  //$NON-NLS-1$
		}
		
		// Replacing the whole text is recorded in theEdits like any other edit.
		taScreens.setText(sb.toString());
		
		//
		// Append the appropriate numbers to the line number display
		//
		sb = new StringBuilder(taLineNumbers.getText());
		// Adds the screen tag row and then rows 0 to 15, matching the 17 rows just appended.
		sb.append(getScreenLineNo(nScreens));
		for (int nLine = 0; nLine < LINES_SCREEN; nLine++)
		{
			sb.append(getLineNo(nLine));
		}
		
		taLineNumbers.setText(sb.toString());
	}
	
	/**
	 * Reads the file in 64-character records; before every 16 records it inserts a divider line
	 * and a screen tag, then pads the last screen with blank lines.
	 */
	private void readScreens(String filePath) throws IOException
	{
		//
		// Process the given file name as a FORTH Screen file.
		//
		File f = new File(filePath);
		if (f.exists())
		{
			String sDivider = createDividerTemplate();
			
			BufferedReader br = new BufferedReader(new FileReader(filePath));
			StringBuilder sbScreens = new StringBuilder();
			StringBuilder sbLineNumbers = new StringBuilder();
			// Holds one record; it is reused and overwritten on each read.
			char []c = new char[CHARS_LINE];
			
			// Starting at LINES_SCREEN makes the first record open screen 0 with a divider.
			int nLine = LINES_SCREEN;
			int nScreen = 0;
			// Stops at the first read that returns fewer than 64 characters, so a trailing partial
			// record is not shown; an empty file gives empty text.
			while(CHARS_LINE == br.read(c))
			{
				if (nLine == LINES_SCREEN)
				{
					sbScreens.append(getDividerLine(sDivider, nScreen));
					sbLineNumbers.append(getScreenLineNo(nScreen));
					nScreen++;
					nLine = 0;
				}
				sbLineNumbers.append(getLineNo(nLine));
				sbScreens.append(c, 0, CHARS_LINE);
				sbScreens.append("\n"); //$NON-NLS-1$
				nLine++;
			}
			String sFiller = getFillerLine();
			// Fills out an incomplete last screen; for example, 20 records give screen 1 four
			// lines, so 12 blank lines are added.
			while (nLine < LINES_SCREEN)
			{
				nLine = appendEmptyLine(sFiller, sbScreens, sbLineNumbers, nLine);
			}
			br.close();
			taLineNumbers.setText(sbLineNumbers.toString());
			// Clearing happens before setText, so the edits setText itself creates are the first
			// ones recorded for the new text.
			theEdits.clear();
			taScreens.setText(sbScreens.toString());
			taScreens.setCaretPosition(0);
			frmForthScreenEditor.setTitle(title + " - " + filePath); //$NON-NLS-1$
		}	
		else
		{
			JOptionPane.showMessageDialog(frmForthScreenEditor, Messages.getString("TheForthScreenEditor.0")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Imports plain text by treating each line as one screen line; divider lines in the text, as
	 * produced by this editor, fix where numbered screens begin.
	 */
	private void readText(String filePath) throws IOException
	{
		//
		// Process the given file name as a generic text file.
		//
		File f = new File(filePath);
		if (f.exists())
		{
			String s;
			String sDivider = createDividerTemplate();
			String sFiller = getFillerLine();
			
			BufferedReader br = new BufferedReader(new FileReader(filePath));
			StringBuilder sbScreens = new StringBuilder();
			StringBuilder sbLineNumbers = new StringBuilder();
			
			int nLine = LINES_SCREEN;
			int nScreen = 0;
			while((s = br.readLine()) != null)
			{
				// Pads with 64 spaces and then cuts to 64, so "DUP" becomes DUP plus 61 spaces and
				// longer lines lose their tail.
				s += sFiller;
				s = s.substring(0,  CHARS_LINE);
				// Matches divider lines as built by getDividerLine, which are exactly 64
				// characters and so survive the cut unchanged.
				if (s.startsWith("<1 =====") && s.contains("===== 64>"))  //$NON-NLS-1$//$NON-NLS-2$
				{
					//
					// This line is a screen divider line.  It shows the screen number.
					// If there are more lines left to do in the current screen add them.
					//
					int i = s.indexOf("=== #"); //$NON-NLS-1$
					// A divider without a screen number is dropped and does not start a screen.
					if (i <= 0) continue;
					s = s.substring(i+5);
					i = s.indexOf(" ");  //$NON-NLS-1$
					s = s.substring(0,  i);
					i = Integer.parseInt(s);
					while (nLine < LINES_SCREEN)
					{
						nLine = appendEmptyLine(sFiller, sbScreens, sbLineNumbers, nLine);
					}
					// If there were more pages left empty append extra blank pages
					while (nScreen < i)
					{
						sbScreens.append(getDividerLine(sDivider, nScreen));
						sbLineNumbers.append(getScreenLineNo(nScreen));
						nLine = 0;
						while (nLine < LINES_SCREEN)
						{
							nLine = appendEmptyLine(sFiller, sbScreens, sbLineNumbers, nLine);
						}
						nScreen++;
					}
					// Marks the divider as consumed; the next block still opens screen nScreen,
					// because nLine is now 16.
					s = null;
				}
				// Opens a new screen when the previous one is full, or right after a divider line.
				if (nLine == LINES_SCREEN)
				{
					sbScreens.append(getDividerLine(sDivider, nScreen));
					sbLineNumbers.append(getScreenLineNo(nScreen));
					nScreen++;
					nLine = 0;
				}
				if (s != null)
				{
					sbLineNumbers.append(getLineNo(nLine));
					sbScreens.append(s);
					sbScreens.append("\n");  //$NON-NLS-1$
					nLine++;
				}
			}
			// Pads the last screen, as in readScreens.
			while (nLine < LINES_SCREEN)
			{
				nLine = appendEmptyLine(sFiller, sbScreens, sbLineNumbers, nLine);
			}
			br.close();
			taLineNumbers.setText(sbLineNumbers.toString());
			theEdits.clear();
			taScreens.setText(sbScreens.toString());
			taScreens.setCaretPosition(0);
			frmForthScreenEditor.setTitle(title + " - " + filePath); //$NON-NLS-1$
		}	
		else
		{
			JOptionPane.showMessageDialog(frmForthScreenEditor, Messages.getString("TheForthScreenEditor.0")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Appends one blank line and its line number and returns the next line index, so callers can
	 * loop until it reaches 16.
	 */
	private int appendEmptyLine(String sFiller, StringBuilder sbScreens, StringBuilder sbLineNumbers, int nLine)
	{
		sbLineNumbers.append(getLineNo(nLine));
		sbScreens.append(sFiller);
		sbScreens.append("\n"); //$NON-NLS-1$
		nLine++;
		return nLine;
	}
	
	private String getLineNo(int nLine)
	{
		// Right-aligns the number in 4 characters plus a newline; for example, 5 gives "   5" and
		// 12 gives "  12".
		String sLine = "     " + Integer.toString(nLine); //$NON-NLS-1$
		int i = sLine.length();
		return sLine.substring(i-4,  i) + "\n"; //$NON-NLS-1$
	}
	
	private String getScreenLineNo(int nScreen)
	{
		// Right-aligns "#n" in 4 characters; for example, 3 gives "  #3" and 12 gives " #12". With
		// 4 or more digits the last 4 characters hold digits only, so 1234 gives "1234".
		String sLine = "   #" + Integer.toString(nScreen); //$NON-NLS-1$
		int i = sLine.length();
		return sLine.substring(i-4,  i) + "\n"; //$NON-NLS-1$
	}
	
	private String getDividerLine(String sDivider, int nScreen)
	{
		String sScreenNo = "#" + Integer.toString(nScreen);  //$NON-NLS-1$
		// Places " #n " after character 30 and skips as many template characters as it inserts,
		// keeping the line at 64 characters. For #0: 30 + 4 + 30 = 64; for #10: 30 + 5 + 29 = 64.
		return sDivider.substring(0,30) + " " + sScreenNo + " " + sDivider.substring(32 + sScreenNo.length()+1) + "\n";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
	}
	
	private String createDividerTemplate() 
	{
		String sDivider;
		sDivider = "<1 "; //$NON-NLS-1$
		// The template is 65 characters: "<1 " plus 58 '=' characters plus " 64>".
		for (int i = 6; i < CHARS_LINE; i++)
		{
			sDivider += "="; //$NON-NLS-1$
		}
		sDivider += " 64>"; //$NON-NLS-1$
		
		return sDivider;
	}
	
	/**
	 * Asks before overwriting and moves the existing file to a .bak copy. It then writes every
	 * non-divider line as exactly 64 characters with no line breaks, the format readScreens reads.
	 */
	private void writeScreens(String filePath) throws FileNotFoundException
	{
		File f = new File(filePath);
		File fBackup = null;
		if (f.exists())
		{
			int n = JOptionPane.showConfirmDialog(frmForthScreenEditor, 
					Messages.getString("TheForthScreenViewer.3"),  //$NON-NLS-1$
					Messages.getString("TheForthScreenViewer.4"), //$NON-NLS-1$
					JOptionPane.YES_NO_OPTION);
			if (n != JOptionPane.YES_OPTION) return;
			// An older backup is deleted first so the rename can take its name.
			fBackup = new File(f.getAbsolutePath() + ".bak");  //$NON-NLS-1$
			if (fBackup.exists())
			{
				fBackup.delete();
			}
			f.renameTo(fBackup);
		}
		PrintWriter pw;
		try
		{
			pw = new PrintWriter(filePath);
		} catch (FileNotFoundException e)
		{
			// Put the old file back under its name
			if (fBackup != null) fBackup.renameTo(f);
			throw e;
		}
		
		String sFiller = getFillerLine();
		// The added newline ends the last line, so every line, including the last, is found by
		// indexOf.
		String s = taScreens.getText() + "\n";  //$NON-NLS-1$
		int iEnd;
		int i = 0;
		// Stops one short of the added final newline; iEnd < i catches indexOf returning -1.
		while(i < s.length() - 1)
		{
		
			iEnd = s.indexOf("\n", i); //$NON-NLS-1$
			if (iEnd < i) break;
			String sLine = s.substring(i, iEnd);
			// Each line is also echoed to standard output without a separator.
			System.out.print(sLine);
			int len = iEnd - i;
			i = iEnd + 1;
			// Dividers exist only on screen and are never written.
			if (sLine.startsWith("<1 =====")) continue; //$NON-NLS-1$
			// Lines longer than 64 characters are cut, and shorter ones are padded with spaces;
			// for example, a 10-character line gets 54 spaces.
			if (len >= CHARS_LINE)
			{
				pw.print(sLine.substring(0,  CHARS_LINE));
			}
			else
			{
				pw.print(sLine.substring(0,  len));
				pw.print(sFiller.substring(0,  (CHARS_LINE - len)));
			}
			
		}
		pw.close();
		frmForthScreenEditor.setTitle(title + " - " + filePath); //$NON-NLS-1$
	}
	
	private String getFillerLine()
	{
		// Builds a line of 64 spaces, used for blank lines and for padding.
		String sFiller = new String();
		for (int i = 0; i < CHARS_LINE; i++)
		{
			sFiller += ' ';
		}	
		return sFiller;
	}
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
	{
		// Builds and shows the window on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					TheForthScreenEditor window = new TheForthScreenEditor();
					window.frmForthScreenEditor.setVisible(true);
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void undoableEditHappened(UndoableEditEvent e) 
	{
		// Appends each edit and then drops the oldest entry once the list passes 500, so at most
		// 500 are kept.
		theEdits.add(e.getEdit());
		
		//
		// Only keep the last 500 edits in memory.
		//
		if (theEdits.size() > 500) theEdits.remove(0);
	}

}
