/*
 * As an InvocationHandler, turns calls made on a proxy for scanner callbacks into a barcode string
 * and a type label, then hands them to a sink object. invoke picks a path by kind. Kind 0 reacts
 * only to a method named exactly scanResultData and feeds a BarcodeResultSink. Any other kind
 * accepts names containing scanResult, onScan or ResultData in any case and feeds a
 * ScannerResultSink. Both result handlers read the first argument as a String, as UTF-8 bytes, or
 * through reflection via getText/getData and getType/getSymbology. The type falls back to UNKNOWN,
 * and every path returns null to the caller.
 */
package app.selderix.scan;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class CallbackInvocationHandler implements InvocationHandler {
    // 0 routes callbacks to the Selderix plugin, any other value to the WillScan plugin.
    public final int kind;
    /**
     * Must be a BarcodeResultSink when kind is 0 and a ScannerResultSink otherwise. The cast runs
     * before the handlers' try blocks, so a mismatch is not caught there.
     */
    public final Object target;

    /**
     * When a found getText or getData returns null, this falls back to data.toString() and still
     * delivers a code, unlike handleBarcodeResult. It also logs nothing on success.
     */
    private final Object handleScannerResult(ScannerResultSink target, Object[] args) {
        String code;
        String type = "UNKNOWN";
        Method textMethod;
        Object textResult;
        Method typeMethod;
        Object typeResult;
        try {
            Object data = args[0];
            if (data instanceof String) {
                code = (String) data;
                // A second argument sets the type only when the first is a String or byte array;
                // reflected objects take their type from their own methods alone.
                if (args.length > 1) {
                    Object typeArg = args[1];
                    if (typeArg != null) {
                        String typeText = typeArg.toString();
                        if (typeText != null) {
                            type = typeText;
                        }
                    }
                }
            } else if (data instanceof byte[]) {
                code = new String((byte[]) data, Charsets.UTF_8);
                if (args.length > 1) {
                    Object typeArg = args[1];
                    if (typeArg != null) {
                        String typeText = typeArg.toString();
                        if (typeText != null) {
                            type = typeText;
                        }
                    }
                }
            } else {
                if (data != null) {
                    try {
                        Class<?> clazz = data.getClass();
                        // getMethods lists public methods, inherited ones included, in no
                        // guaranteed order. The first name match wins, so an object with both
                        // getText and getData may be read through either.
                        Method[] methods = clazz.getMethods();
                        int length = methods.length;
                        int i = 0;
                        while (true) {
                            if (i >= length) {
                                textMethod = null;
                                break;
                            }
                            textMethod = methods[i];
                            if (CollectionsKt.listOf("getText", "getData").contains(textMethod.getName())) {
                                break;
                            } else {
                                i++;
                            }
                        }
                        // Example: if getText returns null, code becomes data.toString() rather
                        // than staying null.
                        if (textMethod == null || (textResult = textMethod.invoke(data)) == null || (code = textResult.toString()) == null) {
                            code = data.toString();
                        }
                        Method[] methods2 = clazz.getMethods();
                        int length2 = methods2.length;
                        int i2 = 0;
                        while (true) {
                            if (i2 >= length2) {
                                typeMethod = null;
                                break;
                            }
                            typeMethod = methods2[i2];
                            if (CollectionsKt.listOf("getType", "getSymbology").contains(typeMethod.getName())) {
                                break;
                            } else {
                                i2++;
                            }
                        }
                        if (typeMethod != null && (typeResult = typeMethod.invoke(data)) != null) {
                            String typeText = typeResult.toString();
                            if (typeText != null) {
                                type = typeText;
                            }
                        }
                    } catch (Exception e) {
                        // Any reflective failure resets code to data.toString(). If the failure
                        // comes from the type lookup, type stays UNKNOWN. A method that needs
                        // parameters fails its no-argument invoke and lands here too.
                        code = data.toString();
                    }
                } else {
                    code = null;
                }
            }
            // Empty strings are dropped, so the sink only ever receives non-empty codes.
            if (code != null && code.length() != 0) {
                target.onScanResult(code, type);
            }
        } catch (Exception e2) {
            // Errors, including those thrown by the sink itself, are logged and swallowed, so the
            // proxy caller never sees them.
            Log.e("WillScanPlugin", "Selderix: handleScanResult error", e2);
        }
        return null;
    }

    /**
     * Follows the same steps as handleScannerResult, except for one case. When the found text
     * method returns null, code stays null and nothing reaches the sink.
     */
    private final Object handleBarcodeResult(BarcodeResultSink target, Object[] args) {
        String code;
        String type = "UNKNOWN";
        Method textMethod;
        Object textResult;
        Method typeMethod;
        Object typeResult;
        try {
            Object data = args[0];
            if (data instanceof String) {
                code = (String) data;
                if (args.length > 1) {
                    Object typeArg = args[1];
                    if (typeArg != null) {
                        String typeText = typeArg.toString();
                        if (typeText != null) {
                            type = typeText;
                        }
                    }
                }
            } else if (data instanceof byte[]) {
                code = new String((byte[]) data, Charsets.UTF_8);
                if (args.length > 1) {
                    Object typeArg = args[1];
                    if (typeArg != null) {
                        String typeText = typeArg.toString();
                        if (typeText != null) {
                            type = typeText;
                        }
                    }
                }
            } else {
                if (data != null) {
                    try {
                        Class<?> clazz = data.getClass();
                        Method[] methods = clazz.getMethods();
                        int length = methods.length;
                        int i = 0;
                        while (true) {
                            if (i >= length) {
                                textMethod = null;
                                break;
                            }
                            textMethod = methods[i];
                            if (Intrinsics.areEqual(textMethod.getName(), "getText") || Intrinsics.areEqual(textMethod.getName(), "getData")) {
                                break;
                            } else {
                                i++;
                            }
                        }
                        // No text method gives data.toString(). A text method returning null gives
                        // null. Otherwise its result's toString is used.
                        code = textMethod == null ? data.toString() : (textResult = textMethod.invoke(data)) == null ? null : textResult.toString();
                        Method[] methods2 = clazz.getMethods();
                        int length2 = methods2.length;
                        int i2 = 0;
                        while (true) {
                            if (i2 >= length2) {
                                typeMethod = null;
                                break;
                            }
                            typeMethod = methods2[i2];
                            if (Intrinsics.areEqual(typeMethod.getName(), "getType") || Intrinsics.areEqual(typeMethod.getName(), "getSymbology")) {
                                break;
                            } else {
                                i2++;
                            }
                        }
                        if (typeMethod != null && (typeResult = typeMethod.invoke(data)) != null) {
                            String typeText = typeResult.toString();
                            if (typeText != null) {
                                type = typeText;
                            }
                        }
                    } catch (Exception e) {
                        code = data.toString();
                    }
                } else {
                    code = null;
                }
            }
            if (code != null && code.length() > 0) {
                Log.d("SelderixScanPlugin", "handleScanResult: code=" + code + ", type=" + type);
                target.onScanResult(code, type);
            }
        } catch (Exception e2) {
            Log.e("SelderixScanPlugin", "handleScanResult: error", e2);
        }
        return null;
    }

    private final Object handleSelderixCallback(Method method, Object[] args) {
        // Only this exact, case-sensitive name delivers results. A scanResultData call with null
        // or no arguments is ignored silently, and other names are just logged.
        if (Intrinsics.areEqual(method.getName(), "scanResultData")) {
            if (!(args == null || args.length == 0)) {
                return handleBarcodeResult((BarcodeResultSink) this.target, args);
            }
        } else {
            Log.d("SelderixScanPlugin", "Callback method: " + method.getName());
        }
        return null;
    }

    private final Object handleWillScanCallback(Method method, Object[] args) {
        // Every call is logged here, even those that are then ignored.
        Log.d("WillScanPlugin", "Selderix callback: method=" + method.getName() + ", args=" + (args != null ? args.length : 0));
        String name = method.getName();
        // Matching ignores case. For example, onScanned passes through onScan and SCANRESULT
        // passes through scanResult, while onBarcode returns null.
        if (!StringsKt.contains(name, "scanResult", true)) {
            if (!StringsKt.contains(name, "onScan", true)) {
                if (!StringsKt.contains(name, "ResultData", true)) {
                    return null;
                }
            }
        }
        // Guards the args[0] read in handleScannerResult.
        if (args == null || args.length == 0) {
            return null;
        }
        return handleScannerResult((ScannerResultSink) this.target, args);
    }

    @Override // java.lang.reflect.InvocationHandler
    public final Object invoke(Object proxy, Method method, Object[] args) {
        switch (this.kind) {
            case 0:
                return handleSelderixCallback(method, args);
            default:
                return handleWillScanCallback(method, args);
        }
    }

    public CallbackInvocationHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
