// Stand-in for the Gionee game SDK (com.gionee.gsp): its checked error.
package com.gionee.gsp;

public class GnException extends Exception {
	private static final long serialVersionUID = 1L;

	public GnException(String msg) {
		super(msg);
	}
}
