/*
 * Gathers the app's fixed text styles in one place, so composables apply a single value instead of
 * setting font, weight, size, spacing and colour one by one. Each colour comes from Og, and the
 * three text tiers (text, text2, text3) step down in emphasis. Sizes run from 32 sp down to 11 sp.
 * Line heights and letter spacing are given in em, so they scale with each style's own font size.
 */
package ch.offgrid.android.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Text roles of the app as reusable [TextStyle]s: [Grotesk] for running text,
 * [Mono] for labels, meta data and values.
 */
object OgType {
    /**
     * Largest style: 1.1em of 32 sp gives a 35.2 sp line height, and -0.03em tightens letters by
     * 0.96 sp.
     */
    val display = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(800), fontSize = 32.sp, lineHeight = 1.1.em, letterSpacing = (-0.03).em, color = Og.text)

    /** App title. */
    val appTitle = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(800), fontSize = 30.sp, letterSpacing = (-0.03).em, color = Og.text)

    /**
     * Weight 750 sits between the 700 and 800 styles; -0.02em at 24 sp is -0.48 sp.
     */
    val hero = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(750), fontSize = 24.sp, letterSpacing = (-0.02).em, color = Og.text)

    /** Empty-state headline. */
    val emptyTitle = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(700), fontSize = 22.sp, letterSpacing = (-0.01).em, color = Og.text)

    /** Screen heading. */
    val pageTitle = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(700), fontSize = 20.sp, letterSpacing = (-0.01).em, color = Og.text)

    /**
     * 1.2em of 17 sp gives a 20.4 sp line height.
     */
    val chatName = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(650), fontSize = 17.sp, lineHeight = 1.2.em, color = Og.text)

    /**
     * Same size and colour as body, but heavier and with no set line height.
     */
    val bodyStrong = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(650), fontSize = 16.sp, color = Og.text)

    /** Explanation text. */
    val body = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(400), fontSize = 16.sp, lineHeight = 1.4.em, color = Og.text)

    /**
     * 1.5em of 15 sp gives a 22.5 sp line height.
     */
    val body2 = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(400), fontSize = 15.sp, lineHeight = 1.5.em, color = Og.text2)

    /**
     * Matches body2 except that it sets no line height.
     */
    val row = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(400), fontSize = 15.sp, color = Og.text2)

    /** Message preview. */
    val preview = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(400), fontSize = 14.sp, color = Og.text3)

    /** Help text. */
    val help = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(400), fontSize = 13.sp, lineHeight = 1.4.em, color = Og.text3)

    /**
     * Same as section but without its letter spacing.
     */
    val meta = TextStyle(fontFamily = Mono, fontWeight = FontWeight(400), fontSize = 11.sp, color = Og.text3)

    /** Group header: mono, letter spacing .12em. */
    val section = TextStyle(fontFamily = Mono, fontWeight = FontWeight(400), fontSize = 11.sp, letterSpacing = 0.12.em, color = Og.text3)

    /**
     * Same font and size as mono, but in the brighter Og.text colour.
     */
    val value = TextStyle(fontFamily = Mono, fontWeight = FontWeight(400), fontSize = 13.sp, color = Og.text)

    /** Label above an input field. */
    val fieldLabel = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(600), fontSize = 13.sp, color = Og.text2)

    /** Text typed into an input field. */
    val input = TextStyle(fontFamily = Grotesk, fontWeight = FontWeight(400), fontSize = 16.sp, color = Og.text)

    /** Plain mono text. */
    val mono = TextStyle(fontFamily = Mono, fontWeight = FontWeight(400), fontSize = 13.sp, color = Og.text2)
}
