/*
 * Bridges barcode scanning to Flutter: a method channel carries commands, an event channel carries
 * results, and a registered platform view factory supplies the camera preview. Camera commands act
 * on the cameraSession field, which is assigned outside this class, so every camera command checks
 * it and falls back to a default reply. The hardware path runs in order: a class probe at engine
 * attach, then selderixInit builds ScanManager by reflection and caches its methods, then
 * selderixOpenScanner opens, configures, registers listeners and starts decoding. Hardware codes
 * enter through onScanResult and sendResult, and camera codes through sendBatchResults; both build
 * the same batch JSON and post it to the main thread for eventSink. The flags isScannerOpen,
 * isDecoding and isContinuous are shared by the open, start, stop and close paths and decide which
 * reflective calls run.
 */
package app.selderix.scan;

import receivers.ScanBroadcastReceiver;

import text.StringUtils;
import text.TextUtils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.camera.core.Camera;

import com.google.zxing.BarcodeFormat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Основной плагин WILLSCAN.
 *
 * Поддерживает два способа сканирования:
 * 1. Камера телефона — через PlatformView.
 * 2. Аппаратный сканер Selderix — через android.device.ScanManager (рефлексия).
 *    Результат приходит через callback или broadcast и отправляется в Flutter через EventChannel.
 */
public final class WillScanPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware, ScannerResultSink {
    /**
     * Every Log call in this class uses this tag, so filtering logcat on it shows both the camera
     * flow and the hardware flow.
     */
    private static final String TAG = "WillScanPlugin";

    /**
     * Both channels are created in onAttachedToEngine and set to null in onDetachedFromEngine;
     * between those points this object receives every command and stream subscription.
     */
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    /**
     * Holds a sink only between onListen and onCancel; it is null before the first listen and
     * after a cancel.
     */
    public EventChannel.EventSink eventSink;
    /**
     * Set on each attach and reattach and cleared on full detach; checkCameraPermission prefers it
     * over the application context.
     */
    public Activity activity;
    /**
     * Application context from the engine binding; used to register and unregister the scan
     * receiver and as the fallback for the permission check. Once it is null,
     * registerScanCallbacks skips the receiver and closeScanner skips unregistering.
     */
    public Context context;

    // Камера телефона
    public CameraSession cameraSession;

    // Selderix сканер
    public Object scanManager;
    /**
     * Filled once by initSelderix. Any handle stays null if the device's ScanManager lacks that
     * method, and each call site checks for null first and skips its step.
     */
    public Class<?> scanManagerClass;
    public Method openScannerMethod;
    public Method closeScannerMethod;
    public Method startDecodeMethod;
    public Method stopDecodeMethod;
    public Method setTriggerModeMethod;
    public Method switchOutputModeMethod;
    public Method setParameterIntsMethod;
    /**
     * Resolved under either of two names and used both to enable the key when opening and to
     * disable it in closeScanner.
     */
    public Method triggerMethod;

    /**
     * Non-null means this instance is registered with context, so registerScanCallbacks does not
     * register a second one and closeScanner knows it must unregister.
     */
    public ScanBroadcastReceiver scanReceiver;
    /**
     * Set at engine attach by the class probe and cleared again if initSelderix hits
     * ClassNotFoundException; initSelderix refuses to run while it is false.
     */
    public boolean isSelderixAvailable;
    /**
     * Mirrors the last openScanner reply; selderixStartScan refuses while it is false, and
     * closeScanner invokes closeScanner only while it is true.
     */
    public boolean isScannerOpen;
    /**
     * True only after startDecode returned Boolean true; stopDecoding invokes stopDecode only
     * while it is set, so repeated stops do nothing.
     */
    public boolean isDecoding;
    /**
     * When false, sendResult stops decoding after each delivered code, so the next scan needs
     * selderixStartScan.
     */
    public boolean isContinuous;

    /**
     * Bound to the main looper; results are posted through it because Flutter requires EventSink
     * calls on the platform main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last accepted hardware code and its time. Example: a code accepted at 10,000 ms and seen
     * again at 11,200 ms is dropped (1,200 < 1,500), while a copy at 11,600 ms is delivered and
     * resets the time.
     */
    public String lastCode;
    public long lastCodeTime;
    /**
     * Stored by the setDedupeWindow command; a missing ms argument resets it to 1000.
     */
    public long dedupeWindow = 1000;

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Log.d(TAG, "onAttachedToEngine");
        // The application context is kept, not the activity, so it outlives activity recreation
        // and can hold the broadcast receiver.
        context = binding.getApplicationContext();

        methodChannel = new MethodChannel(binding.getBinaryMessenger(),
                "ru.kodlog.courier/willscan");
        // From here on every invokeMethod from Dart lands in onMethodCall.
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(binding.getBinaryMessenger(),
                "ru.kodlog.courier/willscan_stream");
        // onListen and onCancel below set and clear eventSink.
        eventChannel.setStreamHandler(this);

        // PlatformView — мост Flutter ↔ WillScanCameraView.
        binding.getPlatformViewRegistry().registerViewFactory(
                "ru.kodlog.courier/willscan_camera",
                new CameraViewFactory(this)
        );

        // Проверяем доступность Selderix ScanManager
        try {
            // Only checks that the class exists; no instance is made until selderixInit. On a
            // device without it the exception leaves the flag false, and selderixInit then replies
            // NOT_AVAILABLE.
            Class.forName("android.device.ScanManager");
            isSelderixAvailable = true;
        } catch (Exception e) {
            isSelderixAvailable = false;
        }

        Log.d(TAG, "Selderix available: " + isSelderixAvailable);
    }

    // ─── ActivityAware ────────────────────────────────────────────────────────

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        Log.d(TAG, "onAttachedToActivity");
        activity = binding.getActivity();
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        // Stops the camera but keeps the session; the reattach callback below only swaps the
        // activity and does not call start, while the startCamera command does.
        Log.d(TAG, "onDetachedFromActivityForConfigChanges");
        if (cameraSession != null) {
            cameraSession.stop();
        }
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Log.d(TAG, "onReattachedToActivityForConfigChanges");
        // The new activity replaces the old one; nothing else is rebuilt on reattach.
        activity = binding.getActivity();
    }

    @Override
    public final void onDetachedFromActivity() {
        Log.d(TAG, "onDetachedFromActivity");
        // Full detach disposes the session instead of only stopping it; the field itself is not
        // cleared here.
        if (cameraSession != null) {
            cameraSession.dispose();
        }
        activity = null;
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        Log.d(TAG, "onDetachedFromEngine");
        // Teardown order matters: camera first, then the hardware scanner, whose close unregisters
        // the receiver through context, then the channels, and context last. Clearing context
        // before closeScanner would leave the receiver registered.
        if (cameraSession != null) {
            cameraSession.dispose();
        }
        closeScanner();
        if (methodChannel != null) methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        if (eventChannel != null) eventChannel.setStreamHandler(null);
        eventChannel = null;
        context = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, "onMethodCall: " + call.method);

        // Switching on a null String throws NullPointerException, so a null method name is
        // answered before the switch.
        if (call.method == null) {
            result.notImplemented();
            return;
        }

        // Each case answers result exactly once. Camera setters reply true whether or not a
        // session exists; only the getters show its absence, through defaults such as zoom 1.0 or
        // an empty stats map.
        switch (call.method) {
            // ── Camera PlatformView методы ─────────────────────────────────────
            case "startCamera":
                if (cameraSession != null) cameraSession.start();
                result.success(true);
                break;

            case "stopCamera":
                if (cameraSession != null) cameraSession.stop();
                result.success(true);
                break;

            case "setAllowedFormats": {
                // Names must match ZXing BarcodeFormat constants exactly, because valueOf is
                // case-sensitive and unknown names are skipped. Example: ["QR_CODE", "qr", "FOO"]
                // keeps only QR_CODE. If nothing valid remains, DEFAULT_FORMATS is used, and a
                // null list or absent session leaves the formats unchanged.
                List<String> formatNames = call.argument("formats");
                if (formatNames != null && cameraSession != null) {
                    List<BarcodeFormat> formats = new ArrayList<>();
                    for (String name : formatNames) {
                        try {
                            formats.add(BarcodeFormat.valueOf(name));
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    cameraSession.setAllowedFormats(formats.isEmpty()
                            ? CameraSession.DEFAULT_FORMATS
                            : formats);
                }
                result.success(true);
                break;
            }

            case "setBlurDetection": {
                // A missing enabled argument counts as true; the other boolean camera setters
                // below use the same default.
                Boolean enabled = call.argument("enabled");
                if (cameraSession != null) {
                    cameraSession.setBlurDetection(enabled != null ? enabled : true);
                }
                result.success(true);
                break;
            }

            case "setBlurThreshold": {
                // Dart must send a double (15.0, not 15), since an int arrives as Integer and the
                // assignment to Double would throw ClassCastException; a missing value becomes
                // 15.0.
                Double threshold = call.argument("threshold");
                if (cameraSession != null) {
                    cameraSession.setBlurThreshold(threshold != null ? threshold : 15.0);
                }
                result.success(true);
                break;
            }

            case "setAdaptiveBlur": {
                Boolean enabled = call.argument("enabled");
                if (cameraSession != null) {
                    cameraSession.setAdaptiveBlur(enabled != null ? enabled : true);
                }
                result.success(true);
                break;
            }

            case "setMultiScan": {
                Boolean enabled = call.argument("enabled");
                if (cameraSession != null) {
                    cameraSession.setMultiScan(enabled != null ? enabled : true);
                }
                result.success(true);
                break;
            }

            case "setMultiFrameThreshold": {
                // A missing frames value becomes 2.
                Integer frames = call.argument("frames");
                if (cameraSession != null) {
                    cameraSession.setMultiFrameThreshold(frames != null ? frames : 2);
                }
                result.success(true);
                break;
            }

            case "getSessionStats":
                if (cameraSession != null) {
                    // Time runs from the session's startTimeMs to now, and avgFps = frames × 1000
                    // / ms, with 1000.0 forcing floating-point division. Example: 450 frames over
                    // 30,000 ms gives 15.0. A duration of 0 yields 0.0 instead of Infinity or NaN.
                    long sessionDurationMs = System.currentTimeMillis() - cameraSession.startTimeMs;
                    Map<String, Object> stats = new LinkedHashMap<>();
                    stats.put("totalScanned", cameraSession.totalScanned);
                    stats.put("blurredFramesSkipped", cameraSession.blurredFramesSkipped);
                    stats.put("totalFramesProcessed", cameraSession.totalFramesProcessed);
                    stats.put("sessionDurationMs", sessionDurationMs);
                    stats.put("avgFps", sessionDurationMs > 0
                            ? (cameraSession.totalFramesProcessed * 1000.0 / sessionDurationMs) : 0.0);
                    stats.put("currentZoom", cameraSession.zoomRatio);
                    result.success(stats);
                } else {
                    result.success(Collections.emptyMap());
                }
                break;

            case "setVibration": {
                Boolean enabled = call.argument("enabled");
                if (cameraSession != null) cameraSession.setVibration(enabled != null ? enabled : true);
                result.success(true);
                break;
            }

            case "setSound": {
                Boolean enabled = call.argument("enabled");
                if (cameraSession != null) cameraSession.setSound(enabled != null ? enabled : true);
                result.success(true);
                break;
            }

            case "setAutoZoom": {
                Boolean enabled = call.argument("enabled");
                if (cameraSession != null) cameraSession.setAutoZoom(enabled != null ? enabled : true);
                result.success(true);
                break;
            }

            case "setZoom": {
                Double zoom = call.argument("zoom");
                // The Dart double is narrowed to float, and a missing value becomes 1.0. The reply
                // reads zoomRatio back after the setter, so Dart gets the value the session
                // stored, not necessarily the value sent.
                float zoomFloat = zoom != null ? zoom.floatValue() : 1.0f;
                if (cameraSession != null) cameraSession.setZoomRatio(zoomFloat);
                result.success(cameraSession != null ? (double) cameraSession.zoomRatio : 1.0);
                break;
            }

            case "getZoom":
                result.success(cameraSession != null ? (double) cameraSession.zoomRatio : 1.0);
                break;

            case "getMaxZoom":
                if (cameraSession != null) {
                    // The maximum comes from CameraX's zoom-state LiveData. It stays 1.0 when no
                    // camera is bound or when the LiveData has no value yet.
                    Camera cam = cameraSession.camera;
                    float maxZoom = 1f;
                    if (cam != null) {
                        androidx.camera.core.ZoomState zs = cam.getCameraInfo()
                                .getZoomState().getValue();
                        if (zs != null) maxZoom = zs.getMaxZoomRatio();
                    }
                    result.success((double) maxZoom);
                } else {
                    result.success(1.0);
                }
                break;

            case "toggleFlash":
                if (cameraSession != null) {
                    // The stored flag flips even when no camera is bound, and the reply reports
                    // the flipped flag, not a confirmed torch state.
                    cameraSession.torchOn = !cameraSession.torchOn;
                    if (cameraSession.camera != null) {
                        cameraSession.camera.getCameraControl()
                                .enableTorch(cameraSession.torchOn);
                    }
                    result.success(cameraSession.torchOn);
                } else {
                    result.success(false);
                }
                break;

            case "setDedupeWindow":
                // Must be a Dart int; a missing value restores 1000.
                Integer ms = call.argument("ms");
                dedupeWindow = ms != null ? ms : 1000;
                result.success(true);
                break;

            case "resetDedupe":
                if (cameraSession != null) {
                    // Clears only the camera session's dedupe state; lastCode for hardware scans
                    // is untouched, so a hardware repeat within 1,500 ms is still dropped.
                    cameraSession.seenCodes.clear();
                    cameraSession.codeFrameCounts.clear();
                    cameraSession.dedupeCounter = 0;
                }
                result.success(true);
                break;

            case "setContinuous":
                if (cameraSession != null) {
                    // Для камеры режим trigger не используется
                    Boolean continuousEnabled = call.argument("enabled");
                }
                result.success(true);
                break;

            case "checkCameraPermission":
                // Prefers the activity and falls back to the application context; with neither,
                // the reply is false. Checking its own pid and uid asks whether this app holds
                // CAMERA.
                Context permCtx = activity != null ? activity : context;
                boolean granted = permCtx != null && permCtx.checkPermission("android.permission.CAMERA",
                        Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
                result.success(granted);
                break;

            // ── Selderix ScanManager методы ───────────────────────────────────────
            case "selderixInit":
                // initSelderix sends the reply itself, both on success and on every error path.
                initSelderix(result);
                break;

            case "selderixOpenScanner":
                try {
                    // selderixInit must run first; without an instance, none of the steps below
                    // can run.
                    if (scanManager == null) {
                        result.error("NOT_INITIALIZED", "Selderix не инициализирован. Вызовите selderixInit()", null);
                        return;
                    }
                    // Only a Boolean true counts as opened. A missing method or a non-Boolean
                    // return gives false, and the reply becomes OPEN_FAILED.
                    Object openResult = openScannerMethod != null ? openScannerMethod.invoke(scanManager) : null;
                    boolean opened = openResult instanceof Boolean ? (Boolean) openResult : false;
                    isScannerOpen = opened;
                    Log.d(TAG, "Selderix: openScanner = " + opened);

                    if (opened) {
                        // 1. Включаем символики (штрихкоды) через параметры
                        if (setParameterIntsMethod != null && scanManager != null) {
                            try {
                                int[][] defaultSymbologies = {
                                    {0x124, 1},
                                    {0x121, 1},
                                    {0x8, 1},
                                    {0x4, 1},
                                    {0x5, 1},
                                    {0x0, 1}
                                };
                                // Each row goes to setParameterInts as its own two-int array; an
                                // exception from one row is swallowed, so the remaining rows are
                                // still applied.
                                for (int[] symbology : defaultSymbologies) {
                                    try {
                                        setParameterIntsMethod.invoke(scanManager, new int[]{symbology[0], symbology[1]});
                                    } catch (Exception ignored) {}
                                }
                                Log.d(TAG, "Selderix: default symbologies enabled");
                            } catch (Exception e) {
                                Log.w(TAG, "Selderix: enableSymbologies error", e);
                            }
                        }

                        // 2. Переключаем вывод в режим Intent
                        try {
                            // Every configuration step has its own try, so a failing step is
                            // logged and the open still goes on and replies true.
                            if (switchOutputModeMethod != null) {
                                switchOutputModeMethod.invoke(scanManager, 0); // 0 = Intent mode
                            }
                            Log.d(TAG, "Selderix: switched to intent output mode");
                        } catch (Exception e) {
                            Log.w(TAG, "Selderix: switchOutputMode failed", e);
                        }

                        // 3. Включаем клавишу сканирования
                        try {
                            if (triggerMethod != null) {
                                triggerMethod.invoke(scanManager, true); // Включаем триггер
                            }
                            Log.d(TAG, "Selderix: trigger key enabled");
                        } catch (Exception e) {
                            Log.w(TAG, "Selderix: enableTriggerKey failed", e);
                        }

                        // 4. Регистрируем callback и broadcast receiver
                        registerScanCallbacks();

                        // 5. Запускаем сканирование
                        try {
                            // Same Boolean rule as openScanner; a failed or false start leaves
                            // isDecoding false, but the open still replies true.
                            Object startResult = startDecodeMethod != null ? startDecodeMethod.invoke(scanManager) : null;
                            boolean started = startResult instanceof Boolean ? (Boolean) startResult : false;
                            isDecoding = started;
                            Log.d(TAG, "Selderix: startDecode = " + started);
                        } catch (Exception e) {
                            Log.w(TAG, "Selderix: startDecode failed", e);
                        }

                        Log.d(TAG, "Selderix: fully opened and ready (trigger=" +
                             (triggerMethod != null) + ", decode=" + isDecoding + ")");
                        result.success(true);
                    } else {
                        // Nothing was configured, and isScannerOpen is already false.
                        result.error("OPEN_FAILED", "Не удалось открыть Selderix сканер", null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Selderix: openScanner error", e);
                    result.error("OPEN_FAILED", "Ошибка: " + e.getMessage(), null);
                }
                break;

            case "selderixCloseScanner":
                // closeScanner catches its own exceptions, so this reply is always true.
                closeScanner();
                result.success(true);
                break;

            case "selderixIsAvailable":
                result.success(isSelderixAvailable);
                break;

            case "selderixStartScan":
                try {
                    // isScannerOpen implies an instance exists. In single mode sendResult stops
                    // decoding after each code, and this command restarts it for the next scan.
                    if (!isScannerOpen) {
                        result.error("NOT_OPEN", "Selderix сканер не открыт", null);
                        return;
                    }
                    // Without a resolved startDecode, the reply is false and isDecoding becomes
                    // false.
                    Object startResult = startDecodeMethod != null ? startDecodeMethod.invoke(scanManager) : null;
                    boolean started = startResult instanceof Boolean ? (Boolean) startResult : false;
                    isDecoding = started;
                    Log.d(TAG, "Selderix: startDecode = " + started);
                    result.success(started);
                } catch (Exception e) {
                    Log.e(TAG, "Selderix: startScan error", e);
                    result.error("SCAN_FAILED", "Ошибка: " + e.getMessage(), null);
                }
                break;

            case "selderixStopScan":
                // Does nothing when not decoding.
                stopDecoding();
                result.success(true);
                break;

            case "selderixEnableContinuous":
                Boolean enableContinuous = call.argument("enabled");
                // A missing argument means false, unlike the camera setters, which default to
                // true.
                boolean doEnableContinuous = enableContinuous != null ? enableContinuous : false;
                try {
                    // The flag is stored before the reflective call, so if invoke throws,
                    // isContinuous already holds the new value while Dart receives FAILED.
                    isContinuous = doEnableContinuous;
                    // Используем setTriggerMode для переключения режима trigger
                    if (setTriggerModeMethod != null) {
                        // The flag is passed to setTriggerMode as 1 or 0.
                        setTriggerModeMethod.invoke(scanManager, doEnableContinuous ? 1 : 0);
                    }
                    Log.d(TAG, "Selderix: continuous = " + doEnableContinuous);
                    result.success(true);
                } catch (Exception e) {
                    Log.e(TAG, "Selderix: setContinuous error", e);
                    result.error("FAILED", "Ошибка: " + e.getMessage(), null);
                }
                break;

            case "selderixGetState":
                // LinkedHashMap keeps insertion order, so Dart receives the four flags in this
                // order.
                Map<String, Object> state = new LinkedHashMap<>();
                state.put("isAvailable", isSelderixAvailable);
                state.put("isOpen", isScannerOpen);
                state.put("isDecoding", isDecoding);
                state.put("isContinuous", isContinuous);
                result.success(state);
                break;

            default:
                // Dart sees notImplemented as a MissingPluginException.
                result.notImplemented();
                break;
        }
    }

    // ─── Инициализация Selderix ────────────────────────────────────────────

    public final void initSelderix(MethodChannel.Result result) {
        // Rejects at once if the attach probe failed, or if an earlier call here hit
        // ClassNotFoundException.
        if (!isSelderixAvailable) {
            result.error("NOT_AVAILABLE", "Selderix ScanManager не найден на устройстве", null);
            return;
        }
        try {
            // A repeat call replies true without building a new instance, so the cached handles
            // and open state survive.
            if (scanManager != null) {
                Log.d(TAG, "Selderix: already initialized");
                result.success(true);
                return;
            }

            scanManagerClass = Class.forName("android.device.ScanManager");
            // Needs a public no-argument constructor; otherwise the generic catch replies
            // INIT_FAILED and scanManager stays null.
            scanManager = scanManagerClass.getConstructor().newInstance();
            Log.d(TAG, "Selderix: ScanManager instance created");

            // Кэшируем методы.
            Class<?> cls = scanManagerClass;
            // Each lookup has its own try, so a missing method nulls only its own handle.
            // getMethod finds public methods, including inherited ones, and parameter types must
            // match exactly (int.class, not Integer.class).
            try { openScannerMethod = cls.getMethod("openScanner"); } catch (Exception e) { Log.w(TAG, "Selderix: openScanner method not found"); }
            try { closeScannerMethod = cls.getMethod("closeScanner"); } catch (Exception e) { Log.w(TAG, "Selderix: closeScanner method not found"); }
            try { startDecodeMethod = cls.getMethod("startDecode"); } catch (Exception e) { Log.w(TAG, "Selderix: startDecode method not found"); }
            try { stopDecodeMethod = cls.getMethod("stopDecode"); } catch (Exception e) { Log.w(TAG, "Selderix: stopDecode method not found"); }
            try { setTriggerModeMethod = cls.getMethod("setTriggerMode", int.class); } catch (Exception e) { Log.w(TAG, "Selderix: setTriggerMode method not found"); }
            try { switchOutputModeMethod = cls.getMethod("switchOutputMode", int.class); } catch (Exception e) { Log.w(TAG, "Selderix: switchOutputMode method not found"); }
            try { setParameterIntsMethod = cls.getMethod("setParameterInts", int[].class); } catch (Exception e) { Log.w(TAG, "Selderix: setParameterInts method not found"); }
            // Trigger API ищем под двумя возможными именами.
            try {
                // The first name is tried, and the second only if the first is absent.
                triggerMethod = cls.getMethod("setTriggerEnabled", boolean.class);
            } catch (Exception e) {
                try {
                    triggerMethod = cls.getMethod("enableTriggerKey", boolean.class);
                } catch (Exception e2) {
                    Log.w(TAG, "Selderix: enableTriggerKey/setTriggerEnabled method not found");
                }
            }
            try { cls.getMethod("getOutputType"); } catch (Exception ignored) {}

            // Логирование доступных методов
            Log.d(TAG, "Selderix methods: " +
                    "open=" + (openScannerMethod != null) +
                    ", close=" + (closeScannerMethod != null) +
                    ", start=" + (startDecodeMethod != null) +
                    ", stop=" + (stopDecodeMethod != null) +
                    ", trigger=" + (triggerMethod != null) +
                    ", outputMode=" + (switchOutputModeMethod != null) +
                    ", triggerMode=" + (setTriggerModeMethod != null) +
                    ", params=" + (setParameterIntsMethod != null));

            Log.d(TAG, "Selderix: init complete");
            // Reports success even when some handles are missing; later steps skip those methods.
            result.success(true);

        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Selderix: SDK not available", e);
            // Clearing the flag makes later selderixInit calls fail at the first guard.
            isSelderixAvailable = false;
            result.error("NOT_AVAILABLE", "Selderix SDK не найден", null);
        } catch (Exception e) {
            Log.e(TAG, "Selderix: init failed", e);
            result.error("INIT_FAILED", "Ошибка инициализации Selderix: " + e.getMessage(), null);
        }
    }

    public final void closeScanner() {
        // Order: stop decoding, disable the trigger key, close, then unregister the receiver.
        // Before any init, every step is skipped because all flags, handles and the receiver are
        // unset.
        try {
            stopDecoding();

            if (triggerMethod != null) {
                // Disabling is tried even if the scanner is not open, and failures are ignored.
                try { triggerMethod.invoke(scanManager, false); } catch (Exception ignored) {}
            }
            if (isScannerOpen) {
                if (closeScannerMethod != null) {
                    closeScannerMethod.invoke(scanManager);
                }
                // Cleared only after close returns. If close throws, the outer catch logs it,
                // isScannerOpen stays true, and the receiver is not unregistered in this call.
                isScannerOpen = false;
                Log.d(TAG, "Selderix: scanner closed");
            }
            if (scanReceiver != null) {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered; that is swallowed, and the field is cleared anyway so a
                    // later open registers a fresh one.
                    if (context != null) context.unregisterReceiver(scanReceiver);
                } catch (Exception e) { }
                scanReceiver = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Selderix: close error", e);
        }
    }

    public final void stopDecoding() {
        try {
            // If stopDecode throws, isDecoding stays true, so a later call tries again.
            if (isDecoding) {
                if (stopDecodeMethod != null) {
                    stopDecodeMethod.invoke(scanManager);
                }
                isDecoding = false;
                Log.d(TAG, "Selderix: decode stopped");
            }
        } catch (Exception e) {
            Log.e(TAG, "Selderix: stopDecode error", e);
        }
    }

    // ─── Callback/broadcast для результатов сканирования ───────────────────────
    //
    // Пытается зарегистрировать callback через рефлексию; broadcast receiver
    // служит основным каналом, если callback не найден, иначе резервным.
    public final void registerScanCallbacks() {
        // Records whether a proxy was handed to a registration method; it only chooses the final
        // log line.
        boolean callbackRegistered = false;

        try {
            Class<?> cls = scanManagerClass;
            // This return leaves the whole method, so without init no broadcast receiver is
            // registered either.
            if (cls == null || scanManager == null) return;

            // Ищем вложенные интерфейсы, в имени которых есть "Callback".
            Class<?>[] declaredClasses = cls.getDeclaredClasses();
            List<Class<?>> callbackInterfaces = new ArrayList<>();
            for (Class<?> c : declaredClasses) {
                // Kotlin's contains with ignoreCase true matches any casing of Callback.
                // getDeclaredClasses covers only types nested directly in ScanManager.
                if (c.isInterface() && StringsKt.contains(c.getSimpleName(), "Callback", true)) {
                    callbackInterfaces.add(c);
                }
            }
            List<String> interfaceNames = new ArrayList<>(callbackInterfaces.size());
            for (Class<?> c : callbackInterfaces) {
                interfaceNames.add(c.getSimpleName());
            }
            Log.d(TAG, "Selderix: found " + callbackInterfaces.size()
                    + " callback interfaces: " + interfaceNames);

            if (!callbackInterfaces.isEmpty()) {
                // Берём первый найденный интерфейс и логируем его методы.
                Class<?> cb = callbackInterfaces.get(0);
                // Only the first matching interface gets a proxy, and its method names are logged
                // for diagnosis.
                Method[] cbMethods = cb.getMethods();
                List<String> cbMethodNames = new ArrayList<>(cbMethods.length);
                for (Method m : cbMethods) {
                    cbMethodNames.add(m.getName());
                }
                Log.d(TAG, "Selderix: callback interface methods: " + cbMethodNames);

                // Dynamic Proxy реализует найденный callback-интерфейс.
                Object proxy = Proxy.newProxyInstance(
                    cb.getClassLoader(),
                    new Class<?>[]{cb},
                    new CallbackInvocationHandler(1, this)
                );

                // Пытаемся зарегистрировать proxy через один из методов-регистраторов.
                Method[] methods = cls.getMethods();
                // Candidates are public methods whose name contains Callback or Listener, ignoring
                // case, and starts with set or add. getMethods returns them in no guaranteed
                // order, so with several candidates the one chosen can vary.
                List<Method> setMethods = new ArrayList<>();
                for (Method m : methods) {
                    if ((StringsKt.contains(m.getName(), "Callback", true) ||
                         StringsKt.contains(m.getName(), "Listener", true)) &&
                        (StringUtils.startsWith(m.getName(), "set") || StringUtils.startsWith(m.getName(), "add"))) {
                        setMethods.add(m);
                    }
                }
                List<String> setMethodNames = new ArrayList<>(setMethods.size());
                for (Method m : setMethods) {
                    setMethodNames.add(m.getName());
                }
                Log.d(TAG, "Selderix: set callback methods: " + setMethodNames);
                // Регистрируем proxy через первый найденный метод.
                if (!setMethods.isEmpty()) {
                    Method setMethod = setMethods.get(0);
                    // The proxy is the only argument. If the chosen method expects another type or
                    // more parameters, invoke throws, the catch below logs it, and
                    // callbackRegistered stays false.
                    setMethod.invoke(scanManager, proxy);
                    callbackRegistered = true;
                    Log.d(TAG, "Selderix: callback registered via " + setMethod.getName());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Selderix: callback setup failed", e);
        }

        // Broadcast receiver регистрируется в любом случае (основной или резервный канал).
        if (context != null) {
            // Receiver регистрируется только один раз.
            if (scanReceiver == null) {
                try {
                    // A scan broadcast under any of these four actions reaches the receiver.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.ACTION_DECODE_DATA");
                    filter.addAction("android.intent.action.DECODE_DATA");
                    filter.addAction("selderix.rcv.message");
                    filter.addAction("android.intent.action.SCANRESULT");

                    // The receiver gets this plugin as its ScannerResultSink, so decoded
                    // broadcasts come back through onScanResult.
                    scanReceiver = new ScanBroadcastReceiver(5, this);
                    context.registerReceiver(scanReceiver, filter);
                    Log.d(TAG, "Selderix: broadcast receiver registered with " +
                        filter.countActions() + " actions");
                } catch (Exception e) {
                    Log.e(TAG, "Selderix: broadcast setup failed", e);
                }
            } else {
                Log.d(TAG, "Selderix: broadcast receiver already registered");
            }
        }

        if (!callbackRegistered) {
            Log.d(TAG, "Selderix: using broadcast receiver as primary scan channel");
        } else {
            Log.d(TAG, "Selderix: broadcast receiver registered as backup channel");
        }
    }

    // ─── EventChannel → Flutter ────────────────────────────────────────────────

    public final void sendResult(String code, String format) {
        // When both the callback and the receiver are active, one scan may arrive twice; the time
        // window drops the second copy.
        try {
            // Защита от повторной доставки одного и того же кода в течение 1500 мс.
            long now = System.currentTimeMillis();
            // Objects.equals also matches null codes. The time is measured from the last accepted
            // copy, so drops do not extend the window. Example: accepted at 0 ms, dropped at 1,000
            // ms, accepted at 1,600 ms.
            if (Objects.equals(code, lastCode) && (now - lastCodeTime) < 1500) {
                Log.d(TAG, "Selderix: duplicate ignored (" + (now - lastCodeTime) + "ms)");
                return;
            }
            lastCode = code;
            lastCodeTime = now;

            // Нормализация названия формата.
            String normalizedFormat;
            // Locale.ROOT keeps uppercasing independent of the device locale, such as Turkish
            // dotted i. The key passes through StringUtils.normalizeSeparator for spaces and then
            // for hyphens, and aliases map to ZXing-style names; for example, a device name
            // uppercased to EAN13 becomes EAN_13.
            switch (StringUtils.normalizeSeparator(StringUtils.normalizeSeparator(format.toUpperCase(Locale.ROOT), " "), "-")) {
                case "QRCODE":
                case "QR":
                case "QR_CODE":
                    normalizedFormat = "QR_CODE";
                    break;
                case "DATAMATRIX":
                case "DATA_MATRIX":
                case "DATAMATRIX(DM)":
                    normalizedFormat = "DATA_MATRIX";
                    break;
                case "CODE_128":
                case "CODE128":
                case "GS1_128":
                    normalizedFormat = "CODE_128";
                    break;
                case "EAN13":
                case "EAN_13":
                    normalizedFormat = "EAN_13";
                    break;
                case "EAN8":
                case "EAN_8":
                    normalizedFormat = "EAN_8";
                    break;
                case "UPCA":
                case "UPC_A":
                    normalizedFormat = "UPC_A";
                    break;
                case "UPCE":
                case "UPC_E":
                    normalizedFormat = "UPC_E";
                    break;
                case "CODE_39":
                case "CODE39":
                    normalizedFormat = "CODE_39";
                    break;
                case "CODE_93":
                case "CODE93":
                    normalizedFormat = "CODE_93";
                    break;
                case "ITF":
                case "ITF_14":
                case "INTERLEAVED_2_OF_5":
                    normalizedFormat = "ITF";
                    break;
                case "PDF417":
                case "PDF_417":
                    normalizedFormat = "PDF_417";
                    break;
                case "AZTEC":
                    normalizedFormat = "AZTEC";
                    break;
                case "CODABAR":
                    normalizedFormat = "CODABAR";
                    break;
                default:
                    // Unknown names pass through only uppercased, without separator normalization,
                    // so Dart can receive names outside the ZXing set.
                    normalizedFormat = format.toUpperCase(Locale.ROOT);
                    break;
            }

            // Формат сообщения совпадает с пакетом от камеры.
            JSONObject resultJson = new JSONObject();
            // Same shape as sendBatchResults: type batch, a results array and count, with source
            // telling hardware results from camera results. Here count is always 1.
            resultJson.put("code", code);
            resultJson.put("format", normalizedFormat);
            resultJson.put("timestamp", now);
            resultJson.put("source", "selderix_hardware");

            JSONObject json = new JSONObject();
            json.put("type", "batch");
            JSONArray resultsArray = new JSONArray();
            resultsArray.put(resultJson);
            json.put("results", resultsArray);
            json.put("count", 1);

            Log.d(TAG, "Selderix scan → EventSink: format=" + normalizedFormat + ", code=" + TextUtils.forLog(code));

            // EventSink вызывается только в главном потоке.
            mainHandler.post(new ResultDispatcher(this, json, 1));

            // В одиночном режиме декодирование останавливается после каждого скана.
            if (!isContinuous) {
                // Single mode stops after one accepted code; dropped duplicates return earlier and
                // never reach this stop.
                stopDecoding();
            }
        } catch (JSONException e) {
            // lastCode and lastCodeTime are already updated if this is reached. sneakyThrow
            // rethrows the checked JSONException without wrapping it.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onScanResult(String code, String type) {
        // Hardware scans reported through ScannerResultSink go through sendResult, so they get the
        // same dedupe, format mapping and single-mode stop.
        sendResult(code, type);
    }

    public final void sendBatchResults(java.util.ArrayList<com.google.zxing.Result> results) throws JSONException {
        // An empty list sends nothing. Non-empty batches are not deduplicated here, and every
        // entry gets the same timestamp.
        if (results.isEmpty()) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        JSONArray resultsArray = new JSONArray();
        for (com.google.zxing.Result result : results) {
            JSONObject resultJson = new JSONObject();
            resultJson.put("code", result.getText());
            // BarcodeFormat.name() always yields ZXing constant names, so camera results need no
            // mapping.
            resultJson.put("format", result.getBarcodeFormat().name());
            resultJson.put("timestamp", nowMs);
            resultJson.put("source", "willscan_camera");
            resultsArray.put(resultJson);
        }

        JSONObject json = new JSONObject();
        json.put("type", "batch");
        json.put("results", resultsArray);
        json.put("count", results.size());

        Log.d(TAG, "Batch: " + results.size() + " codes");
        // Unlike sendResult, a JSONException here propagates to the caller as a checked exception.
        mainHandler.post(new ResultDispatcher(this, json, 0));
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        Log.d(TAG, "EventChannel: onListen");
        // Only one listener is held; a new listen replaces the previous sink.
        this.eventSink = events;
    }

    @Override
    public final void onCancel(Object arguments) {
        Log.d(TAG, "EventChannel: onCancel");
        // After cancel, nothing is sent until Dart listens again.
        this.eventSink = null;
    }

    // Пробрасывает checked-исключение без обёртки.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler demands no throws
        // clause; the cast is erased at runtime, and the original exception propagates. The method
        // never returns normally, and its return type lets callers write throw.
        throw (T) thrown;
    }

}
