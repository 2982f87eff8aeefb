package monitor.ui.components;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This class overrides the standard <code>javax.swing.JTextField</code> 
 * class to add support for numerical fields.
 */
public class NumericalTextField extends JTextField {

	/** Class constructor */
	public NumericalTextField(int radix, boolean allowNegative) {
		setHorizontalAlignment(RIGHT);
		setNumberFormat(radix, allowNegative);
	}
	
	/** 
	 * Sets the numerical text field number format.
	 * @param radix the radix to accept.
	 * @param allowNegative whether the field may accept negative numbers.
	 */
	public void setNumberFormat(int radix, boolean allowNegative) {
		// A new document starts empty, so changing the format clears the current text.
		setDocument(new NumericalDocument(radix, allowNegative));
	}

	
	private static class NumericalDocument extends PlainDocument {

		private int radix;
		private char chDigitUpper, chAlphaUpper;
		private boolean allowNegative;
		
		public NumericalDocument(int radix, boolean allowNegative) {
			this.radix = radix;
			this.allowNegative = allowNegative;
			// For radix 16, digits run to '9' and letters to 'f'. For radix 8, digits run to '7',
			// and chAlphaUpper is unused because letters need radix > 10.
			chDigitUpper = (char)('0' + Math.min(radix - 1, 9));
			chAlphaUpper = (char)('a' + (radix-11));
		}
				
	    public void insertString(int offset, String str, AttributeSet a)
	    	throws BadLocationException {

			if (str == null)
				return;
			
			StringBuilder res = new StringBuilder(str.length());
			char[] arr = str.toCharArray();
			
			for(int i=0; i<arr.length; i++) {
				
				// Lower-cased only for the range checks; the original character is kept, so case
				// is preserved.
				char ch = Character.toLowerCase(arr[i]);
				
				// Allow a leading minus sign and all digits and letters of up to the selected radix.
				if (allowNegative && ch == '-' && offset+i == 0)
					res.append(arr[i]);
				else if (ch >= '0' && ch <= chDigitUpper)
					res.append(arr[i]);
				else if (radix > 10 && ch >= 'a' && ch <= chAlphaUpper)
					res.append(arr[i]);
			}
						
			// Other characters are dropped, not rejected, e.g. pasting "1x2" in radix 10 inserts
			// "12".
			super.insertString(offset, res.toString(), a);
			
	    }
	}

	
}
