// Stand-in for the Drive API v2 file model (google-api-services-drive); the Drive SDK is not used
// here: there is no network or Google sign-in. Holds the fields the Drive pages read.
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

public class File {
    public static final class Labels {
        private Boolean restricted;
        private Boolean trashed;

        public Boolean getRestricted() {
            return restricted;
        }

        public Labels setRestricted(Boolean restricted) {
            this.restricted = restricted;
            return this;
        }

        public Boolean getTrashed() {
            return trashed;
        }

        public Labels setTrashed(Boolean trashed) {
            this.trashed = trashed;
            return this;
        }
    }

    private String id;
    private String title;
    private String mimeType;
    private String description;
    private Long fileSize;
    private DateTime modifiedDate;
    private Boolean editable;
    private String thumbnailLink;
    private Labels labels;

    public String getId() { return id; }
    public File setId(String id) { this.id = id; return this; }
    public String getTitle() { return title; }
    public File setTitle(String title) { this.title = title; return this; }
    public String getMimeType() { return mimeType; }
    public File setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
    public String getDescription() { return description; }
    public File setDescription(String description) { this.description = description; return this; }
    public Long getFileSize() { return fileSize; }
    public File setFileSize(Long fileSize) { this.fileSize = fileSize; return this; }
    public DateTime getModifiedDate() { return modifiedDate; }
    public File setModifiedDate(DateTime modifiedDate) { this.modifiedDate = modifiedDate; return this; }
    public Boolean getEditable() { return editable; }
    public File setEditable(Boolean editable) { this.editable = editable; return this; }
    public String getThumbnailLink() { return thumbnailLink; }
    public File setThumbnailLink(String thumbnailLink) { this.thumbnailLink = thumbnailLink; return this; }
    public Labels getLabels() { return labels; }
    public File setLabels(Labels labels) { this.labels = labels; return this; }
}
