/*
 * A named channel on a messenger whose messages use a codec. As a method channel, each message is
 * the UTF-8 JSON {"method": ..., "args": ...}; it reaches the call handler as a ConnectTask whose
 * arguments are the JSON text of args, and the MethodResult answers with the JSON [result] or
 * [code, message, details].
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageChannel {
    public final Messenger messenger;
    public final String name;
    public final JsonCodec codec;
    /**
     * 1 for the app's method channels, 2 for SettingsChannel's message channel; handed to the
     * codec.
     */
    public final int kind;

    public MessageChannel() {
        this(null, null, null, 0);
    }

    public MessageChannel(Messenger messenger, String name, JsonCodec codec, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.kind = kind;
    }

    public void setMethodCallHandler(CallHandler handler) {
        messenger.setMessageHandler(name, (message, reply) -> {
            JSONObject call;
            String method;
            try {
                call = codec.decode(message, kind);
                method = call.getString("method");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid method call", e);
            }
            Object args = call.opt("args");
            handler.onMethodCall(new ConnectTask(method, args == null || args == JSONObject.NULL ? null : args.toString()),
                    new MethodResult() {
                        @Override
                        public void success(Object result) {
                            reply.reply(new JSONArray().put(result).toString().getBytes(StandardCharsets.UTF_8));
                        }

                        @Override
                        public void error(String code, String message, Object details) {
                            reply.reply(new JSONArray().put(code).put(message).put(details == null ? JSONObject.NULL : details)
                                    .toString().getBytes(StandardCharsets.UTF_8));
                        }
                    });
        });
    }

    /**
     * Handles the method calls that arrive on a channel.
     */
    public interface CallHandler {
        void onMethodCall(ConnectTask call, MethodResult result);
    }
}
