/*
 * Keeps a list of listeners and calls one reflective Method on each of them, always on the Swing
 * event thread. Calls may run at once, wait for the event thread, or be queued to run later. While
 * listeners are being called, additions and removals go to a copy that replaces the list once the
 * loop ends, so listeners can register or unregister themselves from inside a callback without
 * disturbing the running loop.
 */
package monitor.ui;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class EventListenerList<Listener> {
    public EventListenerList() {
        listeners = new Vector<Listener>(1); 
        modListeners = null;
        invocationInProgress = false;
    }
    
    /**
     * During a callback, changes go to a copy taken from the current list; several changes in one
     * callback pile up in that same copy.
     */
    public void addListener(Listener listener) {
        if (invocationInProgress) {
            if (modListeners == null) {
                modListeners = new Vector<Listener>(listeners);
            }
            
            modListeners.add(listener);
        } else {
            listeners.add(listener);
        }
    }
    
    /**
     * Returns whether the listener was found, in the copy during a callback or in the live list
     * otherwise.
     */
    public boolean removeListener(Listener listener) {
        if (invocationInProgress) {
            if (modListeners == null) {
                modListeners = new Vector<Listener>(listeners);
            }
            
            return modListeners.remove(listener);
        } else {
            return listeners.remove(listener);
        }
    }
    
    /**
     * Synchronous by default: the caller returns only after every listener has run.
     */
    public void invoke(Method method, Object... params) {
        invoke(true, method, params);
    }
    
    public void invoke(boolean sync, Method method, Object... params) {
        if (! sync) {
            SwingUtilities.invokeLater(new EventInvokeThread(method, params));
        } else {
            Toolkit.getDefaultToolkit().getSystemEventQueue();

            // Already on the event thread the listeners run directly, since invokeAndWait cannot
            // be called from that thread.
            if (EventQueue.isDispatchThread()) {
                invokeInternal(method, params);
            } else {
                try {
                    // Blocks until the queued call has run; interruption or an exception thrown
                    // inside is rethrown unchecked.
                    SwingUtilities.invokeAndWait(new EventInvokeThread(method, params));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
    
    private void invokeInternal(Method method, Object... params) {
        invocationInProgress = true;
        
        for (Object listener : listeners) {
            try {
                // The method must be callable on every listener with these parameters; an
                // exception from any listener stops the loop and is rethrown unchecked.
                method.invoke(listener, params);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        invocationInProgress = false;
        
        // Pending changes take effect only after the loop, so a listener added during a callback
        // is first called on the next invoke.
        if (modListeners != null) {
            listeners = modListeners;
            modListeners = null;
        }
    }
    
    private class EventInvokeThread implements Runnable {
        
        private final Method method;
        private final Object[] methodParams;
        
        public EventInvokeThread(Method method, Object[] methodParams) {
            this.method = method;
            this.methodParams = methodParams;
        }
        
        public void run() {
            invokeInternal(method, methodParams);
        }
    }
    
    private Vector<Listener> listeners;
    private Vector<Listener> modListeners;
    private boolean invocationInProgress;
}
