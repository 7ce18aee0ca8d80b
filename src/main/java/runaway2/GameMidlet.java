/*
 * Runs the game's MIDlet lifecycle. The constructor records itself in instance and creates the one
 * GameScreen. The first startApp runs the launch-count trial check before handing off to
 * mas_startAppienwpkdoz.
 */
package runaway2;

import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
   
    GameScreen  gameScreen;
    static GameMidlet instance;
    
    /**
     * Static, so it stays set across pause and restart cycles. It is set before the check runs, so
     * a repeated startApp never checks again.
     */
    private static boolean isMasTrialStarted = false;
    
    protected void startApp() throws MIDletStateChangeException {
    	if (!isMasTrialStarted) {
    		isMasTrialStarted = true;
    		// A true result returns early, which skips both setIsCheckedExpiration and
    		// mas_startAppienwpkdoz.
    		if (TrialOnLaunches.expirationOnLaunches(this)) return ;
    		TrialOnLaunches.setIsCheckedExpiration();
    	}
    	mas_startAppienwpkdoz();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Halts the game loop while paused; startApp starts it again.
     */
    public void pauseApp() {
        gameScreen.resume();
        gameScreen.running = false;
    }

	public void mas_startAppienwpkdoz() {
		if (!gameScreen.running) {
			gameScreen.loop = new Thread(gameScreen);
			gameScreen.setRunning();
			gameScreen.loop.start();
		}
    }

    public GameMidlet() {
        instance = this;
        gameScreen = new GameScreen();
    }
}
