/*
 * Lists the JTAG cables known to the Quartus tools by running jtagconfig with "--enum" from the
 * Nios2 architecture's install directory. The constructor runs the command at once, and every
 * later call reads the stored names. The architecture passed in must be a Nios2, or the cast
 * throws.
 */
package monitor.architecture.nios2.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.nios2.Nios2;

public class CableEnumerator implements Enumeration<String> {
   private Vector<String> cables;
   private Enumeration<String> cablesEnumeration;
   private boolean error;
   private final String JTAGCONFIG_COMMAND;

   public CableEnumerator(Architecture architecture) {
      Nios2 nios2 = (Nios2)architecture;
      JTAGCONFIG_COMMAND = nios2.getQuartusInstallDir() + File.separator + "bin" + File.separator + "jtagconfig.exe";

      error = false;
      enumCables();
   }


   /**
    * False after any exception while starting the command or reading its output.
    */
   public boolean isValid() {
      return !error;
   }

   public boolean hasMoreElements() {
      return cablesEnumeration.hasMoreElements();
   }

   public String nextElement() {
      return cablesEnumeration.nextElement();
   }

   public String[] toArray() {
      return cables.toArray(new String[cables.size()]);
   }


   private void enumCables() {
      Runtime runtime = Runtime.getRuntime();
      cables = new Vector<String>();

      try {
         Process process = runtime.exec(new String[] {JTAGCONFIG_COMMAND, "--enum"});

         BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
         String line;

         // Only numbered lines count: for example, "1) my cable" adds "my cable", and any other
         // line is skipped.
         Pattern pattern = Pattern.compile("\\d+\\) (.+)");
         while ((line=reader.readLine())!=null) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
               cables.add(matcher.group(1));
            }
         }
      }
      catch (Exception e) {
         Logger.error("ERROR: Error enumerating JTAG cables. (" + e + ")");
         error = true;
      }
      // Set even after a failure, so the enumeration methods still work and return any names read
      // before the error.
      cablesEnumeration = cables.elements();
   }
}
