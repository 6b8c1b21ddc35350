/*
 * Holds the scanned card number, expiry month and expiry year, each possibly null.
 */
package com.payu.cardscanner.model

class PUCardRecognizer{
    var number : PUTextRecognizer? = null
    var expiryMonth : PUTextRecognizer? = null
    var expiryYear : PUTextRecognizer? = null
}
