/*
 * A forward-only cursor over characters held in a DynamicCharBuffer. readNextChar loads the next
 * buffered character into currentChar, and every skip and read method works from that current
 * character and leaves the cursor on the character that stopped it. The caller must call
 * readNextChar once before any other method, because until then currentChar holds '\0'. Once the
 * buffer reports empty, endReached is set and never cleared, so text added afterwards is not read.
 */
package si.elmevo.common.parser;

import si.elmevo.common.buffer.DynamicCharBuffer;

public class TextParser {

    /**
     * Space, tab, carriage return and line feed.
     */
    private static final GivenCharacterCheck WHITESPACE_CHECK;

    static {
        WHITESPACE_CHECK = new GivenCharacterCheck(" \t\r\n");
    }
    
    private DynamicCharBuffer buffer;
    /**
     * After the end is reached this keeps the last character read.
     */
    private char currentChar;
    private boolean endReached;

    public TextParser() {
        endReached = false;
        buffer = new DynamicCharBuffer();
    }

    public TextParser(String text) {
        this(text.toCharArray());
    }

    public TextParser(char[] text) {
        endReached = false;
        buffer = new DynamicCharBuffer(text.length);
        buffer.add(text);
    }

    public void addText(String text) {
        buffer.add(text.toCharArray());
    }

    public void addText(char[] text) {
        buffer.add(text);
    }

    public char getCurrentChar() {
        return currentChar;
    }

    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Returns false both when the end is first hit and on every later call.
     */
    public boolean readNextChar() {
        if (endReached) {
            return false;
        }

        if (buffer.isBufferEmpty()) {
            endReached = true;
            return false;
        } else {
            currentChar = buffer.get();
        }

        return true;
    }

    public void skipCharacters(CharacterCheck characterCheck) {
        if (endReached) {
            return;
        }

        // If the current character does not match, the cursor stays put.
        if (!characterCheck.matchesCharacter(currentChar)) {
            return;
        }

        // The loop stops on the first non-matching character or at the end, so for "  x" with
        // current ' ' the cursor ends on 'x'.
        while (readNextChar()) {
            if (!characterCheck.matchesCharacter(currentChar)) {
                return;
            }
        }
    }

    public void skipWhiteSpaces() {
        skipCharacters(WHITESPACE_CHECK);
    }

    public void skipUntilCharacter(CharacterCheck characterCheck) {
        if (endReached) {
            return;
        }

        // If the current character already matches, nothing is skipped.
        if (characterCheck.matchesCharacter(currentChar)) {
            return;
        }

        while (readNextChar()) {
            if (characterCheck.matchesCharacter(currentChar)) {
                return;
            }
        }
    }

    public void skipUntilCharacter(char... c) {
        skipUntilCharacter(new GivenCharacterCheck(c));
    }

    /**
     * Despite its name, this collects characters while the check fails and stops on the first
     * match, which is left as the current character. For "ab,c" with current 'a' and check ',' it
     * returns "ab".
     */
    public String readUntilNotMatches(CharacterCheck characterCheck) {
        if (endReached) {
            return "";
        }

        if (characterCheck.matchesCharacter(currentChar)) {
            return "";
        }

        StringBuilder text = new StringBuilder();

        text.append(currentChar);
        while (readNextChar() && !characterCheck.matchesCharacter(currentChar)) {
            text.append(currentChar);
        }

        return text.toString();
    }

    /**
     * Collects characters while the check matches; it returns "" when the current one does not
     * match.
     */
    public String readUntilMatches(CharacterCheck characterCheck) {
        if (endReached) {
            return "";
        }

        if (!characterCheck.matchesCharacter(currentChar)) {
            return "";
        }

        StringBuilder text = new StringBuilder();

        text.append(currentChar);
        while (readNextChar() && characterCheck.matchesCharacter(currentChar)) {
            text.append(currentChar);
        }

        return text.toString();
    }

    public String readUntilWhitespace() {
        return readUntilNotMatches(WHITESPACE_CHECK);
    }

    public String readUntilCharacter(char... c) {
        return readUntilNotMatches(new GivenCharacterCheck(c));
    }

    /**
     * Appends the current character before advancing, so the last character is still included when
     * the end comes early. For "abc" with current 'a', len 2 returns "ab" and leaves 'c' current,
     * and len 0 returns "".
     */
    public String readNextCharacters(int len) {
        if (endReached) {
            return "";
        }

        StringBuilder text = new StringBuilder();

        for (int i = 0; i < len; i++) {
            text.append(currentChar);
            if (!readNextChar()) {
                break;
            }
        }
        return text.toString();
    }

    public String readNextCharacter() {
        return readNextCharacters(1);
    }

    /**
     * The current character is taken as the quote mark, and the text up to the next identical mark
     * is returned. The closing mark is stepped past, so for 'ab'x it returns "ab" with 'x'
     * current, and for '' it returns "".
     */
    public String readQuote() {
        if (endReached) {
            return "";
        }

        char endChar = currentChar;
        readNextChar();

        String text = readUntilCharacter(endChar);

        readNextChar();

        return text;
    }

}
