/*
 * Wraps a new Folder built only from another folder's root path, so its file list starts empty.
 */
package app.files;

public class FolderHolder {
    
	private final Folder folder;
	
	public FolderHolder(Folder folder) {
		this.folder = new Folder(folder.getRootFile().getPath());
	}
	
	public int getCount() {
		return folder.getFileCount();
	}
	
	public Folder getFolder() {
		return folder;
	}
}
