/*
 * Holds strings in insertion order while CaseInsensitiveString keys in an inner LinkedHashSet
 * decide which strings count as the same. Each method wraps its string or object argument in a
 * fresh key before delegating, using toString() for plain Objects, and iteration and toArray hand
 * back strings rather than keys.
 */
package si.elmevo.common.set;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CaseInsensitiveLinkedHashSet implements Set<String>,Serializable {

    private static final long serialVersionUID = 1977397965967303659L;

    /**
     * Sole storage: the keys' equals and hashCode decide duplicates, and its linked order is the
     * iteration order.
     */
    private LinkedHashSet<CaseInsensitiveString> set;

    public CaseInsensitiveLinkedHashSet() {
		super();
		this.set = new LinkedHashSet<>();
	}

	public CaseInsensitiveLinkedHashSet(Collection<String> c) {
		this();
		for(String s:c) {
			add(s);
		}
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public boolean isEmpty() {
		return set.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		// Any object is matched by its toString(), so a null argument throws NullPointerException
		// instead of returning false.
		CaseInsensitiveString k = new CaseInsensitiveString(o.toString());
		return set.contains(k);
	}

	@Override
	public Iterator<String> iterator() {
		return new CaseInsensitiveStringIterator(set.iterator());
	}

    @Override
    public Object[] toArray() {
        Object[] array = new Object[set.size()];
        int n = 0;
        for (CaseInsensitiveString v : set) {
            array[n++] = v.getOriginalValue();
        }
        return array;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        // Copies into a if it is large enough, otherwise into a new array of a's runtime type.
        return Arrays.asList(toArray()).toArray(a);
    }

    @Override
    public boolean add(String e) {
        CaseInsensitiveString k = new CaseInsensitiveString(e);
        // When an equal key is already stored, HashSet keeps the old element, so this returns
        // false and the first spelling stays.
        return set.add(k);
    }

    @Override
	public boolean remove(Object o) {
		CaseInsensitiveString k = new CaseInsensitiveString(o.toString());
		return set.remove(k);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
        List<CaseInsensitiveString> list = new LinkedList<>();
        for (Object obj : c){
        	list.add(new CaseInsensitiveString(obj.toString()));
        }
        return set.containsAll(list);
	}

	@Override
	public boolean addAll(Collection<? extends String> c) {
        List<CaseInsensitiveString> list = new LinkedList<>();
        for (String obj : c){
        	list.add(new CaseInsensitiveString(obj));
        }
        return set.addAll(list);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
        List<CaseInsensitiveString> list = new LinkedList<>();
        for (Object obj : c){
        	list.add(new CaseInsensitiveString(obj.toString()));
        }
        // Keeps only keys equal to some wrapped element of c; an empty c clears the set.
        return set.retainAll(list);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
        List<CaseInsensitiveString> list = new LinkedList<>();
        for (Object obj : c){
        	list.add(new CaseInsensitiveString(obj.toString()));
        }
        return set.removeAll(list);
	}

	@Override
	public void clear() {
		set.clear();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Set)) {
			return false;
		}
		Set<?> other = (Set<?>) o;
		if (other.size() != size()) {
			return false;
		}
		// With sizes already equal, finding each string here in other is the whole test; a
		// ClassCastException or NullPointerException from other's contains counts as not equal.
		try {
			for (String s : this) {
				if (!other.contains(s)) {
					return false;
				}
			}
		} catch (ClassCastException | NullPointerException e) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Sums the case-insensitive keys, so sets that are equal ignoring case hash alike.
		return set.hashCode();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("CaseInsensitiveLinkedHashSet [set=");
		builder.append(set);
		builder.append("]");
		return builder.toString();
	}
}
