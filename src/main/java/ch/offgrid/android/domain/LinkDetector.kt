package ch.offgrid.android.domain

import java.net.IDN

/**
 * Pure, deterministic scan of chat text for links. Links with an `http`/`https`
 * scheme are linked when their host starts with a letter or digit; `www.`-style
 * hosts are linked only when their TLD is plausible; bare domains and emails
 * whose TLD is not in [TLDS] stay plain text.
 */
object LinkDetector {
    enum class Kind { WEB, EMAIL }

    /**
     * start is inclusive and end exclusive, both indices into the input text; end excludes trimmed
     * punctuation, so it can lie before the regex match end.
     */
    data class Link(val start: Int, val end: Int, val url: String, val kind: Kind)

    fun find(text: String): List<Link> =
        if (text.isEmpty()) emptyList() else PATTERN.findAll(text).mapNotNull { match ->
            val groups = match.groups
            /**
             * Only one alternative matches per hit, and they are tried in regex order, so a scheme
             * or email wins over the www and bare forms at the same position.
             */
            val range = (groups["scheme"] ?: groups["email"] ?: groups["www"] ?: groups["bare"])
                ?.range ?: return@mapNotNull null
            val end = trimmedEnd(text, range.first, range.last + 1)
            val raw = text.substring(range.first, end)
            val (url, kind) = when {
                groups["scheme"] != null -> schemeLink(raw)
                groups["email"] != null -> emailLink(raw)
                groups["www"] != null -> hostLink(raw, requireKnownTld = false)
                else -> hostLink(raw, requireKnownTld = true)
            } ?: return@mapNotNull null
            Link(range.first, end, url, kind)
        }.toList()

    private fun schemeLink(raw: String): Pair<String, Kind>? {
        val rest = raw.substring(raw.indexOf("://") + 3)
        val host = hostOf(rest)
        if (host.isEmpty() || !host.first().isLetterOrDigit()) return null
        return withAsciiHost("${raw.substring(0, raw.indexOf("://")).lowercase()}://", rest) to Kind.WEB
    }

    private fun hostLink(raw: String, requireKnownTld: Boolean): Pair<String, Kind>? {
        val host = hostOf(raw)
        val tld = host.substringAfterLast('.')
        return if (if (requireKnownTld) tld in TLDS else tld.length >= 2 && tld.all { it.isLetter() })
            withAsciiHost("https://", raw) to Kind.WEB
        else null
    }

    private fun emailLink(raw: String): Pair<String, Kind>? {
        val tld = raw.substringAfterLast('@').substringAfterLast('.')
        return if (tld in TLDS) "mailto:$raw" to Kind.EMAIL else null
    }

    private fun hostOf(authorityAndRest: String): String =
        authorityAndRest.substringBefore('/').substringBefore('?').substringBefore('#')
            .substringAfterLast('@').substringBefore(':')

    /**
     * Unicode hosts (`bücher.de`) end up as ASCII/Punycode; the userinfo, port
     * and path stay untouched.
     */
    private fun withAsciiHost(prefix: String, rest: String): String {
        val authorityEnd = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
            .let { if (it < 0) rest.length else it }
        val authority = rest.substring(0, authorityEnd)
        val userinfoEnd = authority.lastIndexOf('@') + 1
        val hostEnd = authority.indexOf(':', userinfoEnd).let { if (it < 0) authority.length else it }
        val ascii = try {
            IDN.toASCII(authority.substring(userinfoEnd, hostEnd))
        } catch (error: IllegalArgumentException) { authority.substring(userinfoEnd, hostEnd) }
        return prefix + authority.substring(0, userinfoEnd) + ascii + authority.substring(hostEnd) +
            rest.substring(authorityEnd)
    }

    /**
     * Drops trailing punctuation from a match, keeping letters, digits, symbols
     * that commonly end URLs and closing brackets that have a matching opener.
     */
    private fun trimmedEnd(text: String, start: Int, end: Int): Int {
        var finish = end
        while (finish > start) {
            val code = text.codePointBefore(finish)
            val trim = when {
                Character.isLetterOrDigit(code) -> false
                code < 0x80 && code.toChar() in ENDING_SYMBOLS -> false
                // Non-ASCII code points that are neither letters nor digits, such as closing
                // quotes, are always trimmed.
                code >= 0x80 -> true
                else -> {
                    val opener = BRACKETS[code.toChar()]
                    opener == null || !isBalanced(text, start, finish, code.toChar())
                }
            }
            if (!trim) break
            finish -= Character.charCount(code)
        }
        return finish
    }

    private fun isBalanced(text: String, start: Int, end: Int, close: Char): Boolean {
        val opener = BRACKETS.getValue(close)
        var depth = 0
        for (index in start until end) {
            val character = text[index]
            when (character) {
                opener -> depth++
                close -> depth--
            }
        }
        // Only counts are compared, not order; the closer stays when openers are at least as many
        // as closers, the tested closer included.
        return depth >= 0
    }

    private val BRACKETS = mapOf(')' to '(', ']' to '[', '}' to '{')
    private const val ENDING_SYMBOLS = "/-_~=&%+#"

    private const val LABEL = """[\p{L}\p{N}](?:[\p{L}\p{N}-]*[\p{L}\p{N}])?"""
    private const val HOST = """$LABEL(?:\.$LABEL)+"""
    private const val PORT_PATH = """(?::\d{1,5})?(?:[/?#][^\s<>]*)?"""

    /**
     * The lookbehind keeps a match from starting right after a letter, digit or one of @._%+/-, so
     * "bar.com" inside "foo/bar.com" is not linked.
     */
    private val PATTERN = Regex(
        "(?<![\\p{L}\\p{N}@._%+/\\-])" +
            "(?:" +
            "(?<scheme>(?i:https?)://[^\\s<>]+)" +
            "|(?<email>[\\p{L}\\p{N}][\\p{L}\\p{N}._%+-]*@$HOST)" +
            "|(?<www>(?i:www)\\.$HOST(?!@)$PORT_PATH)" +
            "|(?<bare>$HOST(?!@)$PORT_PATH)" +
            ")",
    )

    /**
     * Entries are lowercase and lookups do not lowercase the TLD, so matching is case-sensitive.
     */
    private val TLDS: Set<String> = ("com org net edu gov info biz io app dev ai co xyz online site " +
        "tech shop store blog cloud page link news live club team wiki mobi name pro " +
        "asia tv " +
        "ch de at li fr it lu be nl uk ie es pt dk se fi eu pl cz sk hu si hr ro bg gr " +
        "us ca au nz jp cn kr br mx tr ru ua").split(' ').toSet()
}
