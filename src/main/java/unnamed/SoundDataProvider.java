package unnamed;

/**
 * Gives Session the sound bytes for an index; GameEngine is the one implementer.
 */
public interface SoundDataProvider {
    /**
     * Session passes the index as it stands; nothing here bounds its range.
     */
    byte[] loadSoundData(int index);
}
