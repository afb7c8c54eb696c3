/*
 * Reasons a transport failed to open, carried by LinkOpenException.
 */
package ch.offgrid.android.link

enum class OpenError { NO_DEVICE, PERMISSION_DENIED, OPEN_FAILED }
