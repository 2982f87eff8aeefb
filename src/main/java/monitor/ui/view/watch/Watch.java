package monitor.ui.view.watch;

import monitor.architecture.generic.debugger.expression.Expression;
import monitor.misc.NumberFormat;

/**
 * One watch entry: an expression, its last evaluated value, a changed flag and an optional number
 * format, where null means the renderer's default.
 */
class Watch {

	protected NumberFormat	numberFormat;
	protected Expression	expr;
	protected Object		exprValue;
	protected boolean		valueDiff;

	public Watch() {
		super();

		expr = new Expression();
		exprValue = null;
		valueDiff = false;

		numberFormat = null;
	}

	public Expression getExpression() {
		return expr;
	}

	public Object getValue() {
		return exprValue;
	}
	
	public boolean hasChanged() {
		return valueDiff;
	}

	/**
	 * Updates the {@code Watch}'s expression
	 * value as well as the {@code Watch}'s {@code hasChanged()}
	 * property.
	 * If {@code forceHasChanged} is true, {@code hasChanged()} is
	 * set to true IFF the current expression value is not null and 
	 * different from the last one. If {@code forceHasChanged} is
	 * false, {@code hasChanged()} remains true if it was true before
	 * the call or it turns to true ONLY IF the current expression value
	 * is not null and different from the last one. 
	 * 
	 * @param forceHasChanged true when {@code hasChanged()} shall
	 * be overwritten, false when it shall only be updated.
	 */
	public void update(boolean forceHasChanged) {
		// An unparsed expression has no value and is never reported as changed.
		if(expr.isParsed()) {
			//evaluate watch expression
			Object value = expr.evaluate();
			
			//value is considered different when a previous
			//value exists and the new value isn't null and
			//isn't equal to the previous one
			boolean valueDiffOnUpdate = (exprValue != null && value != null && !value.equals(exprValue));

			// Example: with values 5, 7, 7, a forced update leaves the flag false on the third
			// call, while an unforced one keeps it true.
			if(forceHasChanged) {
				valueDiff = valueDiffOnUpdate;
			}
			else if(valueDiffOnUpdate) {
				valueDiff = valueDiffOnUpdate;
			}

			// The new value is stored even when null, so after a failed evaluation the next
			// successful one cannot count as a change.
			exprValue = value;
		}
		else {
			exprValue = null;
			valueDiff = false;
		}
	}

	public void setExpressionString(String exprString) {
		//set expression string
		expr.setExpressionString(exprString);

		//reset previous expression value and change status
		exprValue = null;
		valueDiff = false;
	}

	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(NumberFormat numberFormat) {
		this.numberFormat = numberFormat;
	}
}
