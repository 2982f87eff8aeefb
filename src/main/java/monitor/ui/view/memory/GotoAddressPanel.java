package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumericalTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * This panel provides the user with the ability to "warp" to an arbitrary
 * address in the memory display.
 */
public class GotoAddressPanel extends JPanel implements KeyListener {
	/**
	 * This display is the target that the Go action moves to the entered address.
	 */
	protected MemoryDisplay memoryDisplay;
	
    // Variables declaration - do not modify
    JButton btnGo;
    JButton btnHide;
    protected JLabel jLabel1;
    JSeparator jSeparator1;
    protected JLabel lbl;
    protected JTextField txtAddress;
    // End of variables declaration

    /** Creates new form GotoAddressPanel */
    public GotoAddressPanel(MemoryDisplay memoryDisplay) {
        initComponents();
        
        // Set after initComponents(), which never reads this field; the Go action is the only
        // place that uses it.
        this.memoryDisplay = memoryDisplay;
        // The panel listens to its own address field, which routes the Enter key to the Go action.
        txtAddress.addKeyListener(this);
    }

	/**
	 * Enables or disables the entire panel.
	 * 
	 * @param	enabled		If true, the components on this panel will be turned
	 * 						on. If false, they will be turned off.
	 */
	public void setEnabled(boolean enabled) {
		Component[] components = getComponents();
		// The Hide button stays enabled so the panel can be dismissed even while everything else
		// on it is disabled.
		for (int i = 0; i < components.length; i++)
			// Make sure the "Hide" button always stays enabled.
			components[i].setEnabled(components[i] == btnHide ? true : enabled);
		
		// The children are changed first, then the panel's own enabled state.
		super.setEnabled(enabled);
	}

	/**
	 * Activates this panel.
	 */
	public void activate() {
		// The panel is shown before the focus request is queued, so the field can be focused once
		// that request runs.
		setVisible(true);
		focusAndSelectAddress();
	}

	/**
	 * Called when key events occur in the address text field.
	 * 
	 * @param	evt		The key event.
	 */
	public void keyPressed(KeyEvent evt) {
		// Trigger the "Go" button if the [Enter] key is pressed.
		if (evt.getKeyCode() == KeyEvent.VK_ENTER)
			btnGoActionPerformed(null);
	}

	/**
	 * Only key presses matter; released and typed events are ignored.
	 */
	@Override
	public void keyReleased(KeyEvent e) { }

	@Override
	public void keyTyped(KeyEvent e) { }
	
	/**
	 * Focus on the address entry field and select all of the text.
	 */
	protected void focusAndSelectAddress() {
		// Deferred to the event queue so focus and selection are applied after the current event
		// finishes; calling this from activate() right after setVisible(true) may otherwise run
		// before the field can take focus.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				txtAddress.requestFocusInWindow();
				txtAddress.selectAll();
			}
		});
	}

    private void initComponents() {
        lbl = new JLabel();
        // NumericalTextField takes 16 and false as constructor arguments; the label below tells
        // the user to type the address in hexadecimal.
        txtAddress = new NumericalTextField(16, false);
        btnGo = new JButton();
        btnHide = new JButton();
        jSeparator1 = new JSeparator();
        jLabel1 = new JLabel();

        setBorder(BorderFactory.createEtchedBorder());
        lbl.setFont(new Font("Tahoma", 1, 11));
        lbl.setText("Goto memory address");

        txtAddress.setFont(new Font("Monospaced", 0, 12));
        txtAddress.setHorizontalAlignment(SwingConstants.RIGHT);

        btnGo.setMnemonic('G');
        btnGo.setText("Go");
        btnGo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGoActionPerformed(evt);
            }
        });

        btnHide.setText("Hide");
        btnHide.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnHideActionPerformed(evt);
            }
        });

        jSeparator1.setOrientation(SwingConstants.VERTICAL);

        jLabel1.setText("Address (hex):");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(lbl)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtAddress, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnGo)
                .addPreferredGap(LayoutStyle.RELATED, 83, Short.MAX_VALUE)
                .add(btnHide)
                .addContainerGap())
        );

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, jSeparator1, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(lbl)
                        .add(btnHide)
                        .add(jLabel1)
                        .add(txtAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(btnGo)))
                .addContainerGap())
        );
    }

    protected void btnGoActionPerformed(ActionEvent evt) {
    	// Get the text contains in the address entry field.
    	String address = txtAddress.getText();
    	// This stays null only when parsing throws, and that path returns before the value is
    	// used.
    	BigInteger addressValue = null;
    	
    	// Parse the address text.
    	try {
	    	// Parsing and both range checks share one try block, so a malformed string and an
	    	// out-of-range value each show a dialog and return without moving the display.
	    	addressValue = 
	    			Globals.gArch.convertStringToMemoryAddressValue(address, NumberFormat.UNSIGNED_HEXADECIMAL);
	    	
	    	// Make sure the address is valid.
	    	if (addressValue.signum() < 0 || addressValue.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0) {
	    		JOptionPane.showMessageDialog(
	    				this, "The address '" + address + 
	    				"' is outside the valid address space range.", 
	    				Globals.gArch.getUserInterface().getString(
	    						UserInterface.STR_PROGRAM_BASE_NAME) + 
	    				" - Goto memory address", 
	    				JOptionPane.ERROR_MESSAGE);
	    		// Refocusing and selecting the rejected text lets the user type a replacement
	    		// right away.
	    		focusAndSelectAddress();
	    		return;
	    	}
			
    	} catch (NumberFormatException e) {
			// Notify the user about the invalid entry.
    		JOptionPane.showMessageDialog(
    				this, "The entry '" + address + "' is not a valid hexadecimal address string.", 
    				Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Goto memory address", 
    				JOptionPane.ERROR_MESSAGE);
    		focusAndSelectAddress();
    		return;
    	}

    	// Display the address.
    	memoryDisplay.displayAddress(addressValue);
    }

    private void btnHideActionPerformed(ActionEvent evt) {
    	// Hiding only changes visibility; the typed address stays in the field for the next
    	// activate().
    	setVisible(false);
    }
}
