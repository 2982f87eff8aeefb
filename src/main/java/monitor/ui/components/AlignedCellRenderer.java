package monitor.ui.components;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer whose text alignment is fixed at construction.
 */
public class AlignedCellRenderer extends DefaultTableCellRenderer {

    /** 
     * Class constructor
     * @param align The cell's text alignment. One of LEFT, CENTER, RIGHT.
     */
    public AlignedCellRenderer(int align) {
        setHorizontalAlignment(align);
    }

}
