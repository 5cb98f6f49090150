/*
 * For each source class, finds its class file on the project class path. It then collects every
 * string that an LDC instruction loads in its methods and keeps the strings that themselves name a
 * class file on the class path. findClass searches classPathEntries in order, reading from folders
 * or opening other files as jars, and readStringConstants walks the method bodies with ASM. Each
 * result maps a source to new ClassEdges whose dotPath is the class path entry that holds the
 * target.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Finds the classes that a class names in its string constants, the names that Class.forName and
 * its like take, among the classes of the project's class path.
 */
public class DependencyFinder
{
    private final ProjectConfig projectConfig;

    public DependencyFinder(ProjectConfig projectConfig)
    {
        this.projectConfig = projectConfig;
    }

    /**
     * Entries whose file name without extension is in excluded are not searched. A source that
     * names no class of the class path, or whose class file no entry holds, is left out.
     */
    public Map<ClassEdge, Set<ClassEdge>> findDependencies(List<ClassEdge> sources, Set<String> excluded)
    {
        Map<ClassEdge, Set<ClassEdge>> dependencies = new HashMap<>();
        for (ClassEdge source : sources)
        {
            // A source whose class file no searched entry holds gets no map entry at all.
            Map.Entry<String, byte[]> sourceClass = findClass(source.className(), excluded);
            if (sourceClass == null)
            {
                continue;
            }
            Set<ClassEdge> targets = new HashSet<>();
            // Every loaded string is tried as a class name, so "a.B" is looked up as a/B.class;
            // strings that name no class are dropped without notice.
            for (String constant : readStringConstants(sourceClass.getValue()))
            {
                Map.Entry<String, byte[]> targetClass = findClass(constant, excluded);
                if (targetClass != null)
                {
                    // The edge's dotPath is the class path entry, e.g. "/libs/lib.jar", from which
                    // moduleName later gives "lib.jar".
                    targets.add(new ClassEdge(targetClass.getKey(), constant));
                }
            }
            // Sources with no matching constant are left out, so every value in the result is
            // non-empty.
            if (!targets.isEmpty())
            {
                dependencies.put(source, targets);
            }
        }
        return dependencies;
    }

    /**
     * The first searched class path entry that holds the class, with the class file's bytes.
     */
    private Map.Entry<String, byte[]> findClass(String className, Set<String> excluded)
    {
        // "com.x.Y" becomes "com/x/Y.class", the path inside a folder or a jar.
        String classFile = className.replace('.', '/') + ".class";
        try
        {
            for (String entry : projectConfig.classPathEntries)
            {
                File file = new File(entry);
                String name = file.getName();
                // Only the last extension is cut: "lib.jar" is matched by "lib" and "a.b.jar" by
                // "a.b"; a name with no dot is compared whole.
                if (excluded.contains(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name))
                {
                    continue;
                }
                byte[] bytes = null;
                // A folder is read only when it holds the class file; any other regular file is
                // opened as a jar, so a file that is not an archive throws an IOException, which
                // becomes the UncheckedIOException below.
                if (file.isDirectory() && new File(file, classFile).isFile())
                {
                    bytes = Files.readAllBytes(new File(file, classFile).toPath());
                } else if (file.isFile())
                {
                    try (JarFile jar = new JarFile(file))
                    {
                        ZipEntry zipEntry = jar.getEntry(classFile);
                        bytes = zipEntry == null ? null : jar.getInputStream(zipEntry).readAllBytes();
                    }
                }
                // The search stops at the first entry that holds the class, so class path order
                // decides between duplicates.
                if (bytes != null)
                {
                    return new AbstractMap.SimpleEntry<>(entry, bytes);
                }
            }
        } catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return null;
    }

    private static Set<String> readStringConstants(byte[] classBytes)
    {
        Set<String> constants = new HashSet<>();
        // Debug information and frames are skipped, since visitLdcInsn does not need them; field
        // initial values are not visited.
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9)
        {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
            {
                return new MethodVisitor(Opcodes.ASM9)
                {
                    @Override
                    public void visitLdcInsn(Object value)
                    {
                        // LDC also loads numbers and class literals; only strings are kept.
                        if (value instanceof String)
                        {
                            constants.add((String) value);
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return constants;
    }
}
