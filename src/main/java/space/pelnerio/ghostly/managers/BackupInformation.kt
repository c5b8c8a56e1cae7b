/*
 * Holds a backup's date, version, message count and whether it is local.
 */
package space.pelnerio.ghostly.managers

data class BackupInformation(
        val date: Int,
        val version: Int,
        val countOfMessages: Int,
        val isLocal: Boolean
)
