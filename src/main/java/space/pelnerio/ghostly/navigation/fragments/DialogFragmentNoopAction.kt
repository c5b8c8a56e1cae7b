/*
 * A shared callable whose invoke does nothing, for slots needing a () -> Unit.
 */
package space.pelnerio.ghostly.navigation.fragments

internal object DialogFragmentNoopAction : () -> Unit {
    override fun invoke() {
    }
}
