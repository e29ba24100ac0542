import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

//------------------------------------------------------------------------------------------------------------------------
/** movieFrameManager is the data class containing list of 2D images in a movie, methods to add and display them as
 * animation on the main image screen, and to clean up. */

class MovieFrameManager {

    private ArrayList<File>	imageFileList;
    /**
     * At most five decoded frames are held in memory at once. All other frames stay on disk as
     * JPEG temp files.
     */
    private static final int  IMAGEBUFFERLENGTH = 5;
    private BufferedImage[]   imageBuffer = new BufferedImage[IMAGEBUFFERLENGTH];
    private int             nextFrameIndex;
    private long            framesDisplayed = 0;
    /**
     * classInUse is a re-entry flag, not a lock. Methods that see it set return false or do
     * nothing, and every exit path must clear it again.
     */
    private boolean         classInUse = false;
	private dataFrame       currentDataFrame;

//----------------------------------------------------------------------------------------------------------------------
/**	Constructor links to the current data frame and initializes the frame list. */

    public MovieFrameManager(dataFrame frame)
    {
    	// link to, but do not clone, current 2D view
    	currentDataFrame = frame;
        // clean up old files and initialize the array
        initializeMovie();
    }

//----------------------------------------------------------------------------------------------------------------------
/** initializeMovies clears out previous frames (if any) and re-initializes the dynamic ImageFileList */

private void initializeMovie()
{
	if(classInUse)return;
	classInUse = true;

	// Deletes the previous movie's temp files before the list is replaced.
	cleanPreviousFileList();
	// initialize the file List
	imageFileList = new ArrayList<File>();
	classInUse = false;
}
	
//----------------------------------------------------------------------------------------------------------------------
/** cleanPreviousFileList simply cleans the imageFileList of files and sets it null. */

private void cleanPreviousFileList()
{
	if(imageFileList == null)return;
	
    // if images are already cached, remove their files
    for(int i = 0; i < imageFileList.size(); i++){
    	// The result of delete() is ignored. The deleteOnExit set in addFrame is the only
    	// fallback.
    	imageFileList.get(i).delete();
    }

    // remove the fileList
    imageFileList = null;
    // flush anything cached in the buffer
    flushImageBuffer();

}

//----------------------------------------------------------------------------------------------------------------------
/**	addFrame writes one movie frame (JPEG) to a temporary file, and saves the File pointer
    to an AL instead of keeping the frame as a BufferedImage in memory. */
	    
public boolean addFrame(SqImage sqimage)
{
	if(classInUse)return false;
	classInUse = true;

	if(imageFileList == null)initializeMovie();
	
 	try {
        // Each frame gets its own "dsmovie_*.jpg" file in the system temp directory.
        File tempFile = File.createTempFile("dsmovie_", ".jpg");
        // make sure it is deleted on exit
        tempFile.deleteOnExit();
        // write to it
        sqimage.saveGraphicImage(tempFile, "JPEG", true, "COMMENT");
        // add it to the list
        imageFileList.add(tempFile);
        tempFile = null;
		} // end of try block
	catch (IOException ioException){classInUse = false; return false;} 	// ignore silently if it can't write
		
	classInUse = false;
 	return true;
}
//----------------------------------------------------------------------------------------------------------------------
/**	topOffBuffer fills the empty buffer slots with the next frames.  Fails if no frames were ever sucessfully written. */
			    
public boolean topOffBuffer()
{
	if(classInUse)return false;
	classInUse = true;

	// Only empty slots are filled, and each filled slot advances nextFrameIndex. For example, with
	// 3 files and an empty buffer starting at index 0, the slots get frames 0,1,2,0,1.
	for(int i = 0; i < IMAGEBUFFERLENGTH; i++){
		if(imageBuffer[i] == null){
			// With no files the method returns false and the buffer stays as it was.
			if( imageFileList.size() <= 0) {
				classInUse = false;
				return false;
			} else {
				// wrap around if necessary
				if(nextFrameIndex >= imageFileList.size())
					nextFrameIndex %= imageFileList.size();
				try {
					imageBuffer[i] = ImageIO.read(imageFileList.get(nextFrameIndex));
				} catch (IOException e) {classInUse = false; return false;}
				catch (java.lang.SecurityException securityException){ classInUse = false; return false;}
				// if an exception was thrown the pointer didn't increment, so the same frame is retried next time
				nextFrameIndex ++;
			}
		}
	}
	classInUse = false;
	return true;
}


//----------------------------------------------------------------------------------------------------------------------
/**	getExecutedLoops returns the number of loops executed by the moving film */

public int getExecutedLoops()
{
	// Counts whole loops only. For example, 23 frames displayed from 10 files gives 2.
	if(imageFileList.size() > 0)return (int)(framesDisplayed / imageFileList.size());
	return 0;
}

//----------------------------------------------------------------------------------------------------------------------
/**	shiftBuffer shifts the first buffer entries down, and nulls the last one out. */

private void shiftBuffer()
{
	// Moves each slot one place toward slot 0. Afterwards slot 4 is null, waiting for
	// topOffBuffer.
	for(int i = 1; i < IMAGEBUFFERLENGTH; i++) {
		imageBuffer[i-1] = imageBuffer[i];
		imageBuffer[i] = null;
	}
	classInUse = false;
}

//----------------------------------------------------------------------------------------------------------------------
/**	hasData returns true if there is still data, false if not. */

public boolean hasData()
{
	if( imageFileList.size() <= 0) return false;
	return true;
}


//----------------------------------------------------------------------------------------------------------------------
/**	showNextFrame shows one movie frame (from a buffered top) if data are available. It returns
    true if data were available to display. */
		
public boolean showNextFrame(SqImage sqimage)
{
	if(!hasData())return false;	
	if(classInUse)return false;
	classInUse = true;

	// show the next frame
	if(imageBuffer[0] != null) {
		sqimage.displayImage(imageBuffer[0]);
		framesDisplayed ++;
	}

	// shift the buffer
	shiftBuffer();
	classInUse = false;
	return true;
}

//----------------------------------------------------------------------------------------------------------------------
/**	startAtBeginning puts the next index back at 0 and reinstitutes the first few images. */

public boolean startAtBeginning()
{
	if(classInUse)return false;
	classInUse = true;

	nextFrameIndex = 0;
	framesDisplayed = 0;
	flushImageBuffer();
	// The flag must be cleared first, or topOffBuffer would return at once. Its result is ignored,
	// so this returns true even with no frames.
	classInUse = false;
	topOffBuffer();

	return true;
}

//----------------------------------------------------------------------------------------------------------------------
/**	flushImageBuffer sets all the active buffered frames to null and causes them to be forgotten in one fell swoop. */

public void flushImageBuffer()
{
	for(int i = 0; i < IMAGEBUFFERLENGTH; i++) {
		imageBuffer[i] = null;
	}
}

//----------------------------------------------------------------------------------------------------------------------
/** saveMovie saves the movie to a file named fname, at rate fps, and says whether it did. */

public boolean saveMovie(double rate, String fname)
{
	if( !oKtoSave())return false;
	 
	try {
		// Width and height are both the false-color image size. The frame count is passed before
		// any frame is added.
		int imagesize = currentDataFrame.getFalseColorImageSize();
		MJPEGGenerator mpg = new MJPEGGenerator( new File(fname), imagesize, imagesize,
					rate,imageFileList.size());
		// Every frame is decoded again from its temp file. Any failure here makes this return false.
		for(int i = 0; i < imageFileList.size(); i++) mpg.addImage(ImageIO.read(imageFileList.get(i)));
			mpg.finishAVI();
			} // end 	try
	catch (Exception exception){return false;}
	return true;
}

//----------------------------------------------------------------------------------------------------------------------
/** oKtoSave returns true if the interface is to allow the movie to be saved to disk. */

public boolean oKtoSave()
		{
		if( imageFileList == null) return false;
		if( imageFileList.size() <= 0) return false;
		return true;
		}

//----------------------------------------------------------------------------------------------------------------------
/** getSizeString simply returns a short string of the count of bytes in the movie thus far. */

public String getSizeString()
		{
		int thousand = 1024;
		// This is an estimate: frame count times the size of the first file. It needs at least one
		// frame. For example, 40 × 51200 = 2048000 bytes, divided by 1024 twice (integer division)
		// gives " 1MB".
		long size = imageFileList.size() * imageFileList.get(0).length();
		String[] s = {"B","KB","MB","GB"};
		for( int i = 0; i < s.length; i++){
			if( size < thousand ) return " " + size + s[i];
			else if( size < thousand ) break;
			size = size/thousand;
			}
		return " " + size + "TB";
		}

//----------------------------------------------------------------------------------------------------------------------
/**	cleanup releases file resources */
 
private boolean cleandone = false;

public void cleanup()
		{
		// Runs once. After this the buffer and frame link are dropped, so the manager must not be
		// used again.
		if(cleandone)return;
		cleandone = true;			
		cleanPreviousFileList();
		imageBuffer = null;
		currentDataFrame = null;
		}


}
