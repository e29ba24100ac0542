import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * This class implements an 'about' box, which can be used as needed.
 * Note that it is derived from a Frame, not a Dialog, so that it isn't
 * modal and doesn't block access to the parent program.
 */
public class AboutBox extends SqClosableFrame implements ActionListener {

    private static final long serialVersionUID = 2L;
    /**
     * Must equal the number of labels filled in below; the layout loop adds exactly this many
     * array entries.
     */
    protected final static int labelCount = 7;

    /**
     * Constructor to build the window.  The window is not
     * made visible here; callers must make it visible.
     */
    public AboutBox() {
        // Empty title; the window shows only the labels.
        super("");
        final SymWindow aSymWindow = new SymWindow();
        this.addWindowListener(aSymWindow);
        final GridBagLayout gridbag = new GridBagLayout();
        final GridBagConstraints constraint = new GridBagConstraints();
        final Font titleFont = SqFont.titleFont;
        final Font bodyFont = SqFont.medFont;
        final JComponent thisPane = (JComponent) getContentPane();
        thisPane.setLayout(new BorderLayout(15, 15));
        final JLabel[] aboutLabel = new JLabel[labelCount];
        // getResource returns null when the image is missing, and ImageIcon then throws
        // NullPointerException; the catch puts a blank label in the first row instead.
        try {
            final ImageIcon icon = new ImageIcon((getClass().getResource
                    ("/resources/images/orange64.jpg")));
            aboutLabel[0] = new JLabel("", icon, SwingConstants.CENTER);
        } catch (NullPointerException e) {
            aboutLabel[0] = new JLabel(" ");
        }
        aboutLabel[1] = new JLabel
                (ProgramVersion.getProgramName());
        aboutLabel[1].setFont(titleFont);
        aboutLabel[2] = new JLabel("");
        aboutLabel[2].setFont(bodyFont);
        aboutLabel[3] =
                new JLabel("JDK " + System.getProperty("java.version"));
        aboutLabel[3].setFont(bodyFont);
        aboutLabel[4] = new JLabel();
        aboutLabel[4].setFont(bodyFont);
        aboutLabel[5] = new JLabel(ProgramVersion.getCopyrightString());
        aboutLabel[5].setFont(bodyFont);
        aboutLabel[6] = new JLabel("");
        aboutLabel[6].setFont(bodyFont);
        final Panel textPanel2 = new Panel(gridbag);
        constraint.fill = GridBagConstraints.NONE;
        constraint.weightx = 1.0;
        constraint.weighty = 0.1;
        constraint.gridx = 0;
        // Each label gets its own row in a single centred column, in array order.
        for (int i = 0; i < labelCount; i++) {
            constraint.gridy = i;
            aboutLabel[i].setHorizontalAlignment(SwingConstants.CENTER);
            gridbag.setConstraints(aboutLabel[i], constraint);
            textPanel2.add(aboutLabel[i]);
        }
        getContentPane().add(textPanel2, BorderLayout.CENTER);
        //Run the 'pack' method
        pack();
        // The stored location and size replace the size chosen by pack.
        setLocation(FramePositionRepository.aboutFrameX,
                FramePositionRepository.aboutFrameY);
        setSize(FramePositionRepository.aboutFrameSize);
        //Make sure it can't be resized
        setResizable(false);
    }

    /**
     * Closing hides the frame instead of disposing it, so the same instance can be shown again
     * through actionPerformed.
     */
    class SymWindow extends WindowAdapter {
        @Override
        public void windowClosing(final WindowEvent event) {
            AboutBox.this.setVisible(false); // hide the Frame
        }
    }

    /**
     * Any action event shows the box, so it can be attached directly to a menu item or button.
     */
    @Override
    public void actionPerformed(final ActionEvent newEvent) {
        setVisible(true);
    }
}
