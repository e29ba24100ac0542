/*
 * Builds a delimiter chooser of three radio buttons (tab, comma, space) and converts between
 * separator names and the delimiter characters. makeGroup creates the buttons once, and the
 * vertical and horizontal panels both use them. setSelectedSeparator picks a button from a name.
 * getCurrentSeparatorString reads the selection back as an uppercase name that
 * sepStringToSeparator turns into a character.
 */
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class ColumnSeparator{

    public static final int SPACE = 0;
    public static final int TAB = 1;
    public static final int COMMA = 2;

    public static final String spaceString = "SPACE";
    public static final String tabString = "TAB";
    public static final String commaString = "COMMA";
    private static final String lowerSpaceString = "Space";
    private static final String lowerTabString = "Tab";
    private static final String lowerCommaString = "Comma";

    public static final String space = " ";
    public static final String tab = "\t";
    public static final String comma = ",";

    private ButtonGroup sepGroup;
    private SqRadioButton tabBut,commaBut,spaceBut;

    /**
     * Only the trimmed, exact uppercase names SPACE and COMMA match. Lowercase input or any other
     * text, TAB included, yields a tab.
     */
    public String sepStringToSeparator(String sepString){
        if(sepString.trim().equals(spaceString)) return space;
        if(sepString.trim().equals(commaString)) return comma;
        return tab;
    }

    public JPanel getVerticalSeparatorPanel(String sepString){
        JPanel sepPanel = getSeparatorPanel(4,1);
        // The panel is built before the selection is applied here, while the horizontal version
        // selects first. Both orders work because makeGroup supplies the buttons either way.
        if(sepString != null) setSelectedSeparator(sepString);
        return sepPanel;
    }

    public JPanel getHorizontalSeparatorPanel(String sepString){
        if(sepString != null) setSelectedSeparator(sepString);
        return getSeparatorPanel(1,4);
    }

    public void setSelectedSeparator(String sepString){
        // anything other than comma or space selects tab
        makeGroup();
        tabBut.setSelected(false);
        commaBut.setSelected(false);
        spaceBut.setSelected(false);
        // Matching ignores case, so comma, Comma and COMMA all select the comma button. A null
        // name throws here.
        if(sepString.toLowerCase().equals(lowerCommaString.toLowerCase())) commaBut.setSelected(true);
        else if(sepString.toLowerCase().equals(lowerSpaceString.toLowerCase())) spaceBut.setSelected(true);
        else tabBut.setSelected(true);
    }

    private JPanel getSeparatorPanel(int nrow, int ncol){
        makeGroup();
        JPanel separatorPanel = new JPanel();
        separatorPanel.setLayout(new GridLayout(nrow,ncol));
        separatorPanel.add(new SqLabel("Column Delimiter: ","This is the character that separates the different columns"));
        sepGroup = new ButtonGroup();
        separatorPanel.add(tabBut);
        separatorPanel.add(commaBut);
        separatorPanel.add(spaceBut);

        return separatorPanel;
    }

    private void makeGroup(){
        // Buttons are created only once per instance, so later panels and selections act on the
        // same three buttons.
        if(sepGroup != null) return;
        sepGroup = new ButtonGroup();
        tabBut = getGenBut(lowerTabString,true,sepGroup);
        commaBut = getGenBut(lowerCommaString,false,sepGroup);
        spaceBut = getGenBut(lowerSpaceString,false,sepGroup);
    }

    public SqRadioButton getGenBut(String nameString,boolean isSelected,ButtonGroup sepGroup){
        return new SqRadioButton(nameString,"Use "+nameString+" to Separate",isSelected,sepGroup);
    }

    public String getCurrentSeparatorString(){
        String sepString = spaceString;
        // Before any panel or selection has created the buttons, the default SPACE name is
        // returned.
        if(tabBut == null) return sepString;

        if(tabBut.isSelected()){
            sepString = tabString;
        } else if( commaBut.isSelected()){
            sepString = commaString;
        } else {
            sepString = spaceString;
        }
    
        return sepString;
    }

    public String getDefaultSeparatorString(){
        return spaceString;
    }

}
