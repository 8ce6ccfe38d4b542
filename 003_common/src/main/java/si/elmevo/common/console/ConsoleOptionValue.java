package si.elmevo.common.console;

import java.util.List;

/**
 * The arguments given to one option, under the option's main name.
 */
public class ConsoleOptionValue {

    private String name;
    private List<String> arguments;

    public ConsoleOptionValue(String name, List<String> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    /**
     * Returns the list given to the constructor, not a copy.
     */
    public List<String> getArguments() {
        return arguments;
    }

}
