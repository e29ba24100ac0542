import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * The message log's right-click menu: Info, as every SqPopup, plus an item that shows the recent
 * messages the log keeps.
 */
class LogPopup extends SqPopup {

	private static final long serialVersionUID = 213L;

	private String[] recentStrings = new String[0];

	private InformationDisplayer displayer;

	public LogPopup(SqLog log, String title, String infoFileName) {
		super(log, title, infoFileName);
		JMenuItem recent = new JMenuItem("Show Recent Messages");
		add(recent);
		recent.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showRecentMessages();
			}
		});
	}

	/**
	 * Keeps a copy, oldest message first, as the log hands them over.
	 */
	public void setStrings(String[] s) {
		if (s != null)
			recentStrings = s.clone();
	}

	private void showRecentMessages() {
		if (displayer == null) {
			displayer = new InformationDisplayer(null);
			displayer.showTextFrame("Recent Messages", recentStrings, true, mouseXPosition,
					mouseYPosition);
		} else {
			displayer.replaceText(recentStrings);
		}
	}
}
