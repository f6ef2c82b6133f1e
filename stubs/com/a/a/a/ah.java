// Stand-in for the obfuscated in-app purchasing SDK's purchase receipt (com.a.a.a.ah).
package com.a.a.a;

public class ah {
    public enum Type { CONSUMABLE, SUBSCRIPTION }

    private final String sku;
    private final Type type;

    public ah(String sku, Type type) {
        this.sku = sku;
        this.type = type;
    }

    public String a() {
        return sku;
    }

    public Type b() {
        return type;
    }
}
