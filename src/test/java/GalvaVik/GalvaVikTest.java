/*
 * Drives the menu screens of the running MIDlet through Phone. Each test starts the phone with an
 * emptied record store, picks a language, presses keys, and then checks the result. A check either
 * finds text drawn in a given font and colour on the painted screen, or reads the class name of
 * the current screen. The checks poll for up to 20 s, so the key presses, which the emulator
 * delivers on its own thread, need no fixed waits. The audio and high-score tests also read back
 * what the MIDlet wrote to its record stores.
 */
package GalvaVik;

import static GalvaVik.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The menu side of the game, each job driven by keys on the running MIDlet. */
public class GalvaVikTest {
	/**
	 * The font the language list's entries are matched in; text is compared pixel by pixel, so it
	 * must be exactly the font the list paints with.
	 */
	static final Font LIST = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	@Test
	public void languageKeyOneOpensTheEnglishMainMenu() throws Exception {
		start();
		assertTrue(shows("1. English", LIST, WHITE));
		press('1');
		waitFor("MainMenu");
		// Each entry is passed as the assertion message, so a failure names the missing menu item.
		for (String entry : new String[] { "Start Game", "High Scores", "Audio ON", "About", "Help" }) {
			assertTrue(entry, shows(entry, MENU, WHITE));
		}
	}

	@Test
	public void theChosenLanguageIsSpokenOnEveryScreen() throws Exception {
		start();
		assertTrue(shows("5. Espa\u00f1ol", LIST, WHITE));
		// Key '4' picks the fourth language; the German text checked afterwards must appear on the
		// waiting screen, the menu, the high-score screen and the game HUD.
		press('4');
		assertTrue(shows("Bitte warten...", LIST, WHITE));
		waitForMenu();
		assertTrue(shows("Spielstart", MENU, WHITE));
		assertTrue(shows("Ton Ein", MENU, WHITE));
		// DOWN then FIRE selects the second entry, High Scores.
		press(DOWN);
		press(FIRE);
		waitFor("HighScoreEntry");
		assertTrue(shows("Zur\u00fcck", MENU, WHITE));
		press(SOFT2);
		waitFor("MainMenu");
		// UP moves the cursor back one entry, to Start Game, before startGame presses FIRE and a
		// player count.
		press(UP);
		startGame(1);
		assertTrue(shows("Punkte", GAME, WHITE));
		assertTrue(shows("Zeit", GAME, WHITE));
		press(SOFT1);
		assertTrue(shows("ANGEHALTEN", GAME, WHITE));
		assertTrue(shows("Spiel beenden?", GAME, WHITE));
	}

	@Test
	public void upAndDownMoveTheCursorAndFireOrTheLeftSoftKeySelects() throws Exception {
		startIn(1);
		assertTrue(shows("Audio ON", MENU, WHITE));
		// Samples the pixel at x 20, y 50 as the cursor's colour; the screen is a flat W-wide
		// array addressed as x + y * W.
		int cursor = screen()[20 + 50 * W];
		press(DOWN);
		press(DOWN);
		// After two DOWN presses the cursor colour must appear 28 px lower, at y 78, and be gone
		// from y 50; until polls because the menu redraws on its own thread.
		assertTrue(until(() -> screen()[20 + (50 + 28) * W] == cursor && screen()[20 + 50 * W] != cursor));
		// SOFT1 selects like FIRE: with the cursor on the third entry it turns audio OFF.
		press(SOFT1);
		assertTrue(shows("Audio OFF", MENU, WHITE));
		press(UP);
		press(FIRE);
		waitFor("HighScoreEntry");
	}

	@Test
	public void startGameAsksForOneToFourPlayers() throws Exception {
		startIn(1);
		press(FIRE);
		// FIRE on Start Game asks for the number of players, drawn in this colour.
		assertTrue(shows("1,2,3 OR 4 PLAYERS?", MENU, 0xBA00BA));
		// '5' is out of range: after FIRE and a 300 ms wait the menu and its question must still
		// be showing, checked once with find rather than polled.
		press('5');
		press(FIRE);
		Thread.sleep(300);
		assertEquals("MainMenu", current());
		assertTrue(find("1,2,3 OR 4 PLAYERS?", MENU, 0xBA00BA, 0) >= 0);
		press('2');
		waitFor("ChuckiePlayCanvas");
		assertTrue(shows("PLAYER 1", GAME, GREEN));
		// The canvas's playerCount, read by reflection, must equal the '2' pressed.
		assertEquals(2, number(display().getCurrent(), "playerCount"));
	}

	@Test
	public void highScoresShowTheTableAndBackReturnsToTheMenu() throws Exception {
		startIn(1);
		press(DOWN);
		press(FIRE);
		waitFor("HighScoreEntry");
		// With the store emptied, the table holds default scores of 1000, drawn as six digits.
		assertTrue(shows("001000", MENU, WHITE));
		assertTrue(shows("Back", MENU, WHITE));
		press(SOFT2);
		waitFor("MainMenu");
		assertTrue(shows("High Scores", MENU, WHITE));
	}

	@Test
	public void theAudioSettingIsStoredOnExitAndReadAtTheNextStart() throws Exception {
		startIn(1);
		press(DOWN);
		press(DOWN);
		// FIRE on the third entry turns audio OFF; SOFT2 then exits, and the emulator's launcher
		// list showing means the MIDlet has ended.
		press(FIRE);
		assertTrue(shows("Audio OFF", MENU, WHITE));
		press(SOFT2);
		assertTrue(until(() -> current().equals("List")));
		// Unlike start, restart keeps the record store, so the next run must read OFF back.
		restart();
		choose(1);
		assertTrue(shows("Audio OFF", MENU, WHITE));
	}

	@Test
	public void aboutScrollsTheCreditsWithTheVersionAndBackReturns() throws Exception {
		startIn(1);
		// Three DOWN presses reach About, the fourth entry.
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(FIRE);
		assertTrue(until(() -> find("V: 1.0.0", MENU, WHITE, 0) >= 0));
		// Dividing the position y * W + x by W gives the line's row; the credits scroll up, so the
		// row must later rise more than 5 px above it.
		int first = find("V: 1.0.0", MENU, WHITE, 0) / W;
		assertTrue(until(() -> find("V: 1.0.0", MENU, WHITE, 0) / W < first - 5));
		// Each logo is a one-colour placeholder image, found by its colour.
		assertTrue(showsImage("theimodelogo.png"));
		assertTrue(showsImage("elitelogo.png"));
		press(SOFT2);
		assertTrue(shows("About", MENU, WHITE));
	}

	@Test
	public void helpPagesReadInTheChosenLanguageAndTurnWithUpAndDown() throws Exception {
		startIn(5);
		// Four DOWN presses reach Help, the fifth entry.
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		// FIRE opens the list of help topics, and FIRE again opens the first topic's page with its
		// upper-case heading.
		press(FIRE);
		assertTrue(shows("C\u00f3mo jugar", MENU, WHITE));
		press(FIRE);
		assertTrue(shows("COMO JUGAR", MENU, WHITE));
		// DOWN turns the page, so the heading goes; UP must bring it back.
		press(DOWN);
		assertTrue(until(() -> find("COMO JUGAR", MENU, WHITE, 0) < 0));
		press(UP);
		assertTrue(shows("COMO JUGAR", MENU, WHITE));
		// SOFT2 returns to the topic list; DOWN and FIRE open the second topic.
		press(SOFT2);
		assertTrue(shows("Objetivo del juego", MENU, WHITE));
		press(DOWN);
		press(FIRE);
		assertTrue(shows("OBJETIVO DEL JUEGO", MENU, WHITE));
		// Two SOFT2 presses leave the page and then the topic list, back to the menu whose first
		// entry reads Jugar.
		press(SOFT2);
		press(SOFT2);
		assertTrue(shows("Jugar", MENU, WHITE));
	}

	@Test
	public void exitStoresTheAudioSettingAndEndsTheMidlet() throws Exception {
		startIn(1);
		// SOFT2 on the menu exits; with audio left unchanged, the first byte of the stored
		// soundStatus record must be 1.
		press(SOFT2);
		assertTrue(until(() -> current().equals("List")));
		assertEquals(1, storedRecord("soundStatus")[0]);
	}
}
