/*
 * Opens and reuses Swing frames that show either a help page loaded from a URL or plain text.
 * Frames are cached in static maps: help frames by URL and text frames by title. Every instance
 * shares these maps, so showing the same key again reuses the existing frame. New frames start at
 * a static offset, read once from FramePositionRepository, that steps on after each new
 * non-contextual help frame and each new text frame. Each shown frame is registered with the
 * owning dataFrame, and clicks on a frame's glass pane report the last shown title as selected.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class InformationDisplayer implements MouseListener {
	// class to display information in separate frames
	private static HashMap<URL, SqGlassFrame> helpFrameMap = new HashMap<URL, SqGlassFrame>();
	private static HashMap<String, FrameWithTextArea> textFrameMap = new HashMap<String, FrameWithTextArea>();
	// all of these parameters will be read in from
	// FramePositionRepository
	private static int xoffset;
	private static int yoffset;
	private static int htmlWidth;
	private static int htmlHeight;
	private static int smallHtmlWidth;
	private static int smallHtmlHeight;
	private static int htmlWidthInset;
	private static int htmlHeightInset;
	/**
	 * Owner that is told about opened, selected and closed frames. It is set to null once any
	 * frame shown by this instance is closed, and after that this instance sends no more notices.
	 */
	private dataFrame currentDataFrame = null;
	/**
	 * Title of the frame most recently shown by this instance. Mouse events on any of its frames
	 * report this title, not the title of the frame that was clicked.
	 */
	private String currentTitle = null;

	/**
	 * Static, so the repository values are copied only once per class load, by whichever
	 * constructor or method runs first. Later changes in the repository are not picked up.
	 */
	private static boolean heightParametersSet = false;
	// this class displays information in two ways:
	// from an HTML file, or as plain text in this frame
	private FrameWithTextArea thisFrame;

	public InformationDisplayer(dataFrame cdf) {
		currentDataFrame = cdf;
		if (!heightParametersSet) {
			setHeights();
		}
	}

	private void setHeights() {
		xoffset = FramePositionRepository.helpFrameStartXOffset;
		yoffset = FramePositionRepository.helpFrameStartYOffset;
		htmlWidth = FramePositionRepository.helpFrameHtmlWidth;
		htmlHeight = FramePositionRepository.helpFrameHtmlHeight;
		smallHtmlWidth = FramePositionRepository.helpFrameSmallHtmlWidth;
		smallHtmlHeight = FramePositionRepository.helpFrameSmallHtmlHeight;
		htmlWidthInset = FramePositionRepository.helpFrameHtmlWidthInset;
		htmlHeightInset = FramePositionRepository.helpFrameHtmlHeightInset;
		heightParametersSet = true;
	}

	public void showHelpFrame(String title, URL fileResource, boolean isSmallSize) {
		if (!heightParametersSet) {
			setHeights();
		}
		// standard case
		showHelpFrame(title, fileResource, false, 0, 0,isSmallSize);
	}

	public void showHelpFrame(String title, URL fileResource, boolean isContextual, int xpos, int ypos, boolean isSmallSize) {
		if (!heightParametersSet) {
			setHeights();
		}
		// Help frames are keyed by URL alone. A second call with the same URL but another title or
		// size shows the cached frame unchanged.
		SqGlassFrame frame = helpFrameMap.get(fileResource);
		currentTitle = title;
		if (frame == null) {
			if (isContextual) {
				frame = getHtmlFrame(title, fileResource, smallHtmlWidth, smallHtmlHeight);
			} else {
				if(isSmallSize) {
					frame = getHtmlFrame(title, fileResource, smallHtmlWidth, smallHtmlHeight);
				} else {
					frame = getHtmlFrame(title, fileResource, htmlWidth, htmlHeight);
				}
				// The shared offset steps on only for new non-contextual frames. Contextual frames
				// and reused frames leave it as it is.
				incrementPosition();
			}
			helpFrameMap.put(fileResource, frame);
		}
		// Also runs for cached frames, so a contextual call moves an existing frame to the
		// requested point.
		if (isContextual) {
			frame.setLocation(xpos, ypos);
		}
		showItNow(frame);
	}

	public void replaceText(String[] stringsToPrint) {
		if (thisFrame == null)
			return;
		// Null entries are skipped and each kept entry ends with CRLF, so {"a", null, "b"} gives
		// "a\r\nb\r\n". An empty array gives empty text.
		String textInfo = "";
		for (int i = 0; i < stringsToPrint.length; i++) {
			if (stringsToPrint[i] != null) {
				textInfo = textInfo.concat(stringsToPrint[i] + "\r\n");
			}
		}
		thisFrame.setText(textInfo);
		showItNow(thisFrame);
	}

	public void showTextFrame(String title, String[] stringsToPrint) {
		if (!heightParametersSet) {
			setHeights();
		}
		// common case
		showTextFrame(title, stringsToPrint, false, 0, 0);
	}

	public void showTextFrame(String title, String[] stringsToPrint, boolean isContextual, int xpos, int ypos) {
		if (!heightParametersSet) {
			setHeights();
		}
		// Joins the lines the same way as replaceText, then hands the result to the string
		// overload.
		String textInfo = "";
		for (int i = 0; i < stringsToPrint.length; i++) {
			if (stringsToPrint[i] != null) {
				textInfo = textInfo.concat(stringsToPrint[i] + "\r\n");
			}
		}
		showTextFrame(title, textInfo, isContextual, xpos, ypos);
	}

	public void showTextFrame(String title, String textInfo) {
		if (!heightParametersSet) {
			setHeights();
		}
		if (title == null || textInfo == null)
			return;
		// common case
		showTextFrame(title, textInfo, false, 0, 0);
	}

	/**
	 * A null title or text shows nothing. Text frames are kept by title, so a repeat call puts the
	 * new text in the frame already made.
	 */
	public void showTextFrame(String title, String textInfo, boolean isContextual, int xpos, int ypos) {
		if (!heightParametersSet) {
			setHeights();
		}
		if (title == null || textInfo == null)
			return;

		currentTitle = title;
		thisFrame = textFrameMap.get(title);
		if (thisFrame == null) {
			thisFrame = getTextFrame(title, textInfo);
			// The offset steps on after the frame is built. The next new frame, not this one, gets
			// the shifted position.
			incrementPosition();
			textFrameMap.put(title, thisFrame);
		} else {
			thisFrame.setText(textInfo);
		}
		if (isContextual) {
			thisFrame.setLocation(xpos, ypos);
		}
		showItNow(thisFrame);
	}

	/**
	 * Each axis wraps back to its start value on its own once it passes its maximum. With a start
	 * of 20, a step of 30 and a maximum of 100, the offset runs 20, 50, 80, then 110 wraps back to
	 * 20.
	 */
	private void incrementPosition() {
		xoffset += FramePositionRepository.helpFrameIncrementX;
		yoffset += FramePositionRepository.helpFrameIncrementY;
		if (yoffset > FramePositionRepository.helpFrameMaximumY) {
			yoffset = FramePositionRepository.helpFrameStartYOffset;
		}
		if (xoffset > FramePositionRepository.helpFrameMaximumX) {
			xoffset = FramePositionRepository.helpFrameStartXOffset;
		}
	}

	private void showItNow(SqGlassFrame frame) {
		if (!heightParametersSet) {
			setHeights();
		}
		final SqGlassFrame displayFrame = frame;
		frame.setVisible(true);
		if (currentDataFrame != null) {
			// Registration uses the frame's own title, while the selection notice uses
			// currentTitle. For a help frame reused by URL, these two titles can differ.
			currentDataFrame.implementNewWindow(frame.getTitle(), frame);
			currentDataFrame.notifyFrameSelected(currentTitle);
		}
		frame.addWindowListener(new WindowAdapter() {
			// deals with closing the frame
			@Override
			public void windowClosing(WindowEvent e) {
				if (currentDataFrame != null && displayFrame != null) {
					currentDataFrame.deleteWindow(displayFrame.getTitle(), displayFrame);
				}
				// Clearing the owner here silences this instance for every frame it shows, not
				// only for the frame being closed.
				currentDataFrame = null;
			}
		});
	}

	private SqGlassFrame getHtmlFrame(String title, URL fileResource, int width, int height) {
		if (!heightParametersSet) {
			setHeights();
		}
		// return a frame with info obtained from an HTML file
		// create a frame with a title directly
		SqGlassFrame htmlFrame = new SqGlassFrame();
		setFrameLayout(htmlFrame, title, width, height);
		JPanel htmlPanel = new JPanel();
		// With null layouts on both the content pane and this panel, the explicit bounds decide
		// every size.
		htmlPanel.setLayout(null);
		htmlPanel.setBounds(0, 0, width, height);
		final JEditorPane newEditorPane = new JEditorPane();
		newEditorPane.setEditable(false);
		// Makes the pane use the font set on the next line for HTML text that names no font of its
		// own.
		newEditorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		newEditorPane.setFont(SqFont.biggerFont);
		newEditorPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// An activated link loads into the same pane. Any failure is swallowed and the
				// current page stays.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						newEditorPane.setPage(e.getURL());
					} catch (Throwable t) {
					}
				}
			}
		});
		try {
			// A page that cannot be read leaves the pane empty instead of stopping frame creation.
			newEditorPane.setPage(fileResource);
		} catch (IOException e) {
		}
		JScrollPane editorScrollPane = new JScrollPane(newEditorPane);
		editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// The scroll pane is shrunk by the width and height insets, so it is smaller than the
		// frame.
		editorScrollPane.setBounds(0, 0, width - htmlWidthInset, height - htmlHeightInset);
		htmlPanel.add(editorScrollPane);
		// add the editor pane to the scroll panel, add this to the frame
		htmlFrame.getContentPane().add(htmlPanel);
		// Mouse events on the glass pane reach mouseClicked and mousePressed, which report the
		// frame as selected.
		htmlFrame.getGlassPane().addMouseListener(this);
		// all done
		return htmlFrame;
	}

	private void setFrameLayout(SqGlassFrame frame, String title, int width, int height) {
		if (!heightParametersSet) {
			setHeights();
		}
		frame.setTitle(title);
		// The frame takes the current shared offset before incrementPosition moves it on.
		frame.setBounds(xoffset, yoffset, width, height);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Container content = frame.getContentPane();
		content.setBackground(Color.white);
		content.setLayout(null);
	}

	private FrameWithTextArea getTextFrame(String title, String infoText) {
		if (!heightParametersSet) {
			setHeights();
		}
		FrameWithTextArea fr = new FrameWithTextArea(0, 0, xoffset, yoffset, title, infoText);
		fr.getGlassPane().addMouseListener(this);
		return fr;
	}

	/**
	 * One click fires both a press and a click, so the owner gets two selection notices.
	 */
	@Override
	public void mouseClicked(MouseEvent me) {
		if (currentDataFrame != null) {
			currentDataFrame.notifyFrameSelected(currentTitle);
		}
	}

	@Override
	public void mouseExited(MouseEvent me) {
		// do nothing
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		// do nothing
	}

	@Override
	public void mousePressed(MouseEvent me) {
		if (currentDataFrame != null) {
			currentDataFrame.notifyFrameSelected(currentTitle);
		}
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		// do nothing
	}
}
