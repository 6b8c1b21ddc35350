package com.payu.cardscanner

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import camera.CameraStandIn
import com.payu.cardscanner.callbacks.PayUCardListener
import com.payu.cardscanner.customOverlayView.CustomConstraintLayout
import com.payu.cardscanner.model.Kind
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.Calendar

@OptIn(ExperimentalGetImage::class)
@RunWith(RobolectricTestRunner::class)
class CardScannerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by the listener; JUnit makes a new test object per test, so each test starts with
     * both lists empty.
     */
    private val successes = mutableListOf<PUCardRecognizer>()
    private val failures = mutableListOf<PUError>()
    private val listener = object : PayUCardListener {
        override fun onSuccess(result: PUCardRecognizer) { successes += result }
        override fun onFailure(error: PUError) { failures += error }
    }
    /**
     * The two-digit year after this one, so a printed expiry is never in the past.
     */
    private val nextYear = Calendar.getInstance().get(Calendar.YEAR) % 100 + 1

    @Before
    fun reset() {
        PayU.color = null
        CameraStandIn.bound = null
    }

    /**
     * Sets the permission before the scanner is built, since the scanner checks it while starting
     * and either binds the camera at once or asks for it.
     */
    private fun open(granted: Boolean = true, color: Int? = null): CardScannerActivity {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        if (color != null) PayU.setBackgroundColor(color).openScanner(host, listener)
        else PayU.openScanner(host, listener)
        // The activity PayU launched is not started by Robolectric, so it is built from the intent
        // the host recorded.
        val activity = Robolectric.buildActivity(
            CardScannerActivity::class.java, shadowOf(host).nextStartedActivity
        ).setup().get()
        // Runs what setup posted to the main looper, so the camera is bound and the analyzer set
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Delivers the answer to the camera request as Android does, which ends that request. */
    private fun answerPermission(activity: CardScannerActivity, result: Int) {
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        // dispatchRequestPermissionsResult is hidden, so it is called by reflection; 100 is the
        // request code the scanner uses, as the rationale test checks.
        ReflectionHelpers.callInstanceMethod<Unit>(
            Activity::class.java, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, 100), ClassParameter.from(Intent::class.java, answer)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The overlay's background is a ColorDrawable holding the chosen color; callers mask with
     * 0xFFFFFF to compare only the RGB part.
     */
    private fun overlayColor(activity: CardScannerActivity) =
        (activity.findViewById<CustomConstraintLayout>(R.id.clOutView).background as ColorDrawable).color

    @Test
    fun openScannerShowsOverlayInDefaultColor() {
        val activity = open()
        // With no color set, the RGB is 0x25272C.
        assertEquals(0x25272C, overlayColor(activity) and 0xFFFFFF)
    }

    @Test
    fun setBackgroundColorGivesNearlyOpaqueOverlay() {
        val activity = open(color = Color.rgb(0x10, 0x80, 0x40))
        assertEquals(0x108040, overlayColor(activity) and 0xFFFFFF)
        // The chosen RGB is kept, while the alpha is set to 250 of 255.
        assertEquals(250, activity.findViewById<CustomConstraintLayout>(R.id.clOutView).background.alpha)
    }

    @Test
    fun permissionGrantedAtOnceOrAfterRequestBindsPreviewAndAnalysis() {
        val atOnce = open()
        // With permission already granted, binding happens during open, with the scanner as
        // lifecycle owner.
        assertSame(atOnce, CameraStandIn.bound!!.first)

        CameraStandIn.bound = null
        val afterRequest = open(granted = false)
        // Nothing is bound while the request is still open.
        assertNull(CameraStandIn.bound)
        // Robolectric keeps the permission state apart from the answer, so both are set as Android
        // would after the user allows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        answerPermission(afterRequest, PackageManager.PERMISSION_GRANTED)
        val (owner, useCases) = CameraStandIn.bound!!
        assertSame(afterRequest, owner)
        assertTrue(useCases.any { it is Preview } && useCases.any { it is ImageAnalysis })
    }

    @Test
    fun permissionDeniedForGoodFailsAndCloses() {
        val activity = open(granted = false)
        // Denied with no rationale to show, the scanner gives up: one CameraSetup error pointing
        // to settings, then it finishes.
        answerPermission(activity, PackageManager.PERMISSION_DENIED)
        assertEquals(
            PUError(Kind.CameraSetup, app.getString(R.string.error_enable_permissions_from_settings)),
            failures.single()
        )
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionDeniedWithRationaleAsksAgainOrFailsOnCancel() {
        val activity = open(granted = false)
        // A rationale to show makes the next denial open a dialog instead of failing.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // Kept to tell a new request from the first one.
        val firstRequest = shadowOf(activity).lastRequestedPermission
        answerPermission(activity, PackageManager.PERMISSION_DENIED)
        // The positive button asks again with the same code, and nothing has failed yet.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        assertNotSame(firstRequest, shadowOf(activity).lastRequestedPermission)
        assertEquals(100, shadowOf(activity).lastRequestedPermission.requestCode)
        assertTrue(failures.isEmpty())

        answerPermission(activity, PackageManager.PERMISSION_DENIED)
        // The negative button on the second denial ends with a CameraSetup error.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE))
        assertEquals(
            PUError(Kind.CameraSetup, app.getString(R.string.error_camera_permission_required)),
            failures.single()
        )
    }

    @Test
    fun scanReportsNumberReadTwiceWithExpiry() {
        val activity = open()
        // The first frame ends with the number, the second shows the expiry too.
        CameraStandIn.showFrame("4111 1111 1111 1111")
        // One reading of a valid number is only LOW confidence, so nothing is reported yet.
        assertTrue(successes.isEmpty())
        CameraStandIn.showFrame("4111 1111 1111 1111 12/$nextYear")
        val card = successes.single()
        assertEquals("4111111111111111", card.number!!.text)
        assertEquals("12", card.expiryMonth!!.text)
        assertEquals("/$nextYear", card.expiryYear!!.text)
        // Reporting a card also closes the scanner.
        assertTrue(activity.isFinishing)

        // With the month joined to the number, the tail "0000000000000281" passes the checksum too.
        open()
        // Two identical frames give the second reading, and the success names the printed number,
        // not the tail the month joins.
        repeat(2) { CameraStandIn.showFrame("4000 0000 0000 0028 12/$nextYear") }
        assertEquals("4000000000000028", successes.last().number!!.text)
    }

    @Test
    fun unreadableFrameFailsAndScanningGoesOn() {
        val activity = open()
        // An empty frame makes text recognition fail, which is reported as PhotoProcessing without
        // closing the scanner.
        CameraStandIn.showFrame("")
        assertEquals(
            PUError(Kind.PhotoProcessing, app.getString(R.string.error_image_processing)),
            failures.single()
        )
        assertFalse(activity.isFinishing)
        CameraStandIn.showFrame("4111 1111 1111 1111 12/$nextYear")
        CameraStandIn.showFrame("4111 1111 1111 1111 12/$nextYear")
        // Two more readings still make only one success.
        assertEquals(1, successes.size)
    }

    @Test
    fun backReportsUserCancelled() {
        val activity = open()
        // Back counts as a cancel.
        activity.onBackPressed()
        assertEquals(PUError(Kind.UserCancelled, app.getString(R.string.error_user_cancelled)), failures.single())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun orientationClickSwapsIconLabelAndFrameAndBack() {
        val activity = open()
        val frame = activity.findViewById<View>(R.id.clSurfacePreview)
        val (width, height) = frame.width to frame.height
        // The preview frame starts wider than tall, as for a landscape card.
        assertTrue(width > height)
        fun assertShows(icon: Int, label: Int, size: Pair<Int, Int>) {
            assertEquals(icon, shadowOf(activity.findViewById<ImageView>(R.id.ivCardOrientation).drawable).createdFromResId)
            assertEquals(app.getString(label), activity.findViewById<TextView>(R.id.tvCardOrientation).text)
            assertEquals(size, frame.width to frame.height)
        }
        assertShows(R.drawable.ic_landscape_protrait, R.string.switch_to_portrait_card, width to height)

        // A click switches to a portrait card, so the frame's width and height trade places.
        click(activity.findViewById(R.id.clCardOrientation))
        assertShows(R.drawable.ic_portrait_landscape, R.string.switch_to_landscape_card, height to width)

        // A second click restores the first state.
        click(activity.findViewById(R.id.clCardOrientation))
        assertShows(R.drawable.ic_landscape_protrait, R.string.switch_to_portrait_card, width to height)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun overlayClearsRoundedWindowOverFrame() {
        val activity = open()
        val overlay = activity.findViewById<CustomConstraintLayout>(R.id.clOutView)
        val frame = activity.findViewById<View>(R.id.clSurfacePreview)
        val bitmap = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        // Only the overlay is drawn, so transparent pixels mark where it cuts its window over the
        // frame.
        overlay.draw(Canvas(bitmap))
        val color = overlayColor(activity)
        // Two pixels up and left of the frame's corner lies outside the window.
        assertEquals(color, bitmap.getPixel(frame.left - 2, frame.top - 2))
        assertEquals(0, Color.alpha(bitmap.getPixel(frame.left + frame.width / 2, frame.top + frame.height / 2)))
        // This point is 19 px from the corner circle's center at (20, 20), inside the 20 px
        // radius, so it is cut out; the point at (4, 4) is about 22.6 px from that center, outside
        // the arc, so it keeps the overlay color.
        assertEquals(0, Color.alpha(bitmap.getPixel(frame.left + 20, frame.top + 1)))
        // 10dp corners are 20px at xhdpi.
        assertEquals(color, bitmap.getPixel(frame.left + 4, frame.top + 4))
    }
}
