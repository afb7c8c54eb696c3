@file:Suppress("DEPRECATION") // android.hardware.Camera: the plainest preview with frames to decode.

package ch.offgrid.android.ui.components

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import ch.offgrid.android.ui.screens.CameraProblem
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Camera reader of a peer's QR code: shows the back camera's preview and hands the first code that
 * zxing decodes to [onScanned]. The camera is a device: where none is present or it cannot be
 * opened (as under Robolectric), [onProblem] gets [CameraProblem.NO_CAMERA] instead.
 */
@Composable
fun QrScanner(onScanned: (String) -> Unit, modifier: Modifier = Modifier, onProblem: (CameraProblem) -> Unit = {}) {
    val scanned by rememberUpdatedState(onScanned)
    val problem by rememberUpdatedState(onProblem)
    val camera = remember { openBackCamera() }
    if (camera == null) {
        LaunchedEffect(Unit) { problem(CameraProblem.NO_CAMERA) }
        return
    }
    DisposableEffect(camera) {
        onDispose {
            camera.setPreviewCallback(null)
            camera.stopPreview()
            camera.release()
        }
    }
    AndroidView(
        factory = { context ->
            TextureView(context).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        camera.setPreviewTexture(surface)
                        camera.setDisplayOrientation(90)
                        val size = camera.parameters.previewSize
                        var done = false
                        // Frames arrive on the main thread; after the first hit no more are decoded.
                        camera.setPreviewCallback { data, _ ->
                            val text = if (done) null else decodeQr(data, size.width, size.height)
                            if (text != null) {
                                done = true
                                camera.setPreviewCallback(null)
                                scanned(text)
                            }
                        }
                        camera.startPreview()
                    }

                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        camera.setPreviewCallback(null)
                        camera.stopPreview()
                        return true
                    }

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                }
            }
        },
        modifier = modifier,
    )
}

/** The first back camera (or any camera), or null when there is none or it cannot be opened. */
private fun openBackCamera(): Camera? = try {
    if (Camera.getNumberOfCameras() == 0) null else Camera.open() ?: Camera.open(0)
} catch (e: RuntimeException) {
    null
}

/** Decodes a QR code from a camera frame (NV21: the luminance plane comes first). */
private fun decodeQr(nv21: ByteArray, width: Int, height: Int): String? = try {
    val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
} catch (e: ReaderException) {
    null
}
