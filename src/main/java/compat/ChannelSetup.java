package compat;

/**
 * Called before each ChannelFactory.create.
 */
public class ChannelSetup {
    public static void init() {
        // Nothing needs preparing before a channel is made.
    }
}
