/*
 * Orders files by media type, then by case-insensitive name, through the shared package-visible
 * INSTANCE.
 */
package app.files;

import app.image.MediaTypes;

import java.io.File;
import java.util.Comparator;

public class FileTypeComparator implements Comparator<File> {
    
    static final FileTypeComparator INSTANCE = new FileTypeComparator();
	
	private FileTypeComparator() { }
	
	public int compare(File lhs, File rhs) {
        int lhsRank = getTypeRank(lhs);
        int rhsRank = getTypeRank(rhs);
		// Rank order: other 0, image 1, gif 2, video 3, audio 4, then name ignoring case.
		int diff = lhsRank - rhsRank;
		if (diff == 0) {
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		} else if (diff > 0) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * A MediaFile uses its stored state, so one whose state was never set ranks 0; plain files are
	 * classified here. Example: a gif image ranks 2 and a png 1, so the png sorts first.
	 */
	private int getTypeRank(File file) {
        int fileType;
		if (file instanceof MediaFile) {
			fileType = ((MediaFile)file).getState();
		} else {
			fileType = MediaFile.typeOf(file);
		}
        switch (fileType) {
			case 1:
				return MediaTypes.isGifFile(file) ? 2 : 1;
			case 2:
				return 3;
			case 3:
				return 4;
			default:
				return 0;
		}
	}
}
