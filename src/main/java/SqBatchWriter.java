/*
 * Writes text lines to a user-chosen file on behalf of a data frame. enableOutput asks for a file
 * through the frame's SqFile dialog, with an extra "Append?" checkbox, and opens the stream.
 * writeToLog then writes each line, with an optional prefix, until output is disabled. Suspending
 * drops lines but keeps the stream open. A write error closes the stream and turns output off.
 */
import java.awt.GridLayout;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SqBatchWriter extends SqBatch {
  private boolean outputEnabled = false;
  private boolean outputSuspended = false;
  private FileOutputStream outputStream;
  private String outFileName;
  // * If not null, this string is output before the rest of each line.
  private String initialChar = null;

  public SqBatchWriter (dataFrame parent) {
    currentDataFrame = parent;
  }

  public void enableOutput (String dialogHeader, 
                            String startingFileName,
                            // * If not null, this string is output before the rest of each line.
                            String initChar) {
    initialChar = initChar;
    // Any stream from an earlier call is flushed and closed first, so a failed open below leaves
    // output disabled with no stream.
    outputEnabled = false;
    disableOutput();
    // * Set up "append" checkbox
    JPanel openJp = new JPanel();
    openJp.setLayout (new GridLayout (2, 1));
    JCheckBox appendBox = new JCheckBox ("Append?");
    appendBox.setToolTipText ("Check to append to an existing file, otherwise overwrite");
    openJp.add (appendBox);
    SqFile sqfile = currentDataFrame.getSqFile();
    if (!sqfile.openAppendFile (dialogHeader, openJp, appendBox, startingFileName, ".txt")) {
      showRedLog (sqfile.errorMessage());
      return;
    }
    outFileName = sqfile.getFileName();
    try {
      // A checked box opens in append mode; unchecked overwrites the file.
      outputStream = new FileOutputStream (outFileName, appendBox.isSelected());
    } catch (IOException e) {
      showRedLogSlowly ("Could not open " + outFileName);
      return;
    } catch (SecurityException s) {
      showRedLogSlowly ("Could not open " + outFileName);
      return;
    }
    // This is reached only after the stream opened, and writeToLog tests this flag before touching
    // the stream.
    outputEnabled = true;
  }  // end enableOutput

  public void disableOutput () {
    outputEnabled = false;
    if (outputStream != null) {
      try {
        outputStream.flush();
        outputStream.close();
        // The reference is cleared only after a successful close; if close throws, the stream
        // field keeps its old value.
        outputStream = null;
      } catch (IOException e) {
        showRedLogSlowly ("Error closing " + outFileName);
      }
    }
  }  // end disableOutput

  public void suspendWriting() {
    outputSuspended = true;
  }  // end suspendWriting

  public void resumeWriting() {
    outputSuspended = false;
  }  // end resumeWriting

  public void writeToLog (String s) {
    if (!outputEnabled) return;
    // Lines passed while suspended are discarded, not buffered.
    if (outputSuspended) return;
    if (initialChar != null) {
      s = initialChar + s;
    }
    try {
      // Each line ends in CRLF; getBytes uses the platform default charset.
      outputStream.write ((s + "\r\n").getBytes());
    } catch (IOException e) {
      outputEnabled = false;
      showRedLogSlowly ("Error writing data to log");
      disableOutput();
    }
  }  // end writeToLog

  public void cleanup() {
    // The cleandone guard makes repeated cleanup calls do nothing.
    if (cleandone) return;
    cleandone = true;
    disableOutput();
    currentDataFrame = null;
  }  // end cleanup

}  // end class SqBatchWriter
