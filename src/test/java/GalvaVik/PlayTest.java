/*
 * Plays the game canvas through keys and reads its private state by reflection (player position,
 * timers, levelGrid, the bird arrays) alongside pixels of the painted HUD. Each test starts at the
 * English main menu and starts a game. Where a test needs a given layout, it calls skipLevel,
 * which pauses, types a key sequence, and waits until levelGrid changes. hold keeps a key down
 * until a field reaches a value, so movement is checked in game coordinates rather than timed. The
 * HUD helpers rely on fixed positions measured in lines of line() height.
 */
package GalvaVik;

import static GalvaVik.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The game itself, each job driven by keys on the running MIDlet. */
public class PlayTest {
	@Test
	public void anEggScores100GrainScores50AndStopsTheClockAndFireJumpsAndTurnsAtAWall() throws Exception {
		startIn(1);
		Object game = startGame(1);
		// The colour at x 64 in the top row of the platform placeholder, used to tell when the
		// floor is painted.
		int floor = colourOf("platforms.png", 8 * 8);
		// Waits until that colour shows at x 2, 164 px below the three HUD lines, so the map is
		// drawn before any key is held.
		assertTrue(until(() -> screen()[2 + (3 * line() + 164) * W] == floor));
		// Walking left to x 60 or less takes an egg worth 100; the clock must then be changing.
		hold(LEFT, () -> number(game, "playerX") <= 60);
		assertTrue(showsScore("000100"));
		int[] clock = clock();
		assertTrue(until(() -> !Arrays.equals(clock, clock())));
		// Walking right to x 124 takes grain worth 50, after which the time digits must stay the
		// same for a whole second.
		hold(RIGHT, () -> number(game, "playerX") >= 124);
		assertTrue(showsScore("000150"));
		int[] stopped = clock();
		Thread.sleep(1000);
		assertArrayEquals(stopped, clock());
		// FIRE lifts the player above y 144; coming back to exactly 144 shows the jump landed.
		hold(FIRE, () -> number(game, "playerY") < 144);
		assertTrue(until(() -> number(game, "playerY") == 144));
		for (int level = 2; level <= 5; level++) {
			skipLevel(game);
		}
		// On layout 5 the player climbs to y 112 and jumps right from x 92; landing back on y 144
		// with x under 120 shows the jump turned back at a wall.
		hold(LEFT, () -> number(game, "playerX") <= 80);
		climbUpTo(game, 112);
		hold(RIGHT, () -> number(game, "playerX") >= 92);
		hold(FIRE, () -> number(game, "playerY") < 112);
		assertTrue(until(() -> number(game, "playerY") == 144));
		assertTrue("turned back at the wall", number(game, "playerX") < 120);
	}

	@Test
	public void aBirdThatCatchesThePlayerCostsALife() throws Exception {
		startIn(1);
		Object game = startGame(1);
		skipLevel(game);
		// Layout 2: four icons show while the player lives, then LIFE LOST, then one icon fewer.
		assertTrue(until(() -> lifeIcons() == 4));
		assertTrue(shows("LIFE LOST", GAME, WHITE));
		assertTrue(until(() -> lifeIcons() == 3));
	}

	@Test
	public void fallingToTheBottomCostsALife() throws Exception {
		startIn(1);
		Object game = startGame(1);
		skipLevel(game);
		skipLevel(game);
		// On layout 3, holding LEFT until playerY passes 144 walks the player off the floor into a
		// fall.
		hold(LEFT, () -> number(game, "playerY") > 144);
		assertTrue(shows("LIFE LOST", GAME, WHITE));
		assertTrue(until(() -> lifeIcons() == 3));
	}

	@Test
	public void aLiftCarriesThePlayerAndAboveTheTopCostsALife() throws Exception {
		startIn(1);
		Object game = startGame(1);
		skipLevel(game);
		skipLevel(game);
		// At x 72 or less the player rides a lift: y drops below 100, and once the reset timer
		// starts, y must already be below 0.
		hold(LEFT, () -> number(game, "playerX") <= 72);
		assertTrue(until(() -> number(game, "playerY") < 100));
		assertTrue(until(() -> number(game, "playerResetTimer") > 0));
		assertTrue(number(game, "playerY") < 0);
		assertTrue(shows("LIFE LOST", GAME, WHITE));
		// Every pixel in the rows below the map, from 168 px under the HUD's three lines to the
		// bottom, must be black once alpha is masked off, even with the player above the top.
		for (int p : region(0, 3 * line() + 168, W, H - 3 * line() - 168)) {
			assertEquals("below the map", 0, p & 0xFFFFFF);
		}
	}

	@Test
	public void theLastEggCountsTheBonusInAndTheLayoutsComeRound() throws Exception {
		startIn(1);
		Object game = startGame(1);
		// Three ladders climbed at x 12, 204 and 164 lead to y 16, from where walking right ends
		// once bonusCountdown turns true.
		hold(LEFT, () -> number(game, "playerX") <= 12);
		climbUpTo(game, 96);
		hold(RIGHT, () -> number(game, "playerX") >= 204);
		climbUpTo(game, 48);
		hold(LEFT, () -> number(game, "playerX") <= 164);
		climbUpTo(game, 16);
		hold(RIGHT, () -> (Boolean) field(game, "bonusCountdown"));
		// After '5', the bonus digits, drawn 8 px apart against the right edge on the second HUD
		// line, must read 0000 within a second.
		press('5');
		assertTrue(within(1000, () -> at("0000", GAME, WHITE, 8, W - 32, line())));
		assertTrue(shows("LEVEL  2", GAME, GREEN));
		assertTrue(showsLevel(2));
		// The large bird's colour is absent on layout 2 and present once the layouts reach 9.
		assertFalse(onScreen(colourOf("largebird.png")));
		for (int level = 3; level <= 9; level++) {
			skipLevel(game);
		}
		assertTrue(showsLevel(9));
		assertTrue(showsImage("largebird.png"));
	}

	@Test
	public void birdsWalkClimbAndEatGrain() throws Exception {
		startIn(1);
		Object game = startGame(1);
		// The arrays are held by reference, so the polls below see the game's writes as long as it
		// keeps these same arrays.
		int[] grid = (int[]) field(game, "levelGrid");
		int[] x = (int[]) field(game, "birdX");
		int[] y = (int[]) field(game, "birdY");
		int ledge = x[0];
		// Cell (7, 7) of the 32-wide grid holds 2 at the start; it must turn 0, and the first bird
		// must have moved left of where it started.
		assertEquals(2, grid[7 + 7 * 32]);
		assertTrue(until(() -> grid[7 + 7 * 32] == 0));
		assertTrue(x[0] < ledge);
		for (int level = 2; level <= 7; level++) {
			skipLevel(game);
		}
		// Layout 8: the first bird must reach x 8 with y past 48, off its starting row.
		assertTrue(until(() -> y[0] > 48 && x[0] == 8));
	}

	@Test
	public void turnsPassToTheNextPlayerWhoKeepsTheirOwnLayout() throws Exception {
		startIn(1);
		// Two players: player 1 skips to layout 3, takes eggs until 13 are left, and then falls,
		// handing the turn over.
		Object game = startGame(2);
		assertTrue(shows("PLAYER 1", GAME, GREEN));
		until(() -> number(game, "playerSwitchTimer") == 0);
		skipLevel(game);
		skipLevel(game);
		hold(RIGHT, () -> number(game, "eggsLeft") == 13);
		hold(LEFT, () -> number(game, "playerY") > 144);
		// Player 2 starts fresh, on layout 1 with a zero score.
		assertTrue(shows("PLAYER 2", GAME, GREEN));
		assertTrue(showsLevel(1));
		assertTrue(showsScore("000000"));
		until(() -> number(game, "playerSwitchTimer") == 0);
		// Player 2 reaches layout 3 and falls; player 1 must come back on layout 3 with one life
		// fewer and the same 13 eggs left.
		skipLevel(game);
		skipLevel(game);
		hold(LEFT, () -> number(game, "playerY") > 144);
		assertTrue(shows("PLAYER 1", GAME, GREEN));
		assertTrue(showsLevel(3));
		assertTrue(until(() -> lifeIcons() == 3));
		assertEquals(13, number(game, "eggsLeft"));
		// Player 1 skips to layout 11 and falls, player 2 falls, and player 1 then skips to layout
		// 17, where birdCount must be 2.
		for (int level = 4; level <= 11; level++) {
			skipLevel(game);
		}
		hold(LEFT, () -> number(game, "playerY") > 144);
		assertTrue(shows("PLAYER 2", GAME, GREEN));
		until(() -> number(game, "playerSwitchTimer") == 0);
		hold(LEFT, () -> number(game, "playerY") > 144);
		assertTrue(shows("PLAYER 1", GAME, GREEN));
		for (int level = 12; level <= 17; level++) {
			skipLevel(game);
		}
		assertEquals(2, number(game, "birdCount"));
	}

	@Test
	public void pauseGoesOnOrEndsAndAPausedPhoneBringsTheGameBackPaused() throws Exception {
		startIn(1);
		Object game = startGame(1);
		press(SOFT1);
		assertTrue(shows("PAUSED", GAME, WHITE));
		assertTrue(shows("End Game ?", GAME, WHITE));
		press(SOFT1);
		assertTrue(until(() -> find("PAUSED", GAME, WHITE, 0) < 0));
		hold(LEFT, () -> number(game, "playerX") < 90);
		// pauseApp, a blank canvas put in the game's place and startApp mimic the phone
		// interrupting; the game canvas must come back already paused.
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(midlet());
		midlet.pauseApp();
		display().setCurrent(new Canvas() {
			protected void paint(Graphics g) {
			}
		});
		midlet.startApp();
		waitFor("ChuckiePlayCanvas");
		assertTrue(shows("PAUSED", GAME, WHITE));
		// SOFT2 while paused ends the game; the menu must still offer Start Game and its player
		// question.
		press(SOFT2);
		waitFor("MainMenu");
		assertTrue(shows("Start Game", MENU, WHITE));
		press(FIRE);
		assertTrue(shows("1,2,3 OR 4 PLAYERS?", MENU, 0xBA00BA));
	}

	@Test
	public void thePausedKeySequencesToggleLosingNoLivesAndSkipALevel() throws Exception {
		startIn(1);
		Object game = startGame(1);
		skipLevel(game);
		assertTrue(showsLevel(2));
		// The same paused key sequence is typed twice: after the first, LIFE LOST does not cost an
		// icon within a second; after the second, it does.
		press(SOFT1);
		type("31798722867");
		assertTrue(shows("LIFE LOST", GAME, WHITE));
		until(() -> number(game, "playerResetTimer") == 0);
		assertFalse(within(1000, () -> lifeIcons() == 3));
		press(SOFT1);
		type("31798722867");
		assertTrue(shows("LIFE LOST", GAME, WHITE));
		assertTrue(until(() -> lifeIcons() == 3));
	}

	@Test
	public void aScoreThatMakesTheTableAsksForANameAndIsStored() throws Exception {
		startIn(1);
		Object game = startGame(1);
		// Two skips score enough to beat the table's 1000s; pausing and then SOFT2 ends the game
		// into name entry for player 1.
		skipLevel(game);
		skipLevel(game);
		press(SOFT1);
		press(SOFT2);
		waitFor("HighScoreEntry");
		assertTrue(shows("PLAYER 1", MENU, WHITE));
		Thread.sleep(500);
		Object entry = display().getCurrent();
		// '6','6','5' enter one letter, DOWN with FIRE a second, '5' a third; SOFT2 deletes the
		// third and SOFT1 confirms, leaving the name CM.
		type("665");
		until(() -> number(entry, "nameLength") == 1);
		press(DOWN);
		press(FIRE);
		until(() -> number(entry, "nameLength") == 2);
		press('5');
		until(() -> number(entry, "nameLength") == 3);
		press(SOFT2);
		until(() -> number(entry, "nameLength") == 2);
		press(SOFT1);
		assertTrue(shows("CM", MENU, WHITE));
		// The record begins with the top score as an int and then its name as UTF, so the new
		// entry must lead the table.
		DataInputStream table = new DataInputStream(new ByteArrayInputStream(storedRecord("highscores")));
		assertTrue(table.readInt() > 1000);
		assertEquals("CM", table.readUTF());
		press(SOFT2);
		waitFor("MainMenu");
		// restart keeps the record store, so the high-score screen of the next run must show CM.
		restart();
		choose(1);
		press(DOWN);
		press(FIRE);
		assertTrue(shows("CM", MENU, WHITE));
	}

	/** Climbs the ladder within a few pixels (pressing up lines the player up with it) up to y. */
	static void climbUpTo(Object game, int y) throws Exception {
		// Needs playerY to equal y exactly; if the climb passes y without stopping on it, hold
		// gives up after 20 s.
		hold(UP, () -> number(game, "playerY") == y);
	}

	/** The HUD's time digits, as painted. */
	static int[] clock() {
		// From x 150 to the right edge (150 + 26 = W) on the third HUD line.
		return region(150, 2 * line(), 26, line());
	}
}
