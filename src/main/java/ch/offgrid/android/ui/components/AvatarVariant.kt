/*
 * Lists the display variants an avatar can be drawn in.
 */
package ch.offgrid.android.ui.components

enum class AvatarVariant { Normal, Pending, Square }
