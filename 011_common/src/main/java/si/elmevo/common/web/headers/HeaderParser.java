package si.elmevo.common.web.headers;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import si.elmevo.common.parser.TextParser;
import si.elmevo.common.utils.StringUtil;

public class HeaderParser {
    private String value;
    private TextParser textParser;
    private List<HeaderPart> headerParts;

    public HeaderParser(String value) {
        this.value = value;
        textParser = new TextParser(value);
        headerParts = new LinkedList<>();
        parse();
    }

    public String getValue() {
        return value;
    }

    public List<HeaderPart> getHeaderParts() {
        return headerParts;
    }

    private void parse() {
        // Loads the first character before the loop, which adds one part per pass until the end is
        // reached.
        textParser.readNextChar();
        while (!textParser.isEndReached()) {
            HeaderPart headerPart = parseHeaderPart();
            headerParts.add(headerPart);
        }
    }

    private HeaderPart parseHeaderPart() {
        // The LinkedHashMap keeps attributes in the order they appear, and the value stays ""
        // unless an item sets it.
        HeaderPart headerPart = new HeaderPart("", new LinkedHashMap());

        textParser.skipWhiteSpaces();
        while (!textParser.isEndReached()) {
            char c = textParser.getCurrentChar();
            // A comma here closes the part with no content, and reading past it starts the next
            // part after the comma.
            if (textParser.isEndReached() || c == ',') {
                textParser.readNextChar();
                break;
            } else {
                String item = readNextItem();

                c = textParser.getCurrentChar();
                if (textParser.isEndReached() || c == ',') {
                    // An empty item keeps any value set earlier in this part.
                    if (StringUtil.isNotEmpty(item)) {
                        headerPart.setValue(item);
                    }
                    textParser.readNextChar();
                    break;
                }
                // An item before ';' becomes the value, so a later plain item in the same part
                // replaces it.
                if (c == ';') {
                    if (StringUtil.isNotEmpty(item)) {
                        headerPart.setValue(item);
                    }
                    textParser.readNextChar();
                } else if (c == '=') {
                    textParser.readNextChar();

                    String val = readNextItem();
                    headerPart.getAttributes().put(item, val);
                }
                textParser.skipWhiteSpaces();
            }
        }

        return headerPart;
    }

    private String readNextItem() {
        textParser.skipWhiteSpaces();
        if (textParser.isEndReached()) {
            return "";
        }

        String item;
        char c = textParser.getCurrentChar();
        // Quoted items are read whole by readQuote, and other items end at ',', ';' or '=' and are
        // trimmed.
        if (c == '\'' || c == '"') {
            item = textParser.readQuote();
            textParser.skipWhiteSpaces();
        } else {
            item = textParser.readUntilCharacter(new char[]{',', ';', '='});
            item = item.trim();
        }

        return item;
    }
}
