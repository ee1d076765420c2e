/*
 * Checks the project's kotlin.collections.ArraysKt, which has the same name as the stdlib facade,
 * both on its own helpers and on stdlib calls made through that name.
 */
package kotlin.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 14: the file's own helpers, and the stdlib's calls through the same class name. */
public class ArraysKtTest {

  @Test
  public void copiaPreencheEJuntaSemTaparOStdlib() throws Exception {
    // Copies indexes 1 to 3 of the source into the start of the new array.
    assertArrayEquals(new byte[] {2, 3, 4},
      ArraysKt.copyInto$default(new byte[] {1, 2, 3, 4, 5}, new byte[3], 1, 4));
    String[] destino = new String[3];
    // Mask 14 makes the defaults apply in place of 9, 9 and -1, so the whole source lands at index
    // 0.
    ArraysKt.copyInto$default(new String[] {"a", "b"}, destino, 9, 9, -1, 14);
    assertArrayEquals(new String[] {"a", "b", null}, destino);

    int[] numeros = {4, 5};
    ArraysKt.fill$default(numeros);
    assertArrayEquals(new int[] {0, 0}, numeros);
    String[] slots = new String[2];
    ArraysKt.fill$default(slots, "x");
    assertArrayEquals(new String[] {"x", "x"}, slots);

    assertEquals("<a, b>", ArraysKt.joinTo$default(new String[] {"A", "B"}, new StringBuilder(),
      s -> s.toLowerCase()).toString());
    assertEquals(Arrays.asList(1, 2), ArraysKt.toList(new Integer[] {1, 2}));
  }
}
