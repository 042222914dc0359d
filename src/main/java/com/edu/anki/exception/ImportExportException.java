package com.edu.anki.exception;

/** An import or export that could not be done. */
public class ImportExportException extends Exception {
    public ImportExportException(String message) {
        super(message);
    }

    public ImportExportException(Throwable cause) {
        super(cause);
    }
}
