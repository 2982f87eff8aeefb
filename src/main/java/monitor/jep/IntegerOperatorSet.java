/*
 * Replaces the expression parser's standard operators with versions that pop BigInteger operands
 * from the evaluation stack and push a BigInteger or Boolean result. Operands come off the stack
 * in reverse order, so the order-sensitive operators first pop everything into an array indexed
 * left to right and then fold from the first operand. Comparisons and logical operators push
 * Boolean values. The logical operators and Not accept either a Boolean or an integer, which
 * counts as true when nonzero, so a comparison result can feed a logical operator.
 */
package monitor.jep;

import java.math.BigInteger;
import java.util.Stack;

import org.nfunk.jep.Operator;
import org.nfunk.jep.OperatorSet;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

class IntegerOperatorSet extends OperatorSet {

	/**
	 * Only the operators assigned here change; any other operator the base set defines keeps its
	 * inherited implementation.
	 */
	public IntegerOperatorSet() {
		super();

		// replace the standard operators with ones that work on BigInteger operands
		OP_ADD = new Operator("Add", "+", new Add());
		OP_AND = new Operator("And", "&&", new LogicalAnd());
		OP_DIVIDE = new Operator("Divide", "/", new Divide());
		OP_EQ = new Operator("Eq", "==", new Eq());
		OP_GE = new Operator("Ge", ">=", new Ge());
		OP_GT = new Operator("Gt", ">", new Gt());
		OP_LE = new Operator("Le", "<=", new Le());
		OP_LT = new Operator("Lt", "<", new Lt());
		OP_MOD = new Operator("Mod", "%", new Mod());
		OP_MULTIPLY = new Operator("Multiply", "*", new Multiply());
		OP_NE = new Operator("Ne", "!=", new Ne());
		OP_NOT = new Operator("Not", "!", new Not());
		OP_OR = new Operator("Or", "||", new LogicalOr());
		OP_POWER = new Operator("Power", "^", new Power());
		OP_SUBTRACT = new Operator("Subtract", "-", new Subtract());
		OP_UDIVIDE = new Operator("UDivide", "/", new UDivide());
		OP_UMINUS = new Operator("UMinus", "-", new UMinus());
	}

	/**
	 * Add.
	 */
	private static class Add extends PostfixMathCommand {
		/**
		 * A parameter count of -1 lets any number of operands through; since addition commutes,
		 * the order in which they are popped does not matter.
		 */
		public Add() {
			numberOfParameters = -1;
		}

		public void run(Stack stack) throws ParseException {
			checkStack(stack);
			BigInteger result = BigInteger.ZERO;
			for (int i = 0; i < curNumberOfParameters; ++i)
				result = result.add((BigInteger) stack.pop());
			stack.push(result);
		}
	}

	/**
	 * Subtract.
	 */
	private static class Subtract extends PostfixMathCommand {
		public Subtract() {
			numberOfParameters = -1;
		}

		/**
		 * Rejects fewer than two operands; one-operand negation is the separate UMinus command.
		 */
		public boolean checkNumberOfParameters(int n) {
			return n >= 2;
		}

		/**
		 * Pops all but the bottom operand and subtracts each from zero, then adds the bottom one:
		 * for a - b - c the stack holds a, b, c and the result is 0 - c - b + a = a - b - c.
		 */
		public void run(Stack stack) throws ParseException {
			checkStack(stack);
			BigInteger result = BigInteger.ZERO;
			for (int i = 1; i < curNumberOfParameters; ++i)
				result = result.subtract((BigInteger) stack.pop());
			result = result.add((BigInteger) stack.pop());
			stack.push(result);
		}
	}

	/**
	 * Multiply.
	 */
	private static class Multiply extends PostfixMathCommand {
		public Multiply() {
			numberOfParameters = -1;
		}

		public boolean checkNumberOfParameters(int n) {
			return n >= 2;
		}

		/**
		 * The first pop seeds the product, so no identity value is needed; multiplication
		 * commutes, so pop order does not matter.
		 */
		public void run(Stack stack) throws ParseException {
			checkStack(stack);
			BigInteger result = (BigInteger) stack.pop();
			for (int i = 1; i < curNumberOfParameters; ++i)
				result = result.multiply((BigInteger) stack.pop());
			stack.push(result);
		}
	}

	/**
	 * Signed divide.
	 */
	private static class Divide extends PostfixMathCommand {
		public Divide() {
			numberOfParameters = -1;
		}

		public boolean checkNumberOfParameters(int n) {
			return n >= 2;
		}

		/**
		 * Fills args from the top of the stack down so that args[0] is the leftmost operand, then
		 * divides left to right with truncation toward zero: 7 / 2 gives 3 and -7 / 2 gives -3. A
		 * zero divisor throws ArithmeticException.
		 */
		public void run(Stack stack) throws ParseException {
			checkStack(stack);
			BigInteger[] args = new BigInteger[curNumberOfParameters];
			for (int i = args.length - 1; i >= 0; --i)
				args[i] = (BigInteger) stack.pop();

			BigInteger result = args[0];
			for (int i = 1; i < args.length; ++i)
				result = result.divide(args[i]);

			stack.push(result);
		}
	}

	/**
	 * Unary divide (reciprocal, 1 / x).
	 */
	private static class UDivide extends PostfixMathCommand {
		public UDivide() {
			numberOfParameters = 1;
		}

		/**
		 * Integer reciprocal gives 1 for 1 and -1 for -1, gives 0 for any value of magnitude 2 or
		 * more, and throws ArithmeticException for 0.
		 */
		public void run(Stack stack) throws ParseException {
			checkStack(stack);
			BigInteger arg = (BigInteger) stack.pop();
			stack.push(BigInteger.ONE.divide(arg));
		}
	}

	/**
	 * greater than PostfixMathCommand class to calculate gt (">")
	 */
	private static class Gt extends PostfixMathCommand {
		public Gt() {
			numberOfParameters = 2;
		}

		/**
		 * The right operand is on top, so it is popped first; both operands must be BigInteger,
		 * and the comparison result is pushed as a Boolean.
		 */
		public void run(Stack s) throws ParseException {
			checkStack(s);
			Object param1 = s.pop();
			Object param0 = s.pop();
			boolean res = ((BigInteger) param0).compareTo((BigInteger) param1) > 0;
			s.push(res);
		}
	}

	/**
	 * less than PostfixMathCommand class to calculate lt ("<")
	 */
	private static class Lt extends PostfixMathCommand {
		public Lt() {
			numberOfParameters = 2;
		}

		public void run(Stack s) throws ParseException {
			checkStack(s);
			Object param1 = s.pop();
			Object param0 = s.pop();
			boolean res = ((BigInteger) param0).compareTo((BigInteger) param1) < 0;
			s.push(res);
		}
	}

	/**
	 * greater than or equal to PostfixMathCommand class to calculate ge (">=")
	 */
	private static class Ge extends PostfixMathCommand {
		public Ge() {
			numberOfParameters = 2;
		}

		public void run(Stack s) throws ParseException {
			checkStack(s);
			Object param1 = s.pop();
			Object param0 = s.pop();
			boolean res = ((BigInteger) param0).compareTo((BigInteger) param1) >= 0;
			s.push(res);
		}
	}

	/**
	 * less than or equal to PostfixMathCommand class to calculate le ("<=")
	 */
	private static class Le extends PostfixMathCommand {
		public Le() {
			numberOfParameters = 2;
		}

		public void run(Stack s) throws ParseException {
			checkStack(s);
			Object param1 = s.pop();
			Object param0 = s.pop();
			boolean res = ((BigInteger) param0).compareTo((BigInteger) param1) <= 0;
			s.push(res);
		}
	}

	/**
	 * equal to PostfixMathCommand class to calculate eq ("==")
	 */
	private static class Eq extends PostfixMathCommand {
		public Eq() {
			numberOfParameters = 2;
		}

		public void run(Stack s) throws ParseException {
			checkStack(s);
			Object param1 = s.pop();
			Object param0 = s.pop();
			boolean res = ((BigInteger) param0).compareTo((BigInteger) param1) == 0;
			s.push(res);
		}
	}

	/**
	 * not equal to PostfixMathCommand class to calculate ne ("!=")
	 */
	private static class Ne extends PostfixMathCommand {
		public Ne() {
			numberOfParameters = 2;
		}

		public void run(Stack s) throws ParseException {
			// Equality and inequality use compareTo, so they compare numeric value.
			checkStack(s);
			Object param1 = s.pop();
			Object param0 = s.pop();
			boolean res = ((BigInteger) param0).compareTo((BigInteger) param1) != 0;
			s.push(res);
		}
	}

	/**
	 * logical AND PostfixMathCommand class
	 */
	private static class LogicalAnd extends PostfixMathCommand {
		public LogicalAnd() {
			numberOfParameters = -1;
		}

		public boolean checkNumberOfParameters(int n) {
			return n >= 2;
		}

		/**
		 * Pops every operand without short-circuiting; a BigInteger counts as true when nonzero
		 * and a Boolean as itself, so 3 && 0 gives false, and any other operand type raises
		 * ParseException.
		 */
		public void run(Stack inStack) throws ParseException {
			checkStack(inStack); // check the stack

			boolean accum = true; // accumulated result
			Object param;
			for (int i = 0; i < curNumberOfParameters; i++) {
				// get parameter from stack
				param = inStack.pop();

				if (param instanceof BigInteger)
					accum &= ((BigInteger) param).compareTo(BigInteger.ZERO) != 0;
				else if (param instanceof Boolean)
					accum &= (Boolean) param;
				else
					throw new ParseException("Invalid operand type for logical AND operation.");
			}
			// push the result on the inStack
			inStack.push(accum);
		}
	}

	/**
	 * logical OR PostfixMathCommand class
	 */
	private static class LogicalOr extends PostfixMathCommand {
		public LogicalOr() {
			numberOfParameters = -1;
		}

		public boolean checkNumberOfParameters(int n) {
			return n >= 2;
		}

		/**
		 * Uses the same operand rules as LogicalAnd but accumulates with OR, starting from false,
		 * so 0 || 5 gives true.
		 */
		public void run(Stack inStack) throws ParseException {
			checkStack(inStack); // check the stack

			boolean accum = false; // accumulated result
			Object param;
			for (int i = 0; i < curNumberOfParameters; i++) {
				// get parameter from stack
				param = inStack.pop();

				if (param instanceof BigInteger)
					accum |= ((BigInteger) param).compareTo(BigInteger.ZERO) != 0;
				else if (param instanceof Boolean)
					accum |= (Boolean) param;
				else
					throw new ParseException("Invalid operand type for logical OR operation.");
			}
			// push the result on the inStack
			inStack.push(accum);
		}
	}

	/**
	 * NOT PostfixMathCommand class
	 */
	private static class Not extends PostfixMathCommand {
		public Not() {
			numberOfParameters = 1;
		}

		public void run(Stack s) throws ParseException {
			checkStack(s);
			Object param = s.pop();
			// Zero yields true and any nonzero value yields false; a Boolean is negated.
			boolean res;
			if (param instanceof Boolean)
				res = !(Boolean) param;
			else
				res = ((BigInteger) param).compareTo(BigInteger.ZERO) == 0;
			s.push(res);
		}
	}

	/**
	 * Modulus.
	 */
	private static class Mod extends PostfixMathCommand {
		public Mod() {
			numberOfParameters = -1;
		}

		public boolean checkNumberOfParameters(int n) {
			return n >= 2;
		}

		/**
		 * Folds the remainder left to right, with the sign following the dividend: -7 % 3 gives -1
		 * and 7 % -3 gives 1. A zero divisor throws ArithmeticException.
		 */
		public void run(Stack stack) throws ParseException {
			checkStack(stack);
			BigInteger[] args = new BigInteger[curNumberOfParameters];
			for (int i = args.length - 1; i >= 0; --i)
				args[i] = (BigInteger) stack.pop();

			BigInteger result = args[0];
			for (int i = 1; i < curNumberOfParameters; ++i)
				result = result.remainder(args[i]);

			stack.push(result);
		}
	}

	/**
	 * Power.
	 */
	private static class Power extends PostfixMathCommand {
		public Power() {
			numberOfParameters = -1;
		}

		public boolean checkNumberOfParameters(int n) {
			return n >= 2;
		}

		/**
		 * Folds left, so the operands 2, 3, 2 give (2^3)^2 = 64; each exponent is read with
		 * intValue, and BigInteger.pow throws ArithmeticException for a negative exponent.
		 */
		public void run(Stack stack) throws ParseException {
			checkStack(stack);
			BigInteger[] args = new BigInteger[curNumberOfParameters];
			for (int i = args.length - 1; i >= 0; --i)
				args[i] = (BigInteger) stack.pop();

			BigInteger result = args[0];
			for (int i = 1; i < curNumberOfParameters; ++i)
				result = result.pow(args[i].intValue());

			stack.push(result);
		}
	}

	/**
	 * Unary minus (i.e., negate)
	 */
	private static class UMinus extends PostfixMathCommand {
		public UMinus() {
			numberOfParameters = 1;
		}

		/**
		 * Negates the single operand, so 5 becomes -5.
		 */
		public void run(Stack stack) throws ParseException {
			checkStack(stack);
			BigInteger param = (BigInteger) stack.pop();
			stack.push(param.negate());
		}
	}
}
