/*
 * Pins CardInfoParser's rules on plain strings, with years taken relative to the current two-digit
 * year so each date stays in or out of the past whenever the tests run. In the number test the
 * checks run in order on one PUCardRecognizer, since each validateNumber call compares with the
 * number the previous one stored.
 */
package app.card.parse

import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUTextConfidence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class CardInfoParserTest {
    private val thisYear = Calendar.getInstance().get(Calendar.YEAR) % 100

    @Test
    fun parseExpiryTakesFirstDateNotInThePast() {
        // The month is the two digits right before the slash, so card digits in front do not stop
        // the match.
        assertEquals(12 to thisYear + 2, CardInfoParser.parseExpiry("411111111111111112/${thisYear + 2}"))
        // The first date is last year's, so the second one is taken.
        assertEquals(3 to thisYear + 1, CardInfoParser.parseExpiry("12/${thisYear - 1}03/${thisYear + 1}"))
        assertNull(CardInfoParser.parseExpiry("12/${thisYear - 1}"))
        assertNull(CardInfoParser.parseExpiry("4111111111111111"))
        // A one-digit month does not match.
        assertNull(CardInfoParser.parseExpiry("1/${thisYear + 1}"))
    }

    @Test
    fun validateNumberConfirmsLuhnValidNumberOnSecondReading() {
        val recognizer = PUCardRecognizer()
        // It fails the Luhn check, so nothing is stored.
        assertFalse(CardInfoParser.validateNumber("4111 1111 1111 1112", recognizer))
        assertNull(recognizer.number)

        // Separators are dropped and a first valid reading is stored at LOW confidence, but not
        // yet accepted.
        assertFalse(CardInfoParser.validateNumber("4111-1111-1111-1111", recognizer))
        assertEquals("4111111111111111", recognizer.number!!.text)
        assertEquals(PUTextConfidence.LOW, recognizer.number!!.confidence)

        // The same number read a second time turns HIGH and is accepted.
        assertTrue(CardInfoParser.validateNumber("4111111111111111", recognizer))
        assertEquals(PUTextConfidence.HIGH, recognizer.number!!.confidence)

        // A different valid number replaces the stored one and starts again at LOW.
        assertFalse(CardInfoParser.validateNumber("5555555555554444", recognizer))
        assertEquals("5555555555554444", recognizer.number!!.text)
        assertEquals(PUTextConfidence.LOW, recognizer.number!!.confidence)

        // Only all 19 digits pass the checksum.
        assertFalse(CardInfoParser.validateNumber("6212 3456 7890 1234 569", recognizer))
        assertEquals("6212345678901234569", recognizer.number!!.text)
    }

    @Test
    fun pickExpiryTakesLatestDateWithConfidenceFromCounts() {
        val later = "3/${thisYear + 2}"
        val earlier = "12/${thisYear + 1}"
        // The month comes back two digits wide and the year with its slash in front, as "03" and
        // "/yy".
        val picked = CardInfoParser.pickExpiry(hashMapOf(earlier to 1, later to 3))!!
        assertEquals("03", picked.first.text)
        assertEquals("/${thisYear + 2}", picked.second.text)
        assertEquals(PUTextConfidence.HIGH, picked.first.confidence)

        assertEquals(PUTextConfidence.LOW, CardInfoParser.pickExpiry(hashMapOf(later to 1))!!.second.confidence)
        // With equal counts the later date is still taken, but its confidence stays LOW.
        val tie = CardInfoParser.pickExpiry(hashMapOf(earlier to 2, later to 2))!!
        assertEquals("03", tie.first.text)
        assertEquals(PUTextConfidence.LOW, tie.first.confidence)
        assertEquals("12", CardInfoParser.pickExpiry(hashMapOf(earlier to 2))!!.first.text)

        assertNull(CardInfoParser.pickExpiry(hashMapOf()))
        // A key with no year gives no expiry.
        assertNull(CardInfoParser.pickExpiry(hashMapOf("12" to 2)))
    }

    @Test
    fun confidenceFromCount() {
        // Only counts that map to a confidence are allowed, so 3 throws.
        assertEquals(PUTextConfidence.HIGH, PUTextConfidence.from(2))
        assertEquals(PUTextConfidence.LOW, PUTextConfidence.from(0))
        try {
            PUTextConfidence.from(3)
            throw AssertionError("3 is no confidence")
        } catch (expected: NoSuchElementException) {
        }
    }
}
