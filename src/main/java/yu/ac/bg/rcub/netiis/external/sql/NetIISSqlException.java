/*
 * An unchecked Error for SQL failures, built from a message or a cause; catch (Exception) does not
 * catch it.
 */
package yu.ac.bg.rcub.netiis.external.sql;

public class NetIISSqlException extends Error {
	private static final long serialVersionUID = 1L;

	public NetIISSqlException(String cause) {
		super(cause);
	}

	public NetIISSqlException(Throwable cause) {
		super(cause);
	}
}
