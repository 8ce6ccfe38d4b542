/*
 * Redirects every request whose URI matches the "filter" init parameter to the "destination" init
 * parameter, and passes all other requests down the chain.
 */
package si.elmevo.common.web.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

public class HttpRedirectFilter extends OncePerRequestFilter {

	private Logger log = LoggerFactory.getLogger(HttpRedirectFilter.class);

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		try {
			String uri = request.getRequestURI();
			// Both init parameters are read again on every request, and a null regex makes every
			// request redirect.
			String filterRegex = getFilterConfig().getInitParameter("filter");
			String destination = getFilterConfig().getInitParameter("destination");
			// The destination is context-relative. The regex, however, is matched against the full
			// URI including the context path, and String.matches needs the whole URI to match.
			if (!request.getContextPath().isEmpty())
				destination = request.getContextPath() + destination;
			if (log.isTraceEnabled())
				log.trace("Checking redirect filter for {} against regex {} ",uri,filterRegex);
			if (filterRegex == null || uri.matches(filterRegex)) {
				if (log.isTraceEnabled())
					log.trace("Redirecting {} to {}",uri,destination);
				response.sendRedirect(destination);
				return;
			}
		} catch (Exception ex) {
			// Any failure is logged, and the request then continues down the chain instead of
			// redirecting.
			log.error("Error processing filter",ex);
		}
		filterChain.doFilter(request, response);
	}
}
