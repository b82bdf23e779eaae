package com.fenrevik.aztec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.HybridBinarizer;

/**
 * Tests the Aztec component the way a program uses it, reading each symbol
 * back with ZXing. The demo mark reaches at most 17 pixels below the top
 * margin, so the modules are large enough that it never covers a module's
 * centre.
 */
class AztecTest {

	private static final int MODULE = 45; // 1.2 cm at 38 pixels per cm
	private static final int MARGIN = 2; // 0.06 cm at 38 pixels per cm
	private static final int BLACK = Color.black.getRGB();

	private static Aztec aztec(String data) {
		Aztec aztec = new Aztec();
		aztec.setXDimensionCM(1.2);
		aztec.setDataToEncode(data);
		return aztec;
	}

	// paints the component on a large canvas, which auto-size then shrinks to
	private static BufferedImage canvas(Aztec aztec) {
		BufferedImage image = new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB);
		aztec.setSize(image.getWidth(), image.getHeight());
		aztec.paint(image.getGraphics());
		return image;
	}

	private static BufferedImage paint(Aztec aztec) {
		return canvas(aztec).getSubimage(0, 0, aztec.getWidth(), aztec.getHeight());
	}

	private static int modules(BufferedImage image) {
		return (image.getWidth() - 2 * MARGIN) / MODULE;
	}

	private static BinaryBitmap bits(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
	}

	private static String decode(BufferedImage image) throws Exception {
		return new AztecReader().decode(bits(image)).getText();
	}

	// a white image with a quiet zone of 20 pixels around the given width and height
	private static BufferedImage blank(Matcher size) {
		assertTrue(size.find());
		int width = Integer.parseInt(size.group(1)) + 40;
		int height = Integer.parseInt(size.group(2)) + 40;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, width, height);
		return image;
	}

	// the SVG of modules of 0.1 cm, small enough for large symbols
	private static String smallSVG(Aztec aztec) {
		aztec.setXDimensionCM(0.1);
		return aztec.createSVG();
	}

	// lays the pattern's rects out as modules
	private static BufferedImage svgImage(String svg) {
		BufferedImage image = blank(Pattern.compile("<svg width='(\\d+)' height='(\\d+)'").matcher(svg));
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.black);
		Matcher rect = Pattern.compile("<rect x='(\\d+)' y='(\\d+)' width='(\\d+)'")
				.matcher(svg.substring(svg.indexOf("id='pattern'")));
		while (rect.find()) {
			int side = Integer.parseInt(rect.group(3));
			graphics.fillRect(20 + Integer.parseInt(rect.group(1)), 20 + Integer.parseInt(rect.group(2)), side, side);
		}
		return image;
	}

	// lays the boxes out as modules, turning PostScript's rising y downwards
	private static BufferedImage epsImage(String eps) {
		Matcher size = Pattern.compile("%%BoundingBox: 0 0 (\\d+) (\\d+)").matcher(eps);
		BufferedImage image = blank(size);
		int top = Integer.parseInt(size.group(2)) + 20;
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.black);
		Matcher box = Pattern.compile("(\\d+) (\\d+) m\r\n\\d+ \\d+ l\r\n(\\d+) \\d+ l\r\n\\d+ (\\d+) l")
				.matcher(eps.substring(eps.indexOf("*U")));
		while (box.find()) {
			int x = Integer.parseInt(box.group(1));
			int y = Integer.parseInt(box.group(2));
			graphics.fillRect(20 + x, top - y, Integer.parseInt(box.group(3)) - x, y - Integer.parseInt(box.group(4)));
		}
		return image;
	}

	@Test
	void paintDrawsTheSymbolAndSizesTheComponent() throws Exception {
		Aztec aztec = aztec("Hello World");
		BufferedImage image = paint(aztec);
		assertEquals("Hello World", decode(image));
		// a compact symbol of two layers is 19 modules wide, with a margin on each side
		assertEquals(new Dimension(19 * MODULE + 2 * MARGIN, 19 * MODULE + 2 * MARGIN), aztec.getSize());
	}

	@Test
	void paintTurnsTheSymbol() throws Exception {
		BufferedImage straight = paint(aztec("Hello World"));
		int last = straight.getWidth() - 1;
		for (int angle : new int[] { 90, 180, 270 }) {
			Aztec aztec = aztec("Hello World");
			aztec.setRotationAngle(angle);
			BufferedImage turned = paint(aztec);
			assertEquals("Hello World", decode(turned));
			for (int x = MARGIN + MODULE / 2; x < last; x += MODULE) {
				for (int y = MARGIN + MODULE / 2; y < last; y += MODULE) {
					int[] to = angle == 90 ? new int[] { y, last - x }
							: angle == 180 ? new int[] { last - x, last - y } : new int[] { last - y, x };
					assertEquals(straight.getRGB(x, y), turned.getRGB(to[0], to[1]), angle + " at " + x + "," + y);
				}
			}
		}
	}

	@Test
	void repaintTurnsEverySymbolOfTheLayout() throws Exception {
		Aztec aztec = aztec("Hello World of Aztec symbols");
		aztec.setNumberOfSymbols(2);
		aztec.setRotationAngle(90);
		canvas(aztec);
		// the repaint makes its off-screen image from the auto-sized component
		BufferedImage image = new BufferedImage(aztec.getWidth(), aztec.getHeight(), BufferedImage.TYPE_INT_RGB);
		aztec.paint(image.getGraphics());
		int rows = (image.getWidth() - 2 * MARGIN) / MODULE;
		// turned by 90 degrees the first symbol is the lower one
		String[] headers = { "BB", "AB" };
		for (int k = 0; k < headers.length; k++) {
			String text = decode(image.getSubimage(0, k * (rows + 1) * MODULE, image.getWidth(), rows * MODULE + 2 * MARGIN));
			assertTrue(text.startsWith(headers[k]), text);
		}
	}

	@Test
	void createSVGDecodesBack() throws Exception {
		assertEquals("Hello World", decode(svgImage(aztec("Hello World").createSVG())));
	}

	@Test
	void createEPSDecodesBack() throws Exception {
		assertEquals("Hello World", decode(epsImage(aztec("Hello World").createEPS())));
	}

	@Test
	void createSVGAndEPSWriteThePaintedLayout() {
		Aztec aztec = aztec("Hello World of Aztec symbols");
		aztec.setNumberOfSymbols(2);
		BufferedImage painted = paint(aztec);
		int cols = modules(painted);
		int rows = (painted.getHeight() - 2 * MARGIN) / MODULE;
		// the files have no margins, and modules twice the painted size
		for (BufferedImage file : new BufferedImage[] { svgImage(aztec.createSVG()), epsImage(aztec.createEPS()) }) {
			assertEquals(2 * cols * MODULE + 40, file.getWidth());
			assertEquals(2 * rows * MODULE + 40, file.getHeight());
			for (int x = 0; x < cols; x++) {
				for (int y = 0; y < rows; y++) {
					assertEquals(painted.getRGB(MARGIN + x * MODULE + MODULE / 2, MARGIN + y * MODULE + MODULE / 2) == BLACK,
							file.getRGB(20 + 2 * x * MODULE + MODULE, 20 + 2 * y * MODULE + MODULE) == BLACK, x + "," + y);
				}
			}
		}
	}

	@Test
	void applyTildeEncodesTheCharacterInPaintAndSVG() throws Exception {
		// "~d126" is a tilde, which the next encode does not expand again
		Aztec aztec = aztec("A~d126d066C");
		aztec.setApplyTilde(true);
		assertEquals("A~d066C", decode(svgImage(aztec.createSVG())));
		assertEquals("A~d066C", decode(paint(aztec)));
		assertEquals("A~d066C", decode(paint(aztec)));
		assertEquals("A~d126d066C", aztec.getDataToEncode());
	}

	@Test
	void tildeRules() throws Exception {
		// a value above 255 is capped, "~a" keeps its tilde and a last tilde is dropped
		Aztec aztec = aztec("~d300~aB~");
		aztec.setApplyTilde(true);
		assertEquals("\u00ff~aB", decode(svgImage(aztec.createSVG())));
	}

	@Test
	void messageAppendSplitsTheDataIntoSymbolsSideBySide() throws Exception {
		String data = "Hello World of Aztec symbols, in three parts";
		Aztec aztec = aztec(data);
		aztec.setNumberOfSymbols(3);
		aztec.setMessageAppend("ID");
		BufferedImage image = paint(aztec);
		int rows = (image.getHeight() - 2 * MARGIN) / MODULE;
		// one spacing column between the symbols
		assertEquals(3 * rows * MODULE + 2 * MODULE + 2 * MARGIN, image.getWidth());
		StringBuilder parts = new StringBuilder();
		String[] headers = { " ID AC", " ID BC", " ID CC" };
		for (int k = 0; k < headers.length; k++) {
			String text = decode(image.getSubimage(k * (rows + 1) * MODULE, 0, rows * MODULE + 2 * MARGIN, image.getHeight()));
			assertTrue(text.startsWith(headers[k]), text);
			parts.append(text.substring(headers[k].length()));
		}
		assertEquals(data, parts.toString());
	}

	@Test
	void errorCorrectionSetsTheSymbolSize() throws Exception {
		Aztec low = aztec("Hello World");
		low.setErrorCorrectionLevel(20);
		Aztec high = aztec("Hello World");
		high.setErrorCorrectionLevel(80);
		assertTrue(modules(paint(high)) > modules(paint(low)));

		// 103 asks for a compact symbol of three layers, 205 for a full one of five with its
		// reference grid
		for (int[] fixed : new int[][] { { 103, 23 }, { 205, 37 } }) {
			Aztec aztec = aztec("Hello World");
			aztec.ecl = fixed[0];
			BufferedImage image = paint(aztec);
			assertEquals(fixed[1], modules(image));
			assertEquals("Hello World", decode(image));
		}

		// level 90 on 108 characters takes more than 500 check words
		String text = "Hello World ".repeat(9);
		Aztec checked = aztec(text);
		checked.setErrorCorrectionLevel(90);
		assertEquals(text, decode(svgImage(smallSVG(checked))));
	}

	@Test
	void runeModeDrawsAnElevenModuleSymbol() {
		Aztec aztec = aztec("123");
		aztec.ecl = 300;
		assertEquals(11, modules(paint(aztec)));
	}

	@Test
	void readerInitializationTakesAFullSymbol() throws Exception {
		Aztec aztec = aztec("Hello World");
		aztec.setReaderInitialization(true);
		AztecDetectorResult symbol = new Detector(bits(paint(aztec)).getBlackMatrix()).detect(false);
		assertFalse(symbol.isCompact());
		// the flag is the top bit of the 11-bit data word count
		AztecDetectorResult data = new AztecDetectorResult(symbol.getBits(), symbol.getPoints(), false,
				symbol.getNbDatablocks() - 1024, symbol.getNbLayers());
		assertEquals("Hello World", new Decoder().decode(data).getText());
	}

	@Test
	void pairsAndLongBinaryRunsDecodeBack() throws Exception {
		StringBuilder data = new StringBuilder("A\r\nB. C, D: E");
		for (char c = 160; c < 200; c++) {
			data.append(c);
		}
		assertEquals(data.toString(), decode(svgImage(aztec(data.toString()).createSVG())));

		// 1900 bytes take the largest symbol, of 32 layers
		StringBuilder largest = new StringBuilder();
		for (int i = 0; i < 1900; i++) {
			largest.append((char) (128 + i % 100));
		}
		assertEquals(largest.toString(), decode(svgImage(smallSVG(aztec(largest.toString())))));

		// stuffed bits take 56 bytes of ff past the 64 data words of a compact symbol
		Aztec stuffed = aztec("\u00ff".repeat(56));
		stuffed.setErrorCorrectionLevel(10);
		assertEquals("\u00ff".repeat(56), decode(svgImage(smallSVG(stuffed))));
	}

	@Test
	void paintDrawsNoSymbolForDataItCannotEncode() {
		Aztec tooLong = aztec("Hello World, far too long for one compact layer");
		tooLong.ecl = 101;
		Aztec runeText = aztec("ABC");
		runeText.ecl = 300;
		for (Aztec aztec : new Aztec[] { tooLong, runeText, aztec("") }) {
			BufferedImage image = canvas(aztec);
			// below the demo mark and the error message
			for (int y = 40; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					assertFalse(image.getRGB(x, y) == BLACK, aztec.getDataToEncode() + " at " + x + "," + y);
				}
			}
		}
	}

	@Test
	void encodingErrorPaintsItsMessage() {
		// no symbol holds 4000 digits
		Aztec aztec = aztec("1".repeat(4000));
		assertEquals("", aztec.createSVG());
		aztec.setForeground(Color.blue);
		BufferedImage image = canvas(aztec);
		boolean shown = false;
		for (int x = 0; x < 300; x++) {
			for (int y = 5; y < 20; y++) {
				shown |= image.getRGB(x, y) == Color.blue.getRGB();
			}
		}
		assertTrue(shown);
	}
}
