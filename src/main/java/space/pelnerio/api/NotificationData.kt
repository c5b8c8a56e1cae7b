/*
 * Carries a notification's photos, type code, new flag and optional target, sender and text.
 */
package space.pelnerio.api

data class NotificationData(
  val mainPhoto: String,
  val additionalPhoto: String,
  val type: Int,
  val isNew: Boolean = false,
  val target: Any? = null,
  val from: String? = null,
  val text: String? = null
) {
  companion object {
    const val TYPE_MENTION = 1
    const val TYPE_COMMENT = 3
  }
}
