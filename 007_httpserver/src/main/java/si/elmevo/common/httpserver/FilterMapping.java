package si.elmevo.common.httpserver;

/**
 * Pairs a name with a path; nothing here checks that the name matches any Filter.
 */
public class FilterMapping {

    private String name;
    private String path;

    public FilterMapping() {
    }

    public FilterMapping(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
