/*
 * Describes one command-line option for ConsoleArgumentParser: its main name, optional aliases,
 * whether it must appear, and how many following tokens it needs at minimum and may take at most.
 * The constructors cover combinations of these. Those given only a required count use it as the
 * maximum too, so the option takes exactly that many.
 */
package si.elmevo.common.console;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import si.elmevo.common.objects.ObjectToString;

public class ConsoleOption {

    /**
     * Matched against the whole token including its leading dash, and used, lowercased when the
     * parser ignores case, as the key of the parsed value.
     */
    private String name;
    /**
     * Null until set. The constructors copy the given collection into a LinkedHashSet, keeping
     * order and dropping duplicates; passing a null collection to them throws
     * NullPointerException.
     */
    private Set<String> aliases;

    private boolean required = false;
    /**
     * Minimum number of arguments, checked only by parseAndValidate and only when the option
     * appears.
     */
    private int numberOfRequiredArguments = 0;
    /**
     * Maximum number of tokens the parser binds to this option; the default 0 makes it a flag, so
     * the next plain token is positional.
     */
    private int numberOfAllArguments = 0;

    public ConsoleOption() {
        super();
    }

    public ConsoleOption(String name) {
        super();
        this.name = name;
    }

    public ConsoleOption(String name, Collection<String> aliases) {
        super();
        this.name = name;
        this.aliases = new LinkedHashSet<>(aliases);
    }

    public ConsoleOption(String name, boolean required) {
        super();
        this.name = name;
        this.required = required;
    }

    public ConsoleOption(String name, Collection<String> aliases, boolean required) {
        super();
        this.name = name;
        this.aliases = new LinkedHashSet<>(aliases);
        this.required = required;
    }

    /**
     * Minimum and maximum are set equal, e.g. 1 gives an option that takes exactly one value.
     */
    public ConsoleOption(String name, boolean required, int numberOfRequiredArguments) {
        super();
        this.name = name;
        this.required = required;
        this.numberOfRequiredArguments = numberOfRequiredArguments;
        this.numberOfAllArguments = numberOfRequiredArguments;
    }

    public ConsoleOption(String name, Collection<String> aliases, boolean required, int numberOfRequiredArguments) {
        super();
        this.name = name;
        this.aliases = new LinkedHashSet<>(aliases);
        this.required = required;
        this.numberOfRequiredArguments = numberOfRequiredArguments;
        this.numberOfAllArguments = numberOfRequiredArguments;
    }

    /**
     * Here the maximum is given separately, e.g. (name, false, 1, 3) takes between one and three
     * following tokens.
     */
    public ConsoleOption(String name, boolean required, int numberOfRequiredArguments, int numberOfAllArguments) {
        super();
        this.name = name;
        this.required = required;
        this.numberOfRequiredArguments = numberOfRequiredArguments;
        this.numberOfAllArguments = numberOfAllArguments;
    }

    public ConsoleOption(String name, Collection<String> aliases, boolean required, int numberOfRequiredArguments, int numberOfAllArguments) {
        super();
        this.name = name;
        this.aliases = new LinkedHashSet<>(aliases);
        this.required = required;
        this.numberOfRequiredArguments = numberOfRequiredArguments;
        this.numberOfAllArguments = numberOfAllArguments;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the given set itself, unlike the constructors, which copy.
     */
    public void setAliases(Set<String> aliases) {
        this.aliases = aliases;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    /**
     * Creates an insertion-ordered set on first use, so it also works after constructors that
     * leave aliases null.
     */
    public void addAliases(Collection<String> aliases) {
        if (this.aliases == null) {
            this.aliases = new LinkedHashSet<>();
        }
        this.aliases.addAll(aliases);
    }

    public void addAliases(String... aliases) {
        addAliases(Arrays.asList(aliases));
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getNumberOfRequiredArguments() {
        return numberOfRequiredArguments;
    }

    public void setNumberOfRequiredArguments(int numberOfRequiredArguments) {
        this.numberOfRequiredArguments = numberOfRequiredArguments;
    }

    public int getNumberOfAllArguments() {
        return numberOfAllArguments;
    }

    public void setNumberOfAllArguments(int numberOfAllArguments) {
        this.numberOfAllArguments = numberOfAllArguments;
    }

    @Override
    public String toString() {
        return new ObjectToString(ConsoleOption.class)
                .addProperty("name", name)
                .addProperty("aliases", aliases)
                .addProperty("required", required)
                .addProperty("numberOfRequiredArguments", numberOfRequiredArguments)
                .addProperty("numberOfAllArguments", numberOfAllArguments)
                .generateString();
    }

}
