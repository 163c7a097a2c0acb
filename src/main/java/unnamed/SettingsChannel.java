/*
 * Wraps a "flutter/settings" channel that uses the JSON codec on the given messenger, along with a
 * separately created listener channel.
 */
package unnamed;

public final class SettingsChannel
{
    public final MessageChannel channel;
    public final MessageChannel listeners;

    public SettingsChannel(Messenger messenger) {
        this.listeners =new MessageChannel();
        this.channel =new MessageChannel(messenger,"flutter/settings", JsonCodec.INSTANCE,2);
    }
}
