/*
 * A list held for one purpose, chosen by kind; kind 7 holds header names and values side by side.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class SharedContainer {
    public final int kind;
    public final Object value;

    public SharedContainer(int kind) {
        this(kind, new ArrayList());
    }

    public SharedContainer(int kind, List value) {
        this.kind = kind;
        this.value = value;
    }

    public void removeAll(String name) {
        List list = (List) value;
        for (int i = 0; i < list.size(); i += 2) {
            if (name.equalsIgnoreCase((String) list.get(i))) {
                list.remove(i);
                list.remove(i);
                i -= 2;
            }
        }
    }
}
