/*
 * Hides or shows a file by renaming it to or from a sibling with a nomedia_ prefix, for example
 * photo.jpg and nomedia_photo.jpg, through storageManager.
 */
package app.files;

import app.core.AppController;
import app.core.VolumeManager;

import java.io.File;

public class NoMediaFiles {

	private final File file;
	private File nomediaFile;

	public NoMediaFiles(File file)  {
		this(file, new File(file.getParentFile(), "nomedia_" + file.getName()));
	}

	public NoMediaFiles(File file, File nomediaFile)  {
		this.file = file;
		this.nomediaFile = nomediaFile;
	}

	public boolean hideNoMedia() {
		boolean modified = false;
		if (file.exists() && !nomediaFile.exists()) {
			VolumeManager storageManager = AppController.INSTANCE.storageManager;
			modified = storageManager.renameFile(file, nomediaFile);
		}
		// Also true when the file was already hidden; false when both names or neither name
		// exists, or when the rename fails.
		return modified || (nomediaFile.exists() && !file.exists());
	}

	public boolean showMedia() {
		boolean modified = false;
		if (nomediaFile.exists() && !file.exists()) {
			VolumeManager storageManager = AppController.INSTANCE.storageManager;
			modified = storageManager.renameFile(nomediaFile, file);
		}
		return modified || (file.exists() && !nomediaFile.exists());
	}

}
