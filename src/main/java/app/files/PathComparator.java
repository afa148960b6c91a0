package app.files;

import app.core.AppController;
import app.core.VolumeManager;

import java.io.File;
import java.util.Comparator;

public class PathComparator implements Comparator<File> {

	public int compare(File folder1, File folder2) {
		VolumeManager storageManager = AppController.INSTANCE.storageManager;
		// Named isRemovable but holds the negation of isRemovableStorage.
		boolean isRemovable1 = !storageManager.isRemovableStorage(folder1);
		boolean isRemovable2 = !storageManager.isRemovableStorage(folder2);
		// Non-removable storage sorts first; within each group, case-insensitive path order.
		int diff = (isRemovable2 ? 1 : 0) - (isRemovable1 ? 1 : 0);
		if (diff == 0) {
			return folder1.getPath().toLowerCase().compareTo(folder2.getPath().toLowerCase());
		} else if (diff > 0) {
			return 1;
		} else {
			return -1;
		}
	}
}
