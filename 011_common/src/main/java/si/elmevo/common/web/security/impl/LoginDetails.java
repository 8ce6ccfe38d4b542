package si.elmevo.common.web.security.impl;

import java.io.Serializable;

/**
 * Details of a login, kept with the UserAuthentication.
 */
public class LoginDetails implements Serializable
{
	/**
	 * A fixed id keeps serialized forms readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
}
