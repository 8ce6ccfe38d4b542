/*
 * Looks up a principal's secret; null means the principal has none.
 */
package si.elmevo.common.web.servlet.security;

public interface GoogleAuthSecretsRepository {
	
	public String fetchSecret(Object principal);

}
