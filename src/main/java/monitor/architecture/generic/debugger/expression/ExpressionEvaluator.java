package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.jep.IntegerJEP;
import monitor.misc.NumberFormat;
import monitor.ui.EditExpressionDialog;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

/**
 * Arbitrary expression evaluator. Used for evaluating conditions on breakpoints
 * in the code (e.g. checking register or memory values).
 * <p>
 * How to use:
 * <ul>
 * <li>Get a reference to the debugger's expression evaluator.</li>
 * <li>Create an Expression object and use it to parse a string.</li>
 * <li>Add the expression as a condition on a breakpoint.</li>
 * </ul>
 * 
 */
public class ExpressionEvaluator implements RegisterListener
{
    /**
     * Mapping of register names to register IDs.
     */
    public static class RegisterNameMapping
    {
        public final String name;
        public final int    regId;

        public RegisterNameMapping(String name, int regId)
        {
            this.name = name;
            this.regId = regId;
        }
    }

    /**
     * The JEP parser performing all of the work.
     */
    protected final JEP            parser;

    /** The debugger being used. */
    protected final Debugger       debugger;

    /** The memory to check when reading values from memory via expressions. */
    protected Memory               memory;

    /**
     * Create a new expression evaluator for the specified debugger.
     * 
     * @param debugger
     *            The debugger being used.
     */
    public ExpressionEvaluator(Debugger debugger)
    {
        this.debugger = debugger;
        // A single parser serves every expression: each canParse or evaluate call reparses and
        // replaces the parser's current expression.
        this.parser = new IntegerJEP();

        // Register with the registers module to receive events.
        debugger.getRegisters().addRegisterListener(this);

        // Create a separate memory with the same layout as the real memory so
        // that reads during debug actions do not modify the real memory.
        Memory realMemory = debugger.getMemory();
        // Same block size and block count as the real memory, so reads through either see the same
        // address layout.
        this.memory = new Memory(debugger, realMemory.getBytesPerBlock(), realMemory.getMaxMemoryBlocks());

        // Add a default value of zero for each register name.
        for (RegisterNameMapping mapping : getRegisterNameMappings())
        {
            // Registers read as zero until updateRegisterValues or a change event supplies real
            // values. getRegisterNameMappings runs here, from the constructor, so an override must
            // not depend on subclass instance fields.
            this.parser.addVariable(mapping.name, BigInteger.ZERO);
        }

        // Add memory read operations for each size in memory.
        int[] memoryElementSizes = debugger.getArchitecture().getMemoryElementSizes();
        for (int i = 0; i < memoryElementSizes.length; i++)
        {
            int nBytes = memoryElementSizes[i];
            // The function name gives the width in bits: a 1-byte element becomes "mem8" and a
            // 4-byte element becomes "mem32".
            this.parser.addFunction("mem" + nBytes * 8, new MemoryAccessFunction(nBytes));
        }

        // Save the description of the expression syntax for display in the
        // expression dialog.
        String expressionSyntaxString = getExpressionSyntaxString();
        // The syntax text is built once, here, so later changes to the mappings are not reflected
        // in it.
        debugger.getArchitecture().getUserInterface()
                .setString(EditExpressionDialog.STR_EXPRESSION_SYNTAX_DESCRIPTION, expressionSyntaxString);
    }

    /**
     * Update the parser variable of any register name mapped to the changed
     * register.
     */
    public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue)
    {
        for (RegisterNameMapping mapping : getRegisterNameMappings())
        {
            // Several names may map to one register ID, so every mapping is checked rather than
            // stopping at the first match.
            if (mapping.regId == regId)
            {
                // Adding an existing variable again replaces its value.
                this.parser.addVariable(mapping.name, newValue);
            }
        }
    }

    /**
     * Get the debugger used by this expression evaluator.
     * 
     * @return The debugger used with this expression evaluator.
     */
    public Debugger getDebugger()
    {
        return this.debugger;
    }

    /**
     * Get the memory used by this expression evaluator.
     * 
     * @return The memory used with this expression evaluator.
     */
    public Memory getMemory()
    {
        return this.memory;
    }

    /**
     * Try to parse an expression.
     * 
     * @param expression
     *            The expression to parse.
     * 
     * @return null if no errors occurred and the expression can be parsed.
     *         Otherwise, an error string is returned containing the list of
     *         parse errors encountered during parsing.
     */
    public String canParse(String expression)
    {
        // An empty expression is accepted without calling the parser; evaluateCondition treats it
        // as true.
        if (expression.length() == 0)
        {
            return null;
        }

        this.parser.parseExpression(expression);
        // null when the parse produced no errors.
        return this.parser.getErrorInfo();
    }

    /**
     * Evaluate an expression, returning its value.
     * 
     * @param expression
     *            The expression to evaluate.
     * 
     * @return If successfully evaluated, a BigInteger or Boolean value is
     *         returned depending on the expression. If the expression could not
     *         be evaluated, null is returned.
     */
    public Object evaluate(String expression)
    {
        this.parser.parseExpression(expression);
        // null if the expression had errors or could not be evaluated.
        return this.parser.getValueAsObject();
    }

    /**
     * Evaluate an expression as a condition, returning 'true' or 'false'.
     * 
     * @param expression
     *            The expression to evaluate.
     * 
     * @return true for an empty expression or one that yields no value, the
     *         result for a boolean value, and false for any other value.
     */
    public boolean evaluateCondition(String expression)
    {
        if (expression.equals(""))
        {
            // Assume 'true' if no expression was provided.
            return true;
        }

        // Evaluate the expression.
        this.parser.parseExpression(expression);
        Object value = this.parser.getValueAsObject();

        // Determine the result of the condition based on what type of return
        // value was provided.
        if (value == null)
        {
            // A failed evaluation counts as true, the same as an empty condition.
            return true;
        }
        else if (value instanceof Boolean)
        {
            return ((Boolean)value).booleanValue();
        }
        else
        {
            // A numeric result such as "pc" on its own gives false; a condition needs a comparison
            // such as "pc != 0".
            return false;
        }
    }

    /**
     * Save the current processor register values.
     * 
     * @param registers
     *            The registers to save.
     */
    public void updateRegisterValues(Registers registers)
    {
        for (RegisterNameMapping mapping : getRegisterNameMappings())
        {
            this.parser.addVariable(mapping.name, registers.getValue(mapping.regId));
        }
    }

    /**
     * Refresh the internal values used by the expression evaluator.
     */
    public void refreshValues()
    {
        // Make sure any differences in memory are removed.
        this.memory.setOperationMode(true, Memory.DiffMode.NO_DIFF);
    }

    /**
     * Get a list of the register name mappings. The names provide a means to
     * reference registers in the expressions. For example, it may be easier to
     * write 'pc' or 'sp' instead of looking up their register IDs.
     * 
     * @return The list of register name mappings.
     */
    protected List<RegisterNameMapping> getRegisterNameMappings()
    {
        // None by default; architectures override this to expose register names.
        return Collections.emptyList();
    }

    /**
     * Get a string which describes the syntax for expressions for this
     * architecture.
     * 
     * @return A string containing a description of the syntax for expressions
     *         for this architecture.
     */
    protected String getExpressionSyntaxString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("Syntax\n");
        sb.append("\tRegister values:\n");
        sb.append("\t\t");
        Iterator<RegisterNameMapping> registerIter = getRegisterNameMappings().iterator();
        // Lists at most the first three names, each followed by ", ", then "..."; with no mappings
        // the line is just "...".
        for (int i = 0; registerIter.hasNext() && i < 3; i++)
        {
            RegisterNameMapping registerNameMapping = registerIter.next();
            sb.append(registerNameMapping.name).append(", ");
        }
        sb.append("...\n");
        sb.append("\n\tNumber formats:\n");
        sb.append("\t\tdecimal: ###\n");
        sb.append("\t\thexadecimal: 0x###\n");
        sb.append("\t\toctal: 0###\n");
        sb.append("\t\tbinary: 0b###\n");
        sb.append("\n\tOperators:\n");
        sb.append("\t\t==, !=, <, >, <=, >=, &&, ||\n");
        sb.append("\t\t+, -, *, /, %\n");

        int[] memoryElementSizes = this.debugger.getArchitecture().getMemoryElementSizes();
        sb.append("\n\tAccessing memory:\n");
        for (int i = 0; i < memoryElementSizes.length; i++)
        {
            sb.append("\t\tmem");
            // Uses the same bytes-times-8 naming as the functions registered in the constructor.
            sb.append(memoryElementSizes[i] * 8);
            sb.append("( address ): ");
            sb.append(this.debugger.getArchitecture().getMemoryElementSizeName(memoryElementSizes[i]));
            sb.append(" value at address\n");
        }

        return sb.toString();
    }

    /**
     * Special expression processing function used to read values from memory.
     * <p>
     * The function is typically called in conditional expressions to check
     * values in memory. For example, if a conditional expression of
     * 'mem8(0x5000) == 6' is used, this command will check to see if the byte
     * value at memory address 0x5000 is equal to 6.
     */
    protected class MemoryAccessFunction extends PostfixMathCommand
    {
        protected final int nBytes;

        public MemoryAccessFunction(int nBytes)
        {
            // JEP uses numberOfParameters to require exactly one argument, as in mem32(addr).
            this.numberOfParameters = 1;
            this.nBytes = nBytes;
        }

        public void run(Stack inStack) throws ParseException
        {
            checkStack(inStack); // Check the stack.

            Object param = inStack.pop();
            // Only a numeric address is accepted; a Boolean argument such as mem8(a == b) raises a
            // ParseException.
            if (param instanceof BigInteger)
            {
                BigInteger address = (BigInteger)param;

                // While debug actions are in progress, read from the separate
                // memory so that real memory is not modified. Otherwise read
                // the debugger's memory.
                Memory memory = ExpressionEvaluator.this.debugger.areDebugActionsInProgress() ? ExpressionEvaluator.this.memory
                        : ExpressionEvaluator.this.debugger.getMemory();

                // Read the memory value.
                BigInteger value;
                try
                {
                    value = memory.getValue(address, this.nBytes);
                }
                catch (MemoryAddressException e)
                {
                    Logger.error("ERROR: Memory address '"
                            + ExpressionEvaluator.this.debugger.getArchitecture().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
                            + "' is not aligned to " + this.nBytes + "-byte boundary. Can not evaluate condition.");
                    // On a failed read the function still pushes a value, so evaluation completes
                    // and compares against the unmapped marker. The error appears only in the log.
                    value = Memory.UNMAPPED_VALUE;
                }
                catch (DebuggerException e)
                {
                    Logger.error("ERROR: Error reading from memory address '"
                            + ExpressionEvaluator.this.debugger.getArchitecture().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
                            + ". Can not evaluate condition. (" + e + ")");
                    // Same fallback for any other read failure.
                    value = Memory.UNMAPPED_VALUE;
                }

                // Place the result onto the stack.
                inStack.push(value);
            }
            else
            {
                throw new ParseException("Invalid parameter type");
            }
        }
    }

}
