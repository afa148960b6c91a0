package app.files;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class FileEntry {
    
    private File cacheFile;
    private DocumentFile thumbnail;
    private final File file;
    private DocumentFile other;

    public FileEntry(File file) {
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }

    public DocumentFile getThumbnail() {
        return this.thumbnail;
    }

    public File getCacheFile() {
        return this.cacheFile;
    }

    /**
     * Up to date when the cache file exists with the same length as the file, or else when both
     * documents are set, the thumbnail exists and their lengths match.
     */
    public boolean isUpToDate() {
        if (this.cacheFile == null || !this.cacheFile.exists()
                || this.cacheFile.length() != this.file.length()) {
            if (this.thumbnail == null
                    || this.other == null
                    || !this.thumbnail.exists()
                    || this.thumbnail.length() != this.other.length()) {
                return false;
            }
        }
        return true;
    }

    public void setCacheFile(File file) {
        this.cacheFile = file;
    }

    public void setThumbnail(DocumentFile documentFile) {
        this.thumbnail = documentFile;
    }

    public void setOther(DocumentFile documentFile) {
        this.other = documentFile;
    }
}
