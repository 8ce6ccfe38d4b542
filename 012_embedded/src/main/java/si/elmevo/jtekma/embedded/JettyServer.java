/*
 * Starts an HttpServer on Run.port with two servlets: one serving files from a classpath folder,
 * mapped to "/", and one mapped to the empty path that forwards to /index.html. A request for the
 * root therefore gets the start page, delivered by the file servlet. stop needs start to have run
 * first, because only start sets the server field.
 */
package si.elmevo.jtekma.embedded;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import si.elmevo.common.httpserver.HttpServer;
import si.elmevo.common.httpserver.ResourceServlet;
import si.elmevo.common.httpserver.Servlet;
import si.elmevo.common.httpserver.ServletMapping;

/**
 * Serves the program's page from the classpath on Run.port; "/" shows the start page.
 */
public class JettyServer
{
	private HttpServer	httpServer;

	public void start() throws Exception
	{
		httpServer = new HttpServer(Run.port);
		httpServer.addServlet(new Servlet("resources", new ResourceServlet("/si/elmevo/jtekma/embedded/web")));
		httpServer.addServlet(new Servlet("startPage", new HttpServlet()
		{
			private static final long serialVersionUID = 1L;

			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
			{
				req.getRequestDispatcher("/index.html").forward(req, resp);
			}
		}));
		httpServer.addServletMapping(new ServletMapping("resources", "/"), new ServletMapping("startPage", ""));
		httpServer.start();
	}

	public void stop() throws Exception
	{
		httpServer.stop();
	}
}
