package ch.offgrid.android.link

/**
 * The node-transport abstraction. [find] looks for an available device, which lets callers ask
 * "is a device present?" without opening a session.
 */
interface Link {
    val kind: LinkKind
    /**
     * Returns null when no device is available, without opening a session.
     */
    suspend fun find(): FoundDevice?

    @Throws(LinkOpenException::class)
    suspend fun open(device: FoundDevice): LinkSession
}
