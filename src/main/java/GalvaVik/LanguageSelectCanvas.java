/*
 * Full-screen menu for picking one of five languages with keys 1 to 5, after which it shows a wait
 * message in the chosen language. The choice is kept in the static GalvaVikMIDlet fields language
 * and languageChosen, which other screens read; once languageChosen is set, the menu no longer
 * reacts to keys.
 */
package GalvaVik;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LanguageSelectCanvas extends FullCanvas {
	
	/**
	 * Requests a first paint as soon as the canvas is built; the message only goes to the console.
	 */
	public LanguageSelectCanvas() {
		repaint();
		System.out.println("constructor");
	}
	
	/**
	 * Draws white text on black in a bold medium proportional font.
	 */
	public final void paint(Graphics g) {
		System.out.println("Calling select language paint");
		g.setColor(0x00000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x00FFFFFF);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		if (!GalvaVikMIDlet.languageChosen) {
			// Lines are anchored at the bottom, from two font heights above the middle to two
			// below; e.g. height 208 and font height 16 put their bottoms at 72, 88, 104, 120 and
			// 136.
			g.drawString("1. English", 20, (this.getHeight() / 2) - (g.getFont().getHeight() * 2), Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("2. Fran\u00e7ais", 20, (this.getHeight() / 2) - (g.getFont().getHeight()), Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("3. Italiano", 20, (this.getHeight() / 2), Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("4. Deutsch", 20, (this.getHeight() / 2) + (g.getFont().getHeight()), Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("5. Espa\u00f1ol", 20, (this.getHeight() / 2) + (g.getFont().getHeight() * 2), Graphics.BOTTOM | Graphics.LEFT);				
		} else {
			// A language outside 1 to 5 leaves only the black background.
			switch (GalvaVikMIDlet.language) {
			case 1:
				g.drawString("Please wait...", 20, (this.getHeight() / 2), Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 2:
				g.drawString("Attente...", 20, (this.getHeight() / 2), Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 3:
				g.drawString("Attesa...", 20, (this.getHeight() / 2), Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 4:
				g.drawString("Bitte warten...", 20, (this.getHeight() / 2), Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 5:
				g.drawString("Por favor, espere...", 20, (this.getHeight() / 2), Graphics.BOTTOM | Graphics.LEFT);
				break;
			}			
		}
	}
	
	/**
	 * Empty override, so nothing happens when the canvas is hidden.
	 */
	protected final void hideNotify() {
	}
	
    public final void keyPressed (int keyCode){
    	// Key presses are ignored once a language is chosen; each number 1 to 5 sets
    	// GalvaVikMIDlet.language, which other screens read to pick their labels.
    	if (!GalvaVikMIDlet.languageChosen) {
    		switch (keyCode) {
	    		case Canvas.KEY_NUM1:
					GalvaVikMIDlet.language = 1;
					GalvaVikMIDlet.languageChosen = true;
					break;
	    		case Canvas.KEY_NUM2:
					GalvaVikMIDlet.language = 2;
					GalvaVikMIDlet.languageChosen = true;
					break;
	    		case Canvas.KEY_NUM3:
					GalvaVikMIDlet.language = 3;
					GalvaVikMIDlet.languageChosen = true;
					break;
	    		case Canvas.KEY_NUM4:
					GalvaVikMIDlet.language = 4;
					GalvaVikMIDlet.languageChosen = true;
					break;
	    		case Canvas.KEY_NUM5:
					GalvaVikMIDlet.language = 5;
					GalvaVikMIDlet.languageChosen = true;
					break;
    		}
			// Repaints at once so the wait message replaces the menu; any other key just repaints
			// the same menu.
			repaint();
			serviceRepaints();
    	}
    }	
}
