package cl.solrezo.net;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
