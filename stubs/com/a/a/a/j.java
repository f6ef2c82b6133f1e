// Stand-in for the obfuscated in-app purchasing SDK's item description (com.a.a.a.j).
package com.a.a.a;

public class j {
    private final String sku;
    private final ah.Type type;
    private final String price;
    private final String title;
    private final String description;

    public j(String sku, ah.Type type, String price, String title, String description) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String a() {
        return sku;
    }

    public ah.Type b() {
        return type;
    }

    public String c() {
        return price;
    }

    public String d() {
        return title;
    }

    public String e() {
        return description;
    }
}
