/*
 * Runs the phone camera as a Flutter platform view. start binds a preview and a frame analyzer to
 * the plug-in's activity on the back camera. Each frame then passes a blur check, ZXing decoding
 * and report, which applies the multi-frame and dedupe rules and hands new codes to
 * WillScanPlugin.sendBatchResults as one batch, followed by vibration, a beep and optional auto
 * zoom. Binding runs on the main thread and analysis on one single-thread executor; settings from
 * channel calls are volatile fields that this thread reads. stop unbinds and ends the executor,
 * while zoom and torch are kept and reapplied by the next bind.
 */
package app.selderix.scan;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import io.flutter.plugin.platform.PlatformView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The phone camera as a Flutter platform view: a preview, and its frames decoded with ZXing. */
public final class CameraSession implements PlatformView {
    private static final String TAG = "WillScanCameraView";
    /**
     * Used to set the hints in the constructor, so the reader has a format list before the first
     * frame.
     */
    public static final List<BarcodeFormat> DEFAULT_FORMATS = Collections.unmodifiableList(Arrays.asList(
            BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.CODE_128, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.ITF, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC,
            BarcodeFormat.CODABAR));
    // Frames between two sweeps of the codes reported more than 10 s ago.
    private static final int STALE_SWEEP_FRAMES = 100;
    // With adaptive blur, the threshold falls to this fraction of the recent frames' average sharpness.
    private static final double ADAPTIVE_BLUR_FRACTION = 0.5;
    // Auto zoom steps in when a code spans less than this fraction of the frame's width.
    private static final float SMALL_CODE_FRACTION = 0.25f;
    /**
     * Added to the current ratio once per batch that holds a small code, for example turning 6
     * into 6.5, subject to setZoomRatio's clamp.
     */
    private static final float AUTO_ZOOM_STEP = 0.5f;

    public final WillScanPlugin plugin;
    public final Context context;
    public final PreviewView previewView;
    public final ScaleGestureDetector scaleDetector;
    /**
     * Null until bind and again after stop; setZoomRatio copies it to a local first because stop
     * may clear it from another thread.
     */
    public volatile Camera camera;
    /**
     * The last requested ratio after clamping; it is kept while no camera is bound and reapplied
     * by bind.
     */
    public volatile float zoomRatio = 1f;
    /**
     * Applied to the camera at each bind, so the torch setting carries over a restart.
     */
    public volatile boolean torchOn;
    /**
     * Set at every bind, so it marks the start of the latest camera binding.
     */
    public long startTimeMs;
    /**
     * Counts codes, not batches: a batch of two adds 2. All three counters are incremented only on
     * the analysis thread.
     */
    public volatile int totalScanned;
    public volatile int blurredFramesSkipped;
    public volatile int totalFramesProcessed;
    // Code to the time it was last reported.
    public final Map<String, Long> seenCodes = new ConcurrentHashMap<>();
    // Code to the number of frames it was seen in.
    public final Map<String, Integer> codeFrameCounts = new ConcurrentHashMap<>();
    /**
     * Counts calls to report, frames with no code included; every STALE_SWEEP_FRAMES-th call
     * sweeps seenCodes.
     */
    public volatile int dedupeCounter;

    /**
     * Shared across frames; used only from the analysis thread and reset after each decode.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Replaced as a whole rather than edited, so a frame always decodes with one complete map.
     */
    private volatile Map<DecodeHintType, Object> hints;
    private volatile boolean blurDetection = true;
    /**
     * Compared with the Laplacian variance from sharpness; frames that score below it are skipped.
     */
    private volatile double blurThreshold = 15.0;
    private volatile boolean adaptiveBlur;
    /**
     * -1 marks that no frame has been scored yet; the first score then seeds the average.
     */
    private double averageSharpness = -1;
    private volatile boolean multiScan;
    /**
     * A code is reported only once it has been decoded in at least this many frames.
     */
    private volatile int multiFrameThreshold = 2;
    private volatile boolean vibration = true;
    private volatile boolean sound = true;
    private volatile boolean autoZoom;
    /**
     * Non-null from bind until stop.
     */
    private ProcessCameraProvider cameraProvider;
    private ExecutorService analysisExecutor;
    /**
     * Created at the first beep and kept until dispose.
     */
    private ToneGenerator toneGenerator;

    public CameraSession(Context context, WillScanPlugin plugin) {
        this.context = context;
        this.plugin = plugin;
        previewView = new PreviewView(context);
        scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener(this));
        previewView.setOnTouchListener(new TapToFocusListener(this));
        setAllowedFormats(DEFAULT_FORMATS);
    }

    @Override
    public View getView() {
        return previewView;
    }

    @Override
    public void dispose() {
        stop();
        // The generator exists only if a beep has played.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /** Binds the preview and the frame analysis to the plug-in's activity, on the back camera. */
    public void start() {
        Activity activity = plugin.activity;
        // Binding needs a LifecycleOwner; without one, or with no activity attached, nothing
        // starts and only a warning is logged.
        if (!(activity instanceof LifecycleOwner)) {
            Log.w(TAG, "start: no activity to bind the camera to");
            return;
        }
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        // The listener runs on the main executor, so bind and its camera calls happen on the main
        // thread; a failed provider future or a binding error is logged, not thrown.
        future.addListener(() -> {
            try {
                bind(future.get(), (LifecycleOwner) activity);
            } catch (Exception e) {
                Log.e(TAG, "start: camera failed", e);
            }
        }, context.getMainExecutor());
    }

    private void bind(ProcessCameraProvider provider, LifecycleOwner owner) {
        // Unbinds any earlier use cases and ends the old executor, so calling start twice leaves a
        // single binding.
        stop();
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while analyze is still busy, so
        // decoding never queues up behind the camera.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        // A fresh single-thread executor per bind means analyze calls never overlap, which the
        // unsynchronized reader, averageSharpness and toneGenerator depend on.
        analysisExecutor = Executors.newSingleThreadExecutor();
        analysis.setAnalyzer(analysisExecutor, this::analyze);
        cameraProvider = provider;
        camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        startTimeMs = System.currentTimeMillis();
        // Reapplies the ratio asked for while unbound, now clamped to this camera's range.
        setZoomRatio(zoomRatio);
        camera.getCameraControl().enableTorch(torchOn);
        Log.d(TAG, "Camera started");
    }

    public void stop() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraProvider = null;
        }
        if (analysisExecutor != null) {
            // shutdown lets a frame already in analyze finish but accepts no new work.
            analysisExecutor.shutdown();
            analysisExecutor = null;
        }
        // With camera cleared, later setZoomRatio calls only record the ratio.
        camera = null;
    }

    /** Keeps the ratio within the camera's zoom range, and at least 1. */
    public void setZoomRatio(float ratio) {
        // A local copy, as stop can null the field between the check and its use.
        Camera camera = this.camera;
        // Without a camera or a zoom state only the floor of 1 applies, so 20 stays 20 until a
        // bind clamps it.
        float clamped = Math.max(1f, ratio);
        if (camera != null) {
            ZoomState state = camera.getCameraInfo().getZoomState().getValue();
            if (state != null) {
                // Example with a range of 1 to 8: 20 gives max(1, min(20, 8)) = 8, and 0.2 gives
                // max(1, 0.2) = 1. A minimum above 1 raises the floor to that minimum.
                clamped = Math.max(Math.max(1f, state.getMinZoomRatio()), Math.min(ratio, state.getMaxZoomRatio()));
            }
            camera.getCameraControl().setZoomRatio(clamped);
        }
        zoomRatio = clamped;
    }

    public void setAllowedFormats(List<BarcodeFormat> formats) {
        Map<DecodeHintType, Object> newHints = new EnumMap<>(DecodeHintType.class);
        // The list is copied, so later changes to the caller's list do not affect decoding.
        newHints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(formats));
        hints = newHints;
    }

    public void setBlurDetection(boolean enabled) {
        blurDetection = enabled;
    }

    public void setBlurThreshold(double threshold) {
        blurThreshold = threshold;
    }

    public void setAdaptiveBlur(boolean enabled) {
        adaptiveBlur = enabled;
    }

    public void setMultiScan(boolean enabled) {
        multiScan = enabled;
    }

    public void setMultiFrameThreshold(int frames) {
        // A code's count is 1 on its first frame, so a value of 1 or less reports a code in the
        // first frame it is decoded in.
        multiFrameThreshold = frames;
    }

    public void setVibration(boolean enabled) {
        vibration = enabled;
    }

    public void setSound(boolean enabled) {
        sound = enabled;
    }

    public void setAutoZoom(boolean enabled) {
        autoZoom = enabled;
    }

    private void analyze(ImageProxy image) {
        try {
            // Counted before the blur check, so skipped and failed frames are included.
            totalFramesProcessed++;
            int width = image.getWidth();
            int height = image.getHeight();
            // Plane 0 of a YUV_420_888 image is the luminance plane, which is all ZXing needs.
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            // The bytes are copied because the buffer belongs to the image, which is closed in
            // finally.
            byte[] luminance = new byte[buffer.remaining()];
            buffer.get(luminance);
            // With blur detection off, isBlurred is not called and the running average does not
            // move.
            if (blurDetection && isBlurred(sharpness(luminance, width, height, plane.getRowStride()))) {
                blurredFramesSkipped++;
                return;
            }
            // The row stride is passed as the data width, so padding bytes at the end of each row
            // are stepped over, with the crop set to the visible width.
            report(decode(new PlanarYUVLuminanceSource(luminance, plane.getRowStride(), height, 0, 0, width, height, false)), width);
        } catch (Exception e) {
            // Any exception, ZXing's checksum and format errors included, is logged so that one
            // bad frame does not stop the analyzer.
            Log.e(TAG, "Frame analysis failed", e);
        } finally {
            // Closing hands the buffer back; CameraX delivers no further frame until the image is
            // closed.
            image.close();
        }
    }

    /** The variance of the Laplacian of the luminance: low for a blurred frame. */
    private static double sharpness(byte[] y, int width, int height, int rowStride) {
        double sum = 0;
        double sumOfSquares = 0;
        long count = 0;
        // Border pixels are skipped because the kernel reads all four neighbours.
        for (int row = 1; row < height - 1; row++) {
            for (int col = 1; col < width - 1; col++) {
                int p = row * rowStride + col;
                // A four-neighbour Laplacian between -1020 and 1020: zero on flat areas, large
                // across sharp edges.
                int laplacian = (y[p - 1] & 0xFF) + (y[p + 1] & 0xFF) + (y[p - rowStride] & 0xFF)
                        + (y[p + rowStride] & 0xFF) - 4 * (y[p] & 0xFF);
                sum += laplacian;
                sumOfSquares += (double) laplacian * laplacian;
                count++;
            }
        }
        // A frame under 3 pixels in either dimension has no interior and scores 0, which counts as
        // blurred for any positive threshold.
        if (count == 0) {
            return 0;
        }
        double mean = sum / count;
        // Variance is the mean of squares less the squared mean; an all-white frame scores 0.
        return sumOfSquares / count - mean * mean;
    }

    private boolean isBlurred(double sharpness) {
        // An exponential average that gives the newest score a weight of 0.2, updated before the
        // comparison so the current frame counts toward its own threshold; starting from 100, a
        // score of 20 gives 84.
        averageSharpness = averageSharpness < 0 ? sharpness : averageSharpness * 0.8 + sharpness * 0.2;
        double threshold = blurThreshold;
        if (adaptiveBlur) {
            // Adaptive mode can only lower the threshold: with blurThreshold 15 and an average of
            // 8 it becomes min(15, 4) = 4, letting frames that score 10 through.
            threshold = Math.min(threshold, averageSharpness * ADAPTIVE_BLUR_FRACTION);
        }
        return sharpness < threshold;
    }

    private List<Result> decode(PlanarYUVLuminanceSource source) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            if (multiScan) {
                // GenericMultipleBarcodeReader wraps the same reader to find several codes in one
                // frame; both paths throw NotFoundException when there is none.
                return Arrays.asList(new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints));
            }
            return Collections.singletonList(reader.decode(bitmap, hints));
        } catch (NotFoundException e) {
            // No code yields an empty list, which report still counts toward dedupeCounter.
            return Collections.emptyList();
        } finally {
            // Clears the reader's state after every attempt, success or failure.
            reader.reset();
        }
    }

    /** Reports the codes seen in enough frames and not reported within the dedupe window, as one batch. */
    private void report(List<Result> decoded, int frameWidth) throws org.json.JSONException {
        long now = System.currentTimeMillis();
        // For example, with dedupeCounter at 99 the next call makes it 100 and sweeps.
        if (++dedupeCounter % STALE_SWEEP_FRAMES == 0) {
            StaleEntryPredicate stale = new StaleEntryPredicate(now);
            seenCodes.entrySet().removeIf(entry -> (Boolean) stale.invoke(entry));
        }
        ArrayList<Result> fresh = new ArrayList<>();
        for (Result result : decoded) {
            String code = result.getText();
            // merge returns the updated count.
            int frames = codeFrameCounts.merge(code, 1, Integer::sum);
            Long lastReported = seenCodes.get(code);
            // Example with a threshold of 3: frames 1 and 2 report nothing, frame 3 reports and
            // stores the time, and frame 4 within plugin.dedupeWindow stays quiet. A window of 0
            // reports every frame once the threshold is met, as now - lastReported is at least 0.
            if (frames >= multiFrameThreshold && (lastReported == null || now - lastReported >= plugin.dedupeWindow)) {
                seenCodes.put(code, now);
                fresh.add(result);
            }
        }
        // Frames with nothing new cause no event, vibration or beep.
        if (fresh.isEmpty()) {
            return;
        }
        // All new codes of one frame go out together; totalScanned then grows by their number.
        plugin.sendBatchResults(fresh);
        totalScanned += fresh.size();
        // Feedback plays once per batch, not once per code.
        feedback();
        if (autoZoom) {
            zoomOnSmallCode(fresh, frameWidth);
        }
    }

    private void feedback() {
        if (vibration) {
            // Vibrates for 50 ms at the default amplitude when the service exists.
            Vibrator vibrator = context.getSystemService(Vibrator.class);
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
        if (sound) {
            if (toneGenerator == null) {
                // Uses the notification stream at volume 80 out of 100; the generator is created
                // once and reused for each 100 ms beep.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
        }
    }

    private void zoomOnSmallCode(List<Result> results, int frameWidth) {
        for (Result result : results) {
            ResultPoint[] points = result.getResultPoints();
            // A width needs at least two points.
            if (points == null || points.length < 2) {
                continue;
            }
            float left = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE;
            for (ResultPoint point : points) {
                // Only x is used: the width is the span between the leftmost and rightmost result
                // points, which for a QR code is narrower than the printed symbol.
                left = Math.min(left, point.getX());
                right = Math.max(right, point.getX());
            }
            // With a 320-pixel frame the limit is 80 pixels; the first small code steps the zoom
            // once and the method returns, so one batch zooms at most one step.
            if (right - left < frameWidth * SMALL_CODE_FRACTION) {
                setZoomRatio(zoomRatio + AUTO_ZOOM_STEP);
                return;
            }
        }
    }
}
