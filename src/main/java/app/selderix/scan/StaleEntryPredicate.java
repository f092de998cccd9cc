package app.selderix.scan;

import S3.l_2;

import java.util.Map;

public final class StaleEntryPredicate implements l_2 {
    public final long now;

    public StaleEntryPredicate(long now) {
        this.now = now;
    }

    // True when the entry's value lies more than 10000 ms before now.
    @Override // S3.l_2
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        return Boolean.valueOf(this.now - ((Number) entry.getValue()).longValue() > 10000);
    }
}
