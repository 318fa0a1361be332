import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin with "java build/AndroidResources.java
 * <target dir> <framework-res.apk>"): unpacks the AARs that dependency:build-classpath listed, puts
 * their classes into target/classes (those of test-only AARs into target/test-classes), rewrites
 * the aapt2-only forms of their res for aapt1, packages every resource with aapt, writes each
 * library's R class, checks src/main/java/.../R.java against the resource table and writes
 * Robolectric's test_config.properties.
 */
public class AndroidResources {
    static final String PKG = "com.velmetro.music";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path base = target.getParent();
        Path aarDir = target.resolve("aars");
        Path classes = target.resolve("classes");
        Path aaptGen = target.resolve("aapt-gen");
        Path rGen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(aaptGen);

        List<Path> libs = new ArrayList<>();
        for (String entry : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            if (!entry.endsWith(".aar")) continue;
            Path aar = Paths.get(entry);
            Path dir = aarDir.resolve(aar.getFileName().toString().replace(".aar", ""));
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(aar, dir);
                if (Files.exists(dir.resolve("res"))) fixRes(dir.resolve("res"));
                if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classes);
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                        for (Path jar : jars) unzip(jar, classes);
                    }
                }
                Files.writeString(dir.resolve(".done"), "");
            }
            libs.add(dir);
        }

        // AARs that only the tests use (androidx.test) give their classes to target/test-classes.
        Path testClasses = target.resolve("test-classes");
        for (String entry : Files.readString(target.resolve("test-aars.txt")).trim().split(File.pathSeparator)) {
            Path aar = Paths.get(entry);
            Path dir = aarDir.resolve(aar.getFileName().toString().replace(".aar", ""));
            if (!entry.endsWith(".aar") || Files.exists(dir.resolve(".done")) || Files.exists(dir.resolve(".test"))) continue;
            unzip(aar, dir);
            if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), testClasses);
            Files.writeString(dir.resolve(".test"), "");
        }

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-S", base.resolve("src/main/res").toString()));
        for (Path lib : libs) {
            if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
        }
        cmd.addAll(List.of("-J", aaptGen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", aaptGen.toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> table = readSymbols(aaptGen.resolve("R.txt"));
        checkProjectR(base.resolve("src/main/java/com/velmetro/music/R.java"), table);
        for (Path lib : libs) writeLibraryR(lib, table, rGen);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + PKG + "\n");
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                if (name.startsWith("META-INF/") && (name.endsWith(".SF") || name.endsWith(".RSA"))) continue;
                Path out = into.resolve(name).normalize();
                if (!out.startsWith(into)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites the three aapt2-only forms that aapt1 refuses. */
    static void fixRes(Path res) throws IOException {
        try (var files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                String dir = f.getParent().getFileName().toString();
                String text = Files.readString(f);
                String fixed = text;
                if (dir.startsWith("values")) {
                    fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    fixed = fixed.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                    fixed = fixed.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                } else if (dir.startsWith("layout") || dir.startsWith("menu") || dir.startsWith("xml")) {
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                }
                if (!fixed.equals(text)) Files.writeString(f, fixed);
            }
        }
    }

    /** "type name" -> value, from aapt's R.txt ("int attr x 0x7f030001", "int[] styleable X { .. }"). */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) map.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        return map;
    }

    /** Fails the build when a field of the hand-written R.java differs from the resource table. */
    static void checkProjectR(Path rJava, Map<String, String> table) throws IOException {
        Matcher m = Pattern.compile("class (\\w+)|public static int (\\w+)=(0x[0-9a-fA-F]+);").matcher(Files.readString(rJava));
        String type = null;
        List<String> wrong = new ArrayList<>();
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            String actual = table.get(type + " " + m.group(2));
            if (actual == null || !actual.equals("int " + m.group(3).toLowerCase())) {
                wrong.add(type + "." + m.group(2) + " is " + m.group(3) + " in R.java, " + actual + " in the resources");
            }
        }
        if (!wrong.isEmpty()) throw new IllegalStateException("R.java disagrees with the resources:\n" + String.join("\n", wrong));
    }

    static void writeLibraryR(Path lib, Map<String, String> table, Path rGen) throws IOException {
        Path symbols = lib.resolve("R.txt");
        Path manifest = lib.resolve("AndroidManifest.xml");
        if (!Files.exists(symbols) || !Files.exists(manifest)) return;
        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!pm.find()) return;
        String pkg = pm.group(1);
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(symbols)) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            String value = table.get(p[1] + " " + p[2]);
            if (value == null) continue;
            String[] tv = value.split(" ", 2);
            String init = tv[0].equals("int[]") ? "new int[]" + tv[1] : tv[1];
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("    public static ").append(tv[0]).append(' ').append(p[2]).append(" = ").append(init).append(";\n");
        }
        if (types.isEmpty()) return;
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> out.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        out.append("}\n");
        Path file = rGen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out);
    }
}
