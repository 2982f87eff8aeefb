/*
 * Builds menus into a menu bar or popup menu with nested begin/end calls and picks a keyboard
 * mnemonic for each entry that does not clash with its siblings. A stack holds the menus currently
 * open; items and separators go into the menu on top, or into the top level when the stack is
 * empty. Each open menu and the top level keep their own set of key codes already used, so
 * duplicate mnemonics are avoided among siblings only. The top level is hidden behind a small
 * interface, so menu bars and popups are handled the same way.
 */
package monitor.ui;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class MenuBuilder {
    public MenuBuilder(JMenuBar menuBar) {
        this(new TopLevelMenuBar(menuBar));
    }

    public MenuBuilder(JMenu menu) {
        this(menu.getPopupMenu());
    }
    
    public MenuBuilder(JPopupMenu popupMenu) {
        this(new TopLevelPopupMenu(popupMenu));
    }

    /**
     * A JMenu is built on its popup menu, so its entries are added at the popup's top level, not
     * through the open-menu stack.
     */
    private MenuBuilder(TopLevelMenu topLevel) {
        this.topLevel = topLevel;

        menuInfoStack = new Stack<MenuInfo>();
        topUsedMnemonics = new HashSet<Integer>();
    }

    public JComponent getTopLevelComponent() {
        return topLevel.getTopLevelComponent();
    }

    /**
     * Suggests the first character as mnemonic; an empty label gives 0, meaning no mnemonic.
     */
    public JMenu beginMenu(String text) {
        int mnemonic;

        if (text.length() > 0) {
            mnemonic = charToKeyCode(text.charAt(0));
        } else {
            mnemonic = 0;
        }

        return beginMenu(text, mnemonic);
    }

    /**
     * Adds a submenu to the current menu, or to the top level if none is open, and opens it, so it
     * must be matched by endMenu.
     */
    public JMenu beginMenu(String text, int mnemonic) {
        Set<Integer> availableMnemonics;
        JMenu menu = new JMenu(text);

        if (menuInfoStack.empty()) {
            topLevel.addMenuItem(menu, -1);
            availableMnemonics = topUsedMnemonics;
        } else {
            MenuInfo info = menuInfoStack.peek();

            info.menu.add(menu);
            availableMnemonics = info.usedMnemonics;
        }

        menu.setMnemonic(mnemonic);

        // Only when the suggested key appears in the label is a free one searched for; otherwise
        // the mnemonic set above is kept as is.
        if (menu.getDisplayedMnemonicIndex() != -1) {
            int i = 0;

            // Tries the label's characters in order; e.g. for "File" with 'F' taken, 'F' is tried
            // again, then 'I' is free, so 'I' is used.
            while (availableMnemonics.contains(mnemonic) && i < text.length()) {
                mnemonic = charToKeyCode(text.charAt(i++));
            }

            // If the scan ran to the end of the label, no mnemonic is underlined; the key code set
            // on the menu is not cleared.
            if (i < text.length()) {
                menu.setMnemonic(mnemonic);
                availableMnemonics.add(mnemonic);
            } else {
                menu.setDisplayedMnemonicIndex(-1);
            }
        }

        menuInfoStack.push(new MenuInfo(menu));
        return menu;
    }

    /**
     * Closes the innermost open menu; calling it with no open menu throws IllegalStateException.
     */
    public void endMenu() {
        if (!menuInfoStack.empty()) {
            menuInfoStack.pop();
        } else {
            throw new IllegalStateException("No corresponding beginMenu to endMenu.");
        }
    }

    /**
     * Reopens the last top-level entry so more items can be added to it; that entry must be a
     * JMenu, and the new stack frame starts with an empty set of used mnemonics.
     */
    public void reopenMenu() {
        menuInfoStack.push(new MenuInfo(
            (JMenu) topLevel.getItemAt(topLevel.getItemCount() - 1)));
    }
    
    public void addSeparator() {
        addSeparator(-1);
    }

    /**
     * An index of -1 appends; any other value inserts at that position.
     */
    public void addSeparator(int index) {
        if (!menuInfoStack.empty()) {
            MenuInfo info = menuInfoStack.peek();

            info.menu.add(new JPopupMenu.Separator(),
                index == -1 ? info.menu.getItemCount() : index);
        } else {
            topLevel.addSeparator(index);
        }
    }

    public void addMenuItem(Action action) {
        addMenuItem(action, -1);
    }

    public void addMenuItem(Action action, int index) {
        JMenuItem menuItem = new JMenuItem(action);

        // Only when the action gives no underlined mnemonic is the label's first character
        // suggested; the JMenuItem overload below may still pick another.
        if (menuItem.getDisplayedMnemonicIndex() == -1) {
            String text = menuItem.getText();

            if (text != null && text.length() > 0) {
                menuItem.setMnemonic(charToKeyCode(text.charAt(0)));
            }
        }

        addMenuItem(menuItem, index);
    }

    public void addMenuItem(JMenuItem menuItem) {
        addMenuItem(menuItem, -1);
    }

    /**
     * Inserts the item into the current menu or the top level, then assigns it a mnemonic not yet
     * used among its siblings.
     */
    public void addMenuItem(JMenuItem menuItem, int index) {
        Set<Integer> availableMnemonics;

        if (menuInfoStack.empty()) {
            topLevel.addMenuItem(menuItem, index);
            availableMnemonics = topUsedMnemonics;
        } else {
            MenuInfo info = menuInfoStack.peek();

            info.menu.add(menuItem, index == -1 ? info.menu.getItemCount() : index);
            availableMnemonics = info.usedMnemonics;
        }

        String text = menuItem.getText();
        // With no underlined mnemonic and a non-empty label, the first character is suggested;
        // otherwise the item's existing mnemonic is kept as the candidate.
        int mnemonic = menuItem.getDisplayedMnemonicIndex() == -1 &&
                        text != null && text.length() > 0 ?
                            charToKeyCode(text.charAt(0)) :
                            menuItem.getMnemonic();
        int i = 0;

        // On a clash every character is tried in order; e.g. with "Save" already holding 'S',
        // "Save As" gets 'A', its second character.
        if (availableMnemonics.contains(mnemonic)) {
            for (i = 0; i < text.length(); i++) {
                mnemonic = charToKeyCode(text.charAt(i));

                if (!availableMnemonics.contains(mnemonic)) {
                    break;
                }
            }
        }

        // The index is left below the label length only when a free key was found, or when no
        // clash needed a scan.
        if (text != null && i < text.length()) {
            // Action mnemonic keys are a special case since they override the display mnemonic
            Action action = menuItem.getAction();

            if (action != null) {
                // Set through the action because a menu item follows its action's mnemonic
                // property and would otherwise lose the value.
                action.putValue(Action.MNEMONIC_KEY, mnemonic);
            } else {
                menuItem.setMnemonic(mnemonic);
            }

            availableMnemonics.add(mnemonic);
        } else {
            // With every character taken, the item keeps no underline rather than sharing a
            // sibling's key.
            menuItem.setDisplayedMnemonicIndex(-1);
        }
    }

    /**
     * Maps lowercase ASCII letters to uppercase, which matches their KeyEvent codes; e.g. 'f'
     * gives 70, the same as 'F'. Other characters are returned as their char value unchanged.
     */
    public static int charToKeyCode(char ch) {
        if (ch >= 'a' && ch <= 'z') {
            ch = (char) (ch - 'a' + 'A');
        }

        return ch;
    }

    /**
     * Hides whether the outermost container is a menu bar or a popup menu, so the builder code
     * does not branch on it.
     */
    private interface TopLevelMenu {
        public void addMenuItem(JMenuItem menuItem, int index);
        public void addSeparator(int index);
        public int getItemCount();
        public JMenuItem getItemAt(int index);
        public JComponent getTopLevelComponent();
    }

    /**
     * Counts and looks up entries with the menu bar's menu methods, so getItemAt returns null for
     * an entry that is not a JMenu.
     */
    private static class TopLevelMenuBar implements TopLevelMenu {
        public TopLevelMenuBar(JMenuBar menuBar) {
            this.menuBar = menuBar;
        }

        public void addMenuItem(JMenuItem menuItem, int index) {
            menuBar.add(menuItem, index == -1 ? menuBar.getMenuCount() : index);
        }

        public void addSeparator(int index) {
            menuBar.add(new JPopupMenu.Separator(), index == -1 ? menuBar.getMenuCount() : index);
        }

        public int getItemCount() {
            return menuBar.getMenuCount();
        }

        public JMenuItem getItemAt(int index) {
            return menuBar.getMenu(index);
        }

        public JComponent getTopLevelComponent() {
            return menuBar;
        }

        private JMenuBar menuBar;
    }

    /**
     * Counts every child component, separators included, and getItemAt casts each one to
     * JMenuItem.
     */
    private static class TopLevelPopupMenu implements TopLevelMenu {
        public TopLevelPopupMenu(JPopupMenu popupMenu) {
            this.popupMenu = popupMenu;
        }

        public void addMenuItem(JMenuItem menuItem, int index) {
            popupMenu.add(menuItem, index == -1 ? getItemCount() : index);
        }

        public void addSeparator(int index) {
            popupMenu.add(new JPopupMenu.Separator(), index == -1 ? getItemCount() : index);
        }

        public int getItemCount() {
            return popupMenu.getComponentCount();
        }

        public JMenuItem getItemAt(int index) {
            return (JMenuItem) popupMenu.getComponent(index);
        }

        public JComponent getTopLevelComponent() {
            return popupMenu;
        }
    
        private JPopupMenu popupMenu;
    }

    /**
     * One open menu and the key codes already given to its direct children.
     */
    private static class MenuInfo {
        public MenuInfo(JMenu menu) {
            this.menu = menu;
            usedMnemonics = new HashSet<Integer>();
        }

        public final JMenu menu;
        public final Set<Integer> usedMnemonics;
    }

    private TopLevelMenu topLevel;
    private Stack<MenuInfo> menuInfoStack;
    private Set<Integer> topUsedMnemonics;
}
