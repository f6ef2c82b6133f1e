// Stand-in for the obfuscated in-app purchasing SDK's purchase response (com.a.a.a.aa).
package com.a.a.a;

public class aa {
    public enum Status { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    private final Status status;
    private final ah receipt;

    public aa(Status status, ah receipt) {
        this.status = status;
        this.receipt = receipt;
    }

    /** The receipt; null unless the status is SUCCESSFUL. */
    public ah a() {
        return receipt;
    }

    public Status b() {
        return status;
    }
}
