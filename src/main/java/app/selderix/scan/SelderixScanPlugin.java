/*
 * Bridges a hardware barcode scanner to Flutter through one method channel and one event channel;
 * the scanner is reached only by reflection on the class android.device.ScanManager. Dart is
 * expected to call init, then openScanner, then startScan. init loads the class, builds the
 * manager, caches its methods and hooks a result path: a dynamic proxy on a callback interface, or
 * a broadcast receiver as fallback. Each result goes through processScanData, which drops repeats,
 * maps the barcode type to one name set, builds a JSON string and posts it to the main thread. The
 * flags scannerOpen, decoding and continuousEnabled are shared by the channel handlers, the
 * lifecycle callbacks and the result path.
 */
package app.selderix.scan;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.internal.ProgressionUtilKt;
import kotlin.text.StringsKt;

import receivers.ScanBroadcastReceiver;

import tasks.ScanResultRunnable;

import text.StringUtils;

public final class SelderixScanPlugin implements io.flutter.embedding.engine.plugins.FlutterPlugin, io.flutter.plugin.common.MethodChannel.MethodCallHandler, io.flutter.plugin.common.EventChannel.StreamHandler, io.flutter.embedding.engine.plugins.activity.ActivityAware, BarcodeResultSink {
    /**
     * Both channel names must match the names used on the Dart side, or calls and events never
     * connect.
     */
    private static final String EVENT_CHANNEL = "ru.kodlog.courier/selderix_scan_stream";
    private static final String METHOD_CHANNEL = "ru.kodlog.courier/selderix_scan";
    private static final String TAG = "SelderixScanPlugin";
    /**
     * Application context taken from the engine binding; used to register and unregister the
     * broadcast receiver, and set to null on engine detach.
     */
    public android.content.Context context;
    /**
     * When true, processScanData leaves decoding running after a result; otherwise each forwarded
     * result stops decoding. getState reports it as isContinuous.
     */
    public boolean continuousEnabled;
    /**
     * Mirrors whether startDecode reported success; safeStopDecode calls the device only while
     * this is true, then clears it.
     */
    public boolean decoding;
    public io.flutter.plugin.common.EventChannel eventChannel;
    /**
     * Set by onListen and cleared by onCancel, so it is null whenever Dart has no active listener.
     */
    public io.flutter.plugin.common.EventChannel.EventSink eventSink;
    /**
     * lastCode and lastScanTime hold the last forwarded code and its epoch-millisecond time;
     * repeats are measured against the last forwarded scan, not the last scan read.
     */
    public String lastCode;
    public long lastScanTime;
    public io.flutter.plugin.common.MethodChannel methodChannel;
    /**
     * Instance created by init; null means init has not succeeded, which openScanner and
     * enableSymbology check first.
     */
    public java.lang.Object scanManager;
    /**
     * Set in init before the instance is built, so it can be non-null while scanManager is still
     * null if construction failed.
     */
    public java.lang.Class scanManagerClass;
    public ScanBroadcastReceiver scanReceiver;
    /**
     * Set only from openScanner's Boolean return and cleared by safeCloseScanner; startScan
     * refuses to run while it is false.
     */
    public boolean scannerOpen;
    /**
     * Main-looper handler. Results may arrive on a callback or receiver thread, and Flutter
     * channel messages must be sent from the platform thread, so each JSON result is posted here.
     */
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * These reflected methods are filled by cacheReflectionMethods, and each stays null if the
     * device class lacks it. Every caller checks for null and skips the call rather than failing.
     */
    public java.lang.reflect.Method openScannerMethod = null;
    public java.lang.reflect.Method closeScannerMethod = null;
    public java.lang.reflect.Method startDecodeMethod = null;
    public java.lang.reflect.Method stopDecodeMethod = null;
    public java.lang.reflect.Method setTriggerModeMethod = null;
    public java.lang.reflect.Method switchOutputModeMethod = null;

    /**
     * Stops decoding first, then closes only while scannerOpen is true; the flag is cleared even
     * when closeScanner was not found. If an invocation throws, the error is logged and swallowed,
     * the flag keeps its old value, and callers see no exception.
     */
    public final void safeCloseScanner() {
        try {
            safeStopDecode();
            if (this.scannerOpen) {
                java.lang.reflect.Method method = this.closeScannerMethod;
                if (method != null) {
                    method.invoke(this.scanManager, new java.lang.Object[0]);
                }
                this.scannerOpen = false;
                android.util.Log.d(TAG, "safeCloseScanner: closed");
            }
        } catch (java.lang.Exception e) {
            android.util.Log.e(TAG, "safeCloseScanner: error", e);
        }
    }

    /**
     * Calls stopDecode only while decoding is true, so repeated calls do nothing. decoding is
     * cleared even if stopDecode is missing; a thrown error is logged and swallowed, and the flag
     * stays unchanged.
     */
    public final void safeStopDecode() {
        try {
            if (this.decoding) {
                java.lang.reflect.Method method = this.stopDecodeMethod;
                if (method != null) {
                    method.invoke(this.scanManager, new java.lang.Object[0]);
                }
                this.decoding = false;
                android.util.Log.d(TAG, "safeStopDecode: stopped");
            }
        } catch (java.lang.Exception e) {
            android.util.Log.e(TAG, "safeStopDecode: error", e);
        }
    }

    /**
     * Looks up each method in its own try block, so one missing method does not stop the others
     * from being cached. Does nothing if init has not set scanManagerClass. Must run before
     * setupScanCallback, because the broadcast fallback reads switchOutputModeMethod.
     */
    public final void cacheReflectionMethods() {
        // setTriggerMode and switchOutputMode are looked up with a primitive int parameter; a
        // device method declared with Integer would not match.
        java.lang.Class<java.lang.Integer> cls = java.lang.Integer.TYPE;
        java.lang.Class cls2 = this.scanManagerClass;
        if (cls2 == null) {
            return;
        }
        try {
            this.openScannerMethod = cls2.getMethod("openScanner", new java.lang.Class[0]);
        } catch (java.lang.Exception e) {
            android.util.Log.w(TAG, "Method openScanner not found", e);
        }
        try {
            this.closeScannerMethod = cls2.getMethod("closeScanner", new java.lang.Class[0]);
        } catch (java.lang.Exception e2) {
            android.util.Log.w(TAG, "Method closeScanner not found", e2);
        }
        try {
            this.startDecodeMethod = cls2.getMethod("startDecode", new java.lang.Class[0]);
        } catch (java.lang.Exception e3) {
            android.util.Log.w(TAG, "Method startDecode not found", e3);
        }
        try {
            this.stopDecodeMethod = cls2.getMethod("stopDecode", new java.lang.Class[0]);
        } catch (java.lang.Exception e4) {
            android.util.Log.w(TAG, "Method stopDecode not found", e4);
        }
        try {
            cls2.getMethod("getTriggerMode", new java.lang.Class[0]);
        } catch (java.lang.Exception e5) {
            android.util.Log.w(TAG, "Method getTriggerMode not found", e5);
        }
        try {
            this.setTriggerModeMethod = cls2.getMethod("setTriggerMode", cls);
        } catch (java.lang.Exception e6) {
            android.util.Log.w(TAG, "Method setTriggerMode not found", e6);
        }
        try {
            this.switchOutputModeMethod = cls2.getMethod("switchOutputMode", cls);
        } catch (java.lang.Exception e7) {
            android.util.Log.w(TAG, "Method switchOutputMode not found", e7);
        }
        android.util.Log.d(TAG, "cacheReflectionMethods: done");
    }

    /**
     * Sends each (id, value) pair through its own setParameterInts call, so a rejected pair is
     * logged and the remaining pairs are still applied. Returns quietly if init has not run. If
     * setParameterInts is absent, getMethod throws and the outer catch logs it.
     */
    public final void enableDefaultSymbologies() {
        java.lang.Class cls;
        java.lang.reflect.Method method;
        try {
            java.lang.Object manager = this.scanManager;
            if (manager == null || (cls = this.scanManagerClass) == null || (method = cls.getMethod("setParameterInts", int[].class)) == null) {
                return;
            }
            // Pairs of (property id, value)
            int[] symbologyPairs = {292, 1, 289, 1, 8, 1, 4, 1, 5, 1, 0, 1};
            // The ids equal what symbologyIdFromName returns for DATA_MATRIX, QR_CODE, CODE_128,
            // EAN_13, EAN_8 and CODE_39, each paired with value 1. getProgressionLastElement(0,
            // 11, 2) is 10, the last even index of the 12-element array, so i steps 0, 2, 4, 6, 8,
            // 10 and reads six pairs.
            int lastElement = ProgressionUtilKt.getProgressionLastElement(0, 11, 2);
            if (lastElement >= 0) {
                int i = 0;
                while (true) {
                    try {
                        // The int[] goes to the reflected method as its single argument and is not
                        // spread as varargs, because an int[] is not an Object[].
                        method.invoke(manager, new int[]{symbologyPairs[i], symbologyPairs[i + 1]});
                    } catch (java.lang.Exception e) {
                        android.util.Log.w(TAG, "enableDefaultSymbologies: failed for " + symbologyPairs[i], e);
                    }
                    if (i == lastElement) {
                        break;
                    } else {
                        i += 2;
                    }
                }
            }
            android.util.Log.d(TAG, "enableDefaultSymbologies: done");
        } catch (java.lang.Exception e2) {
            android.util.Log.w(TAG, "enableDefaultSymbologies: error", e2);
        }
    }

    /**
     * Maps a symbology name to the property id passed to setParameterInts, or returns -1 if the
     * name is unknown. Upper-casing uses Locale.ROOT, so locale rules such as the Turkish dotless
     * i cannot break a match. "qr_code" becomes "QR_CODE" and yields 289, while "QR-CODE" matches
     * no case and yields -1. CODABAR, CODE_93 and ITF are recognised by processScanData but return
     * -1 here. type must not be null.
     */
    public static int symbologyIdFromName(java.lang.String type) {
        java.lang.String upperCase = type.toUpperCase(java.util.Locale.ROOT);
        switch (upperCase) {
            case "PDF417":
            case "PDF_417":
                return 288;
            case "QRCODE":
            case "QR":
            case "QR_CODE":
                return 289;
            case "DATAMATRIX":
            case "DATA_MATRIX":
                return 292;
            case "CODE_128":
            case "GS1_128":
            case "CODE128":
                return 8;
            case "EAN8":
            case "EAN_8":
                return 5;
            case "UPCA":
            case "UPC_A":
                return 2;
            case "UPCE":
            case "UPC_E":
                return 3;
            case "AZTEC":
                return 293;
            case "EAN13":
            case "EAN_13":
                return 4;
            case "CODE_39":
            case "CODE39":
                return 0;
            // enableSymbology turns -1 into an UNKNOWN_TYPE error reply.
            default:
                return -1;
        }
    }

    /**
     * Fallback result path used when no callback can be registered. It registers a
     * ScanBroadcastReceiver, built with this plugin, for the two actions below, then calls
     * switchOutputMode with 0 if that method was cached. If registration fails, the mode switch is
     * skipped; all errors are logged and never thrown. The receiver is kept in scanReceiver so
     * onDetachedFromEngine can unregister it.
     */
    public final void setupBroadcastFallback() {
        try {
            android.content.Context context = this.context;
            if (context == null) {
                return;
            }
            android.content.IntentFilter intentFilter = new android.content.IntentFilter();
            intentFilter.addAction("android.intent.ACTION_DECODE_DATA");
            intentFilter.addAction("selderix.rcv.message");
            this.scanReceiver = new ScanBroadcastReceiver(4, this);
            context.registerReceiver(this.scanReceiver, intentFilter);
            android.util.Log.d(TAG, "setupBroadcastFallback: receiver registered");
            java.lang.reflect.Method method = this.switchOutputModeMethod;
            if (method != null) {
                method.invoke(this.scanManager, 0);
            }
            android.util.Log.d(TAG, "setupBroadcastFallback: switched to intent output mode");
        } catch (java.lang.Exception e) {
            android.util.Log.e(TAG, "setupBroadcastFallback: failed", e);
        }
    }

    /**
     * Tries the device's own callback first. It takes the first inner interface of the manager
     * class whose simple name contains "Callback" in any case, and wraps a
     * CallbackInvocationHandler for this plugin in a dynamic proxy of it. The proxy goes to the
     * first public method whose name contains "Callback" and passes StringUtils.startsWith for
     * "set". If no interface or setter is found, or any reflective step throws, control goes to
     * setupBroadcastFallback instead. Does nothing unless init has set both the class and the
     * instance.
     */
    public final void setupScanCallback() {
        try {
            java.lang.Class cls = this.scanManagerClass;
            if (cls != null) {
                java.lang.Object manager = this.scanManager;
                if (manager == null) {
                    return;
                }
                java.lang.Class[] declaredClasses = cls.getDeclaredClasses();
                java.util.ArrayList<java.lang.Class> callbackInterfaces = new java.util.ArrayList<>();
                for (java.lang.Class inner : declaredClasses) {
                    if (inner.isInterface() && StringsKt.contains(inner.getSimpleName(), "Callback", true)) {
                        callbackInterfaces.add(inner);
                    }
                }
                if (callbackInterfaces.isEmpty()) {
                    android.util.Log.d(TAG, "setupScanCallback: No inner callback interface found, trying direct method");
                    setupBroadcastFallback();
                    return;
                }
                java.lang.Class callbackInterface = CollectionsKt.first(callbackInterfaces);
                android.util.Log.d(TAG, "setupScanCallback: found callback interface " + callbackInterface.getName());
                // The proxy implements only the found interface and uses that interface's class
                // loader, so the interface is visible to the generated proxy class.
                java.lang.Object proxy = java.lang.reflect.Proxy.newProxyInstance(callbackInterface.getClassLoader(), new java.lang.Class[]{callbackInterface}, new CallbackInvocationHandler(0, this));
                java.lang.reflect.Method[] methods = cls.getMethods();
                java.util.ArrayList<java.lang.reflect.Method> setMethods = new java.util.ArrayList<>();
                for (java.lang.reflect.Method method : methods) {
                    java.lang.String name = method.getName();
                    if (StringsKt.contains(name, "Callback", true)) {
                        if (StringUtils.startsWith(name, "set")) {
                            setMethods.add(method);
                        }
                    }
                }
                if (!setMethods.isEmpty()) {
                    // The setter is invoked with the proxy as its only argument. A setter with
                    // more or different parameters throws here, and the catch below sends control
                    // to the broadcast fallback.
                    CollectionsKt.first(setMethods).invoke(manager, proxy);
                    android.util.Log.d(TAG, "setupScanCallback: callback registered via " + CollectionsKt.first(setMethods).getName());
                    return;
                }
                android.util.Log.d(TAG, "setupScanCallback: no setCallback method, trying broadcast fallback");
                setupBroadcastFallback();
            }
        } catch (java.lang.Exception e) {
            android.util.Log.e(TAG, "setupScanCallback: failed, falling back to broadcast", e);
            setupBroadcastFallback();
        }
    }

    /**
     * BarcodeResultSink entry with no filtering of its own; dedupe and type mapping all happen in
     * processScanData.
     */
    @Override // app.selderix.scan.BarcodeResultSink
    public final void onScanResult(java.lang.String code, java.lang.String type) {
        processScanData(code, type);
    }

    /**
     * Filters, maps and forwards one scan. A code equal to the last forwarded one within 1500 ms
     * is dropped before anything else. The type is then mapped by name, then by numeric id, then
     * by the content of the code, and the result is posted to the main thread as JSON. Unless
     * continuous mode is on, decoding is stopped after each forwarded scan. code must not be null,
     * since code.equals is called on it.
     */
    public final void processScanData(java.lang.String code, java.lang.String type) {
        java.lang.String typeFromId;
        java.lang.String knownType;
        long currentTimeMillis = java.lang.System.currentTimeMillis();
        // Only forwarded scans update lastCode and lastScanTime. If the same code is read at 0,
        // 1000 and 2000 ms, the first is sent and the second is dropped (1000 < 1500). The third
        // is sent, being 2000 ms after the last forward. A different code is never dropped and
        // starts a new window.
        if (code.equals(this.lastCode) && currentTimeMillis - this.lastScanTime < 1500) {
            android.util.Log.d(TAG, "processScanData: duplicate ignored (" + (currentTimeMillis - this.lastScanTime) + "ms)");
            return;
        }
        this.lastCode = code;
        this.lastScanTime = currentTimeMillis;
        // Builds the matching key: trimmed, upper-cased with Locale.ROOT, then passed through
        // StringUtils.remove for a space and for a hyphen; " qr_code " becomes "QR_CODE".
        // Underscores are kept, which is why spellings with and without them are listed
        // separately.
        java.lang.String upperCase = StringsKt.trim(type).toString().toUpperCase(java.util.Locale.ROOT);
        java.lang.String normalizedType = StringUtils.remove(StringUtils.remove(upperCase, " "), "-");
        // Each group of spellings collapses to one canonical name; for example "ITF_14", "I2OF5"
        // and "INTERLEAVED_2_OF_5" all become "ITF". Any other key leaves knownType null for the
        // later stages.
        switch (normalizedType) {
            case "INTERLEAVED_2_OF_5":
            case "ITF_14":
            case "ITF":
            case "I2OF5":
                knownType = "ITF";
                break;
            case "DATAMATRIX_GS1":
            case "DATAMATRIX":
            case "DATA_MATRIX":
                knownType = "DATA_MATRIX";
                break;
            case "PDF417":
            case "PDF_417":
            case "MICROPDF417":
                knownType = "PDF_417";
                break;
            case "QRCODE":
            case "QR":
            case "QR_CODE":
                knownType = "QR_CODE";
                break;
            case "CODE_128":
            case "ISBT_128":
            case "GS1_128":
            case "CODE128":
            case "GS1128":
                knownType = "CODE_128";
                break;
            case "EAN8":
            case "EAN_8":
                knownType = "EAN_8";
                break;
            case "UPCA":
            case "UPC_A":
                knownType = "UPC_A";
                break;
            case "UPCE":
            case "UPC_E":
                knownType = "UPC_E";
                break;
            case "AZTEC":
                knownType = "AZTEC";
                break;
            case "EAN13":
            case "EAN_13":
                knownType = "EAN_13";
                break;
            case "CODABAR":
                knownType = "CODABAR";
                break;
            case "CODE_39":
            case "CODE39":
                knownType = "CODE_39";
                break;
            case "CODE_93":
            case "CODE93":
                knownType = "CODE_93";
                break;
            default:
                knownType = null;
                break;
        }
        // Second stage: the trimmed raw type is parsed as an integer, so "25" maps to QR_CODE and
        // "1" to CODE_39. Ids missing from the table, and text that is not an integer, leave
        // knownType null.
        if (knownType == null) {
            // The raw type may be a numeric symbology id
            java.lang.String trimmedType = StringsKt.trim(type).toString();
            java.lang.Integer numericId;
            try {
                numericId = java.lang.Integer.parseInt(trimmedType);
            } catch (java.lang.NumberFormatException e) {
                numericId = null;
            }
            if (numericId != null) {
                int id = numericId.intValue();
                typeFromId = (id == 8 || id == 9 || id == 10) ? "CODE_128" : (id == 25 || id == 26) ? "QR_CODE" : (id == 29 || id == 71 || id == 72) ? "DATA_MATRIX" : (id == 0 || id == 1) ? "CODE_39" : id == 7 ? "CODE_93" : id == 4 ? "EAN_13" : id == 5 ? "EAN_8" : (id == 32 || id == 33) ? "PDF_417" : id == 37 ? "AZTEC" : id == 2 ? "UPC_A" : id == 3 ? "UPC_E" : id == 6 ? "ITF" : id == 22 ? "CODABAR" : null;
                if (typeFromId != null) {
                    knownType = typeFromId;
                }
            }
        }
        java.lang.String mappedType = knownType;
        // Third stage, reached only when neither mapping matched, so the content of the code
        // decides. A 40-character code with "01" and 14 digits at positions 2 to 15 is inside the
        // 31 to 200 range and becomes DATA_MATRIX. A code of that length containing a group
        // separator anywhere also becomes DATA_MATRIX. Codes shorter than 31 characters skip the
        // GS1 test entirely.
        if (mappedType == null) {
            // GS1 element strings (AI 01 followed by a GTIN-14, or containing a group separator) are reported as DataMatrix
            boolean gs1 = false;
            if (code.length() >= 31 && code.length() <= 200) {
                if (StringUtils.startsWith(code, "01") && code.length() >= 16) {
                    // substring(2, 16) takes the 14 characters right after the leading 01.
                    java.lang.String substring = code.substring(2, 16);
                    boolean allDigits = true;
                    for (int i = 0; i < substring.length(); i++) {
                        if (!java.lang.Character.isDigit(substring.charAt(i))) {
                            allDigits = false;
                            break;
                        }
                    }
                    gs1 = allDigits;
                }
                // 29 is the ASCII group separator, the field delimiter inside GS1 element strings.
                if (!gs1 && code.indexOf(29, 0) >= 0) {
                    gs1 = true;
                }
            }
            // If the GS1 test fails, a code passing StringUtils.startsWith for "(01)" or "(00)"
            // becomes CODE_128. An "UNKNOWN" or empty key becomes DATA_MATRIX. Any other unmatched
            // type is sent as the raw string, untrimmed and in its original case.
            if (gs1) {
                mappedType = "DATA_MATRIX";
            } else if (StringUtils.startsWith(code, "(01)") || StringUtils.startsWith(code, "(00)")) {
                mappedType = "CODE_128";
            } else if (normalizedType.equals("UNKNOWN") || normalizedType.equals("-1") || normalizedType.length() == 0) {
                mappedType = "DATA_MATRIX";
            } else {
                mappedType = type;
            }
        }
        android.util.Log.d(TAG, "processScanData: rawType=" + type + ", mappedType=" + mappedType);
        // The JSON carries the code, the mapped type, the same timestamp used for dedupe, and a
        // fixed source tag. A JSONException is rethrown unchecked through sneakyThrow, so it
        // propagates out of processScanData rather than being swallowed.
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("code", code);
            json.put("type", mappedType);
            json.put("timestamp", currentTimeMillis);
            json.put("source", "selderix_hardware");
        } catch (org.json.JSONException e) {
            throw sneakyThrow(e);
        }
        java.lang.String jsonText = json.toString();
        android.util.Log.d(TAG, "processScanData: sending to Flutter: " + jsonText);
        // The JSON string is handed to a ScanResultRunnable posted on the main-looper handler
        // instead of being handled inline, so that runnable runs after processScanData returns.
        this.handler.post(new ScanResultRunnable(27, this, jsonText));
        // In single-shot mode decoding stops once the result is queued. Continuous mode keeps the
        // scanner reading, and only the 1500 ms window suppresses repeats.
        if (this.continuousEnabled) {
            return;
        }
        safeStopDecode();
    }

    @Override // io.flutter.embedding.engine.plugins.activity.ActivityAware
    public void onAttachedToActivity(io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding binding) {
        android.util.Log.d(TAG, "onAttachedToActivity");
        binding.getActivity();
    }

    /**
     * Registers this plugin on both channels using the binding's messenger. It keeps the
     * application context rather than an activity, so the context stays valid across activity
     * recreation.
     */
    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
        android.util.Log.d(TAG, "onAttachedToEngine");
        this.context = binding.getApplicationContext();
        io.flutter.plugin.common.MethodChannel methodChannel = new io.flutter.plugin.common.MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL);
        methodChannel.setMethodCallHandler(this);
        this.methodChannel = methodChannel;
        io.flutter.plugin.common.EventChannel eventChannel = new io.flutter.plugin.common.EventChannel(binding.getBinaryMessenger(), EVENT_CHANNEL);
        eventChannel.setStreamHandler(this);
        this.eventChannel = eventChannel;
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public void onCancel(java.lang.Object arguments) {
        android.util.Log.d(TAG, "EventChannel: onCancel");
        this.eventSink = null;
    }

    /**
     * A full activity detach closes the scanner, which also stops decoding; scannerOpen becomes
     * false, so openScanner is needed again.
     */
    @Override // io.flutter.embedding.engine.plugins.activity.ActivityAware
    public void onDetachedFromActivity() {
        android.util.Log.d(TAG, "onDetachedFromActivity — closing scanner");
        safeCloseScanner();
    }

    /**
     * Only pauses decoding; scannerOpen stays true, so after reattachment Dart can call startScan
     * without reopening.
     */
    @Override // io.flutter.embedding.engine.plugins.activity.ActivityAware
    public void onDetachedFromActivityForConfigChanges() {
        android.util.Log.d(TAG, "onDetachedFromActivityForConfigChanges — pausing scanner");
        safeStopDecode();
    }

    /**
     * Tear-down runs in this order: close the scanner while scanManager and the cached methods are
     * still set, then detach both channel handlers. Next it unregisters the broadcast receiver
     * while context is still non-null, and last it drops the context.
     */
    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
        android.util.Log.d(TAG, "onDetachedFromEngine");
        safeCloseScanner();
        io.flutter.plugin.common.MethodChannel methodChannel = this.methodChannel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.methodChannel = null;
        io.flutter.plugin.common.EventChannel eventChannel = this.eventChannel;
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
        this.eventChannel = null;
        // A receiver exists only if the broadcast fallback registered one; the callback path
        // leaves scanReceiver null and skips this step.
        if (this.scanReceiver != null && this.context != null) {
            this.context.unregisterReceiver(this.scanReceiver);
        }
        this.scanReceiver = null;
        this.context = null;
    }

    /**
     * Keeps the sink Dart subscribed with; it stays set until onCancel clears it or a new listen
     * replaces it.
     */
    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public void onListen(java.lang.Object arguments, io.flutter.plugin.common.EventChannel.EventSink events) {
        android.util.Log.d(TAG, "EventChannel: onListen");
        this.eventSink = events;
    }

    /**
     * The switch on hashCode picks a branch, and the equals check then rejects a different name
     * that shares the hash. Every recognised call answers through result once and returns. Before
     * init, openScanner and enableSymbology answer NOT_INITIALIZED; startScan answers NOT_OPEN
     * until an openScanner succeeds. The Russian error messages reach Dart unchanged.
     */
    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public void onMethodCall(io.flutter.plugin.common.MethodCall call, io.flutter.plugin.common.MethodChannel.Result result) {
        android.util.Log.d(TAG, "onMethodCall: " + call.method);
        java.lang.String methodName = call.method;
        if (methodName != null) {
            switch (methodName.hashCode()) {
                case 1663610566:
                    if (methodName.equals("enableSymbology")) {
                        // Missing arguments get defaults: a missing type becomes "", which
                        // symbologyIdFromName rejects with -1, and a missing enabled flag means
                        // enable (1).
                        java.lang.String type = call.argument("type");
                        if (type == null) {
                            type = "";
                        }
                        java.lang.Boolean enabled = call.argument("enabled");
                        int enabledValue = enabled != null ? (enabled.booleanValue() ? 1 : 0) : 1;
                        try {
                            java.lang.Object manager = this.scanManager;
                            if (manager == null) {
                                result.error("NOT_INITIALIZED", "ScanManager не инициализирован", null);
                                return;
                            }
                            int propertyId = symbologyIdFromName(type);
                            if (propertyId == -1) {
                                android.util.Log.w(TAG, "enableSymbology: unknown type '" + type + "'");
                                result.error("UNKNOWN_TYPE", "Неизвестный тип кода: ".concat(type), null);
                                return;
                            }
                            // The inner catch only logs and rethrows, so a failed setParameterInts
                            // reaches the outer catch and answers SYMBOLOGY_FAILED.
                            // setParameterInts is looked up on every call, not cached.
                            try {
                                java.lang.Class cls = this.scanManagerClass;
                                java.lang.reflect.Method method = cls != null ? cls.getMethod("setParameterInts", int[].class) : null;
                                if (method != null) {
                                    method.invoke(manager, new int[]{propertyId, enabledValue});
                                }
                                android.util.Log.d(TAG, "enableSymbology: " + type + " = " + (enabledValue != 0) + " (propertyId=" + propertyId + ")");
                            } catch (java.lang.Exception e) {
                                android.util.Log.w(TAG, "enableSymbology: setParameterInts failed", e);
                                throw e;
                            }
                            result.success(java.lang.Boolean.TRUE);
                            return;
                        } catch (java.lang.Exception e2) {
                            android.util.Log.e(TAG, "enableSymbology: error", e2);
                            result.error("SYMBOLOGY_FAILED", "Ошибка настройки символогии: " + e2.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 1714135124:
                    if (methodName.equals("openScanner")) {
                        try {
                            java.lang.Object manager = this.scanManager;
                            if (manager == null) {
                                result.error("NOT_INITIALIZED", "ScanManager не инициализирован. Вызовите init() сначала.", null);
                                return;
                            }
                            // The open counts only when the device returns Boolean true. A missing
                            // method, a null return or a non-Boolean return all give false, which
                            // sets scannerOpen to false and answers OPEN_FAILED.
                            java.lang.reflect.Method method = this.openScannerMethod;
                            java.lang.Object openResult = method != null ? method.invoke(manager, new java.lang.Object[0]) : null;
                            java.lang.Boolean opened = openResult instanceof java.lang.Boolean ? (java.lang.Boolean) openResult : null;
                            boolean isOpen = opened != null ? opened.booleanValue() : false;
                            this.scannerOpen = isOpen;
                            android.util.Log.d(TAG, "openScanner: " + isOpen);
                            if (isOpen) {
                                // Defaults are applied on every successful open, so a default
                                // symbology that enableSymbology disabled is re-enabled by the
                                // next open.
                                enableDefaultSymbologies();
                                result.success(java.lang.Boolean.TRUE);
                                return;
                            } else {
                                result.error("OPEN_FAILED", "Не удалось открыть сканер", null);
                                return;
                            }
                        } catch (java.lang.Exception e3) {
                            android.util.Log.e(TAG, "openScanner: error", e3);
                            result.error("OPEN_FAILED", "Ошибка открытия сканера: " + e3.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 1965583067:
                    if (methodName.equals("getState")) {
                        // Reports the three flags as the plugin tracks them, without querying the
                        // device.
                        result.success(MapsKt.mapOf(new Pair[]{new Pair("isOpen", java.lang.Boolean.valueOf(this.scannerOpen)), new Pair("isDecoding", java.lang.Boolean.valueOf(this.decoding)), new Pair("isContinuous", java.lang.Boolean.valueOf(this.continuousEnabled))}));
                        return;
                    }
                    break;
                case 1922785945:
                    if (methodName.equals("setDedupeWindow")) {
                        result.success(java.lang.Boolean.TRUE);
                        return;
                    }
                    break;
                case -2129330689:
                    if (methodName.equals("startScan")) {
                        try {
                            // This check also covers the case where init never ran, since
                            // scannerOpen can become true only after init created the manager.
                            if (!this.scannerOpen) {
                                result.error("NOT_OPEN", "Сканер не открыт. Вызовите openScanner() сначала.", null);
                                return;
                            }
                            java.lang.reflect.Method method = this.startDecodeMethod;
                            // As in openScanner, decoding becomes true only for a Boolean true
                            // return. A false result is sent as the reply value, not as an error.
                            java.lang.Object startResult = method != null ? method.invoke(this.scanManager, new java.lang.Object[0]) : null;
                            java.lang.Boolean started = startResult instanceof java.lang.Boolean ? (java.lang.Boolean) startResult : null;
                            boolean isDecoding = started != null ? started.booleanValue() : false;
                            this.decoding = isDecoding;
                            android.util.Log.d(TAG, "startScan: " + isDecoding);
                            result.success(java.lang.Boolean.valueOf(isDecoding));
                            return;
                        } catch (java.lang.Exception e4) {
                            android.util.Log.e(TAG, "startScan: error", e4);
                            result.error("SCAN_FAILED", "Ошибка запуска сканирования: " + e4.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 144510194:
                    if (methodName.equals("enableContinuous")) {
                        // A missing enabled argument means single-shot mode. continuousEnabled is
                        // set before the device call, so it keeps the new value even if
                        // setTriggerMode throws and the reply is CONTINUOUS_FAILED. The trigger
                        // mode is passed as 1 for continuous and 0 otherwise.
                        java.lang.Boolean enabled = call.argument("enabled");
                        boolean isContinuous = enabled != null ? enabled.booleanValue() : false;
                        try {
                            this.continuousEnabled = isContinuous;
                            android.util.Log.d(TAG, "enableContinuous: " + isContinuous);
                            java.lang.reflect.Method method = this.setTriggerModeMethod;
                            if (method != null) {
                                method.invoke(this.scanManager, java.lang.Integer.valueOf(isContinuous ? 1 : 0));
                            }
                            result.success(java.lang.Boolean.TRUE);
                            return;
                        } catch (java.lang.Exception e5) {
                            android.util.Log.e(TAG, "enableContinuous: error", e5);
                            result.error("CONTINUOUS_FAILED", "Ошибка настройки режима: " + e5.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 3237136:
                    if (methodName.equals("init")) {
                        try {
                            // A repeated init after success answers true without reloading
                            // anything. The class and the instance come first, then the method
                            // cache, then the result path, because setupScanCallback and its
                            // fallback read the cached methods.
                            if (this.scanManager != null) {
                                android.util.Log.d(TAG, "init: already initialized");
                                result.success(java.lang.Boolean.TRUE);
                                return;
                            }
                            this.scanManagerClass = java.lang.Class.forName("android.device.ScanManager");
                            android.util.Log.d(TAG, "init: ScanManager class loaded");
                            this.scanManager = this.scanManagerClass.getConstructor(new java.lang.Class[0]).newInstance(new java.lang.Object[0]);
                            android.util.Log.d(TAG, "init: ScanManager instance created");
                            cacheReflectionMethods();
                            setupScanCallback();
                            android.util.Log.d(TAG, "init: complete");
                            result.success(java.lang.Boolean.TRUE);
                            return;
                        } catch (java.lang.ClassNotFoundException e6) {
                            android.util.Log.e(TAG, "init: Selderix SDK not available on this device", e6);
                            result.error("NOT_AVAILABLE", "Selderix ScanManager SDK не найден на устройстве", null);
                            return;
                        } catch (java.lang.Exception e7) {
                            android.util.Log.e(TAG, "init: failed", e7);
                            result.error("INIT_FAILED", "Ошибка инициализации: " + e7.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 444517567:
                    // Only checks that the class can be loaded. It creates no instance and changes
                    // no state, and any failure answers false rather than an error.
                    if (methodName.equals("isAvailable")) {
                        try {
                            java.lang.Class<?> managerClass = java.lang.Class.forName("android.device.ScanManager");
                            android.util.Log.d(TAG, "isAvailable: true (class found: " + managerClass.getName() + ")");
                            result.success(java.lang.Boolean.TRUE);
                            return;
                        } catch (java.lang.ClassNotFoundException unused) {
                            android.util.Log.d(TAG, "isAvailable: false (ClassNotFoundException)");
                            result.success(java.lang.Boolean.FALSE);
                            return;
                        } catch (java.lang.Exception e8) {
                            android.util.Log.e(TAG, "isAvailable: error", e8);
                            result.success(java.lang.Boolean.FALSE);
                            return;
                        }
                    }
                    break;
                case 565872870:
                    // safeCloseScanner logs and swallows device errors itself, so this call
                    // answers true even when closing failed on the device.
                    if (methodName.equals("closeScanner")) {
                        try {
                            safeCloseScanner();
                            result.success(java.lang.Boolean.TRUE);
                            return;
                        } catch (java.lang.Exception e9) {
                            android.util.Log.e(TAG, "closeScanner: error", e9);
                            result.error("CLOSE_FAILED", "Ошибка закрытия сканера: " + e9.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 1714778527:
                    // safeStopDecode also swallows its own errors, so stopScan answers true even
                    // if stopDecode threw.
                    if (methodName.equals("stopScan")) {
                        try {
                            safeStopDecode();
                            result.success(java.lang.Boolean.TRUE);
                            return;
                        } catch (java.lang.Exception e10) {
                            android.util.Log.e(TAG, "stopScan: error", e10);
                            result.error("STOP_FAILED", "Ошибка остановки сканирования: " + e10.getMessage(), null);
                            return;
                        }
                    }
                    break;
            }
        }
        // Reached for a null or unknown method name, including a hash match whose equals check
        // failed.
        result.notImplemented();
    }

    @Override // io.flutter.embedding.engine.plugins.activity.ActivityAware
    public void onReattachedToActivityForConfigChanges(io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding binding) {
        android.util.Log.d(TAG, "onReattachedToActivityForConfigChanges");
        binding.getActivity();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original exception object is
        // thrown as-is. The declared RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
