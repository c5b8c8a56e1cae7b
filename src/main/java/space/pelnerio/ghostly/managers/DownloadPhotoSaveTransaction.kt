/*
 * Realm transaction that records a downloaded file's path as a Photo's localUri.
 */
package space.pelnerio.ghostly.managers

import io.realm.Realm
import java.io.File
import space.pelnerio.ghostly.model.Photo

internal class DownloadPhotoSaveTransaction : Realm.Transaction {
    /**
     * Must hold a Photo when execute runs, or the cast fails.
     */
    lateinit var photoBody: Any
    lateinit var downloadedFile: File

    override fun execute(realm: Realm) {
        (photoBody as Photo).localUri = downloadedFile.path
    }
}
