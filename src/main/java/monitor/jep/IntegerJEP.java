package monitor.jep;

import org.nfunk.jep.JEP;

public class IntegerJEP extends JEP {

	/**
	 * Swaps in BigInteger literals and BigInteger operators once the base constructor has run.
	 */
	public IntegerJEP() {
		super();

		//set the integer number factory
		numberFactory = new IntegerNumberFactory();

		//replace the operator set
		opSet = new IntegerOperatorSet();
	}
}
