/*
 * Splits a command-line string array into option values and plain positional arguments, and can
 * check the result against declared limits. The parser holds ConsoleOption definitions, a
 * case-sensitivity flag and positional-count limits. Both parse and parseAndValidate run the
 * private parse, which first rejects duplicate option names or aliases and then walks the tokens
 * once, giving each option token the following tokens until its argument capacity is reached. With
 * validation on, it then checks positional counts, required options and each option's minimum
 * argument count, throwing IllegalArgumentException at the first failure. The outcome is a
 * ParseResult whose map is keyed by each option's main name.
 */
package si.elmevo.common.console;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.elmevo.common.objects.ObjectToString;
import si.elmevo.common.utils.CollectionUtil;

public class ConsoleArgumentParser {

    /**
     * When false, tokens are matched to names and aliases ignoring case, and result map keys are
     * the lowercased main names.
     */
    private boolean caseSensitive = true;

    /**
     * General arguments count - only the number of arguments that are not bound to options
     */
    private int minimumArguments = 0;
    /**
     * Integer.MAX_VALUE leaves the positional count unbounded unless set; like the minimum, it is
     * only checked by parseAndValidate.
     */
    private int maximumArguments = Integer.MAX_VALUE;

    /**
     * Lookup scans this list in order and returns the first option that matches.
     */
    private List<ConsoleOption> consoleOptions = new LinkedList<>();

    public ConsoleArgumentParser() {
        super();
    }

    public ConsoleArgumentParser(ConsoleOption... consoleOptions) {
        this(Arrays.asList(consoleOptions));
    }

    /**
     * Copies the elements into the parser's own list, so later changes to the passed collection
     * are not seen here.
     */
    public ConsoleArgumentParser(Collection<ConsoleOption> consoleOptions) {
        super();
        this.consoleOptions.addAll(consoleOptions);
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public int getMinimumArguments() {
        return minimumArguments;
    }

    public void setMinimumArguments(int minimumArguments) {
        this.minimumArguments = minimumArguments;
    }

    public int getMaximumArguments() {
        return maximumArguments;
    }

    public void setMaximumArguments(int maximumArguments) {
        this.maximumArguments = maximumArguments;
    }

    /**
     * Returns the live list, so edits to it affect later parses.
     */
    public List<ConsoleOption> getConsoleOptions() {
        return consoleOptions;
    }

    /**
     * Stores the given list itself; with null, getOptionByName finds nothing, so every token
     * starting with a dash fails as an unknown option.
     */
    public void setConsoleOptions(List<ConsoleOption> consoleOptions) {
        this.consoleOptions = consoleOptions;
    }

    /**
     * Any exception from parseAndValidate gives false, whether from a duplicate definition, an
     * unknown option or a count check, so the caller cannot tell which rule failed.
     */
    public boolean validate(String[] args) {
        try {
            parseAndValidate(args);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For each option in list order the main name is tried before the aliases, and the first hit
     * wins. The whole token is compared, so names and aliases must include their leading dash,
     * e.g. "-o". A null return becomes an unknown-option error in parse.
     */
    private ConsoleOption getOptionByName(String optionName) {
        if (consoleOptions == null) {
            return null;
        }

        for (ConsoleOption consoleOption : consoleOptions) {
            if (isCaseSensitive()) {
                if (optionName.equals(consoleOption.getName())) {
                    return consoleOption;
                } else {
                    if (CollectionUtil.isNotEmpty(consoleOption.getAliases())) {
                        for (String alias : consoleOption.getAliases()) {
                            if (optionName.equals(alias)) {
                                return consoleOption;
                            }
                        }
                    }
                }
            } else {
                if (optionName.equalsIgnoreCase(consoleOption.getName())) {
                    return consoleOption;
                } else {
                    if (CollectionUtil.isNotEmpty(consoleOption.getAliases())) {
                        for (String alias : consoleOption.getAliases()) {
                            if (optionName.equalsIgnoreCase(alias)) {
                                return consoleOption;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    public ParseResult parse(String[] args) {
        return parse(args, false);
    }

    public ParseResult parseAndValidate(String[] args) {
        return parse(args, true);
    }

    /**
     * currentConsoleOption is the option still able to take arguments. Example with "-f" allowing
     * 2 arguments: "-f a b c d" gives -f=[a, b]; "c" finds it full, clears it and becomes
     * positional, and "d" is positional because no option is current.
     */
    private ParseResult parse(String[] args, boolean validate) {
        // Runs before any token is read, so a misconfigured parser fails even when args is empty.
        validateConsoleOptions();

        // LinkedHashMap keeps options in the order they first appear on the command line.
        Map<String, ConsoleOptionValue> consoleOptionValues = new LinkedHashMap<>();
        List<String> normalArguments = new LinkedList<>();

        boolean allNormalArguments = false;
        ConsoleOption currentConsoleOption = null;
        ConsoleOptionValue currentConsoleOptionValue = null;

        for (String argument : args) {
            // after this argument all arguments are normal arguments, not options,
            // so that arguments starting with "-" can be given
            if ("--".equals(argument)) {
                // The "--" token itself is not recorded; a later "--" only sets the flag again and
                // is dropped too.
                allNormalArguments = true;
            } else {
                if (allNormalArguments) {
                    normalArguments.add(argument);
                } else {
                    // Any token starting with a dash, including "-" alone or a negative number
                    // such as "-5", must name a known option here; such values can only be passed
                    // after "--".
                    if (argument.startsWith("-")) {
                        currentConsoleOption = getOptionByName(argument);

                        if (currentConsoleOption == null) {
                            throw new IllegalArgumentException("Unknown option '" + argument + "'");
                        }

                        // The key is the main name even when the option was given by an alias, so
                        // every spelling of one option shares a single entry.
                        final String optionName;
                        if (isCaseSensitive()) {
                            optionName = currentConsoleOption.getName();
                        } else {
                            optionName = currentConsoleOption.getName().toLowerCase();
                        }

                        // A repeated option reuses its entry, so its arguments accumulate across
                        // occurrences and count against one capacity.
                        currentConsoleOptionValue = consoleOptionValues.get(optionName);

                        if (currentConsoleOptionValue == null) {
                            currentConsoleOptionValue = new ConsoleOptionValue(optionName, new LinkedList<>());
                            consoleOptionValues.put(optionName, currentConsoleOptionValue);
                        }
                    } else {
                        // A positional token either comes before any option or follows an option
                        // that was cleared once full.
                        if (currentConsoleOption == null) {
                            normalArguments.add(argument);
                        } else {
                            // if we have enough arguments for current option, make it normal
                            if (currentConsoleOption.getNumberOfAllArguments() <= currentConsoleOptionValue.getArguments().size()) {
                                currentConsoleOption = null;
                                currentConsoleOptionValue = null;
                                normalArguments.add(argument);
                            } else {
                                currentConsoleOptionValue.getArguments().add(argument);
                            }
                        }
                    }
                }
            }
        }

        if (validate) {
            // Only positional tokens are counted here; tokens bound to options never count toward
            // these limits.
            if (normalArguments.size() > getMaximumArguments()) {
                throw new IllegalArgumentException("Argument count of " + normalArguments.size() + " is higher than " + getMaximumArguments() + " allowed");
            }
            if (normalArguments.size() < getMinimumArguments()) {
                throw new IllegalArgumentException("Argument count of " + normalArguments.size() + " is lower than " + getMinimumArguments() + " required");
            }
        }

        if (consoleOptions != null) {
            // Iterates the definitions rather than the map so that required options that never
            // appeared are found.
            for (ConsoleOption consoleOption : consoleOptions) { // not optimal, but simple
                ConsoleOptionValue consoleArgument;

                if (isCaseSensitive()) {
                    consoleArgument = consoleOptionValues.get(consoleOption.getName());
                } else {
                    consoleArgument = consoleOptionValues.get(consoleOption.getName().toLowerCase());
                }

                if (validate) {
                    if (consoleOption.isRequired() && (consoleArgument == null)) {
                        throw new IllegalArgumentException("Required option '" + consoleOption.getName() + "' is missing");
                    }
                }

                // Options that were absent from the command line skip the minimum-argument check
                // below.
                if (consoleArgument == null) {
                    continue;
                }

                if (validate) {
                    // Example: an option needing 2 arguments given as "-f a" at the end of args
                    // collects one argument and fails here.
                    if (consoleOption.getNumberOfRequiredArguments() > consoleArgument.getArguments().size()) {
                        throw new IllegalArgumentException("Required arguments for option '" + consoleOption.getName() + "' is " + consoleArgument.getArguments().size() + " that is lower than required " + consoleOption.getNumberOfRequiredArguments());
                    }
                }
            }
        }

        return new ParseResult(consoleOptionValues, normalArguments);
    }

    /**
     * Names and aliases of all options go into one set, so an alias that matches any name, even
     * its own option's name, throws. When case-insensitive, "-V" and "-v" clash. Duplicate aliases
     * inside one option are already merged by that option's set and are not reported.
     */
    private void validateConsoleOptions() {
        if (CollectionUtil.isEmpty(consoleOptions)) {
            return;
        }

        Set<String> allOptionsNames = new HashSet<>(); // not optimal, but simple

        for (ConsoleOption consoleOption : consoleOptions) {
            if (isCaseSensitive()) {
                if (!allOptionsNames.add(consoleOption.getName())) {
                    throw new IllegalArgumentException("Option '" + consoleOption.getName() + "' is defined multiple times");
                }
                if (CollectionUtil.isNotEmpty(consoleOption.getAliases())) {
                    for (String alias : consoleOption.getAliases()) {
                        if (!allOptionsNames.add(alias)) {
                            throw new IllegalArgumentException("Option '" + alias + "' is defined multiple times");
                        }
                    }
                }
            } else {
                if (!allOptionsNames.add(consoleOption.getName().toLowerCase())) {
                    throw new IllegalArgumentException("Option '" + consoleOption.getName() + "' is defined multiple times");
                }
                if (CollectionUtil.isNotEmpty(consoleOption.getAliases())) {
                    for (String alias : consoleOption.getAliases()) {
                        if (!allOptionsNames.add(alias.toLowerCase())) {
                            throw new IllegalArgumentException("Option '" + alias + "' is defined multiple times");
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return new ObjectToString(ConsoleArgumentParser.class)
                .addProperty("caseSensitive", caseSensitive)
                .addProperty("minimumArguments", minimumArguments)
                .addProperty("maximumArguments", maximumArguments)
                .addProperty("consoleOptions", consoleOptions)
                .generateString();
    }
}
