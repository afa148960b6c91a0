package app.files;

import a.k.a.a_2;

import java.io.File;

public class FileEntry {
    
    private File cacheFile;
    private a_2 thumbnail;
    private final File file;
    private a_2 other;

    public FileEntry(File file) {
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }

    public a_2 getThumbnail() {
        return this.thumbnail;
    }

    public File getCacheFile() {
        return this.cacheFile;
    }

    /**
     * Up to date when the cache file exists with the same length as the file, or else when both
     * a_2 values are set, thumbnail.b() holds and their h() match.
     */
    public boolean isUpToDate() {
        if (this.cacheFile == null || !this.cacheFile.exists()
                || this.cacheFile.length() != this.file.length()) {
            if (this.thumbnail == null
                    || this.other == null
                    || !this.thumbnail.b()
                    || this.thumbnail.h() != this.other.h()) {
                return false;
            }
        }
        return true;
    }

    public void setCacheFile(File file) {
        this.cacheFile = file;
    }

    public void setThumbnail(a_2 documentFile) {
        this.thumbnail = documentFile;
    }

    public void setOther(a_2 documentFile) {
        this.other = documentFile;
    }
}
