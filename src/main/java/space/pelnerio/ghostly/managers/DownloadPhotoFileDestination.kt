/*
 * Gives Fuel one fixed output file for a download.
 */
package space.pelnerio.ghostly.managers

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import java.io.File

internal class DownloadPhotoFileDestination : (Response, Request) -> File {
    /**
     * Must be set before Fuel calls invoke, or the lateinit access throws.
     */
    lateinit var file: File

    override fun invoke(response: Response, request: Request): File {
        return file
    }
}
