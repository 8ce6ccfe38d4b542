/*
 * Plain bean naming a servlet filter and its class, with optional init parameters. Its name is
 * what a FilterMapping refers to, and the tests pair "f" in both. The server creates the filter
 * from the class name and passes it the parameters; in the test this gives TagFilter its tag.
 */
package si.elmevo.common.httpserver;

import java.util.Map;

public class Filter {

    private String name;
    private String className;
    private Map<String, String> initParameters;

    public Filter() {
    }

    /**
     * initParameters stays null with this constructor and with the no-argument one.
     */
    public Filter(String name, String className) {
        this.name = name;
        this.className = className;
    }

    public Filter(String name, String className, Map<String, String> initParameters) {
        this.name = name;
        this.className = className;
        // The map is stored by reference, so later changes to it are seen through
        // getInitParameters.
        this.initParameters = initParameters;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Map<String, String> getInitParameters() {
        return initParameters;
    }

    public void setInitParameters(Map<String, String> initParameters) {
        this.initParameters = initParameters;
    }

}
