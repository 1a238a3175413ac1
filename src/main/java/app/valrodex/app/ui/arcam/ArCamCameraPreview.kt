/*
 * Shows a rear-camera preview on a TextureView through camera2. The camera opens only while the
 * view is started, visible, holds the CAMERA permission and has a surface, and failed attempts are
 * retried after a delay. start() or a new surface leads into openCamera, which picks a lens
 * through ArCamLens and a size through ArCamMath, then requests the device. The device callback
 * passes the device to startPreview, which creates a capture session with a repeating request. The
 * started, opening, pendingClose, previewing and retries flags link these paths with closeCamera,
 * which lifecycle, visibility and error handlers can each call.
 */
package app.valrodex.app.ui.arcam

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import kotlin.math.max

/**
 * Podgląd aparatu oparty na [TextureView] i camera2, z automatycznym ponawianiem
 * otwarcia kamery.
 */
class ArCamCameraPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextureView(context, attrs), TextureView.SurfaceTextureListener {

    /** Czy dostępny jest obiektyw szerokokątny. */
    var widestLensAvailable: Boolean = false
        private set

    /** Pionowe pole widzenia bieżącego aktywnego aparatu (stopnie). */
    var verticalFovDeg: Double = 65.0
        private set

    // MARK: - Callbacki

    /** Podgląd naprawdę wystartował + jego pionowe pole widzenia. */
    var onPreviewStarted: ((Double) -> Unit)? = null
    /** Pierwsza klatka realnie narysowana. */
    var onFirstFrame: (() -> Unit)? = null
    /** Błąd samego silnika aparatu. */
    var onError: ((Int) -> Unit)? = null
    /** Informacja o dostępności szerokiego kąta. */
    var onLensInfo: ((Boolean) -> Unit)? = null

    /**
     * An unchanged value returns early. While started, a new mode closes the current device and
     * reopens with a full retry budget, so the new lens is picked by ArCamLens.choose.
     */
    var lensMode: ArCamLens.Mode = ArCamLens.Mode.WIDEST
        set(value) {
            if (field == value) return
            field = value
            if (started) {
                closeCamera()
                retries = 0
                openCamera()
            }
        }

    /**
     * started records whether the caller wants a preview; start() sets it and stop() clears it.
     * Retries only run while it is true, and retries counts them against MAX_RETRIES.
     */
    private var started = false
    private var retries = 0
    /**
     * retryScheduled stops a second delayed retry from being posted while one is pending.
     * firstFrameSeen makes onFirstFrame fire once per start or per new surface.
     */
    private var retryScheduled = false
    private var firstFrameSeen = false

    private var device: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * previewing turns true only after setRepeatingRequest succeeds. opening covers the wait
     * between manager.openCamera and its state callback. pendingClose notes that closeCamera ran
     * during that wait.
     */
    private var previewing = false
    private var opening = false
    private var pendingClose = false
    private var previewSurface: Surface? = null
    private var previewSize: Size? = null
    /**
     * 90 serves until real characteristics are read, and it is also the fallback when
     * SENSOR_ORIENTATION is missing.
     */
    private var sensorOrientation: Int = 90
    private var frontFacing: Boolean = false
    private var afModes: IntArray? = null
    private var surfaceWidth = 0
    private var surfaceHeight = 0

    /**
     * Created lazily by backgroundHandler and quit in release; the preview's repeating request is
     * served on it.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    init {
        surfaceTextureListener = this
        keepScreenOn = true
    }

    val hasPermission: Boolean
        get() = context.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    // MARK: - Lifecycle

    /** Uruchamia podgląd. */
    fun start() {
        started = true
        firstFrameSeen = false
        retries = 0
        // Without a surface this only schedules a retry; onSurfaceTextureAvailable also opens the
        // camera once the surface arrives.
        if (isAvailable) openCamera() else scheduleRetry() // powierzchnia może jeszcze nie istnieć
    }

    /** Zatrzymuje podgląd i zwalnia kamerę. */
    fun stop() {
        started = false
        closeCamera()
    }

    /** Po zniszczeniu widoku. */
    fun release() {
        stop()
        // After release, a later preview would make backgroundHandler start a new thread.
        thread?.quitSafely()
        thread = null
        handler = null
    }

    // MARK: - Cykl powierzchni

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
        firstFrameSeen = false
        // A new surface gets a fresh retry budget, even if earlier attempts used all of it.
        retries = 0
        if (started) openCamera()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
        // The transform needs the chosen buffer size, so nothing is done before openCamera has set
        // previewSize.
        if (previewSize != null) configureTransform(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        surfaceWidth = 0
        surfaceHeight = 0
        closeCamera()
        // Returning true lets the TextureView release the SurfaceTexture itself once the camera
        // has been closed above.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // Reaching a drawn frame also resets retries, so later failures get the full budget again.
        if (!firstFrameSeen) {
            firstFrameSeen = true
            retries = 0
            onFirstFrame?.invoke()
        }
    }

    // MARK: - Widoczność (ukryty widok zwalnia kamerę)

    override fun onVisibilityChanged(changedView: android.view.View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            // Showing the view again reopens only if still started. openCamera also checks this
            // view's own visibility and retries if it is hidden.
            if (started) openCamera()
        } else {
            closeCamera()
        }
    }

    override fun onDetachedFromWindow() {
        // started stays as it is, so showing the view again after reattachment can reopen the
        // camera.
        closeCamera()
        super.onDetachedFromWindow()
    }

    // MARK: - Kamera

    @SuppressLint("MissingPermission") // jest hasPermission
    private fun openCamera() {
        // These checks prevent a second device request while one is open or pending.
        if (device != null || opening) return
        // A missing permission or a stopped view returns without a retry, so start() must be
        // called again after the permission is granted.
        if (!hasPermission || !started) return
        if (!isAvailable || surfaceTexture == null || visibility != View.VISIBLE) {
            scheduleRetry()
            return
        }

        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        if (manager == null) { scheduleRetry(); return }

        val candidates = backCandidates(manager)
        val hasWide = ArCamLens.hasWide(candidates)
        // onLensInfo fires only when availability changes. The field starts false, so the first
        // detection of a wide lens is reported.
        if (hasWide != widestLensAvailable) {
            widestLensAvailable = hasWide
            onLensInfo?.invoke(hasWide)
        }
        // Any failed lookup below schedules a retry, because the cameras may become readable
        // later.
        val id = ArCamLens.choose(candidates, lensMode) ?: run {
            scheduleRetry(); return
        }

        val characteristics = try {
            manager.getCameraCharacteristics(id)
        } catch (e: Exception) {
            scheduleRetry(); return
        }
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        if (map == null) { scheduleRetry(); return }
        val sizes = map.getOutputSizes(SurfaceTexture::class.java)
        if (sizes.isNullOrEmpty()) { scheduleRetry(); return }

        // The measured view size comes first, then the last surface size, and both are clamped to
        // at least 1. For example, width 0 before layout with surfaceWidth 1080 gives 1080.
        val viewW = (if (width > 0) width else surfaceWidth).coerceAtLeast(1)
        val viewH = (if (height > 0) height else surfaceHeight).coerceAtLeast(1)
        val chosen = ArCamMath.pickPreviewSize(sizes.map { it.width to it.height }, viewW, viewH)
            ?: sizes.firstOrNull()?.let { it.width to it.height } ?: return

        previewSize = Size(chosen.first, chosen.second)
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        frontFacing = characteristics.get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT
        verticalFovDeg = verticalFovFrom(characteristics)
        afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)

        // Sets the size of the buffers the camera writes into, so frames match the size the
        // transform assumes.
        surfaceTexture?.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
        configureTransform(viewW, viewH)

        // Set before the call, so a closeCamera during the wait sets pendingClose and the late
        // device gets closed.
        opening = true
        try {
            // State callbacks run on the main looper, the same thread as the view callbacks and
            // the postDelayed retries that change these flags.
            manager.openCamera(id, stateCallback, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            opening = false
            device = null
            scheduleRetry()
        }
    }

    /**
     * Every branch clears opening. Disconnect and error close the camera and clear previewing
     * before scheduleRetry, because scheduleRetry does nothing while previewing is true.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            opening = false
            // stop() or a close may have run while opening; a device arriving late is closed at
            // once rather than kept, and reopened if still started.
            if (pendingClose || !started) {
                pendingClose = false
                camera.close(); device = null
                if (started) openCamera()
                return
            }
            device = camera
            startPreview(camera)
        }
        override fun onDisconnected(camera: CameraDevice) {
            opening = false
            pendingClose = false
            camera.close(); device = null; previewing = false
            scheduleRetry()
        }
        override fun onError(camera: CameraDevice, error: Int) {
            opening = false
            pendingClose = false
            camera.close(); device = null; previewing = false
            // Passes on camera2's device error code; request and session failures below report -1
            // instead.
            onError?.invoke(error)
            scheduleRetry()
        }
    }

    private fun startPreview(camera: CameraDevice) {
        val texture = surfaceTexture
        val size = previewSize
        // Powierzchnia mogła zniknąć w trakcie otwierania — zwolnij kamerę i ponów.
        if (texture == null || !isAvailable || size == null) {
            Log.w(TAG, "podgląd bez powierzchni — zwalniam kamerę i próbuję ponownie")
            closeCamera()
            scheduleRetry()
            return
        }
        // Reapplied because the texture may have been recreated since openCamera set its size.
        texture.setDefaultBufferSize(size.width, size.height)
        // Releases any earlier Surface before wrapping the current texture, so only one Surface is
        // held at a time.
        previewSurface?.release()
        val surface = Surface(texture).also { previewSurface = it }

        val request = try {
            camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                // Continuous-picture autofocus is requested only when the camera lists it among
                // its available modes.
                if (afModes?.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) == true) {
                    set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                }
            }
        } catch (e: Exception) { onError?.invoke(-1); closeCamera(); scheduleRetry(); return }

        try {
            camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // A null device means closeCamera ran between session creation and
                    // configuration, so the new session is discarded.
                    if (device == null) { session.close(); return } // kamera zamknięta w międzyczasie
                    captureSession = session
                    try {
                        session.setRepeatingRequest(request.build(), null, backgroundHandler())
                        previewing = true
                        // A running preview resets the retry budget and reports the vertical field
                        // of view used for this lens.
                        retries = 0
                        onPreviewStarted?.invoke(verticalFovDeg)
                        Log.i(TAG, "podgląd wystartował (${size.width}×${size.height}, " +
                            "pionowe pole widzenia ${"%.1f".format(verticalFovDeg)}°)")
                    } catch (e: Exception) {
                        onError?.invoke(-1); closeCamera(); scheduleRetry()
                    }
                }
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    onError?.invoke(-1); closeCamera(); scheduleRetry()
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: Exception) { onError?.invoke(-1); closeCamera(); scheduleRetry() }
    }

    /**
     * The session is closed before the device, and then the Surface is released. Each step catches
     * its own exception so the rest still run. opening is left set, so the pending device arrives
     * in onOpened and is closed there.
     */
    private fun closeCamera() {
        previewing = false
        if (opening) pendingClose = true
        try { captureSession?.close() } catch (_: Exception) {}
        captureSession = null
        try { device?.close() } catch (_: Exception) {}
        device = null
        try { previewSurface?.release() } catch (_: Exception) {}
        previewSurface = null
    }

    /**
     * At most MAX_RETRIES posts (8 × 350 ms ≈ 2.8 s) run before retrying stops. Retries resume
     * after start, a new surface, a lens change, a first frame or a running preview resets the
     * count.
     */
    private fun scheduleRetry() {
        if (!started || retryScheduled || previewing) return
        if (retries >= MAX_RETRIES) return
        retryScheduled = true
        retries++
        postDelayed({
            retryScheduled = false
            // Checked again because stop() or a successful preview may have happened during the
            // delay.
            if (started && !previewing) openCamera()
        }, RETRY_DELAY_MS)
    }

    // MARK: - Pomocnicze

    /** Kamery tylne; gdy ich brak — pozostałe. */
    private fun backCandidates(manager: CameraManager): List<ArCamLens.Candidate> {
        // If listing fails, the list is empty; choose then finds no camera and openCamera retries.
        val ids = try { manager.cameraIdList } catch (e: Exception) { return emptyList() }
        val back = ArrayList<ArCamLens.Candidate>()
        val front = ArrayList<ArCamLens.Candidate>()
        for (id in ids) {
            val ch = try { manager.getCameraCharacteristics(id) } catch (e: Exception) { continue }
            val c = ArCamLens.Candidate(id, verticalFovFrom(ch))
            if (ch.get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
            ) back.add(c) else front.add(c)
        }
        // Front or external cameras are used only when no back camera is listed.
        return if (back.isNotEmpty()) back else front
    }

    /**
     * Uses the first focal length and the longer sensor side. For example, f = 4 mm and 6.4 mm
     * give 2·atan(0.8) ≈ 77.3°. Results are clamped to 20–120°, and missing or non-positive data
     * gives 65°.
     */
    private fun verticalFovFrom(ch: CameraCharacteristics): Double {
        val f = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: return 65.0
        val size = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: return 65.0
        if (f <= 0f || size.width <= 0f || size.height <= 0f) return 65.0
        // Dłuższy bok sensora odpowiada pionowi w portrecie.
        val v = 2.0 * Math.atan(max(size.width, size.height) / 2.0 / f) * (180.0 / Math.PI)
        return v.coerceIn(20.0, 120.0)
    }

    /** Ręczny [setTransform] (center-crop → brak deformacji). */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val size = previewSize ?: return
        if (viewWidth <= 0 || viewHeight <= 0) return
        val rotation = ArCamMath.surfaceRotationForDegrees(displayRotationDegrees())
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // Width and height are swapped because the buffer is drawn rotated relative to the sensor.
        val bufferRect = RectF(0f, 0f, size.height.toFloat(), size.width.toFloat()) // zamiana po obrocie
        val cx = viewRect.centerX()
        val cy = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(cx - bufferRect.centerX(), cy - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = max(viewHeight.toFloat() / size.height,
                viewWidth.toFloat() / size.width)
            matrix.postScale(scale, scale, cx, cy)
            matrix.postRotate(90f * (rotation - 2), cx, cy)
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180f, cx, cy)
        }
        setTransform(matrix)
    }

    @Suppress("DEPRECATION")
    private fun displayRotationDegrees(): Int {
        // display is null when detached, which is treated as 0°.
        val rotation = display?.rotation ?: Surface.ROTATION_0
        return when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /** Osobny wątek dla przechwytywania kamery. */
    private fun backgroundHandler(): Handler {
        // Starts the thread once and reuses it and its handler for later sessions, until release
        // clears both.
        val t = thread ?: HandlerThread("valrodex-arcam").also {
            it.start(); thread = it
        }
        return handler ?: Handler(t.looper).also { handler = it }
    }

    /**
     * Read-only views of values taken from the characteristics of the last opened lens, and of the
     * preview state.
     */
    val sensorOrientationDegrees: Int get() = sensorOrientation
    val isFrontCamera: Boolean get() = frontFacing
    val isPreviewing: Boolean get() = previewing

    private companion object {
        const val TAG = "valrodex-arcam"
        /**
         * The delay between retries and the cap on how many are posted before the count is reset.
         */
        const val RETRY_DELAY_MS = 350L
        const val MAX_RETRIES = 8
    }
}
