package monitor.architecture.generic.debugger.terminal;

/**
 * A terminal control sequence read from the terminal backend: its type and the parameters that
 * came with it.
 */
public class Command {
    /**
     * Command types, each with the VT100 sequence it is read from (n, row and col stand for the
     * decimal parameters).
     */
    public enum Type {
        ERASE_SCREEN,           // ESC[2J
        ERASE_TO_SCREEN_BOTTOM, // ESC[J or ESC[0J
        ERASE_TO_SCREEN_TOP,    // ESC[1J
        ERASE_TO_LINE_END,      // ESC[K or ESC[0K
        ERASE_TO_LINE_START,    // ESC[1K
        ERASE_LINE,             // ESC[2K
        ENABLE_LINE_WRAP,       // ESC[7h
        DISABLE_LINE_WRAP,      // ESC[7l
        CURSOR_UP,              // ESC[nA
        CURSOR_DOWN,            // ESC[nB
        CURSOR_RIGHT,           // ESC[nC
        CURSOR_LEFT,            // ESC[nD
        CURSOR_HOME,            // ESC[row;colH or ESC[H
        CURSOR_POSITION,        // ESC[row;colf
        SAVE_CURSOR_POS,        // ESC[s
        UNSAVE_CURSOR_POS,      // ESC[u
        QUERY_CURSOR_POSITION   // ESC[6n
    }
    
    private final Type type;
    /**
     * The array is kept as given, and getParams hands out this same array, so a caller that
     * changes it changes the command.
     */
    private final String[] params;
    
    /**
     * @param type Command type.
     * @param params The ';'-separated parameters of the sequence, none if it had no parameter
     *        text.
     */
    public Command(Type type, String[] params) {
        this.type = type;
        this.params = params;
    }
    
    public Type getType() {
        return type;
    }
    
    public String[] getParams() {
        return params;
    }
    
    /**
     * Returns null for a parameter the sequence did not have, so that parsing it as a number
     * fails like parsing a malformed one.
     */
    public String getParam(int index) {
        // An index past the end gives null rather than throwing. A negative index still throws,
        // since it passes this test.
        return (index < params.length ? params[index] : null);
    }
}
