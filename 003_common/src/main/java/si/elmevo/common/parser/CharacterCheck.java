/*
 * A single-character test that the text parser uses to decide where to skip or stop.
 */
package si.elmevo.common.parser;

public interface CharacterCheck {
    
    public boolean matchesCharacter(char c);
    
}
