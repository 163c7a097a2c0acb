/*
 * Weakly references a CallHandle while holding a strong reference to an associated value.
 */
package unnamed;

import java.lang.ref.WeakReference;

public final class WeakHolder extends WeakReference{
    public final Object value;

    public WeakHolder(CallHandle call,Object value){
        super(call);
        this.value=value;
    }
}
