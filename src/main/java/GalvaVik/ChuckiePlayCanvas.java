/*
 * Runs one game of a ladder-and-platform game on a MIDP canvas. startGame launches a thread that
 * resets the game and then loops at a fixed frame time, moving the player, birds and lifts,
 * draining bonus and time, and scrolling the view before asking paint to draw. paint both draws
 * the frame and counts down the overlay timers (level intro, player switch, game over, life lost),
 * so the loop and paint hand work to each other through shared flags and counters. Each level is a
 * 32-column grid of tile codes, drawn once into an off-screen 256x168 image that pickups then
 * patch cell by cell. Up to four players take turns, and their lives, level, grid and score digits
 * are saved and restored on each switch.
 */
package GalvaVik;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ChuckiePlayCanvas
  extends BaseCanvas
  implements CommandListener, Runnable
{
  private final int screenWidth = getWidth();
  private final int screenHeight = getHeight();
  /**
   * viewWidth and screenRightEdge hold the same width as screenWidth; viewWidth sets the
   * horizontal scroll limits and screenRightEdge is where the game-over text starts its slide.
   */
  private final int viewWidth = getWidth();
  private final int screenRightEdge = getWidth();
  /**
   * Static so other screens can set them; redrawLevel makes the next paint clear the whole screen
   * and redraw every HUD field.
   */
  public static boolean soundEnabled = true;
  public static boolean redrawLevel = true;
  private boolean redrawAll;
  private int levelIndex;
  /**
   * levelIndex picks one of the 8 layouts and the per-level tables below, and wraps to 0 after 7;
   * levelNumber keeps counting and drives difficulty, the bonus and the HUD.
   */
  private int levelNumber;
  private int lives;
  private boolean livesDirty;
  private int eggsLeft;
  /**
   * Counted down once per paint call rather than once per loop pass, so these overlays last a
   * number of drawn frames.
   */
  private int levelIntroTimer;
  private boolean levelComplete;
  private boolean bonusCountdown;
  private boolean skipBonus;
  /**
   * Score as six decimal digits, most significant first, so index 3 is hundreds and index 4 is
   * tens; addToScore carries between them.
   */
  private final int[] scoreDigits = { 0, 0, 0, 0, 0, 0 };
  private boolean scoreDirty;
  private int digitIndex;
  private int currentScore;
  private boolean hudDirty;
  /**
   * Bonus as four digits with index 0 the thousands; subtractFromBonus(2, 1) takes 10 off.
   */
  private final int[] bonusDigits = { 0, 0, 0, 0 };
  private int bonusValue;
  private boolean bonusDirty;
  private int bonusTimer;
  /**
   * Time as three digits counting down from 999.
   */
  private final int[] timeDigits = { 0, 0, 0 };
  private int timeValue;
  private boolean timerDirty;
  /**
   * Ticks left during which bonus and time stop draining, set after a tile 2 is picked up.
   */
  private int buzzing;
  private int freezeTicks;
  private int timeTicks;
  public boolean running;
  private boolean gameOver;
  private boolean allDeadAtEnd;
  private boolean playerResetPending;
  private int playerResetTimer;
  private int gameOverMessageTimer;
  private int gameOverTextX;
  /**
   * Bird start tables, one row per levelIndex: column and row in 8-pixel tiles and a direction
   * code, where ±1 walks right or left and 2 or -2 starts climbing down or up. Only the first half
   * of each row is used until hardMode and level 25.
   */
  private final int[][] birdStartCols = { { 9, 12, 8, 13 }, { 10, 2, 29, 10, 2, 29 }, { 2, 14, 27, 2, 14, 2 }, { 15, 27, 27, 4, 16, 28, 28, 5 }, { 3, 6, 1, 22, 4, 7, 3, 23 }, { 3, 3, 29, 22, 20, 4, 28, 24 }, { 1, 23, 24, 1, 23, 25 }, { 18, 15, 15, 19, 15, 15 } };
  private final int[][] birdStartRows = { { 6, 2, 6, 2 }, { 2, 18, 10, 2, 18, 10 }, { 6, 3, 15, 6, 3, 15 }, { 2, 2, 18, 18, 2, 2, 18, 18 }, { 6, 10, 14, 10, 6, 10, 14, 10 }, { 18, 6, 6, 14, 3, 6, 6, 14 }, { 6, 10, 2, 7, 11, 2 }, { 18, 4, 12, 18, 5, 13 } };
  private final int[][] birdStartDirs = { { -1, 1, 1, -1 }, { 1, 1, 1, -1, -1, -1 }, { -1, 1, -1, 1, -1, 1 }, { 1, 1, 1, -1, 1, 1, 1, -1 }, { -1, 1, -1, 1, -1, 1, -1, 1 }, { -1, -1, 1, -1, -1, -1, 1, -1 }, { 2, -2, -1, 2, -2, -1 }, { -1, -2, -2, -1, -2, -2 } };
  private int birdCount;
  /**
   * Eight slots because the longest start row holds eight birds.
   */
  private final int[] birdX = new int[8];
  private final int[] birdY = new int[8];
  private final int[] birdDir = new int[8];
  /**
   * Vertical step per bird move: 0 while walking, 4 climbing down, -4 climbing up.
   */
  private final int[] birdVy = new int[8];
  private final int[] birdFrame = new int[8];
  /**
   * True for the one move step a bird spends on a tile 2 in front of it before clearing it from
   * the grid.
   */
  private final boolean[] birdEating = new boolean[8];
  private boolean hardMode;
  private boolean birdsActive;
  /**
   * Counts frames down to the next bird move; it is reloaded from moveAnimInterval, which is 6
   * frames or 3 from level 33.
   */
  private int moveSkipCounter;
  private int moveAnimInterval;
  private int largeBirdFrame;
  private int largeBirdAnimCounter;
  private int largeBirdX;
  private int largeBirdY;
  private int largeBirdVx;
  private int largeBirdVy;
  private boolean largeBirdEnabled;
  private boolean liftEnabled;
  private int liftX;
  private final int[] liftY = new int[2];
  /**
   * Lift shaft column in tiles per levelIndex, 0 meaning no lift; liftStartRows gives the starting
   * tile rows of the two platforms.
   */
  private final int[] liftColumns = { 0, 0, 8, 18, 25, 15, 30, 0 };
  private final int[][] liftStartRows = { { 0 }, { 0 }, { 11, 19 }, { 11, 19 }, { 11, 19 }, { 11, 19 }, { 11, 19 }, { 0 } };
  private Display display;
  private MIDlet midlet;
  private Displayable nextDisplay;
  public Image specialsImage;
  private Image playAreaImage;
  /**
   * Drawing context of playAreaImage, used by loadLevel to render the map and by drawTile to patch
   * single cells.
   */
  private Graphics playAreaGraphics;
  private Image platformsImage;
  private Image birdImage;
  private Image largeBirdImage;
  private Image cageImage;
  private Image liftImage;
  /**
   * Number of players taking turns; the saved-state arrays below hold four slots, indexed by
   * player.
   */
  public int playerCount;
  private int currentPlayer;
  private int playerSwitchTimer;
  private final int[] savedPlayerLevels = new int[4];
  /**
   * Sized like levelGrid, but savePlayer and restorePlayer copy only the first 704 cells, so the
   * cells from 704 on stay as loadLevel last set them.
   */
  private final int[][] savedLevelData = new int[4][736];
  private final boolean[] savedLevelsLoaded = new boolean[4];
  private final int[] savedLevelNumbers = new int[4];
  private final int[] savedLives = new int[4];
  private final int[] savedEggsLeft = new int[4];
  public final int[][] savedScores = new int[4][6];
  private boolean fireHeld;
  /**
   * Last direction key seen and when, so a fire press shortly after a direction still jumps that
   * way.
   */
  public int lastKeyDir;
  public long lastKeyTime;
  private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int lineHeight = this.font.getHeight() + 1;
  /**
   * The HUD takes three text lines at the top; the play area fills the rest of the screen below
   * it.
   */
  private final int HUD_HEIGHT = this.lineHeight * 3;
  private final int PLAY_TOP = this.HUD_HEIGHT;
  private final int PLAY_HEIGHT = this.screenHeight - this.PLAY_TOP;
  MainMenu mainMenu;
  private String levelIntroLabel = "LEVEL  ";
  private String gameOverText = "GAME OVER";
  private String gameOverPlayerText = "GAME OVER PLAYER ";
  private String playerLabel = "PLAYER ";
  private String scoreLabel = "Score ";
  private String levelLabel = "Level ";
  private String playerShortLabel = "P ";
  private String bonusLabel = "Bonus ";
  private String timeLabel = "Time ";
  private String pausedText = "PAUSED";
  private String endGameText = "End Game ?";
  private String noText = "No";
  private String yesText = "Yes";
  private String lifeLostText = "LIFE LOST";
  private Command pauseCommand;
  private Command resumeCommand;
  private Command endGameCommand;
  private boolean canPause = false;
  private boolean endPromptShown = false;
  private boolean softKeysAllowed = false;
  private int previousPlayer;
  /**
   * Target milliseconds per frame, 25 frames per second.
   */
  private int frameTime = 40;
  /**
   * Look-ahead added to the scroll position so the view leads the player; each stays between -16
   * and 32 and rests at 8.
   */
  private int xChange;
  private int yChange;
  public static boolean pauseRequested;
  /**
   * Copied into keyAction and diagonalKey at the start of each tick and zeroed by keyReleased.
   */
  private int lastPressKey;
  public final HighScoreEntry highScoreScreen = new HighScoreEntry();
  // fixed pseudo-random sequence used for the birds' ladder decisions
  private final boolean[] pattern = { true, false, true, false, false, false, false, true, false, true, true, false, false, true, false, false, true, false, true, false };
  /**
   * Index of the last entry taken from pattern; reset per level so birds choose the same way on
   * each attempt.
   */
  private int patternPos;
  private long toSleep;
  private long loopTime;
  /**
   * Resolved move for this tick as a keypad code: KEY_NUM2 up, KEY_NUM4 left, KEY_NUM5 straight
   * jump, KEY_NUM6 right, KEY_NUM8 down.
   */
  private int keyAction;
  /**
   * Diagonal intent as KEY_NUM1, KEY_NUM3, KEY_NUM7 or KEY_NUM9; updatePlayer turns it into a
   * plain keyAction.
   */
  private int diagonalKey;
  /**
   * Sideways drift while airborne: KEY_NUM4, KEY_NUM6, or 0 for straight up or down.
   */
  private int heading;
  public static boolean paused;
  // key sequence typed while paused that toggles losing no lives
  private final byte[] noLifeLossKeys = { 51, 49, 55, 57, 56, 55, 50, 50, 56, 54, 55 };
  /**
   * How many keys of each sequence have matched in a row; any other key resets the count to 0.
   */
  private int noLifeLossKeyPos;
  private boolean cheatActive;
  // key sequence typed while paused that skips to the next level
  private final byte[] skipLevelKeys = { 51, 49, 55, 57, 54, 52, 52, 51, 53 };
  private int skipLevelKeyPos;
  /**
   * Level map of 23 rows by 32 columns, index col + row * 32. Rows 0 to 20 are drawn (21 x 8 = 168
   * pixels), row 22 is forced solid. Code 1 counts toward eggsLeft, 2 is eaten by birds, 4 is a
   * ladder and 8 or more is solid.
   */
  private final int[] levelGrid = new int[736];
  private int gridWidth = 32;
  private boolean playerMoved;
  private boolean jumping;
  private boolean falling;
  private boolean jumpRequested;
  private boolean jumpFromLadder;
  /**
   * Pixels risen so far in the current jump; a jump ends at 14.
   */
  private int jumpLen;
  private boolean inAir;
  /**
   * Pixels moved per tick when walking, climbing or rising; fallSpeed is the pixels dropped per
   * tick.
   */
  private int moveSpeed = 2;
  private int fallSpeed = 2;
  /**
   * Facing as a Canvas game action (LEFT, RIGHT, UP, DOWN); it also picks the sprite row and the
   * scroll lead.
   */
  private int moveState;
  private int horizontalKey;
  private int verticalKey;
  private int playerX;
  private int playerY;
  /**
   * Walk animation frame, 0 or 1, advanced only on ticks the player moved.
   */
  private int sprite;
  boolean onLift;
  /**
   * Tile probes under and beside the 16x16 player, refreshed at the start of each updatePlayer.
   */
  int tileStandingOn;
  int tileLeftBelow;
  int tileCenterBelow;
  int tileRightBelow;
  int tileLeftFoot;
  int tileCenterFoot;
  int tileRightFoot;
  /**
   * Top-left of the view inside the 256x168 map, recomputed each frame from the player and the
   * look-ahead.
   */
  private int scrollX;
  private int scrollY;
  
  /**
   * Runs when the canvas leaves the screen. The pause prompt is opened only outside the intro,
   * player-switch and game-over overlays, so those keep running on return.
   */
  public final void hideNotify()
  {
    if ((this.levelIntroTimer == 0) && (this.playerSwitchTimer == 0) && (this.gameOverMessageTimer == 0) && 
      (!this.gameOver))
    {
      System.out.println("In hide notify before deal with pause");
      pauseGame();
    }
    // Both players are stopped and rewound in one try block; any failure is ignored and skips the
    // remaining calls.
    try
    {
      GalvaVikMIDlet.music.stop();
      GalvaVikMIDlet.music.setMediaTime(0L);
      GalvaVikMIDlet.deathSound.stop();
      GalvaVikMIDlet.deathSound.setMediaTime(0L);
    }
    catch (Exception e) {}
    // Clears fire so a button still held as the canvas was hidden does not trigger a jump after
    // return.
    this.fireHeld = false;
  }
  
  public ChuckiePlayCanvas(MIDlet midlet, Displayable nextDisplay, MainMenu mainMenu)
  {
    this.midlet = midlet;
    this.display = Display.getDisplay(midlet);
    this.nextDisplay = nextDisplay;
    this.mainMenu = mainMenu;
    this.fireHeld = false;
    this.lastKeyDir = 0;
    this.lastKeyTime = -1L;
    // Language 1 and any unlisted value keep the English defaults set in the field initializers;
    // codes 2 to 5 replace every on-screen string.
    switch (GalvaVikMIDlet.language)
    {
      case 1: 
        break;
      case 2: 
        this.levelIntroLabel = "TABLEAU  ";
        this.gameOverText = "PARTIE TERMINÉE";
        this.gameOverPlayerText = "PARTIE TERMINÉE joueur ";
        this.playerLabel = "JOUEUR ";
        this.scoreLabel = "Score ";
        this.levelLabel = "Tableau ";
        this.playerShortLabel = "J ";
        this.bonusLabel = "Bonus ";
        this.timeLabel = "Temps ";
        this.pausedText = "EN PAUSE";
        this.endGameText = "Terminer la partie ?";
        this.noText = "Non";
        this.yesText = "Oui";
        this.lifeLostText = "Vie perdue";
        break;
      case 3: 
        this.levelIntroLabel = "Liv.  ";
        this.gameOverText = "GAME OVER";
        this.gameOverPlayerText = "GAME OVER giocatore ";
        this.playerLabel = "GIOCATORE ";
        this.scoreLabel = "Punti ";
        this.levelLabel = "Liv. ";
        this.playerShortLabel = "G ";
        this.bonusLabel = "Bonus ";
        this.timeLabel = "Tempo ";
        this.pausedText = "IN PAUSA";
        this.endGameText = "Vuoi uscire?";
        this.noText = "No";
        this.yesText = "Si";
        this.lifeLostText = "Vita persa";
        break;
      case 4: 
        this.levelIntroLabel = "LEVEL  ";
        this.gameOverText = "SPIELENDE";
        this.gameOverPlayerText = "SPIELENDE Spieler Nr. ";
        this.playerLabel = "SPIELER NR. ";
        this.scoreLabel = "Punkte ";
        this.levelLabel = "Level ";
        this.playerShortLabel = "S ";
        this.bonusLabel = "Bonus ";
        this.timeLabel = "Zeit ";
        this.pausedText = "ANGEHALTEN";
        this.endGameText = "Spiel beenden?";
        this.noText = "Nein";
        this.yesText = "Ja";
        this.lifeLostText = "Leben verloren";
        break;
      case 5: 
        this.levelIntroLabel = "NIVEL  ";
        this.gameOverText = "FIN DEL JUEGO";
        this.gameOverPlayerText = "FIN DEL JUEGO jugador ";
        this.playerLabel = "JUGADOR ";
        this.scoreLabel = "Puntuación ";
        this.levelLabel = "Nivel ";
        this.playerShortLabel = "J ";
        this.bonusLabel = "Bonifi.  ";
        this.timeLabel = "Tiempo ";
        this.pausedText = "PAUSA";
        this.endGameText = "¿Terminar el juego?";
        this.noText = "No";
        this.yesText = "Sí";
        this.lifeLostText = "Vida perdida";
        break;
      default: 
        break;
    }
  }
  
  /**
   * Load failures are only logged, leaving the remaining images of the block null; the play-area
   * image is created either way.
   */
  public final void loadImages()
  {
    try
    {
      this.specialsImage = Image.createImage("/GalvaVik/gcol/specials.png");
      this.platformsImage = Image.createImage("/GalvaVik/gcol/platforms.png");
      this.birdImage = Image.createImage("/GalvaVik/gcol/bird.png");
      this.largeBirdImage = Image.createImage("/GalvaVik/gcol/largebird.png");
      this.cageImage = Image.createImage("/GalvaVik/gcol/cage.png");
      this.liftImage = Image.createImage("/GalvaVik/gcol/lift.png");
    }
    catch (Exception e)
    {
      System.out.println("unable to load special images");
    }
    createPlayArea();
  }
  
  /**
   * References are dropped and garbage collection requested before the menu image is loaded, so
   * the game images can be freed before that allocation.
   */
  public final void unloadImages()
  {
    this.specialsImage = null;
    this.platformsImage = null;
    this.birdImage = null;
    this.largeBirdImage = null;
    this.cageImage = null;
    this.liftImage = null;
    this.playAreaImage = null;
    this.playAreaGraphics = null;
    System.gc();
    try
    {
      MainMenu.menuImage = Image.createImage("/GalvaVik/gcol/menugfx.png");
    }
    catch (Exception e)
    {
      System.out.println("unable to load special images");
    }
  }
  
  /**
   * 256x168 is 32 columns by 21 rows of 8-pixel tiles, the size loadLevel renders.
   */
  private final void createPlayArea()
  {
    try
    {
      this.playAreaImage = Image.createImage(256, 168);
      this.playAreaGraphics = this.playAreaImage.getGraphics();
    }
    catch (Exception e)
    {
      System.out.println("createPlayArea: " + e);
    }
  }
  
  public final void setNextDisplay(Displayable nextDisplay)
  {
    this.nextDisplay = nextDisplay;
  }
  
  public final void startGame()
  {
    Display.getDisplay(this.midlet).setCurrent(this);
    // Each call starts a new thread executing run, so the game loop runs off the calling thread.
    new Thread(this).start();
  }
  
  /**
   * Clears only the flags paint and the loop check; scores, players and the level are reset by
   * startNewGame on the game thread.
   */
  public final void resetGame()
  {
    this.running = false;
    this.gameOver = false;
    this.allDeadAtEnd = false;
    this.playerResetPending = false;
    this.playerResetTimer = 0;
    this.gameOverMessageTimer = 0;
    redrawLevel = true;
    this.largeBirdEnabled = false;
    this.playerSwitchTimer = 0;
    this.levelIntroTimer = 0;
    this.levelComplete = false;
    this.bonusCountdown = false;
    this.running = false;
    paused = false;
    pauseRequested = false;
  }
  
  /**
   * Sets up every player slot and loads the first player's level; run calls it on the game thread
   * right before gameLoop.
   */
  private final void startNewGame()
  {
    this.canPause = true;
    this.currentPlayer = 0;
    if (this.playerCount > 1) {
      this.playerSwitchTimer = 70;
    } else {
      this.playerSwitchTimer = 0;
    }
    for (int i = 0; i < 4; i++)
    {
      this.savedPlayerLevels[i] = 0;
      this.savedLevelsLoaded[i] = false;
      this.savedLevelNumbers[i] = (this.savedPlayerLevels[i] + 1);
      // Active players start with 5 lives; unused slots get 0 so selectNextPlayer passes over
      // them.
      this.savedLives[i] = (i < this.playerCount ? 5 : 0);
      for (int j = 0; j < 6; j++) {
        this.savedScores[i][j] = 0;
      }
    }
    this.levelIndex = 0;
    this.levelNumber = 1;
    this.redrawAll = true;
    this.levelIntroTimer = 0;
    this.levelComplete = false;
    this.bonusTimer = 15;
    for (int i = 0; i < 6; i++) {
      this.scoreDigits[i] = 0;
    }
    this.currentScore = 0;
    this.currentPlayer = -1;
    // With currentPlayer at -1 nothing is saved and the search starts at player 0.
    // selectNextPlayer loads the level through initLevel with stale difficulty flags, so
    // updateDifficulty and initLevel run again to set the bird count for the restored level
    // number.
    selectNextPlayer();
    updateDifficulty();
    initLevel();
    resetBonusAndTimer();
    this.gameOver = false;
    // Starting the counter full puts the first bird move moveAnimInterval frames into the level.
    this.moveSkipCounter = this.moveAnimInterval;
    this.cheatActive = false;
    paused = false;
  }
  
  /**
   * Round-robin turn change: the outgoing player is saved, then each following slot is restored in
   * turn until one has lives. Example with three players at current 1 and player 2 out: slot 2 is
   * tried, then slot 0 is chosen.
   */
  private final void selectNextPlayer()
  {
    this.previousPlayer = this.currentPlayer;
    this.running = false;
    if (this.currentPlayer > -1) {
      savePlayer();
    }
    int found = 0;
    int tries = 0;
    while (found == 0)
    {
      this.currentPlayer += 1;
      if (this.currentPlayer >= this.playerCount) {
        this.currentPlayer = 0;
      }
      restorePlayer();
      if (this.lives > 0) {
        found = 1;
      }
      tries++;
      // Five tries cover all four slots plus the start, so when none has lives the game is marked
      // finished.
      if (tries > 4)
      {
        this.allDeadAtEnd = true;
        found = 1;
      }
    }
    // One player hears the music at once; with more, paint starts it when the player-switch banner
    // ends.
    if (!this.allDeadAtEnd)
    {
      if (this.playerCount > 1) {
        this.playerSwitchTimer = 70;
      } else {
        playMusic();
      }
    }
  }
  
  /**
   * Loads the current slot into the live fields: on first use the level file is read, later the
   * saved grid is copied back and the map image rebuilt from it without reading the file.
   */
  private final void restorePlayer()
  {
    this.lives = this.savedLives[this.currentPlayer];
    this.levelIndex = this.savedPlayerLevels[this.currentPlayer];
    this.levelNumber = this.savedLevelNumbers[this.currentPlayer];
    this.eggsLeft = this.savedEggsLeft[this.currentPlayer];
    if (!this.savedLevelsLoaded[this.currentPlayer])
    {
      loadLevel(this.levelIndex, false);
      this.savedLevelsLoaded[this.currentPlayer] = true;
    }
    else
    {
      System.arraycopy(this.savedLevelData[this.currentPlayer], 0, this.levelGrid, 0, 704);
      loadLevel(this.levelIndex, true);
    }
    this.levelNumber = this.savedLevelNumbers[this.currentPlayer];
    int weight = 100000;
    this.currentScore = 0;
    // Rebuilds the integer score from the digits with weights 100000 down to 1; digits 0,1,2,3,5,0
    // give 12350.
    for (int j = 0; j < 6; j++)
    {
      this.scoreDigits[j] = this.savedScores[this.currentPlayer][j];
      this.currentScore += weight * this.scoreDigits[j];
      weight /= 10;
    }
  }
  
  /**
   * Must run while currentPlayer still names the outgoing player, since every array is indexed by
   * it.
   */
  private final void savePlayer()
  {
    this.savedLives[this.currentPlayer] = this.lives;
    this.savedPlayerLevels[this.currentPlayer] = this.levelIndex;
    System.arraycopy(this.levelGrid, 0, this.savedLevelData[this.currentPlayer], 0, 704);
    this.savedLevelNumbers[this.currentPlayer] = this.levelNumber;
    this.savedEggsLeft[this.currentPlayer] = this.eggsLeft;
    for (int i = 0; i < 6; i++) {
      this.savedScores[this.currentPlayer][i] = this.scoreDigits[i];
    }
  }
  
  private final void resetBonusAndTimer()
  {
    this.digitIndex = 0;
    while (this.digitIndex < 4)
    {
      this.bonusDigits[this.digitIndex] = 0;
      this.digitIndex += 1;
    }
    // Bonus is the level number in thousands, capped at 9000: level 3 gives 3000, level 12 gives
    // 9000.
    this.bonusDigits[0] = (this.levelNumber < 10 ? 1 * this.levelNumber : 9);
    this.bonusValue = (this.bonusDigits[0] * 1000);
    this.digitIndex = 0;
    while (this.digitIndex < 3)
    {
      this.timeDigits[this.digitIndex] = 9;
      this.digitIndex += 1;
    }
    this.timeValue = 999;
  }
  
  /**
   * Thread body started by startGame; it returns once gameLoop has ended the game.
   */
  public final void run()
  {
    startNewGame();
    gameLoop();
  }
  
  /**
   * Stops and rewinds the death sound first so the two never overlap, then rewinds and restarts
   * the music; each step has its own try so one failure does not stop the start.
   */
  private final void playMusic()
  {
    System.out.println("startSoundtrack");
    if (soundEnabled)
    {
      try
      {
        GalvaVikMIDlet.deathSound.stop();
        GalvaVikMIDlet.deathSound.setMediaTime(0L);
      }
      catch (Exception e)
      {
        System.out.println("heya exception hole");
      }
      try
      {
        GalvaVikMIDlet.music.setMediaTime(0L);
        GalvaVikMIDlet.music.stop();
      }
      catch (Exception e) {}
      try
      {
        GalvaVikMIDlet.music.start();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * The mirror of playMusic: the music is stopped and rewound and the death sound restarted from
   * its beginning.
   */
  private final void playDeathSound()
  {
    System.out.println("startDeath");
    if (soundEnabled)
    {
      try
      {
        GalvaVikMIDlet.music.stop();
        GalvaVikMIDlet.music.setMediaTime(0L);
      }
      catch (Exception e)
      {
        System.out.println("heya exception hole");
      }
      try
      {
        GalvaVikMIDlet.deathSound.setMediaTime(0L);
        GalvaVikMIDlet.deathSound.stop();
      }
      catch (Exception e) {}
      try
      {
        GalvaVikMIDlet.deathSound.start();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * One pass per frame: apply pause, advance play unless an overlay or the life-lost countdown is
   * running, settle bonus countdown, lost lives and level changes, move the view, then draw and
   * wait out the frame.
   */
  private final void gameLoop()
  {
    this.running = true;
    while (!this.gameOver)
    {
      // Pause requested from elsewhere is applied here on the game thread, and the full HUD is
      // redrawn afterwards.
      if (pauseRequested)
      {
        pauseGame();
        this.redrawAll = true;
        pauseRequested = false;
      }
      // While paused nothing advances, but frames are still drawn so the pause prompt stays on
      // screen.
      if (paused)
      {
        repaint();
        serviceRepaints();
        waitFrame(this.frameTime);
        continue;
      }
      // During the life-lost countdown the player, birds and lifts stand still; paint runs the
      // countdown itself.
      if (this.playerResetTimer == 0)
      {
        // Start the tick with fresh actions; updatePlayer rebuilds them from the held keys.
        this.diagonalKey = (this.keyAction = this.lastPressKey);
        // Both lift platforms rise 1 pixel per frame; one that reaches -6 reappears at 168, the
        // bottom of the map.
        if (this.liftEnabled) {
          for (int i = 1; i >= 0; i--) {
            if (--this.liftY[i] < -5) {
              this.liftY[i] = 168;
            }
          }
        }
        // Gameplay advances only when no bonus countdown or overlay is showing.
        if ((!this.bonusCountdown) && (this.levelIntroTimer == 0) && (this.gameOverMessageTimer == 0) && (this.playerSwitchTimer == 0))
        {
          if (this.freezeTicks > 0)
          {
            this.freezeTicks -= 1;
          }
          else
          {
            updatePlayer();
            if (this.buzzing > 0)
            {
              this.buzzing -= 1;
            }
            else
            {
              // Bonus drops 10 every 15 ticks: level 1's 1000 drains in 100 steps, 1500 ticks or
              // 60 seconds at 40 ms per frame.
              if ((--this.bonusTimer <= 0) && (this.bonusValue > 0))
              {
                subtractFromBonus(2, 1);
                this.bonusValue -= 10;
                this.bonusTimer = 15;
              }
              // Time drops 1 every 3 ticks, so 999 lasts about 120 seconds; reaching 0 starts the
              // life-lost countdown.
              if ((--this.timeTicks <= 0) && (this.timeValue > 0))
              {
                decrementTimer(2);
                if (--this.timeValue <= 0) {
                  this.playerResetTimer = 130;
                }
                this.timeTicks = 3;
              }
            }
          }
          // Birds and the large bird move only every moveAnimInterval frames, so their speed is
          // that fraction of the frame rate.
          if (--this.moveSkipCounter <= 0)
          {
            this.moveSkipCounter = this.moveAnimInterval;
            if (this.birdsActive) {
              moveBirds();
            }
            if (this.largeBirdEnabled) {
              moveLargeBird();
            }
          }
          if (this.levelIntroTimer == 0) {
            checkBirdCollision();
          }
        }
      }
      // After the last pickup the bonus moves into the score 10 points per frame; a fire or 5
      // press drains it all in one frame.
      if (this.bonusCountdown)
      {
        if (this.bonusValue > 0)
        {
          if (!this.skipBonus)
          {
            subtractFromBonus(2, 1);
            this.bonusValue -= 10;
            addToScore(4, 1);
          }
          else
          {
            while (this.bonusValue > 0)
            {
              subtractFromBonus(2, 1);
              this.bonusValue -= 10;
              addToScore(4, 1);
            }
            this.skipBonus = false;
          }
        }
        else
        {
          // An empty bonus starts the 70-frame level intro; paint counts it down and raises
          // levelComplete at the end.
          this.bonusCountdown = false;
          this.levelIntroTimer = 70;
        }
      }
      // Set by paint when the life-lost countdown ends.
      if (this.playerResetPending)
      {
        this.playerResetPending = false;
        // With cheatActive no life is taken; when the last life goes the game-over text starts
        // sliding in from the right edge.
        if ((!this.cheatActive) && (--this.lives <= 0))
        {
          this.gameOverMessageTimer = 70;
          this.gameOverTextX = this.screenRightEdge;
        }
        this.livesDirty = true;
        // The switch saves this player and restores the next (or the same one with its grid kept,
        // so collected tiles stay gone); difficulty and initLevel then reset positions and birds
        // for the restored level number.
        selectNextPlayer();
        updateDifficulty();
        initLevel();
        this.running = true;
      }
      // The countdown has already moved the bonus into the score and left its digits at zero, so
      // this adds a bonus only when a level is skipped. levelIndex was already advanced when the
      // last egg was taken.
      if (this.levelComplete)
      {
        this.levelComplete = false;
        int weight = 1;
        int bonus = 0;
        for (int k = 3; k >= 0; k--)
        {
          addToScore(k + 2, this.bonusDigits[k]);
          bonus += weight * this.bonusDigits[k];
          weight *= 10;
        }
        this.currentScore += bonus;
        // Layouts repeat after the eighth while levelNumber keeps rising, so later rounds reuse
        // maps with harder settings.
        if (this.levelIndex >= 8) {
          this.levelIndex = 0;
        }
        updateDifficulty();
        // Reads a fresh grid from the level file, so this player's collected tiles are restored in
        // full for the new level.
        loadLevel(this.levelIndex, false);
        resetBonusAndTimer();
        this.running = true;
        redrawLevel = true;
        System.out.println("hey flg want to change level hole");
        playMusic();
      }
      // shift the view ahead of the player in the direction of travel
      if ((this.moveState == DOWN) || (this.verticalKey == DOWN))
      {
        // Vertical lead grows 2 pixels per frame toward 32 moving down and toward -16 moving up,
        // then drifts back to 8; from 8, four frames of descent give 16.
        if (this.yChange < 32) {
          this.yChange += 2;
        }
      }
      else if ((this.moveState == UP) || (this.verticalKey == UP))
      {
        if (this.yChange > -16) {
          this.yChange -= 2;
        }
      }
      else if (this.yChange != 8) {
        if (this.yChange > 8) {
          this.yChange -= 2;
        } else {
          this.yChange += 2;
        }
      }
      // While climbing, a held left or right key also turns the horizontal lead that way.
      if ((this.moveState == RIGHT) || ((this.moveState == UP) && (this.horizontalKey == RIGHT)) || ((this.moveState == DOWN) && (this.horizontalKey == RIGHT)))
      {
        if (this.xChange < 32) {
          this.xChange += 2;
        }
      }
      else if ((this.moveState == LEFT) || ((this.moveState == UP) && (this.horizontalKey == LEFT)) || ((this.moveState == DOWN) && (this.horizontalKey == LEFT)))
      {
        if (this.xChange > -16) {
          this.xChange -= 2;
        }
      }
      else if (this.xChange != 8) {
        if (this.xChange > 8) {
          this.xChange -= 2;
        } else {
          this.xChange += 2;
        }
      }
      // Example with a 176-wide view, playerX 96 and xChange 8: 96 - 88 + 8 = 16. The value is
      // then clamped to 0 through 256 - viewWidth.
      this.scrollX = (this.playerX - (this.viewWidth >> 1) + this.xChange);
      if (this.scrollX < 0) {
        this.scrollX = 0;
      }
      // On a view wider than 256 this clamp runs last and leaves scrollX negative, which paint
      // uses to shift the map right.
      if (this.scrollX > 256 - this.viewWidth) {
        this.scrollX = (256 - this.viewWidth);
      }
      // Clamped in the opposite order to X, so a play area taller than 168 leaves scrollY at 0.
      this.scrollY = (this.playerY - (this.PLAY_HEIGHT >> 1) + this.yChange);
      if (this.scrollY > 168 - this.PLAY_HEIGHT) {
        this.scrollY = (168 - this.PLAY_HEIGHT);
      }
      if (this.scrollY < 0) {
        this.scrollY = 0;
      }
      // serviceRepaints blocks until paint has run, so paint's timer and flag changes are in place
      // before the next pass.
      repaint();
      serviceRepaints();
      waitFrame(this.frameTime);
    }
    // Reached once paint sets gameOver after the last game-over message, or when the player ends
    // the game.
    finishGame(true);
  }
  
  /**
   * Leaves the game: when show is true the game images are freed and any qualifying score opens
   * high-score entry, otherwise the next screen is shown.
   */
  public final void finishGame(boolean show)
  {
    if (show)
    {
      unloadImages();
      // -1 marks slots with no player.
      int[] scores = new int[4];
      for (int i = 0; i < 4; i++) {
        scores[i] = -1;
      }
      for (int i = 0; i < this.playerCount; i++)
      {
        scores[i] = 0;
        int weight = 1;
        // Sums the saved digits from the ones up: digits 0,0,4,2,5,0 give 4250.
        for (int k = 5; k >= 0; k--)
        {
          scores[i] += weight * this.savedScores[i][k];
          weight *= 10;
        }
      }
      // Returns here so the high-score screen, not this method, decides what is shown next.
      if ((this.highScoreScreen.qualifies(scores[0])) || (this.highScoreScreen.qualifies(scores[1])) || (this.highScoreScreen.qualifies(scores[2])) || (this.highScoreScreen.qualifies(scores[3])))
      {
        serviceRepaints();
        this.highScoreScreen.showingScores = false;
        this.highScoreScreen.init(this.midlet, this.display, this.nextDisplay);
        this.highScoreScreen.setPendingScores(scores);
        this.highScoreScreen.show();
        return;
      }
      // A MainMenu returned to is told to redraw and resume its own loop.
      if ((this.nextDisplay instanceof MainMenu))
      {
        serviceRepaints();
        ((MainMenu)this.nextDisplay).needsRedraw = true;
        ((MainMenu)this.nextDisplay).running = true;
      }
      this.display.setCurrent(this.nextDisplay);
    }
  }
  
  /**
   * Starts the life-lost countdown on contact with a bird or the large bird.
   */
  private final void checkBirdCollision()
  {
    // Skipped while a life is already being lost so the countdown is not restarted.
    if ((this.playerResetTimer > 0) || (this.playerResetPending)) {
      return;
    }
    if (this.birdsActive)
    {
      for (int i = this.birdCount - 1; i >= 0; i--) {
        // Hit box: less than 5 pixels apart across and 12 pixels apart vertically.
        if ((Math.abs(this.playerX - this.birdX[i]) < 5) && (Math.abs(this.playerY - this.birdY[i]) < 12))
        {
          this.playerResetTimer = 130;
          return;
        }
      }
    }
    // The large bird uses an 8 by 8 pixel window.
    if ((Math.abs(this.playerX - this.largeBirdX) < 8) && (Math.abs(this.playerY - this.largeBirdY) < 8)) {
      this.playerResetTimer = 130;
    }
  }
  
  /**
   * By level number: 1 to 8 small birds only, 9 to 16 the large bird only, 17 on both; hardMode
   * from 24 and faster moves from 33.
   */
  private final void updateDifficulty()
  {
    if ((this.levelNumber >= 9) && (this.levelNumber <= 16)) {
      this.birdsActive = false;
    } else {
      this.birdsActive = true;
    }
    if (this.levelNumber >= 9) {
      this.largeBirdEnabled = true;
    } else {
      this.largeBirdEnabled = false;
    }
    if (this.levelNumber >= 24) {
      this.hardMode = true;
    } else {
      this.hardMode = false;
    }
    if (this.levelNumber >= 33) {
      this.moveAnimInterval = 3;
    } else {
      this.moveAnimInterval = 6;
    }
  }
  
  /**
   * Steps cyclically through the 20 entries of pattern, wrapping from 19 to 0.
   */
  private final boolean nextRandomBit()
  {
    this.patternPos += 1;
    if (this.patternPos >= 20) {
      this.patternPos = 0;
    }
    return this.pattern[this.patternPos];
  }
  
  /**
   * The large bird accelerates 1 pixel per move toward the player on each axis, up to 4, and
   * bounces off the map limits. Example: at rest with the player to its right, it moves 1, 2, 3,
   * then 4 pixels per step.
   */
  private final void moveLargeBird()
  {
    if (this.playerX > this.largeBirdX)
    {
      if (this.largeBirdVx < 4) {
        this.largeBirdVx += 1;
      }
    }
    else if (this.largeBirdVx > -4) {
      this.largeBirdVx -= 1;
    }
    // Hitting x 0 or 240 (256 minus its 16-pixel width) reverses the horizontal velocity.
    this.largeBirdX += this.largeBirdVx;
    if (this.largeBirdX >= 240)
    {
      this.largeBirdX = 240;
      this.largeBirdVx = (-this.largeBirdVx);
    }
    else if (this.largeBirdX <= 0)
    {
      this.largeBirdX = 0;
      this.largeBirdVx = (-this.largeBirdVx);
    }
    if (this.playerY > this.largeBirdY)
    {
      if (this.largeBirdVy < 4) {
        this.largeBirdVy += 1;
      }
    }
    else if (this.largeBirdVy > -4) {
      this.largeBirdVy -= 1;
    }
    this.largeBirdY += this.largeBirdVy;
    // 144 is the lowest y kept on the map; reaching it or 0 reverses the vertical velocity.
    if (this.largeBirdY >= 144)
    {
      this.largeBirdY = 144;
      this.largeBirdVy = (-this.largeBirdVy);
    }
    else if (this.largeBirdY <= 0)
    {
      this.largeBirdY = 0;
      this.largeBirdVy = (-this.largeBirdVy);
    }
  }
  
  /**
   * One move step for every small bird: finish eating, maybe start or stop climbing by the ladder
   * tiles around it, turn at edges and walls, then step 4 pixels.
   */
  private final void moveBirds()
  {
    int cell = 0;
    for (int j = this.birdCount - 1; j >= 0; j--)
    {
      // Birds move 4 pixels a step, so every second step puts them on a tile boundary where ladder
      // choices are made.
      int col = this.birdX[j] / 8;
      int row = this.birdY[j] / 8;
      // grid cell of the tile the bird stands on
      cell = col + (row + 1) * this.gridWidth;
      // The step after a bird found tile 2 clears it from the grid; the image was patched on the
      // earlier step, and the bird walks on from the next.
      if (this.birdEating[j])
      {
        this.levelGrid[(cell + (this.birdDir[j] > 0 ? 2 : 0))] = 0;
        this.birdEating[j] = false;
      }
      else
      {
        // A walking bird aligned to a tile checks for a ladder just above its top row (row - 1),
        // then just below its feet (row + 2), each taken only when nextRandomBit is true.
        if ((this.birdVy[j] == 0) && (this.birdX[j] % 8 == 0))
        {
          if ((this.levelGrid[(cell - this.gridWidth - this.gridWidth)] == 4) && (nextRandomBit()))
          {
            this.birdVy[j] = -4;
          }
          else if ((this.levelGrid[(cell + this.gridWidth)] == 4) && (nextRandomBit()))
          {
            this.birdVy[j] = 4;
          }
        }
        else if (this.birdY[j] % 8 == 0) {
          if (this.birdVy[j] < 0)
          {
            if ((this.levelGrid[(cell - this.gridWidth - this.gridWidth)] != 4) || (this.levelGrid[(cell + this.gridWidth - 1)] >= 8)) {
              this.birdVy[j] = 0;
            }
          }
          else if (this.birdVy[j] > 0) {
            if ((this.levelGrid[(cell + this.gridWidth)] != 4) || (this.levelGrid[(cell + this.gridWidth + 2)] >= 8)) {
              this.birdVy[j] = 0;
            }
          }
        }
        // Moving right it turns at x 240, when the floor under its right half (col + 1, row + 2)
        // is 0, 1 or 2, or when a solid tile is at col + 2; moving left it checks the floor under
        // col and solid tiles at col - 1.
        if (this.birdVy[j] == 0) {
          if (this.birdDir[j] > 0)
          {
            if ((this.birdX[j] >= 240) || (this.levelGrid[(cell + this.gridWidth + 1)] == 0) || (this.levelGrid[(cell + this.gridWidth + 1)] == 2) || (this.levelGrid[(cell + this.gridWidth + 1)] == 1) || (this.levelGrid[(cell + 2)] >= 8)) {
              this.birdDir[j] = (-this.birdDir[j]);
            }
          }
          else if ((this.birdX[j] <= 0) || (this.levelGrid[(cell + this.gridWidth)] == 0) || (this.levelGrid[(cell + this.gridWidth + 1)] == 2) || (this.levelGrid[(cell + this.gridWidth)] == 1) || (this.levelGrid[(cell - 1)] >= 8)) {
            this.birdDir[j] = (-this.birdDir[j]);
          }
        }
        if (this.birdVy[j] == 0)
        {
          // Tile 2 in the walking direction stops the bird for a step and blanks the tile on the
          // map image.
          if (this.levelGrid[(cell + (this.birdDir[j] > 0 ? 2 : 0))] == 2)
          {
            this.birdEating[j] = true;
            drawTile(col + (this.birdDir[j] > 0 ? 2 : 0), row + 1);
          }
          else
          {
            this.birdX[j] += this.birdDir[j];
          }
        }
        else
        {
          this.birdY[j] += this.birdVy[j];
        }
        // Animation frame toggles between 0 and 1 on each move.
        this.birdFrame[j] += 1;
        if (this.birdFrame[j] >= 2) {
          this.birdFrame[j] = 0;
        }
      }
    }
  }
  
  /**
   * Sleeps for whatever is left of the frame after the work since the previous call. Example: 40
   * ms frames with 15 ms of work sleep 25 ms; slow frames are not caught up.
   */
  private final void waitFrame(long frameMillis)
  {
    this.toSleep = (frameMillis - (System.currentTimeMillis() - this.loopTime));
    if (this.toSleep > 0L) {
      try
      {
        Thread.sleep(this.toSleep);
      }
      catch (Exception e) {}
    }
    // Measured after sleeping, so the next frame's work time starts here.
    this.loopTime = System.currentTimeMillis();
  }
  
  /**
   * Adds amount to one score digit and carries into the digits above.
   */
  public final void addToScore(int digit, int amount)
  {
    int i;
    // Ten-thousands digit before the change; -1 below means a carry left this call, so only the
    // innermost call can grant a life.
    int digitOneBefore = this.scoreDigits[1];
    this.scoreDigits[digit] += amount;
    // Example: 9,990 plus addToScore(4, 1) carries through tens, hundreds and thousands into the
    // ten-thousands digit, giving 10,000 and one extra life.
    if (this.scoreDigits[digit] >= 10)
    {
      this.scoreDigits[digit] -= 10;
      if (digit > 0)
      {
        addToScore(digit - 1, 1);
        digitOneBefore = -1;
      }
      else
      {
        for (i = 0; i < 6; i++) {
          this.scoreDigits[i] = 0;
        }
      }
    }
    // Each rise of the ten-thousands digit gives a life, one for every 10,000 points.
    if ((digitOneBefore < this.scoreDigits[1]) && (digitOneBefore != -1))
    {
      System.out.println("Poho gives new life");
      this.lives += 1;
      this.livesDirty = true;
    }
    this.scoreDirty = true;
    this.hudDirty = true;
  }
  
  /**
   * Subtracts 1 from one time digit and borrows from the digits above: 100 becomes 099 after two
   * borrows. The loop stops calling at a time of 0, so digit 0 is not driven below zero.
   */
  public final void decrementTimer(int digit)
  {
    this.timeDigits[digit] -= 1;
    if (this.timeDigits[digit] < 0)
    {
      this.timeDigits[digit] += 10;
      if (digit > 0) {
        decrementTimer(digit - 1);
      }
    }
    this.timerDirty = true;
  }
  
  /**
   * Subtracts from one bonus digit with borrows, like decrementTimer; callers stop once bonusValue
   * reaches 0.
   */
  public final void subtractFromBonus(int digit, int amount)
  {
    this.bonusDigits[digit] -= amount;
    if (this.bonusDigits[digit] < 0)
    {
      this.bonusDigits[digit] += 10;
      if (digit > 0) {
        subtractFromBonus(digit - 1, 1);
      }
    }
    this.bonusDirty = true;
    this.hudDirty = true;
  }
  
  /**
   * Draws the frame and also advances the overlay and life-lost timers, so those timings depend on
   * paint running once per loop pass.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setFont(this.font);
    // Game over and level loading (running false) both show a plain black screen.
    if (this.gameOver)
    {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      return;
    }
    if (!this.running)
    {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      return;
    }
    boolean overlayShown = false;
    if (redrawLevel)
    {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      redrawLevel = false;
      this.redrawAll = true;
    }
    // Overlay timers neither advance nor draw while paused.
    if (!paused)
    {
      // The label appears for the last 60 of the 70 intro frames and slides left 3 pixels per
      // frame, from x 120 at 60 to -60 at 0, when levelComplete hands control to the loop.
      if (this.levelIntroTimer > 0)
      {
        this.levelIntroTimer -= 1;
        if (this.levelIntroTimer <= 60)
        {
          if (this.levelIntroTimer <= 0) {
            this.levelComplete = true;
          }
          if (this.levelIntroTimer < 70) {
            overlayShown = true;
          }
          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          graphics.setColor(0);
          graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
          graphics.setColor(47616);
          graphics.drawString(this.levelIntroLabel + this.levelNumber, (this.levelIntroTimer - 20) * 3, this.screenHeight >> 1, 20);
        }
      }
      // The game-over text slides 4 pixels left per frame from the right edge; afterwards play
      // goes on with the next player unless all are out.
      if (this.gameOverMessageTimer > 0)
      {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(47616);
        if (this.playerCount == 1) {
          graphics.drawString(this.gameOverText, this.gameOverTextX, this.screenHeight >> 1, 20);
        } else {
          // previousPlayer, because selectNextPlayer has already moved currentPlayer to the next
          // player.
          graphics.drawString(this.gameOverPlayerText + (this.previousPlayer + 1), this.gameOverTextX, this.screenHeight >> 1, 20);
        }
        this.gameOverTextX -= 4;
        this.gameOverMessageTimer -= 1;
        // Only the final message of the game ends the loop; its repaint shows the black game-over
        // screen.
        if ((this.gameOverMessageTimer <= 0) && (this.allDeadAtEnd))
        {
          this.gameOver = true;
          repaint();
        }
        if (this.gameOverMessageTimer < 70) {
          overlayShown = true;
        }
      }
      else if ((this.playerSwitchTimer > 0) && (this.playerCount > 1))
      {
        // The player-switch banner lasts 70 frames; the music starts as it ends, and the label
        // slides in over the last 60.
        this.playerSwitchTimer -= 1;
        if (this.playerSwitchTimer <= 0) {
          playMusic();
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.playerSwitchTimer < 60)
        {
          graphics.setColor(47616);
          graphics.drawString(this.playerLabel + (this.currentPlayer + 1), (this.playerSwitchTimer - 20) * 3, this.screenHeight >> 1, 20);
        }
        overlayShown = true;
      }
      if (overlayShown) {
        return;
      }
    }
    // World sprites are clipped to the play area one at a time, and partly cut where they overlap
    // the top edge at PLAY_TOP, so they never draw over the HUD.
    graphics.setClip(0, this.PLAY_TOP, 256, 168);
    // Map-to-screen offset: a map point (x, y) appears at (x + viewX, y + viewY).
    int viewX = -this.scrollX;
    int viewY = this.PLAY_TOP - this.scrollY;
    graphics.drawImage(this.playAreaImage, viewX, viewY, 20);
    // Each lift platform is a 16x5 image, also clipped to the vertical extent of the map.
    if (this.liftEnabled) {
      for (int n = 1; n >= 0; n--)
      {
        int liftDrawX = this.liftX + viewX;
        int liftDrawY = this.liftY[n] + viewY;
        if (liftDrawY > this.PLAY_TOP) {
          graphics.setClip(liftDrawX, liftDrawY, 16, 5);
        } else {
          // A sprite crossing the top edge keeps only its part below PLAY_TOP: drawn 6 pixels
          // above it, a 16-tall sprite keeps a 10-pixel clip.
          graphics.setClip(liftDrawX, this.PLAY_TOP, 16, liftDrawY + 5 - this.PLAY_TOP);
        }
        graphics.clipRect(liftDrawX, viewY, 16, 168);
        graphics.drawImage(this.liftImage, liftDrawX, liftDrawY, 20);
      }
    }
    int playerDrawX = this.playerX + viewX;
    int playerDrawY = this.playerY + viewY;
    if (playerDrawY > this.PLAY_TOP) {
      graphics.setClip(playerDrawX, playerDrawY, 16, 16);
    } else {
      graphics.setClip(playerDrawX, this.PLAY_TOP, 16, playerDrawY + 16 - this.PLAY_TOP);
    }
    // The player strip holds two 16-pixel frames per facing: left at 0, right at 32, ladder at 64.
    // Shifting the strip by the frame offset inside a 16-wide clip shows a single frame.
    switch (this.moveState)
    {
    case UP: 
    case DOWN: 
      graphics.drawImage(this.mainMenu.playerImage, playerDrawX - (64 + this.sprite * 16), playerDrawY, 20);
      break;
    case RIGHT: 
      graphics.drawImage(this.mainMenu.playerImage, playerDrawX - (32 + this.sprite * 16), playerDrawY, 20);
      break;
    default: 
      graphics.drawImage(this.mainMenu.playerImage, playerDrawX - (0 + this.sprite * 16), playerDrawY, 20);
    }
    if (this.birdsActive) {
      for (int b = this.birdCount - 1; b >= 0; b--)
      {
        int birdDrawX = this.birdX[b] + viewX;
        int birdDrawY = this.birdY[b] + viewY;
        if (birdDrawY > this.PLAY_TOP) {
          graphics.setClip(birdDrawX, birdDrawY, 16, 16);
        } else {
          graphics.setClip(birdDrawX, this.PLAY_TOP, 16, birdDrawY + 16 - this.PLAY_TOP);
        }
        // Bird strip layout: walking left 0 and 16, eating left 32, walking right 64 and 80,
        // eating right 96, climbing 128 and 144.
        if (this.birdEating[b])
        {
          if (this.birdDir[b] < 0) {
            graphics.drawImage(this.birdImage, birdDrawX - 32, birdDrawY, 20);
          } else {
            graphics.drawImage(this.birdImage, birdDrawX - 96, birdDrawY, 20);
          }
        }
        else
        {
          int frameOffset = this.birdFrame[b] * 16;
          if (this.birdVy[b] != 0) {
            graphics.drawImage(this.birdImage, birdDrawX - (128 + frameOffset), birdDrawY, 20);
          } else if (this.birdDir[b] < 0) {
            graphics.drawImage(this.birdImage, birdDrawX - (0 + frameOffset), birdDrawY, 20);
          } else if (this.birdDir[b] > 0) {
            graphics.drawImage(this.birdImage, birdDrawX - (64 + frameOffset), birdDrawY, 20);
          }
        }
      }
    }
    int largeBirdDrawX = this.largeBirdX + viewX;
    int largeBirdDrawY = this.largeBirdY + viewY;
    if (largeBirdDrawY > this.PLAY_TOP) {
      graphics.setClip(largeBirdDrawX, largeBirdDrawY, 16, 16);
    } else {
      graphics.setClip(largeBirdDrawX, this.PLAY_TOP, 16, largeBirdDrawY + 16 - this.PLAY_TOP);
    }
    // Large bird frames: 0 and 16 moving left, 32 and 48 moving right or at rest.
    if (this.largeBirdVx >= 0) {
      graphics.drawImage(this.largeBirdImage, largeBirdDrawX - (32 + 16 * this.largeBirdFrame), largeBirdDrawY, 20);
    } else {
      graphics.drawImage(this.largeBirdImage, largeBirdDrawX - (0 + 16 * this.largeBirdFrame), largeBirdDrawY, 20);
    }
    // The counter reloads to 2, so the large bird changes frame every third paint.
    if (--this.largeBirdAnimCounter < 0)
    {
      this.largeBirdFrame += 1;
      if (this.largeBirdFrame > 1) {
        this.largeBirdFrame = 0;
      }
      this.largeBirdAnimCounter = 2;
    }
    // The cage sits fixed at map position (1, 1), 29 by 38 pixels.
    int cageDrawX = 1 + viewX;
    int cageDrawY = 1 + viewY;
    if (cageDrawY > this.PLAY_TOP) {
      graphics.setClip(cageDrawX, cageDrawY, 29, 38);
    } else {
      graphics.setClip(cageDrawX, this.PLAY_TOP, 29, cageDrawY + 38 - this.PLAY_TOP);
    }
    graphics.drawImage(this.cageImage, cageDrawX, cageDrawY, 20);
    graphics.setClip(0, 0, this.screenWidth, this.HUD_HEIGHT);
    int x;
    int y;
    // Full HUD redraw after a level load or pause; it marks every field dirty so the values are
    // drawn below too.
    if (this.redrawAll)
    {
      this.redrawAll = false;
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.HUD_HEIGHT);
      graphics.setColor(16777215);
      graphics.setClip(0, 0, this.screenWidth, this.lineHeight * 3);
      graphics.drawString(this.scoreLabel, 0, 0, 20);
      graphics.drawString(this.levelLabel, 0, this.lineHeight + this.lineHeight, 20);
      graphics.drawString(this.playerShortLabel, this.screenWidth - 15, 0, 20);
      graphics.drawString(this.bonusLabel, this.screenWidth - 65, this.lineHeight, 20);
      graphics.drawString(this.timeLabel, this.screenWidth - 65, this.lineHeight + this.lineHeight, 20);
      graphics.drawString(String.valueOf(this.currentPlayer + 1), this.screenWidth - 5, 0, 20);
      System.out.println("Real Level number = " + this.levelNumber);
      // Level as two digits 7 pixels apart: level 7 shows 0 and 7, level 12 shows 1 and 2.
      int levelDigit = this.levelNumber >= 10 ? this.levelNumber / 10 : 0;
      x = this.font.stringWidth(this.levelLabel);
      y = this.lineHeight * 2;
      graphics.setClip(x, y, 7, 7 + this.lineHeight);
      graphics.drawString(String.valueOf(levelDigit), x, y, 20);
      System.out.println("1st intLevelNumber = " + levelDigit);
      levelDigit = this.levelNumber % 10;
      System.out.println("2nd intLevelNumber = " + levelDigit);
      graphics.setClip(x + 7, y, 7, 7 + this.lineHeight);
      graphics.drawString(String.valueOf(levelDigit), x + 7, y, 20);
      this.bonusDirty = true;
      this.timerDirty = true;
      this.livesDirty = true;
      this.scoreDirty = true;
      this.hudDirty = true;
    }
    if (this.hudDirty)
    {
      // Each score digit cell is blacked out and redrawn in white, 7 pixels apart after the score
      // label.
      if (this.scoreDirty)
      {
        graphics.setClip(76, 0, 7, 14);
        for (int d = 5; d >= 0; d--)
        {
          graphics.setColor(0);
          x = this.font.stringWidth(this.scoreLabel) + 1 + 7 * d;
          graphics.setClip(x, 0, 7, 14);
          graphics.fillRect(x, 0, 7, this.lineHeight);
          graphics.setColor(16777215);
          graphics.drawString(String.valueOf(this.scoreDigits[d]), x, 0, 20);
        }
        this.scoreDirty = false;
      }
      if (this.bonusDirty)
      {
        for (int d = 3; d >= 0; d--)
        {
          graphics.setColor(0);
          // Bonus digits are 8 pixels apart from screenWidth - 32: on a 176-wide screen at 144,
          // 152, 160 and 168.
          x = this.screenWidth - 121 + 89 + 8 * d;
          y = this.lineHeight;
          graphics.setClip(x, y, 7, this.lineHeight);
          graphics.fillRect(x, y, 7, this.lineHeight);
          graphics.setColor(16777215);
          graphics.drawString(String.valueOf(this.bonusDigits[d]), x, y, 20);
        }
        this.bonusDirty = false;
      }
      if (this.livesDirty)
      {
        x = 0;
        // one icon for each life besides the one in play
        int count = this.lives < 6 ? this.lives : 6;
        // Pre-decrement draws one icon fewer than the count: 3 lives give 2 icons, 6 or more give
        // 5.
        while (--count > 0)
        {
          y = this.lineHeight + 4;
          graphics.setClip(x, y, 7, 3);
          graphics.drawImage(this.specialsImage, x, y, 20);
          x += 8;
        }
        this.livesDirty = false;
      }
      this.hudDirty = false;
    }
    if (this.timerDirty)
    {
      for (int d = 2; d >= 0; d--)
      {
        // Time digits start at screenWidth - 24, so they line up under the last three bonus
        // digits.
        x = this.screenWidth - 121 + 97 + 8 * d;
        y = this.lineHeight + this.lineHeight;
        graphics.setClip(x, y, 7, this.lineHeight);
        graphics.setColor(0);
        graphics.fillRect(x, y, 7, this.lineHeight);
        graphics.setColor(16777215);
        graphics.drawString(String.valueOf(this.timeDigits[d]), x, y, 20);
      }
      this.timerDirty = false;
    }
    // The pause panel returns early, so the life-lost box is not drawn over it.
    if (paused)
    {
      graphics.setColor(0);
      x = (this.screenWidth >> 1) - 50;
      y = (this.screenHeight >> 1) - 20;
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Anchors 17, 36 and 40 are TOP|HCENTER, BOTTOM|LEFT and BOTTOM|RIGHT; the no and yes labels
      // sit on black patches in the bottom corners.
      graphics.fillRoundRect(x - 1, y - 1, 103, 63, 5, 5);
      graphics.setColor(14737472);
      graphics.drawRoundRect(x, y, 100, 60, 5, 5);
      this.mainMenu.renderer.setLineSpacing(1);
      this.mainMenu.renderer.drawText(graphics, this.pausedText, this.screenWidth >> 1, y + 5, 17);
      this.mainMenu.renderer.drawText(graphics, this.endGameText, this.screenWidth >> 1, y + 25, 17);
      graphics.setColor(0);
      graphics.fillRect(0, this.screenHeight - (this.lineHeight + 4), this.font.stringWidth(this.noText) + 4, this.lineHeight + 4);
      this.mainMenu.renderer.drawText(graphics, this.noText, 2, this.screenHeight - 2, 36);
      graphics.setColor(0);
      graphics.fillRect(this.screenWidth - (this.font.stringWidth(this.yesText) + 4), this.screenHeight - (this.lineHeight + 4), this.font.stringWidth(this.yesText) + 4, this.lineHeight + 4);
      this.mainMenu.renderer.drawText(graphics, this.yesText, this.screenWidth - 2, this.screenHeight - 2, 40);
      return;
    }
    if (this.playerResetTimer > 0)
    {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // The box widens for a translated message more than 96 pixels wide, staying centered;
      // otherwise it is a fixed 100 pixels.
      if (this.font.stringWidth(this.lifeLostText) + 4 > 100)
      {
        x = (this.screenWidth >> 1) - (this.font.stringWidth(this.lifeLostText) + 4 >> 1);
        y = (this.screenHeight >> 1) - 20;
        graphics.fillRoundRect(x - 1, y - 1, this.font.stringWidth(this.lifeLostText) + 4 + 3, 35, 5, 5);
        graphics.setColor(14737472);
        graphics.drawRoundRect(x, y, this.font.stringWidth(this.lifeLostText) + 4, 32, 5, 5);
      }
      else
      {
        x = (this.screenWidth >> 1) - 50;
        y = (this.screenHeight >> 1) - 20;
        graphics.fillRoundRect(x - 1, y - 1, 103, 35, 5, 5);
        graphics.setColor(14737472);
        graphics.drawRoundRect(x, y, 100, 32, 5, 5);
      }
      this.mainMenu.renderer.setLineSpacing(1);
      this.mainMenu.renderer.drawText(graphics, this.lifeLostText, (this.screenWidth >> 1) - this.font.stringWidth(this.lifeLostText) / 2, (this.screenHeight >> 1) - this.font.getHeight(), 20);
      // The countdown starts at 130, so the sound plays on its first drawn frame.
      if (this.playerResetTimer == 130) {
        playDeathSound();
      }
      // At 0 the loop takes over through playerResetPending and decides between the next life and
      // game over.
      if (--this.playerResetTimer <= 0) {
        this.playerResetPending = true;
      }
    }
  }
  
  /**
   * Command equivalents of the soft keys: pause, end the game with the current player saved, or
   * resume.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if ((command == this.pauseCommand) && (this.levelIntroTimer == 0) && (this.playerSwitchTimer == 0) && (this.gameOverMessageTimer == 0))
    {
      paused = true;
      pauseGame();
    }
    if (command == this.endGameCommand)
    {
      this.endPromptShown = false;
      this.softKeysAllowed = false;
      paused = false;
      savePlayer();
      redrawLevel = true;
      this.gameOver = true;
      this.allDeadAtEnd = true;
      repaint();
    }
    else if (command == this.resumeCommand)
    {
      paused = false;
      resumeGame();
      redrawLevel = true;
      this.canPause = true;
      this.endPromptShown = false;
      this.softKeysAllowed = false;
    }
  }
  
  public final void pauseGame()
  {
    // canPause goes false so the next soft key 1 press resumes rather than pausing again;
    // softKeysAllowed lets soft key 2 end the game.
    this.canPause = false;
    this.endPromptShown = true;
    this.softKeysAllowed = true;
    paused = true;
    try
    {
      GalvaVikMIDlet.music.stop();
      GalvaVikMIDlet.music.setMediaTime(0L);
      GalvaVikMIDlet.deathSound.stop();
      GalvaVikMIDlet.deathSound.setMediaTime(0L);
    }
    catch (Exception e) {}
  }
  
  /**
   * Keys pressed while paused are matched against two key sequences. The right soft key ends the
   * game when the pause prompt allows it; the left one toggles pause. Keys 2, 4, 6 and 8 are
   * ignored as directions, so the digit keypad does not steer the player.
   */
  public final void keyPressed(int keyCode)
  {
    // Two key codes bypass getGameAction and are used as the action directly.
    int action = (Math.abs(keyCode) != 262144) && (Math.abs(keyCode) != 131072) ? getGameAction(keyCode) : keyCode;
    // Fire or 5 during the bonus countdown makes the loop drain the rest of the bonus at once.
    if ((this.bonusCountdown) && ((keyCode == KEY_NUM5) || (action == FIRE)) && (!this.skipBonus)) {
      this.skipBonus = true;
    }
    if (paused)
    {
      // Each key matching the next in a sequence advances it; the last match toggles cheatActive
      // and resumes. A mismatching key resets to 0 and is not tried as the first key.
      if (keyCode == this.noLifeLossKeys[this.noLifeLossKeyPos])
      {
        this.noLifeLossKeyPos += 1;
        if (this.noLifeLossKeyPos == this.noLifeLossKeys.length)
        {
          if (!this.cheatActive) {
            this.cheatActive = true;
          } else {
            this.cheatActive = false;
          }
          paused = false;
          resumeGame();
          this.noLifeLossKeyPos = 0;
        }
      }
      else
      {
        this.noLifeLossKeyPos = 0;
      }
      if (keyCode == this.skipLevelKeys[this.skipLevelKeyPos])
      {
        this.skipLevelKeyPos += 1;
        if (this.skipLevelKeyPos == this.skipLevelKeys.length)
        {
          // levelComplete makes the loop load the next layout and add what is left of the bonus,
          // as a cleared level would.
          this.levelIndex += 1;
          this.levelNumber += 1;
          this.levelComplete = true;
          paused = false;
          resumeGame();
          this.skipLevelKeyPos = 0;
        }
      }
      else
      {
        this.skipLevelKeyPos = 0;
      }
    }
    // Soft keys return here, so they never act as directions.
    switch (keyCode)
    {
    case KEY_SOFTKEY2: 
      System.out.println("Heya SoftKey2 Pressed");
      if (this.softKeysAllowed)
      {
        this.endPromptShown = false;
        this.softKeysAllowed = false;
        this.gameOver = true;
        this.allDeadAtEnd = true;
        paused = false;
        savePlayer();
        redrawLevel = true;
        repaint();
      }
      return;
    case KEY_SOFTKEY1: 
      System.out.println("Heya SoftKey1 Pressed");
      if ((this.canPause) && (this.levelIntroTimer == 0) && (this.playerSwitchTimer == 0) && (this.gameOverMessageTimer == 0) && (this.playerResetTimer == 0))
      {
        paused = true;
        pauseGame();
      }
      else if (this.endPromptShown)
      {
        playMusic();
        paused = false;
        resumeGame();
        redrawLevel = true;
        this.canPause = true;
        this.endPromptShown = false;
        this.softKeysAllowed = false;
      }
      return;
    }
    // Directions and fire use the game action of the key code alone, not the bypass above.
    int gameAction = getGameAction(keyCode);
    if ((this.bonusCountdown) && (gameAction == FIRE) && (!this.skipBonus)) {
      this.skipBonus = true;
    }
    // Keypad digits 2, 4, 6 and 8 map to directions but are skipped, so only the device's other
    // direction keys steer.
    switch (gameAction)
    {
    case UP: 
      if (keyCode != KEY_NUM2) {
        this.verticalKey = UP;
      }
      break;
    case LEFT: 
      if (keyCode != KEY_NUM4) {
        this.horizontalKey = LEFT;
      }
      break;
    case RIGHT: 
      if (keyCode != KEY_NUM6) {
        this.horizontalKey = RIGHT;
      }
      break;
    case DOWN: 
      if (keyCode != KEY_NUM8) {
        this.verticalKey = DOWN;
      }
      break;
    case FIRE: 
      this.fireHeld = true;
      break;
    }
  }
  
  public final void resumeGame()
  {
    redrawLevel = true;
    this.canPause = true;
    this.endPromptShown = false;
    this.softKeysAllowed = false;
    paused = false;
  }
  
  public final void clearKeys()
  {
    this.verticalKey = 0;
    this.horizontalKey = 0;
    this.fireHeld = false;
  }
  
  public final void keyReleased(int keyCode)
  {
    // Any release clears every held direction and fire, so letting go of one of two held keys also
    // stops the other.
    clearKeys();
    this.lastPressKey = 0;
    this.keyAction = 0;
    this.diagonalKey = 0;
    switch (getGameAction(keyCode))
    {
    case UP: 
      this.verticalKey = 0;
      break;
    case LEFT: 
      this.horizontalKey = 0;
      break;
    case RIGHT: 
      this.horizontalKey = 0;
      break;
    case DOWN: 
      this.verticalKey = 0;
      break;
    case FIRE: 
      this.fireHeld = false;
    }
  }
  
  /**
   * Reads the layout file if keepGrid is false, resets the level's actors, and renders the grid
   * into the off-screen map. Callers set running back to true when done.
   */
  private final void loadLevel(int index, boolean keepGrid)
  {
    // Files are numbered from 1, so index 0 reads level1.dat.
    index++;
    this.running = false;
    if (!keepGrid)
    {
      InputStream stream = null;
      try
      {
        if ((stream = getClass().getResourceAsStream("/GalvaVik/res/level" + index + ".dat")) == null) {
          System.out.println("couldn't find resource file level /GalvaVik/res/level" + index + ".dat");
        }
        byte[] data = new byte[704];
        int read = 0;
        int n;
        // read may return fewer bytes than asked, so it is repeated until 704 bytes arrive or the
        // stream ends.
        while ((read < 704) && ((n = stream.read(data, read, 704 - read)) > 0)) {
          read += n;
        }
        this.eggsLeft = 0;
        // Cells of code 1 are counted into eggsLeft, the number of pickups that clear the level.
        for (int i = 0; i < read; i++)
        {
          this.levelGrid[i] = data[i];
          if (this.levelGrid[i] == 1) {
            this.eggsLeft += 1;
          }
        }
        // solid row under the bottom of the map
        for (int i = 704; i < 736; i++) {
          this.levelGrid[i] = 8;
        }
      }
      catch (Exception e)
      {
        System.out.println("changeToLevel " + e);
      }
      finally
      {
        if (stream != null) {
          try
          {
            stream.close();
          }
          catch (Exception e) {}
        }
      }
      // Restarting the pattern makes birds choose the same way each time a level is loaded.
      this.patternPos = 0;
    }
    // Positions, birds and lifts are reset before the map is drawn.
    initLevel();
    this.playAreaGraphics.setColor(0);
    this.playAreaGraphics.setClip(0, 0, 256, 168);
    this.playAreaGraphics.fillRect(0, 0, 256, 168);
    int i = 0;
    int m = 0;
    // Each cell is clipped to 8x8 and the tile strip shifted left by tile * 8, so tile 4 is drawn
    // with the strip at j - 32.
    for (int k = 0; k < 21; k++)
    {
      int j = 0;
      for (int n = 0; n < this.gridWidth; n++)
      {
        int tile = this.levelGrid[i];
        this.playAreaGraphics.setClip(j, m, 8, 8);
        this.playAreaGraphics.drawImage(this.platformsImage, j - tile * 8, m, 20);
        j += 8;
        i++;
      }
      m += 8;
    }
  }
  
  /**
   * Resets the player, birds, large bird and lifts to their start positions for the current
   * levelIndex and level number, then refills bonus and time.
   */
  private final void initLevel()
  {
    this.keyAction = 0;
    this.patternPos = 0;
    this.moveState = LEFT;
    // When birds are inactive birdCount keeps its old value; the birds are then neither moved nor
    // drawn.
    if (this.birdsActive) {
      if ((this.hardMode) && (this.levelNumber > 24)) {
        this.birdCount = this.birdStartCols[this.levelIndex].length;
      } else {
        this.birdCount = (this.birdStartCols[this.levelIndex].length >> 1);
      }
    }
    for (int i = 0; i < this.birdCount; i++)
    {
      this.birdX[i] = (this.birdStartCols[this.levelIndex][i] * 8);
      this.birdY[i] = (this.birdStartRows[this.levelIndex][i] * 8);
      this.birdFrame[i] = 0;
      int dir;
      // Direction codes: ±1 walks at ±4 pixels a step; ±2 climbs with birdDir 4 and birdVy (dir >>
      // 1) * 4, so 2 gives 4 (down) and -2 gives -4 (up).
      switch (dir = this.birdStartDirs[this.levelIndex][i])
      {
      case -2: 
      case 2: 
        this.birdDir[i] = 4;
        this.birdVy[i] = ((dir >> 1) * 4);
        break;
      case -1: 
      case 1: 
        this.birdDir[i] = (dir * 4);
        this.birdVy[i] = 0;
        break;
      }
      this.birdEating[i] = false;
    }
    this.largeBirdX = 8;
    this.largeBirdY = 17;
    this.largeBirdVx = 0;
    this.largeBirdVy = 0;
    // The lift runs in the given tile column, its two platforms starting at the listed rows (11
    // and 19 tiles, y 88 and 152).
    if (this.liftColumns[this.levelIndex] > 0)
    {
      this.liftX = (this.liftColumns[this.levelIndex] * 8);
      for (int i = 1; i >= 0; i--) {
        this.liftY[i] = (this.liftStartRows[this.levelIndex][i] * 8);
      }
      this.liftEnabled = true;
    }
    else
    {
      this.liftEnabled = false;
    }
    // The player starts at map pixel (96, 144) facing left; xChange -16 starts the view leading
    // left to match.
    this.playerX = 96;
    this.playerY = 144;
    this.xChange = -16;
    this.inAir = false;
    this.jumpRequested = false;
    this.falling = false;
    this.jumping = false;
    this.jumpFromLadder = false;
    this.jumpLen = 0;
    redrawLevel = true;
    paused = false;
    // Called on each life too, so a lost life refills bonus and time.
    resetBonusAndTimer();
  }
  
  /**
   * Converts map pixels to a cell, dividing each by the 8-pixel tile size.
   */
  private final int tileAt(int x, int y)
  {
    int col = x / 8;
    int row = y / 8;
    return this.levelGrid[(col + row * this.gridWidth)];
  }
  
  /**
   * One tick of player movement. The pressed keys are turned into an action (KEY_NUM1 to KEY_NUM9,
   * laid out like a keypad); the action is resolved against ladders and walls; then jump, fall and
   * lift contact are applied.
   */
  private final void updatePlayer()
  {
    int playerRow = this.playerY / 8;
    if (this.playerY < 0) {
      this.tileStandingOn = 0;
    } else {
      // Probes at x + 5, + 7 and + 13 cover the left, center and right of the 16-wide sprite; y +
      // 9 is its lower half and y + 16 the tile just under its feet.
      this.tileStandingOn = tileAt(this.playerX + 7, this.playerY);
    }
    this.tileLeftBelow = tileAt(this.playerX + 5, this.playerY + 9);
    this.tileCenterBelow = tileAt(this.playerX + 7, this.playerY + 9);
    this.tileRightBelow = tileAt(this.playerX + 13, this.playerY + 9);
    this.tileLeftFoot = tileAt(this.playerX + 5, this.playerY + 16);
    this.tileCenterFoot = tileAt(this.playerX + 7, this.playerY + 16);
    this.tileRightFoot = tileAt(this.playerX + 13, this.playerY + 16);
    // Feet reaching row 21 or lower (for example playerY 152, row 19) mean the player fell off the
    // map, which costs a life.
    if (playerRow + 2 >= 21)
    {
      if ((this.playerResetTimer == 0) && (!this.playerResetPending)) {
        this.playerResetTimer = 130;
      }
      return;
    }
    switch (this.tileCenterBelow)
    {
    // Tile 1 under the player's lower half is picked up for 100 points (digit 3); the last one
    // advances the level, starts the bonus countdown and stops the music.
    case 1: 
    {
      int col = (this.playerX + 7) / 8;
      int row = (this.playerY + 9) / 8;
      drawTile(col, row);
      this.levelGrid[(col + row * this.gridWidth)] = 0;
      addToScore(3, 1);
      this.currentScore += 100;
      this.eggsLeft -= 1;
      if (this.eggsLeft == 0)
      {
        this.levelIndex += 1;
        this.levelNumber += 1;
        this.bonusCountdown = true;
        try
        {
          GalvaVikMIDlet.music.stop();
          GalvaVikMIDlet.music.setMediaTime(0L);
        }
        catch (Exception e) {}
      }
      break;
    }
    // Tile 2 gives 50 points (digit 4) and stops bonus and time for 80 ticks.
    case 2: 
    {
      int col = (this.playerX + 7) / 8;
      int row = (this.playerY + 9) / 8;
      drawTile(col, row);
      this.levelGrid[(col + row * this.gridWidth)] = 0;
      addToScore(4, 5);
      this.currentScore += 50;
      this.buzzing = 80;
      break;
    }
    }
    // Left and right record the time for the late fire jump; up and down only record the
    // direction.
    if (this.horizontalKey == LEFT)
    {
      this.lastKeyDir = LEFT;
      this.lastKeyTime = System.currentTimeMillis();
    }
    if (this.horizontalKey == RIGHT)
    {
      this.lastKeyDir = RIGHT;
      this.lastKeyTime = System.currentTimeMillis();
    }
    if (this.verticalKey == UP) {
      this.lastKeyDir = UP;
    }
    if (this.verticalKey == DOWN) {
      this.lastKeyDir = DOWN;
    }
    this.playerMoved = false;
    // Direction plus fire on the ground starts a sideways jump; in the air the press is ignored.
    if ((this.horizontalKey == LEFT) && (this.fireHeld))
    {
      if ((!this.jumping) && (!this.inAir))
      {
        this.keyAction = 0;
        this.diagonalKey = 0;
        this.heading = KEY_NUM4;
        this.moveState = LEFT;
        this.jumpRequested = true;
      }
    }
    else if ((this.horizontalKey == RIGHT) && (this.fireHeld))
    {
      if ((!this.jumping) && (!this.inAir))
      {
        this.diagonalKey = 0;
        this.keyAction = 0;
        this.moveState = RIGHT;
        this.heading = KEY_NUM6;
        this.jumpRequested = true;
      }
    }
    else if ((this.horizontalKey == LEFT) && (this.verticalKey == UP)) {
      this.diagonalKey = KEY_NUM1;
    } else if ((this.horizontalKey == RIGHT) && (this.verticalKey == UP)) {
      this.diagonalKey = KEY_NUM3;
    } else if ((this.horizontalKey == LEFT) && (this.verticalKey == DOWN)) {
      this.diagonalKey = KEY_NUM7;
    } else if ((this.horizontalKey == RIGHT) && (this.verticalKey == DOWN)) {
      this.diagonalKey = KEY_NUM9;
    } else if (this.verticalKey == UP)
    {
      this.keyAction = KEY_NUM2;
      this.verticalKey = UP;
      if ((this.playerX % 8 != 0) && (!this.jumping) && (!this.inAir) && (this.playerX % 8 <= 8) && 
        (tileAt(this.playerX, this.playerY) == 4) && ((this.moveState == RIGHT) || (this.moveState == LEFT))) {
        this.diagonalKey = KEY_NUM1;
      } else if ((this.playerX % 8 != 0) && (!this.jumping) && (!this.inAir) && (this.playerX % 8 <= 8) && 
        (tileAt(this.playerX + 8, this.playerY) == 4) && ((this.moveState == RIGHT) || (this.moveState == LEFT))) {
        this.diagonalKey = KEY_NUM3;
      }
    }
    else if (this.horizontalKey == LEFT)
    {
      this.keyAction = KEY_NUM4;
      this.horizontalKey = LEFT;
      if ((!this.jumping) && (!this.inAir) && (this.playerY % 8 <= 8) && 
        (tileAt(this.playerX - 8, this.playerY + 14) > 0) && ((this.moveState == UP) || (this.moveState == DOWN))) {
        this.diagonalKey = KEY_NUM1;
      } else if ((!this.jumping) && (!this.inAir) && (this.playerY % 8 <= 8) && 
        (tileAt(this.playerX - 8, this.playerY + 24) > 0) && ((this.moveState == DOWN) || (this.moveState == UP))) {
        this.diagonalKey = KEY_NUM7;
      }
    }
    else if (this.fireHeld)
    {
      // a direction pressed just before fire still gives a sideways jump
      if (System.currentTimeMillis() - this.lastKeyTime < 300L)
      {
        if ((this.lastKeyDir == LEFT) && (!this.jumping) && (!this.inAir))
        {
          this.keyAction = 0;
          this.diagonalKey = 0;
          this.heading = KEY_NUM4;
          this.moveState = LEFT;
          this.jumpRequested = true;
        }
        if ((this.lastKeyDir == RIGHT) && (!this.jumping) && (!this.inAir))
        {
          this.diagonalKey = 0;
          this.keyAction = 0;
          this.moveState = RIGHT;
          this.heading = KEY_NUM6;
          this.jumpRequested = true;
        }
      }
      else if ((!this.jumping) && (!this.inAir))
      {
        if ((this.moveState == RIGHT) || (this.lastKeyDir == RIGHT))
        {
          this.diagonalKey = 0;
          this.keyAction = 0;
          this.moveState = RIGHT;
          this.heading = KEY_NUM6;
          this.jumpRequested = true;
        }
        else if ((this.moveState == LEFT) || (this.lastKeyDir == LEFT))
        {
          this.keyAction = 0;
          this.diagonalKey = 0;
          this.heading = KEY_NUM4;
          this.moveState = LEFT;
          this.jumpRequested = true;
        }
        else if ((this.moveState == UP) || (this.moveState == DOWN))
        {
          this.keyAction = KEY_NUM5;
        }
      }
    }
    else if (this.horizontalKey == RIGHT)
    {
      this.keyAction = KEY_NUM6;
      this.horizontalKey = RIGHT;
      if ((!this.jumping) && (!this.inAir) && (this.playerY % 8 <= 8) && 
        (tileAt(this.playerX + 16, this.playerY + 14) > 0) && ((this.moveState == UP) || (this.moveState == DOWN))) {
        this.diagonalKey = KEY_NUM3;
      } else if ((!this.jumping) && (!this.inAir) && (this.playerY % 8 <= 8) && 
        (tileAt(this.playerX + 16, this.playerY + 24) > 0) && ((this.moveState == DOWN) || (this.moveState == UP))) {
        this.diagonalKey = KEY_NUM9;
      }
    }
    else if (this.verticalKey == DOWN)
    {
      this.keyAction = KEY_NUM8;
      this.verticalKey = DOWN;
      if ((this.playerX % 8 != 0) && (tileAt(this.playerX + 8, this.playerY + 16) == 4) && (!this.jumping) && 
        ((this.moveState == RIGHT) || (this.moveState == LEFT))) {
        this.diagonalKey = KEY_NUM9;
      } else if ((this.playerX % 8 != 0) && (tileAt(this.playerX, this.playerY + 16) == 4) && (!this.jumping) && 
        ((this.moveState == RIGHT) || (this.moveState == LEFT))) {
        this.diagonalKey = KEY_NUM7;
      }
    }
    // Diagonals pick one move: walking, climb if a ladder allows else keep walking; on a ladder,
    // step off if the floor allows else keep climbing.
    switch (this.diagonalKey)
    {
    case KEY_NUM1: 
      if (this.moveState == LEFT)
      {
        if (canClimbUp()) {
          this.keyAction = KEY_NUM2;
        } else {
          this.keyAction = KEY_NUM4;
        }
      }
      else if ((this.moveState == UP) || (this.moveState == DOWN)) {
        if (canWalkLeft()) {
          this.keyAction = KEY_NUM4;
        } else {
          this.keyAction = KEY_NUM2;
        }
      }
      else {
        this.keyAction = KEY_NUM4;
      }
      break;
    case KEY_NUM3: 
      if (this.moveState == RIGHT)
      {
        if (canClimbUp()) {
          this.keyAction = KEY_NUM2;
        } else {
          this.keyAction = KEY_NUM6;
        }
      }
      else if ((this.moveState == UP) || (this.moveState == DOWN)) {
        if (canWalkRight()) {
          this.keyAction = KEY_NUM6;
        } else {
          this.keyAction = KEY_NUM2;
        }
      }
      else {
        this.keyAction = KEY_NUM6;
      }
      break;
    case KEY_NUM7: 
      if (this.moveState == LEFT)
      {
        if (canClimbDown(true)) {
          this.keyAction = KEY_NUM8;
        } else {
          this.keyAction = KEY_NUM4;
        }
      }
      else if ((this.moveState == DOWN) || (this.moveState == UP)) {
        if (canWalkLeft()) {
          this.keyAction = KEY_NUM4;
        } else {
          this.keyAction = KEY_NUM8;
        }
      }
      else {
        this.keyAction = KEY_NUM4;
      }
      break;
    case KEY_NUM9: 
      if (this.moveState == RIGHT)
      {
        if (canClimbDown(true)) {
          this.keyAction = KEY_NUM8;
        } else {
          this.keyAction = KEY_NUM6;
        }
      }
      else if ((this.moveState == DOWN) || (this.moveState == UP)) {
        if (canWalkRight()) {
          this.keyAction = KEY_NUM6;
        } else {
          this.keyAction = KEY_NUM8;
        }
      }
      else {
        this.keyAction = KEY_NUM6;
      }
      break;
    }
    boolean climbing = false;
    // Climbing moves 2 pixels up and leaves any jump or fall.
    if (this.keyAction == KEY_NUM2)
    {
      if (canClimbUp())
      {
        climbing = true;
        this.playerY -= this.moveSpeed;
        this.moveState = UP;
        this.playerMoved = true;
        this.jumping = false;
        this.falling = false;
        this.heading = 0;
        this.inAir = false;
      }
      else if ((this.tileStandingOn == 4) && (!this.jumping) && (!this.inAir))
      {
        this.playerY -= this.playerY % 8;
        this.playerY -= this.playerY % 2;
      }
    }
    // Airborne and not on a ladder: land if the ground allows, else fall another step.
    if ((!climbing) && (this.inAir)) {
      checkLanding();
    }
    // Sideways drift during a jump or a directed fall, reversing at map edges or walls at foot
    // height.
    if ((this.jumping) || ((this.inAir) && (this.falling))) {
      switch (this.heading)
      {
      case KEY_NUM4: 
        if (this.playerX < this.moveSpeed)
        {
          this.playerX = 0;
          this.heading = KEY_NUM6;
        }
        else
        {
          // A wall counts only after 10 pixels of rise or while falling, so the start of a jump is
          // not turned back.
          if ((tileAt(this.playerX + 5, this.playerY + 16 - 2) >= 8) && ((this.jumpLen > 10) || (this.inAir))) {
            this.heading = KEY_NUM6;
          }
          this.playerX -= this.moveSpeed;
        }
        break;
      case KEY_NUM6: 
        if (this.playerX > 240)
        {
          this.playerX = 240;
          this.heading = KEY_NUM4;
        }
        else if ((tileAt(this.playerX + 13, this.playerY + 16 - 2) >= 8) && ((this.jumpLen > 10) || (this.inAir)))
        {
          this.heading = KEY_NUM4;
        }
        else if (this.heading == KEY_NUM6)
        {
          this.playerX += this.moveSpeed;
        }
        break;
      }
    }
    // Walking moves 2 pixels when allowed; at an edge x is clamped to 0 or 240.
    switch (this.keyAction)
    {
    case KEY_NUM4: 
      if (canWalkLeft())
      {
        if (this.playerX > this.moveSpeed)
        {
          this.playerX -= this.moveSpeed;
          this.playerMoved = true;
        }
        else
        {
          this.playerX = 0;
        }
        this.moveState = LEFT;
      }
      break;
    // A straight jump leaves heading 0, so there is no sideways drift.
    case KEY_NUM5: 
      if (!this.jumping)
      {
        this.jumpRequested = true;
        this.heading = 0;
      }
      break;
    case KEY_NUM6: 
      if (canWalkRight())
      {
        if (this.playerX < 240)
        {
          this.playerX += this.moveSpeed;
          this.playerMoved = true;
        }
        else
        {
          this.playerX = 240;
        }
        this.moveState = RIGHT;
      }
      break;
    case KEY_NUM8: 
      if (canClimbDown(false))
      {
        this.playerY += this.moveSpeed;
        this.playerMoved = true;
        this.moveState = DOWN;
        this.jumping = false;
        this.falling = false;
        this.heading = 0;
        this.inAir = false;
      }
      break;
    }
    if ((this.jumpRequested) && (!this.jumping))
    {
      this.jumpRequested = false;
      if ((!this.jumping) && (!this.inAir))
      {
        this.jumping = true;
        this.inAir = false;
        this.jumpLen = 0;
        // A straight jump from a ladder lets checkLanding land the player on the ladder when solid
        // ground is beside its feet.
        this.jumpFromLadder = (this.heading == 0) && (this.tileCenterBelow == 4);
      }
    }
    // The player rides a lift when overlapping its 16-pixel width (x + 9 past its left edge, x + 6
    // before its right) with feet within 3 pixels of its top.
    this.onLift = false;
    if ((this.liftEnabled) && 
      (this.playerX + 9 > this.liftX) && (this.playerX + 6 < this.liftX + 16)) {
      for (int n = 1; n >= 0; n--)
      {
        int gap = this.playerY + 16 - this.liftY[n];
        // Riding snaps the feet 1 pixel above the platform; the lift rises 1 pixel a frame,
        // carrying the player with it.
        if ((gap > 0 ? gap : -gap) < 4)
        {
          this.playerY = (this.liftY[n] - 16 - 1);
          this.inAir = false;
          this.onLift = true;
          // A lift carrying the player above the map top costs a life.
          if ((this.playerY < 0) && 
            (this.playerResetTimer == 0) && (!this.playerResetPending)) {
            this.playerResetTimer = 130;
          }
          break;
        }
      }
    }
    // With no ladder or solid tile under the center or the feet at x + 5, + 7 and + 10, the player
    // starts falling straight down.
    if ((!climbing) && (!this.onLift) && (!this.inAir) && (!this.jumping) && (this.tileCenterBelow < 4) && (this.tileCenterFoot < 4) && (tileAt(this.playerX + 5, this.playerY + 16) < 4) && (tileAt(this.playerX + 10, this.playerY + 16) < 4))
    {
      this.inAir = true;
      this.heading = 0;
      this.playerY += this.fallSpeed;
    }
    if (this.jumping) {
      updateJump();
    }
    // The walk frame toggles only on ticks the player moved; standing still shows frame 0.
    if (this.playerMoved)
    {
      this.sprite += 1;
      if (this.sprite >= 2) {
        this.sprite = 0;
      }
      if ((soundEnabled) && (!this.jumping) && (!this.inAir) && (this.moveState != LEFT) && (this.moveState == RIGHT)) {
        return;
      }
    }
    else
    {
      this.sprite = 0;
    }
  }
  
  /**
   * Raises the player 2 pixels per tick; after 7 ticks (14 pixels) the jump becomes a fall.
   */
  private final void updateJump()
  {
    this.playerMoved = true;
    this.playerY -= this.moveSpeed;
    this.jumpLen += this.moveSpeed;
    if (this.jumpLen >= 14)
    {
      this.jumpLen = 0;
      this.jumping = false;
      this.falling = true;
      this.inAir = true;
    }
  }
  
  /**
   * Ends a jump or fall when ground lies under the feet near a tile boundary; otherwise drops
   * fallSpeed more pixels.
   */
  private final void checkLanding()
  {
    int tileLeftOfFeet = tileAt(this.playerX - 1, this.playerY + 16);
    int tileRightOfFeet = tileAt(this.playerX + 16, this.playerY + 16);
    // A straight jump from a ladder lands back on the ladder when the tile under its lower half is
    // a ladder and solid ground is beside either foot.
    if ((this.jumpFromLadder) && (this.tileCenterBelow == 4) && (
      (tileLeftOfFeet >= 8) || (tileRightOfFeet >= 8)))
    {
      this.inAir = false;
      this.falling = false;
      this.jumping = false;
      this.jumpFromLadder = false;
      this.playerX -= this.playerX % 2;
      if ((this.moveState != RIGHT) && (this.moveState != LEFT)) {
        this.moveState = RIGHT;
      }
      return;
    }
    // Landing needs y within 4 pixels past a tile boundary and ground under the center, the
    // leading foot, a ladder beside solid ground, or tile 5 beside a solid right foot. Example: y
    // 146 lands and snaps to 144.
    if ((this.playerY % 8 < 5) && ((this.tileCenterFoot >= 8) || ((this.heading == KEY_NUM6) && (this.tileRightFoot >= 8)) || ((this.heading == KEY_NUM4) && (this.tileLeftFoot >= 8)) || ((this.tileCenterFoot == 4) && (tileLeftOfFeet >= 8)) || ((this.tileCenterFoot == 5) && (this.tileRightFoot >= 8))))
    {
      this.playerY -= this.playerY % 8;
      this.inAir = false;
      this.falling = false;
      this.jumping = false;
      this.jumpLen = 0;
      if ((this.moveState != LEFT) && (this.moveState != RIGHT)) {
        this.moveState = LEFT;
      }
      this.playerX -= this.playerX % 2;
      this.playerY -= this.playerY % 2;
      return;
    }
    // Not landed: fall another step.
    if (this.inAir) {
      this.playerY += this.fallSpeed;
    }
  }
  
  /**
   * True when a ladder is at the player's left edge and continues, or the player is partway up
   * one; success snaps x to the tile column.
   */
  private final boolean canClimbUp()
  {
    // On the ground x must be tile-aligned; while jumping any x works; while falling x may be up
    // to 3 pixels past the column.
    if (((!this.jumping) && (!this.inAir) && (this.playerX % 8 == 0)) || (this.jumping) || ((this.inAir) && (this.playerX % 8 <= 3))) {
      // At a tile boundary (y % 8 == 0) the tile above must also be a ladder, so climbing stops at
      // the top.
      if ((tileAt(this.playerX, this.playerY + 1) == 4) && ((this.playerY % 8 != 0) || (tileAt(this.playerX, this.playerY - 1) == 4)))
      {
        this.playerX -= this.playerX % 8;
        return true;
      }
    }
    return false;
  }
  
  /**
   * True when a ladder is under the feet, with the same alignment rules as canClimbUp; success
   * snaps x to the tile column.
   */
  private final boolean canClimbDown(boolean diagonal)
  {
    if (((this.playerX % 8 == 0) && (this.tileCenterFoot == 4) && (!this.jumping)) || (((this.jumping) || ((this.inAir) && (this.playerX % 8 <= 3))) && (tileAt(this.playerX, this.playerY + 16) == 4)))
    {
      this.playerX -= this.playerX % 8;
      return true;
    }
    return false;
  }
  
  /**
   * True when the player may walk left. It is always true on a lift and always
   * false in the air. A 7-pixel Y remainder is nudged up onto the grid.
   */
  private final boolean canWalkLeft()
  {
    if (this.onLift) {
      return true;
    }
    if ((this.inAir) || (this.jumping)) {
      return false;
    }
    // A y just below a boundary, such as 143, becomes 144 so the walk checks can pass.
    if (this.playerY % 8 == 7) {
      this.playerY += 1;
    }
    if (this.playerY % 8 == 0)
    {
      // Leaving a ladder needs any nonzero tile under the feet on the left; walking needs no solid
      // tile at the left probe below.
      if ((this.moveState == UP) || (this.moveState == DOWN))
      {
        if (tileAt(this.playerX - 1, this.playerY + 16) > 0) {
          return true;
        }
      }
      else if (this.tileLeftBelow < 8) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The mirror of canWalkLeft: true when the player may walk right.
   */
  private final boolean canWalkRight()
  {
    if (this.onLift) {
      return true;
    }
    if ((this.inAir) || (this.jumping)) {
      return false;
    }
    if (this.playerY % 8 == 7) {
      this.playerY += 1;
    }
    if (this.playerY % 8 == 0)
    {
      if ((this.moveState == UP) || (this.moveState == DOWN))
      {
        if (tileAt(this.playerX + 16, this.playerY + 16) > 0) {
          return true;
        }
      }
      else if (this.tileRightBelow < 8) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Draws the strip's first 8 pixels, tile 0, into the cell, blanking it on the map image.
   */
  private final void drawTile(int col, int row)
  {
    int x = col * 8;
    int y = row * 8;
    this.playAreaGraphics.setClip(x, y, 8, 8);
    // Only the image changes; callers also clear the grid cell when needed.
    this.playAreaGraphics.drawImage(this.platformsImage, x, y, 20);
  }
}
