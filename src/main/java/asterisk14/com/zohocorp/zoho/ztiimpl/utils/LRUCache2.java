package asterisk14.com.zohocorp.zoho.ztiimpl.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most capacity entries; adding one more drops the least recently used entry.
 */
public class LRUCache2<K, V> extends LinkedHashMap<K, V> {

    private final int capacity;

    public LRUCache2(int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
