package com.google.mlkit.nl.languageid;

import com.cybozu.labs.langdetect.Detector;
import com.cybozu.labs.langdetect.DetectorFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import timber.log.Timber;

/**
 * Stand-in for ML Kit's LanguageIdentifier: identifyLanguage gives the BCP-47 tag of the text's
 * language, or "und" when it can't tell, as a completed Task. The work is done by langdetect, with
 * the profiles shipped inside its jar.
 */
public class LanguageIdentifier {
    public static final String UNDETERMINED_LANGUAGE_TAG = "und";
    private static final String[] PROFILES = {"af", "ar", "bg", "bn", "cs", "da", "de", "el", "en", "es", "et", "fa",
            "fi", "fr", "gu", "he", "hi", "hr", "hu", "id", "it", "ja", "kn", "ko", "lt", "lv", "mk", "ml", "mr", "ne",
            "nl", "no", "pa", "pl", "pt", "ro", "ru", "sk", "sl", "so", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr",
            "uk", "ur", "vi", "zh-cn", "zh-tw"};
    private static boolean sLoaded;

    private static synchronized void loadProfiles() throws Exception {
        if (sLoaded) {
            return;
        }
        List<String> profiles = new ArrayList<>();
        for (String lang : PROFILES) {
            InputStream in = LanguageIdentifier.class.getClassLoader().getResourceAsStream("profiles/" + lang);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                profiles.add(reader.lines().collect(Collectors.joining("\n")));
            }
        }
        DetectorFactory.loadProfile(profiles);
        DetectorFactory.setSeed(0);
        sLoaded = true;
    }

    public Task<String> identifyLanguage(String text) {
        String tag = UNDETERMINED_LANGUAGE_TAG;
        try {
            loadProfiles();
            Detector detector = DetectorFactory.create();
            detector.append(text);
            String lang = detector.detect();
            if (!"unknown".equals(lang)) {
                // langdetect names Chinese "zh-cn"/"zh-tw"; the tag is the language alone, like ML Kit's "zh"
                tag = lang.startsWith("zh") ? "zh" : lang;
            }
        } catch (Exception e) {
            // no letters to go on (langdetect throws): undetermined
            Timber.d("language not identified: %s", e.getMessage());
        }
        return Tasks.forResult(tag);
    }

    /** Nothing to release here: the profiles are shared by every client. */
    public void close() {
    }
}
