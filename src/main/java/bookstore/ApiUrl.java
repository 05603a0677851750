/*
 * Builds a request URL by joining the fixed host, the API path and the endpoint name.
 */
package bookstore;

public class ApiUrl {

	private final static String host = "http://books.example/MarketSite";
	private static String path = "/api/book/";

	public static String buildUrl(String url) {
		return host + path + url;
	}
}
