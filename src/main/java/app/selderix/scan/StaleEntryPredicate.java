package app.selderix.scan;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class StaleEntryPredicate implements Function1 {
    public final long now;

    public StaleEntryPredicate(long now) {
        this.now = now;
    }

    // True when the entry's value lies more than 10000 ms before now.
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        return Boolean.valueOf(this.now - ((Number) entry.getValue()).longValue() > 10000);
    }
}
