package io.voodoo.paper2.qrscanner;

/**
 * Resource class of the scanner module; it defines no resources.
 */
public final class R {
	private R() {
	}
}
