/*
 * Pairs a setting's title and description with its action callback.
 */
package space.pelnerio.ghostly.items

data class SettingDescription (
        val title: String,
        val description: String,
        val action: () -> Unit
)
