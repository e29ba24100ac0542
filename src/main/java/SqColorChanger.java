import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**This class instantiates a field (SqNumField), slider (JSlider)
 * and label (Sqlabel) for changing the scale of the 
 * image coloring.*/
class SqColorChanger implements ChangeListener, ActionListener,
FocusListener
{

    /**The slider*/
    private JSlider colorSlider;
    /**
     * the current upper bound on data to be colored, in data units.
     */
    private double startMaxValue;
    /**Analagous to <code>startMaxValue</code> 
     * for the lower bound*/
    private double startMinValue;
    /**The current value, in data units.*/
    private double curValue;
    /**Field showing the current value.  Can be edited directly*/
    private SqNumField valField;
    /**The parent panel. When changes are made in it, 
     * the changes should be reflected in the parent*/
    private SqPanel currentParentPanel;
    /** This is set true in the constructor's immediate 
     * aftermath. Until then, any action events 
     * that may arise from incompletely constructed objects
     * should be ignored.
     */
    private boolean allowInterrupt = false;
    /**The most reasonable behaviour for this 
     * class is to truncate the number if it has
     * decimal digits*/
    private boolean integerField = true;

    /** label for the name of this field*/

    private SqLabel nameLabel;
    /** The largest value for the slider*/
    private static final int MAXSLIDER = 100;
    /**The smallest value for the slider*/
    private static final int MINSLIDER = 0;

    private SqPopup popup;
    /**The constructor for this guy
     * @param cdf The data frame served by this panel.
     * @param parent The parent SqPanel of this object. 
     * @param  pName is the name visible on the corresponding label
     *  and in the field.  
     * @param tipText text for the label
     * @param maxVal
     * @param minVal
     * @param setVal 
	 * @param startpos
	 * @param intfield
	 * @param pp popup for the label, field and slider
     */
    public SqColorChanger(dataFrame cdf, SqPanel parent, String pName,
            String tipText, double maxVal, double minVal,
            double setVal, int startpos, boolean intfield, SqPopup pp)
    {
        currentParentPanel = parent;
        popup = pp;
        startMaxValue = maxVal;
        startMinValue = minVal;
        curValue = setVal;
        integerField = intfield;

        nameLabel = new SqLabel(pName, tipText);

        valField = new SqNumField(setVal, getFieldDigits(), tipText,"1.000E+99");
        valField.addActionListener(this);
        valField.addFocusListener(this);
        // The slider always spans 0..100 whatever the data range; sliderFromScale and
        // scaleFromSlider map between the two.
        colorSlider = new JSlider(MINSLIDER, MINSLIDER,
                MAXSLIDER, startpos);
        colorSlider.setMinimumSize(FramePositionRepository.colorSliderMinimumSize);
        colorSlider.addChangeListener(this);
        colorSlider.setToolTipText(tipText);
        // Disabled until an image is loaded.
        setEnabled(false);
                
        nameLabel.addMouseListener(popup);
        valField.addMouseListener(popup);
        colorSlider.addMouseListener(popup);
        
        // Enabled only after every listener and popup is attached, so events fired during
        // construction are ignored.
        allowInterrupt = true;
    }

    /**To make the object unavailable as in when no image is loaded.
     * @param tf
     * */
    public void setEnabled(boolean tf) {
        valField.setEnabled(tf);
        colorSlider.setEnabled(tf);        
    }
    /**Useful to enable a tooltip for this.
     * @return its upper label.*/
    public Component getLabelField() { return nameLabel;  }
    /**Useful to enable a tooltip for this.
     * @return its middle field.*/
    public Component getValField()   { return valField;   }
    /** A slider for the range.
     * @return its lower object.*/
    public Component getSlider()     { return colorSlider;}

    /**Respond to slider changes.
     * @param e the change event from the slider.
     */
    public void stateChanged(ChangeEvent e)
    {
        // Set the value once the user stops dragging the slider
        if (e.getSource() == colorSlider && 
                allowInterrupt && 
                ! ((JSlider) e.getSource()).getValueIsAdjusting())
        {
            // Acts only when the drag ends, giving one update per drag instead of one per step.
            setValue(scaleFromSlider(((JSlider) e.getSource()).getValue()), true);
            // no need to notifyParent since setValue does
        }
    }
    /**For SqNumField-- do nothing*/
    public void focusGained(FocusEvent e) {}
    /**For SqNumField--when the field loses focus, set the value from it
     * @param e the focus event
     */
    public void focusLost(FocusEvent e)
    {
        if (allowInterrupt && (e.getSource() == valField))
        {
            // If the field cannot be read, the current value is kept.
            setValue(valField.getDoubVal(curValue), true);
            // no need to notifyParent since setValue does
        }
    }
    /**For SqNumField*/
    public void actionPerformed(ActionEvent e)
    {        
        if (allowInterrupt && (e.getSource() == valField))
        {
            setValue(valField.getDoubVal(curValue), true);
            // no need to notifyParent since setValue does
        }
    }

    /**@return The current value of the field.*/
    public double getValue()
    {return curValue;}
    //if called on the main thread, do the work on the event dispatch thread
    /**Set the value of the field
     * @param val
     * @param tellParent if the parent <code>notifyParent</code> should be called.
     */
    public void setValue(double val, boolean tellParent)
    { 
        final double newValue = val;
        final boolean notifyParentFlag = tellParent;
        final Runnable runSetValue = new Runnable() {
            public void run() {
                safelySetValue(newValue, notifyParentFlag);
            }
        };
        // Only a thread named "main" is redirected, and invokeAndWait blocks until the EDT has run
        // the update. All other threads, including the EDT, set the value directly.
        if(Thread.currentThread().getName().equals("main")) {
            try {
                SwingUtilities.invokeAndWait(runSetValue);
            } catch (InterruptedException ie) {
            } catch (InvocationTargetException ite) {
            }
        } else {
            safelySetValue(val, tellParent);
        }  
    }

    /** The safe way to do the setvalue, if we are already in the right thread*/
    private void safelySetValue(double val, boolean tellParent)
    {
        // The listeners are detached so that setting the slider and field here does not call back
        // into setValue. The focus listener stays attached.
        allowInterrupt = false;
        colorSlider.removeChangeListener(this);
        valField.removeActionListener(this);
        curValue = val;
        colorSlider.setValue(sliderFromScale(val));
        valField.resetValue(val);
        if (tellParent)
            notifyParent();
        colorSlider.addChangeListener(this);
        valField.addActionListener(this);
        allowInterrupt=true;
    }
    /** What slider position corresponds to what value; depends on range*/
    private int  sliderFromScale(double truevalue)
    {
        int sli = 0;
        try
        {
            // For example, with min 0 and max 200, a value of 50 gives slider position 25. Results
            // are clamped to 0..100, so an infinite quotient ends at an end stop.
            sli = (int) (100.*(truevalue-startMinValue)
                    /(startMaxValue-startMinValue));
            if(sli>MAXSLIDER) sli = MAXSLIDER;
            if(sli<MINSLIDER) sli = MINSLIDER;
        }
        catch (ArithmeticException e)
        {sli = MAXSLIDER;}
            
            
        // NaN is converted to zero by the integer conversion 
            return sli;
    }
    /** What value corresponds to what slider position; depends on range*/    
    private double scaleFromSlider(int slider)
    {
        // Inverse of sliderFromScale: position 25 on 0..200 gives 50. The position is an int, so a
        // round trip truncates: 51 goes to 25, which gives back 50.
        return startMinValue+slider*(startMaxValue-startMinValue)/100.; 
    }
    /** in case somebody (resetColorScale) is taking it upon itself to mess with the maxValue and minValue
     *  outside this (and in the dark)*/
    public void sqReset()
    {
        // Pushes the stored value back into the slider and field without notifying the parent.
        setValue(curValue, false);
    }
    /**Sets max, min, cur, and isfl
     * @param max
     * @param min
     * @param cuv
     * @param isint 
     */
    public void setMaxMinCurIsfl(double max, double min, double cuv, boolean isint)
    {
        startMaxValue = max;
        startMinValue = min;
        curValue = cuv;
        integerField = isint;
        // Reformatted before setValue, so the field shows the new digit count.
        valField.resetNumberFormat(getFieldDigits());
        setValue(curValue, false);
    }
    /** here because getFieldDigits is used in different stages; otherwise, the constructor might make more sense*/
    private int getFieldDigits()
    {
        // Zero decimal digits for integer fields, three otherwise.
        if(integerField)
            // truncate
            return 0;
        else
            return 3;
    }
    /**Inform SqImage via the parent panel that something has changed.*/
    public void notifyParent() {
        currentParentPanel.notifyParent();
    }
    /**True if <code>cleanup</code> 
     * has already been called.*/
    private boolean cleandone = false;
    public void cleanup() {
        // Repeat calls return here, so calling finalize after an explicit cleanup is harmless.
        if(cleandone) return;
        cleandone = true;
        colorSlider.removeChangeListener(this);
        valField.removeActionListener(this);
        valField.removeFocusListener(this);
        valField.removeMouseListener(popup);
        nameLabel.removeMouseListener(popup);
        colorSlider.removeMouseListener(popup);

        popup = null;
        currentParentPanel = null;
        colorSlider = null;
        valField = null;
        nameLabel = null;
    }
    protected void finalize() {
        cleanup();
    }
}
