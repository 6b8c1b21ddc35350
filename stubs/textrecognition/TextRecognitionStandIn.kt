/*
 * Stand-in for ML Kit's on-device text recognition, whose native model does not run on the JVM.
 * A Robolectric shadow of TextRecognition.getClient gives a recognizer that reads the text a
 * camera frame carries (the UTF-8 bytes of its first plane); a frame with no text fails its task,
 * as an unreadable image does.
 */
package textrecognition

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import org.robolectric.annotation.Implementation
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implements
import java.nio.ByteBuffer

@Implements(TextRecognition::class)
class ShadowTextRecognition {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer {
            // What ML Kit's init provider does in an app's merged manifest: InputImage logs through it.
            MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication(), listOf(CommonComponentRegistrar()))
            return FrameTextRecognizer()
        }
    }
}

class FrameTextRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> = read(image.mediaImage?.planes?.firstOrNull()?.buffer)

    override fun process(image: Image, rotation: Int): Task<Text> = read(image.planes.firstOrNull()?.buffer)

    override fun process(image: Image, rotation: Int, matrix: Matrix): Task<Text> = process(image, rotation)

    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int): Task<Text> =
        read(buffer)

    /**
     * Always fails, while ML Kit recognizes text in a bitmap.
     */
    override fun process(bitmap: Bitmap, rotation: Int): Task<Text> = read(null)

    override fun process(image: MlImage): Task<Text> = read(null)

    private fun read(buffer: ByteBuffer?): Task<Text> {
        // Takes the plane's bytes as UTF-8 text instead of recognizing characters in the pixels as
        // ML Kit does.
        val text = buffer?.let { ByteArray(it.remaining()).also { bytes -> it.get(bytes) } }?.decodeToString()
        return if (text.isNullOrBlank()) {
            Tasks.forException(MlKitException("No text in the image", MlKitException.INVALID_ARGUMENT))
        } else {
            Tasks.forResult(Text(text, emptyList<Any>()))
        }
    }

    override fun getDetectorType() = 0

    override fun getOptionalFeatures() = emptyArray<Feature>()

    override fun close() {}
}
