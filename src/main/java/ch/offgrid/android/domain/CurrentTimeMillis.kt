package ch.offgrid.android.domain

/** Wall-clock source backed by [System.currentTimeMillis]. */
internal object CurrentTimeMillis : () -> Long by System::currentTimeMillis
