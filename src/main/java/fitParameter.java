/*
 * Holds one fit parameter: its working value pb with a backup copy, fit flags, and the Swing
 * number fields, popups and vary check box that show it. initialize must run before the popups
 * exist. Values move from the fields into pb and ste when one of the read methods is called, and
 * back to the value field through setValue. isAllowedToVary follows the check box, while pfit is
 * only refreshed from it on a read or through setVarySelected.
 */
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

/**
 * fitParameter -- one for each parameter!!
 *
 */
public class fitParameter implements ItemListener {
	 public double pb=0.0;
	 private double backupPb=0.0;
	 public double pp=0.0; // current position
	 public double pbs; // initial value of parameter before iterations
	 public double psa=0.0; // saturation factor for parameter iterations
	 public double pdb=0.0; // used for parameter derivatives
	 public double pg=0.0; // final value of parameter before print out
	 public boolean pfit=true; // true if parameter is varied in the fit
	 public boolean pad; // true if parameter can go negative
	 public boolean pOutOfRange=false;
	 
	 public String parmName;
	 public String parmDescription;
	 public boolean saveApfit;
	 public boolean saveWpfit;
	 
	 private static final String parmValueString = "Parameter Value";
	 private static final String motofive = "-1.12345e+00";//-1.12345e+00 Motorola five digits
	 private static final String multipleString = "Multiple";

	 
	 public SqNumField valueField = new SqNumField(0.0,5,parmValueString,
			 motofive,true);
	 public SqPopup valuePopup;
	 public SqPopup oneParmPopup;
	 public SqPopup multiParmPopup;
	 

	 private static final String calculatedString = "Calculated ";
	 private static final String puncString = "-Parameter Uncertainty";
	 public SqNumField singleUncertaintyField = new SqNumField(0.0,3,calculatedString
			 + "Single" + puncString,motofive,false);
	 public SqNumField lowerUncertaintyField = new SqNumField(0.0,5,calculatedString + "Multiple-Parameter Lower Level",motofive,false);
	 public SqNumField upperUncertaintyField = new SqNumField(0.0,5,calculatedString + "Multiple-Parameter Upper Level",motofive,false);
	 
	 /**
	  * Passes false for both flags, overriding the true defaults of isIntensityParameter and
	  * isSharpnessParameter.
	  */
	 public void initialize(fitModel cfm,String nm,String desc,boolean ad){
		 initialize(cfm,nm,desc,ad,false,false);
	 }
	
	/**
	 * The popups are created here, so they are null until this runs; the upper uncertainty field
	 * is given the same multi-parameter popup as its mouse listener.
	 */
	public void initialize(fitModel cfm,String nm,String desc,boolean ad,boolean isIntensity,boolean isSharpness){
		containingFitModel= cfm;
		parmName = nm;
		parmDescription = desc;
		pad = ad;
		isIntensityParameter=isIntensity;
		isSharpnessParameter = isSharpness;
		String peb = "-Parameter Error Bars";
		String mul = "Multi" + peb;
		valuePopup = new SqPopup(valueField,parmValueString,"cm_fitvalue.html");
		String sp = "Single" + peb;
		oneParmPopup = new SqPopup(singleUncertaintyField,sp,"cm_oneparmerror.html");
		String lei = "cm_mpeb.html";
		
		multiParmPopup = new SqPopup(lowerUncertaintyField,mul,lei);//"Multi-Parameter Error Bars"
		upperUncertaintyField.addMouseListener(multiParmPopup);
		if (isIntensityParameter){
			valueField.setItalic();
			singleUncertaintyField.setItalic();
			lowerUncertaintyField.setItalic();
			upperUncertaintyField.setItalic();
		}
		
	}
	
	/**
	 * Only the owner and texts change; popups, pad and italic styling stay as set by initialize.
	 */
	public void resetModelAndName(fitModel cfm,String nm,String nd){
		containingFitModel = cfm;
		parmName=nm;
		parmDescription = nd;
		
	}
	
	public void setValue(double v){
		pb = v;
		valueField.resetValue(v);
	}
	 /**
	  * The dashes replace stale uncertainties, since a new value makes earlier error bars
	  * meaningless.
	  */
	 public void getValuesFromFields(){
			getPreviousValuesFromFields();
			String dashes  = "---";
			singleUncertaintyField.setText(dashes);
			lowerUncertaintyField.setText(dashes);
			upperUncertaintyField.setText(dashes);
	 }//getValuesFromFields

	 public void getPreviousValuesFromFields(){
		 	// The current value is passed to getDoubVal along with each read.
		 	pb = valueField.getDoubVal(pb);
		 	ste = singleUncertaintyField.getDoubVal(ste);
			// A check box change only reaches pfit here or in setVarySelected, so toggling the box
			// alone does not change pfit.
			pfit=isAllowedToVary;
	 }
	 public void biggerFont(){
		 valueField.biggerFont();
		 singleUncertaintyField.biggerFont();
		 lowerUncertaintyField.biggerFont();
		 upperUncertaintyField.biggerFont();
		 
	 }
	 public void smallerFont(){
		 valueField.smallerFont();
		 singleUncertaintyField.smallerFont();
		 lowerUncertaintyField.smallerFont();
		 upperUncertaintyField.smallerFont();
		 
	 }
	 public void backupParameter(){backupPb=pb;}
	 /**
	  * Goes through setValue so the value field shows the restored number too.
	  */
	 public void restoreParameter(){setValue(backupPb);}
	 
	 
	 
	 
	 //
		// box for whether or not to vary parameter
		// named varyCheckBox
		//

		private JCheckBox varyCheckBox;

		 public boolean isAllowedToVary=false;
		 public double ste=0.0;
		 public double bestFitValue = 0.0;
		
		public boolean isIntensityParameter = true;
		public boolean isSharpnessParameter = true;
		
		
		/**
		 * Created lazily and registered as listener once, so the listener is never added twice;
		 * without a call here no box exists and isAllowedToVary is only changed by
		 * setVarySelected.
		 */
		public JCheckBox getVaryCheckBox(){
			if (varyCheckBox == null){
				varyCheckBox = new JCheckBox();
				varyCheckBox.setToolTipText("Check to allow this parameter to vary during the fit");
				varyCheckBox.addItemListener(this);
			}
			return varyCheckBox;
		}

		/**
		 * Updates isAllowedToVary only; pfit waits for the next read from the fields.
		 */
		public void itemStateChanged(ItemEvent e) {//what to do when vary check box is selected/deselected
			isAllowedToVary = varyCheckBox.isSelected();
		}
		
		/**
		 * Both flags change at once, while the box is updated later by a queued event task; its
		 * item event then sets isAllowedToVary to the same value it already holds.
		 */
		public void setVarySelected(boolean tf){
			isAllowedToVary = tf;
			pfit=tf;
			if (varyCheckBox != null) SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					varyCheckBox.setSelected(isAllowedToVary);
				}
			});
		}
		public boolean getVarySelected(){return isAllowedToVary;}
		
		//
		//for model parts
		//
	
		
		public fitModel containingFitModel;
	
}//fitParameter
