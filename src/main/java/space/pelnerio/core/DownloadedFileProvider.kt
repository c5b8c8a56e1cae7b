/*
 * Returns one fixed destination file for a Fuel download, whatever response and request it is
 * given.
 */
package space.pelnerio.core

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import java.io.File

internal class DownloadedFileProvider(private val file: File) : (Response, Request) -> File {
    override fun invoke(response: Response, request: Request) = file
}
