/*
 * FlexDock factory that builds no Dockable objects itself, returning null, and supplies each
 * component by looking its id up in the global UI manager's component factory.
 */
package monitor.ui.docking;

import java.awt.Component;

import monitor.Globals;

import org.flexdock.docking.Dockable;

/**
 * A very simple factory for dockable objects
 */
public class DockableFactory implements org.flexdock.docking.DockableFactory {
    public Dockable getDockable(String dockableId) {
        return null;
    }

    public Component getDockableComponent(String dockableId) {
        return Globals.gUIManager.getComponentFactory().getComponent(dockableId);
    }
}
