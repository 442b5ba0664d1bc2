// Stands in for Minecraft 1.8.9 (C01PacketChatMessage) in the game stand-in; never shipped.
package unnamed;

/** A chat line or command, sent to the server. */
public class im implements ff {

    private final String message;

    public im(String message) { this.message = message.length() > 100 ? message.substring(0, 100) : message; }

    @Override
    public String toString() { return "chat " + message; }
}
