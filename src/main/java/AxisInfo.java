import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

	//This class is the panel that is put inside the dialog that appears when the PlotImage
	//component is set up to support 2D display. It provides editting fields for the
	//x and y axes tic-mark range.  The tic increments are also given.
	
	class AxisInfo extends GriddedPanel implements ActionListener, FocusListener  {
		private static final long serialVersionUID = 6L;
		/**
		 * Sample text that sizes the numeric fields, so wide exponent values fit.
		 */
		private String typicalNumber="-10.0000E-03";
		private static final String MMDSTR=" value for this axis";
		private SqNumField minField=new SqNumField(0.,4,"Enter minimum"+MMDSTR,typicalNumber);
		private SqNumField maxField=new SqNumField(0.,4,"Enter maximum"+MMDSTR,typicalNumber);
		private SqNumField deltaField=new SqNumField(0.,4,"Enter grid increment value for this axis",typicalNumber);
		/**
		 * A run of spaces sets the initial width of the name field.
		 */
		private static final String defaultName="                              ";
		private SqTextField nameField=new SqTextField(defaultName,"After making plot, use this box to change axis name",defaultName,SqFont.medFont,true);
		
		private boolean haveFieldsChanged=false;
		private double lastMinimumValue=0.;
		private double lastMaximumValue=0.;
		private double lastDeltaValue=0.;
		private String lastAxisName=" ";
		
		public AxisInfo(String name) {
			super();

			Font font=SqFont.bigFont;
			setInsets(new Insets(2,2,2,2));
			setFill(13);
			//label with axis name
			addComponentAtPositionAndWidth(new SqLabel(name,font),  0, 0,1);
			//a text-field for this axis
			addComponentAtPositionAndWidth(new SqLabel("Minimum",font), 1 ,0,1);
			addComponentAtPositionAndWidth(minField,  2 ,0,1);
			addComponentAtPositionAndWidth(new SqLabel("Maximum",font), 3 ,0,1);
			addComponentAtPositionAndWidth(maxField, 4 ,0,1);
			addComponentAtPositionAndWidth(new SqLabel("Increment",font), 5 ,0,1);
			addComponentAtPositionAndWidth(deltaField,  6 ,0,1);
			addComponentAtPositionAndWidth(new SqLabel("Name",font), 1,1,1);
			addComponentAtPositionAndWidth(nameField, 2,1,1);

			minField.addActionListener(this);
			minField.addFocusListener(this);
			maxField.addActionListener(this);
			maxField.addFocusListener(this);
			deltaField.addActionListener(this);
			deltaField.addFocusListener(this);
			nameField.addActionListener(this);
			nameField.addFocusListener(this);
						
			addSpaceAtBottomRight();
		}
		
		/**
		 * TickVal holds log10 exponents for log axes, and the fields show 10^value. On a log axis
		 * the increment is fixed at one decade and its field is locked. A null name leaves the
		 * text box alone but still sets lastAxisName to null, so the next name-field event counts
		 * as a change.
		 */
		public void notifyPlotChanged(TickVal tv, String name) {
			/* We get the tickVal and axisName, and update the minField, maxField, and deltaField
			 * if the axis name is passed as null, we don't change the field.
			 */
			if (tv==null) return;// no values, do nothing
			boolean isLog=tv.getIsLog();
			minField.resetValue(getTrueValue(isLog,tv.getMinVal()));
			// The last values are read back from the fields, so later comparisons use the same
			// formatted numbers the user sees.
			lastMinimumValue=minField.getDoubVal(0);
			maxField.resetValue(getTrueValue(isLog,tv.getMaxVal()));
			lastMaximumValue=maxField.getDoubVal(0);
			if (isLog) {
				deltaField.setText("---");
				deltaField.setEditable(false);
				lastDeltaValue=1;
			} else {
				deltaField.setEditable(true);
				deltaField.resetValue(getTrueValue(isLog,tv.getDeltaVal()));
				lastDeltaValue=deltaField.getDoubVal(0);
			}			 
			if(name!=null) nameField.setText(name);
			lastAxisName=name;
			haveFieldsChanged=false; // nothing changed, all consistent now
		}
		
		private double getTrueValue(boolean isLog,double val) {
			if(!isLog) return val;
			// Converts a stored exponent into the shown value. For example, 2 becomes 100.
			return Math.pow(10,val);
		}
		
		public void updateTickVal(TickVal tv) {
			/* push the edited values into the TickVal */
			boolean isLog=tv.getIsLog();
			// On a log axis an entry of 1000 is stored as 3. A non-positive entry keeps the
			// previous limit because it has no logarithm.
			double minv=checkIsLegal(isLog,minField.getDoubVal(0),tv.getMinVal());
			double maxv=checkIsLegal(isLog,maxField.getDoubVal(0),tv.getMaxVal());
			//  for log, the increment is fixed
			double deltv=1;
			// The increment field is read only for linear axes. Log axes always pass 1.
			if (!isLog)  deltv=deltaField.getDoubVal(1);
			tv.setNewLimits(minv,  maxv, deltv);
			// Rewrites the fields from the updated TickVal, which also clears haveFieldsChanged.
			notifyPlotChanged(tv,nameField.getText()); // refresh the fields from the updated TickVal
		}
		
		private double checkIsLegal(boolean isLog,double newSuggested,double oldVal) {
			// if log scale, return oldVal if <=0, otherwise the log10 of the value
			if (isLog) {
				if (newSuggested <= 0) return oldVal;
				return Math.log10(newSuggested);
			}
			return newSuggested;// nothing to do.
		}
		
		public String getAxisName() {
			//called to find out the name contained in the name field
			return nameField.getText();
		}

		public void focusGained(FocusEvent e) {
			//do nothing here
		}

		public void focusLost(FocusEvent e) {
			//check whether we changed values
			executeFieldChange(e.getSource());
		}

		public void actionPerformed(ActionEvent e) {
			executeFieldChange(e.getSource());
		}
		
		/**
		 * Focus and action events can arrive after cleanup, when the fields are null. The
		 * cleandone guard stops those events from using the fields.
		 */
		private void executeFieldChange(Object s) {
			//get value and check if we changed anything
			if (cleandone) return;
			if (s.equals(minField)) {
				double minVal = minField.getDoubVal(lastMinimumValue);
				if(minVal!=lastMinimumValue) haveFieldsChanged=true;
				lastMinimumValue=minVal;
			} else if (s.equals(maxField)) {
				double maxVal = maxField.getDoubVal(lastMaximumValue);
				if(maxVal!=lastMaximumValue) haveFieldsChanged=true;
				lastMaximumValue=maxVal;
			} else if (s.equals(deltaField)) {
				double deltaVal=deltaField.getDoubVal(lastDeltaValue);
				if(deltaVal!=lastDeltaValue) haveFieldsChanged=true;
				lastDeltaValue=deltaVal;
			} else if (s.equals(nameField)) {
				String  name=nameField.getText();
				if( name!=null) {
					// A change is flagged only when the text actually differs, with null treated
					// as its own value.
					if(lastAxisName==null) {lastAxisName=name;haveFieldsChanged=true;}
					else if(!lastAxisName.equals(name)){lastAxisName=name;haveFieldsChanged=true;}
				}
				else if (lastAxisName!=null) {lastAxisName=null;haveFieldsChanged=true;}
			}
		}
		
		/**
		 * Reads and clears the flag. A second call returns false until the user edits a field
		 * again.
		 */
		public boolean getFieldsChanged() {
			// if changed fields, return true (else false) and set the flag to false;
			boolean hfc=haveFieldsChanged;
			haveFieldsChanged = false;
			return hfc;
		}
		
		private void removeField(SqTextField field) {
			if (field!=null) {
				field.removeActionListener(this);
				field.removeFocusListener(this);
			}
		}

		/*****************************************************************************
		 * Memory management
		 *****************************************************************************/
		private boolean cleandone=false;
		
		/**
		 * Safe to call more than once. Listeners are removed before the fields are dropped.
		 */
		public void cleanup() {
			if (cleandone) return;
			cleandone=true;
			removeField(minField);
			removeField(maxField);
			removeField(deltaField);
			removeField(nameField);
			minField=null;
			maxField=null;
			deltaField=null;
			nameField=null;
		}
		
		@Override
		protected void finalize() {cleanup();}
	}
