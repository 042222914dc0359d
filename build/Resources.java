// Build step (run by maven-antrun in generate-sources): unpacks the AARs that maven-dependency copied to
// target/aars, puts their classes on the class path, links src/main/res with theirs through Debian's aapt
// and writes the R classes: com.edu.anki.R and com.jalrodex.about.R from aapt, one R per library from its R.txt.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs with the target directory as its only argument. Relative paths such as src/main/res resolve
 * against the working directory, so the step depends on being run from the directory that holds
 * src.
 */
public class Resources {
    /**
     * Given to aapt with -I, so that app and library resources can refer to the platform's
     * android: resources.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** AARs still on the old support library. */
    static final Set<String> JETIFY = Set.of("core-0.9.6.0.aar", "library-1.4.2.aar");
    /** android.R.attr.lStar (API 31), which aapt's API 29 framework lacks. */
    static final String LSTAR = "0x01010647";

    /**
     * Steps in order: skip if the inputs are unchanged, unpack the main AARs and then the test
     * AARs, link with aapt, read the symbols it wrote, patch in lStar, write one R per library,
     * and write the test config. The stamp is written only at the very end, so a run that throws
     * leaves the old stamp and the next build runs the whole step again.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path stamp = target.resolve("resources.stamp");
        String inputs = inputs(target);
        // The stamp holds the inputs string of the last finished run. Any change in a path, an AAR
        // size or a resource time makes the strings differ and reruns everything.
        if (Files.exists(stamp) && Files.readString(stamp).equals(inputs)) return;
        Path unpacked = target.resolve("aar");
        // Starting from an empty aar directory keeps files from an earlier copy of an AAR from
        // mixing with the files of its new copy.
        deleteTree(unpacked);
        Set<String> mainAars = new TreeSet<>();
        List<String> resDirs = new ArrayList<>();
        Map<String, Path> libraryRtxt = new TreeMap<>();
        for (String scope : new String[]{"main", "test"}) {
            File[] aars = target.resolve("aars").resolve(scope).toFile().listFiles();
            // A fixed order makes the -S list and class overwrites the same on every run:
            // extractClasses replaces existing files, so a later AAR's class wins.
            Arrays.sort(aars);
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (File aar : aars) {
                // Main runs before test, so a test AAR with the same file name as a main one is
                // skipped. Its classes are already in the main classes.
                if (scope.equals("test") && mainAars.contains(aar.getName())) continue;
                if (scope.equals("main")) mainAars.add(aar.getName());
                // The jetified copy keeps the file name, so the unpack directory below is named
                // the same either way.
                if (JETIFY.contains(aar.getName())) aar = jetify(aar, target.resolve("jetified"));
                Path dir = unpacked.resolve(aar.getName().replace(".aar", ""));
                unzip(aar.toPath(), dir);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) try (var s = Files.list(dir.resolve("libs"))) { s.forEach(jars::add); }
                for (Path jar : jars) extractClasses(jar, classes);
                // Test AARs contribute classes only. Resources and R classes come from main AARs
                // alone.
                if (!scope.equals("main")) continue;
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) { patchResources(res); resDirs.add(res.toString()); }
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                // Keyed by package in a TreeMap, so two AARs that declare the same package keep
                // only the later one in file-name order. An empty or missing R.txt gets no R
                // class.
                if (pkg != null && Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0) libraryRtxt.put(pkg, dir.resolve("R.txt"));
            }
        }
        Path gen = target.resolve("generated-sources/r");
        // Cleared so that the R classes of libraries no longer present do not stay behind.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path symbols = target.resolve("rtxt");
        Files.createDirectories(symbols);
        // -m puts R.java in package folders under -J. --auto-add-overlay lets the library -S
        // folders add resources that the app lacks. --extra-packages writes a second R with the
        // same ids. --output-text-symbols writes R.txt into the symbols folder.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--output-text-symbols", symbols.toString(),
                "--extra-packages", "com.jalrodex.about", "-S", "src/main/res"));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before the stamp is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Map<String, String> values = new HashMap<>();
        Map<String, String> types = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // Each line reads "type class name value", for example "int[] styleable Foo {
            // 0x7f040001, 0x7f040002 }". The limit of 4 keeps an array value and its spaces whole
            // in f[3]. The key is "class name".
            String[] f = line.split(" ", 4);
            values.put(f[1] + " " + f[2], f[3]);
            types.put(f[1] + " " + f[2], f[0]);
        }
        // This must run before writeLibraryR so that library R classes get the re-sorted styleable
        // and its new index.
        addLStar(values);
        for (Map.Entry<String, Path> lib : libraryRtxt.entrySet()) {
            if (lib.getKey().equals("com.edu.anki")) continue;
            // Values come from the app's linked symbols, not the library's own R.txt. That file
            // only chooses the names, so every R shares the ids of the one linked package.
            writeLibraryR(lib.getKey(), lib.getValue(), values, types, gen);
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Points the tests at the app manifest, the linked resources.ap_ and the app's R package.
        Files.writeString(config, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_") + "\nandroid_custom_package=com.edu.anki\n");
        Files.writeString(stamp, inputs);
    }

    /** What the step reads: the AARs and the app's resources and manifest (names and times). */
    static String inputs(Path target) throws IOException {
        // Each line is "path number", for example "…/aars/main/x.aar 48213". Files under target
        // give their size, and the others give their modification time.
        StringBuilder out = new StringBuilder();
        for (Path dir : List.of(target.resolve("aars"), Paths.get("src/main/res"), Paths.get("src/main/AndroidManifest.xml"), Paths.get("src/main/assets"))) {
            // Absent inputs, such as a project with no assets, are skipped rather than failing the
            // walk.
            if (!Files.exists(dir)) continue;
            try (var s = Files.walk(dir)) {
                // Sorting makes the string depend only on the files, not on walk order, so
                // unchanged inputs give an equal string.
                s.sorted().forEach(f -> out.append(f).append(' ').append(f.startsWith(target) ? f.toFile().length() : f.toFile().lastModified()).append('\n'));
            }
        }
        return out.toString();
    }

    static File jetify(File aar, Path dir) throws IOException {
        Files.createDirectories(dir);
        // The output keeps the input's file name, in its own folder under target.
        File out = dir.resolve(aar.getName()).toFile();
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        // Reads the AAR and writes the rewritten copy to out, which the caller then unpacks in
        // place of the original.
        processor.transform2(Set.of(new FileMapping(aar, out)), true, false);
        return out;
    }

    /** Rewrites the aapt2-only forms that aapt v1 rejects, in the unpacked copy only. */
    static void patchResources(Path res) throws IOException {
        List<Path> files;
        // Only XML files are rewritten. Other resources, such as images, are left as they are.
        try (var s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).toList(); }
        for (Path f : files) {
            String text = Files.readString(f), old = text;
            // Resource declarations live in values* folders. Any other folder, such as layout or
            // drawable, only refers to resources.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // Example: <id name="icon_id"/> becomes <item type="id" name="icon_id"/>.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Only attr tags naming an android: attribute lose their format. For example,
                // <attr name="android:color" format="color"/> becomes <attr
                // name="android:color"/>. quoteReplacement keeps any $ or \ in the tag literal.
                text = Pattern.compile("<attr [^>]*name=\"android:[^>]*>").matcher(text)
                        .replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s*format=\"[^\"]*\"", "")));
                // Any reference to android:lStar is dropped entirely; addLStar later puts its
                // index back into ColorStateListItem.
                text = text.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
            } else {
                // Turns each reference into a declaration, so an id used but never declared in
                // these files still gets created.
                text = text.replace("\"@id/", "\"@+id/");
            }
            // Files with no change are not rewritten.
            if (!text.equals(old)) Files.writeString(f, text);
        }
    }

    /** core ≥ 1.7 reads ColorStateListItem_android_lStar: put the attribute back into that styleable. */
    static void addLStar(Map<String, String> values) {
        String key = "styleable ColorStateListItem";
        String array = values.get(key);
        // Stops if the app has no such styleable, or if lStar is already in it, so a second call
        // adds nothing.
        if (array == null || array.contains(LSTAR)) return;
        List<String> ids = new ArrayList<>();
        // Removes the braces and splits on commas. Blank parts are dropped, so "{ }" gives an
        // empty list.
        for (String s : array.replaceAll("[{}]", "").trim().split(",")) if (!s.isBlank()) ids.add(s.trim());
        Map<Integer, String> byOldIndex = new HashMap<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            // Maps each existing index constant, such as ColorStateListItem_android_color = 0,
            // from its index to its key.
            if (e.getKey().startsWith(key + "_")) byOldIndex.put(Integer.parseInt(e.getValue().trim()), e.getKey());
        }
        List<String> sorted = new ArrayList<>(ids);
        sorted.add(LSTAR);
        // Ascending numeric order, with Long.decode reading the 0x form. Example: with ids
        // 0x01010100 and 0x01010700, the lStar id 0x01010647 sorts between them.
        sorted.sort(Comparator.comparingLong(s -> Long.decode(s)));
        // Each old index i moves to its id's new position. In that example, index 1 becomes 2 and
        // index 0 stays 0.
        for (int i = 0; i < ids.size(); i++) values.put(byOldIndex.get(i), String.valueOf(sorted.indexOf(ids.get(i))));
        values.put(key + "_android_lStar", String.valueOf(sorted.indexOf(LSTAR)));
        // Rebuilds the array string in the same "{ a, b }" form that aapt writes.
        values.put(key, "{ " + String.join(", ", sorted) + " }");
    }

    /**
     * Writes pkg/R.java with one nested class per resource class (attr, id, styleable, …). It
     * holds the library's names with the app's linked values.
     */
    static void writeLibraryR(String pkg, Path rtxt, Map<String, String> values, Map<String, String> types, Path gen) throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] f = line.split(" ", 4);
            // Skips blank or short lines.
            if (f.length < 3) continue;
            names.add(f[1] + " " + f[2]);
            // The library's R.txt never lists the added lStar index, so it is included whenever
            // the library declares a styleable that addLStar extended.
            if (f[1].equals("styleable") && f[0].equals("int[]") && values.containsKey("styleable " + f[2] + "_android_lStar"))
                names.add("styleable " + f[2] + "_android_lStar");
        }
        for (String name : names) {
            String value = values.get(name);
            // Names that the app's linking did not produce are left out.
            if (value == null) continue;
            String[] n = name.split(" ");
            // The added lStar key has no entry in types, so it falls back to int.
            String decl = "public static final " + types.getOrDefault(name, "int") + " " + n[1] + " = " + value + ";";
            // The TreeMap orders nested classes by name. Within a class, entries keep R.txt order,
            // and the set drops duplicates.
            classes.computeIfAbsent(n[0], k -> new StringBuilder()).append("    ").append(decl).append('\n');
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> c : classes.entrySet()) {
            out.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
        }
        out.append("}\n");
        // For example, androidx.core gives androidx/core/R.java under the generated sources.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out);
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Matches the first package="…" anywhere in the raw text and returns null when none is
        // found.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Directory entries only create folders.
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parent folders are created too, since archives need not list directory entries.
                Files.createDirectories(out.getParent());
                // Reads only the current entry's bytes from the stream.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void extractClasses(Path jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                // Skips manifests and the library's own R classes, R.class and R$*.class such as
                // R$attr.class. The generated R sources take their place, and every other entry is
                // copied.
                if (e.isDirectory() || name.startsWith("META-INF/") || name.endsWith("/R.class") || name.contains("/R$")) continue;
                Path out = classes.resolve(name);
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        // Reverse order visits children before their parents, so each folder is already empty when
        // it is deleted.
        try (var s = Files.walk(dir)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }
}
