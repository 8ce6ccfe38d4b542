/*
 * Attribute names used as the default username and password attributes by the LDAP clients.
 */
package si.elmevo.common.ldap;

public class LdapAttributes {

	public final static String cn = "cn";
	public final static String uid = "uid";
	public final static String userpassword = "userpassword";
	public final static String mail = "mail";
	public final static String mobile = "mobile";

}
