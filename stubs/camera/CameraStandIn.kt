/*
 * Stand-in for the camera device, which CameraX cannot reach under Robolectric. Robolectric shadows
 * below ProcessCameraProvider.getInstance, bindToLifecycle and ImageAnalysis.setAnalyzer keep what
 * the screen binds; CameraStandIn.showFrame shows the camera a frame whose image carries the text
 * printed on the card (UTF-8 bytes in its plane).
 */
package camera

import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

object CameraStandIn {
    /** The owner and use cases of the latest bindToLifecycle. */
    var bound: Pair<LifecycleOwner, List<UseCase>>? = null

    /**
     * Hands a frame carrying [text] to the analyzer set on the bound ImageAnalysis, waits for it,
     * then lets the main thread run what the frame posted.
     */
    fun showFrame(text: String) {
        val analysis = bound!!.second.filterIsInstance<ImageAnalysis>().single()
        val shadow = Shadow.extract<ShadowImageAnalysis>(analysis)
        val proxy = ReflectionHelpers.callConstructor(
            Class.forName("androidx.camera.core.AndroidImageProxy") as Class<ImageProxy>,
            ReflectionHelpers.ClassParameter.from(Image::class.java, Frame(text))
        )
        val done = CountDownLatch(1)
        shadow.executor!!.execute {
            try {
                shadow.analyzer!!.analyze(proxy)
            } finally {
                done.countDown()
            }
        }
        done.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private class Frame(text: String) : Image() {
        private val plane = object : Plane() {
            private val bytes = text.toByteArray()
            override fun getRowStride() = bytes.size
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 720
        override fun getHeight() = 1488
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        /**
         * Gives one plane holding the text's bytes, while a real YUV_420_888 image has three
         * planes of pixel data.
         */
        override fun getPlanes() = arrayOf<Plane>(plane)
        override fun close() {}
    }
}

@Implements(ProcessCameraProvider.Companion::class)
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: android.content.Context): ListenableFuture<ProcessCameraProvider> =
        Futures.immediateFuture(
            ReflectionHelpers.getStaticField(ProcessCameraProvider::class.java, "sAppInstance")
        )
}

@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        CameraStandIn.bound = owner to useCases.toList()
        // Opens no camera and returns null, where CameraX's bindToLifecycle returns the bound
        // Camera.
        return null
    }
}

@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    var executor: Executor? = null
    var analyzer: ImageAnalysis.Analyzer? = null

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }
}
