/*
 * Passes play commands to the shared player in AccountState.sound only while enabled, and stops
 * the current track whenever it is disabled.
 */
package unnamed;

public abstract class SoundToggle {
    public boolean enabled;

    public final void sendCommand(int cmd) {
        if (enabled) {
            AccountState.sound.playTrack(cmd);
        }
    }

    public static void stopAll() {
        AccountState.sound.stopTrack();
    }

    public final void setEnabled(boolean value) {
        enabled = value;
        if (!enabled) {
            stopAll();
        }
    }
}
