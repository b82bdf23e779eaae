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

	// a white image with a quiet zone of 20 pixels around a square of the given size
	private static BufferedImage blank(Matcher size) {
		assertTrue(size.find());
		int side = Integer.parseInt(size.group(1)) + 40;
		BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, side, side);
		return image;
	}

	// lays the pattern's rects out as modules
	private static BufferedImage svgImage(String svg) {
		BufferedImage image = blank(Pattern.compile("<svg width='(\\d+)'").matcher(svg));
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
		Matcher size = Pattern.compile("%%BoundingBox: 0 0 (\\d+)").matcher(eps);
		BufferedImage image = blank(size);
		int top = Integer.parseInt(size.group(1)) + 20;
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
	void applyTildeEncodesTheCharacterInPaintAndSVG() throws Exception {
		Aztec painted = aztec("A~d066C");
		painted.setApplyTilde(true);
		assertEquals("ABC", decode(paint(painted)));
		Aztec exported = aztec("A~d066C");
		exported.setApplyTilde(true);
		assertEquals("ABC", decode(svgImage(exported.createSVG())));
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
		Aztec aztec = aztec("Hello World");
		aztec.setErrorCorrectionLevel(99);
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
