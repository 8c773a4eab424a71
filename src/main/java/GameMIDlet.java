import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: shows its Canvas, whose thread runs the game loop. */
public final class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        // startApp runs again after every pause, so only the first call may create the Game and
        // start its loop thread.
        if (game == null) {
            game = new Game();
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
    }
}
