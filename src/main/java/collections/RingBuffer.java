package collections;

import java.util.AbstractList;

/**
 * List of at most capacity items, oldest first. Adding to a full buffer drops the oldest item.
 */
public class RingBuffer<T> extends AbstractList<T> {

    private final Object[] items;
    /**
     * Slot of the oldest item.
     */
    private int start;
    private int size;

    public RingBuffer(int capacity) {
        items = new Object[capacity];
    }

    @Override
    public boolean add(T item) {
        if (size == items.length) {
            items[start] = item;
            start = (start + 1) % items.length;
        } else {
            items[(start + size) % items.length] = item;
            size++;
        }
        modCount++;
        return true;
    }

    /**
     * Index 0 is the oldest item.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T get(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return (T) items[(start + index) % items.length];
    }

    @Override
    public int size() {
        return size;
    }
}
