/*
 * Holds one response's code, headers, body chunks, body, URL and text.
 */
package unnamed;

final class ResponseData {
    boolean enabled;
    int code;
    String[] headers;
    byte[][] chunks;
    byte[] body;
    String url;
    String text = null;
}
