// Passo do build (process-classes): a classe kotlin/collections/ArraysKt do projeto tapa a fachada
// de mesmo nome do kotlin-stdlib. Dá-lhe a superclasse dessa fachada, lida do jar do stdlib, para
// que as chamadas estáticas ao stdlib (copyInto, fill, joinTo, toList...) se resolvam por ela.
// Uso: java ArraysKtHeranca.java <ArraysKt.class do projeto> <jar do kotlin-stdlib>
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Rewrites one compiled class in place so that its superclass becomes the one that the
 * kotlin-stdlib's ArraysKt has. Pass the class file first and the stdlib jar second.
 */
public class ArraysKtHeranca {
  public static void main(String[] args) throws Exception {
    String sup;
    try (ZipFile stdlib = new ZipFile(args[1])) {
      sup = new ClassReader(stdlib.getInputStream(
        stdlib.getEntry("kotlin/collections/ArraysKt.class"))).getSuperName();
    }
    Path classe = Path.of(args[0]);
    ClassReader r = new ClassReader(Files.readAllBytes(classe));
    // Flag 0 recomputes nothing, because only the superclass name changes and every method body is
    // copied as it was read.
    ClassWriter w = new ClassWriter(0);
    r.accept(new ClassVisitor(Opcodes.ASM9, w) {
      @Override
      public void visit(int v, int acesso, String nome, String assin, String antes, String[] itfs) {
        // Every header value passes through unchanged except the superclass, which becomes the
        // name read from the jar.
        super.visit(v, acesso, nome, assin, sup, itfs);
      }
    }, 0);
    Files.write(classe, w.toByteArray());
  }
}
