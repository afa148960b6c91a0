/*
 * Models one media folder: a root MediaFile, a list of MediaFile entries, a hidden flag refreshed
 * from NomediaManager and a checked flag. Entries are added, filtered by their stored type code,
 * sorted with FileTypeComparator and removed by path; getFiles exposes the list directly, so
 * callers share it. Parceling writes checked, root and entries in that order, and the private
 * constructor reads them back in the same order; hidden is not written and comes back false.
 */
package app.files;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.NomediaManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Folder implements Parcelable {

    private MediaFile rootFile;
    private List<MediaFile> files = new ArrayList<>();
    private boolean hidden = false;
    private boolean checked = false;

    /**
     * Keeps the given list by reference; a null argument leaves the current list in place.
     */
    public void setFiles(List<MediaFile> files) {
        if (files != null) this.files = files;
    }

    /**
     * Returns null for an empty list or any position outside 0..count-1 instead of throwing.
     */
    public MediaFile getFile(int position) {
        int count = getFileCount();
        if (count>0 && position < count && position > -1) return this.files.get(position);
        return null;
    }

    public File getRootFile() {
        return this.rootFile;
    }

    /**
     * Yields the name plus the count, for example DCIM(12), or an empty string when there is no
     * root.
     */
    public String getDisplayName() {
        StringBuilder builder = new StringBuilder();
        File file = this.rootFile;
        if (file != null) {
            builder.append(file.getName());
            if (this.files != null) {
                builder.append("(");
                builder.append(this.files.size());
                builder.append(")");
            }
        }
        return builder.toString();
    }

    public String getAbsolutePath() {
        File file = this.rootFile;
        return file == null ? null : file.getAbsolutePath();
    }

    public int getFileCount() {
        return this.files != null ? this.files.size() : 0;
    }

    public List<MediaFile> getFiles() {
        return this.files;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void sortFiles() {
        if (this.files != null) Collections.sort(this.files, FileTypeComparator.INSTANCE);
    }

    public void refresh() {
        setHidden(NomediaManager.hasNomediaFile(this.rootFile));
    }

    /**
     * The root MediaFile built here keeps state 0, since only fromFile sets a type.
     */
    public Folder(String root) {
        this.rootFile = new MediaFile(root);
    }

    private Folder(Parcel in) {
        checked = in.readInt() == 1;
        rootFile = in.readParcelable(MediaFile.class.getClassLoader());
        // Fills the already-created empty list, and must come after rootFile to match the order in
        // writeToParcel.
        in.readTypedList(files, MediaFile.CREATOR);
    }

    public Folder(MediaFile rootFile) {
        this.rootFile = rootFile;
    }

    public void addFile(MediaFile file) {
        if (this.files == null) this.files = new ArrayList<MediaFile>();
        if (file != null) this.files.add(file);
    }

    public void setHidden(boolean hidden) {
        if (this.hidden != hidden) this.hidden = hidden;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(checked ? 1 : 0);
        dest.writeParcelable(rootFile, 0);
        dest.writeTypedList(files);
    }

    /**
     * Type is a MediaFile state code: 1 image, 2 video, 3 audio, 0 other.
     */
    public List<MediaFile> filesWithType(int type) {
        List<MediaFile> out = new ArrayList<>();
        if (files != null) {
            for (MediaFile file : files) {
                if (file.getState() == type) out.add(file);
            }
        }
        return out;
    }

    /**
     * Matches on getPath strings and removes only the first match; returning right after the
     * removal keeps the loop from iterating the changed list.
     */
    public boolean removeFile(File file) {
        if (files != null) {
            for (MediaFile mediaFile : files) {
                if (mediaFile.getPath().equals(file.getPath())) {
                    files.remove(mediaFile);
                    return true;
                }
            }
        }
        return false;
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
}
