/*
 * Ids for the chats notification channel and its notification group.
 */
package space.pelnerio.core

internal const val CHATS_NOTIFICATIONS_CHANNEL_ID = "space.pelnerio.ghostly.ChatsChannel"
internal const val CHATS_NOTIFICATIONS_GROUP_ID = "space.pelnerio.ghostly.ChatsGroup"
