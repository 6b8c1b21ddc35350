/*
 * Pairs recognized text with a confidence; text starts non-null but can later be set null.
 */
package com.payu.cardscanner.model

class PUTextRecognizer(text : String, confidence : PUTextConfidence){
    var text : String? = null
    var confidence : PUTextConfidence

    init {
        this.text = text
        this.confidence = confidence
    }
}
