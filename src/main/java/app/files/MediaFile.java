/*
 * A File that carries a type code (state) and a numeric id tied to its path. Ids come from a
 * static path-to-id map shared by all instances, so two MediaFiles with the same path string get
 * the same id. fromFile builds one with its type set, while the constructors leave state at 0.
 * Parceling writes absolute path, id and state, and fromParcel restores all three.
 */
package app.files;

import android.os.Parcel;
import android.os.Parcelable;

import app.image.MediaTypes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaFile extends File implements Parcelable {

    /**
     * Incremented before use, so the first id handed out is 1.
     */
    private static int nextId = 0;
    private static final Map<String, Integer> idByPath = new HashMap<>();

    private int id;
    private int state  = 0;

    private void assignId() {
        Integer id = idByPath.get(getPath());
        if (id == null) {
            // A path seen before reuses its id; path strings must match exactly, so a relative and
            // an absolute form of one file get different ids.
            id = ++nextId;
            idByPath.put(getPath(), id);
        }
        this.id = id;
    }

    public MediaFile(String path) {
        super(path);
        assignId();
    }

    public MediaFile(File parent, String child) {
        super(parent, child);
        assignId();
    }

    public int getState() { return state; }

    public void setState(int state) { this.state = state; }

    // 1 = image, 2 = video, 3 = audio, 0 = anything else
    public static int typeOf(File file) {
        if (MediaTypes.isImageFile(file))
            return 1;
        if (MediaTypes.isVideoFile(file))
            return 2;
        if (MediaTypes.isAudioFile(file))
            return 3;
        return 0;
    }

    public static MediaFile fromFile(File f) {
        MediaFile mf = new MediaFile(f.getPath());
        mf.setState(typeOf(f));
        return mf;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getAbsolutePath());
        out.writeInt(id);
        out.writeInt(state);
    }

    private static MediaFile fromParcel(Parcel in) {
        MediaFile mf = new MediaFile(in.readString());
        mf.id = in.readInt();
        mf.state = in.readInt();
        return mf;
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return MediaFile.fromParcel(in);
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };
}
