import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * Build helper: rewrites support-library AARs (android.support.*) to AndroidX in place, with
 * Jetifier's default mapping, before the build unpacks them. The pom runs it with the Java source
 * launcher and jetifier-processor on the class path:
 *
 *   java -cp JETIFIER_CLASSPATH tools/Jetify.java FILE.aar...
 */
public class Jetify {
  public static void main(String[] args) throws Exception {
    Processor processor = Processor.Companion.createProcessor3(
        ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, true, null);
    for (String a : args) {
      File in = new File(a);
      File out = new File(in.getParentFile(), "jetified-" + in.getName());
      processor.transform2(Collections.singleton(new FileMapping(in, out)), true, false);
      Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
      System.out.println("Jetify: " + in.getName());
    }
  }
}
