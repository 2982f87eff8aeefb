package monitor.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import monitor.misc.NumberFormat;
import monitor.ui.MenuBuilder;

/**
 * A popup menu with basic controls to modify 
 * <code>{@link monitor.misc.NumberFormat}</code> properties.
 */
public abstract class NumberFormatPopupMenu {

    /**
     * Radices added in order.
     */
    public static final int[] RADICES = {2, 8, 10, 16};

    /**
     * Radix text descriptions. They map one-to-one with the contents of 
     * the array in RADICES.
     */
    public static final String[] DESCRIPTIONS = {"Binary", "Octal", "Decimal", "Hexadecimal"};

    // Menu items to select radix. Their texts match DESCRIPTIONS.
    protected JRadioButtonMenuItem[] menuItemsRadix;

    // Menu item to select signed/unsigned.
    protected JCheckBoxMenuItem menuItemSigned;

    // The menu builder used to build the menu.
    protected MenuBuilder menuBuilder;

    /**
     * Class constructor.
     * @param menu The menu to build.
     */
    public NumberFormatPopupMenu(JPopupMenu menu) {
        menuBuilder = new MenuBuilder(menu);

        // Create menu items for each radix.
        menuItemsRadix = new JRadioButtonMenuItem[RADICES.length];
        for(int i=0; i<menuItemsRadix.length; i++) {

            // Create and add a radio button for this radix.
            final int index = i;
            menuItemsRadix[i] = new JRadioButtonMenuItem(DESCRIPTIONS[i]);
            menuItemsRadix[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    radixActionPerformed(index, e);
                }
            });
            // The radio items are not grouped, so radixActionPerformed keeps exactly one selected.
            menuBuilder.addMenuItem(menuItemsRadix[i]);

        }

        // The layout is radix items, a separator, then the signed item. Extra items added through
        // getMenuBuilder come after these.
        menuBuilder.addSeparator();

        // Signed representation menu item.
        menuItemSigned = new JCheckBoxMenuItem("Signed representation");
        menuItemSigned.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                signedActionPerformed(e);
            }
        });
        menuBuilder.addMenuItem(menuItemSigned);

    }

    /**
     * @return The menu builder object used to build this menu. If needed, 
     * a derived class can use this menu builder to add extra items to the menu.
     */
    public MenuBuilder getMenuBuilder() {
        return menuBuilder;
    }

    /**
     * Updates the control's values to match the specified 
     * parameters and updates the number format.
     * @param numberFormat The number format used to communicate the 
     * number format.
     */
    public void selectNumberFormat(NumberFormat numberFormat) {
        int radix = -1;

        // Set radix.
        for(int i=0; i<RADICES.length; i++) {
            // numberFormat's radix must be 2, 8, 10 or 16.
            if(RADICES[i] == numberFormat.getRadix()) {
                radix = RADICES[i];
                menuItemsRadix[i].setSelected(true);
            } else
                menuItemsRadix[i].setSelected(false);
        }

        // Reached after every radio item has been deselected. The subclass is notified even when
        // nothing changed.
        if(radix == -1)
            throw new IllegalStateException("No radix is selected.");

        // Set signed flag.
        boolean isSigned = numberFormat.isSigned();
        menuItemSigned.setSelected(isSigned);

        numberFormatSelected(radix, isSigned);
    }

    /**
     * Invoked when a radix menu item is selected.
     * @param index Index of the radix menu item.
     */
    protected void radixActionPerformed(int index, ActionEvent e) {

        // Synchronize radio menu items.
        for(int i=0; i<menuItemsRadix.length; i++)
            menuItemsRadix[i].setSelected(i==index);

        numberFormatSelected(RADICES[index], menuItemSigned.isSelected());
    }

    /**
     * Invoked when the "Signed representation" menu item is selected.
     * @param e The event.
     */
    protected void signedActionPerformed(ActionEvent e) {
        // The radio items start unselected, so this throws unless selectNumberFormat or a radix
        // click came first.
        int radix = -1;

        // Get radix.
        for(int i=0; i<menuItemsRadix.length; i++) {
            if(menuItemsRadix[i].isSelected()) {
                radix = RADICES[i];
                break;
            }
        }

        if(radix == -1)
            throw new IllegalStateException("No radix is selected.");

        numberFormatSelected(radix, menuItemSigned.isSelected());
    }

    /**
     * Invoked to notify that a number format has been selected.
     * @param radix 
     * @param isSigned
     */
    protected abstract void numberFormatSelected(int radix, boolean isSigned);

}
