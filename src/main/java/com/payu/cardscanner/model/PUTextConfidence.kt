/*
 * Three confidence levels with counts 0 to 2; from() throws for other counts.
 */
package com.payu.cardscanner.model

enum class PUTextConfidence(val count: Int) {
    LOW(0),
    MID(1),
    HIGH(2);

    companion object {
        fun from(findValue: Int): PUTextConfidence = values().first { it.count == findValue }
    }
}
