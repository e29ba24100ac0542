/**
 * Flags shared by the batch steps: each step's getConfirmMessage sets one flag, and later steps
 * read earlier flags.
 */
class ProcessChoices {
	
	boolean doAddMovieFrame = false;
	boolean doProcessPlot = false;
	boolean doProcessFit = false ;
	boolean doProcessImage = false;
	boolean doProcessSavePlot = false;
	boolean doProcessSavePlotImage = false;
	boolean doProcessSaveFitParm = false;
	boolean doProcessSaveStats = false;
	boolean doProcessPrint = false;
}
