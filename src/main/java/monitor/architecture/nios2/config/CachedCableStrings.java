/*
 * Caches the cable names from a single CableEnumerator run and reuses them on later calls.
 */
package monitor.architecture.nios2.config;

import monitor.architecture.generic.Architecture;
import monitor.architecture.nios2.Nios2;

public class CachedCableStrings {
   private String[] cables;
   private Nios2 nios2;


   public CachedCableStrings(Architecture architecture) {
      nios2 = (Nios2)architecture;
   }


   public String[] getCableStrings() {
      // After clearCache, the next call runs jtagconfig again.
      if (cables==null) {
         cables = new CableEnumerator(nios2).toArray();
      }

      return cables;
   }

   public void clearCache() {
      cables = null;
   }
}
