/*
 * Prepares Android classes, R sources and a resource package for a Maven build that uses only the
 * JDK. main takes the project base directory as its only argument. It passes the main AARs and
 * then the test AARs, each set in name order, to unpack. unpack fills the class directories and
 * adds to a resource-directory list and a package set that main owns. Those two collections become
 * extra -S and --extra-packages arguments to a single aapt run. The Robolectric config is written
 * only after that run exits with 0.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources) with the JDK alone:
 * unpacks the AARs that maven-dependency-plugin copied to target/aar-main and target/aar-test,
 * puts their classes on the compile (target/classes) and test (target/test-classes) class paths,
 * runs Debian's aapt to make R and the resource package, and writes Robolectric's config file.
 */
public class PrepareAndroid {
    /**
     * aapt gets this with -I, so android: attributes and framework resources resolve during
     * packaging.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        List<String> resDirs = new ArrayList<>();
        // LinkedHashSet keeps first-seen order and drops repeats, so two AARs with the same
        // manifest package add it once.
        Set<String> packages = new LinkedHashSet<>();
        // File names of the main AARs. An AAR also listed for tests is skipped there, so its
        // classes are not copied again into test-classes and its res is not passed to aapt twice.
        Set<String> mainAars = new LinkedHashSet<>();
        for (File aar : list(target.resolve("aar-main"))) {
            mainAars.add(aar.getName());
            unpack(aar, target, classes, resDirs, packages);
        }
        for (File aar : list(target.resolve("aar-test"))) {
            if (!mainAars.contains(aar.getName())) {
                unpack(aar, target, testClasses, resDirs, packages);
            }
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // The app's own res is the first -S directory, and aapt gives the leftmost match
        // precedence, so its resources win over same-named ones from the library directories
        // appended below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", rDir.toString(), "-F", apk.toString(),
                "-A", base.resolve("src/main/assets").toString(), "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // The manifest package already gets R by default, so only library packages remain as extra
        // packages.
        packages.remove("com.pridator.www");
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // Example: packages a.b and c.d become the single argument a.b:c.d.
            cmd.add(String.join(":", packages));
        }
        // inheritIO sends aapt's output to the build log, and waitFor blocks until aapt exits. Any
        // nonzero exit stops the build, with the full command in the message.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }
        // Robolectric reads this classpath resource for the manifest, the resource package just
        // built and the package that owns R.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.pridator.www\n", StandardCharsets.UTF_8);
    }

    /**
     * Returns the .aar files of dir sorted by path. listFiles gives null when the directory is
     * absent or unreadable, so a missing aar-test directory yields an empty list rather than an
     * error.
     */
    static List<File> list(Path dir) {
        List<File> aars = new ArrayList<>();
        File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        if (files != null) {
            java.util.Arrays.sort(files);
            aars.addAll(List.of(files));
        }
        return aars;
    }

    /** Unzips one AAR under target/aar/<name>, copies its jars' classes to classDir. */
    static void unpack(File aar, Path target, Path classDir, List<String> resDirs, Set<String> packages)
            throws IOException {
        // Example: aar-main/foo-1.0.aar unpacks to target/aar/foo-1.0. Main and test AARs share
        // this directory, keyed only by file name.
        Path dir = target.resolve("aar").resolve(aar.getName().replaceAll("\\.aar$", ""));
        // The unzip is skipped when the directory exists and is not older than the archive. When
        // skipped, classDir is not refilled either, so it keeps the classes copied by an earlier
        // run.
        if (!Files.isDirectory(dir) || dir.toFile().lastModified() < aar.lastModified()) {
            unzip(aar.toPath(), dir);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) {
                jars.add(dir.resolve("classes.jar"));
            }
            // Jars bundled under libs/ are copied too. listFiles returns null when the AAR has no
            // libs directory.
            File[] libs = dir.resolve("libs").toFile().listFiles((d, n) -> n.endsWith(".jar"));
            if (libs != null) {
                for (File lib : libs) {
                    jars.add(lib.toPath());
                }
            }
            // classes.jar goes first, then the libs jars. With REPLACE_EXISTING, a class of the
            // same name in a later jar overwrites the earlier copy.
            for (Path jar : jars) {
                unzip(jar, classDir);
            }
        }
        Path res = dir.resolve("res");
        // This runs even when the unzip was skipped, because resDirs and packages start empty on
        // every run. Only an AAR whose res directory has entries adds a -S path and a package.
        String[] entries = res.toFile().list();
        if (entries != null && entries.length > 0) {
            resDirs.add(res.toString());
            // Takes the first package="..." in the AAR's manifest. Without a match the res
            // directory is still added, but no package joins --extra-packages.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(Files.readString(dir.resolve("AndroidManifest.xml"), StandardCharsets.UTF_8));
            if (m.find()) {
                packages.add(m.group(1));
            }
        }
    }

    /**
     * Writes every file entry of zip below to, creating parent directories first and replacing
     * files that already exist.
     */
    static void unzip(Path zip, Path to) throws IOException {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // META-INF entries are left out so jar metadata does not land in the class
                // directory. Directory entries are skipped because createDirectories makes the
                // parents of each file anyway.
                if (e.getName().startsWith("META-INF") || e.isDirectory()) {
                    continue;
                }
                Path out = to.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
