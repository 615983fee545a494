package unnamed;

import org.junit.Test;

public class ExploreTest
{
    static void show(String what) { System.out.println("EXPLORE " + what + " state=" + GameEngine.state + " screen=" + Game.currentScreen); }

    @Test
    public void explore() throws Exception
    {
        Phone.start();
        for (int i = 0; i < 10; i++) { show("t" + i); Phone.waitMs(500); }
        Phone.key(Phone.FIRE); show("fire");
        for (int i = 0; i < 10; i++) { show("t" + i); Phone.waitMs(500); }
        Phone.key(Phone.FIRE); show("fire");
        Phone.waitMs(1000); show("after");
        Phone.key(Phone.FIRE); show("fire");
        for (int i = 0; i < 20; i++) { show("t" + i); Phone.waitMs(500); }
    }
}
