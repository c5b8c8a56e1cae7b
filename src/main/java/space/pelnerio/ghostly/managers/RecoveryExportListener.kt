package space.pelnerio.ghostly.managers

/**
 * Listener for backup exporting.
 */
interface RecoveryExportListener {
    /**
     * When generation started;
     */
    fun onStart()

    /**
     * When all data was generated;
     */
    fun onGenerated()

    /**
     * When process was ended;
     */
    fun onEnd()

    /**
     * When process failed;
     */
    fun onError()
}
