package com.google.mlkit.nl.languageid;

/**
 * Stand-in for ML Kit's language identification (com.google.mlkit:language-id is not served): the
 * same entry point, handing the detection on to the langdetect library (see LanguageIdentifier).
 */
public class LanguageIdentification {
    private static LanguageIdentifier sClient;

    public static synchronized LanguageIdentifier getClient() {
        if (sClient == null) {
            sClient = new LanguageIdentifier();
        }
        return sClient;
    }
}
