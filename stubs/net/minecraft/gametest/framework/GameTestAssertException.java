// Stand-in for Minecraft's GameTestAssertException: what a failed game test assertion throws (see README).
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
