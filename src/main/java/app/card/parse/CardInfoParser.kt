package app.card.parse

import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUTextConfidence
import com.payu.cardscanner.model.PUTextRecognizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SortedMap

object CardInfoParser {

    private var currentYear: Int? = null
    private var currentMonth: Int? = null

    init {
        val locale = Locale.US
        // Two-digit year, so expiry years are compared in the same form.
        currentYear = SimpleDateFormat("yy", locale).format(Date()).toInt()
        currentMonth = SimpleDateFormat("MM", locale).format(Date()).toInt()
    }

    fun parseExpiry(textString: String): Pair<Int, Int>? {
        // Each slash is checked with a five-character "MM/YY" window around it, e.g. "12/27". A
        // slash less than two characters from the start, or followed by fewer than two characters,
        // throws and is skipped for the next slash.
        var i = textString.indexOf("/")
        while (i >= 0) {
            try {
                val matchResult =
                    Regex("(\\d{2})\\/\\d{2}$").find(textString.substring(i - 2, i + 3))
                if (matchResult != null) {
                    val dateList =
                        matchResult.value.split("/")
                    val newMonth = dateList[0]
                    val newYear = dateList[1]
                    // Only accept dates that are not already in the past
                    if (newYear.toInt() > currentYear!! ||
                        (newYear.toInt() == currentYear && newMonth.toInt() >= currentMonth!!)
                    ) {
                        return Pair(newMonth.toInt(), newYear.toInt())
                    }
                }
                i = textString.indexOf("/", i + 1)
            } catch (e: IndexOutOfBoundsException) {
                i = textString.indexOf("/", i + 1)
            }
        }
        return null
    }

    fun validateNumber(text: String, selectedCardRecognizer: PUCardRecognizer): Boolean {
        var no = ""
        val ccNumber = text.replace(" ", "").replace("-", "")
        var isCC = false
        // Spaces and dashes are already stripped, so this takes the first run of ccLength digits.
        // The shortest length that passes the checksum decides; a failed checksum tries the next
        // longer length.
        for (ccLength in 16..19) {
            val cc = Regex("(?:\\d[ -]*?){$ccLength}").find(ccNumber)?.value
            if (cc == null) continue

            // Luhn checksum
            var checkSum = 0
            var position = 0
            for (i in cc.length - 1 downTo 0) {
                // Digits are doubled at every second position counted from the right, and a
                // two-digit result is replaced by its digit sum, e.g. 7 → 14 → 1+4 = 5.
                var digit = cc.substring(i, i + 1).toInt()
                if (position % 2 != 0) digit = digit * 2 % 10 + digit * 2 / 10
                checkSum += digit
                position = position xor 1
            }
            if (checkSum % 10 == 0) {
                no = cc
                isCC = true
                break
            }
        }
        // A first reading is stored with LOW confidence and returns false. Only a later reading of
        // the same number raises it to HIGH and returns true.
        return if (isCC) {
            if (selectedCardRecognizer.number != null && selectedCardRecognizer.number!!.text == no) {
                selectedCardRecognizer.number!!.confidence = PUTextConfidence.HIGH
                true
            } else {
                selectedCardRecognizer.number = PUTextRecognizer(no, PUTextConfidence.LOW)
                false
            }
        } else return false
    }

    fun pickExpiry(map: HashMap<String, Int>):
            Pair<PUTextRecognizer, PUTextRecognizer>? {
            val dateInfoSorted: SortedMap<String, Int> =
                map.toSortedMap(ExpiryComparator())
            var month = -1
            var year = -1
            var firstCount = 0
            var secondCount = -1
            var confidence = PUTextConfidence.LOW

           // Empty map, or a first key that is not "month/year", gives null.
           if (dateInfoSorted.values.isNotEmpty()) {
               firstCount = dateInfoSorted.values.toIntArray()[0]
               if (dateInfoSorted.values.size > 1)
                   secondCount = dateInfoSorted.values.toIntArray()[1]
               // A tie between the two latest dates lowers the confidence
               if (secondCount != -1 && firstCount == secondCount)
                   firstCount = 1

               val text = dateInfoSorted.keys.first()
               try {
                   month = text.split("/")[0].toInt()
                   year = text.split("/")[1].toInt()
               } catch (e: Exception) {
                   return null
               }
               // LOW when the first entry's count is 1 or ties the second.
               confidence = if (firstCount - 1 == 0) PUTextConfidence.LOW else PUTextConfidence.HIGH
           } else return null

            // Months below 10 are zero-padded, e.g. 3 → "03"; the year text keeps a leading slash.
            return if (month >= 10) Pair(
                PUTextRecognizer("$month", confidence),
                PUTextRecognizer("/$year", confidence)
            ) else Pair(
                PUTextRecognizer("0$month", confidence),
                PUTextRecognizer("/$year", confidence)
            )
        }

}
