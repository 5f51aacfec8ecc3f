package GalvaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class GalvaVikTest {
	static final Font MENU = Font.getDefaultFont();
	static final int WHITE = 0xFFFFFF;

	@Test
	public void languageKeyOneOpensTheEnglishMainMenu() throws Exception {
		Phone.start();
		assertTrue(Phone.shows("1. English", Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), WHITE));
		Phone.press('1');
		Phone.waitFor("MainMenu");
		for (String entry : new String[] { "Start Game", "High Scores", "Audio ON", "About", "Help" }) {
			assertTrue(entry, Phone.shows(entry, MENU, WHITE));
		}
	}
}
