/*
 * Chains two ClasspathTemplateLoaders in a ListTemplateLoader behind a FreeMarker Configuration
 * and renders hello.ftl with name set to World. The first loader looks under /si/elmevo/common
 * with tryGlobal off. The second, under the freemarker package, serves the short name, and the
 * full path is resolved from the classpath root.
 */
package si.elmevo.common.freemarker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import freemarker.template.Configuration;

class ClasspathTemplateLoaderTest {

	@Test
	void loadsTemplatesFromTheClasspathAndTheRoot() throws Exception {
		ClasspathTemplateLoader elsewhere = new ClasspathTemplateLoader();
		elsewhere.setResourcePath("/si/elmevo/common");
		elsewhere.setTryGlobal(false);
		ClasspathTemplateLoader templates = new ClasspathTemplateLoader();
		templates.setResourcePath("/si/elmevo/common/freemarker");
		ListTemplateLoader loader = new ListTemplateLoader();
		loader.setTemplateLoaders(List.of(elsewhere, templates));

		// The version constant sets FreeMarker's incompatible-improvements level for this
		// configuration.
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_32);
		configuration.setTemplateLoader(loader);

		assertEquals("Hello World!", render(configuration, "hello.ftl"));
		// not under the resource path: found from the classpath root
		assertEquals("Hello World!", render(configuration, "si/elmevo/common/freemarker/hello.ftl"));
	}

	private static String render(Configuration configuration, String name) throws Exception {
		StringWriter writer = new StringWriter();
		// The data model maps "name" to "World"; the expected "Hello World!" depends on the
		// template using that value.
		configuration.getTemplate(name).process(Map.of("name", "World"), writer);
		return writer.toString();
	}
}
