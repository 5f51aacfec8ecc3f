/*
 * Draws white text clipped to a given screen size, and splits text into lines that fit that width
 * in the default font. wrap and drawText are independent; both use only the stored width and
 * height.
 */
package GalvaVik;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	private int width;
	private int height;
	public int lineSpacing;
	
	public final void setLineSpacing(int spacing) {
		lineSpacing = 10;
	}
	
	/**
	 * Width and height set the clip for drawText and the line limit for wrap.
	 */
	public TextRenderer(String fontLocation, int height, int width) {	
		this.height = height;
		this.width = width;
		setLineSpacing(0);
	}

	/**
	 * Walks the text once, building the current word and line and tracking the line width in
	 * pixels; "\n", "\r" and "\r\n" each end a line, and a space moves the word into the line.
	 * Empty text gives an empty array.
	 */
	public final String[] wrap(String text) {
		Font font = Font.getDefaultFont();
		Vector lines = new Vector();
		int lineWidth = 0;
		int index;
		StringBuffer line = new StringBuffer();
		StringBuffer word = new StringBuffer();
		
		for (int i = 0; i < text.length(); i++) {
	      char c = text.charAt(i);
	      // set when the character ended a line
	      int lineBroken = 0;
	      // set when the character was added to the current word
	      int letterAdded = 0;
	      if (c == '\n' || c == '\r') {
	        line.append(word.toString());
	        lines.addElement(line.toString());
	        if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
	        	i++;
	        }
	        line = new StringBuffer();
	        word = new StringBuffer();
	        lineWidth = 0;
	        lineBroken = 1;
	      } else if (c == ' ') {
	        line.append(word.toString());
	        word = new StringBuffer();
	      } else {
	        word.append(c);
	        letterAdded = 1;
	      }
		    
		  // The test is strict, so a line stays narrower than the stored width; when it fails, the
		  // line is emitted, or the word if the line has at most one character, and the width
		  // restarts from the word carried over.
		  if (lineWidth + font.charWidth(c) < this.width) {
		        if (lineBroken == 0 && letterAdded == 0) {
		          if(line.length() > 0 || c != ' ')
		          {
		            line.append(c);
		            lineWidth += font.charWidth(c);
		          }
		          word = new StringBuffer();
		        } else {
		          lineWidth += font.charWidth(c);
		        }
		  } else {
		        if (line.length() > 1) {
					lines.addElement(line.toString());
					line = new StringBuffer();
		        } else {
					lines.addElement(word.toString());
					word = new StringBuffer();
		        }
		        if (lineBroken == 0 && letterAdded == 0 && c != ' ') {
			  		word.append(c);
		        }
		        lineWidth = font.stringWidth(word.toString());
		  }
	    }
		// Any leftover word and line text becomes the last line.
		if (word.length() > 0) {
			line.append(word.toString());
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}

		// Copies the Vector into a String array in the same order.
		Enumeration lineList = lines.elements();
		String[] wrappedLines = new String[lines.size()];
		index = 0;
		while (lineList.hasMoreElements()) {
			wrappedLines[index] = (String) lineList.nextElement();
			index++;
		}
		return wrappedLines;
	}

	/**
	 * Each call sets the colour to white and the clip to the full stored size, so callers must set
	 * their own colour again before drawing shapes.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setColor(0xFFFFFF);
		g.setClip(0, 0, width, this.height);
		g.drawString(text, x, y, anchor);
	}
}
