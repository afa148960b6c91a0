/*
 * List-backed store that ignores nulls and duplicates (by equals) on add and ignores null
 * removals; getItems returns the live backing list, not a copy.
 */
package app.collection;

import java.util.ArrayList;
import java.util.List;

public class ArrayItemStore <T> implements ItemStore<T> {

    private List<T> items = new ArrayList<T>();

    @Override
    public void add(T item) {
        if (item != null && !items.contains(item)) items.add(item);
    }

    @Override
    public void remove(T item) {
        if (item != null) {
            items.remove(item);
        }
    }

    @Override
    public List<T> getItems() {
        return items;
    }
}
