/*
 * Ties a numeric text field to one named property of an SqPropContainer. The constructor chosen
 * fixes whether the box carries a double or an int, and propSetup registers the box as its own
 * action and focus listener. Pressing Enter or leaving the field therefore reads the number and
 * passes it to the container's propval under the property name. cleanup removes both listeners and
 * drops the container, after which changes are no longer forwarded.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class PropBox extends SqNumField 
	implements ActionListener,FocusListener {
	private static final long serialVersionUID = 50L;
	private int pIntVal;
	private double pDoubVal;
	private SqPropContainer propParent;
	private String propName;
	private boolean propDouble;
	public PropBox(String pName,String tipText,double val,
			int digitsAfterDecimal,
			String valString,SqPropContainer pParent,boolean enableEdit) {
		super(val,digitsAfterDecimal,null,valString);
		setNoExponentRange(-1,4);
		propDouble=true;
		pDoubVal=val;
		propSetup(pName,tipText,pParent,enableEdit);
		
	}
	public PropBox(String pName,String tipText,double val,
			String valString,SqPropContainer pParent,boolean enableEdit) {
		// Same as the constructor above, but with three digits after the decimal point.
		super(val,3,null, valString);
		setNoExponentRange(-1,4);
		propDouble=true;
		pDoubVal=val;
		propSetup(pName,tipText,pParent,enableEdit);
	}
	public PropBox(String pName,String tipText,int val,
			String valString,SqPropContainer pParent,boolean enableEdit) {
		super(val,0,null,valString);
		propDouble=false;
		pIntVal=val;
		propSetup(pName,tipText,pParent,enableEdit);
	}
	private void propSetup(String pName,String tipText,SqPropContainer pParent,
			boolean enableEdit) {
		propParent=pParent;
		propName=pName;
		if (enableEdit)  {
			editEnable();
		}
		else {
			editDisable();
		}
		
		addActionListener(this);
		setToolTipText(tipText);
		if (enableEdit)  {
			editEnable();
		}
		else {
			editDisable();
		}
		addFocusListener(this);
	}

	@Override
	public void focusGained(FocusEvent e) {
		return;
	}
	@Override
	public void focusLost(FocusEvent e) {
		executeObjectChanged();
		return;
	}
	public void setVal(double val) {
		resetValue(val);
	}
	public void actionPerformed(ActionEvent e) {
		executeObjectChanged();
	}
	/**
	 * The last stored value is passed to getDoubVal or getIntVal, and the number returned replaces
	 * it before being sent to the container.
	 */
	private void executeObjectChanged() {
		// After cleanup propParent is null, so this guard stops a late event from dereferencing
		// it.
		if (cleandone) {
			return;
		}
		if (propDouble) {
			pDoubVal=getDoubVal(pDoubVal);
			propParent.propval(propName, pDoubVal);
		}
		else {
			pIntVal=getIntVal(pIntVal);
			propParent.propval(propName,pIntVal);
		}
	}
	public void editEnable() {
		setRoman();
	}
	public void editDisable() {
		setItalic();

	}
    /**
     * Makes cleanup run only once and blocks executeObjectChanged after it has.
     */
    private boolean cleandone=false;
	public void cleanup() {
		if (cleandone) return;
		cleandone=true;
		removeActionListener(this);
		removeFocusListener(this);
		propParent=null;
	}

	@Override
	protected void finalize() {
		cleanup();
	}

	

}
