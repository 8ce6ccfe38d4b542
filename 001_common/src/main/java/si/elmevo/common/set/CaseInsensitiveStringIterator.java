/*
 * Turns an iterator of CaseInsensitiveString elements into one of plain strings, giving each
 * element's original spelling. Removal is passed to the underlying iterator, so it works only
 * where that iterator allows it.
 */
package si.elmevo.common.set;

import java.util.Iterator;

/**
 * Iterates the original spellings of case-insensitive strings.
 */
public class CaseInsensitiveStringIterator implements Iterator<String> {

    private final Iterator<CaseInsensitiveString> iterator;

    public CaseInsensitiveStringIterator(Iterator<CaseInsensitiveString> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public String next() {
        return iterator.next().getOriginalValue();
    }

    @Override
    public void remove() {
        iterator.remove();
    }
}
