/*
 * Adds a second verification step after Spring Security authentication and records success in the
 * session under "ASF_" plus the filter name. Each request first takes the current non-anonymous
 * authentication; with afterNormalAuthentication set, requests lacking one pass straight through.
 * Requests to the login page redirect to the success page when the step is already done or not
 * needed. Otherwise a GET sends a code and a POST checks it, both through the configured
 * AdditionalSecurityProvider. Other pages not in allowPages, and in protectPages when that is set,
 * redirect to the login page until the session carries the flag.
 */
package si.elmevo.common.web.servlet.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.web.filter.GenericFilterBean;

import si.elmevo.common.web.util.ServletUtil;

public class AdditionalSecurityFilter extends GenericFilterBean {
	
	private Logger log  = LoggerFactory.getLogger(AdditionalSecurityFilter.class);
	
	private static final String ATTRIBUTEPREFIX = "ASF_";
	
	private AdditionalSecurityProvider additionalSecurityProvider;
	/**
	 * When true, the filter leaves requests alone until normal login has produced an
	 * authenticated, non-anonymous Authentication; when false, the provider may be called with a
	 * null principal.
	 */
	private boolean afterNormalAuthentication = true;
	/**
	 * All page paths are compared and redirected context-relative; successPage defaults to the
	 * root, and codeParameter names the POST field holding the entered code.
	 */
	private String loginPage, successPage = "/", failurePage, codeParameter = "securityCode";
	/**
	 * allowPages are never gated; a null protectPages gates every other page, otherwise only the
	 * matching ones.
	 */
	private String[] allowPages, protectPages;
	/**
	 * Optional; when set, it is told of login success once the code is accepted.
	 */
	private RememberMeServices rememberMeServices;
	
	public AdditionalSecurityProvider getAdditionalSecurityProvider() {
		return additionalSecurityProvider;
	}
	public void setAdditionalSecurityProvider(AdditionalSecurityProvider additionalSecurityProvider) {
		this.additionalSecurityProvider = additionalSecurityProvider;
	}
	public boolean isAfterNormalAuthentication() {
		return afterNormalAuthentication;
	}
	public void setAfterNormalAuthentication(boolean afterNormalAuthentication) {
		this.afterNormalAuthentication = afterNormalAuthentication;
	}
	public String getLoginPage() {
		return loginPage;
	}
	public void setLoginPage(String loginPage) {
		this.loginPage = loginPage;
	}
	public String getSuccessPage() {
		return successPage;
	}
	public void setSuccessPage(String successPage) {
		this.successPage = successPage;
	}
	public String getFailurePage() {
		return failurePage;
	}
	public void setFailurePage(String failurePage) {
		this.failurePage = failurePage;
	}
	public String getCodeParameter() {
		return codeParameter;
	}
	public void setCodeParameter(String codeParameter) {
		this.codeParameter = codeParameter;
	}
	public String[] getAllowPages() {
		return allowPages;
	}
	public void setAllowPages(String[] allowPages) {
		this.allowPages = allowPages;
	}
	public String[] getProtectPages() {
		return protectPages;
	}
	public void setProtectPages(String[] protectPages) {
		this.protectPages = protectPages;
	}
	public RememberMeServices getRememberMeServices() {
		return rememberMeServices;
	}
	public void setRememberMeServices(RememberMeServices rememberMeServices) {
		this.rememberMeServices = rememberMeServices;
	}
	
	@Override
	public void afterPropertiesSet() throws ServletException {
		// doFilter dereferences both the provider and loginPage on every gated request, so they
		// are required at startup.
		if (additionalSecurityProvider == null)
			throw new IllegalArgumentException("Property 'additionalSecurityProvider' is requied");
		if (loginPage == null)
			throw new IllegalArgumentException("Property 'loginPage' is requied");
		super.afterPropertiesSet();
	}

	/**
	 * Spring Security's anonymous token is treated as no authentication, so anonymous visitors
	 * count as not logged in.
	 */
	public Authentication getAuthentication (ServletRequest request, ServletResponse response, FilterChain chain) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication instanceof AnonymousAuthenticationToken)
			authentication = null;
		return authentication;
	}
	
	public Object getSessionAttribute (HttpServletRequest request, String key) {
		// getSession(false) keeps a mere check from creating a session for visitors who have none.
		HttpSession session = request.getSession(false);
		if (session == null)
			return null;
		return session.getAttribute(key);
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String filterName = getFilterName();
		log.trace("Do filter: {}", filterName);
		
		Authentication authentication = getAuthentication(request, response, chain);
		
		if (authentication == null && isAfterNormalAuthentication()) {
			log.trace("Not checking - normal authentication requied");
			//first normal authentication filter is needed
			chain.doFilter(request, response);
			return;
		}
		// A present but unauthenticated token is handled the same way as a missing one.
		if (authentication != null && !authentication.isAuthenticated() && isAfterNormalAuthentication()) {
			log.trace("Not checking - normal authentication requied");
			//first normal authentication filter is needed
			chain.doFilter(request, response);
			return;
		}
		
		//is user secondary authetnicated already (on previous request)
		String filterSessionAttributeName = ATTRIBUTEPREFIX+filterName;
		
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		HttpServletResponse httpServletResponse = (HttpServletResponse) response;
		boolean isAuthenticated = false;
		// Any non-null value under the key counts as completed; this class always stores
		// Boolean.TRUE.
		if (getSessionAttribute(httpServletRequest, filterSessionAttributeName) != null) {
			isAuthenticated = true;
		}
		log.trace("Is authenticated: {}", isAuthenticated);
		
		String requestURI = httpServletRequest.getRequestURI();
		String contextPath = httpServletRequest.getContextPath();
		
		// Example: context "/app" and URI "/app/verify" give "/verify", which is then compared
		// exactly with loginPage.
		if (!contextPath.isEmpty() && requestURI.startsWith(contextPath))
			requestURI = requestURI.substring(contextPath.length());

		
		log.trace("RequestURI: {}", requestURI);
		if (getLoginPage().equals(requestURI)) {
			if (isAuthenticated) {
				//he is already authenticated
				log.trace("Already authenticated - redirecting to success page");
				httpServletResponse.sendRedirect(contextPath+successPage);
				return;
			} else {
				//ok, this is our page - do we need to do something?
				Object principal = authentication != null ? authentication.getPrincipal() : null;
				// The principal is null when afterNormalAuthentication is false and no one is
				// logged in; a provider that needs no check then marks the session as passed and
				// redirects.
				if (!getAdditionalSecurityProvider().isSecurityCheckNeeded(principal)) {
					log.trace("Security check not needed - redirecting to success page");
					//not needed, redirect to success
					httpServletRequest.getSession().setAttribute(filterSessionAttributeName,Boolean.TRUE);
					httpServletResponse.sendRedirect(contextPath+successPage);
					return;
				} else {
					// Methods other than POST and GET skip both branches and fall through to the
					// allow and protect checks below.
					if (httpServletRequest.getMethod().equalsIgnoreCase("POST")) {
						log.trace("Cheking security code");
						String securityCode = httpServletRequest.getParameter(codeParameter);
						if (getAdditionalSecurityProvider().checkSecurityCode(principal, securityCode)) {
							// The session flag is set before the redirect, so the success page and
							// every later page pass without another check.
							log.trace("Correct security code - redirecting to success page");
							//autnetication complete
							httpServletRequest.getSession().setAttribute(filterSessionAttributeName,Boolean.TRUE);
			
							//tell the remember me service also
							if (getRememberMeServices() != null) {
								log.trace("Notifying remember me service");
								getRememberMeServices().loginSuccess(httpServletRequest, httpServletResponse, authentication);
							}
							
							httpServletResponse.sendRedirect(contextPath+successPage);
							return;
						} else {
							log.trace("Invalid security code - redirecting to failure page");
							// The provider hook runs before redirecting; with no failurePage the
							// user is sent back to the login page to try again.
							getAdditionalSecurityProvider().invalidSecurityCodeEntered(principal);
							
							if (getFailurePage() != null) {
								httpServletResponse.sendRedirect(contextPath+failurePage);
							} else {
								httpServletResponse.sendRedirect(contextPath+getLoginPage());
							}
							return;
						}
					} else if (httpServletRequest.getMethod().equalsIgnoreCase("GET")) {
						log.trace("Send security code to user: [{}]",principal);
						//ok, manual security check - send the code to the user
						getAdditionalSecurityProvider().sendSecurityCodeToUser(principal);
						// The GET continues down the chain so the login page itself is rendered;
						// whether a code is actually sent each time is up to the provider.
						chain.doFilter(request, response);
						return;
					}
				}
			}
		}
		
		//does this url should be unprotected?
		if (getAllowPages() != null && ServletUtil.matchesMapping(requestURI, getAllowPages())) {
			//lets do nothing :)
		} else {
			//does it need to check filter?
			if (!isAuthenticated) {
				Object principal = authentication != null ? authentication.getPrincipal() : null;
				if (getProtectPages() == null || ServletUtil.matchesMapping(requestURI, getProtectPages())) {
					// needed for this url
					if (getAdditionalSecurityProvider().isSecurityCheckNeeded(principal)) {
						// yup, has to pay the fare - redirect him above
						log.trace("Redirecting to login page");
						// Example: context "/app" and loginPage "/verify" redirect to
						// "/app/verify".
						httpServletResponse.sendRedirect(contextPath+getLoginPage());
						return;
					} else {
						// ok, let him continue (he is not protected)
						if (authentication != null) {
							// Even when no check is needed, the flag is stored only for a
							// logged-in user, so requests without authentication are evaluated
							// again each time.
							httpServletRequest.getSession().setAttribute(filterSessionAttributeName, Boolean.TRUE);
						}
					}
				}
			}
		}

		// Reached for allowed pages, flagged sessions, pages outside protectPages and users
		// needing no check.
		chain.doFilter(request, response);
	}
	
	/**
	 * Lets other code mark the second step as done under the same key doFilter checks;
	 * getSession() creates a session if none exists.
	 */
	public void addUserAuthenticatedFlag(HttpServletRequest request) {
		HttpSession httpSession = request.getSession();
		httpSession.setAttribute(ATTRIBUTEPREFIX+getFilterName(), Boolean.TRUE);
		
	}
	
	/**
	 * Uses getSession(), so unlike getSessionAttribute it creates a session when none exists
	 * before testing the flag.
	 */
	public boolean isUserAuthenticated(HttpServletRequest request) {
		HttpSession httpSession = request.getSession();
		return httpSession.getAttribute(ATTRIBUTEPREFIX+getFilterName()) != null;
	}
}
