/*
 * Holds scan settings: a stored mode number and three strings. One default instance is built in
 * the static initializer and passed with the class to d0_2.h. m answers integer codes with that
 * default, a fresh instance, a MessageBuilder or an M0_2 that names ScanMode.VERIFIER. getMode
 * turns the stored number into a 1-based mode.
 */
package app.scan.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.D0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.d0_2;

public final class ScanSettings extends d0_2 implements D0_2 {
    private static final ScanSettings DEFAULT_INSTANCE;
    private int bitField;
    private int modeValue;
    private String primaryText = "";
    private String secondaryText = "";
    private String tertiaryText = "";

    static {
        ScanSettings scanSettings = new ScanSettings();
        DEFAULT_INSTANCE = scanSettings;
        d0_2.h(ScanSettings.class, scanSettings);
    }

    public static ScanSettings getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override // com.google.android.gms.internal.mlkit_vision_barcode_bundled.d0_2
    public final Object m(int i, d0_2 obj) {
        switch (i - 1) {
            case 0:
                // Code 1 always answers 1 here; unlike ScanRequest, no initialization byte is kept
                // or changed.
                return (byte) 1;
            case 2:
                return new M0_2(DEFAULT_INSTANCE, "", new Object[]{"", "", ScanMode.VERIFIER, "", "", ""});
            case 3:
                return new ScanSettings();
            case 4:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public final String getPrimaryText() {
        return this.primaryText;
    }

    public final String getTertiaryText() {
        return this.tertiaryText;
    }

    public final String getSecondaryText() {
        return this.secondaryText;
    }

    public final int getMode() {
        // Stored 0, 1 and 2 give 1, 2 and 3. Any other number, such as 5 or -1, falls back to 1,
        // the same as 0.
        switch (this.modeValue) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            default:
                return 1;
        }
    }
}
