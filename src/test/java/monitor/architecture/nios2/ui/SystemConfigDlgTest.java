/*
 * Drives SystemConfigDlg as a user would: a Swing Timer checks every 20 ms for dialogs above the
 * configuration dialog. It answers file choosers with ptfFile, and it records the message of each
 * option pane before closing it. The first test picks the example system's devices and checks the
 * configuration that OK returns. The second gives an unparsable PTF and checks that OK leaves the
 * dialog open, that Cancel returns CANCEL with no configuration, and that two messages were shown.
 */
package monitor.architecture.nios2.ui;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import monitor.Globals;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.SystemConfig;

import org.junit.After;
import org.junit.Test;

public class SystemConfigDlgTest {
	private static final String CABLE = "Emulated-Board [qemu-0]";

	private SystemConfigDlg dlg;
	private SystemConfigDlg.DlgAction action;
	private File ptfFile;
	private final List<Object> messages = new ArrayList<Object>();

	/** The user in the dialogs over the configuration dialog: picks ptfFile, notes and closes messages. */
	private final Timer user = new Timer(20, e -> {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog && w != dlg) {
				// Component 0 must be a JFileChooser or a JOptionPane; any other dialog would fail
				// the cast.
				Object c = ((JDialog) w).getContentPane().getComponent(0);
				if (c instanceof JFileChooser) {
					((JFileChooser) c).setSelectedFile(ptfFile);
					((JFileChooser) c).approveSelection();
				} else {
					messages.add(((JOptionPane) c).getMessage());
					w.dispose();
				}
			}
		}
	});

	/** Opens the dialog as Nios II → Configure system... does, browses for ptfFile, then does the steps. */
	private void configure(File ptfFile, Runnable steps) throws Exception {
		this.ptfFile = ptfFile;
		Nios2 nios2 = new Nios2();
		nios2.init(new String[0]);
		Globals.gArch = nios2;
		// The timer starts first so it is already polling when the browse button opens the file
		// chooser.
		user.start();
		// showDialog is modal and blocks inside invokeAndWait, so configure returns only after the
		// dialog has closed.
		SwingUtilities.invokeAndWait(() -> {
			dlg = new SystemConfigDlg(new JFrame(), true, nios2, nios2.getSystemConfig());
			// Queued before showDialog, this runs inside the modal dialog's event loop. The steps
			// therefore act on the showing dialog, after the timer has approved the chooser.
			SwingUtilities.invokeLater(() -> {
				dlg.btnPTFBrowse.doClick();
				steps.run();
			});
			action = dlg.showDialog();
		});
	}

	@After
	public void stopUser() {
		user.stop();
	}

	@Test(timeout = 30000)
	public void okGivesTheChosenConfiguration() throws Exception {
		configure(new File("example/system.ptf"), () -> {
			dlg.cbCable.setSelectedItem(CABLE);
			dlg.cbCPU.setSelectedItem("cpu");
			dlg.pnlTextSection.cbMemoryDevice.setSelectedItem("sdram/s1");
			// Start offsets are read as hexadecimal: "100" gives 0x100 and "800" gives 0x800.
			dlg.pnlTextSection.txtStartOffset.setText("100");
			dlg.pnlDataSection.cbMemoryDevice.setSelectedItem("onchip_mem/s1");
			dlg.pnlDataSection.txtStartOffset.setText("800");
			dlg.cbTerminal.setSelectedItem("jtag_uart");
			dlg.btnOk.doClick();
			dlg.dispose();
		});
		assertEquals("[]", messages.toString());
		assertEquals(SystemConfigDlg.DlgAction.OK, action);
		SystemConfig config = dlg.getSystemConfig();
		assertTrue(config.isValid());
		assertEquals(new File("example/system.ptf").getCanonicalPath(), config.getSystemPTF().getFileName());
		assertEquals(CABLE, config.getCable());
		assertEquals("cpu", config.getCPUDevice());
		assertEquals(0, config.getCPUDeviceJTAGHubInstanceID());
		assertEquals("sdram/s1", config.getTextMemoryDevice());
		assertEquals(0x100, config.getTextMemoryStartOffset());
		assertEquals("onchip_mem/s1", config.getDataMemoryDevice());
		assertEquals(0x800, config.getDataMemoryStartOffset());
		assertEquals("jtag_uart", config.getTerminalDevice());
		assertEquals(0, config.getTerminalDeviceID());
	}

	@Test(timeout = 30000)
	public void unparsablePTFIsReportedAndOkRefused() throws Exception {
		File bad = File.createTempFile("bad", ".ptf");
		bad.deleteOnExit();
		// The MODULE section and the SYSTEM section are both left without their closing braces.
		Files.writeString(bad.toPath(), "SYSTEM sys\n{\n  MODULE cpu\n");
		boolean[] openAfterOk = new boolean[1];
		configure(bad, () -> {
			dlg.btnOk.doClick();
			// OK is refused, so the dialog must still be showing.
			openAfterOk[0] = dlg.isShowing();
			dlg.btnCancel.doClick();
		});
		assertTrue(openAfterOk[0]);
		assertEquals(SystemConfigDlg.DlgAction.CANCEL, action);
		// The first message names the bad file; the second follows the refused OK.
		assertEquals(2, messages.size());
		assertTrue(messages.get(0).toString().contains(bad.getName()));
		assertNull(dlg.getSystemConfig());
	}
}
