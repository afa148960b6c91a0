/*
 * Puts files that storageManager does not report as removable before removable ones, then orders
 * them by lowercase getPath; FolderComparator compares absolute paths instead.
 */
package app.files;

import app.core.AppController;
import app.core.VolumeManager;

import java.io.File;
import java.util.Comparator;

public class PathComparator implements Comparator<File> {

	public int compare(File folder1, File folder2) {
		VolumeManager storageManager = AppController.INSTANCE.storageManager;
		boolean isInternal1 = !storageManager.isRemovableStorage(folder1);
		boolean isInternal2 = !storageManager.isRemovableStorage(folder2);
		// An internal file counts 1, so an internal first argument against a removable second
		// yields a negative result.
		int diff = (isInternal2 ? 1 : 0) - (isInternal1 ? 1 : 0);
		if (diff == 0) {
			return folder1.getPath().toLowerCase().compareTo(folder2.getPath().toLowerCase());
		} else if (diff > 0) {
			return 1;
		} else {
			return -1;
		}
	}
}
