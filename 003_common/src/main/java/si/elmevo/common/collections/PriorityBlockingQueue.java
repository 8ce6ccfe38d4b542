package si.elmevo.common.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Limited sized Java Queue implementation where head is first according to
 * natural ordering, ordering is stable and starvation is possible where last element
 * never gets access to queue.
 *
 * This class is not actively synchronized but only passively synchronized.
 */
public class PriorityBlockingQueue<E> implements BlockingQueue<E> {

    /**
     * Capacity limit; zero makes every insert fail or block.
     */
    private int queueSize;
    /**
     * Elements come out in natural or comparable order; equal elements are dropped because a set
     * holds no duplicates.
     */
    private TreeSet<E> data;

    /**
     * Construct queue with maximum size set to Integer.MAX_VALUE.
     */
    public PriorityBlockingQueue() {
        this(Integer.MAX_VALUE);
    }

    /**
     * Construct queue with given maximum size.
     *
     * @param queueSize must be equal to zero or greater to allow any adds
     */
    public PriorityBlockingQueue(int queueSize) {
        if (queueSize < 0) {
            throw new IllegalArgumentException("Queue size must be value equal to 0 or greater");
        }
        this.queueSize = queueSize;
        this.data = new TreeSet<>();
    }

    /**
     * Inserts the specified element to this blocking queue.
     *
     * Method will throw {@link IllegalStateException} if queue is full.
     *
     * @param e element TreeSet 
     * @return true if add was successful, false otherwise.
     */
    @Override
    synchronized public boolean add(E e) {
        // The limit is checked before insertion, so a duplicate on a full queue still throws.
        if (data.size() >= queueSize) {
            throw new IllegalStateException("Queue is full");
        }
        // Waiters are woken while the monitor is held, so they only see the queue after the add
        // finishes.
        notifyAll();
        // Returns false for an element already present, with the size unchanged.
        return data.add(e);
    }

    /**
     * Inserts the specified element to this blocking queue.
     *
     * Method will return false immediately if queue is full.
     *
     * @param e element TreeSet 
     * @return true if add was successful, false otherwise.
     */
    @Override
    synchronized public boolean offer(E e) {
        if (data.size() >= queueSize) {
            return false;
        }
        // Returns false when the element was a duplicate and nothing was added.
        boolean added = data.add(e);
        notifyAll();
        return added;
    }

    /**
     * Inserts the specified element to this blocking queue.
     *
     * Method will wait indefinetly to insert element to queue if queue is full.
     * But it may still throw {@link InterruptedException}, and it throws
     * {@link IllegalArgumentException} for an element equal to one already queued.
     *
     * @param e element TreeSet 
     */
    @Override
    synchronized public void put(E e) throws InterruptedException {
        // Loops because notifyAll also wakes producers after other inserts, and wakeups can be
        // spurious.
        while (data.size() >= queueSize) {
            wait();
        }
        if (!data.add(e)) {
            throw new IllegalArgumentException("Element equal to a queued one: " + e);
        }
        notifyAll();
    }

    /**
     * Inserts the specified element to this blocking queue.
     *
     * Method will wait for timeout to insert element to queue but will return
     * false if queue is still full.
     *
     * @param e element TreeSet 
     * @return true if add was successful, false otherwise.
     */
    @Override
    synchronized public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        if (data.size() < queueSize) {
            boolean added = data.add(e);
            notifyAll();
            return added;
        }
        // The deadline is absolute, so each wakeup waits only for the time left.
        long waitUntil = System.currentTimeMillis() + unit.toMillis(timeout);
        while (data.size() >= queueSize) {
            long waitTime = waitUntil - System.currentTimeMillis();
            // Checked before wait, since wait(0) would block with no limit.
            if (waitTime <= 0) {
                return false;
            }
            wait(waitTime);
        }
        boolean added = data.add(e);
        notifyAll();
        return added;
    }

    /**
     * Retrieves and removes the head of this queue, waiting if necessary until an element becomes available.
     *
     * @return head of the queue.
     */
    @Override
    synchronized public E take() throws InterruptedException {
        while (data.isEmpty()) {
            wait();
        }
        E item = data.first();
        data.remove(item);
        // Wakes producers blocked on a full queue.
        notifyAll();
        return item;
    }

    /**
     * Retrieves and removes the head of this queue, waiting if necessary until an element becomes available.
     *
     * @return head of the queue or null if queue is empty after timeout.
     */
    @Override
    synchronized public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        if (!data.isEmpty()) {
            E item = data.first();
            data.remove(item);
            notifyAll();
            return item;
        }
        long waitUntil = System.currentTimeMillis() + unit.toMillis(timeout);
        while (data.isEmpty()) {
            long waitTime = waitUntil - System.currentTimeMillis();
            // Checked before wait, since wait(0) would block with no limit.
            if (waitTime <= 0) {
                return null;
            }
            wait(waitTime);
        }
        E item = data.first();
        data.remove(item);
        notifyAll();
        return item;
    }

    /**
     * Gets remaining capacity of empty slots before queue is full.
     */
    @Override
    synchronized public int remainingCapacity() {
        // Never negative, because every insert checks size against queueSize first.
        return queueSize - data.size();
    }

    /**
     * Removes object from queue if it exists.
     */
    @Override
    synchronized public boolean remove(Object o) {
        // Wakes producers blocked in put after this removal.
        boolean removed = data.remove(o);
        notifyAll();
        return removed;
    }

    /**
     * Check if queue contains the specified object.
     */
    @Override
    synchronized public boolean contains(Object o) {
        return data.contains(o);
    }

    /**
     * Removes all available elements from this queue and adds them to the given
     * collection.
     */
    @Override
    synchronized public int drainTo(Collection<? super E> c) {
        int counter = 0;
        while (!data.isEmpty()) {
            E item = data.first();
            data.remove(item);
            c.add(item);
            counter++;
        }
        notifyAll();
        return counter;
    }

    /**
     * Removes at most the given number of available elements from this queue and
     * adds them to the given collection.
     */
    @Override
    synchronized public int drainTo(Collection<? super E> c, int maxElements) {
        int counter = 0;
        while (!data.isEmpty() && counter < maxElements) {
            E item = data.first();
            data.remove(item);
            c.add(item);
            counter++;
        }
        notifyAll();
        return counter;
    }

    /**
     * Retrieves and removes the head of this queue.
     *
     * This method throws {@link NoSuchElementException} if queue is empty.
     */
    @Override
    synchronized public E remove() {
        if (data.isEmpty()) {
            throw new NoSuchElementException("Queue is empty");
        }
        E item = data.first();
        data.remove(item);
        notifyAll();
        return item;
    }

    /**
     * Retrieves and removes the head of this queue.
     *
     * This method returns null if queue is empty.
     */
    @Override
    synchronized public E poll() {
        if (data.isEmpty()) {
            return null;
        }
        E item = data.first();
        data.remove(item);
        notifyAll();
        return item;
    }

    /**
     * Retrieves, but does not remove, the head of this queue.
     *
     * This method throws {@link NoSuchElementException} if queue is empty.
     */
    @Override
    synchronized public E element() {
        if (data.isEmpty()) {
            throw new NoSuchElementException("Queue is empty");
        }
        return data.first();
    }

    /**
     * Retrieves, but does not remove, the head of this queue.
     *
     * This method returns null if queue is empty.
     */
    @Override
    synchronized public E peek() {
        if (data.isEmpty()) {
            return null;
        }
        return data.first();
    }

    /**
     * Number of elements in queue.
     */
    @Override
    synchronized public int size() {
        return data.size();
    }

    /**
     * Check if queue is empty.
     */
    @Override
    synchronized public boolean isEmpty() {
        return data.isEmpty();
    }

    /**
     * Return iterator for elements in queue.
     */
    @Override
    synchronized public Iterator<E> iterator() {
        // The iterator runs over the live set after the lock is released, so concurrent changes
        // can make it fail.
        return data.iterator();
    }

    /**
     * Create array filled with elements in queue.
     */
    @Override
    synchronized public Object[] toArray() {
        return data.toArray();
    }

    /**
     * Fill provided array with elements from queue.
     */
    @Override
    synchronized public <T> T[] toArray(T[] a) {
        return data.toArray(a);
    }

    /**
     * Test if all element in given collection are in queue.
     */
    @Override
    synchronized public boolean containsAll(Collection<?> c) {
        return data.containsAll(c);
    }

    /**
     * Add all elements in given collection to queue.
     */
    @Override
    synchronized public boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E item : c) {
            // Stops with an IllegalStateException on a full queue, leaving earlier items added.
            changed = add(item) || changed;
        }
        return changed;
    }

    /**
     * Remove all elements in given collection from queue.
     */
    @Override
    synchronized public boolean removeAll(Collection<?> c) {
        boolean changed = data.removeAll(c);
        notifyAll();
        return changed;
    }

    /**
     * Retain only elements that are in given collection.
     */
    @Override
    synchronized public boolean retainAll(Collection<?> c) {
        boolean changed = data.retainAll(c);
        notifyAll();
        return changed;
    }

    /**
     * Removes all elements.
     */
    @Override
    synchronized public void clear() {
        // Waiters are notified so blocked producers recheck the now empty queue.
        data.clear();
        notifyAll();
    }

}
