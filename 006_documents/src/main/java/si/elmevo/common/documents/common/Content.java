/*
 * Common serializable base type for every item a Document can hold.
 */
package si.elmevo.common.documents.common;

import java.io.Serializable;

public class Content implements Serializable {

	private static final long serialVersionUID = -684144059567872594L;

}
