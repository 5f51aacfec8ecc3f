package GalvaVik;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Main Class: This class constructs the game, opens it and saves the state when the game is paused
// and exits when requested
public class GalvaVikMIDlet extends MIDlet {

	private static Display display;
	private MainMenu mainMenu;
	private boolean started=false;
	
	public static Displayable savedScreen;
	public static volatile boolean languageChosen=false;
	public static int language=1;
	
	// Sound Stuff
	public static  Player music=null;
	public static  Player deathSound=null;

	
	public GalvaVikMIDlet() {		
		display = Display.getDisplay(this);
	}
	
	public final void startApp() {
		
		
		// Show Language Selection
		
		if(!languageChosen){

            loadSounds();

			display.setCurrent(new LanguageSelectCanvas());
            System.out.println("Heya in SelectLanguage Screen");

			// Blocks startApp until another class sets languageChosen, checking every 500 ms; the menu
			// is only built after this, so it must stay before the MainMenu constructor.
			while(!languageChosen){
                System.out.println("test");
				try{Thread.sleep(500);}catch(Exception e){}
			}
			
			mainMenu = new MainMenu(this);
		}
		
		// If starting for the first time start the game
		if(!started){
			
			started=true;
			
			mainMenu.start();
			
			savedScreen=mainMenu;
			display.setCurrent(mainMenu);
			
		} else{
			
			// Else restore the game to saved state
			ChuckiePlayCanvas.paused=false;
			// Resume clears paused but asks the play canvas to pause again, so play does not carry
			// on at once when the app returns.
			ChuckiePlayCanvas.pauseRequested=true;
			display.setCurrent(savedScreen);
			
		}		
	}
	
	public final void pauseApp() {
		// Pause the game and save it
		HighScoreEntry.needsRedraw=ChuckiePlayCanvas.redrawLevel=true;
		ChuckiePlayCanvas.paused=true;
		// Whatever screen is showing at pause is restored by startApp, so a resume returns to the
		// menu, play canvas or score entry as it was.
		savedScreen=display.getCurrent();
	}

	public final void destroyApp(boolean unconditional) {
		try{music.close();}catch(Exception e){}
		try{deathSound.close();}catch(Exception e){}
	}
		
	public final void quit(){
		destroyApp(true);
		notifyDestroyed();
	}

    /**
     * Each player loads on its own, so a failed resource leaves only that field null.
     */
    public final void loadSounds(){
        try{
            music=Manager.createPlayer(this.getClass().getResourceAsStream("/GalvaVik/res/game.mid"),"audio/midi");
            music.realize();
            music.prefetch();
            // A loop count of -1 repeats the music until it is stopped.
            music.setLoopCount(-1);

        } catch(Exception ex){
            ex.printStackTrace();
        }

        try{
            deathSound=Manager.createPlayer(this.getClass().getResourceAsStream("/GalvaVik/res/death.mid"),"audio/midi");
            deathSound.realize();
            deathSound.prefetch();
            deathSound.setLoopCount(1);

        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
