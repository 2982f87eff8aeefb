/*
 * Routes log messages to outputs registered per message type. Callers register an Output for a
 * type key with registerMessageType, and log and its shortcuts (debug, info, warning, error) look
 * up that key and forward the message to each registered output in registration order. A message
 * whose type has no registered outputs is dropped without notice. The map of types to outputs is
 * one static HashMap shared by every caller.
 */
package monitor;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class Logger {
    /**
     * Destination for log messages; it receives the type key, the text and the color chosen by the
     * log call.
     */
    public static interface Output {
        public void log(Object msgType, String msg, Color color);
    }
    
    /**
     * Pairs an output with the color used when a message is logged without an explicit color.
     */
    private static class OutputInfo {
        public final Output output;
        public final Color defaultColor;
        
        public OutputInfo(Output output, Color defaultColor) {
            this.output = output;
            this.defaultColor = defaultColor;
        }
    }
    
    /**
     * Type keys are bare objects, so each matches only itself under Object equality; any other
     * object can serve as a custom type key.
     */
    public static final Object MSG_DEBUG = new Object();
    public static final Object MSG_ERROR = new Object();
    public static final Object MSG_INFO = new Object();
    public static final Object MSG_WARNING = new Object();
    
    /**
     * Maps each type key to its outputs in registration order; a key is added only on its first
     * registration.
     */
    private static final Map<Object, Vector<OutputInfo>> msgTypeMap =
        new HashMap<Object, Vector<OutputInfo>>();
    
    public static final Color MSG_INFO_COLOR = Color.BLACK;
    public static final Color MSG_WARNING_COLOR = new Color(0xFF, 0x53, 0x00);
    public static final Color MSG_ERROR_COLOR = Color.RED;
    public static final Color MSG_DEBUG_COLOR = Color.BLACK;
    
    /**
     * Each output gets its own default color, so one message can appear in different colors on
     * different outputs.
     */
    public static void log(Object msgType, String msg) {
        Vector<OutputInfo> outputs = msgTypeMap.get(msgType);
        
        if (outputs != null) {
            for (OutputInfo output : outputs) {
                output.output.log(msgType, msg, output.defaultColor);
            }
        }
    }
    
    /**
     * The given color replaces every output's default color for this message.
     */
    public static void log(Object msgType, String msg, Color color) {
        Vector<OutputInfo> outputs = msgTypeMap.get(msgType);
        
        if (outputs != null) {
            for (OutputInfo output : outputs) {
                output.output.log(msgType, msg, color);
            }
        }
    }
    
    public static void debug(String msg) {
        log(MSG_DEBUG, msg);
    }
    
    public static void debug(String msg, Color color) {
        log(MSG_DEBUG, msg, color);
    }
    
    public static void info(String msg) {
        log(MSG_INFO, msg);
    }
    
    public static void info(String msg, Color color) {
        log(MSG_INFO, msg, color);
    }
    
    public static void warning(String msg) {
        log(MSG_WARNING, msg);
    }
    
    public static void warning(String msg, Color color) {
        log(MSG_WARNING, msg, color);
    }
    
    public static void error(String msg) {
        log(MSG_ERROR, msg);
    }
    
    public static void error(String msg, Color color) {
        log(MSG_ERROR, msg, color);
    }
    
    /**
     * A repeated registration of the same output for a type adds a second entry, so that output
     * then receives each message twice.
     */
    public static void registerMessageType(Object msgType, Output output,
                                           Color defaultColor)
    {
        Vector<OutputInfo> outputs = msgTypeMap.get(msgType);
        
        if (outputs == null) {
            outputs = new Vector<OutputInfo>(1);
            msgTypeMap.put(msgType, outputs);
        }
        
        outputs.add(new OutputInfo(output, defaultColor));
    }
    
    /**
     * Removes only the first entry whose output is the same object (identity, not equals) and
     * returns true, or returns false if none is found; an emptied vector stays in the map.
     */
    public static boolean unregisterMessageType(Object msgType, Output output) {
        Vector<OutputInfo> outputs = msgTypeMap.get(msgType);
        
        if (outputs != null) {
            for (Iterator<OutputInfo> itr = outputs.iterator(); itr.hasNext(); ) {
                OutputInfo info = itr.next();
                
                if (info.output == output) {
                    itr.remove();
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private Logger() { }
}
