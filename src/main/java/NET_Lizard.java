import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. The first startApp of each MIDlet object creates the screen
 * and starts its thread.
 */
public final class NET_Lizard extends MIDlet {
    static NET_Lizard instance;

    protected void startApp() {
        if (instance != this) {
            instance = this;
            new GameScreen().start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        instance.notifyDestroyed();
    }
}
