package com.edu.libanki;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The collection's media folder: files that fields name in {@code <img src="…">} or {@code [sound:…]}. */
public class Media {
    private static final Pattern[] REFS = {
            Pattern.compile("(?i)<img[^>]*?\\ssrc=[\"']?([^\"'>]+)[\"']?[^>]*>"),
            Pattern.compile("\\[sound:([^]]+)]"),
    };
    private final Collection mCol;
    private final File mDir;

    Media(Collection col, String dir) {
        mCol = col;
        mDir = new File(dir);
        mDir.mkdirs();
    }

    public String dir() {
        return mDir.getAbsolutePath();
    }

    /**
     * Copies the file into the media folder and returns its stored name: its own name, or a new
     * one ("name-1.ext"…) when the name is taken. A file already in the folder keeps its name.
     */
    public String addFile(File file) throws IOException {
        if (file.getCanonicalFile().getParentFile().equals(mDir.getCanonicalFile())) {
            return file.getName();
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File dest = new File(mDir, name);
        for (int i = 1; dest.exists(); i++) {
            dest = new File(mDir, base + "-" + i + ext);
        }
        Files.copy(file.toPath(), dest.toPath());
        return dest.getName();
    }

    /** The media names a field text refers to. */
    public static Set<String> filesInStr(String text) {
        Set<String> names = new LinkedHashSet<>();
        for (Pattern p : REFS) {
            Matcher m = p.matcher(text);
            while (m.find()) {
                if (!m.group(1).contains("://")) {
                    names.add(m.group(1));
                }
            }
        }
        return names;
    }

    /** The names every note refers to. */
    public Set<String> allReferences() {
        Set<String> used = new TreeSet<>();
        for (String flds : mCol.getDb().queryStringList("select flds from notes")) {
            used.addAll(filesInStr(flds));
        }
        return used;
    }

    /** [names of files no note uses, names notes use that aren't in the folder]. */
    public List<List<String>> check() {
        Set<String> used = allReferences();
        List<String> unused = new ArrayList<>();
        String[] names = mDir.list();
        Set<String> present = new TreeSet<>(names == null ? new ArrayList<>() : Arrays.asList(names));
        for (String name : present) {
            if (!used.contains(name) && !name.startsWith(".") && new File(mDir, name).isFile()) {
                unused.add(name);
            }
        }
        List<String> missing = new ArrayList<>();
        for (String name : used) {
            if (!present.contains(name)) {
                missing.add(name);
            }
        }
        List<List<String>> result = new ArrayList<>();
        result.add(unused);
        result.add(missing);
        return result;
    }
}
