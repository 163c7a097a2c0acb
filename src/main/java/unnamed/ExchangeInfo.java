/*
 * The exchange that carried a response.
 */
package unnamed;

public class ExchangeInfo {
}
