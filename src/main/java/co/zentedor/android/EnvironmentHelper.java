package co.zentedor.android;

/**
 * BUILD selects which case each getter below takes. DEBUG has no case anywhere, so it yields a
 * null server and port and SSL on. The system properties meteor.server, meteor.port and meteor.ssl,
 * where set, override BUILD's choice, so that a run can point the app at a server on this machine.
 */
public class EnvironmentHelper {

	public static final int DEBUG = 0;
	public static final int DEVELOPMENT = 1;
	public static final int STAGING = 2;
	public static final int PRODUCTION = 3;

	public static final int BUILD = PRODUCTION;
	
	public static String getMeteorServer() {
		if (System.getProperty("meteor.server") != null) return System.getProperty("meteor.server");
		String server = null;
		switch (BUILD) {
		case DEVELOPMENT:
			server = "192.168.1.65";
			break;
		case STAGING:
			server = "staging.server.example";
			break;
		case PRODUCTION:
			server = "server.example";
			break;
		}
		
		return server;
	}
	
	public static Integer getMeteorPort() {
		if (System.getProperty("meteor.port") != null) return Integer.valueOf(System.getProperty("meteor.port"));
		Integer port = null;
		switch (BUILD) {
		case DEVELOPMENT:
			port = 3000;
			break;
		case STAGING:
			port = 443;
			break;
		case PRODUCTION:
			port = 443;
			break;
		}
		
		return port;
	}
	
	/**
	 * PRODUCTION and DEBUG have no case here and keep the default of true.
	 */
	public static boolean useSSL() {
		if (System.getProperty("meteor.ssl") != null) return Boolean.parseBoolean(System.getProperty("meteor.ssl"));
		boolean useSSL = true;
		
		switch (BUILD) {
		case DEVELOPMENT:
			useSSL = false;
			break;
		case STAGING:
			useSSL = true;
			break;
		}
		
		return useSSL;
	}
	
}
