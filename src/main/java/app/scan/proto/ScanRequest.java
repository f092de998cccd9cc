/*
 * Holds a scan request: three strings, an E_2 details value, four l0_2 lists and a bit field, most
 * of them readable through getters and none set here. The static initializer builds one shared
 * default instance and passes it with the class to d0_2.h before getDefaultInstance can return it.
 * m answers an integer code with that default, a fresh instance, a MessageBuilder or an M0_2 built
 * over the default.
 */
package app.scan.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.D0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.D_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.E_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.F_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.L0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.d0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.l0_2;

public final class ScanRequest extends d0_2 implements D0_2 {
    private static final ScanRequest DEFAULT_INSTANCE;
    private int bitField;
    private E_2 details;
    /**
     * Starts at 2. m returns this byte for code 1. For codes outside its switch, m overwrites it
     * with 0 when obj is null and with 1 otherwise.
     */
    private byte memoizedIsInitialized = 2;
    private String primaryText = "";
    private String secondaryText = "";
    private l0_2 entryList = L0_2.d;
    private l0_2 settingsList = L0_2.d;
    private l0_2 valueList = L0_2.d;
    private l0_2 recordList = L0_2.d;
    private String trailingText = "";

    static {
        ScanRequest scanRequest = new ScanRequest();
        DEFAULT_INSTANCE = scanRequest;
        d0_2.h(ScanRequest.class, scanRequest);
    }

    public static ScanRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Answers the message runtime's requests: initialization state, message info,
    // a new instance, a builder or the default instance; any other code stores the initialization state.
    @Override // com.google.android.gms.internal.mlkit_vision_barcode_bundled.d0_2
    public final Object m(int i, d0_2 obj) {
        // The code is shifted down by one first. So i = 1 reads the stored byte, 3 yields the
        // M0_2, 4 a new empty request, 5 a builder and 6 the default, while i = 2 falls to the
        // default branch.
        switch (i - 1) {
            case 0:
                return memoizedIsInitialized;
            case 2:
                return new M0_2(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", F_2.class, "", ScanSettings.class, "", "", D_2.class, ""});
            case 3:
                return new ScanRequest();
            case 4:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }

    public final E_2 getDetails() {
        E_2 e = this.details;
        // Never returns null: an unset details field yields E_2.n(), which is not stored back into
        // the field.
        return e == null ? E_2.n() : e;
    }

    public final String getPrimaryText() {
        return this.primaryText;
    }

    public final String getSecondaryText() {
        return this.secondaryText;
    }

    public final l0_2 getRecordList() {
        return this.recordList;
    }

    public final l0_2 getSettingsList() {
        return this.settingsList;
    }

    public final l0_2 getEntryList() {
        return this.entryList;
    }

    public final l0_2 getValueList() {
        return this.valueList;
    }
}
