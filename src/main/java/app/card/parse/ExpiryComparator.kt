/*
 * Sorts expiry keys latest first, as in the worked order below.
 */
package app.card.parse

/**
 * Orders "month/year" keys such as "3/26" and "12/25" latest first: by year, then month. A key
 * that is not month/year sorts after the dates, by its text.
 */
class ExpiryComparator : Comparator<String> {

    override fun compare(a: String, b: String): Int {
        // Dates compare as year*100+month, so "3/26" is 2603 and comes before "12/25" at 2512; a
        // null date counts as lower, so non-dates sort after every date.
        val byDate = compareValues(date(b), date(a))
        return if (byDate != 0) byDate else a.compareTo(b)
    }

    private fun date(key: String): Int? {
        val parts = key.split("/")
        if (parts.size != 2) return null
        val month = parts[0].toIntOrNull() ?: return null
        val year = parts[1].toIntOrNull() ?: return null
        // The month is not range-checked, so "13/25" gives 2513.
        return year * 100 + month
    }
}
