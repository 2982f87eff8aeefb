/*
 * Enumerates the integer display formats as pairs of radix and signedness, each with the literal
 * prefix for that radix: none for decimal, 0x, a leading 0 for octal, and 0b.
 */
package monitor.misc;

public enum NumberFormat
{
	SIGNED_DECIMAL     (10, true,  ""),
	UNSIGNED_DECIMAL   (10, false, ""),
	SIGNED_HEXADECIMAL (16, true,  "0x"),
	UNSIGNED_HEXADECIMAL(16, false, "0x"),
	SIGNED_OCTAL       (8, true, "0"),
	UNSIGNED_OCTAL     (8, false, "0"),
	SIGNED_BINARY      (2, true, "0b"),
	UNSIGNED_BINARY    (2, false, "0b")
	;
	
	private final int radix;
	private final boolean signed;
	private final String prefix;
	
	public int getRadix()
	{
		return radix;
	}
	
	public boolean isSigned()
	{
		return signed;
	}
	
	public String getPrefix()
	{
		return prefix;
	}
	
	/**
	 * Maps a radix and sign flag back to the matching constant; only radixes 10, 16, 8 and 2 are
	 * accepted, and any other throws IllegalArgumentException.
	 */
	public static NumberFormat fromParameters(int radix, boolean signed)
	{
		switch(radix)
		{
			case 10:
				return signed ? SIGNED_DECIMAL : UNSIGNED_DECIMAL;
			case 16:
				return signed ? SIGNED_HEXADECIMAL : UNSIGNED_HEXADECIMAL;
			case 8:
				return signed ? SIGNED_OCTAL : UNSIGNED_OCTAL;
			case 2:
				return signed ? SIGNED_BINARY : UNSIGNED_BINARY;
			default:
				throw new IllegalArgumentException("Unrecogonized radix.");
		}
	}
	
	private NumberFormat(int radix, boolean signed, String prefix)
	{
		this.radix = radix;
		this.signed = signed;
		this.prefix = prefix;
	}
}
