/*
 * Factory function object that returns Connection.Holder.INSTANCE each time it is invoked.
 */
package space.pelnerio.core

internal object ConnectionInstanceFactory : () -> Connection {

    override fun invoke(): Connection {
        return Connection.Holder.INSTANCE
    }

}
