/*
 * Builds a titled Swing panel for one section, where the user picks a memory device from a combo
 * box and types a start offset shown as hex text. Callers set the title with setSectionName and
 * fill the device list with clearMemoryDevices then setMemoryDevices. Only after that should they
 * choose a selection, because a null choice selects index 0 and so needs a non-empty list. The
 * offset is stored and returned as raw text, and nothing here parses it.
 */
package monitor.architecture.nios2.ui;

import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import monitor.ui.components.NumericalTextField;

import org.jdesktop.layout.GroupLayout;

public class SectionConfigPnl extends JPanel {

	public SectionConfigPnl() {
		initComponents();
	}

	/**
	 * The cast relies on the titled border installed in initComponents; replacing the border with
	 * another kind makes this throw ClassCastException.
	 */
	public void setSectionName(String sectionName) {
		((TitledBorder) getBorder()).setTitle(sectionName + " section");
	}

	public void clearMemoryDevices() {
		cbMemoryDevice.removeAllItems();
	}

	/**
	 * Appends after any items already present, so call clearMemoryDevices first to avoid duplicate
	 * entries.
	 */
	public void setMemoryDevices(List<?> memDevs) {
		for (Object memDev : memDevs)
			cbMemoryDevice.addItem(memDev);
	}

	public void setMemoryDevice(Object memDev) {
		// On a non-editable combo box an object not in the list leaves the selection unchanged,
		// and null falls back to the first entry, which throws IllegalArgumentException when the
		// list is empty.
		if (memDev != null)
			cbMemoryDevice.setSelectedItem(memDev);
		else
			cbMemoryDevice.setSelectedIndex(0);
	}

	/**
	 * Returns null while the list is empty.
	 */
	public Object getMemoryDevice() {
		return cbMemoryDevice.getSelectedItem();
	}

	public void setStartOffset(String startOffset) {
		txtStartOffset.setText(startOffset);
	}

	public String getStartOffset() {
		return txtStartOffset.getText();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// JPanel does not pass its enabled state on to its children, so the two input widgets are
		// toggled here by hand.
		super.setEnabled(enabled);

		cbMemoryDevice.setEnabled(enabled);
		txtStartOffset.setEnabled(enabled);
	}

	private void initComponents() {
		//vars
		lblMemoryDevice = new JLabel();
		cbMemoryDevice = new JComboBox();
		lblStartOffset = new JLabel();
		txtStartOffset = new NumericalTextField(16, false);

		//panel
		setBorder(BorderFactory.createTitledBorder("<section name> section"));

		//labels
		lblMemoryDevice.setText("Memory device:");
		lblStartOffset.setText("Start offset in device (hex):");
		
		//default txtfield values
		txtStartOffset.setText("0");

		//layout
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
		setLayout(layout);
		// Labels share one leading column and inputs another; the inputs start at 146 pixels wide
		// and may stretch without bound.
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(lblStartOffset)
					.add(lblMemoryDevice))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(cbMemoryDevice, 0, 146, Short.MAX_VALUE)
					.add(txtStartOffset, GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(lblMemoryDevice)
					.add(cbMemoryDevice, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(lblStartOffset)
					.add(txtStartOffset, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	// Variables declaration
	JLabel lblMemoryDevice;
	JComboBox cbMemoryDevice;
	JLabel lblStartOffset;
	JTextField txtStartOffset;
	// End of variables declaration
}
