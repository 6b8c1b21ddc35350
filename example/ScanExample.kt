/*
 * The example host app, run under Robolectric: it opens the scanner through PayU (after
 * PayU.setBackgroundColor when -Dcolor is given), grants the camera permission, shows the camera
 * stand-in the frames given in -Dframes (one text a frame, frames separated by ';') and prints what
 * the listener receives. Run it with: mvn -q test -Dtest=ScanExample -Dframes='...'
 */
import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.os.Looper
import androidx.camera.core.ExperimentalGetImage
import camera.CameraStandIn
import com.payu.cardscanner.CardScannerActivity
import com.payu.cardscanner.PayU
import com.payu.cardscanner.callbacks.PayUCardListener
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalGetImage::class)
@RunWith(RobolectricTestRunner::class)
class ScanExample {
    /**
     * Prints each field as text and confidence; a field the scanner left null prints as null, as
     * in "number: null (null)".
     */
    private val listener = object : PayUCardListener {
        override fun onSuccess(result: PUCardRecognizer) {
            println("number: ${result.number?.text} (${result.number?.confidence})")
            println("expiry month: ${result.expiryMonth?.text} (${result.expiryMonth?.confidence})")
            println("expiry year: ${result.expiryYear?.text} (${result.expiryYear?.confidence})")
        }

        override fun onFailure(error: PUError) {
            println("error: ${error.kind}: ${error.errorDescription}")
        }
    }

    @Test
    fun scan() {
        // Granted before the scanner starts, so it binds the camera at once without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // A bare Activity plays the calling app, and the scanner is started from it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val color = System.getProperty("color")
        // -Dcolor takes any string Color.parseColor accepts, such as "#108040"; one it cannot
        // parse throws IllegalArgumentException before anything opens.
        if (color != null) PayU.setBackgroundColor(Color.parseColor(color)).openScanner(host, listener)
        else PayU.openScanner(host, listener)
        // Robolectric does not launch started activities by itself, so the intent PayU started is
        // taken from the host and built by hand.
        val scanner = Robolectric.buildActivity(
            CardScannerActivity::class.java, shadowOf(host).nextStartedActivity
        ).setup().get()
        // Runs what setup posted to the main thread, so the analyzer is set before the first
        // frame.
        shadowOf(Looper.getMainLooper()).idle()
        // With no -Dframes, split gives one empty frame, which the scanner reports as an image
        // processing error.
        for (frame in System.getProperty("frames", "").split(";")) {
            // The scanner finishes once it reports a card, so later frames are skipped.
            if (scanner.isFinishing) break
            CameraStandIn.showFrame(frame)
        }
    }
}
