package ch.offgrid.android.link.codec

/**
 * The OGZ code table: symbol 0 is ⟨RAW⟩ (one literal byte follows), symbol 1 is ⟨CAP⟩ (the next symbol
 * starts uppercase), symbols 2..504 spell the lowercase texts in [TEXTS]. Each symbol has a canonical
 * Huffman code of at most 15 bits; the lengths in [CODE_LENGTH] give the codes, shorter ones first and,
 * within one length, by symbol number.
 */
object OgzTables {

    /** The texts of symbols 2..504, in symbol order. */
    private val TEXTS = listOf(
        " ", "e", "n", "i", "s", "r", "a", "t", "d", "h", "u", "l", "c", "g", "m", "o", "b", "w", "f", "k",
        "z", "p", "v", "ü", "ä", "ö", "ß", "j", "y", "x", "q", "en", "er", "ch", "de", "ei", "ie", "in", "te",
        "ge", "nd", "st", "un", "es", "be", "an", "th", "he", "re", "on", "at", "ng", "ne", "ht", "ic", "ri",
        "sc", "ns", "it", "ss", "ll", "di", "au", "ur", "nt", "me", "ar", "or", "al", "le", "ti", ".", ",",
        "!", "?", "-", ":", ";", "'", "\"", "(", ")", "/", "\n", "0", "1", "2", "3", "4", "5", "6", "7", "8",
        "9", "@", "#", "&", "+", "=", "*", "%", "_", "~", "<", ">", "[", "]", "{", "}", "|", "\\", "^", "`",
        "\$", "é", "è", "à", "ç", "€", "°", "–", "…", "der", "die", "und", "ich", "das", "ist", "nicht",
        "sie", "du", "ein", "zu", "den", "mit", "sich", "des", "auf", "für", "im", "dem", "von", "wir", "was",
        "hast", "habe", "bin", "bist", "sind", "war", "wird", "kann", "noch", "auch", "wie", "aber", "nur",
        "so", "schon", "dann", "jetzt", "hier", "da", "mal", "ja", "nein", "gut", "danke", "bitte", "hallo",
        "hey", "hi", "ok", "okay", "morgen", "heute", "gestern", "abend", "später", "bald", "gleich", "wo",
        "wann", "warum", "wer", "wieso", "komme", "kommst", "kommt", "gehe", "gehst", "geht", "treffen",
        "treffpunkt", "bei", "nach", "vor", "um", "am", "zum", "zur", "aus", "ohne", "über", "unter",
        "wieder", "alles", "alle", "etwas", "nichts", "viel", "mehr", "sehr", "gerne", "liebe", "grüsse",
        "gruss", "tschüss", "ciao", "essen", "trinken", "hause", "haus", "weg", "berg", "hütte", "wanderung",
        "wetter", "regen", "schnee", "sonne", "kalt", "warm", "wasser", "zelt", "lager", "funk", "antenne",
        "netz", "akku", "batterie", "karte", "standort", "position", "nachricht", "nachrichten", "melde",
        "meldung", "hilfe", "notfall", "sicher", "klar", "verstanden", "angekommen", "unterwegs", "warte",
        "warten", "minuten", "stunde", "stunden", "uhr", "zeit", "eine", "einen", "einer", "eines", "oder",
        "wenn", "weil", "dass", "als", "bis", "durch", "gegen", "sein", "seine", "ihr", "ihre", "mein",
        "meine", "dein", "deine", "euch", "uns", "mir", "dir", "mich", "dich", "ihm", "ihn", "man", "machen",
        "mache", "macht", "gemacht", "sagen", "sage", "sagt", "gesagt", "sehen", "sehe", "sieht", "gesehen",
        "wissen", "weiss", "weißt", "weiß", "brauchen", "brauche", "braucht", "haben", "hat", "hatte",
        "hätte", "ganz", "genau", "wirklich", "vielleicht", "natürlich", "immer", "nie", "oft", "zusammen",
        "allein", "links", "rechts", "oben", "unten", "drin", "draussen", "tal", "see", "fluss", "wald",
        "straße", "strasse", "dorf", "stadt", "the", "and", "you", "that", "for", "are", "with", "this",
        "have", "not", "but", "what", "can", "will", "your", "from", "they", "just", "all", "get", "know",
        "like", "here", "there", "now", "when", "where", "how", "yes", "no", "thanks", "please", "hello",
        "good", "morning", "night", "tomorrow", "today", "later", "soon", "coming", "going", "meet", "camp",
        "water", "food", "help", "safe", "back", "home", "time", "ing", "tion", "ung", "heit", "keit", "lich",
        "isch", "chen", "ten", "ter", "sch", "ach", "ech", "uch", "cht", "ies", "ier", "ste", "sst", "eit",
        "ers", "ere", "ern", "end", "ent", "est", "ige", "ber", "hen", "ben", "gen", "len", "men", "nen",
        "ren", "sen", "wen", "nde", "nge", "ndi", "che", "lle", "ann", "enn", "inn", "och", "ve", "se", "el",
        "ed", "nn", "ha", "ma", "ra", "wi", "ta", "la", "is", "ou", "as", "li", "co", "lo", "to", "we", "wa",
        "mi", "ab", "ag", "ak", "ap", "ba", "bi", "bl", "bo", "br", "bu", "ca", "ce", "dr", "eb", "ec", "ef",
        "eg", "eh", "ek", "em", "ep", "et", "eu", "ew", "ex", "ez", "fa", "fe", "fi", "fl", "fo", "fr", "fu",
        "ga", "gi", "gl", "gr", "gu", "hn", "ho", "hr", "hu", "id", "ig", "ik", "il", "io",
    )

    /** Code length in bits of each symbol 0..504. */
    val CODE_LENGTH = intArrayOf(
        8, 6, 3, 4, 4, 5, 5, 5, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
        9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11,
        11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11,
        11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11,
        11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11,
        11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11,
        11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
    )

    /** Where each symbol's bytes start in [SYMBOL_BYTES]; entry s + 1 is where symbol s ends. */
    val SYMBOL_OFFSET = IntArray(506)

    /** The UTF-8 bytes of all symbol texts, back to back; ⟨RAW⟩ and ⟨CAP⟩ spell none. */
    val SYMBOL_BYTES: ByteArray

    /** Number of codes of each length 1..15 (index 0 unused). */
    val LENGTH_COUNT = IntArray(16)

    /** The symbols ordered by code length, then by symbol number: the canonical code order. */
    val SORTED_SYMBOLS: IntArray

    /** The canonical code of each symbol, right-aligned in its [CODE_LENGTH] bits. */
    val CODE = IntArray(505)

    init {
        val texts = listOf("", "") + TEXTS
        check(texts.size == 505 && CODE_LENGTH.size == 505)
        val bytes = texts.map { it.toByteArray(Charsets.UTF_8) }
        for (s in 0 until 505) SYMBOL_OFFSET[s + 1] = SYMBOL_OFFSET[s] + bytes[s].size
        SYMBOL_BYTES = bytes.fold(ByteArray(0)) { all, b -> all + b }
        for (length in CODE_LENGTH) LENGTH_COUNT[length]++
        SORTED_SYMBOLS = (0 until 505).sortedWith(compareBy({ CODE_LENGTH[it] }, { it })).toIntArray()
        // Canonical assignment: consecutive codes within a length, and the first code of the next
        // length is one past the last, shifted left by one bit.
        var code = 0
        var length = 1
        for (s in SORTED_SYMBOLS) {
            while (length < CODE_LENGTH[s]) { code = code shl 1; length++ }
            CODE[s] = code++
        }
    }
}
