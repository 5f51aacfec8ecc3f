/*
 * Calls the game's scoring, timing, high-score, text-wrapping and turn-order methods directly on
 * objects built inside the running emulator, where fonts and record stores work. start() before
 * each test empties the record store and supplies the MIDlet the canvas is built with. Private
 * fields are set and read through Phone's reflection helpers. The digit arrays are held by
 * reference, so the game's writes show in them.
 */
package GalvaVik;

import static GalvaVik.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, called on the game's own classes on the phone. */
public class RulesTest {
	private ChuckiePlayCanvas game;

	@Before
	public void startThePhone() throws Exception {
		start();
		// The canvas is built but never shown, so no game loop runs and the calls below are the
		// only thing changing its fields.
		game = new ChuckiePlayCanvas(midlet(), null, null);
	}

	@Test
	public void theScoreCarriesWrapsAndGivesALifeEachTenThousand() throws Exception {
		int[] score = (int[]) field(game, "scoreDigits");
		set(game, "lives", 5);
		// Digits run most significant first: 009950 plus 5 at index 4, the tens, carries to
		// 010000, crossing ten thousand and adding a sixth life.
		System.arraycopy(new int[] { 0, 0, 9, 9, 5, 0 }, 0, score, 0, 6);
		game.addToScore(4, 5);
		assertArrayEquals(new int[] { 0, 1, 0, 0, 0, 0 }, score);
		assertEquals(6, number(game, "lives"));
		// Adding 1 at index 3 gives 010100, still in the same ten thousand, so lives stay 6.
		game.addToScore(3, 1);
		assertArrayEquals(new int[] { 0, 1, 0, 1, 0, 0 }, score);
		assertEquals(6, number(game, "lives"));
		// 999990 plus 1 at index 4 carries past the top digit and wraps to all zeros.
		System.arraycopy(new int[] { 9, 9, 9, 9, 9, 0 }, 0, score, 0, 6);
		game.addToScore(4, 1);
		assertArrayEquals(new int[6], score);
	}

	@Test
	public void theTimerAndTheBonusBorrowFromTheDigitAbove() throws Exception {
		int[] time = (int[]) field(game, "timeDigits");
		// 100 minus 1 at index 2 borrows through both lower digits to 099.
		System.arraycopy(new int[] { 1, 0, 0 }, 0, time, 0, 3);
		game.decrementTimer(2);
		assertArrayEquals(new int[] { 0, 9, 9 }, time);
		int[] bonus = (int[]) field(game, "bonusDigits");
		// 1000 minus 1 at index 2, the tens, borrows to 0990.
		System.arraycopy(new int[] { 1, 0, 0, 0 }, 0, bonus, 0, 4);
		game.subtractFromBonus(2, 1);
		assertArrayEquals(new int[] { 0, 9, 9, 0 }, bonus);
	}

	@Test
	public void theTableTakesScoresAboveItsLowestAndSurvivesAReload() throws Exception {
		// With the store emptied, a new table holds only 1000s, and qualifies needs strictly more
		// than the lowest.
		HighScoreEntry table = new HighScoreEntry();
		int[] scores = (int[]) field(table, "scores");
		for (int score : scores) {
			assertEquals(1000, score);
		}
		assertFalse(table.qualifies(1000));
		assertTrue(table.qualifies(1001));
		// The later of two equal 2000s is placed above the earlier; TIE, equal to the lowest,
		// leaves the third and last names alike. Reading through new tables shows all this was
		// stored and reloaded.
		table.addScore(2000, "OLD");
		table.addScore(2000, "NEW");
		table.addScore(1000, "TIE");
		String[] names = (String[]) field(new HighScoreEntry(), "names");
		assertEquals("NEW", names[0]);
		assertEquals("OLD", names[1]);
		assertEquals(names[2], names[scores.length - 1]);
		assertEquals(2000, ((int[]) field(new HighScoreEntry(), "scores"))[1]);
	}

	@Test
	public void wrapBreaksLongLinesAtTheWidthAndEndsOneAtEachLineBreak() {
		// Every wrapped line, trimmed of the space at its break, must be narrower than 100 px in
		// the default font. Both \n and \r\n end a line, and two breaks in a row give an empty
		// line.
		TextRenderer renderer = new TextRenderer("/GalvaVik/", H, 100);
		String[] lines = renderer.wrap("the quick brown fox jumps over the lazy dog");
		assertTrue(lines.length > 2);
		for (String line : lines) {
			assertTrue(line, Font.getDefaultFont().stringWidth(line.trim()) < 100);
		}
		assertArrayEquals(new String[] { "one", "two", "three" }, renderer.wrap("one\ntwo\r\nthree"));
		assertArrayEquals(new String[] { "one", "", "two" }, renderer.wrap("one\n\ntwo"));
	}

	@Test
	public void turnsSkipPlayersWithNoLivesLeft() throws Exception {
		game.loadImages();
		game.playerCount = 3;
		// Three players with saved lives 3, 0 and 2: from player 0 the turn skips player 1, who
		// has none, to player 2, then comes round to 0.
		System.arraycopy(new int[] { 3, 0, 2, 0 }, 0, (int[]) field(game, "savedLives"), 0, 4);
		set(game, "lives", 3);
		set(game, "currentPlayer", 0);
		call(game, "selectNextPlayer");
		assertEquals(2, number(game, "currentPlayer"));
		call(game, "selectNextPlayer");
		assertEquals(0, number(game, "currentPlayer"));
		assertFalse((Boolean) field(game, "allDeadAtEnd"));
		set(game, "lives", 0);
		// With no lives left for anyone, selectNextPlayer must set allDeadAtEnd.
		System.arraycopy(new int[4], 0, (int[]) field(game, "savedLives"), 0, 4);
		call(game, "selectNextPlayer");
		assertTrue((Boolean) field(game, "allDeadAtEnd"));
	}
}
