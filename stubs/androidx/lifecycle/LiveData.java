// Stand-in for androidx.lifecycle's LiveData (published only as an Android archive): a value holder.
package androidx.lifecycle;

public abstract class LiveData<T> {
    /**
     * Fixed at construction; no setValue or observers, unlike androidx.
     */
    private final T value;

    public LiveData(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
