/*
 * Interns arrays by content: getArray scans the stored arrays linearly and returns the first one
 * that Arrays.equals matches, else stores and returns the given array, so equal contents share one
 * instance.
 */
package monitor.misc;

import java.util.Arrays;
import java.util.Vector;

public class UniqueArrayCollection<E>
{
	private Vector<E[]> uniqueArrays = new Vector<E[]>();
	
	public E[] getArray(E... array)
	{
		for(E[] preExistingArray : uniqueArrays)
		{
			if(Arrays.equals(preExistingArray, array))
				return preExistingArray;
		}
		
		uniqueArrays.add(array);
		return array;
	}
}
