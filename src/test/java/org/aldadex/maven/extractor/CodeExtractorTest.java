/*
 * Tests the Maven goal that gathers marked code sections into one DocBook chapter file. Each test
 * writes source files under a temporary src folder, fills the goal's fields through reflection as
 * Maven would, runs it and checks extracts.xml in tmp/out.
 */
package org.aldadex.maven.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class CodeExtractorTest {

    @TempDir
    Path tmp;

    /** Sets the fields as Maven does from the user's configuration, then runs the goal. */
    private File execute(Path in, boolean useDefaultExcludes) throws Exception {
        // A fresh goal object per call, but the output folder is the same each time, so a second
        // call in one test sees files left by the first.
        CodeExtractor mojo = new CodeExtractor();
        File out = tmp.resolve("out").toFile();
        set(mojo, "inputDirectory", in.toFile());
        set(mojo, "outputDirectory", out);
        set(mojo, "useDefaultExcludes", useDefaultExcludes);
        mojo.execute();
        // The path is returned even when no file was written, so tests can check exists().
        return new File(out, "extracts.xml");
    }

    private static void set(Object mojo, String name, Object value) throws Exception {
        Field field = CodeExtractor.class.getDeclaredField(name);
        // setAccessible lets the test write the field whatever its declared access.
        field.setAccessible(true);
        field.set(mojo, value);
    }

    private Path write(String path, String... lines) throws Exception {
        Path file = tmp.resolve("src").resolve(path);
        // Parent folders are created so nested paths such as shop/Order.java work.
        Files.createDirectories(file.getParent());
        // Lines are joined with a newline, so the file ends without one.
        return Files.write(file, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void extractsMarkedSectionsIntoOneChapter() throws Exception {
        // Traced: the lines between the create markers are kept, each skip or ignore block becomes
        // one colon line at its marker's indent, and <, > and & are escaped.
        write("Customer.java", "class Customer {", "  // @extract create", "  if (a < b && c > d) {",
                "    // @skip", "    check();", "    // @skip-end", "    // @ignore", "    log();",
                "    // @ignore-end", "  }", "  // @extract-end", "}");
        // The euro sign checks that UTF-8 survives. The title is the file name plus the section
        // name, Order_total, without the shop folder.
        write("shop/Order.java", "// @extract total", "int total; // in €", "// @extract-end");

        String xml = read(execute(tmp.resolve("src"), false));

        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE chapter PUBLIC"
                + " \"-//OASIS//DTD DocBook XML V4.5//EN\"\n"), xml);
        assertTrue(xml.contains("<chapter>\n<title>Code extracts</title>\n"), xml);
        assertTrue(xml.contains("<simplesect><title>Customer_create</title><programlisting id=\"Customer_create\">"
                + "  if (a &lt; b &amp;&amp; c &gt; d) {\n    :\n    :\n  }\n</programlisting></simplesect>\n"), xml);
        assertTrue(xml.contains("<simplesect><title>Order_total</title><programlisting id=\"Order_total\">"
                + "int total; // in €\n</programlisting></simplesect>\n"), xml);
        assertTrue(xml.endsWith("\n</chapter>"), xml);
    }

    @Test
    void writesNoFileWhenNothingIsMarked() throws Exception {
        // An end marker with no start marker yields no section, so no file is written, though the
        // output folder is still created.
        write("Plain.java", "class Plain {}", "// @extract-end");

        File extracts = execute(tmp.resolve("src"), false);

        assertTrue(extracts.getParentFile().isDirectory());
        assertFalse(extracts.exists());
    }

    @Test
    void useDefaultExcludesSkipsDotNamedFolders() throws Exception {
        write(".hidden/Secret.java", "// @extract key", "key();", "// @extract-end");

        // The run with excludes on comes first; if it came second, the file left by the other run
        // would make exists() true.
        assertFalse(execute(tmp.resolve("src"), true).exists());
        assertTrue(read(execute(tmp.resolve("src"), false)).contains("Secret_key"));
    }

    @Test
    void missingInputDirectoryFails() {
        assertThrows(MojoExecutionException.class, () -> execute(tmp.resolve("absent"), false));
    }

    @Test
    void descriptorDeclaresGoalAndParameters() throws Exception {
        // Reads the descriptor generated into target/classes, so the build must have produced it
        // before this test runs.
        Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("target/classes/META-INF/maven/plugin.xml"));
        XPath xpath = XPathFactory.newInstance().newXPath();
        String mojo = "/plugin/mojos/mojo[goal='extract']";

        assertEquals(CodeExtractor.class.getName(), xpath.evaluate(mojo + "/implementation", plugin));
        for (String name : new String[] {"inputDirectory", "outputDirectory", "useDefaultExcludes"}) {
            String required = xpath.evaluate(mojo + "/parameters/parameter[name='" + name + "']/required", plugin);
            // Only outputDirectory is required; the other two parameters must be optional.
            assertEquals(name.equals("outputDirectory") ? "true" : "false", required, name);
        }
    }
}
