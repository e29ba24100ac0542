//======================================================================================== HorizontalPairSelectionShape
class HorizontalPairSelectionShape extends GeneralPair
{  
	// ================================================================= constructor
  public HorizontalPairSelectionShape()
  {
  }
  
    //================================================================= calculate path
  protected void calculatePath( SqImage im)
  {
    // Clearing the path first stops the markers from a previous call from building up.
    path.reset();
    // Each end gets a vertical tick 2*HALFLENGTH long centred on its point, e.g. lowb 50 with
    // HALFLENGTH 5 draws y 45 to 55.
    path.moveTo( (float)lowa, (float)( lowb - HALFLENGTH));
    path.lineTo( (float)lowa, (float)( lowb + HALFLENGTH));
    path.moveTo( (float)higha, (float)(highb - HALFLENGTH));
    path.lineTo( (float)higha, (float)(highb + HALFLENGTH));
    // The end points keep the tick centres, not the tick ends.
    endPoints[0].setLocation( lowa, lowb);
    endPoints[1].setLocation( higha, highb);
  }   
 }
