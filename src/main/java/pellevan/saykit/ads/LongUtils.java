/*
 * Narrows a long to int by truncation, keeping only the low 32 bits.
 */
package pellevan.saykit.ads;

public abstract class LongUtils {
   public static final int toInt(long value) {
      return (int) value;
   }
}
