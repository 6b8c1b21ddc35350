/*
 * Error passed on failure, with an optional kind and description.
 */
package com.payu.cardscanner.model

data class PUError(var kind: Kind? = null, var errorDescription: String? = null)
