package space.pelnerio.ghostly.adapters

/**
 * Gives section starts and header text by adapter position.
 */
interface DateHeaderCallback {

    /**
     * @param position of item which in check for section
     * @return true if item begin of section
     */
    fun isSection(position: Int): Boolean

    /**
     * @param position of item which header is need
     * @return header value
     */
    fun getHeader(position: Int): String

}
