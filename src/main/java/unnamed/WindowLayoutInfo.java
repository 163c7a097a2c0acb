/*
 * A value object around a list of display features. equals and hashCode go to the list, so two
 * instances with equal lists in the same order are equal. toString joins the features between a
 * fixed prefix and suffix.
 */
package unnamed;

import java.util.List;

public final class WindowLayoutInfo {
    public final List features;

    public WindowLayoutInfo(List features) {
        this.features = features;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || !WindowLayoutInfo.class.equals(object.getClass())) {
            return false;
        }
        return this.features.equals(((WindowLayoutInfo) object).features);
    }

    @Override
    public final int hashCode() {
        return this.features.hashCode();
    }

    @Override
    public final String toString() {
        return HeaderUtil.joinToString(this.features, "WindowLayoutInfo{ DisplayFeatures[", "] }", null, 56);
    }
}
