/*
 * The Android part of the Maven build, run by the pom (antrun, generate-sources) with the JDK's
 * single-file launcher: java tools/AndroidBuild.java <basedir> <buildDir> <framework-res.apk>
 *
 * 1. Unpacks the AARs that maven-dependency-plugin copied to <buildDir>/aars/<scope>/: the classes of
 *    classes.jar and libs/*.jar go to <buildDir>/classes (compile scope) or <buildDir>/test-classes
 *    (runtime and test scope); res/, AndroidManifest.xml and R.txt go to <buildDir>/aar-res/<aar>/.
 *    A stamp per AAR skips repeat work (a changed AAR needs `mvn clean`).
 * 2. Links src/main/res with the libraries' resources using Debian's aapt (aapt 1) into
 *    <buildDir>/resources.ap_ and writes R.java for each library package to
 *    <buildDir>/generated-sources/aapt. The app's own R.java is committed (its ids are pinned by
 *    res/values/public.xml), so the one aapt writes for ir.selvora.app is dropped.
 *    The manifest linked in is the app's, plus the activity of ui-test-manifest that Gradle's merger
 *    would add for unit tests (Robolectric resolves activities from the linked manifest).
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AndroidBuild {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    private static final Pattern ACTIVITY = Pattern.compile("<activity[^>]*?(/>|>.*?</activity>)", Pattern.DOTALL);
    private static final String APP_PACKAGE = "ir.selvora.app";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path build = Path.of(args[1]);
        String frameworkRes = args[2];

        List<Path> resDirs = new ArrayList<>();
        TreeSet<String> packages = new TreeSet<>();
        StringBuilder testActivities = new StringBuilder();
        for (String scope : new String[] {"compile", "runtime", "test"}) {
            Path dir = build.resolve("aars").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            Path classesOut = build.resolve(scope.equals("compile") ? "classes" : "test-classes");
            for (Path aar : list(dir)) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path unpacked = build.resolve("aar-res").resolve(name);
                Path stamp = build.resolve("aar-stamps").resolve(name + "." + scope);
                if (!Files.exists(stamp)) {
                    unpack(aar, classesOut, unpacked);
                    Files.createDirectories(stamp.getParent());
                    Files.writeString(stamp, "done");
                }
                if (Files.isDirectory(unpacked.resolve("res"))) resDirs.add(unpacked.resolve("res"));
                Path manifest = unpacked.resolve("AndroidManifest.xml");
                Path rTxt = unpacked.resolve("R.txt");
                if (Files.exists(manifest) && Files.exists(rTxt) && Files.size(rTxt) > 0) {
                    Matcher m = PACKAGE.matcher(Files.readString(manifest));
                    if (m.find()) packages.add(m.group(1));
                }
                if (name.startsWith("ui-test-manifest") && Files.exists(manifest)) {
                    Matcher m = ACTIVITY.matcher(Files.readString(manifest));
                    while (m.find()) testActivities.append("        ").append(m.group()).append('\n');
                }
            }
        }
        packages.remove(APP_PACKAGE);

        String appManifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        int end = appManifest.lastIndexOf("</application>");
        Path linkedManifest = build.resolve("test-manifest/AndroidManifest.xml");
        Files.createDirectories(linkedManifest.getParent());
        Files.writeString(linkedManifest, appManifest.substring(0, end) + testActivities + "    " + appManifest.substring(end));

        Path gen = build.resolve("generated-sources/aapt");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", gen.toString(), "-M", linkedManifest.toString(), "-I", frameworkRes,
                "-F", build.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Files.deleteIfExists(gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java"));
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    private static void unpack(Path aar, Path classesOut, Path unpacked) throws IOException {
        deleteTree(unpacked);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unpackJar(zip, classesOut);
                } else if (n.startsWith("res/")) {
                    byte[] bytes = zip.readAllBytes();
                    if (n.startsWith("res/values") && n.endsWith(".xml")) bytes = filterValues(bytes);
                    write(unpacked.resolve(n), bytes);
                } else if (n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    write(unpacked.resolve(n), zip.readAllBytes());
                }
            }
        }
    }

    /** Copies a nested jar's entries; module-info, the manifest and signatures stay out. */
    private static void unpackJar(InputStream jar, Path out) throws IOException {
        ZipInputStream inner = new ZipInputStream(jar);
        for (ZipEntry e; (e = inner.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            inner.transferTo(buf);
            write(out.resolve(n), buf.toByteArray());
        }
    }

    /** aapt 1 knows neither API 33's android:lStar nor aapt2's short <id name="x"/> form. */
    private static byte[] filterValues(byte[] bytes) {
        String xml = new String(bytes, StandardCharsets.UTF_8)
                .replaceAll("<attr name=\"android:lStar\"[^>]*/>", "")
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static void write(Path path, byte[] bytes) throws IOException {
        Files.createDirectories(path.getParent());
        Files.write(path, bytes);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
