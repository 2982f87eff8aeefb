package monitor.ui;

import static org.junit.Assert.*;

import java.awt.Frame;

import org.junit.Test;

public class AboutDialogTest {
	@Test
	public void showsTheLicenceText() {
		AboutDialog dialog = new AboutDialog(new Frame(), true);
		// The text is also the failure message, so a failed run shows what the dialog loaded.
		assertTrue(dialog.licText.getText(), dialog.licText.getText().startsWith("Nios II debug monitor\n\nCopyright"));
		dialog.dispose();
	}
}
