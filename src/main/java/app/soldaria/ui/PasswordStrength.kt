/*
 * Rates a password locally on a 0 to 4 scale and attaches one hint. scorePassword rejects empty or
 * too-short input first, takes a base score from the length, and adjusts it by how many of four
 * character classes occur. The first matching weakness check (common word, repetition, sequence,
 * personal data) can then cap the score.
 */
package app.soldaria.ui

const val MIN_PASSWORD_LENGTH = 8
const val MIN_PASSWORD_SCORE = 2

/** Häufige, leicht erratbare Passwörter (lowercase). */
private val COMMON = listOf(
    "passwort", "password", "passwort1", "geheim", "geheim123", "qwertz", "qwerty", "asdfgh",
    "hallo", "hallo123", "test", "test1234", "admin", "administrator", "willkommen", "welcome",
    "sommer", "winter", "fussball", "schatz", "liebe", "sonne", "monkey", "dragon", "letmein",
    "iloveyou", "starwars", "soldaria",
)

/** Tastatur-Reihen + Ziffernfolge: „qwertz…", „asdf…", „1234…", „abcd…". */
private val SEQUENCES = listOf(
    "qwertzuiop", "qwertyuiop", "asdfghjkl", "yxcvbnm", "zxcvbnm", "1234567890",
    "abcdefghijklmnopqrstuvwxyz",
)

private val LOWER = Regex("[a-zäöüß]")
private val UPPER = Regex("[A-ZÄÖÜ]")
private val DIGIT = Regex("[0-9]")
private val OTHER = Regex("[^A-Za-zÄÖÜäöüß0-9]")
private val WORD_SPLIT = Regex("[^a-zäöüß0-9]+")

private fun charClasses(pw: String): Int =
    listOf(LOWER, UPPER, DIGIT, OTHER).count { it.containsMatchIn(pw) }

private fun hasSequence(lower: String): Boolean =
    SEQUENCES.any { run ->
        val rev = run.reversed()
        (0..run.length - 4).any { i ->
            val s = run.substring(i, i + 4)
            // Each 4-character window is checked both in the run and in its reverse, so "1234" and
            // "4321" both count as a sequence.
            lower.contains(s) || lower.contains(rev.substring(i, i + 4))
        }
    }

private fun isRepetition(lower: String): Boolean {
    if (lower.length < 4) return false
    // Each prefix up to half the length is repeated and cut to the string's length, so "abcabca"
    // still matches with the unit "abc".
    for (len in 1..lower.length / 2) {
        val unit = lower.substring(0, len)
        val sb = StringBuilder()
        while (sb.length < lower.length) sb.append(unit)
        if (sb.substring(0, lower.length) == lower) return true
    }
    return false
}

private fun hasPersonalPart(lower: String, personal: List<String>): Boolean =
    personal.any { p ->
        p.lowercase().split(WORD_SPLIT).any { part -> part.length >= 4 && lower.contains(part) }
    }

/** Schätzt die Erratbarkeit lokal: Score 0..4 plus Hinweis. */
fun scorePassword(pw: String, personal: List<String> = emptyList()): PasswordAssessment {
    if (pw.isEmpty()) return PasswordAssessment(0, PasswordHint.NONE)
    val missing = MIN_PASSWORD_LENGTH - pw.length
    if (missing > 0) return PasswordAssessment(0, PasswordHint.MORE_CHARS, missing)

    val lower = pw.lowercase()
    var score = when {
        pw.length >= 16 -> 4
        pw.length >= 12 -> 3
        pw.length >= 10 -> 2
        else -> 1
    }
    val classes = charClasses(pw)
    // For example, twelve characters with lowercase, uppercase and digits raise the base score of
    // 3 to 4.
    if (classes >= 3 && pw.length >= 10) score += 1
    // Nur eine Zeichenklasse und kürzer als 14 Zeichen → höchstens 1.
    if (classes == 1 && pw.length < 14) score = minOf(score, 1)

    var hint = PasswordHint.NONE
    // Lowers the score to max and records the reason; if the score is already low enough, the
    // reason is kept only when no hint exists yet.
    fun capAt(max: Int, reason: PasswordHint) {
        when {
            score > max -> { score = max; hint = reason }
            hint == PasswordHint.NONE -> hint = reason
        }
    }

    when {
        // Common words shorter than six characters match only as the whole password, not as a
        // substring.
        COMMON.any { c -> lower == c || (c.length >= 6 && lower.contains(c)) } -> capAt(0, PasswordHint.COMMON)
        isRepetition(lower) -> capAt(0, PasswordHint.REPETITION)
        hasSequence(lower) -> capAt(1, PasswordHint.SEQUENCE)
        hasPersonalPart(lower, personal) -> capAt(1, PasswordHint.PERSONAL)
    }
    // Sixteen characters with three classes give 5, which this clamps to 4.
    score = score.coerceIn(0, 4)
    if (hint == PasswordHint.NONE) {
        hint = when {
            score < 2 -> PasswordHint.LONGER
            score < 4 -> PasswordHint.ALMOST
            else -> PasswordHint.NONE
        }
    }
    return PasswordAssessment(score, hint)
}
