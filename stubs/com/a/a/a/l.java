// Stand-in for the obfuscated in-app purchasing SDK's item-data response (com.a.a.a.l).
package com.a.a.a;

import java.util.Map;
import java.util.Set;

public class l {
    public enum Status { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final Status status;
    private final Set<String> unavailableSkus;
    private final Map<String, j> items;

    public l(Status status, Set<String> unavailableSkus, Map<String, j> items) {
        this.status = status;
        this.unavailableSkus = unavailableSkus;
        this.items = items;
    }

    public Set<String> a() {
        return unavailableSkus;
    }

    public Status b() {
        return status;
    }

    public Map<String, j> c() {
        return items;
    }
}
