/**
 * Holds two rows of a flat stream of shorts, the current row and the one before it, addressing
 * each value by a flat position split into row j and column i using lineLength. Writing to a row
 * past the current one swaps the arrays, so the old current row becomes the previous row and its
 * old array is reused, uncleared, for the new row.
 */
class ShortLineBuffer{
	
	private short[] firstLine;
	private short[] secondLine;
	private short[] currentLine;
	private short[] previousLine;
	private int currentLineNumber;
	private int lineLength=1;
	
	public ShortLineBuffer(int ll){
		lineLength=ll;
		// Non-positive lengths become 1 so the division in putValue and getValue is never by zero.
		if(lineLength<=0)
			lineLength=1;
		firstLine = new short[lineLength];
		secondLine = new short[lineLength];
		currentLineNumber=0;
		currentLine=firstLine;
		previousLine=secondLine;
	}
	
	
	
	public void putValue(short value,int bufferPosition){
		// For example, lineLength 10 and position 25 give j=2 and i=5.
		int j = bufferPosition/lineLength;
		int i = bufferPosition-j*lineLength;
		if(j>currentLineNumber){
			shuffleUp();
		}
		
		if(j<(currentLineNumber-1)){
			currentLine[-1]=value;
		}
		if(j==currentLineNumber){
			currentLine[i]=value;
		}else{
			previousLine[i]=value;
		}
	}
	
	
	public short getValue(int bufferPosition){
		int j = bufferPosition/lineLength;
		int i = bufferPosition-j*lineLength;
		if(j>currentLineNumber){
			return currentLine[-1];
		}
		if(j<(currentLineNumber-1)){
			return currentLine[-1];
		}
		if(j==currentLineNumber)
			return currentLine[i];
		return previousLine[i];
	}
	
	private void shuffleUp(){
		short[] tmpLine = previousLine;
		previousLine=currentLine;
		currentLine=tmpLine;
		currentLineNumber+=1;
	}
	
}
