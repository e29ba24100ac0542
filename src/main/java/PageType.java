/*
 * Lays out a printed page. It shares static margins, a drawing cursor and the remaining space
 * among every page type. A lazily built combo box picks the concrete page that the instance
 * methods delegate to: summary, image only or plot only. setPageFormat must run first to set the
 * printable box, and advanceXY then moves the cursor inside that box and keeps the remaining
 * height current. Each delegating call builds a new page object from the combo's selected index,
 * so the selection is read at call time.
 */
import java.awt.print.PageFormat;

class PageType {
	
	private static final int PRINT_SUMMARY_PAGE = 0;
	private static final int PRINT_IMAGE_ONLY = 1;
	private static final int PRINT_PLOT_ONLY = 2;
	private static final int printChoices[] = {PRINT_SUMMARY_PAGE, PRINT_IMAGE_ONLY, PRINT_PLOT_ONLY};
	private static SqJCombo printChoiceCombo = null;
	
	/**
	 * Any type other than 1 or 2, including 0 and out-of-range values, gives the summary page.
	 */
	public static PageType getPageType (int type) {
		switch (type) {
			case PRINT_IMAGE_ONLY: 
				return new ImagePage();
			case PRINT_PLOT_ONLY:
				return new PlotPage();
			default:
				return new SummaryPage();
		}
	}
	
	public PageType getCurrentPageType()
	{
		return getPageType(getSelectedPrintChoice());
	}
	
	public static SqJCombo getJCombo() {
		createPrintChoiceCombo();
		return printChoiceCombo;
	}
	
	/**
	 * Built only once, with items added in index order 0 to 2, so a combo index maps straight back
	 * through getPageType.
	 */
	private static void createPrintChoiceCombo () {
		if (printChoiceCombo == null) {
			printChoiceCombo = new SqJCombo();
			for (int i = 0; i < printChoices.length; i++)
				printChoiceCombo.addItem(getPageType(i).getNameForCombo());
		}
	}
	
	public static int getSelectedPrintChoice () {
		// Before the combo exists, the summary choice is reported.
		int selectedPrintChoice = 0;
		if (printChoiceCombo != null) {
			selectedPrintChoice = printChoiceCombo.getSelectedIndex();
		}		
		return selectedPrintChoice;
	}
	
	public static void setSelectedPrintChoice (int selectedPrintChoice) {
		createPrintChoiceCombo();
		printChoiceCombo.setSelectedIndex(selectedPrintChoice);
	}	
	
	public String getPageDescription() {
		return getCurrentPageType().getPageDescription();
	}

	protected String getNameForCombo () {
		return "";
	}
	
	protected double widthFractionForImage() {
		return getCurrentPageType().widthFractionForImage();
	}

	public float theGreaterOf(float f1, float f2) {
		if (f1 > f2) return f1;
		else return f2;
	}
	
	public float theLesserOf(float f1, float f2) {
		if (f1 < f2)
			return f1;
		else return f2;
	}


	private static final float defaultLeftRightMargin = 72.0f;
	private static final float defaultTopBotMargin = 72.0f;

	private static float leftRightMargin = defaultLeftRightMargin;
	private static float topBotMargin = defaultTopBotMargin;

	protected static float rightMostX = 0.0f;
	protected static float topMostY = 0.0f;
	protected static float totalAvailableWidth = 0.0f;
	protected static float totalAvailableHeight = 0.0f;
	protected static float remainingAvailableHeight = 0.0f;
	protected static float drawPosX = 0.0f;
	protected static float drawPosY = 0.0f;

	public void setPageFormat(PageFormat pageFormat) {
		
		// Margins are reset on every call, so each page format starts from the defaults.
		leftRightMargin = defaultLeftRightMargin;
		topBotMargin = defaultTopBotMargin;
		
		// The start corner is the larger of the imageable origin and the margin, e.g. imageable X
		// 36 with margin 72 gives 72.
		rightMostX = theGreaterOf((float)pageFormat.getImageableX(), leftRightMargin);
		topMostY = theGreaterOf((float)pageFormat.getImageableY(), topBotMargin);
		
		setXToRightMargin();
		drawPosY = topMostY;
	
		// Usable size is the smaller of the imageable size and the page less both margins, e.g.
		// page width 612 and imageable width 540 give min(540, 468) = 468.
		totalAvailableWidth = theLesserOf((float)pageFormat.getImageableWidth(),(float)(pageFormat.getWidth()-2.0*leftRightMargin));
		totalAvailableHeight = theLesserOf((float)pageFormat.getImageableHeight(),(float)(pageFormat.getHeight()-2.0*topBotMargin));
		remainingAvailableHeight = totalAvailableHeight;
		
		return;
	}
	
	public double getTotalAvailableWidth() {
		return totalAvailableWidth;
	}
	
	public double getRemainingAvailableHeight() {
		return remainingAvailableHeight;
	}
	
	public void advanceXY(double deltax, double deltay) {
		
		// X is clamped to [rightMostX, rightMostX + totalAvailableWidth] and Y likewise, so a move
		// past an edge stops at that edge.
		drawPosX += (float)deltax;
		if (drawPosX < rightMostX)
			drawPosX = rightMostX;
		float leftMostX = rightMostX + totalAvailableWidth;
		if (drawPosX > leftMostX)
			drawPosX = leftMostX;
		
		drawPosY += (float)deltay;
		float bottomMostY = topMostY + totalAvailableHeight;
		if (drawPosY < topMostY)
			drawPosY = topMostY;
		if (drawPosY > bottomMostY)
			drawPosY = bottomMostY;
		
		// E.g. topMostY 72, height 648 and drawPosY 300 leave 420.
		remainingAvailableHeight = bottomMostY-drawPosY;

		return;
	}
	
	public void setXToRightMargin() {
		drawPosX = rightMostX;
		return;
	}
	
	public float getCurrentX() { return drawPosX; }
	public float getCurrentY() { return drawPosY; }

	public int getImageHeight() {
		// The remaining height and the width are both scaled by the page's fraction and the
		// smaller wins; fraction 0.5, remaining 300 and width 468 give floor(min(150, 234)) = 150.
		return (int) Math.floor(theLesserOf(
			(float)(widthFractionForImage()*remainingAvailableHeight),
			(float)(widthFractionForImage()*totalAvailableWidth)));
	}

	public boolean shouldIDrawImage() { return getCurrentPageType().shouldIDrawImage(); }
	public boolean shouldIDrawSummary () { return getCurrentPageType().shouldIDrawSummary(); }
	public void setXForSummary () { getCurrentPageType().setXForSummary(); }
	public double getWidthForSummary () { return getCurrentPageType().getWidthForSummary(); }
	public void moveDownForPlot(double minimumStartingY) { getCurrentPageType().moveDownForPlot(minimumStartingY); }
	public boolean shouldIDrawPlot () { return getCurrentPageType().shouldIDrawPlot(); }
}
