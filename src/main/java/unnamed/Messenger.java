/*
 * Carries messages between the UI and Java, one handler per channel: send hands a message to the
 * handler set for its channel, and the handler answers through the Reply it is given.
 */
package unnamed;

public interface Messenger {
    void send(String channel, byte[] message, Reply reply);

    void setMessageHandler(String channel, Handler handler);

    /**
     * Receives the messages sent on one channel.
     */
    interface Handler {
        void onMessage(byte[] message, Reply reply);
    }

    /**
     * Takes the answer to one message; null when no handler is set for the channel.
     */
    interface Reply {
        void reply(byte[] answer);
    }
}
