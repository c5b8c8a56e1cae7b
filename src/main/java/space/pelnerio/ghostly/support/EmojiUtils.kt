package space.pelnerio.ghostly.support

object EmojiUtils {
    /**
     * Messages of at most this many emoji are shown large.
     */
    private const val maxLargeEmoji = 4

    /**
     * The number of emoji when the text holds nothing but emoji (and white space) and at most
     * four of them, else 0. A sequence joined by zero-width joiners, with skin tone or variation
     * selectors, a flag (two regional indicators) or a keycap counts as one emoji.
     */
    fun consistsOfEmoji(text: String): Int {
        var count = 0
        var i = 0
        var joinNext = false
        var regionalOpen = false
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            when {
                Character.isWhitespace(cp) -> { joinNext = false; regionalOpen = false }
                cp == 0x200D -> joinNext = true
                // variation selectors, skin tones, tags and the keycap mark belong to the emoji before
                cp == 0xFE0F || cp == 0xFE0E || cp in 0x1F3FB..0x1F3FF || cp in 0xE0020..0xE007F || cp == 0x20E3 ->
                    if (count == 0) return 0
                cp in 0x1F1E6..0x1F1FF -> {
                    if (!regionalOpen) count++
                    regionalOpen = !regionalOpen
                }
                isEmoji(cp) || (isKeycapBase(cp) && text.startsWithKeycap(i)) -> {
                    if (!joinNext) count++
                    joinNext = false
                    regionalOpen = false
                }
                else -> return 0
            }
        }
        return if (count <= maxLargeEmoji) count else 0
    }

    private fun isKeycapBase(cp: Int) = cp in '0'.code..'9'.code || cp == '#'.code || cp == '*'.code

    private fun String.startsWithKeycap(index: Int): Boolean {
        var i = index
        if (i < length && this[i] == '\uFE0F') i++
        return i < length && this[i] == '\u20E3'
    }

    private fun isEmoji(cp: Int): Boolean =
        cp in 0x1F000..0x1FAFF ||
                cp in 0x2600..0x27BF ||
                cp in 0x2300..0x23FF ||
                cp in 0x2B00..0x2BFF ||
                cp in 0x2190..0x21FF ||
                cp in 0x25A0..0x25FF ||
                cp in 0x2900..0x297F ||
                cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 ||
                cp == 0x2122 || cp == 0x2139 || cp == 0x3030 || cp == 0x303D ||
                cp == 0x3297 || cp == 0x3299
}
