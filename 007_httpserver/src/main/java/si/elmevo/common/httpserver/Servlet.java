/*
 * Holds a named jakarta Servlet instance and its optional init parameters as a mutable bean.
 */
package si.elmevo.common.httpserver;

import java.util.Map;

public class Servlet {

    private String name;
    private jakarta.servlet.Servlet servlet;
    /**
     * Stored by reference as given; null when the two-argument or no-argument constructor is used.
     */
    private Map<String, String> initParameters;

    public Servlet() {
    }

    public Servlet(String name, jakarta.servlet.Servlet servlet) {
        this.name = name;
        this.servlet = servlet;
    }

    public Servlet(String name, jakarta.servlet.Servlet servlet, Map<String, String> initParameters) {
        this.name = name;
        this.servlet = servlet;
        this.initParameters = initParameters;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public jakarta.servlet.Servlet getServlet() {
        return servlet;
    }

    public void setServlet(jakarta.servlet.Servlet servlet) {
        this.servlet = servlet;
    }

    public Map<String, String> getInitParameters() {
        return initParameters;
    }

    public void setInitParameters(Map<String, String> initParameters) {
        this.initParameters = initParameters;
    }

}
