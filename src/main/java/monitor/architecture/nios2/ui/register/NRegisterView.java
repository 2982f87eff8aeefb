/*
 * Register view whose table comes from NTableModel, created through the generic view's factory
 * method.
 */
package monitor.architecture.nios2.ui.register;

import monitor.ui.view.register.RegisterView;
import monitor.ui.view.register.TableModel;

public class NRegisterView extends RegisterView {

	@Override
	protected TableModel createTableModel() {
		return new NTableModel();
	}
}
