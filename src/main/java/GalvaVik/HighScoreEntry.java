/*
 * Lets up to four players enter names of up to five characters for scores that make the table,
 * keeps that table in descending order in a record store, and then shows it until Back is pressed.
 * init must run before show, which makes the canvas current and starts a thread whose loop in run
 * repaints about every 160 ms until exiting is set, then returns to the previous screen. Key
 * handlers only move the selection or set add and delete flags, and the next paint carries out the
 * edit and redraws only the parts that changed. nextEntry walks the pending scores, stops at one
 * that qualifies, and switches to the table at a -1 or after four.
 */
package GalvaVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class HighScoreEntry extends BaseCanvas implements CommandListener, Runnable {
	/**
	 * These are static, so the MIDlet, display, previous screen and commands that init sets are
	 * shared by every instance.
	 */
	private static MIDlet midlet;
	private static Display display;
	private static Displayable previousDisplayable;
	private Image background;
	private final TextRenderer textRenderer = new TextRenderer("/GalvaVik/", getHeight(), getWidth());
	/**
	 * Selected cell in the 10-column, 4-row letter grid; the prev pair holds the cell from the
	 * last frame so paint can erase its box.
	 */
	private int selectCol, selectRow, prevSelectCol, prevSelectRow;
	/**
	 * Public and static, so any code can force the next paint to redraw the entry screen from
	 * scratch.
	 */
	public static boolean needsRedraw;
	private int nameLength;
	/**
	 * Set by the key and command handlers and cleared by the next paint, which performs the edit.
	 */
	private boolean addLetter, deleteLetter;
	/**
	 * The grid is 10 letters at 13 px, 130 px wide, so subtracting 65 from the centre centres it;
	 * e.g. width 176 gives x 23.
	 */
	private final int gridX = (getWidth() >> 1) - 65;
	/**
	 * Five name slots at 13 px span 65 px, so they start about half that to the left of centre.
	 */
	private final int nameX = (getWidth() >> 1) - 32;
	private boolean exiting;
	public boolean showingScores;
	/**
	 * Scores waiting for names, read at most four; -1 marks the end. pendingIndex is the one being
	 * named and is shown to the user as player pendingIndex + 1.
	 */
	private int[] pendingScores;
	private int pendingIndex;
	private String name;
	/**
	 * One table row per 20 px of screen height, by integer division; e.g. height 208 gives 10
	 * rows, and the saved record holds that many entries.
	 */
	private final int entryCount = getHeight() / 20;
	/**
	 * Only the initial buffer capacity for saving; the output stream grows past it when names are
	 * longer.
	 */
	private final int recordSize = entryCount * 9;
	private final int[] scores = new int[entryCount];
	private final String[] names = new String[entryCount];
	/**
	 * Until run sets this, paint only clears the screen to black.
	 */
	private boolean started;
	private static Command backCommand;
	private static Command okCommand;
	private static Command backspaceCommand;
	boolean showBackKey = false;
	boolean showOkKey = false;
	boolean showBackspaceKey = false;
	private String okLabel = "Ok";
	private String backspaceLabel = "Backspace";
	private String playerLabel = "PLAYER ";
	private String scoreLabel = "Score ";
	private String backLabel = "Back";
	
	/**
	 * The list is kept in descending order, so beating the last entry is enough; a tie with the
	 * last entry does not qualify.
	 */
	public final boolean qualifies(int score) {
		if (score > scores[entryCount - 1]) {
			return true;
		}
		return false;
	}

	/**
	 * Back and Backspace share the bottom-right corner, so only one of them is on: Back in the
	 * table view, Ok and Backspace during name entry.
	 */
	private final void updateSoftKeys() {
		showBackspaceKey = showBackKey = showOkKey = false;
		if (showingScores) {
			showBackKey = true;
		} else {
			showBackspaceKey = showOkKey = true;
		}
	}
	
	/**
	 * init must come first, because this uses the MIDlet stored there; each call starts a new
	 * thread running run.
	 */
	public final void show() {
		name = "";
		nameLength = 0;
		Display.getDisplay(midlet).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * The commands take the labels picked in the constructor, so the language must be set before
	 * construction.
	 */
	public final void init(MIDlet midlet, Display display, Displayable previous) {
		this.midlet = midlet;
		this.display = display;
		previousDisplayable = previous;
		backCommand = new Command(backLabel, Command.BACK, 2);
		okCommand = new Command(okLabel, Command.BACK, 1);
		backspaceCommand = new Command(backspaceLabel, Command.BACK, 2);
		updateSoftKeys();
		pendingIndex = 0;
		reset();
	}

	/**
	 * Labels follow the language number in GalvaVikMIDlet.language: 1 English (the field defaults),
	 * 2 French, 3 Italian, 4 German, 5 Spanish.
	 */
	public HighScoreEntry() {
		switch (GalvaVikMIDlet.language) {
		case 1:
			break;
		case 2:
			backLabel = "Retour";
okLabel = "Ok";
			backspaceLabel = "Retour arri\u00e8re";
			playerLabel = "Joueur ";
			scoreLabel = "Score ";
			break;
		case 3:
			backLabel = "Indietro";
			okLabel = "Ok";
			backspaceLabel = "Spazio";
			playerLabel = "giocatore ";
			scoreLabel = "Punti ";
			break;
		case 4:
			backLabel = "Zur\u00fcck";
			okLabel = "O.K.";
			backspaceLabel = "R\u00fccktaste";
			playerLabel = "Spielernummer ";			
			scoreLabel = "Punkte ";
			break;
		case 5:
			backLabel = "Atr\u00e1s";
			okLabel = "Ok";
			backspaceLabel = "Borrar";
			playerLabel = "Jugador ";
			scoreLabel = "Puntuaci\u00f3n ";
			break;
		}
		// If the image fails to load, the error is printed and construction goes on.
		try {
			background = Image.createImage("/GalvaVik/gcol/highscoregfx.png");
		} catch (Exception e) {
			System.out.println("HighScoreEntry: " + e);
		}
		// Fills the table from the record store, or with defaults, before anything is drawn.
		loadScores();
		reset();
		name = "";
		nameLength = 0;
	}

	/**
	 * Back acts only while the table is shown; setting exiting lets the loop in run end.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand && showingScores) {
			exiting = true;
			repaint();
		}
		// Saves the score being named under the typed name, then moves on to the next pending
		// score that qualifies.
		if (command == okCommand) {
			addScore(pendingScores[pendingIndex], name);
			reset();
			pendingIndex++;
			nextEntry();
		}
		if (command == backspaceCommand) {
			if (!showingScores) {
				deleteLetter = true;
			}
		}
	}

	/**
	 * Puts the selection back on the first grid cell and drops any pending add or delete; callers
	 * clear the name themselves.
	 */
	public final void reset() {
		needsRedraw = true;
		selectCol = selectRow = 0;
		prevSelectCol = prevSelectRow = 0;
		addLetter = deleteLetter = false;
	}

	public final void setPendingScores(int[] scores) {
		this.pendingScores = scores;
	}

	/**
	 * Labels sit 2 px in from the bottom corners: Ok on the left, Back or Backspace on the right.
	 */
	public final void paintSoftKeys(Graphics g) {
		if (showOkKey) {
			textRenderer.drawText(g, okLabel, 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (showBackKey) {
			textRenderer.drawText(g, backLabel, getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);	
		} 
		if (showBackspaceKey) {
			textRenderer.drawText(g, backspaceLabel, getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);	
		}
	}

	/**
	 * Cases in order: a black screen while exiting or before run has started, the full table when
	 * showingScores, otherwise the name entry screen, drawn in full only when needsRedraw and
	 * updated piece by piece each frame.
	 */
	public final void paint(Graphics g) {
		if (exiting) {
			// Clear screen.
			g.setColor(0, 0, 0);
			g.setClip(0, 0, getWidth(), getHeight());
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		if (!started) {
			// Clear screen.
			g.setColor(0, 0, 0);
			g.setClip(0, 0, getWidth(), getHeight());
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		if (exiting) {
			paintSoftKeys(g);
			return;
		}
		if (showingScores) {
			if (needsRedraw) {
				needsRedraw = false;
			}
			// Clear screen.
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			// Rows start 30 px down and move down by the height of the Graphics font.
			int row = 30;
			g.setColor(0x808080);
			for (int i = 0; i < entryCount; i++) {
				textRenderer.setLineSpacing(1);
				textRenderer.drawText(g, (names[i]), 1, row, Graphics.TOP | Graphics.LEFT);
				textRenderer.setLineSpacing(0);
				// Draw the scores. Pad with zeros so we always have 6 digits.
				String scoreStr = "000000" + scores[i];
				// Keeping the last six characters turns 1000 into "001000"; a score with seven or
				// more digits keeps only its last six.
				scoreStr = scoreStr.substring(scoreStr.length() - 6);
				this.textRenderer.drawText(g, scoreStr, getWidth() - 1, row, Graphics.TOP | Graphics.RIGHT);
				row += g.getFont().getHeight();
			}
			paintSoftKeys(g);
			return;
		}

		// Full redraw of the entry screen: player title, divider, score, five name slots and the
		// letter grid.
		if (needsRedraw) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());

			int row = 0;

			g.setColor(0xFFFFFF);

			// Draw the title centered.
			textRenderer.setLineSpacing(1);
			textRenderer.drawText(g, playerLabel + (pendingIndex + 1), (getWidth() >> 1), 5, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0x808080);
			g.fillRect(0, 20, getWidth(), 2);

			textRenderer.drawText(g, scoreLabel + pendingScores[pendingIndex], (getWidth() >> 1), 28, Graphics.TOP | Graphics.HCENTER);

			int textX = nameX;
			// Draw space for the name, initally this will consists of 5
			// underscores, then gets replaced by player entered letters.
			for (int i = 0; i < 5; i++) {
				if (i < name.length()) {
					textRenderer.drawText(g, ""+this.name.charAt(i), textX, 42, Graphics.TOP | Graphics.LEFT);
				} else {
					textRenderer.drawText(g, "_", textX, 42, Graphics.TOP | Graphics.LEFT);
				}
				textX += 13;
			}
			// Draws the 40 symbols 10 to a row, 13 px across and 15 px down from y 60, which gives
			// the 4 rows that keyPressed wraps within.
			int count = 0;
			row = 0;
			final int length = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789*/.!".length();
			for (int i = 0; i < length; i++) {
				textRenderer.drawText(g, ""+"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789*/.!".charAt(i), gridX + count * 13, 60 + row * 15, Graphics.TOP | Graphics.LEFT);
				count++;
				if (count == 10) {
					count = 0;
					row++;
				}
			}
			needsRedraw = false;
		}

		// At most one edit per frame; adding takes precedence over deleting.
		if (this.addLetter) {
			addLetter = false;
			// The cell index is selectCol + selectRow * 10; e.g. column 5, row 2 is 25, the letter
			// Z.
			final char addedLetter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789*/.!".charAt(selectCol + selectRow * 10);
			g.fillRect(nameX + nameLength * 13, 42, 13, 17);
			textRenderer.setLineSpacing(0);
			textRenderer.drawText(g, ""+addedLetter, nameX + nameLength * 13, 42, Graphics.TOP | Graphics.LEFT);
			this.name += addedLetter;
			nameLength++;
		} else if (this.deleteLetter) {
			deleteLetter = false;
			// Deleting from an empty name does nothing.
			if (nameLength > 0) {
				// With fewer than five letters, the slot after the name holds the preview letter
				// and gets an underscore back; at five there is no preview slot.
				if (nameLength < 5) {
					g.setColor(0x000000);
					g.setClip(0, 0, getWidth(), getHeight());
					g.fillRect(nameX + nameLength * 13, 42, 13, 15);
					textRenderer.setLineSpacing(1);
					textRenderer.drawText(g, "_", nameX + nameLength * 13, 42, Graphics.TOP | Graphics.LEFT);
				}
				this.name = this.name.substring(0, name.length() - 1);
				nameLength--;
			}
		}

		g.setClip(0, 0, getWidth(), getHeight());
		// Erase player name input cursor
		g.setColor(0x000000);
		// Clears the slot after the name on every frame so the preview below is drawn on a blank
		// cell; with five letters this clears the space just right of the last slot.
		g.fillRect(nameX + nameLength * 13, 42, 13, 15);

		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		// Erase the previous select rectangle
		g.drawRect(gridX - 2 + prevSelectCol * 13, 60 + prevSelectRow * 15, 13, 15);

		// Once the name has five letters, neither the preview nor the green box is drawn.
		if (nameLength < 5) {
			// Draw the current selection letter at the top of the screen.
			final char addedLetter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789*/.!".charAt(selectCol + selectRow * 10);
			textRenderer.setLineSpacing(0);
			textRenderer.drawText(g, ""+addedLetter, nameX + nameLength * 13, 42, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0, 255, 0);
			g.drawRect(gridX - 2 + selectCol * 13, 60 + selectRow * 15, 13, 15);
		}

		// Kept so the next frame can erase this box before it draws the new one.
		prevSelectCol = selectCol;
		prevSelectRow = selectRow;
		
		paintSoftKeys(g);
	}

	/**
	 * Each step clears the name and the selection, stops at -1 or at a qualifying score, and skips
	 * the rest; e.g. with pending {9000, 10, -1} and a lowest entry of 1000, index 0 is named
	 * first, then after Ok index 1 is skipped and index 2 shows the table.
	 */
	private final void nextEntry() {
		reset();
		name = "";
		nameLength = 0;
		while (pendingIndex < 4) {
			if (pendingScores[pendingIndex] == -1) {
				showBackspaceKey = false;
				showOkKey = false;
				showingScores = true;
				updateSoftKeys();
				repaint();
				serviceRepaints();
				break;
			}
			if (qualifies(pendingScores[pendingIndex])) {
				break;
			}
			pendingIndex++;
		}
		// Reached when all four pending scores were handled without a -1.
		if (pendingIndex >= 4) {
			showBackspaceKey = false;
			showOkKey = false;
			showingScores = true;
			updateSoftKeys();
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Runs on the thread that show starts; if still in entry mode, it begins at the first pending
	 * score.
	 */
	public final void run() {
		started = true;
		exiting = false;
		if (showingScores == false) {
			pendingIndex = 0;
			nextEntry();
		}
		try {
			while (exiting == false) {
				repaint();
				serviceRepaints();
				// Four 40 ms sleeps give about one repaint every 160 ms; any exception ends the
				// loop and leads back to the previous screen.
				for (int i = 0; i < 4; i++) {
					Thread.sleep(40);
				}
			}
		} catch (Exception e) {
			System.out.println("HighScoreEntry/run: " + e);
		}
		// Sets the menu's redraw and running flags before it becomes current again.
		if (previousDisplayable instanceof MainMenu) {
			((MainMenu)previousDisplayable).needsRedraw = true;
			((MainMenu)previousDisplayable).running = true;
		}
		serviceRepaints();
		display.setCurrent(previousDisplayable);
		((MainMenu)previousDisplayable).showNotify();
		((MainMenu)previousDisplayable).repaint();
	}

	/**
	 * Soft keys are handled first and always return; other keys act only during name entry, and
	 * the table view ignores them.
	 */
	public final void keyPressed(int keyCode) {
		int softKey = 0;
		int action = getGameAction(keyCode);
		switch (keyCode) {
		// FullCanvas soft-key codes become -6 and -7 for the checks below.
		case KEY_SOFTKEY1:
			softKey = -6;
			break;
		case KEY_SOFTKEY2:
			softKey = -7;
			break;
		}
		// The left soft key confirms the name when Ok is shown, just as the Ok command does.
		if (softKey == -6) {
			if (showOkKey) {
				addScore(pendingScores[pendingIndex], name);
				reset();
				pendingIndex++;
				nextEntry();
			}
			return;
		} else if (softKey == -7) {
			if (showBackKey) {
				if (showingScores) {
					exiting = true;
					repaint();
				}
			}
			if (showBackspaceKey) {
				if (!showingScores) {
					deleteLetter = true;
				}
			}
			return;
		} else if (!showingScores) {
			// Keypad 2, 8, 4, 6 and 5 act as up, down, left, right and fire, overriding the game
			// action read above.
			switch (keyCode) {
			case Canvas.KEY_NUM2:
				action = Canvas.UP;
				break;
			case Canvas.KEY_NUM8:
				action = Canvas.DOWN;
				break;
			case Canvas.KEY_NUM4:
				action = Canvas.LEFT;
				break;
			case Canvas.KEY_NUM6:
				action = Canvas.RIGHT;
				break;
			case Canvas.KEY_NUM5:
				action = Canvas.FIRE;
				break;
			}

			switch (action) {
			// Moves wrap around the 10 x 4 grid; e.g. left from column 0 lands on column 9.
			case Canvas.UP:
				if (--selectRow < 0) {
					selectRow = 3;
				}
				break;
			case Canvas.DOWN:
				if (++selectRow >= 4) {
					selectRow = 0;
				}
				break;
			case Canvas.LEFT:
				if (--selectCol < 0) {
					selectCol = 9;
				}
				break;
			case Canvas.RIGHT:
				if (++selectCol >= 10) {
					selectCol = 0;
				}
				break;
			case Canvas.FIRE:
				// A sixth letter is refused.
				if (nameLength < 5) {
					addLetter = true;
				}
				break;
			}
		}
	}

	/**
	 * A score that does not qualify leaves the table and the record store untouched.
	 */
	public final void addScore(int score, String name) {
		if (!qualifies(score)) {
			return;
		}

		// Find the right position in the high score list...
		// then store the high score in the slot
		int i = entryCount;
		int index = 0;
		while (--i >= 0) {
			if (score < scores[i]) {
				index = i + 1;
				break;
			}
		}

		// Insert the score into the current list
		for (i = entryCount - 1; i > index; --i) {
			scores[i] = scores[i - 1];
			names[i] = names[i - 1];
		}

		scores[index] = score;
		names[index] = name;

		// Write the entry to the record store
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("highscores", true);
			// Create the record
			ByteArrayOutputStream baos = new ByteArrayOutputStream(recordSize);
			DataOutputStream os = new DataOutputStream(baos);
			for (int j = 0; j < entryCount; j++) {
				os.writeInt(scores[j]);
				os.writeUTF(names[j]);
			}
			final byte[] bytes = baos.toByteArray();
			// Write the record
			try {
				// Record 1 is rewritten in place; in a new store it does not exist yet, and the
				// first record added gets ID 1, so later saves find it.
				recordStore.setRecord(1, bytes, 0, bytes.length);
			} catch (InvalidRecordIDException e) {
				recordStore.addRecord(bytes, 0, bytes.length); // record does not
																// exist yet, create
																// the entry
			} catch (Exception e) {
				System.out.println("highscores not saved " + e);
			}
		} catch (Exception e) {
			System.out.println("highscores not saved " + e);
			return;
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads entryCount pairs from record 1; any failure, including a missing record or one holding
	 * fewer entries, sets every entry to the same default score and name.
	 */
	public final void loadScores() {
		RecordStore recordStore = null;
		try {
			// true creates an empty store if none exists, so on a first run getRecord fails and
			// the defaults are used.
			recordStore = RecordStore.openRecordStore("highscores", true);
			ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream is = new DataInputStream(bais);
			for (int i = 0; i < entryCount; i++) {
				scores[i] = is.readInt();
				names[i] = is.readUTF();
			}
		} catch (Exception e) {
			// Record could not be read, so create defaults...
			for (int i = 0; i < entryCount; i++) {
				scores[i] = 1000;
				names[i] = "Chuckie Egg";
			}
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}	
}
