// Stand-in for cocos2d-android's org.cocos2d.utils.collections.IntMap (a map keyed by int).
package org.cocos2d.utils.collections;

import java.util.HashMap;

public class IntMap<V> {
    private final HashMap<Integer, V> map = new HashMap<Integer, V>();

    public IntMap() {}
    public V get(int key) { return map.get(key); }
    public V put(int key, V v) { return map.put(key, v); }
}
