/*
 * Serializable user record that exposes its username; UserAuthentication carries it after login.
 */
package si.elmevo.common.web.security;

import java.io.Serializable;

public interface UserData extends Serializable
{
	public String getUsername();
}
