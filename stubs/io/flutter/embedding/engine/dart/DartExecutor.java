/*
 * Stand-in for the Flutter engine's messenger: a message sent on a channel goes to the handler set
 * for that channel, on the calling thread, and its reply comes back through the given Reply (null
 * when the channel has no handler).
 */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import unnamed.Messenger;

public class DartExecutor implements Messenger {
    public final Map<String, Messenger.Handler> handlers = new HashMap<>();

    @Override
    public void send(String channel, byte[] message, Messenger.Reply reply) {
        Messenger.Handler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    @Override
    public void setMessageHandler(String channel, Messenger.Handler handler) {
        handlers.put(channel, handler);
    }
}
