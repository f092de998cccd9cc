/*
 * Checks ScanRequest and ScanSettings in two ways. It pins what their m method returns for the
 * arguments 1 to 7 on default and fresh instances, and it checks that a fresh or default message
 * reads as empty through its getters. For ScanSettings it also checks that ScanMode.VERIFIER
 * accepts 0 to 2, and how getMode maps stored mode numbers.
 */
package app.scan.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.E_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M0_2;

import java.lang.reflect.Field;

import org.junit.Test;

public class MessagesTest {
    @Test
    public void scanRequestAnswersTheRuntime() {
        ScanRequest request = ScanRequest.getDefaultInstance();
        assertEquals((byte) 2, request.m(1, null));
        M0_2 info = (M0_2) request.m(3, null);
        assertSame(request, info.defaultInstance);
        assertSame(ScanSettings.class, info.objects[7]);
        // The instance returned for 4 is a new object, not the default one, and the later getter
        // checks use it.
        ScanRequest fresh = (ScanRequest) request.m(4, null);
        assertNotSame(request, fresh);
        assertSame(request, ((MessageBuilder) request.m(5, null)).defaultInstance);
        assertSame(request, request.m(6, null));

        assertNull(fresh.m(2, fresh));
        assertEquals((byte) 1, fresh.m(1, null));
        // Order matters here: the byte answer for 1 is read before and after the call with 7,
        // expecting 1 and then 0.
        fresh.m(7, null);
        assertEquals((byte) 0, fresh.m(1, null));
        assertSame(E_2.n(), fresh.getDetails());
        assertEquals("", fresh.getPrimaryText() + fresh.getSecondaryText());
        assertTrue(fresh.getEntryList().isEmpty() && fresh.getSettingsList().isEmpty()
                && fresh.getValueList().isEmpty() && fresh.getRecordList().isEmpty());
    }

    @Test
    public void scanSettingsAnswersTheRuntimeAndMapsItsMode() throws Exception {
        ScanSettings settings = ScanSettings.getDefaultInstance();
        assertEquals((byte) 1, settings.m(1, null));
        M0_2 info = (M0_2) settings.m(3, null);
        assertSame(settings, info.defaultInstance);
        assertSame(ScanMode.VERIFIER, info.objects[2]);
        assertTrue(ScanMode.VERIFIER.test(2));
        assertFalse(ScanMode.VERIFIER.test(3));
        assertSame(settings, ((MessageBuilder) settings.m(5, null)).defaultInstance);
        assertSame(settings, settings.m(6, null));
        assertEquals("", settings.getPrimaryText() + settings.getSecondaryText() + settings.getTertiaryText());

        ScanSettings fresh = (ScanSettings) settings.m(4, null);
        // modeValue is private, so reflection sets the stored number directly.
        Field mode = ScanSettings.class.getDeclaredField("modeValue");
        mode.setAccessible(true);
        // Pairs of stored value and expected getMode result: 0, 1 and 2 come out one higher, and
        // 5, outside VERIFIER's range, gives 1, the same as 0.
        int[][] cases = {{0, 1}, {1, 2}, {2, 3}, {5, 1}};
        for (int[] c : cases) {
            mode.setInt(fresh, c[0]);
            assertEquals(c[1], fresh.getMode());
        }
    }
}
