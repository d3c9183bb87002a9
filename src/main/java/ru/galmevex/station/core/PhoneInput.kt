/*
 * Removes a surplus second digit from a 12-digit phone typed as 7, then 7 or 8, then 9, while
 * leaving any other input unchanged.
 */
package ru.galmevex.station.core

/**
 * Для номера из 12 цифр вида 7[78]9… убирает лишнюю вторую цифру,
 * а если на её месте остался двойной пробел — и один из пробелов.
 * Ввод с буквами или '@' не трогается.
 */
fun fixPhoneInput(s: String): String {
    if (s.any { it.isLetter() || it == '@' }) return s
    val d = s.filter { it in '0'..'9' }
    if (d.length != 12 || d[0] != '7' || (d[1] != '7' && d[1] != '8') || d[2] != '9') return s
    var k = 0
    var secondDigitIdx = -1
    // The 12-digit check guarantees that a second digit exists, so secondDigitIdx is set before
    // use.
    for ((i, c) in s.withIndex()) {
        if (c in '0'..'9') { k++; if (k == 2) { secondDigitIdx = i; break } }
    }
    val cand = s.removeRange(secondDigitIdx, secondDigitIdx + 1)
    // For "7 7 912 345 67 89", removing the second 7 leaves two spaces, and one of them is then
    // removed, giving "7 912 345 67 89".
    if (secondDigitIdx in 1 until cand.length && cand[secondDigitIdx - 1] == ' ' && cand[secondDigitIdx] == ' ')
        return cand.removeRange(secondDigitIdx, secondDigitIdx + 1)
    return cand
}
