/*
 * Supplies BigInteger values to the expression parser, so every literal and constant is an
 * integer; fractional input is truncated toward zero and complex input is rejected.
 */
package monitor.jep;

import java.math.BigInteger;

import org.nfunk.jep.type.Complex;
import org.nfunk.jep.type.NumberFactory;

class IntegerNumberFactory implements NumberFactory {
	public IntegerNumberFactory() {
	}

	public Object createNumber(boolean bool) {
		return BigInteger.valueOf(bool ? 1 : 0);
	}

	public Object createNumber(Complex complex)
	{
		throw new UnsupportedOperationException("Complex numbers are not supported.");
	}

	/**
	 * The long cast drops the fraction toward zero: 2.9 becomes 2 and -2.9 becomes -2.
	 */
	public Object createNumber(double number) {
		return BigInteger.valueOf((long) number);
	}

	public Object createNumber(float number) {
		return BigInteger.valueOf((long) number);
	}

	public Object createNumber(int number) {
		return BigInteger.valueOf(number);
	}

	/**
	 * A BigInteger passes through unchanged, and any other Number goes through longValue.
	 */
	public Object createNumber(Number number) {
		if (number instanceof BigInteger)
			return number;
		else
			return BigInteger.valueOf(number.longValue());
	}

	public Object createNumber(short number) {
		return BigInteger.valueOf(number);
	}

	/**
	 * Parses decimal digits with an optional sign; any other text throws NumberFormatException.
	 */
	public Object createNumber(String numberString) {
		return new BigInteger(numberString);
	}

	public Object getMinusOne() {
		return BigInteger.valueOf(-1);
	}

	public Object getOne() {
		return BigInteger.valueOf(1);
	}

	public Object getTwo() {
		return BigInteger.valueOf(2);
	}

	public Object getZero() {
		return BigInteger.valueOf(0);
	}
}
