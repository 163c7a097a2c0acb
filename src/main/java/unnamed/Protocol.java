/*
 * The protocol a response came over, named as in its status line ("http/1.1").
 */
package unnamed;

public class Protocol {
    public static final Protocol HTTP_1_0 = new Protocol("http/1.0");
    public static final Protocol HTTP_1_1 = new Protocol("http/1.1");
    public final String name;

    public Protocol(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
