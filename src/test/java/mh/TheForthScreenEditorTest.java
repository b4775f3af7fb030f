/*
 * Drives the editor through reflection on its private fields and methods, then checks the shown
 * text, the line-number column, the caret, the status label, printing and the stored preferences.
 * JUnit builds a new test object for each test, so each test starts with a fresh editor in the
 * field editor. The helpers get and call reach private members by name, and load writes a file of
 * n screens into a temporary folder and reads it through readScreens. Modal dialogs are answered
 * by a Swing timer from answerDialogs, which reads chosen and records option-pane messages in
 * said; the test that starts it stops it in finally.
 */
package mh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TheForthScreenEditorTest
{
	/**
	 * 65 * 17 = 1105 characters, while a stored screen is 16 * 64 = 1024 bytes with no divider and
	 * no line ends.
	 */
	private static final int SCREEN = 65 * 17; // a shown screen: divider and 16 lines, each with its line end

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TheForthScreenEditor editor = new TheForthScreenEditor();

	private File chosen; // what a file chooser that opens is answered with
	private List<Object> said = new ArrayList<Object>(); // the messages of the option panes that opened

	/**
	 * getDeclaredField finds only fields declared in the object's own class, not inherited ones.
	 */
	private Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Reaches a private method that takes a path string, such as readScreens, readText or
	 * writeScreens; its exceptions come back wrapped by invoke.
	 */
	private void call(String name, File file) throws Exception
	{
		Method m = TheForthScreenEditor.class.getDeclaredMethod(name, String.class);
		m.setAccessible(true);
		m.invoke(editor, file.getAbsolutePath());
	}

	private String divider(int screen)
	{
		// For screen 0 the text is 3 + 27 + 2 + 1 + 1 + 26 + 4 = 64 characters plus the newline,
		// as long as a text line.
		return "<1 " + "=".repeat(27) + " #" + screen + " " + "=".repeat(26) + " 64>\n";
	}

	private JTextArea screens() throws Exception
	{
		return (JTextArea) get(editor, "taScreens");
	}

	private String lineNumbers() throws Exception
	{
		return ((JTextArea) get(editor, "taLineNumbers")).getText();
	}

	/** The line-number column of one whole screen. */
	private String numbersOf(int screen)
	{
		// A header "#n" right-aligned in four columns, then 0 to 15 aligned the same way; for
		// screen 1 that is "  #1\n   0\n" up to "  15\n".
		StringBuilder sb = new StringBuilder(String.format("%4s\n", "#" + screen));
		for (int l = 0; l < 16; l++)
			sb.append(String.format("%4d\n", l));
		return sb.toString();
	}

	private JFrame frame() throws Exception
	{
		return (JFrame) get(editor, "frmForthScreenEditor");
	}

	private void click(String button) throws Exception
	{
		((JButton) get(editor, button)).doClick();
	}

	/** Answers each dialog that opens: a file chooser with the chosen file, an option pane by closing it. */
	private Timer answerDialogs()
	{
		// The timer fires on the event thread every 50 ms, so it still runs while a modal dialog
		// holds a button click in its own event loop.
		Timer t = new Timer(50, e ->
		{
			for (Window w : Window.getWindows())
			{
				// getWindows also returns windows already hidden, so those are skipped.
				if (!w.isShowing() || !(w instanceof JDialog)) continue;
				// JFileChooser and JOptionPane put themselves first in the content pane of the
				// dialogs they create.
				Component c = ((JDialog) w).getContentPane().getComponent(0);
				if (c instanceof JFileChooser)
				{
					((JFileChooser) c).setSelectedFile(chosen);
					((JFileChooser) c).approveSelection();
				} else if (c instanceof JOptionPane)
				{
					// Setting the value closes the pane as if its window were closed without an
					// answer.
					said.add(((JOptionPane) c).getMessage());
					((JOptionPane) c).setValue(JOptionPane.CLOSED_OPTION);
				}
			}
		});
		t.start();
		return t;
	}

	/** A screen file of n screens whose lines read "S:L", padded to 64 characters. */
	private File screenFile(File f, int n) throws Exception
	{
		// Each line is padded to 64 characters with no line end, so n screens make n * 1024 bytes.
		StringBuilder sb = new StringBuilder();
		for (int s = 0; s < n; s++)
			for (int l = 0; l < 16; l++)
				sb.append(String.format("%-64s", s + ":" + l));
		Files.writeString(f.toPath(), sb);
		return f;
	}

	private File load(int n) throws Exception
	{
		File f = screenFile(folder.newFile(), n);
		call("readScreens", f);
		return f;
	}

	@Test
	public void startOpensBlocksFbFromTheWorkingDirectory() throws Exception
	{
		// The editor opens blocks.fb from the process working directory when it is built, so the
		// file is written there first and deleted afterwards.
		File blocks = screenFile(new File("blocks.fb"), 1);
		try
		{
			editor = new TheForthScreenEditor();
			assertTrue(frame().getTitle().endsWith(blocks.getAbsolutePath()));
			assertTrue(screens().getText().startsWith(divider(0)));
		} finally
		{
			blocks.delete();
		}
	}

	@Test
	public void loadShowsScreensUnderDividersWithLineNumbers() throws Exception
	{
		File f = load(2);
		String text = screens().getText();
		// Two screens are 2 * 1105 = 2210 characters.
		assertEquals(2 * SCREEN, text.length());
		// Screen 1 starts at offset SCREEN with its own divider, then the line "1:0" padded to 64.
		assertEquals(divider(1) + String.format("%-64s\n", "1:0"),
				text.substring(SCREEN, SCREEN + 2 * 65));
		assertEquals(numbersOf(0) + numbersOf(1), lineNumbers());
		assertTrue(frame().getTitle().endsWith(" - " + f.getAbsolutePath()));
		// 17 * 64 = 1088 bytes: the partial last screen is still shown as a whole screen, and the
		// line numbers are replaced, not appended to.
		Files.writeString(f.toPath(), String.format("%-64s", "x").repeat(17)); // a screen and a line
		call("readScreens", f);
		assertEquals(2 * SCREEN, screens().getText().length());
		assertEquals(numbersOf(0) + numbersOf(1), lineNumbers());
	}

	@Test
	public void importMakesSixteenLinesAScreenPaddedTo64() throws Exception
	{
		File f = folder.newFile();
		StringBuilder sb = new StringBuilder();
		for (int l = 0; l < 17; l++)
			sb.append("line " + l + "\n");
		Files.writeString(f.toPath(), sb);
		call("readText", f);
		String text = screens().getText();
		assertEquals(2 * SCREEN, text.length());
		// The last line of screen 0 is the 65 characters just before SCREEN.
		assertEquals(String.format("%-64s\n", "line 15"), text.substring(SCREEN - 65, SCREEN));
		// Starting at SCREEN + 65 skips the divider of screen 1.
		assertEquals(String.format("%-64s\n", "line 16") + String.format("%64s\n", "").repeat(15), text.substring(SCREEN + 65));
		assertEquals(numbersOf(0) + numbersOf(1), lineNumbers());
	}

	@Test
	public void importDividerStartsItsScreenAfterBlankSkippedOnesAndLongLinesAreCut() throws Exception
	{
		File f = folder.newFile();
		String longLine = "x".repeat(64) + "cut off";
		// The divider for screen 2 makes screen 1 wholly blank, and the 71-character line is cut
		// to its first 64.
		Files.writeString(f.toPath(), "first\n" + divider(2) + longLine + "\n");
		call("readText", f);
		String text = screens().getText();
		String blank = String.format("%64s\n", "");
		assertEquals(divider(0) + String.format("%-64s\n", "first") + blank.repeat(15) + divider(1) + blank.repeat(16)
				+ divider(2) + "x".repeat(64) + "\n" + blank.repeat(15), text);
		assertEquals(numbersOf(0) + numbersOf(1) + numbersOf(2), lineNumbers());
	}

	@Test
	public void saveOfAnUnchangedLoadGivesBackTheSameBytes() throws Exception
	{
		File f = load(2);
		File saved = new File(folder.getRoot(), "saved.fb");
		call("writeScreens", saved);
		// 2 * 16 * 64 = 2048: dividers and line ends are not saved.
		assertEquals(2048, saved.length());
		assertEquals(Files.readString(f.toPath()), Files.readString(saved.toPath()));
	}

	@Test
	public void saveReplacesNoFileUnconfirmedAndSaysWhenItCannotWrite() throws Exception
	{
		File f = load(1);
		// Overwriting the file shows whether any later save replaced it.
		Files.writeString(f.toPath(), "old");
		Timer answers = answerDialogs();
		try
		{
			chosen = f;
			click("btnSave"); // the Replace File question is closed unanswered
			assertEquals("old", Files.readString(f.toPath()));
			// Declining the replacement leaves no backup file either.
			assertTrue(!new File(f + ".bak").exists());
			// The parent of this path is a regular file, so the write cannot succeed.
			chosen = new File(f, "new.fb"); // a folder that is a file
			said.clear();
			click("btnSave");
			assertEquals(List.of(Messages.getString("TheForthScreenEditor.1")), said);
			// The wait cursor is taken back even when saving fails.
			assertEquals(Cursor.DEFAULT_CURSOR, frame().getCursor().getType());
		} finally
		{
			answers.stop();
		}
	}

	@Test
	public void appendAddsABlankScreenWithTheNextNumber() throws Exception
	{
		load(2);
		click("btnAppendScreen");
		String text = screens().getText();
		assertEquals(3 * SCREEN, text.length());
		assertEquals(divider(2) + String.format("%64s\n", "").repeat(16), text.substring(2 * SCREEN));
		assertEquals(numbersOf(0) + numbersOf(1) + numbersOf(2), lineNumbers());
	}

	@Test
	public void nextAndPrevMoveOneScreenWithinTheText() throws Exception
	{
		load(2);
		JTextArea ta = screens();
		click("btnPrev");
		// Prev on the first screen and Next on the last leave the caret where it is.
		assertEquals(0, ta.getCaretPosition());
		click("btnNext");
		assertEquals(SCREEN, ta.getCaretPosition());
		click("btnNext");
		assertEquals(2 * SCREEN, ta.getCaretPosition());
		click("btnNext");
		assertEquals(2 * SCREEN, ta.getCaretPosition());
		// Offset 70 in screen 1 is column 5 of its divider; Prev keeps that offset within the
		// screen, giving 70 in screen 0.
		ta.setCaretPosition(SCREEN + 70);
		click("btnPrev");
		assertEquals(70, ta.getCaretPosition());
	}

	@Test
	public void findSelectsTheNextMatchAndStartsAgainAtTheTop() throws Exception
	{
		load(2);
		JTextArea ta = screens();
		JTextField txtFind = (JTextField) get(editor, "txtFind");
		txtFind.setText(":15");
		click("btnFind");
		assertEquals(65 * 16 + 1, ta.getSelectionStart());
		assertEquals(":15", ta.getSelectedText());
		// Enter in the find field acts as Find and moves to the match in screen 1.
		KeyEvent enter = new KeyEvent(txtFind, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
		for (KeyListener l : txtFind.getKeyListeners())
			l.keyPressed(enter);
		assertEquals(SCREEN + 65 * 16 + 1, ta.getSelectionStart());
		// After the last match the search starts again from the top.
		click("btnFind");
		assertEquals(65 * 16 + 1, ta.getSelectionStart());
	}

	@Test
	public void statusBarShowsScreenLineAndColumnOrOnlyTheScreenOnADivider() throws Exception
	{
		load(2);
		JLabel status = (JLabel) get(editor, "lblStatus");
		screens().setCaretPosition(SCREEN + 3 * 65 + 5);
		assertEquals("Screen: 1    Line: 2    Column: 5", status.getText());
		// Offset 7 after SCREEN lies in the divider of screen 1.
		screens().setCaretPosition(SCREEN + 7);
		assertEquals("Screen: 1", status.getText());
	}

	@Test
	public void ctrlZUndoesTheLastEditsOneByOneButNotTheLoad() throws Exception
	{
		load(1);
		JTextArea ta = screens();
		String loaded = ta.getText();
		ta.insert("A", 65);
		ta.insert("B", 65);
		// Character 26 is the control character that Ctrl+Z types.
		KeyEvent ctrlZ = new KeyEvent(ta, KeyEvent.KEY_TYPED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_UNDEFINED, (char) 26);
		// The first undo takes back B, the second A, and the third changes nothing because the
		// load is not undoable.
		for (String expected : new String[] { "A", "", "" })
		{
			for (KeyListener l : ta.getKeyListeners())
				l.keyTyped(ctrlZ);
			assertEquals(loaded.substring(0, 65) + expected + loaded.substring(65), ta.getText());
		}
	}

	@Test
	public void printDrawsTwoScreenColumnsAPageWithAPageCount() throws Exception
	{
		load(12); // two full Letter pages, 6 screens a page
		PageFormat pf = new PageFormat();
		Paper p = pf.getPaper();
		// A 72-point left margin, a 54-point top margin, and 108 points less than the paper in
		// each size.
		p.setImageableArea(72, 54, p.getWidth() - 108, p.getHeight() - 108);
		pf.setPaper(p);
		WaitPercentDlg dialog = new WaitPercentDlg(frame());
		ScreenPrinter printer = new ScreenPrinter(screens(), dialog);
		BufferedImage page = new BufferedImage((int) p.getWidth(), (int) p.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Pages 0 and 1 exist and page 2 does not, and the progress bar's maximum equals the page
		// count.
		for (int i = 0; i < 2; i++)
			assertEquals(Printable.PAGE_EXISTS, printer.print(page.createGraphics(), pf, i));
		assertEquals(Printable.NO_SUCH_PAGE, printer.print(page.createGraphics(), pf, 2));
		assertEquals(2, ((JProgressBar) get(dialog, "progressBar")).getMaximum());
		// A new RGB image is black, read back as 0xff000000, so any other pixel was drawn by the
		// printer.
		int inked = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++)
				if (page.getRGB(x, y) != 0xff000000) inked++;
		assertTrue(inked > 1000);
	}

	@Test
	public void closeStoresWindowAndFileThatTheNextStartRestores() throws Exception
	{
		Preferences.userRoot().node("FORTH_Editor").removeNode(); // no values of an earlier run
		JFrame frame = frame();
		frame.setBounds(31, 42, 700, 500);
		// The last file is set directly, without a load.
		Field prev = TheForthScreenEditor.class.getDeclaredField("thePrevFile");
		prev.setAccessible(true);
		File last = folder.newFile("last.fb");
		prev.set(editor, last);
		// Calling the listeners stands in for closing the window, which never has to be shown.
		for (WindowListener l : frame.getWindowListeners())
			l.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		assertEquals(last.getAbsolutePath(), Preferences.userRoot().node("FORTH_Editor").get("lastPath", null));
		// A new editor reads the bounds and the last file back from the preferences that the close
		// stored.
		editor = new TheForthScreenEditor();
		assertEquals(new Rectangle(31, 42, 700, 500), frame().getBounds());
		assertEquals(last, get(editor, "thePrevFile"));
	}
}
