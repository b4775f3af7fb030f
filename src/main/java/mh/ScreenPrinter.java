package mh;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class ScreenPrinter implements Printable {

	JTextArea theScreens;
	private static final int LINES_SCREEN = 16;
	private static final int COLUMNS = 2;
	private static final int COLUMN_SPACING = 3; // space between columns
	private WaitPercentDlg m_WaitDialog;
	public ScreenPrinter(JTextArea taScreens, WaitPercentDlg theDialog) {
		theScreens = taScreens;
		m_WaitDialog = theDialog;
	}
	/**
	 * This method prints the blocks as on the terminal. The blocks are printed
	 * in two columns, with as many rows of blocks as fit the page height.
	 */
	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
		Graphics2D g2d = (Graphics2D) g;

		// determine font size and width
		int fontHeight = 6; // TODO base this on line width?
		Font fSmall = new Font("SansSerif", Font.PLAIN, 4);
		FontMetrics fmSmall = g2d.getFontMetrics(fSmall);

		// TODO How is the Monospaced font always available on all platforms?
		Font f = new Font("Monospaced", Font.BOLD, fontHeight);
		FontMetrics fm = g2d.getFontMetrics(f);
		int screenWidth = 64 * fm.charWidth(' ');
		// scale the font so that two screens fit the imageable width
		f = f.deriveFont(fontHeight
				* (float) ((pageFormat.getImageableWidth() - 3.) / (COLUMNS * screenWidth)));
		fm = g2d.getFontMetrics(f);
		int h = (int) (1.2f * fm.getHeight());

		int nTotalLines = theScreens.getLineCount();
		// Each screen occupies LINES_SCREEN + 1 text lines, 16 lines plus one separator. For
		// example, 35 counted lines give (35 - 1 + 16) / 17 = 2 screens.
		int nTotalScreens = (nTotalLines - 1 + LINES_SCREEN) / (LINES_SCREEN + 1); // getLineCount also counts the empty line after the last line end
		// 40 points are kept free for the header, matching the translate(0, 40) before the screens
		// are drawn.
		double pageHeight = pageFormat.getImageableHeight() - 40.0;
		int nLinesPerPage = (int) Math.floor(pageHeight / h);
		int nScreensPerPage = COLUMNS * (nLinesPerPage / (LINES_SCREEN + 1));
		// Rounds up, so 5 screens at 4 per page need 2 pages.
		int totalNumPages = (nTotalScreens + nScreensPerPage - 1) / nScreensPerPage;
		// print is called once per page, so the range is recomputed on every call.
		m_WaitDialog.setRange(0, totalNumPages);
		
		// Returning NO_SUCH_PAGE tells the printing system the job has ended.
		if (pageIndex >= totalNumPages) {
			return NO_SUCH_PAGE;
		}
		m_WaitDialog.setValue(pageIndex);

		MessageFormat mfFooter = new MessageFormat("page {0} of {1}");
		// From here on, coordinates are relative to the imageable area.
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

		// print the footer and the header
		Object[] args = { new Integer(pageIndex + 1), new Integer(totalNumPages) };
		String num = mfFooter.format(args);
		String head = "Forth Screen Editor \u00a9 2016 Alex Example";
		g2d.setFont(g2d.getFont().deriveFont(Font.ITALIC, 8));
		g2d.drawString(num,
				(float) (pageFormat.getImageableWidth() - g2d
						.getFontMetrics().stringWidth(num)) / 2,
				(float) (pageFormat.getImageableHeight()) - 10f);
		g2d.drawString(head,
				(float) (pageFormat.getImageableWidth() - g2d
						.getFontMetrics().stringWidth(head)) / 2, 10f);

		try {
			int start = pageIndex * nScreensPerPage;
			g2d.setFont(f);
			g2d.translate(0, 40);
			double columnWidth = 
				(pageFormat.getImageableWidth() / COLUMNS + COLUMN_SPACING);
			
			// There is no increment here because the column loop advances nScreen once per screen
			// drawn.
			for (int nScreen = start; nScreen < start + nScreensPerPage;) {
				for (int nColumn = 0; nColumn < COLUMNS; ++nColumn) {					
					int i = 0;
					for (int nLine = nScreen * (LINES_SCREEN + 1); nLine < (nScreen + 1) * (LINES_SCREEN + 1); ++nLine) {
						// Slots past the last text line are still stepped over, so the
						// translations stay balanced.
						if (nLine < nTotalLines) {
							int iStart = theScreens
									.getLineStartOffset(nLine);
							int iEnd = theScreens.getLineEndOffset(nLine);
							g2d.drawString(theScreens.getText(iStart, iEnd - iStart), 0, 0);
							// at the right column, print line numbers in the gap
							if (nColumn > 0) {
								// The first line of each screen gets no number, and the next 16
								// lines are numbered 0 to 15.
								if (i > 0) {
									String s = Integer.toString(i - 1);
									g2d.setFont(fSmall);
									Rectangle2D rc = fmSmall.getStringBounds(s, g2d);
									// A negative x places the number in the gap to the left of the
									// right column.
									g2d.drawString(s,
											-(int) (12 + rc.getWidth()),
											0);
									g2d.setFont(f);
								}
								++i;
							}
						}
						g2d.translate(0, h);
					}
					++nScreen; // advance to the next screen
					// move cursor to the upper left again
					g2d.translate(0, -(LINES_SCREEN + 1) * h);
					// move cursor to next column
					g2d.translate(columnWidth, 0);
				}
				// move cursor back to the left margin
				g2d.translate(-columnWidth * COLUMNS, 0);	
				// Moves down one full row of screens.
				g2d.translate(0, (LINES_SCREEN + 1) * h);
			}
			return Printable.PAGE_EXISTS;

		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		// A BadLocationException still reports the page as existing.
		return Printable.PAGE_EXISTS;
	}

}
