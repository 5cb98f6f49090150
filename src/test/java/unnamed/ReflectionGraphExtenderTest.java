/*
 * Builds three small jars once with javac and jar through ToolProvider, runs jdeps on some of them
 * to get DOT graphs, and checks how ReflectionGraphExtender fills in the class named for
 * Class.forName. The jars live in a static temporary folder that every test shares. Each test gets
 * its own work folder for the DOT files the extender loads and updates. The tests expect
 * findReflectionDependencies to return false on success and true on failure, and they expect
 * reflectionDependencies to keep the classes found in either case.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.spi.ToolProvider;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * caller.Caller (caller.jar) uses java.lang.reflect and calls called.Called and called.Called$Inner
 * (called.jar), which both name named.Cls (named.jar) for Class.forName; the first jdeps run leaves
 * named.jar out.
 */
class ReflectionGraphExtenderTest
{
    @TempDir
    static Path jars;

    @TempDir
    Path work;

    @BeforeAll
    static void buildJars() throws Exception
    {
        // Order matters: caller is compiled against called.jar, so called.jar must exist first,
        // while named and called compile with an empty class path because the forName target is
        // only a string.
        jar("named", "named.Cls", "package named; public class Cls { }", "");
        jar("called", "called.Called", "package called; public class Called { public Object make() throws Exception "
                + "{ return Class.forName(\"named.Cls\").getDeclaredConstructor().newInstance(); } public static class Inner "
                + "{ public Object make() throws Exception { return Class.forName(\"named.Cls\"); } } }", "");
        jar("caller", "caller.Caller", "package caller; public class Caller { public String run() throws Exception "
                + "{ return Object.class.getMethod(\"toString\").getName() + new called.Called().make() + new called.Called.Inner().make(); } }", jars.resolve("called.jar").toString());
    }

    private static void jar(String name, String className, String source, String classPath) throws Exception
    {
        Path sourceFile = jars.resolve(className.replace('.', '/') + ".java");
        Files.createDirectories(sourceFile.getParent());
        Files.writeString(sourceFile, source);
        Path classes = jars.resolve(name + "-classes");
        // Source sits under its package path, classes go to a per-jar folder, and the jar is made
        // from that folder's root so its entries keep their package paths.
        run("javac", "-cp", classPath, "-d", classes.toString(), sourceFile.toString());
        run("jar", "cf", jars.resolve(name + ".jar").toString(), "-C", classes.toString(), ".");
    }

    private static void run(String tool, String... args)
    {
        // Fails the setup or test at once when a tool exits with a non-zero code, using the tool
        // name as the message; orElseThrow fails if the running JDK lacks the tool.
        assertEquals(0, ToolProvider.findFirst(tool).orElseThrow().run(System.out, System.err, args), tool);
    }

    private ReflectionGraphExtender extender(String classPath, String... jdepsInput) throws Exception
    {
        Path dots = work.resolve("dots");
        // -verbose:class asks jdeps for class-level edges written as DOT files into dots;
        // jdepsInput comes after these options, so it can carry further options such as -cp.
        run("jdeps", Stream.concat(Stream.of("-verbose:class", "-dotoutput", dots.toString()), Arrays.stream(jdepsInput)).toArray(String[]::new));
        DotGraphStore store = new DotGraphStore(dots.toString());
        store.loadDotFiles(dots.toString(), path -> true);
        // The same class path goes to both the extender and its ProjectConfig, and the store keeps
        // every DOT file because the filter accepts all paths.
        return new ReflectionGraphExtender(".", classPath, work.toFile(), new ProjectConfig(classPath), store);
    }

    private static String classPath(String... names)
    {
        return String.join(File.pathSeparator, Arrays.stream(names).map(name -> jars.resolve(name).toString()).toArray(String[]::new));
    }

    @Test
    void findsTheClassNamedForReflectionAndLinksIt() throws Exception
    {
        ReflectionGraphExtender extender = extender(classPath("caller.jar", "called.jar", "named.jar"), classPath("caller.jar"), classPath("called.jar"));

        assertFalse(extender.findReflectionDependencies());
        assertEquals(Map.of("called.Called", Set.of("named.Cls"), "called.Called$Inner", Set.of("named.Cls")), extender.reflectionDependencies);
        // named.jar was never given to jdeps, so this edge, with the jar name in parentheses, is
        // expected to be written by the extender.
        assertTrue(Files.readString(work.resolve("dots/called.jar.dot")).contains("\"called.Called\" -> \"named.Cls (named.jar)\""));
    }

    @Test
    void jdepsCommandOverTheLimitFails() throws Exception
    {
        // Enough copies of the jar folder path to pass 8000 characters: with a 40-character path
        // that is 8000 / 40 + 1 = 201 copies, so 201 * 40 characters plus 200 separators = 8240.
        String padding = String.join(File.pathSeparator, Collections.nCopies(8000 / jars.toString().length() + 1, jars.toString()));
        ReflectionGraphExtender extender = extender(classPath("caller.jar", "called.jar", "named.jar") + File.pathSeparator + padding, classPath("caller.jar"), classPath("called.jar"));

        assertTrue(extender.findReflectionDependencies());
    }

    @Test
    void callerMissingFromTheDotsIsAFailure() throws Exception
    {
        // jdeps analyses caller.jar alone here, with called.jar and named.jar only on its class
        // path; the run is expected to fail yet still record both called classes.
        ReflectionGraphExtender extender = extender(classPath("caller.jar", "called.jar", "named.jar"), "-cp", classPath("called.jar", "named.jar"), classPath("caller.jar"));

        assertTrue(extender.findReflectionDependencies());
        assertEquals(Set.of("called.Called", "called.Called$Inner"), extender.reflectionDependencies.keySet());
    }
}
