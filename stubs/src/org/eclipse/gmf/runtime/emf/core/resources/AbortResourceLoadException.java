/*
 * Stand-in for the GMF runtime class, which no registry serves: thrown to abort a load; the
 * cause tells why.
 */
package org.eclipse.gmf.runtime.emf.core.resources;

public class AbortResourceLoadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AbortResourceLoadException(Throwable cause) {
		super(cause);
	}
}
