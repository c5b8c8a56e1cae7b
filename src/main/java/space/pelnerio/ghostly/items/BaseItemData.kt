package space.pelnerio.ghostly.items

/**
 * itemType picks the row kind in BaseItemAdapter. data is what that row's bind receives.
 */
data class BaseItemData(val itemType: Int,
                        val data: Any)
