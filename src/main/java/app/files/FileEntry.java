package app.files;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class FileEntry {
    
    private File cacheFile;
    private DocumentFile copyDocument;
    private final File file;
    private DocumentFile sourceDocument;

    public FileEntry(File file) {
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }

    public DocumentFile getCopyDocument() {
        return this.copyDocument;
    }

    public File getCacheFile() {
        return this.cacheFile;
    }

    /**
     * Up to date when the cache file exists with the same length as the file, or else when both
     * documents are set, the copy document exists and their lengths match.
     */
    public boolean isUpToDate() {
        if (this.cacheFile == null || !this.cacheFile.exists()
                || this.cacheFile.length() != this.file.length()) {
            if (this.copyDocument == null
                    || this.sourceDocument == null
                    || !this.copyDocument.exists()
                    || this.copyDocument.length() != this.sourceDocument.length()) {
                return false;
            }
        }
        return true;
    }

    public void setCacheFile(File file) {
        this.cacheFile = file;
    }

    public void setCopyDocument(DocumentFile documentFile) {
        this.copyDocument = documentFile;
    }

    public void setSourceDocument(DocumentFile documentFile) {
        this.sourceDocument = documentFile;
    }
}
