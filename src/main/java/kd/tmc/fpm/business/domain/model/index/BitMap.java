/*
 * Indexes values by sets of keys. Each value gets a dense index in the order it is first added,
 * and each key keeps a BitSet of the values stored under it. A lookup with some keys intersects
 * their BitSets, so it finds the values stored under all of those keys (and maybe more): a value
 * stored under {1, 2, 7} is found with {1, 7} or {2, 7}.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BitMap<K, V> {

    private final Map<K, BitSet> keyMap;

    private final List<V> valueList;

    private final Map<V, Integer> valueIdxMap;

    private final Map<V, Set<K>> valueKeyMap;

    public BitMap() {
        this(16);
    }

    public BitMap(int initialCapacity) {
        this.keyMap = new HashMap<>(initialCapacity);
        this.valueList = new ArrayList<>(initialCapacity);
        this.valueIdxMap = new HashMap<>(initialCapacity);
        this.valueKeyMap = new HashMap<>(initialCapacity);
    }

    /**
     * Stores the value under every key. A value added again keeps its index and gains the new
     * keys.
     */
    public void addValue(Collection<K> keys, V value) {
        Integer idx = valueIdxMap.get(value);
        if (idx == null) {
            valueList.add(value);
            idx = valueList.size() - 1;
            valueIdxMap.put(value, idx);
        }
        Set<K> valueKeys = valueKeyMap.computeIfAbsent(value, v -> new LinkedHashSet<>());
        for (K key : keys) {
            keyMap.computeIfAbsent(key, k -> new BitSet()).set(idx);
            valueKeys.add(key);
        }
    }

    /**
     * The first added value stored under all the keys; null when there is none or no key is given.
     */
    public V findOne(Collection<K> keys) {
        BitSet bitSet = combine(keys);
        if (bitSet == null) {
            return null;
        }
        int idx = bitSet.nextSetBit(0);
        return idx < 0 ? null : valueList.get(idx);
    }

    /**
     * The keys the value is stored under; empty for an unknown value.
     */
    public Set<K> getKeys(V value) {
        Set<K> keys = valueKeyMap.get(value);
        return keys == null ? Collections.emptySet() : Collections.unmodifiableSet(keys);
    }

    public boolean isEmpty() {
        return valueList.isEmpty();
    }

    public void clear() {
        keyMap.clear();
        valueList.clear();
        valueIdxMap.clear();
        valueKeyMap.clear();
    }

    private BitSet combine(Collection<K> keys) {
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        BitSet result = null;
        for (K key : keys) {
            BitSet bitSet = keyMap.get(key);
            if (bitSet == null) {
                return null;
            }
            if (result == null) {
                result = (BitSet) bitSet.clone();
            } else {
                result.and(bitSet);
            }
        }
        return result;
    }
}
