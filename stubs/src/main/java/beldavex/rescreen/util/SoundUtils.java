// Stand-in for BeldaVex's ReScreen framework (not published): UI sounds. There is no sound device here, so playing
// a sound does nothing.
package beldavex.rescreen.util;

public class SoundUtils {
    public static void playSound(Sound sound) {
    }
}
