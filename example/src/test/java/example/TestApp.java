/*
 * Provides static helpers shared by the SOAP tests: copying the example application, read from the
 * folder "app" relative to the working directory, into a test's temporary folder; building
 * parameter maps; reading, writing and editing files as UTF-8; and printing datasets through the
 * host for comparison.
 */
package example;

import static org.junit.Assert.assertFalse;

import com.dorbelia.core.databroker.DataBroker;
import com.dorbelia.core.databroker.DataBrokerCreationRecord;
import com.dorbelia.core.dataset.Dataset;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A copy of the example application folder for one test, and the host's print of a dataset.
 */
final class TestApp {
    private TestApp() {
    }

    static File copy(File to) throws IOException {
        // Files.walk lists each directory before its contents, so parent folders are created
        // before any file inside them is copied.
        Path from = new File("app").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Relativizing, then resolving the string form, rebuilds the source's relative
                // path under the target folder.
                Path target = to.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                }
                else {
                    Files.copy(p, target);
                }
            }
        }
        return to;
    }

    /**
     * Arguments alternate name and value; the linked map keeps the given order, so "a","1","b","2"
     * yields {a=1, b=2}.
     */
    static Map<String, String> parameters(String... nameValues) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2) {
            parameters.put(nameValues[i], nameValues[i + 1]);
        }
        return parameters;
    }

    /**
     * The broker of a record that has no errors.
     */
    static DataBroker broker(DataBrokerCreationRecord record) {
        // The diagnostics become the failure message, so a broken load shows why.
        assertFalse(record.getCompilationInfo().toString(), record.getCompilationInfo().hasErrors());
        return record.getDataBroker();
    }

    static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the first occurrence of a text in a file.
     */
    static void edit(File file, String text, String replacement) throws IOException {
        String content = read(file);
        if (!content.contains(text)) {
            throw new IllegalArgumentException(file + " has no " + text);
        }
        // Quoting makes both texts literal, so characters such as "(" in "tokenize(" or "$" in a
        // replacement are used exactly as typed.
        write(file, content.replaceFirst(java.util.regex.Pattern.quote(text), java.util.regex.Matcher.quoteReplacement(replacement)));
    }

    static String rows(Dataset dataset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Host.print(dataset, new PrintStream(out, true), "");
        // Normalising line separators lets expected prints use \n on every platform.
        return out.toString().replace(System.lineSeparator(), "\n");
    }
}
