package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.StringTokenizer;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;

/**
 * An expression that can be passed to the expression evaluator.
 * 
 */
public class Expression {

    /**
     * The string representation of the expression exactly as passed to
     * setExpressionString().
     */
    protected String exprStr;

    /**
     * The preprocessed version of the original expression that can be passed to
     * the expression evaluator.
     */
    protected String ppExprStr;

    /**
     * true if the original expression string could be parsed successfully,
     * false otherwise.
     */
    protected boolean parsed = true;

    /**
     * Regex pattern for matching hexadecimal numbers. Note the exclusion of
     * hexadecimal values that occur immediately before or after any
     * alphanumeric character (which should either be invalid or part of
     * variable names).
     */
    protected static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("\\b0x([a-f0-9]+)\\b");

    /**
     * Regex pattern for matching octal numbers. Note the exclusion of octal
     * numbers that occur immediately before or after any alphanumeric character
     * (which should either be invalid or part of variable names).
     */
    protected static final Pattern OCTAL_PATTERN = Pattern.compile("\\b0([0-7]+)\\b");

    /**
     * Regex pattern for matching binary numbers. Note the exclusion of binary
     * numbers that occur immediately before or after any alphanumeric character
     * (which should either be invalid or part of variable names).
     */
    protected static final Pattern BINARY_PATTERN = Pattern.compile("\\b0b([0-1]+)\\b");

    /**
     * Create a new empty expression.
     */
    public Expression() {
        // Both strings start empty and parsed starts true, so an expression whose string was never
        // set evaluates as a true condition.
        this.exprStr = "";
        this.ppExprStr = "";
    }

    /**
     * Evaluate the expression, returning its value.
     * 
     * @return If successfully evaluated, a BigInteger or Boolean value is
     *         returned depending on the expression. If the expression could not
     *         be evaluated, null is returned.
     */
    public Object evaluate() {
        return Globals.gArch.getDebugger().getExpressionEvaluator().evaluate(this.ppExprStr);
    }

    /**
     * Evaluate the expression as a condition, returning 'true' or 'false'.
     * 
     * @return false if the expression has not been parsed successfully.
     *         Otherwise true for an empty expression or one that yields no
     *         value, the result for a boolean value, and false for any other
     *         value.
     */
    public boolean evaluateCondition() {
        // An expression that failed to parse is never sent to the evaluator, so it can never count
        // as a satisfied condition.
        return this.parsed ? Globals.gArch.getDebugger().getExpressionEvaluator().evaluateCondition(this.ppExprStr) : false;
    }

    /**
     * Gets whether or not the expression string could be successfully parsed.
     * 
     * @return true if the expression string has been successfully parsed, false
     *         otherwise.
     */
    public boolean isParsed() {
        return this.parsed;
    }

    /**
     * Get the original expression string.
     * 
     * @return The original expression string passed to setExpressionString().
     */
    public String getExpressionString() {
        return this.exprStr;
    }

    /**
     * Get the original expression string as a single-line string by replacing
     * any newline characters with spaces.
     * 
     * @return The original expression as a single-line string.
     */
    public String getSingleLineExpressionString() {
        return this.exprStr.replace('\n', ' ');
    }

    /**
     * Set the raw expression string and attempt to parse it.
     * 
     * @param exprStr
     *            The expression string to parse.
     * 
     * @return true if the expression could be parsed successfully, or false if
     *         parsing failed.
     */
    public boolean setExpressionString(String exprStr) {
        this.exprStr = exprStr;

        // Parse the string as an expression.
        this.parsed = false;
        // parse() leaves parsed false if preprocessing or the syntax check fails, so the return
        // value reflects this string only.
        parse();

        return this.parsed;
    }

    /**
     * Attempt to parse the condition being set to verify its syntax.
     */
    private void parse() {
        // Cleared first so that an early return from preprocess() leaves the expression marked
        // unparsed.
        this.parsed = false;

        // Perform any necessary preprocessing.
        if (!preprocess()) {
            return;
        }

        // Check the expression.
        String parseError = Globals.gArch.getDebugger().getExpressionEvaluator().canParse(this.ppExprStr);
        // canParse returns null on success; the error text can span several lines.
        if (parseError != null) {
            Logger.error("Error parsing expression string: ");
            // Each error line is logged separately with an indent under the heading line.
            StringTokenizer tokenizer = new StringTokenizer(parseError, "\n");
            while (tokenizer.hasMoreTokens()) {
                Logger.error("    " + tokenizer.nextToken());
            }
        } else {
            this.parsed = true;
        }
    }

    /**
     * Perform any necessary preprocessing on the raw expression string.
     * <p>
     * Preprocessing lowercases the string and converts hexadecimal, octal, and
     * binary numbers into their equivalent decimal representations.
     * 
     * @return true if successful, or false if a numeric value could not be
     *         preprocessed correctly.
     */
    private boolean preprocess() {
        // Initialize preprocessed string.
        this.ppExprStr = this.exprStr.toLowerCase();

        // Preprocess any hexadecimal values.
        this.ppExprStr = preprocessNumber(this.ppExprStr, HEXADECIMAL_PATTERN, 16);
        // The number patterns only match lowercase prefixes and digits, which is why the string is
        // lowercased first, so "0X1F" is also found. A null result means a number failed to
        // convert, and the whole preprocessing is abandoned.
        if (this.ppExprStr == null) {
            return false;
        }

        // Preprocess any octal values.
        this.ppExprStr = preprocessNumber(this.ppExprStr, OCTAL_PATTERN, 8);
        if (this.ppExprStr == null) {
            return false;
        }

        // Preprocess any binary values.
        this.ppExprStr = preprocessNumber(this.ppExprStr, BINARY_PATTERN, 2);
        if (this.ppExprStr == null) {
            return false;
        }

        // Example: "0x1F + 010 == 0b11" becomes "31 + 8 == 3". A leading zero therefore marks
        // octal, and "09" matches no pattern and is left as it is.
        return true;
    }

    /**
     * Replace all numbers matching the specified pattern in a string with their
     * decimal BigInteger equivalents.
     * 
     * @param s
     *            The string to perform the substitution on.
     * @param p
     *            The pattern of numbers to replace in the string.
     * @param radix
     *            The radix used for parsing the number in the specified string.
     * 
     * @return A new string with any occurrences of the specified pattern
     *         replaced with a decimal BigInteger string representation of the
     *         original value, or null if a numerical value could not be
     *         parsed. If the pattern is not found, the original content is
     *         returned without any modifications.
     */
    private String preprocessNumber(String s, Pattern p, int radix) {
        // Sized to the input as a starting capacity; decimal text may be longer or shorter than
        // the original.
        StringBuilder sb = new StringBuilder(s.length());

        // Apply specified pattern match to replace values in radix.
        Matcher m = p.matcher(s);
        // End index of the previous match; the text between matches is copied unchanged.
        int lastEnd = 0;
        while (m.find()) {
            MatchResult mr = m.toMatchResult();

            // Parse the numerical value.
            BigInteger iVal;
            try {
                // Group 1 holds only the digits, without the 0x, 0 or 0b prefix.
                iVal = new BigInteger(mr.group(1), radix);
            } catch (NumberFormatException e) {
                Logger.error("Numerical value '" + mr.group() + "' exceeds allowable range.");
                // A single bad number rejects the whole expression.
                return null;
            }

            // Replace the value in the string.
            sb.append(s.substring(lastEnd, mr.start()));
            // The match, including its prefix, is replaced by the decimal digits of the value.
            sb.append(iVal.toString());
            lastEnd = mr.end();
        }

        // Append any unprocessed data in the string.
        sb.append(s.substring(lastEnd, s.length()));

        return sb.toString();
    }

}
