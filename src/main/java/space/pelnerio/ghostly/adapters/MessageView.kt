/*
 * Renders one message from its author and neighbouring messages, any of which may be null.
 */
package space.pelnerio.ghostly.adapters

import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Profile

interface MessageView {
    fun setMessage(author: Profile?, message: Message?, prevMessage: Message?, nextMessage: Message?)
}
