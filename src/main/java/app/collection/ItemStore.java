/*
 * Generic contract to add, remove and list items of one type.
 */
package app.collection;

import java.util.List;

public interface ItemStore <T> {
    
    void add(T item);

    void remove(T item);

    List<T> getItems();
}
