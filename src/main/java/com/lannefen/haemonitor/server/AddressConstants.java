package com.lannefen.haemonitor.server;

import com.lannefen.haemonitor.HAEMonitor;

/**
 * 
 * Definition of inter-oprabilities constants. Example : Host name , ports and
 * addresses.
 * 
 */
public class AddressConstants {

	// Host name of the server:
	public static final String SERVER_HOST_NAME = "service.vendor.example";

	/**
	 * Url used for authentication enrollment and webService Call
	 */
	public static final String SERVER_URL = HAEMonitor.TEST ? "http://test.studio.example/" : "https://service.vendor.example/";

	/**
	 * Url used for shared web service calls
	 */
	public static final String SERVER_URL_COMMON = HAEMonitor.TEST ? "http://common-test.studio.example/" : "http://www.vendor.example/";

	/**
	 * Service end-point
	 */
	public static final String XMLRPC = "xmlrpc.php";

	/**
	 * Url used for plain http text data
	 */
	public static final String SERVER_URL_NOT_SSL = HAEMonitor.TEST ? "http://test.studio.example/" : "http://service.vendor.example/";

	/**
	 * Complete mobile service end-point
	 */
	public static final String SERVICE_URL = SERVER_URL + XMLRPC;

	public static final String FEED_ADDRESS = SERVER_URL_NOT_SSL + "editor-blog/feed";

	public static final String ADVERTISING_ADDRESS = SERVER_URL + "ad/report/email";

	/**
	 * Health portal url
	 */
	public static final String SERVER_HEALTH_PORTAL_URL = HAEMonitor.TEST ? "http://test.studio.example/" : "https://portal.vendor.example/";

}
