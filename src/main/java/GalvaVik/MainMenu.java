/*
 * Runs the game's front-end menu screen on a canvas that a background thread redraws at a fixed
 * rate. Key presses change a small set of state fields: the highlighted row, which list is shown,
 * and the flags for the About, help, aim and player-count screens. paint() reads those same fields
 * to decide what to draw. Help and aim text is read from a language-specific resource into a byte
 * buffer, wrapped into lines, and paged by whole screens. The sound on/off setting is kept as a
 * one-byte record in a record store. Choosing a player count stops the menu and hands control to
 * the game canvas. start() must run after the constructor, because run() waits until the game
 * canvas exists.
 */
package GalvaVik;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the menu canvas, its own command listener, and the body of its redraw thread, so the
 * state fields below are shared between the key-event thread and the redraw loop.
 */
public final class MainMenu extends BaseCanvas
  implements CommandListener, Runnable
{
  /**
   * Obtained from the MIDlet in the constructor and passed on to the high score screen.
   */
  private Display display;
  /**
   * Screen size is captured once at construction and used for the soft-key bar and the
   * player-count prompt; other drawing calls getWidth()/getHeight() again.
   */
  private final int width;
  private final int height;
  /**
   * Pixel height of one menu row; selectionY always moves in steps of this size from menuTop, so
   * (selectionY - menuTop) / rowHeight gives the selected index.
   */
  private int rowHeight;
  private int menuTop;
  /**
   * Set true by run() and false by stop(); while it is false, paint() only fills the screen black.
   */
  public boolean running;
  /**
   * paint() sets this true at the start of each call, so the menu-list branch redraws the whole
   * list on every frame.
   */
  public boolean needsRedraw;
  /**
   * Raised by paint() after it draws the menu list; run() turns it into softKeysVisible = true on
   * its next pass.
   */
  public boolean pendingRedraw;
  /**
   * Pixel y of the highlighted row, for example 40 + 14 * 4 = 96 for index 4 (Help) in the main
   * list.
   */
  private int selectionY;
  /**
   * Index of the 16-pixel frame in playerImage shown beside the selection; frame 2 shifts the
   * strip 32 pixels left.
   */
  private int playerFrame;
  private boolean finished;
  public Image playerImage;
  /**
   * Static header graphic drawn on the menu and About screens; newGame() releases it before
   * loading the game's images.
   */
  public static Image menuImage;
  /**
   * Both logos are loaded when About is chosen and set to null when that screen is left.
   */
  private Image logoImage;
  private Image publisherLogoImage;
  private static MIDlet midlet;
  
  /**
   * Holds either mainItems or helpItems; the code compares these references with == to tell which
   * list is showing.
   */
  private String[] currentItems;
  
  /**
   * Positions matter: keyPressed maps index 0 to 4 onto Start, High Scores, Sound, About and Help,
   * and index 2 gets the on/off label appended after its trailing space.
   */
  private String[] mainItems = {
        "Start Game", 
        "High Scores", 
        "Audio ", 
        "About", 
        "Help"
    };
    
    /**
     * Each translated list keeps the English order, because the constructor swaps the whole array
     * and selection works by position.
     */
    private final String[] frenchMainItems =
    {
        "Démarrer", 
        "Records", 
        "Son ", 
        "À propos", 
        "Aide"
    };
    private final String[] italianMainItems =
    {
        "Gioca", 
        "Record", 
        "Audio ", 
        "Info", 
        "Guida"
    };
    private final String[] germanMainItems =
    {
        "Spielstart", 
        "Rekorde", 
        "Ton ", 
        "Info", 
        "Hilfe"
    };
    private final String[] spanishMainItems =
    {
        "Jugar", 
        "Récords", 
        "Sonido ", 
        "Información", 
        "Ayuda"
    };
  
    /**
     * Index 0 opens the how-to-play text and index 1 the aim text.
     */
    private String[] helpItems = {"How To Play", "Aim Of Game"};
    
    private final String[] frenchHelpItems = {"Comment jouer", "But du jeu"};
    private final String[] italianHelpItems = {"Come si gioca", "Scopo del gioco"};
    private final String[] germanHelpItems = {"Spielanleitung", "Spielziel"};
    private final String[] spanishHelpItems = {"Cómo jugar", "Objetivo del juego"};
    
    private String backLabel = "Back";
    private String selectLabel = "Select";
    private String exitLabel = "Exit";
    private String developedByLabel = "Developed By";
    private String programmingByLabel = "Programming by";
    private String publishedByLabel = "Published By";
    /**
     * Drawn scrolling in from the right edge while the game waits for a number key.
     */
    private String playerCountPrompt = "1,2,3 OR 4 PLAYERS?";
    private String onLabel = "ON";
    private String offLabel = "OFF";
    /**
     * Set by Start Game; while true, keyPressed only accepts the number keys 1 to 4 and ignores
     * every other key.
     */
    private boolean awaitingPlayerCount;
    /**
     * X position of the player-count prompt; it starts at the screen width and drops by 3 on each
     * paint while it is above 0.
     */
    private int introX;
  /**
   * Filled from the number key pressed, then copied into the game before it starts.
   */
  public int playerCount;
  /**
   * Draws bitmap text and wraps help text into lines; its lineSpacing field drives the vertical
   * steps on the About screen.
   */
  final TextRenderer renderer;
  /**
   * helpShown, aboutShown and aimShown mark the full-screen text or credits views; when all three
   * are false, the menu list is shown.
   */
  private boolean helpShown;
  private boolean aboutShown;
  private boolean aimShown;
  /**
   * Created in start(), not in the constructor; run() waits until it is non-null.
   */
  private ChuckiePlayCanvas game;

  /**
   * Null when no redraw loop is running; run() clears it on exit so showNotify() can start a new
   * one.
   */
  Thread thread;

  /**
   * Computed by paint() on the help and aim screens from the font height; keyPressed pages
   * lineOffset by this amount.
   */
  int visibleRows; // no of visible rows
  private Command exitCommand;
  boolean softKeysVisible; // are soft key's visible
  long lastFrameTime; // last frame time

  /**
   * Starts just below the screen and moves up one pixel per About frame.
   */
  private int logoY; // about screen scroll position
  private int scrollOffset; // screen scroll offset

  private int frameCounter; // animation frame counter

  private byte[] helpBytes;  // help file bytes

  private int helpLength; // length of help file

  private byte[] aimBytes; // aim file bytes

  private int aimLength; // length of aim file

  private int scrollStartY; // screen scroll start Y

  /**
   * Wrapped lines of whichever text was opened last, help or aim.
   */
  String[] lines; // help text lines

  /**
   * Index of the first line drawn; it moves in steps of visibleRows and is clamped at 0.
   */
  int lineOffset; // optional scroll offset to text lines

  /**
   * Set by paint() once the last line has been drawn; it stops further paging down and hides the
   * down arrow.
   */
  boolean atEnd; // flag if we are at the end

  /**
   * Builds the game canvas, then starts the redraw thread unless one is already running, for
   * example after showNotify() has started one.
   */
  public final void start()
  {
  System.gc();
      // The menu is both the screen the game returns to and the menu it takes the player image from.
      game = new ChuckiePlayCanvas(midlet, this, this);
    if(thread == null)
    {
        System.gc();
      thread = new Thread(this);
      thread.start();
    }
  }
    
    /**
     * Restarts the redraw loop when the canvas becomes visible again after run() has ended and
     * cleared thread.
     */
    public final void showNotify() 
    {
        if(thread == null)
        {
           thread = new Thread(this);
           thread.start();
    }
        System.gc();
    }
  
    public final void hideNotify() 
    {
    }
  
  /**
   * Sets the menu layout, reads the saved sound flag, loads the menu graphics, then swaps in
   * localised labels and lists according to GalvaVikMIDlet.language.
   */
  public MainMenu(MIDlet m)
  {
    menuTop = 40;
    rowHeight = 14;
    this.width = getWidth();
    this.height = getHeight();
    renderer = new TextRenderer("/GalvaVik/", getHeight(), getWidth());
    logoY = 0;
    scrollOffset = 0;
    frameCounter = 0;
    visibleRows = 0;
    midlet = m;
    display = Display.getDisplay(midlet);
    
    // The stored setting goes straight into the game's static sound flag, which the Sound entry
    // toggles later.
    ChuckiePlayCanvas.soundEnabled = loadSound();
    
    finished = false;
    running = false;
    playerFrame = 2;
    // If an image fails to load, the exception is only printed and the image field stays null.
    try
    {
        playerImage = Image.createImage("/GalvaVik/gcol/player.png");
      menuImage = Image.createImage("/GalvaVik/gcol/menugfx.png");
    }
    catch(Exception exception)
    {
      System.out.println("MainMenu: " + exception);
    }
        // The language is chosen from GalvaVikMIDlet.language. Any value not listed keeps the
        // English defaults set in the field initialisers.
        switch ( GalvaVikMIDlet.language) {
          default:
        break;
          case 2: // French
        mainItems = frenchMainItems;
        helpItems = frenchHelpItems;
        exitLabel = "Quitter";
        developedByLabel = "Développé par";
        programmingByLabel = "Programmations de";
        publishedByLabel = "Édité par";
        playerCountPrompt = "1, 2, 3 ou 4 JOUEURS ?";
        onLabel = "Oui";
        offLabel = "Non";
        backLabel = "Retour";
        selectLabel = "Sélection";
        break;
          case 3: // Italian
        mainItems = italianMainItems;
        helpItems = italianHelpItems;
        exitLabel = "Esci";
        developedByLabel = "Sviluppato da";
        programmingByLabel = "Programmazione di";
        publishedByLabel = "Pubblicato da";
        playerCountPrompt = "1,2,3 o 4 GIOCATORI?";
        onLabel = "ON";
        offLabel = "OFF";
        backLabel = "Indietro";
        selectLabel = "Seleziona";
        break;
          case 4: // German
        mainItems = germanMainItems;
        helpItems = germanHelpItems;
        exitLabel = "Beenden";
        developedByLabel = "Entwickelt von";
        programmingByLabel = "Programmiert von";
        publishedByLabel = "Veröffentlicht von";
        playerCountPrompt = "1, 2, 3 oder 4 SPIELER?";
        onLabel = "Ein";
        offLabel = "Aus";
        backLabel = "Zurück";
        selectLabel = "Wählen";
        break;
          case 5: // Spanish
        mainItems = spanishMainItems;
        helpItems = spanishHelpItems;
        exitLabel = "Salir";
        developedByLabel = "Desarrollado por";
        programmingByLabel = "Programado por";
        publishedByLabel = "Publicado por";
        playerCountPrompt = "¿1, 2, 3 ó 4 jugadores?";
        onLabel = "Sí";
        offLabel = "No";
        backLabel = "Atrás";
                selectLabel = "Escoger";
                break;
        }
    // Assigned after the language switch so that it points to the localised main list.
    currentItems = mainItems;
    // Built after the switch so the command carries the localised exit label.
    exitCommand = new Command(exitLabel, Command.BACK, 2);
  }
  
  /**
   * Handles exitCommand in three cases: from the main list it stops and quits; from the help list
   * with no text open it returns to the main list; otherwise it closes the open text or About
   * screen and drops its buffers.
   */
  public final void commandAction(Command c, Displayable d) 
  {
      if (c == exitCommand)
        if (currentItems!=helpItems &&
          helpShown==false &&
          aboutShown==false &&
            aimShown==false) {

          System.out.println("exiting game");
          System.out.println( "flgHelpScreen "+helpShown);
          System.out.println( "flgAboutScreen "+aboutShown);
           System.out.println( "flgAimScreen "+aimShown);
        stop();
        ((GalvaVikMIDlet) midlet).quit();
              return;
          }
        else {
          System.out.println( "going back");
          if  (currentItems==helpItems &&
                    helpShown==false &&
                    aboutShown==false &&
                    aimShown==false) {
            currentItems = mainItems;
            // 40 + 14 * 4 = 96, so the cursor lands back on Help, the entry that opened the help
            // list.
            selectionY = menuTop + rowHeight * 4;
                helpShown = false;
                aimShown = false;
                aboutShown = false;
            needsRedraw = true;
            return;
          }
          else {
            // go back from help or about
            helpShown = false;
                  aimShown = false;
            aboutShown = false;
            needsRedraw = true;
            repaint();
            serviceRepaints();
              // Dropping the buffers makes the next Help or Aim choice read its resource again,
              // since loading happens whenever either buffer is null.
              helpBytes = null;
                aimBytes = null;
            logoImage = null;
            publisherLogoImage = null;
          }
        }
  }
  
  /**
   * Waits for start() to create the game, then repaints in a loop until finished, pacing each
   * frame with frameDelay.
   */
  public final void run()
  {
        while(null == game)
      {
          try
          {
              System.out.println("Sleep while the game is null");
              Thread.sleep(50);
          }
          catch (Exception e)
          {
          }
      }
      
      System.out.println("available memory "+Runtime.getRuntime().freeMemory());

    System.out.println("available memory "+Runtime.getRuntime().freeMemory());
      selectionY = menuTop;
    running = true;
    needsRedraw = true;
    finished = false;
        while (!finished)
        {
            // paint() clears the paused flag, so after one repaint this branch gives way to the
            // normal path.
            if(ChuckiePlayCanvas.paused == true)
            {
                System.out.println("In flg game paused");
                repaint();
                serviceRepaints();
                frameDelay(100);
            }
            else
            {
                
                // Soft keys are shown only after a full menu-list paint has set pendingRedraw.
                if(pendingRedraw == true)
                {
                    softKeysVisible = true;
                    pendingRedraw = false;
                }
                repaint();
        serviceRepaints();
       // Help, aim and menu frames run every 100 ms; the About screen runs every 50 ms, so its
       // credits scroll one pixel every 50 ms.
       if(helpShown == true || aimShown == true)
      {
          frameDelay(100);
      }
      else if(aboutShown == true)
      {
          //20Hz
          frameDelay(50);
      }
      else
      {
          //10Hz
          frameDelay(100);
      }
            }
        }
    // Clearing the reference lets showNotify() or start() launch a fresh thread.
    thread = null;
  }
  
  /**
   * Sleeps only for what is left of the period since the previous frame: with millis 100, a 30 ms
   * frame sleeps 70 ms and a 120 ms frame does not sleep. The timestamp is taken after the sleep.
   */
  private final void frameDelay(long millis)
  {
    long delta;
        if(( delta = millis - (System.currentTimeMillis() - lastFrameTime)) > 0L)
    {
        try
      {
        Thread.sleep(delta);
      }
            catch (Exception e)
            {
      }
    }
    lastFrameTime = System.currentTimeMillis();
  }
  
  /**
   * Checks the right soft key first, then the player-count prompt, then UP, DOWN and FIRE
   * navigation, which depends on the current list and screen flags.
   */
  protected final void keyPressed(int keyCode) 
  {
        int action;
        switch(keyCode)
        {

      case KEY_SOFTKEY2:
            // While the soft keys are hidden, for example during the player-count prompt, the
            // right soft key does nothing.
            if (softKeysVisible) {
                if (currentItems!=helpItems &&
                        helpShown==false &&
                        aboutShown==false &&
                            aimShown==false) {

                    System.out.println("exiting game");
                    System.out.println( "flgHelpScreen "+helpShown);
                    System.out.println( "flgAboutScreen "+aboutShown);
                    System.out.println( "flgAimScreen "+aimShown);
                    // The sound setting is written only on this exit path, so toggles made during
                    // the session persist only when the player quits with the soft key.
                    saveSound(ChuckiePlayCanvas.soundEnabled);
                    stop();
                    ((GalvaVikMIDlet) midlet).quit();
                    return;
                }
                else {
                    System.out.println( "going back");
                    if  (currentItems==helpItems &&
                              helpShown==false &&
                              aboutShown==false &&
                              aimShown==false) {
                        currentItems = mainItems;
                        selectionY = menuTop + rowHeight * 4;
                            helpShown = false;
                            aimShown = false;
                            aboutShown = false;
                        needsRedraw = true;
                        return;
                    }
                    else {
                        // go back from help or about
                        helpShown = false;
                        aimShown = false;
                        aboutShown = false;
                        needsRedraw = true;
                        repaint();
                        serviceRepaints();
                        helpBytes = null;
                            aimBytes = null;
                        logoImage = null;
                        publisherLogoImage = null;
                    }
                }
            }
            return;
            
      default:
        action = getGameAction(keyCode);
            // Any key other than 1 to 4 leaves playerCount at 0 and keeps the prompt waiting.
            if (awaitingPlayerCount)
      {
        playerCount = 0;
        switch (keyCode)
        {
            case KEY_NUM1:
                playerCount = 1;
                break;
            case KEY_NUM2:
                playerCount = 2;
                break;
            case KEY_NUM3 :
                playerCount = 3;
                break;
            case KEY_NUM4:
                playerCount = 4;
                break;
        }
        if (playerCount != 0)
        {
              awaitingPlayerCount = false;
              // stop() blanks the menu before newGame() starts the game.
              stop();
              newGame();
        }
        return;
      }
            // Excluding KEY_NUM2 and KEY_NUM8 keeps digits that a device maps to UP or DOWN from
            // moving the cursor. On text screens, UP pages back one screen, e.g. lineOffset 5 with
            // visibleRows 8 gives -3, which is clamped to 0.
            if (action == UP && aboutShown != true && keyCode != KEY_NUM2)
            {
                if (helpShown == true || aimShown == true)
                {
          lineOffset -= visibleRows;
          atEnd = false;
                    if (lineOffset <  0)
                    {
            lineOffset  = 0;
          }
        }
        if (selectionY > menuTop)
        {
              selectionY -= rowHeight;
        }
            }
            else if (action == DOWN && aboutShown != true && keyCode != KEY_NUM8)
            {
                if (helpShown == true || aimShown == true)
                {
                    // only allow scroll if we are not yet at the end and we have at least one complete page left
          if (atEnd == false &&
              (lineOffset + visibleRows) < lines.length) {
              lineOffset += visibleRows;
            }
            }

        // For a five-item list the lowest allowed position is 40 + 14 * 4 = 96.
        if (selectionY < menuTop + rowHeight * (currentItems.length - 1))
        {
              selectionY += rowHeight;
        }
      }
            else if  ((action == FIRE || keyCode == KEY_SOFTKEY1) && (helpShown != true) && (aboutShown != true) && (aimShown != true) )
        {
            if (currentItems == mainItems)
          {
                switch ((selectionY - menuTop)/rowHeight)
                {
                case 0: // Start Game
            // Hides the soft keys and starts the prompt at the right edge; paint() then slides it
            // in.
            softKeysVisible = false;   // hide soft keys
            introX = width;
            awaitingPlayerCount = true;
            break;
                case 1: // HighScores
            game.highScoreScreen.showingScores = true;
            game.highScoreScreen.init(midlet, display, this);
            
            game.highScoreScreen.show();
              break;
                case 2: // Sound
            // Flips the static sound flag; needsRedraw makes the list show the new on/off label.
            ChuckiePlayCanvas.soundEnabled = !ChuckiePlayCanvas.soundEnabled;
            needsRedraw = true;
          break;
                case 3: // About
            // Starts the credits just below the bottom edge so they scroll up into view; failures
            // loading the logos are ignored.
            logoY = getHeight()+5;                                  
            try
            {
                logoImage = Image.createImage("/GalvaVik/gcol/theimodelogo.png");
                publisherLogoImage = Image.createImage("/GalvaVik/gcol/elitelogo.png");
            }
                    catch (Exception e)
                    {
            }
            repaint();
            serviceRepaints();
                    
            aboutShown = true;
            break;

                case 4: // Help
            currentItems = helpItems;
            selectionY = menuTop;
            break;

                case 5: // Quit
            stop();
            ((GalvaVikMIDlet) midlet).quit();
                    break;
                
          default:
                break;
        }
            }
            else
            {
                switch((selectionY-menuTop)/rowHeight)
                {
                case 0: // controls
                    scrollStartY = getHeight()+5;
                    helpShown = true;
                    // The help resource is read only while one of the two buffers is null; the
                    // text already held is then wrapped again.
                    if ((helpBytes == null)||(aimBytes == null))
                    {
                        System.out.println("Loading all help text");
                        InputStream inputStream = null;
                    try
                    {
                        // Language codes 1 to 5 pick a file; any other value leaves the stream
                        // null.
                        switch(GalvaVikMIDlet.language)
                        {
                        case 1 :
                             inputStream = this.getClass().getResourceAsStream("/GalvaVik/res/helptext_EN.dat");
                            break;
                         case 2 :
                             inputStream = this.getClass().getResourceAsStream("/GalvaVik/res/helptext_FR.dat");
                            break;
                         case 3 :
                             inputStream = this.getClass().getResourceAsStream("/GalvaVik/res/helptext_IT.dat");
                            break;
                         case 4 :
                             inputStream = this.getClass().getResourceAsStream("/GalvaVik/res/helptext_DE.dat");
                            break;
                         case 5 :
                             inputStream = this.getClass().getResourceAsStream("/GalvaVik/res/helptext_ES.dat");
                            break;
                        }
                            if (inputStream == null)
                            {
                              System.out.println("couldn't find resource file level /GalvaVik/res/helptext.dat");
                        }
                        // The whole text must fit in this 5000-byte buffer; helpLength records
                        // how much of it was read.
                        helpBytes = new byte[5000];
                        helpLength = 0;
                        int n;
                        while ((helpLength < helpBytes.length) && ((n = inputStream.read(helpBytes, helpLength, helpBytes.length - helpLength)) > 0)) {
                            helpLength += n;
                        }
                        System.out.println("Help Text: read "+helpLength+" bytes");
                    }
            
                    catch (Exception e)
                    {
                            System.out.println("help screen "+e);
      }
                    finally
                    {
                            if (inputStream != null)
                            {
                        // Errors while closing are ignored so the finally block cannot throw.
                        try { inputStream.close(); } catch(Exception e){}
                    }
                }
                    }
                    System.out.println("Before the menu load information");
                    // The bytes become a String in the platform's default encoding before
                    // wrapping, and the result replaces lines.
                    lines = renderer.wrap(new String(helpBytes, 0, helpLength));
                    System.out.println("after the menu load information");
                    // Every newly opened text starts at its first page with the end flag cleared.
                    lineOffset = 0;
                    atEnd = false;
                      break;
                case 1: // aim
                    scrollStartY = getHeight()+5;
                    aimShown = true;
                    // The aim branch mirrors the help branch but fills aimBytes and aimLength from
                    // the aimtext resources.
                    if ((helpBytes == null)||(aimBytes == null))
                    {
                        System.out.println("Loading all help text");
                        InputStream inputStream = null;
                    try
                    {
                        switch(GalvaVikMIDlet.language)
                        {
                        case 1 :
                             inputStream = this.getClass().getResourceAsStream("/GalvaVik/res/aimtext_EN.dat");
                            break;
                         case 2 :
                             inputStream = this.getClass().getResourceAsStream("/GalvaVik/res/aimtext_FR.dat");
                            break;
                         case 3 :
                             inputStream = this.getClass().getResourceAsStream("/GalvaVik/res/aimtext_IT.dat");
                            break;
                         case 4 :
                             inputStream = this.getClass().getResourceAsStream("/GalvaVik/res/aimtext_DE.dat");
                            break;
                         case 5 :
                             inputStream = this.getClass().getResourceAsStream("/GalvaVik/res/aimtext_ES.dat");
                            break;
                        }
                            if (inputStream == null)
                            {
                              System.out.println("couldn't find resource file level /GalvaVik/res/aimtext.dat");
            }
                        aimBytes = new byte[5000];
                        aimLength = 0;
                        int n;
                        while ((aimLength < aimBytes.length) && ((n = inputStream.read(aimBytes, aimLength, aimBytes.length - aimLength)) > 0)) {
                            aimLength += n;
                        }
                            System.out.println("Aim Text: read "+aimLength+" bytes");
                    }
            
                    catch (Exception e)
                    {
                            System.out.println("help screen "+e);
        }
                    finally
                    {
                            if (inputStream != null)
                            {
                        try { inputStream.close(); } catch(Exception e){}
                    }
                }
                    }
                    
                    lines = renderer.wrap(new String(aimBytes, 0, aimLength));
                    lineOffset = 0;
                    atEnd = false;
                      break;
                case 2: // back
                    currentItems = mainItems;
                    // The same position as other returns to the main list, with Help highlighted.
                    selectionY = menuTop + rowHeight * 4;
              break;

                default: break;
                }
            }
        }
        }
  }
  
  /**
   * Resets the game, frees the menu header, loads the game's images, copies the chosen player
   * count, starts play, and sets this menu as the display to return to. Any exception is only
   * printed.
   */
  public final void newGame()
  {
      try
    {
          game.resetGame();
          
          // Releasing the static header image before gc lets its memory be reclaimed before the
          // game images are loaded.
          menuImage = null;
          System.gc();
          
          game.loadImages();
          game.playerCount = playerCount;
          game.startGame();
          game.setNextDisplay(this);
    }
        catch (Exception exception)
        {
      System.out.println("newGame: " + exception);
    }
  }
  
  /**
   * Clearing running makes the next paint fill the screen black and skip the menu.
   */
  private final void stop()
  {
    running = false;
    repaint(); // force redraw
  }
  
  /**
   * On text screens, draws a black bar with up and down arrows. It then draws the labels for the
   * current state: Select and Exit on the main list, Select and Back on the help list, and Back
   * alone anywhere else.
   */
  final void paintSoftKeys(Graphics g)
  {
    Font font = Font.getDefaultFont();
        if (helpShown||aimShown) {
        // manually draw scroll up down marks
            g.setColor(0x0);
            g.fillRect(0, height-(font.getHeight()+6), width, (font.getHeight()+6));
        g.setColor(0xffffff);
        // Each arrow is three one-pixel rows 2, 4 and 6 pixels wide; the up arrow widens downward
        // and the down arrow widens upward.
        if (lineOffset > 0) {
                // The up arrow appears only when an earlier page exists.
                g.fillRect(width/2-1,height-(font.getHeight()+4)+2,2,1);
                g.fillRect(width/2-2,height-(font.getHeight()+4)+3,4,1);
                g.fillRect(width/2-3,height-(font.getHeight()+4)+4,6,1);
        }
        // The down arrow stays until paint() has drawn the last line.
        if (atEnd==false) {
                g.fillRect(width/2-1,height-2,2,1);
                g.fillRect(width/2-2,height-3,4,1);
                g.fillRect(width/2-3,height-4,6,1);
      }
    }

    g.setColor(0x0);
    // A black box is filled behind one label so it stands out from whatever is drawn beneath.
    if (currentItems == mainItems &&
        aboutShown == false) {
            g.fillRect(width-(font.stringWidth(exitLabel)+4), height-(font.getHeight()+4), font.stringWidth(exitLabel)+4, (font.getHeight()+4));
            renderer.drawText(g, selectLabel, 2, height-2, Graphics.BOTTOM+Graphics.LEFT);
            renderer.drawText(g, exitLabel, width-2, height-2, Graphics.BOTTOM+Graphics.RIGHT);
        }
    else if (currentItems == helpItems &&
            helpShown == false &&
            aimShown == false) {
            g.fillRect(0, height-(font.getHeight()+4), font.stringWidth(selectLabel)+4, (font.getHeight()+4));
            renderer.drawText(g, selectLabel, 2, height-2, Graphics.BOTTOM+Graphics.LEFT);
            renderer.drawText(g, backLabel, width-2, height-2, Graphics.BOTTOM+Graphics.RIGHT);
        }
    else {
            g.fillRect(width-(font.stringWidth(backLabel)+4), height-(font.getHeight()+4), font.stringWidth(backLabel)+4, (font.getHeight()+4));
        renderer.drawText(g, backLabel, width-2, height-2, Graphics.BOTTOM+Graphics.RIGHT);
        }    
  }
  
  /**
   * Chooses one screen per frame: blank when not running, scrolling credits for About, the
   * player-count prompt, the menu list with the player icon, or paged help and aim text.
   */
  public final void paint(Graphics g)
  {
        // Clearing paused here is what moves run() out of its paused branch.
        ChuckiePlayCanvas.paused = false;
        int y = menuTop;
        ChuckiePlayCanvas.redrawLevel = true;
        needsRedraw = true;
        ChuckiePlayCanvas.redrawLevel = false;
        if(running == false)
    {
        g.setColor(0,0,0);
        g.setClip(0,0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        return;
    }
    // The credits column is laid out from logoY downward, with each line advancing drawY by the
    // renderer's lineSpacing plus a fixed gap.
    if (aboutShown) {
            g.setColor(0,0,0);
            g.setClip(0,0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());

            renderer.setLineSpacing(1);

            int spacing;
            int drawY = logoY;
            g.setClip(0,0, getWidth(), getHeight());
            g.drawImage(MainMenu.menuImage, getWidth()>>1, drawY, Graphics.TOP|Graphics.HCENTER);
            drawY += (MainMenu.menuImage.getHeight()+15);

            // The version comes from the MIDlet-Version application property.
            renderer.drawText(g, "V: "+midlet.getAppProperty("MIDlet-Version"), getWidth()>>1, drawY, Graphics.TOP|Graphics.HCENTER);
            spacing = renderer.lineSpacing;
            drawY += spacing+5;
            renderer.drawText(g, developedByLabel, getWidth()>>1, drawY, Graphics.TOP|Graphics.HCENTER);
            spacing = renderer.lineSpacing;
            drawY += spacing+5;
            g.setClip(0,0, getWidth(), getHeight());
            g.drawImage(logoImage, getWidth()>>1, drawY, Graphics.TOP|Graphics.HCENTER);
            drawY += logoImage.getHeight()+10;
            renderer.drawText(g, programmingByLabel, getWidth() >> 1, drawY, Graphics.TOP | Graphics.HCENTER);
            spacing = renderer.lineSpacing;
            drawY += spacing + 5;
            renderer.setLineSpacing(0);
            renderer.drawText(g, "Sam Porter", getWidth() >> 1, drawY, Graphics.TOP | Graphics.HCENTER);
            spacing = renderer.lineSpacing;
            drawY += spacing + 15;

            renderer.setLineSpacing(1);
            renderer.drawText(g, publishedByLabel, getWidth() >> 1, drawY, Graphics.TOP | Graphics.HCENTER);
            spacing = renderer.lineSpacing;
            drawY += spacing + 5;
            g.setClip(0,0, getWidth(), getHeight());
            g.drawImage(publisherLogoImage, getWidth() >> 1, drawY, Graphics.TOP | Graphics.HCENTER);
            drawY += publisherLogoImage.getHeight()+4;
            renderer.setLineSpacing(0);
            spacing = renderer.lineSpacing;
            drawY += spacing + 5;
            renderer.drawText(g, "northwind-games.example", getWidth() >> 1, drawY, Graphics.TOP | Graphics.HCENTER);
            renderer.setLineSpacing(1);
            spacing = renderer.lineSpacing;
            drawY += spacing + 5;
            renderer.drawText(g, " 2006", getWidth() >> 1, drawY, Graphics.TOP | Graphics.HCENTER);
            spacing = renderer.lineSpacing;
            drawY += spacing + 5;
            renderer.drawText(g, "Northwind Games", getWidth() >> 1, drawY, Graphics.TOP | Graphics.HCENTER);
            spacing = renderer.lineSpacing;
            drawY += spacing + 5;
            renderer.drawText(g, " 1983-2006", getWidth() >> 1, drawY, Graphics.TOP | Graphics.HCENTER);
            spacing = renderer.lineSpacing;
            drawY += spacing + 5;
            renderer.drawText(g, "Tom Fielding", getWidth() >> 1, drawY, Graphics.TOP | Graphics.HCENTER);

            // Moves the column up one pixel per frame and restarts it below the screen once logoY
            // drops under -300.
            --logoY;
            if (logoY < -300) {
                logoY = getHeight()+5;
            }
        if (softKeysVisible == true) {
            paintSoftKeys (g);
        }
        return;
    }
    else
    {
      if((helpShown != true) && (aimShown != true))
      {
          
          // Redraws the prompt at introX and moves it 3 pixels left each frame; with width 176 it
          // goes 176, 173, ..., 2, -1 and then stops moving.
          if(awaitingPlayerCount)
      {
              softKeysVisible = false;  // hide softkeys at appropriate times
              if (introX > 0 || needsRedraw)
        {
          g.setClip(0, 0, width, height);
          g.setColor(0x00000000);
          g.fillRect(0,0,width,height);
          g.setColor(0x00BA00BA);
          g.drawString(playerCountPrompt, introX, height/2, Graphics.TOP|Graphics.LEFT);
          if (introX > 0)
          {
            introX -= 3;
          }
        }
              if (softKeysVisible == true) {
              paintSoftKeys (g);
              }
              return;
      }
      else
      {
              // The list view re-enables the soft keys that the prompt hid.
              softKeysVisible = true;
              if(running == false)
        {
                    return;
        }
        if(needsRedraw)
        {
                    renderer.setLineSpacing(1);
                    
                    pendingRedraw = true; // set pending redraw flag
            needsRedraw = false;
                    
            g.setClip(0,0, getWidth(), getHeight());
            g.setColor(0,0,0);
            g.fillRect(0, 0, getWidth(), getHeight());
                    
            // The clip limits the header image to the top 50 pixels.
            g.setClip(0,0, getWidth(), 50);
            g.drawImage(MainMenu.menuImage, getWidth() >> 1, 0, Graphics.TOP|Graphics.HCENTER);
            
            // Index of the highlighted row, derived from its pixel position.
            int high = (selectionY - menuTop) / rowHeight;
            int screenHeight = getHeight();
            int menuSize = (rowHeight * currentItems.length) + menuTop;
            int drawY = y;
                  
            // scroll the list so the selected entry stays visible
            if (menuSize > screenHeight)
            {
                drawY = menuTop - (rowHeight * high);
          }
                  for(int i = 0; i < currentItems.length; i++)
          {
            // drawY is advanced before each row, so row 0 is drawn at menuTop + rowHeight = 54.
            drawY += rowHeight;
                            String s;
                            // Only the Sound entry of the main list gets the localised on/off word
                            // appended.
                            if (i == 2 && currentItems == mainItems)
                            {
                                s = currentItems[i] + (ChuckiePlayCanvas.soundEnabled ? onLabel : offLabel);
                            }
                            else
                            {
                                s = currentItems[i];
            }
                            // The highlighted row is drawn 5 pixels further left (x 40 instead of
                            // 45).
                            if (i != high)
                {
              // plain text
                                    
                                 renderer.drawText(g, s, 45, drawY, Graphics.TOP|Graphics.LEFT);
            }
            else
                {
                  renderer.drawText(g, s  , 40, drawY, Graphics.TOP|Graphics.LEFT);
            }
          }
        }

        // The player icon follows the selection, 9 pixels below selectionY; e.g. selectionY 40
        // puts it at 49.
        int drawY = 0 + selectionY  + 1 + 8;
          
        g.setColor(0, 0, 0);    // draw a black BG for the player
        // A black 16x20 box hides the previous icon; the 16x16 clip window plus an x offset of 16
        // * playerFrame show one frame of the strip.
        g.fillRect(19, drawY, 16, 20);
        g.setClip(19, drawY, 16, 16);

            g.drawImage(playerImage, 19 - (16 * playerFrame), drawY, Graphics.TOP | Graphics.LEFT);
            
        if (softKeysVisible == true) {
            paintSoftKeys (g);
        }
            
      }
    }
    else
    {
          // Help and aim text view: clears the screen, updates the scroll counters, then draws one
          // page of wrapped lines from lineOffset.
          g.setColor(0x0);
          g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);

            renderer.setLineSpacing(0);
            // While scrollStartY is above 45 it counts down and the counters reset. After that,
            // scrollOffset is clamped at helpLength - 320 and scrollStartY wraps to just below the
            // screen once it passes -70 for help or -20 for aim.
            if (scrollStartY > 45) {
                scrollOffset = 0;
            frameCounter = 0;
          --scrollStartY;
        }
            else if (scrollOffset >= (helpLength - 320)) {
                scrollOffset = helpLength-320;
                --scrollStartY;
                if ((helpShown==true && scrollStartY<(-70)) ||
                    (aimShown==true && scrollStartY<(-20))) {
                    scrollStartY = height+5;
        }
      }
            else if (++frameCounter % renderer.lineSpacing == 0) {
                System.out.println ("3");
                frameCounter = 0;
                scrollOffset += 32;
          }

        int sizeOfLine = 0;
        int textY = 5;

      renderer.setLineSpacing(0);
        g.setClip(0, 0, getWidth(), getHeight());
        // Rows are font height plus 2 pixels apart, and the soft-key bar height is reserved;
        // height 208 with a 16-pixel font gives (208 - 22) / 18 = 10 rows.
        sizeOfLine = g.getFont().getHeight()+2;
        visibleRows = (((getHeight()-(g.getFont().getHeight()+6))/sizeOfLine));
        int whichLine = this.lineOffset;
        
        for (int i = 0; i < visibleRows; i++ ) {
        if (whichLine < lines.length) {
                    String line = lines[whichLine];

                    g.setColor(0xffffff);
                    g.drawString(line, 0, textY, Graphics.TOP|Graphics.LEFT);
                    
        }
                textY += sizeOfLine;
                whichLine++;
                if (whichLine+1>lines.length) {
                    atEnd = true;
        }
        }
        if (softKeysVisible == true) {
            paintSoftKeys (g);
        }
      }
    }
  }
  
  /**
   * Stores the flag as one byte, 1 or 0, in record 1 of "soundStatus", creating the store if
   * needed.
   */
  final void saveSound(boolean sound)
  {
        System.out.println("putting sound");
      RecordStore recordStore = null;
  try
  {
      recordStore = RecordStore.openRecordStore("soundStatus",true);
        byte[] byteArray = new byte[1];

        if(sound == true)
        {
              byteArray[0] = 1;
            System.out.println("wrote 1");
        }
        else
          {
            byteArray[0] = 0;
            System.out.println("wrote 0");
            }

        
    try
    {
              // The first save finds no record 1, so setRecord throws InvalidRecordIDException and
              // addRecord creates it; the first record in a new store gets ID 1.
              recordStore.setRecord(1, byteArray, 0, 1);
        }
            catch(InvalidRecordIDException E)
            {
              recordStore.addRecord(byteArray, 0, 1);
        }
            catch(Exception e)
        {
            System.out.println("soundStatus not saved " + e);
        }
        recordStore.closeRecordStore();
    
  }
  catch(Exception e)
  {
            // If opening or closing fails, a second close is attempted and its errors are ignored.
            System.out.println("NOOB");
            try { recordStore.closeRecordStore(); } catch(Exception ex) {}
    }
  }
  
  /**
   * Reads the first byte of record 1: a value of 0 returns false, and any other value returns
   * true. Any exception, such as no saved record yet, also returns true, so sound defaults to on.
   */
  final boolean loadSound()
  {
    System.out.println("getting sound");
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("soundStatus",true);
        System.out.println("opened Record Store");
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));

      System.out.println("pre get int");
        // read() returns a single byte, or -1 for an empty record, which also counts as on.
        int theInt = din.read();
      if(theInt == 0)
      {
            System.out.println("got 0");
          recordStore.closeRecordStore();
        return false;
      }
        System.out.println("got 1");
        recordStore.closeRecordStore();
        return true;
    }
    catch(Exception e)
    {
        System.out.println("NOOB");
        try { recordStore.closeRecordStore(); } catch(Exception ex) {}
    return true;
    }
  }

}
