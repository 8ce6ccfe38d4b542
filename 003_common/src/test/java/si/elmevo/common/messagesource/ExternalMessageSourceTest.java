/*
 * Loads three property files, for English, Slovenian and Slovenian in Slovenia, into
 * ExternalMessageSource through MapMessageLoader. It checks that an sl_SI lookup takes each key
 * from the most specific file that has it, formats arguments, and falls back to the English
 * default.
 */
package si.elmevo.common.messagesource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;

class ExternalMessageSourceTest {

	@Test
	void fallsBackFromCountryToLanguageToDefault() throws Exception {
		Locale slSI = new Locale("sl", "SI");
		String path = "si/elmevo/common/messagesource/";
		ExternalMessageSource messageSource = new ExternalMessageSource();
		messageSource.setMessageLoader(new MapMessageLoader());
		messageSource.setDefaultLocale(Locale.ENGLISH);
		messageSource.setInitialMessages(Map.of(
				Locale.ENGLISH, new ClassPathResource(path + "messages.properties"),
				new Locale("sl"), new ClassPathResource(path + "messages_sl.properties"),
				slSI, new ClassPathResource(path + "messages_sl_SI.properties")));
		messageSource.afterPropertiesSet();

		assertEquals("Naslov SI", messageSource.getMessage("title", null, slSI));
		assertEquals("Dobrodošli Ana", messageSource.getMessage("welcome", new Object[] { "Ana" }, slSI));
		assertEquals("Bye", messageSource.getMessage("footer", null, slSI));
		assertEquals("Welcome Ana", messageSource.getMessage("welcome", new Object[] { "Ana" }, Locale.ENGLISH));
		// A key found in no file is expected back wrapped in double hashes instead of causing an
		// error.
		assertEquals("##missing##", messageSource.getMessage("missing", null, slSI));
	}
}
