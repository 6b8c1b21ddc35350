/*
 * Names the three kinds of failure a scan reports to its listener.
 */
package com.payu.cardscanner.model

/**
 * What went wrong, as reported in PUError.
 */
enum class Kind {
    CameraSetup,
    PhotoProcessing,
    UserCancelled
}
