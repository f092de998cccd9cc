package app.scan.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.d0_2;

/** The builder that a message's m(5) returns, over the message's default instance. */
public final class MessageBuilder {
    /**
     * The instance it was built over; MessagesTest checks that this is the message's own default.
     */
    public final d0_2 defaultInstance;

    public MessageBuilder(d0_2 defaultInstance) {
        this.defaultInstance = defaultInstance;
    }
}
