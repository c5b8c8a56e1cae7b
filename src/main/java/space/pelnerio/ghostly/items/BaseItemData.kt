package space.pelnerio.ghostly.items

/**
 * type picks the row kind in BaseItemAdapter. data is what that row's bind receives.
 */
data class BaseItemData(val type: Int,
                        val data: Any)
