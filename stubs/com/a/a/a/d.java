// Stand-in for the obfuscated in-app purchasing SDK's user-id response (com.a.a.a.d).
package com.a.a.a;

public class d {
    public enum Status { SUCCESSFUL, FAILED }

    private final Status status;

    public d(Status status) {
        this.status = status;
    }

    public Status a() {
        return status;
    }
}
