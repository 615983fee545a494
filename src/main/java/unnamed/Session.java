/*
 * Holds the shared SoundPlayer instance and a cache of raw data by index. Selecting an index uses
 * cached bytes or fetches them from the loader and caches them, then decodes them into current
 * through a subclass hook. switchIndex wraps selection between the onUnload and onLoaded hooks,
 * but only while the holder is enabled and its lock rule allows it. Disabling releases the current
 * resource.
 */
package unnamed;

import java.util.Vector;

/**
 * Shared indexed-resource holder; the single instance is a SoundPlayer. Subclasses supply decode,
 * isLocked, onLoaded, onUnload and vibrate.
 */
public class Session {
    protected boolean loaded = false;
    protected int currentIndex = -1;
    protected int loopCount = 1;
    private int mode = 0;
    private boolean enabled = true;
    /**
     * Built when the class initialises, so getInstance returns the same SoundPlayer to every
     * caller.
     */
    private static final Session instance = new SoundPlayer();
    protected Object current;
    public static final Session getInstance()
    {
        return instance;
    }

    public final void setMode(int mode)
    {
        this.mode = mode;
    }

    public final void setLoopCount(int loopCount)
    {
        this.loopCount = loopCount;
    }

    public void selectIndex(int index) {
        if(this.currentIndex == index)
            return;
        byte[] data;
        // Loaded resources are cached by index
        if(this.cachedKeys.contains(new Integer(index))) {
            data = (byte[]) this.cachedData.elementAt(this.cachedKeys.indexOf(new Integer(index)));
        } else {
            // setLoader must have been called before any uncached index is selected, because the
            // loader is used directly.
            data = this.loader.loadSoundData(index);
            this.cachedData.addElement(data);
            this.cachedKeys.addElement(new Integer(index));
        }
        this.current = this.decode(data);
    }

    public final void switchIndex(int index)
    {
        // Example: in mode 1, when isLocked returns true, the switch is ignored. Every other mode
        // switches regardless of the lock.
        if(this.enabled && (!this.isLocked() || this.mode != 1)) {
            this.onUnload(this.currentIndex);
            this.selectIndex(index);
            this.onLoaded(index);
        }
    }

    public final void releaseCurrent()
    {
        // -1 marks that nothing is selected, so no unload hook runs.
        if(this.currentIndex == -1)
            return;
        this.onUnload(this.currentIndex);
    }

    public void onSelect(int index)
    {
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        if(!enabled)
            this.releaseCurrent();
    }

    public final boolean isEnabled()
    {
        return this.enabled;
    }

    public final void setLoader(SoundDataProvider loader)
    {
        this.loader = loader;
    }

    protected Object decode(byte[] data) {
        return null;
    }

    protected boolean isLocked() {
        return false;
    }

    protected void onLoaded(int index) {
    }

    private SoundDataProvider loader = null;
    /**
     * cachedData and cachedKeys stay parallel: element i of one is the data for the Integer at
     * element i of the other.
     */
    private Vector cachedData;
    private Vector cachedKeys;
    protected Session() {
        this.cachedData = new Vector();
        this.cachedKeys = new Vector();
    }

    public final void removeCached(int index) {
        Integer key = new Integer(index);
        // The index must be in the cache. Otherwise indexOf returns -1 and removeElementAt throws.
        int position = this.cachedKeys.indexOf(key);
        this.cachedData.removeElementAt(position);
        this.cachedKeys.removeElementAt(position);
    }

    protected final Object getCurrent() {
        return this.current;
    }

    protected void onUnload(int index) {
    }

    public void vibrate(int duration) {
    }

    private static int cacheLimit = 100;
}
