/*
 * Enumerates the file categories, each with a fixed display label that getLabel returns; some
 * labels differ from the constant names, such as PPT giving "PowerPoint" and GROUP_DOCUMENT giving
 * "Document".
 */
package com.sollavex.filemanager.intents;

public enum Category {
    AUDIO("Audio"),
    VIDEO("Video"),
    IMAGE("Image"),
    IMAGE_EXTRA("ImageExtra"),
    TEXT("Text"),
    PLAIN_TEXT("PlainText"),
    WORD("Word"),
    EXCEL("Excel"),
    PPT("PowerPoint"),
    PDF("PDF"),
    PRESENTATION("Presentation"),
    SPREADSHEET("Spreadsheet"),
    ARCHIVE("Archive"),
    APK("Apk"),
    OTHERS("Others"),
    GROUP_DOCUMENT("Document");

    String label;

    Category(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
