/*
 * Starts the Spring context from context.xml and then the server, fetches "/" over HTTP and checks
 * that the start page comes back as HTML. The server is stopped in finally, before the context
 * closes, so a failed assertion doesn't leave it running.
 */
package si.elmevo.jtekma.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class JettyServerTest
{
	@Test
	void startPageIsServed() throws Exception
	{
		// HOME and user.home point into target (see pom); Settings needs the directory to exist
		new File(System.getProperty("user.home")).mkdirs();
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("/si/elmevo/jtekma/embedded/context.xml"))
		{
			JettyServer jettyServer = new JettyServer();
			jettyServer.start();
			try
			{
				HttpResponse<String> response = HttpClient.newHttpClient().send(
						HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Run.port + "/")).build(),
						HttpResponse.BodyHandlers.ofString());
				assertEquals(200, response.statusCode());
				// The exact header value shows that no charset is appended to text/html.
				assertEquals("text/html", response.headers().firstValue("Content-Type").orElse(null));
				assertTrue(response.body().contains("<title>JTekma</title>"));
			}
			finally
			{
				jettyServer.stop();
			}
		}
	}
}
