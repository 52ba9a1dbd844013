package io.github.obtarex.android.swipereveallayout

// Default logger action: does nothing.
internal object NoOpLog : () -> Unit {
    /**
     * A singleton, so every default use shares one instance and allocates nothing.
     */
    override fun invoke() {}
}
