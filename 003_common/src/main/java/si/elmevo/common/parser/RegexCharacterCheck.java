/*
 * Matches a character by testing its one-character string against a regular expression.
 */
package si.elmevo.common.parser;

public class RegexCharacterCheck implements CharacterCheck {
    
    private String regex;
    
    public RegexCharacterCheck(String regex) {
        this.regex = regex;
    }
    
    @Override
    public boolean matchesCharacter(char c) {
        String text = String.valueOf(c);
        // String.matches needs the whole string to match, so "[a-z]" matches 'q', while a pattern
        // needing two characters matches nothing.
        return text.matches(regex);
    }


    
}
