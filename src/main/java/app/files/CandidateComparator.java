package app.files;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the files that may be probed by the nomedia status check, smallest first, so the probed
 * file is one small enough to be backed up before its media-store row is deleted.
 */
public class CandidateComparator implements Comparator<File> {

    public int compare(File lhs, File rhs) {
        long diff = lhs.length() - rhs.length();
        if (diff == 0) {
            return lhs.getPath().compareTo(rhs.getPath());
        }
        return diff > 0 ? 1 : -1;
    }
}
