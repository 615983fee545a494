/*
 * Checks on the running MIDlet that answering sound on at the prompt starts menu music as sound 0,
 * that GameEngine.vibrate reaches the device, and that turning Sound and Vibration off in Options
 * stops both. A proxy around the emulator's Device records vibrate calls while passing every call
 * on. The key presses rely on each other, since each assumes the screen and cursor the previous
 * ones left.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Job 7: sound through javax.microedition.media, vibration through Display.vibrate, and the options that stop them. */
public class SoundTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
    }

    @Test
    public void menuMusicPlaysAndTheOptionsStopSoundAndVibration() throws Exception
    {
        Session s = Session.getInstance();
        // The prompt must still be up, so this needs a phone whose prompt is unanswered; FIRE
        // picks on.
        assertTrue("sound prompt", Phone.waitState(1, 10000));
        Phone.key(Phone.FIRE); // "on"
        assertTrue("front-end", Phone.waitState(4, 30000));
        // Polls at most 40 times 50 ms, two seconds, for sound 0 to start.
        for (int t = 0; t < 40 && s.currentIndex != 0; t++)
            Phone.waitMs(50);
        assertEquals("menu music is sound 0", 0, s.currentIndex);
        Player music = (Player) s.current;
        // started (a host with an audio device may have played the short file to its end already)
        assertTrue(music.getState() == Player.STARTED || music.getState() == Player.PREFETCHED);

        // the device records the vibrate calls Display.vibrate hands it
        final Device device = DeviceFactory.getDevice();
        final Vector vibrations = new Vector();
        // The original device still does the work, so the emulator behaves as before.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable
                    {
                        if (m.getName().equals("vibrate"))
                            vibrations.addElement(a[0]);
                        return m.invoke(device, a);
                    }
                }));
        try
        {
            GameEngine.vibrate(500);
            assertEquals("[500]", vibrations.toString());

            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE); // Options
            assertEquals(5, Game.currentScreen);
            Phone.key(Phone.FIRE); // Sound: off
            assertFalse(GameEngine.soundOn);
            assertFalse(s.isEnabled());
            assertEquals(-1, s.currentIndex);
            assertEquals("music stopped and closed", Player.CLOSED, music.getState());
            // With sound off, playSound starts nothing, so the index stays -1.
            GameEngine.playSound(1, 0);
            assertEquals("no sound while off", -1, s.currentIndex);

            Phone.key(Phone.DOWN);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE); // Vibration: off
            assertFalse(Game.vibration);
            GameEngine.vibrate(500);
            // Still only the one 500 recorded before.
            assertEquals("no vibration while off", 1, vibrations.size());
        }
        finally
        {
            // Put back even on failure, so later tests do not run through the proxy.
            DeviceFactory.setDevice(device);
        }
    }
}
