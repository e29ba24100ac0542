/*
 * A JTextArea with a fixed-size, word-wrapping constructor and three text mutators. Each mutator
 * runs at once when called on the event dispatch thread. Called from any other thread, it queues
 * the same change with invokeLater, so worker threads can update the area.
 */
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class SqTextArea extends JTextArea {

	private static final long serialVersionUID = 300L;

	public SqTextArea(String text) {
		super(text);
	}

	public SqTextArea() {
		super();
	}

	public SqTextArea(String areaText, int width, int height, Font font) {   

		super(areaText);
		// Minimum and preferred sizes are both set to the requested size, so the layout starts
		// from it.
		Dimension textSize = new Dimension(width, height);
		setMinimumSize(textSize);
		setPreferredSize(textSize);
		setFont(font);

		setLineWrap(true);
		setWrapStyleWord(true);
	}   

	public void safelyAppend(String text) {
		// Copied into a final local so the anonymous Runnable can capture it.
		final String txt = text;   
		if (EventQueue.isDispatchThread()) {   
			append(txt);
		} else {   
			// Off the dispatch thread the change lands after this method returns, in order with
			// other queued events.
			SwingUtilities.invokeLater(new Runnable() {   
				public void run() {   
					append(txt);   
				} });
		}
	}
	
	public void safelySetText(String text) { 
		final String txt = text;   
		if (EventQueue.isDispatchThread()) {   
			setText(txt);
		} else {   
			SwingUtilities.invokeLater(new Runnable() {   
				public void run() {   
					setText(txt);   
				} });
		}
	}
	
	public void safelyReplaceSelection(String text) { 
		final String txt = text;   
		if (EventQueue.isDispatchThread()) {   
			replaceSelection(txt);
		} else {   
			SwingUtilities.invokeLater(new Runnable() {   
				public void run() {   
					replaceSelection(txt);   
				} });
		}
	}	
}
