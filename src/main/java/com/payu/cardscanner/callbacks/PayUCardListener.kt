/*
 * Callback contract that receives either the recognized card data or an error.
 */
package com.payu.cardscanner.callbacks

import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError

interface PayUCardListener {
    fun onSuccess(result: PUCardRecognizer)
    fun onFailure(error : PUError)
}
