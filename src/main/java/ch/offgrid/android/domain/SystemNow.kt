package ch.offgrid.android.domain

/** Standard-Uhr für `AntennaManager.now`: eine Referenz auf [System.currentTimeMillis]. */
internal val SystemNow: () -> Long = System::currentTimeMillis
