/*
 * Register window wrapping an NRegisterView under the given storage identifier.
 */
package monitor.architecture.nios2.ui.register;

import monitor.ui.RegisterWindow;

public class NRegisterWindow extends RegisterWindow {

	public NRegisterWindow(String storageIdentifier) {
		super(storageIdentifier, new NRegisterView());
	}
}
