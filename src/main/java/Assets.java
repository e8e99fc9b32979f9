/*
 * Loads and serves the game's shared resources through static state: bitmap fonts, key codes,
 * sounds and per-language texts read from bundled binary resources. loadFont parses the font
 * stream and then calls loadLanguages, which keeps the languages whose text file opens, picks one
 * from the device locale and calls loadTexts; loadHeader separately reads key codes and the sound
 * table. drawText, stringWidth, charWidth and the wrapping methods all read the font arrays, so
 * they depend on loadFontData having run. playSound registers the singleton set by the constructor
 * as listener on each player it creates.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class Assets implements PlayerListener {

	/**
	 * charFrom and charTo are parallel: a character at position j of charFrom is drawn as
	 * character j of charTo with accent style charStyles[j], and style 0 draws no accent.
	 */
	private static String charFrom;
	private static String charTo;
	private static byte[] charStyles;
	/**
	 * Per-font arrays, all indexed by the font number fnt and sized to the font count in
	 * loadFontData.
	 */
	private static Image[] fontImages;
	private static String[] fontExtraChars;
	/**
	 * Width of every glyph cell in a fixed-width font, or -1 for a proportional font whose widths
	 * come from glyphWidths.
	 */
	private static byte[] cellWidths;
	private static byte[] charHeights; // height
	private static byte[] offsetX;
	private static byte[] offsetY;
	private static byte[][] glyphWidths;

	private static boolean[] uppercaseOnly;
	private static byte[] spacing;
	/**
	 * Set by font option 3 and shared by all fonts, so the last such option read wins.
	 */
	public static byte[] extraData;

	/**
	 * Can be overwritten by font option 4 while loading fonts.
	 */
	public static byte soundLevel = 3;

	public static int languageCount = -1;
	public static int languageIndex = -1;
	public static String[] languageCodes;
	public static boolean autoLanguage;

	public static String[] menuTexts;
	public static String[] messages;
	public static String[][] textGroups;
	public static String[][] extraGroups;

	public static int[] textCounts;
	public static boolean loaded = false;

	public static int screenWidth;
	public static int halfWidth;
	public static int screenHeight;
	public static int halfHeight;
	public static int gamesPlayed;
	public static int gamesWon;
	public static int gamesLost;
	public static int winStreak;

	/**
	 * Fifteen key codes read from the /l resource by loadHeader.
	 */
	public final static byte[] keyCodes = new byte[15];
	public static boolean softKeysSwapped = false;

    /**
     * Levels passed to VolumeControl.setLevel, indexed by the low two bits of soundFlags minus
     * one.
     */
    public static final byte[] volumeLevels = new byte[] { 0x21, 0x42, 0x64 };
	/**
	 * Only the low two bits are read in this class: 0 turns sound off, 1 to 3 select a
	 * volumeLevels entry.
	 */
	public static byte soundFlags = 7;
	public static boolean muted = false;

	public static Image logo = null;
	public static Assets instance;
	/**
	 * Ten slots filled by loadSounds; an entry is either a byte[] media clip whose last byte
	 * indexes mimeTypes or a short[] tone of note, duration and volume.
	 */
	public static Object[] sounds;

	/**
	 * Subtypes appended to "audio/" to form the content type given to Manager.createPlayer.
	 */
	private static final String[] mimeTypes = new String[] {
		"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
	};
	
	public Assets() {
		// Kept so the static playSound can register this object as player listener.
		instance = this;
	}

	public final void loadFont() {
		// A failure while parsing is swallowed; if it happens before the font count is read,
		// fontImages stays null and drawText, charWidth and lineHeight return early.
		InputStream is = getClass().getResourceAsStream("/font");
		try {
			DataInputStream dis = new DataInputStream(is);

			loadFontData(dis);
		} catch (Exception e) { }

		try {
			is.close();
		} catch (Exception e) { }

		// Languages load even when the font failed.
		loadLanguages();
	}

	public final void loadHeader() {
		// Layout of /l: a skipped short, fifteen key code bytes, then the sound table read by
		// loadSounds.
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/l"));

		try {
			dis.readShort();
			dis.readFully(keyCodes);
		} catch (Exception e) { }

		try {
			// In its own try so a key code failure still attempts the sound table.
			loadSounds(dis);
		} catch (Exception e) { }

		try {
			dis.close();
		} catch (Exception e) { }

		// softKeysSwapped is true whenever key code 11 differs from key code 0.
		if (keyCodes[11] == keyCodes[0])
			softKeysSwapped = false;
		else
			softKeysSwapped = true;
	}

	/**
	 * Format is a signed short count followed by that many strings as written by
	 * DataOutputStream.writeUTF; a count of 0 yields an empty array.
	 */
	public static final String[] readStringArray(DataInputStream dis) throws IOException {
		short size = dis.readShort();
		String[] strings = new String[size];

		for (int i = 0; i < size; ++i) {
			strings[i] = dis.readUTF();
		}

		return strings;
	}

	/**
	 * Reads, in order, the menu strings, the messages, two text groups and one extra group from
	 * the current language's file; textCounts gets one zero per menu string.
	 */
	public final synchronized void loadTexts() {
		try {
			// Needs loadLanguages to have set languageCodes and languageIndex.
			DataInputStream dis = new DataInputStream(getClass()
				.getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));

			menuTexts = null;
			menuTexts = readStringArray(dis);

			textCounts = new int[menuTexts.length];

			messages = null;
			messages = readStringArray(dis);

			textGroups = null;

			textGroups = new String[2][];

			for (int i = 0; i < 2; ++i) {
				textGroups[i] = readStringArray(dis);
			}

			extraGroups = null;

			extraGroups = new String[1][];

			for (int i = 0; i < 1; ++i) {
				extraGroups[i] = readStringArray(dis);
			}

			dis.close();
		} catch (Exception e) {
			// On any failure it retries once with language 0; if language 0 fails too nothing more
			// is tried, and the fields hold whatever was assigned before the failure.
			if (languageIndex != 0) {
				languageIndex = 0;
				loadTexts();
			}
		}
	}

	/**
	 * Reads the language code list, keeps only codes whose text file can be opened, then picks a
	 * language and loads its texts.
	 */
	public final void loadLanguages() {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lang"));

		try {
			languageCodes = readStringArray(dis);
			languageCount = 0;

			DataInputStream test = null;
			int i;
			for (i = 0; i < languageCodes.length; ++i) {
				try {
					test = new DataInputStream(getClass()
						.getResourceAsStream("/text__" + languageCodes[i] + ".txt"));
					// A missing resource gives a null stream, so close() throws
					// NullPointerException and the code is dropped.
					test.close();
					System.gc();
				}
				catch (Exception e) {
					languageCodes[i] = null;
					continue;
				}
				
				// Surviving codes are packed to the front, so only the first languageCount entries
				// count. Example: en, de, fr with de missing leaves en, fr, fr and languageCount
				// 2.
				languageCodes[languageCount++] = languageCodes[i];
			}
		} catch (Exception e) { }

		try {
			dis.close();
		} catch (Exception e) { }

		// Runs only when no language was set beforehand; a preset languageIndex is kept and
		// autoLanguage is left alone.
		if (languageIndex == -1) {
			autoLanguage = false;
			
			if (languageIndex < 0) {
				String locale = System.getProperty("microedition.locale");
				
				if (locale == null)
					languageIndex = 0;
				else {
					languageIndex = 0;
					
					// Takes the first kept code that prefixes the locale, e.g. locale de-DE
					// matches code de; no match falls back to index 0.
					while (languageIndex < languageCount && !locale.startsWith(languageCodes[languageIndex]))
						++languageIndex;

					if (languageIndex >= languageCount)
						languageIndex = 0;
				}

				// Marks that the language was chosen here from the locale.
				autoLanguage = true;
			}
		}
		
		loadTexts();
	}

	/**
	 * Returns str broken after spaces so lines stay under maxWidth in font fnt where a break point
	 * allows; a string that already fits comes back as the only element.
	 */
	public static final String[] wrapText(String str, int maxWidth, int fnt) {
		int position = 0;

		// it's necessary to wrap text
		if (stringWidth(fnt, str) > maxWidth) {
			Vector v = new Vector();

			position = 0;
			// oldIndex holds the previous break candidate and index the next space, or the string
			// end when none is left; a width equal to maxWidth also forces a break.
			int oldIndex = 1;
			int index = 1;

			// check each string position
			while (position < index) {
				// reached maxWidth
				if (stringWidth(fnt, str.substring(position, index)) >= maxWidth) {
					// find first fitting string
					while (stringWidth(fnt, str.substring(position, oldIndex)) >= maxWidth)
						--oldIndex;

					// Each emitted line keeps the space it broke at, and the next line starts
					// after it. Example: for "aa bb cc" where "aa bb" fits but the whole does not,
					// the result is "aa bb " and "cc".
					v.addElement(str.substring(position, oldIndex + 1));

					position = oldIndex + 1;
				} else if (index == str.length()) { // rest of the string fits
					// add the rest of the string
					v.addElement(str.substring(position, index));

					break;
				}

				// move cursor to next word
				oldIndex = index;

				// Searching from index + 1 skips the space at index itself.
				if ((index = str.indexOf(' ', index + 1)) == -1)
					index = str.length();
			}

			String[] lines = new String[v.size()];
			v.copyInto(lines);

			return lines;
		} else
			return new String[] { str };
	}
	
	/**
	 * Wraps every string of every group the same way as wrapText and flattens them into one array.
	 */
	public static final String[] wrapTextGroups(String[][] strings, int maxWidth, int fnt) {
		Vector v = new Vector();
		int position;
		int index;
		int oldIndex;

		for (int q = 0; q < strings.length; ++q) {
			for (int w = 0; w < strings[q].length; ++w) {
				position = 0;
				
				if (stringWidth(fnt, strings[q][w]) > maxWidth) {
					position = 0;
					oldIndex = 1;
					index = 1;

					// check each string position
					while (position < index) {
						// reached maxWidth
						if (stringWidth(fnt, strings[q][w].substring(position, index))
							>= maxWidth) {
							// find first fitting string
							while (stringWidth(fnt, strings[q][w].substring(position, oldIndex))
								>= maxWidth)
								--oldIndex;

							v.addElement(strings[q][w].substring(position, oldIndex + 1));

							position = oldIndex + 1;
						} else if (index == strings[q][w].length()) {
							// rest of the string fits
							v.addElement(strings[q][w].substring(position, index));
							break;
						}

						// move cursor to next word
						oldIndex = index;

						if ((index = strings[q][w].indexOf(' ', index + 1)) == -1)
							index = strings[q][w].length();
					}
				} else
					v.addElement(strings[q][w]);
			}

			// An empty line separates groups and also follows the last one.
			v.addElement("");
		}

		String[] lines = new String[v.size()];
		v.copyInto(lines);

		return lines;
	}    

	/**
	 * Stream layout: charFrom and charTo, a short-prefixed style table, a skipped short, the font
	 * count, then per font a short-prefixed image, its extra characters and a list of tagged
	 * options.
	 */
	public static final void loadFontData(DataInputStream dis) throws IOException {
		int file;
		int optionCount;
		int extraCount;

		charFrom = dis.readUTF();
		charTo = dis.readUTF();

		charStyles = new byte[dis.readShort()];

		dis.readFully(charStyles, 0, charStyles.length);

		dis.readShort();
		int fontsCount = dis.readShort();

		fontImages = new Image[fontsCount];
		fontExtraChars = new String[fontsCount];
		charHeights = new byte[fontsCount];
		cellWidths = new byte[fontsCount];
		offsetX = new byte[fontsCount];
		offsetY = new byte[fontsCount];
		uppercaseOnly = new boolean[fontsCount];
		glyphWidths = new byte[fontsCount][];
		spacing = new byte[fontsCount];
		for (file = 0; file < fontsCount; ++file) {
			// The bytes must be in a format Image.createImage can decode.
			byte[] buffer = new byte[dis.readShort()];
			dis.readFully(buffer);
			fontImages[file] = Image.createImage(buffer, 0, buffer.length);

			try {
				Thread.sleep(50L);
			} catch (InterruptedException ignored) { }

			fontExtraChars[file] = dis.readUTF();
			extraCount = fontExtraChars[file].length();
			// The glyph height is the full image height and must fit in a byte, up to 127.
			charHeights[file] = (byte) fontImages[file].getHeight();
			uppercaseOnly[file] = false;
			glyphWidths[file] = null;
			spacing[file] = 0;

			// Each option is a tag byte followed by its value; the defaults set above apply when a
			// tag is absent.
			optionCount = dis.readShort();
			while (--optionCount >= 0) {
				switch (dis.readByte()) {
				case 0:
					uppercaseOnly[file] = dis.readBoolean();
					continue;
				case 1:
					glyphWidths[file] = new byte[dis.readShort()];
					dis.readFully(glyphWidths[file]);
					continue;
				case 2:
					spacing[file] = dis.readByte();
					continue;
				case 3:
					extraData = new byte[dis.readShort()];
					dis.readFully(extraData);
					continue;
				case 4:
					soundLevel = dis.readByte();
					continue;
				case 5:
					offsetX[file] = dis.readByte();
					continue;
				case 6:
					offsetY[file] = dis.readByte();
					continue;
				}
				continue;
			}

			// A width table marks the font proportional with -1; otherwise the image is split into
			// equal cells. Example: a 640 px image with 14 extra characters gives 640 / (50 + 14)
			// = 10 px, or 640 / (25 + 14) = 16 px when uppercase-only.
			if (glyphWidths[file] != null)
				cellWidths[file] = -1;
			else if (uppercaseOnly[file])
				cellWidths[file] = (byte) (fontImages[file].getWidth()
					/ (25 + extraCount));
			else
				cellWidths[file] = (byte) (fontImages[file].getWidth()
					/ (50 + extraCount));
		}
	}

	/**
	 * Draws text glyph by glyph from the font strip, honouring the horizontal and vertical anchor
	 * bits; characters listed in charFrom are drawn as their base character plus an accent glyph.
	 */
	public static final void drawText(Graphics g, int fnt, String text, int x, int y, int anchor) {
		int xOffs = 0;
		int yOffs = 0;

		if (fontImages == null || fnt >= fontImages.length)
			return;

		// Example: text 40 px wide with HCENTER at x 100 starts drawing at 80.
		if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(fnt, text);
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= (stringWidth(fnt, text) >> 1);
		
		// Vertical anchoring uses one glyph height, not lineHeight.
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= charHeights[fnt];
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= (charHeights[fnt] >> 1);

		boolean uppercase = uppercaseOnly[fnt];
		// For a proportional font this is only a start value; each glyph's own width replaces it
		// below.
		int faceWidth = cellWidths[fnt] != -1 ? cellWidths[fnt]
			: glyphWidths[fnt][0];
		int height = charHeights[fnt];
		// glyph index, kept from the previous character when a character is not found
		int value = 0;
		int letterSpacing = spacing[fnt];
		int textSize = text.length();
		// glyph count of a proportional font, 0 for a fixed-width font
		int glyphCount = cellWidths[fnt] != -1 ? 0 : glyphWidths[fnt].length;
		int cursor = 0;
						
		for (int i = 0; i < textSize; ++i) {
				char c;
				if (uppercase)
					c = Character.toUpperCase(text.charAt(i));
				else
					c = text.charAt(i);

				boolean isLower = false;
				byte style = 0;
				// Only characters above 'z' are looked up in the accent table.
				if (c > 'z') {
					int fromCount = Assets.charFrom.length();
					
					for (int j = 0; j < fromCount; ++j)
						if (charFrom.charAt(j) == c) {
							c = charTo.charAt(j);
							style = charStyles[j];

							if (uppercase)
								c = Character.toUpperCase(c);

							break;
						}
				}
				
				// Glyph order in the strip: A to Z at 0 to 25, a to z at 26 to 51, then the extra
				// characters from 52, or from 26 in an uppercase-only font.
				if (c >= 'A' && c <= 'Z') { // english
					value = c - 'A';
				} else if (c >= 'a' && c <= 'z') { // english
					value = 1 + c - 'a';
					isLower = true;
					value += 25; // upper count
				} else if (c == ' ') { // space
					// A space draws nothing and only advances x.
					x += charWidth(fnt, c);
					continue;
				} else {
					int len = fontExtraChars[fnt].length();

					for (int k = 0; k < len; ++k) {
						char ec = fontExtraChars[fnt].charAt(k);

						if (uppercase) {
							if (Character.toUpperCase(ec) == c) {
								value = k + 1 + 50 - 25;
								break;
							}
						} else if (ec == c) {
							value = k + 2 + 50;
							break;
						}
					}
				}

				// The strip x is the sum of the widths of all glyphs before value; when value is
				// not below glyphCount the loop does not run and glyph 0 at x 0 is used.
				if (cellWidths[fnt] == -1) {
					int glyph = 0;
					cursor = 0;

					for (; value > glyph && value < glyphCount; glyph++)
						cursor += glyphWidths[fnt][glyph];
					
					faceWidth = glyphWidths[fnt][glyph];
				} else
					cursor = value * faceWidth;

				g.drawRegion(fontImages[fnt], cursor, 0, faceWidth, height, Sprite.TRANS_NONE, x, y,
					Graphics.TOP | Graphics.LEFT);
				// draw second part (accent mark)
				if (style > 0) {
					// Anchoring the accent HCENTER at half the glyph width centres it over the
					// glyph.
					xOffs = faceWidth >> 1;
					// parts is how many glyphs from the strip's end the accent starts: 4 for
					// styles 1 to 3, 3 for 4 and 5, 2 for 6 and 7, 1 above 7.
					int parts = 4;
					
					if (style == 4 || style == 5)
						parts = 3;
					else if (style == 6 || style == 7)
						parts = 2;
					else if (style > 7)
						parts = 1;

					int partWidth;
					int partX;

					// accent marks are stored at the right end of the font image
					if (cellWidths[fnt] == -1) {
						// partX ends as the image width minus the widths of the last parts glyphs,
						// which is the left edge of glyph glyphCount - parts.
						partWidth = glyphWidths[fnt][glyphCount - parts];
						partX = fontImages[fnt].getWidth();

						for (; parts > 0; parts--)
							partX -= glyphWidths[fnt][glyphCount - parts];
					} else {
						partWidth = faceWidth;
						// Example: a 640 px strip with 10 px cells and parts 2 takes the accent
						// from x 620.
						partX = fontImages[fnt].getWidth() - partWidth * parts;
					}

					// Only half the glyph height is drawn: odd styles 3, 5, 7 and 9 take the lower
					// half of the accent cell, the others the upper half.
					if (style == 3 || style == 5 || style == 7 || style == 9)
						yOffs = height >> 1;
					// Style 2 moves the accent right by half its width.
					if (style == 2) {
						xOffs += (partWidth >> 1);
					}

					xOffs += offsetX[fnt];
					int partY = 0;

					// offsetY applies to lowercase characters and to every character of an
					// uppercase-only font.
					if (isLower || uppercase)
						partY += offsetY[fnt];

					// With BOTTOM anchoring the accent's bottom edge sits at y + partY, so at
					// partY 0 it is drawn just above the glyph's top.
					g.drawRegion(fontImages[fnt], partX, yOffs, partWidth, height >> 1,
						Sprite.TRANS_NONE, x + xOffs, y + partY, Graphics.HCENTER | Graphics.BOTTOM);
					
					yOffs = 0;
				}
				x += (faceWidth + letterSpacing);
		}

		// Leaves the clip covering the whole screen size from setScreenSize, whatever clip the
		// caller had.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Letter spacing is counted after every character, the last one included.
	 */
	public static final int stringWidth(int fnt, String str) {
		int length = 0;

		int size = str.length();
		for (int i = 0; i < size; i++)
			length += charWidth(fnt, str.charAt(i));

		return length;
	}

	/**
	 * A fixed-width font gives cell width plus spacing for any character; a proportional one maps
	 * the character to its glyph index much as drawText does and adds spacing to that glyph's
	 * width.
	 */
	public static final int charWidth(int fnt, char c) {
		if (fontImages == null || fnt >= fontImages.length)
			return -1;

		int result = cellWidths[fnt] + spacing[fnt];

		int value = 0;
		if (cellWidths[fnt] == -1) {
			if (c > 'z') {
				for (int i = 0, l = charFrom.length(); i < l; ++i) {
					if (charFrom.charAt(i) == c) {
						c = charTo.charAt(i);
						break;
					}
				}
			}

			if (uppercaseOnly[fnt])
				c = Character.toUpperCase(c);

			if (c >= 'A' && c <= 'Z') // english
				value = c - 'A';
			else if (c >= 'a' && c <= 'z') // english
				value = 1 + c - 'a' + (25); // upper count
			else if (c == ' ')
				value = 0;
			else {
				// A character found nowhere keeps value 0 and measures as glyph 0.
				int len = fontExtraChars[fnt].length();
				for (int i = 0; i < len; ++i) {
					if (fontExtraChars[fnt].charAt(i) == c) {
						if (uppercaseOnly[fnt])
							value = 1 + i + 50 - 25;
						else
							value = 2 + i + 50;
						break;
					}
				}
			}

			result = glyphWidths[fnt][value] + spacing[fnt];
		}

		return result;
	}

	/**
	 * Glyph height plus a quarter, rounded down: 16 gives 20.
	 */
	public static final int lineHeight(int fnt) {
		if (fontImages == null || fnt >= fontImages.length)
			return -1;

		return charHeights[fnt] + (charHeights[fnt] >> 2);
	}

	/**
	 * Stops, releases and closes the current player, each step ignoring its own errors, and clears
	 * currentSound even when nothing was playing.
	 */
	public static final void stopSound() {
		if (currentSound >= 0 && player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}

			try {
				player.deallocate();
			} catch (Exception e) {
			}

			try {
				player.close();
			} catch (Exception e) {
			}

			player = null;
		}

		currentSound = -1;
	}

	/**
	 * Restarts the remembered looping sound; playSound returns at once if that player is still
	 * started.
	 */
	public static final void resumeSound() {
		if ((soundFlags & 3) == 0)
			return; // sound disabled

		if (currentSound == 0 || currentSound == 1)
			playSound(currentSound);
	}

	/**
	 * Only ids 0 and 1 are played; both loop until stopped, and a request for the id already
	 * started is ignored.
	 */
	public static final void playSound(int id) {
		if (id != 0 && id != 1)
			return;

		if ((soundFlags & 3) == 0)
			return; // sound disabled

		try {
			// A missing clip for this id stops whatever is playing.
			if (sounds == null || id < 0 || id >= sounds.length || sounds[id] == null) {
				if ((id == 1 || id == 0) && currentSound >= 0)
					stopSound();

				return;
			}

			if (currentSound >= 0 && player != null) {
				if (currentSound == id && (id == 0 || id == 1)
					&& player.getState() == Player.STARTED)
					return;
				
				stopSound();
			}

			if (sounds[id] instanceof byte[]) {
				byte[] data = (byte[]) sounds[id];

				// the last byte holds the MIME type index
				InputStream midiStream = new ByteArrayInputStream(data, 0, data.length - 1);
				Player p = null;

				try {
					// Example: a trailing byte 0 gives "audio/midi".
					p = Manager.createPlayer(midiStream, "audio/" + mimeTypes[data[data.length - 1]]);
					p.realize();
					p.prefetch();
					p.addPlayerListener(instance);
					// A loop count of -1 repeats without end.
					p.setLoopCount(id == 1 || id == 0 ? -1 : 1);

					VolumeControl vc = (VolumeControl) ((Controllable) p)
						.getControl("VolumeControl");

					if (vc != null)
						vc.setLevel(volumeLevels[(soundFlags & 3) - 1]);

					p.start();

					// Recorded only after a successful start, so stopSound and resumeSound see
					// this player.
					currentSound = id;
					player = p;

					return;
				} catch (Exception e) {
					try {
						p.close();
					} catch (Exception ignored) { }
				} finally {
					try {
						// Also runs after the return above; closing a ByteArrayInputStream has no
						// effect.
						midiStream.close();
					} catch (IOException ignored) { }
				}
			} else {
				short[] fx = (short[]) sounds[id];
				try {
					// Tone entries go to Manager.playTone as note, duration in milliseconds and
					// volume.
					Manager.playTone(fx[0], fx[1], fx[2]);
				} catch (Exception e) { }
			}
		} catch (Exception e) { }
	}

	/**
	 * Table layout: a short count, then per sound a type byte, its data, a short slot count
	 * followed by that many slot index bytes, and a trailing skipped short.
	 */
	public static final void loadSounds(DataInputStream dis) throws IOException {
		int count;
		byte soundType;

		sounds = new Object[10];

		count = dis.readShort();

		while (count-- > 0) {
			try {
				Object sound = null;

				switch (soundType = dis.readByte()) {
				case 4:
					// One extra byte is read for the trailing MIME index that playSound strips
					// off.
					byte[] midi = new byte[dis.readShort() + 1];
					dis.readFully(midi);

					sound = midi;
					break;
				case 5:
					short[] synth = new short[3];

					synth[0] = dis.readByte();
					synth[1] = dis.readShort();
					synth[2] = dis.readByte();
					sound = synth;
					break;
				default:
					// An unknown type ends loading; entries read so far stay.
					return;
				}

				int m = dis.readShort();

				while (m-- > 0) {
					// Several slots may share one sound object.
					Assets.sounds[dis.readByte()] = sound;
				}

				dis.readShort();
			} catch (Exception e) { }
		}
	}

	/**
	 * Slot of the player in use, or -1 when none.
	 */
	public static int currentSound = -1;
	private static Player player;

	/**
	 * Player events are received and ignored.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
	}

	/**
	 * Returns a new array one longer with str last; arr itself is not changed.
	 */
	public static final String[] appendString(String[] arr, String str) {
		String[] result = new String[arr.length + 1];

		// copy old string
		for (int i = 0; i < arr.length; ++i)
			result[i] = arr[i];

		result[arr.length] = str;

		return result;
	}

	/**
	 * Sets screen size
	 * 
	 * @param screenWidth Screen width
	 * @param screenHeight Screen height
	 */
	public static final void setScreenSize(int screenWidth, int screenHeight) {
		Assets.screenWidth = screenWidth;
		// Halves round down: width 175 gives 87.
		Assets.halfWidth = Assets.screenWidth >> 1;
		Assets.screenHeight = screenHeight;
		Assets.halfHeight = (Assets.screenHeight >> 1);
	}
	
	/**
	 * Draws image region.
	 */
	public static final void drawRegion (Graphics g, Image image, int x_src,  int y_src, int width, int height,
	int transform, int x_dest, int y_dest, int anchor) {
		
		g.drawRegion(image, x_src, y_src, width, height, transform, x_dest,  y_dest, anchor);
	}
}
