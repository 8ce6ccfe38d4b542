/*
 * Matches a character against a fixed set of characters given as a char, a String, an array or a
 * collection. Every constructor fills the private array once, and each check then scans that
 * array.
 */
package si.elmevo.common.parser;

import java.util.Collection;

public class GivenCharacterCheck implements CharacterCheck {

    private char[] chars;

    public GivenCharacterCheck(char c) {
        chars = new char[] { c };
    }

    public GivenCharacterCheck(String chars) {
        this(chars.toCharArray());
    }

    /**
     * The array is copied, so later changes to the caller's array do not change what this check
     * matches.
     */
    public GivenCharacterCheck(char[] chars) {
        this.chars = new char[chars.length];
        System.arraycopy(chars, 0, this.chars, 0, chars.length);
    }

    /**
     * Elements are unboxed in iteration order; duplicates are kept and do no harm to matching.
     */
    public GivenCharacterCheck(Collection<Character> chars) {
        this.chars = new char[chars.size()];
        int n = 0;
        for (Character c : chars) {
            this.chars[n++] = c;
        }
    }
    
    @Override
    public boolean matchesCharacter(char c) {
        // This is a linear scan, so it returns true on the first equal character and false for an
        // empty set.
        for(char ch : chars) {
            if(c == ch) {
                return true;
            }
        }
        return false;
    }


    
}
