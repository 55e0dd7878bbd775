/*
 * Pairs the labels shown to the user with a map from each label to the code used for lookups, as
 * built by WaybillDatabase's list queries.
 */
package app.courier;

import java.util.List;
import java.util.Map;

public class DestinationList {
    private List<String> labels;
    private Map<String, String> codes;

    public DestinationList(List<String> labels, Map<String, String> codes) {
        this.labels = labels;
        this.codes = codes;
    }

    public List<String> getLabels() {
        return labels;
    }

    public Map<String, String> getCodes() {
        return codes;
    }
}
