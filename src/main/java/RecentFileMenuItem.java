/*
 * A menu entry for a recent file. The label shows FileNamer.afterSlash of the name, while the full
 * name is kept for getFileName and isSameFile.
 */
import javax.swing.JMenu;

class RecentFileMenuItem extends SqMenuItem {
    private static final long serialVersionUID = 50L;
    private String fileName;
    public RecentFileMenuItem(String menuName, JMenu holdingMenu) {
        super(FileNamer.afterSlash(menuName),holdingMenu);
        setFileName(menuName);
    }
    public void setFileName(String name) {
        // A null name shows "-" and keeps the previous fileName, so isSameFile still compares
        // against the old name. isSameFile itself throws on a null argument.
        if(name==null) {
            setText("-");
        } else {
            setText(FileNamer.afterSlash(name));
            fileName = new String(name);
        }        
    }
    public String getFileName() {
        return fileName;
    }
    public boolean isSameFile(String name) {
        return name.equals(fileName);
    }
    public void cloneFields(RecentFileMenuItem rfmi) {
        setFileName(rfmi.getFileName());
    }
}
