/*
 * Wires a VelocityTextRenderer to classpath templates and a classpath message bundle, then renders
 * one template in two locales. The test shows that the model value and the localized message both
 * reach the output.
 */
package si.elmevo.common.textrenderer.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VelocityTextRendererTest {

	@Test
	void rendersValuesAndLocalizedMessages() throws Exception {
		ResourceLoaderConfiguration resourceLoaderConfiguration = new ResourceLoaderConfiguration();
		resourceLoaderConfiguration.setResourceLoaderClassname(ClasspathResourceLoader.class.getName());
		// The loader root is a classpath package path, so the template name greeting plus the .vm
		// suffix is looked up under it.
		resourceLoaderConfiguration.setConfiguration(Map.of(ClasspathResourceLoader.PATH, "/si/elmevo/common/textrenderer/velocity"));
		ClasspathMessageLoader messageLoader = new ClasspathMessageLoader();
		messageLoader.setBaseName("si.elmevo.common.textrenderer.velocity.messages");

		VelocityTextRenderer renderer = new VelocityTextRenderer();
		renderer.setResourceLoaderConfiguration(resourceLoaderConfiguration);
		renderer.setMessageLoader(messageLoader);
		renderer.setSuffix(".vm");
		// Called after every setter, as a container would, so all settings are in place when it
		// runs.
		renderer.afterPropertiesSet();

		Map<String, Object> model = Map.of("name", "World");
		assertEquals("Hello, World! You have 3 messages", renderer.renderText("greeting", model, Locale.ENGLISH));
		// Same template and model with a Slovenian locale: only the message text changes, and the
		// model value appears as given.
		assertEquals("Zdravo, World! Imate 3 sporocil", renderer.renderText("greeting", model, new Locale("sl")));
	}
}
