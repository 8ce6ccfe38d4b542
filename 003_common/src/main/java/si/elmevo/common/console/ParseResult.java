/*
 * Holds what ConsoleArgumentParser produced: option values keyed by main option name, lowercased
 * when the parser ignores case, in order of first appearance, plus the positional arguments in
 * command-line order. The constructor stores both references as given without copying, and the
 * no-argument constructor leaves both null.
 */
package si.elmevo.common.console;

import java.util.List;
import java.util.Map;

import si.elmevo.common.objects.ObjectToString;

public class ParseResult {

    private Map<String, ConsoleOptionValue> consoleOptionValues;
    private List<String> arguments;

    public ParseResult() {
        super();
    }

    public ParseResult(Map<String, ConsoleOptionValue> consoleOptionValues, List<String> arguments) {
        this.consoleOptionValues = consoleOptionValues;
        this.arguments = arguments;
    }

    public Map<String, ConsoleOptionValue> getConsoleOptionValues() {
        return consoleOptionValues;
    }

    public void setConsoleOptionValues(Map<String, ConsoleOptionValue> consoleOptionValues) {
        this.consoleOptionValues = consoleOptionValues;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public void setArguments(List<String> arguments) {
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return new ObjectToString(ParseResult.class)
                .addProperty("consoleOptionValues", consoleOptionValues)
                .addProperty("arguments", arguments)
                .generateString();
    }
}
