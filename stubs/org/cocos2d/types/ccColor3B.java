// Stand-in for cocos2d-android's org.cocos2d.types.ccColor3B.
package org.cocos2d.types;

public class ccColor3B {
    public int r, g, b;

    public ccColor3B(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public static ccColor3B ccc3(int r, int g, int b) { return new ccColor3B(r, g, b); }

    public void set(ccColor3B c) {
        r = c.r;
        g = c.g;
        b = c.b;
    }
}
