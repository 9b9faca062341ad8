/*
 * Abstract factory returning the storage directory File for a given album name.
 */
package com.meldatia.classes;

import java.io.File;

abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
