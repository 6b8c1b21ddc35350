/*
 * Runs a full-screen card scanner. Once camera permission is held, CameraX binds a back-camera
 * preview and an image analysis stream to this activity. Each analysed frame goes through ML Kit
 * text recognition on a single worker thread, and the recognized text is searched for a card
 * number and an expiry. Expiry candidates accumulate across frames in expiryDate and expiryCounts,
 * while cardRecognizer is handed to CardInfoParser with each candidate number. Results and
 * failures go to the listener held in PayU, and a success finishes the activity.
 */
package com.payu.cardscanner

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.card.parse.CardInfoParser
import app.card.core.type.CardType
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.payu.cardscanner.customOverlayView.CustomConstraintLayout
import com.payu.cardscanner.model.Kind
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError
import com.payu.cardscanner.model.PUTextConfidence
import java.util.concurrent.Executors

@ExperimentalGetImage
class CardScannerActivity : AppCompatActivity(), SurfaceHolder.Callback {

    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var cameraProvider: ProcessCameraProvider
    private lateinit var recognizer: TextRecognizer
    /**
     * Held across frames. A newly parsed pair replaces it unless the held one is later, with
     * second compared before first.
     */
    private var expiryDate: Pair<Int, Int>? = null
    private var cardRecognizer = PUCardRecognizer()
    /**
     * A single thread, so frames reach the recognizer one at a time; it is shut down in onDestroy.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    /**
     * Tally per "first/second" key, kept across all frames; pickExpiry chooses from it once the
     * number reaches HIGH confidence.
     */
    private var expiryCounts: HashMap<String, Int> = HashMap()
    /**
     * Either 1 or 2, starting at 2; each tap on the orientation control flips it and swaps the
     * preview frame's width and height.
     */
    private var cardOrientation: Int = 2

    private lateinit var holder: SurfaceHolder


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_recog)
        setupViews()
        if (intent.hasExtra("color")) {
            val color = intent.getIntExtra(
                "color",
                ResourcesCompat.getColor(resources, R.color.payu_color_25272c, theme)
            )
            val mainView = findViewById<CustomConstraintLayout>(R.id.clOutView)
            mainView.setBackgroundColor(color)
        }

        val background = findViewById<CustomConstraintLayout>(R.id.clOutView)
        // Drawable alpha runs from 0 to 255, so 250 leaves the overlay background nearly opaque.
        background.background.alpha = 250
        // Requested before the permission branch because initCamera reads it whether it is called
        // from here or from the permission callback.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)


        // text recognizer
        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

        // camera permissions
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            initCamera()
        } else {
            // Request code 100 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                100
            )

        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            // Only the camera permission was requested, so its result is the first; an interrupted
            // request gives none and counts as not granted.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                initCamera()
            } else {
                // When no rationale is wanted for either permission, the user is not asked again:
                // the scan is reported as a camera setup failure and the activity closes.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    PayU.payUCardListener?.onFailure(
                        PUError(
                            Kind.CameraSetup,
                            resources.getString(R.string.error_enable_permissions_from_settings)
                        )
                    )
                    finish()
                } else {
                    // inflate dialog on permission denied
                    val msg = resources.getString(R.string.error_camera_permission_required)
                    // OK requests the camera permission again, which lands back in this method;
                    // Cancel reports the failure but leaves the activity open.
                    val listener = DialogInterface.OnClickListener { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                ActivityCompat.requestPermissions(
                                    this, arrayOf(Manifest.permission.CAMERA),
                                    100
                                )
                            }

                            DialogInterface.BUTTON_NEGATIVE -> {
                                PayU.payUCardListener?.onFailure(
                                    PUError(
                                        Kind.CameraSetup,
                                        resources.getString(R.string.error_camera_permission_required)
                                    )
                                )
                                return@OnClickListener
                            }
                        }
                    }
                    AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton("OK", listener)
                        .setNegativeButton("Cancel", listener)
                        .create()
                        .show()
                }
            }
        }
    }

    /**
     * The SurfaceView only acts as a transparent layer above the preview, so its surface events
     * are left empty.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }


    /**
     * super handles the back press first, and the listener then hears UserCancelled.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        PayU.payUCardListener?.onFailure(
            PUError(
                Kind.UserCancelled,
                resources.getString(R.string.error_user_cancelled)
            )
        )
    }

    /**
     * Releases the analysis thread and the recognizer; the camera is unbound with the lifecycle.
     */
    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
        recognizer.close()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        // Drawn above the window with a transparent pixel format, so the camera preview stays
        // visible beneath it.
        findViewById<SurfaceView>(R.id.surfaceView).setZOrderOnTop(true)
        holder = findViewById<SurfaceView>(R.id.surfaceView).holder
        holder.setFormat(PixelFormat.TRANSPARENT)
        holder.addCallback(this)
        findViewById<ConstraintLayout>(R.id.clCardOrientation).setOnClickListener { onOrientationClick(it) }

    }

    fun onOrientationClick(view: View?) {
        if (cardOrientation == 1) {
            cardOrientation = 2
            findViewById<ImageView>(R.id.ivCardOrientation).setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_landscape_protrait,
                    theme
                )
            )
            findViewById<TextView>(R.id.tvCardOrientation).setText(getString(R.string.switch_to_portrait_card))
        } else if (cardOrientation == 2) {
            cardOrientation = 1
            findViewById<ImageView>(R.id.ivCardOrientation).setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_portrait_landscape,
                    theme
                )
            )
            findViewById<TextView>(R.id.tvCardOrientation).setText(getString(R.string.switch_to_landscape_card))
        }
        // Width and height are swapped, so a 900 by 560 frame becomes 560 wide and 900 tall.
        val height = findViewById<ConstraintLayout>(R.id.clSurfacePreview).height
        val width = findViewById<ConstraintLayout>(R.id.clSurfacePreview).width
        val params = findViewById<ConstraintLayout>(R.id.clSurfacePreview).layoutParams
        params.height = width
        params.width = height
        findViewById<ConstraintLayout>(R.id.clSurfacePreview).setLayoutParams(params)


    }

    private fun initCamera() {
        // Runs on the main thread once the provider is ready. It binds the back camera's preview
        // and analysis to this activity's lifecycle, so CameraX starts and stops them with it.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build()
            val cameraSelector =
                CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()

            preview.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)
            val imageAnalysis = createImageAnalysis()
            cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview)

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Frames target 720 by 1488. KEEP_ONLY_LATEST drops frames that arrive while one is still
     * being analysed, so only the newest one waits.
     */
    private fun createImageAnalysis(): ImageAnalysis {
        val builder = ImageAnalysis.Builder()
            .setTargetResolution(Size(720, 1488))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        val imageAnalysis = builder.build()
        imageAnalysis.setAnalyzer(analysisExecutor) { imageProxy: ImageProxy ->
            processImage(imageProxy)
        }
        return imageAnalysis
    }

    /**
     * Runs on analysisExecutor. The proxy stays open until the recognizer's task completes, and
     * CameraX delivers no new frame until it is closed, so recognition sets the pace of the
     * stream.
     */
    private fun processImage(imageProxy: ImageProxy) {
        if (imageProxy.image == null) return
        val image = InputImage.fromMediaImage(
            imageProxy.image!!, /* rotation */ imageProxy.imageInfo.rotationDegrees
        )
        // Task listeners added without an executor run on the main thread, so processVisionText
        // and its finish call run there.
        recognizer.process(image)
            .addOnSuccessListener { visionText: Text -> processVisionText(visionText) }
            .addOnFailureListener { e: Exception ->
                onTextRecognitionFailure(imageProxy, e)
            }
            .addOnCompleteListener { task: Task<Text?> ->
                closeImageOnComplete(
                    imageProxy, task
                )
            }
    }

    private fun processVisionText(visionText: Text) {
        // Keeps digits and slashes, so "4111 1111 1111 1111 12/25" becomes
        // "411111111111111112/25", which is 21 characters long.
        val nos = visionText.text.replace(Regex("[^/0-9]"), "")

        // A string of 13 characters or fewer cannot hold a tail long enough to pass the length
        // check below.
        if (nos.length <= 13) return

        val n = nos.lowercase()
        var isCardTypeName = false

        val cardTypes = enumValues<CardType>()
        for (type in cardTypes) {
            if (type.name == n) {
                isCardTypeName = true
                break
            }
        }

        if (isCardTypeName) return

        // try each tail of the digit string as a card number
        var i = 0
        // Tails are tried longest first. In the 21-character example, i from 0 to 7 gives tails of
        // 21 down to 14 characters that reach validateNumber; shorter tails skip validation but
        // still pass through the steps below.
        while (i < nos.length) {
            val no = nos.substring(i++)
            val storedNumber = cardRecognizer.number
            if (no.length > 13 && CardInfoParser.validateNumber(no, cardRecognizer)) {
                // The expiry is parsed from the whole stripped string, not from the tail.
                val newexpiry = CardInfoParser.parseExpiry(nos)
                expiryDate = if (expiryDate == null) {
                    newexpiry
                } else {
                    if (newexpiry != null) {
                        // Held (5, 26) against new (3, 26) keeps the held pair, while held (12,
                        // 25) against new (3, 26) takes the new one.
                        if (expiryDate!!.second > newexpiry.second || (expiryDate!!.second == newexpiry.second && expiryDate!!.first > newexpiry.first)) {
                            expiryDate
                        } else {
                            newexpiry
                        }
                    } else {
                        expiryDate
                    }
                }
            }
            // The held expiry is counted once for each tail tried, so the tally grows as the same
            // date keeps being read across tails and frames.
            if (expiryDate != null) {
                val key = "${expiryDate!!.first}/${expiryDate!!.second}"
                val count = expiryCounts[key]
                if (count != null) {
                    expiryCounts[key] = count + 1
                } else {
                    expiryCounts[key] = 1
                }
            }
            // A result is sent only when the number has HIGH confidence and pickExpiry returns a
            // pair. The isFinishing check stops a later frame's callback from sending a second
            // success.
            if (cardRecognizer.number?.confidence == PUTextConfidence.HIGH) {
                val pickedExpiry = CardInfoParser.pickExpiry(expiryCounts)
                if (pickedExpiry != null && !isFinishing) {
                    cardRecognizer.expiryMonth = pickedExpiry.first
                    cardRecognizer.expiryYear = pickedExpiry.second
                    PayU.payUCardListener?.onSuccess( cardRecognizer)
                    finish()
                    break
                }
            }
            // A number first read from this tail stays for the frame; a shorter tail that also
            // passes the checksum would replace it, and no number would be read twice.
            if (cardRecognizer.number !== storedNumber) break
        }
    }

    /**
     * Reports a processing error for the failed frame but keeps scanning, so the listener can hear
     * this once per failed frame.
     */
    private fun onTextRecognitionFailure(image: ImageProxy, e: Exception) {
        PayU.payUCardListener?.onFailure(
            PUError(
                Kind.PhotoProcessing,
                resources.getString(R.string.error_image_processing)
            )
        )
        image.close()
    }

    /**
     * Runs after the success or failure listener and releases the frame so that analysis can
     * continue.
     */
    private fun closeImageOnComplete(image: ImageProxy, task: Task<Text?>) {
        image.close()
    }

}
