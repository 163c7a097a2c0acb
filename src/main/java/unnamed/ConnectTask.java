/*
 * One incoming method call: its name and its arguments.
 */
package unnamed;

public final class ConnectTask {
    public final Object method;
    public final Object arguments;

    public ConnectTask(Object method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
