/*
 * Holds an immutable snapshot of one antenna: its link phase and kind, device identity, firmware,
 * text limits, radio and mesh settings, and error and lock details. A default instance describes a
 * disconnected simulated link with no device data. Changes come from the data class copy, and the
 * derived properties below read the phase and radio fields each time.
 */
package ch.offgrid.android.domain

import ch.offgrid.android.link.LinkKind

/** Everything the app knows about the current antenna. */
data class AntennaState(
    val phase: AntennaPhase = AntennaPhase.DISCONNECTED,
    val kind: LinkKind = LinkKind.SIMULATED,
    val deviceLabel: String? = null,
    val fwVersion: String? = null,
    val fwBuild: String? = null,
    val deviceId: String? = null,
    val nodeId: String? = null,
    val deviceName: String? = null,
    val maxTextBytes: Int = MessageLimits.DEFAULT_MAX_TEXT_BYTES,
    val textCodec: String = "raw",
    val maxTextInputBytes: Int = MessageLimits.DEFAULT_MAX_TEXT_BYTES,
    val groups: GroupSupport? = null,
    // Error.
    val error: AntennaError? = null,
    val errorCode: String? = null,
    val lockReason: String? = null,
    val deviceState: String? = null,
    val activity: AntennaActivity? = null,
    val labRadio: Boolean = false,
    val radioDiagnostics: Boolean = false,
    val radio: RadioConfig? = null,
    val mesh: MeshConfig? = null,
    val lab: LabConfig? = null,
    val radioRunning: Boolean? = null,
    val radioError: Int? = null,
    val vaultStatus: String? = null,
    val droppedEvents: Int? = null,
    val secureBoot: Boolean? = null,
    val flashEncryption: Boolean? = null,
    val lockTimeoutS: Int? = null,
    val retryAt: Long? = null,
    val lastLock: LockEvent? = null,
    val lastDeviceError: String? = null,
    val unlockCount: Int = 0,
) {
  val ready: Boolean get() = phase == AntennaPhase.READY
  /**
   * Null whenever no radio config is known, so callers must handle a missing frequency.
   */
  val freqMhz: Double? get() = radio?.freqMhz
  /**
   * True only during the three in-progress phases; READY and DISCONNECTED both give false.
   */
  val busy: Boolean get() = phase == AntennaPhase.SEARCHING || phase == AntennaPhase.DEVICE_FOUND || phase == AntennaPhase.CONNECTING
}
