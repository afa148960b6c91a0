/*
 * Sorts folders whose roots storageManager does not report as removable before removable ones,
 * then by lowercase absolute path.
 */
package app.files;

import app.core.AppController;
import app.core.VolumeManager;

import java.util.Comparator;

public class FolderComparator implements Comparator<Folder> {
    
	public int compare(Folder folder1, Folder folder2) {
		VolumeManager storageManager = AppController.INSTANCE.storageManager;
		boolean isInternal1 = !storageManager.isRemovableStorage(folder1.getRootFile());
		boolean isInternal2 = !storageManager.isRemovableStorage(folder2.getRootFile());
		// Example: folder1 internal and folder2 removable give diff 0 - 1 = -1, so folder1 comes
		// first.
		int diff = (isInternal2 ? 1 : 0) - (isInternal1 ? 1 : 0);
		if (diff == 0) {
			return folder1.getAbsolutePath().toLowerCase()
					.compareTo(folder2.getAbsolutePath().toLowerCase());
		} else if (diff > 0) {
			return 1;
		} else {
			return -1;
		}
	}
}
