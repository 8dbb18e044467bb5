/*
 * Runs javac in process on small source packages written into a temporary directory, using the
 * test class path so the annotation processor is applied. Each test then checks the error
 * diagnostics javac reports or the class files it writes. One package compiles cleanly and yields
 * a DiffFunctionsImpl class. Two others trigger the processor's errors for an unannotated
 * referenced class and for two annotated classes that share a simple name.
 */
package org.jalrenor.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Compiles small packages with common-diff on the class path, so javac finds DiffProcessor through its
 * registration.
 */
class DiffProcessorErrorsTest {

    @TempDir
    Path dir;

    /**
     * Writes each entry as a file under src at its relative path and compiles all of them together
     * into out. It returns the ERROR-kind messages joined by newlines, so an empty string means
     * the compile had no errors.
     */
    private String compileErrors(Map<String, String> sources) throws IOException {
        List<Path> files = new ArrayList<>();
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Path file = dir.resolve("src").resolve(source.getKey());
            Files.createDirectories(file.getParent());
            files.add(Files.writeString(file, source.getValue()));
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
            // Passing the running JVM's class path gives javac both the annotation and its
            // processor.
            List<String> options = List.of("-classpath", System.getProperty("java.class.path"),
                    "-d", Files.createDirectories(dir.resolve("out")).toString());
            compiler.getTask(null, fileManager, diagnostics, options, null, fileManager.getJavaFileObjectsFromPaths(files)).call();
        }
        return diagnostics.getDiagnostics().stream().filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
                .map(d -> d.getMessage(null)).collect(Collectors.joining("\n"));
    }

    @Test
    void generatesForAValidPackage() throws IOException {
        // The class mixes a String getter, an int array, a raw Map, a raw List and a private
        // getter, and the test expects none of them to cause an error.
        assertTrue(compileErrors(Map.of("p/A.java", "package p; @org.jalrenor.common.GenerateDiffFunction public class A { public String getName() { return null; }"
                + " public int[] getCodes() { return null; } public java.util.Map getRaw() { return null; }"
                + " public java.util.List getRawList() { return null; } private String getHidden() { return null; } }")).isEmpty());
        assertTrue(Files.exists(dir.resolve("out/p/DiffFunctionsImpl.class")));
    }

    @Test
    void aReferencedClassWithoutTheAnnotationIsACompileError() throws IOException {
        String errors = compileErrors(Map.of(
                "p/A.java", "package p; @org.jalrenor.common.GenerateDiffFunction public class A { public B getB() { return null; } }",
                "p/B.java", "package p; public class B { public String getName() { return null; } }"));

        assertTrue(errors.contains("Referenced class is not annotated with @GenerateDiffFunction. [p.B]"), errors);
    }

    @Test
    void twoAnnotatedClassesWithOneSimpleNameAreACompileError() throws IOException {
        String errors = compileErrors(Map.of(
                "p/A.java", "package p; @org.jalrenor.common.GenerateDiffFunction public class A { }",
                "q/A.java", "package q; @org.jalrenor.common.GenerateDiffFunction public class A { }"));

        assertTrue(errors.contains("Duplicate class names are found: [A]"), errors);
    }
}
