/*
 * Checks servlet helpers with Spring's mock request, response and filter chain objects: URL
 * mapping matching, a redirect filter driven by a regular expression, and the cache and download
 * headers a BaseController subclass sets. The redirect case sends one request that matches and one
 * that doesn't, and tells whether the chain was reached from the request the chain recorded.
 */
package si.elmevo.common.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import si.elmevo.common.web.servlet.HttpRedirectFilter;
import si.elmevo.common.web.util.ServletUtil;

class WebHelpersTest {

  /**
   * A subclass, because the test calls the header helpers as members inherited from
   * BaseController.
   */
  static class ReportController extends BaseController {
    void download(HttpServletResponse response) throws IOException {
      addNonCacheHeaders(response);
      addContentDispositionHeader(response, "report.csv");
      response.getOutputStream().write("a;b".getBytes());
    }
  }

  @Test
  void urlPatternsAndRedirects() throws Exception {
    assertTrue(ServletUtil.matchesMapping("/admin/users", "/admin/*"));
    assertFalse(ServletUtil.matchesMapping("/public/users", "/admin/*"));

    MockFilterConfig config = new MockFilterConfig("redirect");
    // The pattern is matched against the whole request URI, context path included:
    // "/shop/old/page" matches "/shop/old/.*", though the path after the context would be
    // "/old/page".
    config.addInitParameter("filter", "/shop/old/.*");
    config.addInitParameter("destination", "/new");
    HttpRedirectFilter filter = new HttpRedirectFilter();
    filter.init(config);

    MockHttpServletRequest old = new MockHttpServletRequest("GET", "/shop/old/page");
    old.setContextPath("/shop");
    MockHttpServletResponse redirected = new MockHttpServletResponse();
    MockFilterChain oldChain = new MockFilterChain();
    filter.doFilter(old, redirected, oldChain);
    // A redirect ends the request, so the chain is never called and records no request.
    assertNull(oldChain.getRequest());
    // The destination is relative to the application, so the context path "/shop" is put in front
    // of "/new".
    assertEquals("/shop/new", redirected.getRedirectedUrl());

    MockFilterChain otherChain = new MockFilterChain();
    MockHttpServletResponse passed = new MockHttpServletResponse();
    filter.doFilter(new MockHttpServletRequest("GET", "/other"), passed, otherChain);
    assertNotNull(otherChain.getRequest());
    assertNull(passed.getRedirectedUrl());
  }

  @Test
  void controllerSendsFileWithoutCaching() throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    new ReportController().download(response);
    assertEquals("attachment; filename=\"report.csv\"", response.getHeader("Content-Disposition"));
    assertEquals("no-cache, no-store, must-revalidate", response.getHeader("Cache-Control"));
    assertEquals("no-cache", response.getHeader("Pragma"));
    assertEquals(0L, response.getDateHeader("Expires"));
    assertEquals("a;b", response.getContentAsString());
  }
}
