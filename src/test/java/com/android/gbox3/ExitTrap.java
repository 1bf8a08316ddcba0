package com.android.gbox3;

import java.security.Permission;

/**
 * Turns System.exit into a SecurityException for the length of a test, counting the attempts.
 */
public class ExitTrap extends SecurityManager {
	public int exits;

	public static ExitTrap install() {
		ExitTrap trap = new ExitTrap();
		System.setSecurityManager(trap);
		return trap;
	}

	public void uninstall() {
		System.setSecurityManager(null);
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		exits++;
		throw new SecurityException("exit " + status);
	}
}
