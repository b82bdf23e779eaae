package com.fenrevik.aztec;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.Serializable;
import java.util.Calendar;

/**
 *
 * Aztec.java provides a bean driven Aztec 2D Barcode component.
 * <P>
 *
 * You use Aztec.java as a class component in your application, calling the
 * methods directly.
 * <P>
 *
 * The following example shows how to use the Aztec components elements:
 * <UL>
 * <LI>Create an "com.fenrevik.aztec.Aztec" AWT component
 * <LI>Set one or more Aztec alignment parameters
 * <LI>Place the "Aztec" component inside of a Java program
 * <LI>The text string which you want to be processed gets set with
 * setDataToEncode("mystring")
 * </UL>
 *
 * <H3>Example</H3>
 *
 * <PRE>
 * Aztec Aztec;
 * Aztec = new Aztec();
 * Aztec.setDataToEncode("123456789012");
 * Aztec.setLeftMarginCM(0.06);
 * </PRE>
 */
public class Aztec extends Canvas implements Serializable {

	private int escapes = 0; // to turn off or on escape sequences.
	private char[] bitPattern = new char[2048]; // path created by shortestPath
	// procedure
	private int coreMode = 0; // 0 is compact, 1 is full
	private int centery = 0; // center of barcode pattern in, y, dots
	private int centerx = 0; // center of barcode pattern in, x, dots
	private int layers = 0; // number of data layers, 0 gives compact Aztec
	private int nwords = 0; // number of 4,6,8,10 or 12-bit data/check words
	private int dataCount = 0; // number of data codewords
	private int checkCount = 0; // number of error-correction codewords
	private int gfSize = 0; // Galois field size; 2**4, 2**6, 2**8, 2**10,
	// or 2**12
	private int gfPoly = 0; // Galois field generator polynomial for check codewords
	private int word[] = new int[1665]; // data codewords correspond to 4,6,8,10,12-bit characters
	// (1664 words fill 32 layers; computeCheckWords also reads the word after the last)
	private int codeIndex = 0; // pointer to the next character of code being processed
	private char[] extraBuf = new char[50]; // used to store mode switch and length characters
	private int extraIndex = 0; // pointer into extraBuf
	private int symMax = 0; // approximate bitCount per symbol for multiple symbols
	private int cols = 0; // barcode width in # of columns, including padding
	private int rows = 0; // barcode height in # of rows (including padding)
	private int pathLen[] = new int[6]; // path length to end of sequence in each of six
	// modes
	private int nextPathLen[] = new int[6]; // used to build paths in parallel
	private int pathCount[] = new int[6]; // number of characters since last non-shift in this
	// column
	private int nextPathCount[] = new int[6]; // used to build paths in parallel
	private String pathStr[] = new String[6]; // patterns for six paths to current point
	// in source
	private String nextPathStr[] = new String[6]; // used to build paths in parallel
	private int backTo; // mode to return to after shift sequence
	private int wordIndex = 0; // pointer for placing codewords into matrix
	private int bitMask = 0; // pointer for placing codewords into matrix
	private int patIndex = 0; // pointer to bitPattern in source code being processed

	private int gfLog[] = new int[5000]; // log data for Galois field of order gfSize
	private int gfExp[] = new int[5000]; // antilog data for Galois field

	public String code = "123456789012";
	protected static final int d1 = 3;

	public void setDataToEncode(String dataToEncode) {
		code = dataToEncode;
		reBuild = true;
		invalidate();
	}

	public String getDataToEncode() {
		return code;
	}

	public double leftMarginCM = 0.06;

	/**
	 * This method provides the user with the ability to set the left padding or
	 * margin.
	 *
	 * @param leftMarginCM
	 *            the left margin in centimeters
	 */
	public void setLeftMarginCM(double leftMarginCM) {
		this.leftMarginCM = leftMarginCM;
		reBuild = true;
		invalidate();
	}

	/**
	 * This method returns the left margin currently used by the Aztec class.
	 *
	 * @return a double of the left margin in centimeters
	 */
	public double getLeftMarginCM() {
		return leftMarginCM;
	}

	public double topMarginCM = 0.06;

	/**
	 * This method provides the user with the ability to set the top padding or
	 * margin.
	 *
	 * @param topMarginCM
	 *            the top margin in centimeters
	 */
	public void setTopMarginCM(double topMarginCM) {
		this.topMarginCM = topMarginCM;
		reBuild = true;
		invalidate();
	}

	/**
	 * This method returns the top margin currently used by the Aztec class.
	 *
	 * @return a double of the top margin in centimeters
	 */
	public double getTopMarginCM() {
		return topMarginCM;
	}

	protected int leftMarginPixels = 0;
	protected int topMarginPixels = 0;
	private int endOfCode = 0;
	private int suplementTopMargin;

	public Color backColor = Color.white;

	/**
	 * This method allows the background color to be changed, be default, it is white.
	 * The color changes from white to parameter passed to this method.
	 *
	 * @param backColor
	 *            the color of the background
	 */
	@Override
	public void setBackground(Color backColor) {
		this.backColor = backColor;
		invalidate();
	}

	/**
	 * This method returns the background color.
	 *
	 * @return a Color of the background color
	 */
	@Override
	public Color getBackground() {
		return backColor;
	}

	
	protected int narrowBarPixels = 0;
	protected int widthBarPixels = 0;
	protected double narrowBarCM = 0;
	protected double widthBarCM = 0;
	public int resolution = 38; // pixels per CM

	/**
	 * This method allows the resolution of the bitmap to be changed.  The default
	 * is 38 pixels per centimeter.
	 *
	 * @param resolution
	 *            the pixels per centimeter
	 */
	public void setPixelsPerCM(int resolution) {
		this.resolution = resolution;
		invalidate();
	}

	/**
	 * This method returns the resolution used by the active Aztec image.
	 *
	 * @return an integer of pixels per centimeter
	 */
	public int getPixelsPerCM() {
		return resolution;
	}

	protected int barHeightPixels = 0;
	/**
	 * X Dimension refers to the size of the barcode symbol
	 */
	public double X = 0.06;

	/**
	 * This method allows the size of the symbol to be changed.
	 *
	 * @param xDimension
	 *            the X dimension of the barcode in centimeters
	 */
	public void setXDimensionCM(double xDimension) {
		X = xDimension;
		reBuild = true;
		invalidate();
	}

	/**
	 * This method returns the X dimension of the barcode in centimeters.
	 *
	 * @return a double of the barcode's X dimension in centimeters
	 */
	public double getXDimensionCM() {
		return X;
	}

	public int width = 140;
	public int height = 140;

	public int pWidth = width;
	public int pHeight = height;
	public boolean autoSize = true;

	/**
	 * This method allows the component to be auto-resized depending upon the
	 * amount of data that needs to be encoded into the symbol.
	 *
	 * @param autoSize
	 *            determines whether the component automatically resizes
	 *            based on the data you need to encode
	 */
	public void setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
		invalidate();
	}

	/**
	 * This method returns the current setting for auto sizing the barcode.
	 * The default setting is true.
	 *
	 * @return a boolean indicating whether auto-size is active
	 */
	public boolean getAutoSize() {
		return autoSize;
	}

	/**
	 * This method allows you to set the size of the image.
	 *
	 * @param width
	 *            the width of the image
	 * @param height
	 *            the height of the image
	 */
	public void setImageSize(int width, int height) {
		autoSize = false;
		setSize(width, height);
	}

	/**
	 * This method returns the preferred line width.
	 *
	 * @return object of Dimension class
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(pWidth, pHeight);
	}

	/**
	 * This method returns the minimum line width.
	 *
	 * @return object of Dimension class
	 */
	@Override
	public Dimension getMinimumSize() {
		return new Dimension(8, 8);
	}

	public Color barColor = Color.black;

	/**
	 * This method changes the color of the active bar color element of the
	 * bitmap, default is black.
	 *
	 * @param barColor the color of the barcode
	 */
	@Override
	public void setForeground(final Color barColor) {
		this.barColor = barColor;
		invalidate();
	}

	/**
	 * This method returns the current color of the barcode.
	 *
	 * @return a Color of the barcode
	 */
	@Override
	public Color getForeground() {
		return barColor;
	}

	public int rotate = 0;

	/**
	 * This method allows you to rotate the barcode bitmap by 90, 180, or 270 degrees.
	 *
	 * @param rotate
	 *            the rotation angle of the barcode
	 */
	public void setRotationAngle(int rotate) {
		this.rotate = rotate;
		invalidate();
	}

	/**
	 * This method returns the rotation angle of the barcode.  Zero is straight.
	 *
	 * @return an integer indicating the angle of rotation
	 */
	public int getRotationAngle() {
		return rotate;
	}

	public int numOfSym = 1;

	/**
	 * Sets the number of symbols to create based on the data to encode.  If you set
	 * this value to 1, there will be one barcode.
	 *
	 * @param numOfSym the number of barcodes to create
	 */
	public void setNumberOfSymbols(int numOfSym) {
		if (numOfSym <= 0) {
			this.numOfSym = 1;
		} else {
			this.numOfSym = numOfSym;
		}
		reBuild = true;
		invalidate();
	}

	/**
	 * Returns the current value for number of symbols to create
	 *
	 * @return an integer of the number of symbols the data is being broken into
	 */
	public int getNumberOfSymbols() {
		return numOfSym;
	}

	public int ecl = 0;

	/**
	 * Sets the amount of error correction to be used in the symbol (0-99).
	 *
	 * @param ecl
	 *            the error correction level, 0 for default
	 */
	public void setErrorCorrectionLevel(int ecl) {
		// Values 101 to 104, 201 to 232 and 300, read by chooseLayers, can only reach ecl through
		// the public field.
		if (ecl <= 0) {
			this.ecl = 0;
		} else if (ecl > 99) {
			this.ecl = 99;
		} else {
			this.ecl = ecl;
		}
		reBuild = true;
		invalidate();
	}

	/**
	 * Returns the current error correction level
	 *
	 * @return an integer of the error correction level
	 */
	public int getErrorCorrectionLevel() {
		return ecl;
	}

	public String codeApp = "";

	/**
	 * Sets the optional additional message data.  This only applies if you are creating
	 * multiple symbols with this Aztec bitmap.
	 *
	 * @param codeApp
	 *            the additional data to be saved with the barcode(s)
	 */
	public void setMessageAppend(String codeApp) {
		this.codeApp = codeApp;
		reBuild = true;
		invalidate();
	}

	/**
	 * Returns the current message append data
	 *
	 * @return a String of the data saved with the barcode(s)
	 */
	public String getMessageAppend() {
		return codeApp;
	}

	public boolean readerInit = false;

	/**
	 * Initializes the barcode into reader programming mode
	 *
	 * @param readerInit
	 *            uses reader initialization mode if true
	 */
	public void setReaderInitialization(boolean readerInit) {
		this.readerInit = readerInit;
		reBuild = true;
		invalidate();
	}

	/**
	 * Returns the current setting for reader initialization mode
	 *
	 * @return the boolean for reader initialization
	 */
	public boolean getReaderInitialization() {
		return readerInit;
	}

	/**
	 * Converts the margins and module size from centimeters to pixels.
	 */
	private void updateMetrics() {
		// Negative margins and an X of 0 keep the previous pixel values, and the module is at
		// least 1 pixel. For example, 0.06 cm at 38 pixels per cm is 2.28, truncated to 2.
		if (leftMarginCM >= 0) {
			leftMarginPixels = (int) (leftMarginCM * resolution);
		}
		if (topMarginCM >= 0) {
			topMarginPixels = (int) (topMarginCM * resolution);
		}
		if (X != 0) {
			dotPixels = (int) (X * resolution);
		}
		if (dotPixels <= 0) {
			dotPixels = 1;
		}
	}

	protected int currentX = 0;
	protected int currentY = 0;

	public int dotPixels = 0;

	public boolean applyTilde = false;

	/**
	 * This method allows portions of the data to be encoded in a special
	 * character set mode.
	 *
	 * @param applyTilde
	 *            apply tilde aztec values
	 */
	public void setApplyTilde(boolean applyTilde) {
		this.applyTilde = applyTilde;
		reBuild = true;
		invalidate();
	}

	/**
	 * Returns the current setting for apply tilde before generation
	 *
	 * @return a boolean indicating whether tilde applied
	 */
	public boolean getApplyTilde() {
		return applyTilde;
	}

	public boolean reBuild = true;

	private String internalCode = "";

	private int[][] bitmap;

	/**
	 * This method displays the Aztec symbol on the graphics object passed. This
	 * method can be used to directly place the Aztec symbol on an active Graphics
	 * element. The image will be placed at the position defined by the leftMarginCM
	 * topMarginCM, and the size will be the size defined by setting the Aztec
	 * component's values.
	 *
	 * @param graphics
	 *            the Graphics context of the active window
	 */
	protected void paintBasis(Graphics graphics) {
		if (leftMarginCM >= 0) {
			leftMarginPixels = (int) (leftMarginCM * resolution);
		}
		if (leftMarginPixels <= 0 && leftMarginPixels > 0) {
			leftMarginPixels = 1;
		}
		if (topMarginCM >= 0) {
			topMarginPixels = (int) (topMarginCM * resolution);
		}
		if (topMarginPixels <= 0 && topMarginPixels > 0) {
			topMarginPixels = 1;
		}
		if (X != 0) {
			dotPixels = (int) (X * resolution);

		}
		if (dotPixels <= 0) {
			dotPixels = 1;
		}
		// Nothing is drawn for empty data, not even the background.
		if (code.length() == 0) {
			return;
		}

		graphics.setColor(backColor);

		int width = getSize().width;
		int height = getSize().height;

		// For 90 and 270 the fill covers height by width, the unrotated layout that rotate() turns
		// later.
		if ((rotate != 0) && (rotate != 180)) {
			graphics.fillRect(0, 0, height, width);
		} else {
			graphics.fillRect(0, 0, width, height);
		}

		if ((bitmap == null) || (reBuild)) {
			reBuild = false;
			String dataToEncode = code;

			if (code.length() == 0) {
				return;
			}
			if (applyTilde) {
				// code holds the expanded text while encoding; the text as set is put back after.
				code = expandTildes(code);
			}

			// Resets all work buffers from the previous encode.
			for (int i = 0; i < bitPattern.length; i++) {
				bitPattern[i] = 0;
			}
			for (int i = 0; i < word.length; i++) {
				word[i] = 0;
			}
			for (int i = 0; i < pathLen.length; i++) {
				pathLen[i] = 0;
			}
			for (int i = 0; i < nextPathLen.length; i++) {
				nextPathLen[i] = 0;
			}
			for (int i = 0; i < pathCount.length; i++) {
				pathCount[i] = 0;
			}
			for (int i = 0; i < nextPathCount.length; i++) {
				nextPathCount[i] = 0;
			}
			for (int i = 0; i < pathStr.length; i++) {
				pathStr[i] = "";
			}
			for (int i = 0; i < nextPathStr.length; i++) {
				nextPathStr[i] = "";
			}
			for (int i = 0; i < gfLog.length; i++) {
				gfLog[i] = 0;
			}
			for (int i = 0; i < gfExp.length; i++) {
				gfExp[i] = 0;
			}

			try {
				int packed[] = encode(1);

				int newBitmap[][] = new int[this.rows][];
				for (int i = 0; i < this.rows; i++) {
					newBitmap[i] = new int[cols];
				}
				unpackBits(newBitmap, packed);
				bitmap = newBitmap;

			} catch (Exception e) {
				// An exception anywhere in encoding leaves bitmap null, and only this message is
				// drawn.
				graphics.setColor(barColor);
				graphics.drawString("Error Correction Level is too high for the amount of data encoded", 0,
						graphics.getFontMetrics().getAscent());
			}
			code = dataToEncode;
		}

		if (bitmap == null) {
			return;
		}
		int x = leftMarginPixels;
		int y = topMarginPixels;
		for (int yy = 0; yy < this.rows; yy++) {
			for (int xx = 0; xx < this.cols; xx++) {
				if (bitmap[yy][xx] != 0) {
					fillDot(graphics, x + dotPixels * xx, y + dotPixels * yy, dotPixels, barColor);
				} else {
					fillDot(graphics, x + dotPixels * xx, y + dotPixels * yy, dotPixels, backColor);
				}
			}
		}

		// Dropping the bitmap makes the next paint encode again.
		bitmap = null;
		currentX = dotPixels * cols + leftMarginPixels;
		currentY = dotPixels * rows + topMarginPixels;

		if ((rotate != 0) && (rotate != 180)) {
			// Margins are counted on both sides; for 90 and 270 width and height swap.
			pWidth = currentY + topMarginPixels;
			pHeight = currentX + leftMarginPixels;

		} else { // no rotation

			pHeight = currentY + topMarginPixels;
			pWidth = currentX + leftMarginPixels;

		}
		if (autoSize) {
			setSize(pWidth, pHeight); 

		}

		Calendar currentTime = Calendar.getInstance();
		int ms = currentTime.get(Calendar.MILLISECOND);

		// The overlay text is drawn only when the clock's millisecond is below 400, so on about
		// four paints in ten.
		if (ms < 400) {

			graphics.setFont(new Font("Arial", Font.PLAIN, 11));
			FontMetrics fontMetrics = graphics.getFontMetrics();
			int sh = fontMetrics.getHeight();
			graphics.setColor(backColor);
			graphics.fillRect(leftMarginPixels, 0, 125, 3 + topMarginPixels + sh);
			graphics.setColor(barColor);
			graphics.drawString("Acmecode DEMO", leftMarginPixels, topMarginPixels + sh);

		}
	}

	/**
	 * This method creates the string for SVG format of the Aztec symbol.
	 *
	 * @return String of SVG format to use
	 */
	public String createSVG() {
		StringBuffer tmp = new StringBuffer();

		updateMetrics();

		if (code.length() == 0) {
			return "";
		}

		int xx, yy;
		int j;

		if (bitmap == null) {

			if (code.length() == 0) {
				return "";
			}

			String dataToEncode = code;
			try {
				reapplySettings(); // reapply main settings
				int packed[] = encode(1);

				int newBitmap[][] = new int[this.rows][];
				for (int i = 0; i < this.rows; i++) {
					newBitmap[i] = new int[cols];
				}
				unpackBits(newBitmap, packed);
				bitmap = newBitmap;

			} catch (Exception e) {
				System.err.println("Error in createSVG " + e.toString());
			}
			code = dataToEncode; // puts back the text as set, which reapplySettings expanded

		}

		if (bitmap == null) {
			return "";
		}
		j = bitmap.length;
		dotPixels = dotPixels << 1;
		String bg, fg;

		// getRGB is ARGB; for an opaque color its hex string has 8 digits and substring(2) drops
		// the alpha.
		bg = "#" + Integer.toHexString(backColor.getRGB()).substring(2);
		fg = "#" + Integer.toHexString(barColor.getRGB()).substring(2);

		tmp.append("<?xml version='1.0' standalone='no' ?>\r\n");
		tmp.append(
				"<!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.1//EN' 'http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd'>\r\n");
		tmp.append("<svg width='" + (dotPixels * cols) + "' height='"
				+ (dotPixels * j) + "' version='1.1' xmlns='http://www.w3.org/2000/svg'>\r\n");
		tmp.append("  <g id='svg_barcode'>\r\n");
		tmp.append("    <g id='background' fill='" + bg + "' stroke='" + bg + "'>\r\n");
		tmp.append("      <rect x='0' y='0' width='" + (dotPixels * cols) + "' height='" + (dotPixels * j)
				+ "' />\r\n");
		tmp.append("    </g>\r\n");
		tmp.append("    <g id='pattern' fill='" + fg + "' >\r\n");

		for (yy = 0; yy < j; yy++) {
			for (xx = 0; xx < cols; xx++) {
				if (bitmap[yy][xx] != 0) {
					tmp.append("    <rect x='" + (dotPixels * xx) + "' y='" + (dotPixels * yy) + "' width='"
							+ dotPixels + "' height='" + dotPixels + "' />\r\n");
				}
			}
		}

		tmp.append("    </g>\r\n");

		// demo mode
		Calendar currentTime = Calendar.getInstance();
		int ms = currentTime.get(Calendar.MILLISECOND);

		if (ms < 400) {
			tmp.append("    <text x='" + (this.leftMarginPixels) + "' y='" + (this.topMarginPixels + 11)
					+ "' fill='#000000' font-size ='11' font-family ='Arial'>Acmecode DEMO</text>\r\n");
		}
		// end demo

		tmp.append("  </g>\r\n");
		tmp.append("</svg>\r\n");

		bitmap = null;
		currentX = dotPixels * cols;
		currentY = dotPixels * j;

		if ((rotate != 0) && (rotate != 180)) {
			pWidth = currentY + topMarginPixels;
			pHeight = currentX + leftMarginPixels;
		} else { // no rotation
			pHeight = currentY + topMarginPixels;
			pWidth = currentX + leftMarginPixels;
		}
		if (this.autoSize) {
			this.setSize(pWidth, pHeight);
		}

		return tmp.toString();
	}

	/**
	 * This method creates the string for EPS format
	 *
	 * @return String of EPS format to use
	 */
	public String createEPS() {
		StringBuffer tmp = new StringBuffer();

		updateMetrics();

		if (code.length() == 0) {
			return "";
		}

		int xx, yy;
		int j;

		if (bitmap == null) {

			if (code.length() == 0) {
				return "";
			}

			String dataToEncode = code;
			try {
				reapplySettings();
				int packed[] = encode(1);

				int newBitmap[][] = new int[this.rows][];
				for (int i = 0; i < this.rows; i++) {
					newBitmap[i] = new int[cols];
				}
				unpackBits(newBitmap, packed);
				bitmap = newBitmap;

			} catch (Exception e) {
				System.err.println("Error in createEPS " + e.toString());
			}
			code = dataToEncode; // puts back the text as set, which reapplySettings expanded

		}

		if (bitmap == null) {
			return "";
		}
		j = bitmap.length;

		dotPixels = dotPixels << 1;

		// PostScript setrgbcolor takes 0 to 1, so each hex byte is divided by 255; ff gives 1.0.
		float red = Integer.parseInt(Integer.toHexString(barColor.getRGB()).substring(2).substring(0, 2), 16)
				/ 255f;
		float green = Integer.parseInt(Integer.toHexString(barColor.getRGB()).substring(2).substring(2, 4), 16)
				/ 255f;
		float blue = Integer.parseInt(Integer.toHexString(barColor.getRGB()).substring(2).substring(4, 6), 16)
				/ 255f;

		String fg = red + " " + green + " " + blue;

		red = Integer.parseInt(Integer.toHexString(backColor.getRGB()).substring(2).substring(0, 2), 16) / 255f;
		green = Integer.parseInt(Integer.toHexString(backColor.getRGB()).substring(2).substring(2, 4), 16)
				/ 255f;
		blue = Integer.parseInt(Integer.toHexString(backColor.getRGB()).substring(2).substring(4, 6), 16) / 255f;

		String bg = red + " " + green + " " + blue;

		////// Postscript head
		tmp.append("%!PS-Adobe-3.0 EPSF-3.0\r\n");
		tmp.append("%%Creator: Acmecode\r\n");
		tmp.append("%%Title: qrcode\r\n");
		tmp.append("%%BoundingBox: 0 0 " + (cols * dotPixels) + " " + (j * dotPixels) + "\r\n");
		tmp.append("%%DocumentData: Clean7Bit\r\n");
		tmp.append("%%EndComments\r\n");
		tmp.append("%%BeginProlog\r\n");
		tmp.append("/bd { bind def } bind def\r\n");
		tmp.append("/incompound false def\r\n");
		tmp.append("/m { moveto } bd\r\n");
		tmp.append("/l { lineto } bd\r\n");
		tmp.append("/*U { /incompound false def f} bd\r\n");
		tmp.append("/k { setrgbcolor } bd\r\n");
		tmp.append("/c { curveto } bd\r\n");
		tmp.append("/F { incompound not {fill} if } bd\r\n");
		tmp.append("/f { closepath F } bd\r\n");
		tmp.append("/S { stroke } bd\r\n");
		tmp.append("/*u { /incompound true def } bd\r\n");
		tmp.append("/K { k } bd\r\n");
		tmp.append("%%EndProlog\r\n");
		tmp.append("%%BeginSetup\r\n");
		tmp.append("%%EndSetup\r\n");

		//// Draw Rect
		tmp.append(bg + " k\r\n");
		tmp.append("0 0 m\r\n");
		tmp.append("0 0 l\r\n");
		tmp.append((cols * dotPixels) + " 0 l\r\n");
		tmp.append((cols * dotPixels) + " " + (j * dotPixels) + " l\r\n");
		tmp.append("0 " + (j * dotPixels) + " l\r\n");
		tmp.append("f\r\n");
		//////

		tmp.append("*U\r\n");

		//// Draw Boxes
		tmp.append(fg + " k\r\n");

		// The PostScript origin is bottom left, so rows are flipped against maxY.
		int maxY = (j * dotPixels);
		for (yy = 0; yy < j; yy++) {
			for (xx = 0; xx < cols; xx++) {
				if (bitmap[yy][xx] != 0) {
					tmp.append((xx * dotPixels) + " " + (maxY - (yy * dotPixels)) + " m\r\n");
					tmp.append((xx * dotPixels) + " " + (maxY - (yy * dotPixels)) + " l\r\n");
					tmp.append(((xx + 1) * dotPixels) + " " + (maxY - (yy * dotPixels)) + " l\r\n");
					tmp.append(((xx + 1) * dotPixels) + " " + (maxY - ((yy + 1) * dotPixels)) + " l\r\n");
					tmp.append((xx * dotPixels) + " " + (maxY - ((yy + 1) * dotPixels)) + " l\r\n");
					tmp.append("f\r\n");
				}
			}
		}
		//////

		tmp.append("*U\r\n");

		///// postscript footer
		tmp.append("%%Trailer\r\n");
		tmp.append("%%EOF\r\n");
		//////

		//// demo mode
		Calendar currentTime = Calendar.getInstance();
		int ms = currentTime.get(Calendar.MILLISECOND);

		if (ms < 400) {

			tmp.append("    <text x='" + (leftMarginPixels) + "' y='" + (topMarginPixels + 11)
					+ "' fill='#000000' font-size ='11' font-family ='Arial'>Acmecode DEMO</text>\r\n");
		}

		bitmap = null;
		currentX = dotPixels * cols;
		currentY = dotPixels * j;

		if ((rotate != 0) && (rotate != 180)) {
			pWidth = currentY + topMarginPixels;
			pHeight = currentX + leftMarginPixels;
		} else { // no rotation
			pHeight = currentY + topMarginPixels;
			pWidth = currentX + leftMarginPixels;
		}
		if (this.autoSize) {
			this.setSize(pWidth, pHeight);
		}

		return tmp.toString();
	}

	/**
	 * This method reapplies the user settings to the control on one property at a
	 * time.
	 */
	private void reapplySettings() {
		// Goes through the setters, which clamp: an ecl set directly above 99 becomes 99 here.
		setDataToEncode(applyTilde ? expandTildes(code) : code);
		setApplyTilde(applyTilde);
		setReaderInitialization(readerInit);
		setNumberOfSymbols(numOfSym);
		setErrorCorrectionLevel(ecl);
	}

	/**
	 * This method draws a filled square on the graphics context passed to it.
	 *
	 * @param graphics
	 *            the Graphics context of the current drawing canvas
	 * @param x
	 *            the x position of the top-left square corner
	 * @param y
	 *            the y position of the top-left square corner
	 * @param w
	 *            the width and height of the square
	 * @param bc
	 *            the color of the square
	 */
	private static void fillDot(Graphics graphics, int x, int y, int w, Color bc) {
		graphics.setColor(bc);
		graphics.fillRect(x, y, w, w);
	}

	/**
	 * This method displays the barcode image on the graphics object passed.
	 *
	 * @param g
	 *            the Graphics passed from the Panel, Frame, etc
	 */
	@Override
	public void paint(Graphics g) {
		Graphics g2 = g;
		Image i = null;

		// A rotated barcode is drawn into an offscreen image first, then turned and copied.
		if (rotate != 0) {
			// check for JDK 1.0 or 1.1
			String jdkVersion = System.getProperty("java.version");

			if ((jdkVersion.indexOf("1.0") == 0) || (jdkVersion.indexOf("1.1") == 0)) {
				// old JDKs create the image directly
				g2 = (i = createImage(this.getSize().width, this.getSize().height)).getGraphics();

			} else {

				// create Image object
				IDAImageCreator id = new IDAImageCreator();

				// use the IDAImageCreator class; for 90 and 270 the image holds the unrotated
				// layout, height by width, as paintBasis fills it
				i = (rotate != 180) ? id.getImage(this.getSize().height, this.getSize().width)
						: id.getImage(this.getSize().width, this.getSize().height);
				g2 = id.getGraphics();
			}
		}

		g.setColor(backColor);

		g.fillRect(0, 0, getSize().width, getSize().height);

		paintBasis(g2);

		if (rotate != 0) // rotate should be 90, 180 or 270
		{
			// need to rotate the image for the graphics context
			int tempX = currentX + leftMarginPixels;
			int tempY = currentY + topMarginPixels;

			// get a rotated Image object from the Image object
			Image tp = rotate(i, rotate, tempX, tempY);

			// rotate() returns null for angles other than 90, 180 and 270 and when pixel grabbing
			// fails; the image is then drawn unrotated.
			if (tp == null) {
				g.drawImage(i, 0, 0, null);

			} else {
				// root directly on the graphics context
				g.drawImage(tp, 0, 0, null);
			}
		}

	}

	/**
	 * This method returns an Image object that can then be painted on the graphics
	 * object.
	 *
	 * @param image
	 *            The bitmapped image of the barcode symbol
	 * @param angle
	 *            angle to offset the graphics
	 * @param finalX
	 *            maximum width
	 * @param finalY
	 *            maximum height
	 */
	protected Image rotate(final Image image, final int angle, int finalX, int finalY) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		int i, j;
		int height, width;

		width = image.getWidth(null);
		height = image.getHeight(null);

		// Limits the copied area to the image.
		if (finalX > width) {
			finalX = width;
		}
		if (finalY > height) {
			finalY = height;
		}

		int[] data = new int[width * height];
		int[] datam = new int[finalX * finalY];

		PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, data, 0, width);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
			return null;
		}

		if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
			System.err.println("image fetch aborted or errored");
			return null;
		}

		// Source pixel (i, j) goes to row finalX - 1 - i, column j of an image finalY wide.
		if (angle == 90) {
			// rotation by 90 degrees
			for (i = 0; i < finalX; i++) {
				for (j = 0; j < finalY; j++) {
					datam[(finalY * ((finalX - (i + 1)))) + j] = data[(j * width) + i];
				}
			}

			// create rotated image ...
			return toolkit.createImage(new MemoryImageSource(finalY, finalX, datam, 0, finalY));

		} else if (angle == 180) {
			// rotation by 180 degrees
			for (i = 0; i < finalX; i++) {
				for (j = 0; j < finalY; j++) {
					datam[((finalY - (j + 1)) * finalX) + (finalX - (i + 1))] = data[(j * width) + i];
				}
			}

			// create rotated image ...
			return toolkit.createImage(new MemoryImageSource(finalX, finalY, datam, 0, finalX));

		} else if (angle == 270) {
			// rotation by 270 degrees
			for (i = 0; i < finalX; i++) {
				for (j = 0; j < finalY; j++) {
					datam[(finalY * (i) + (finalY - (j + 1)))] = data[(j * width) + i];
				}
			}

			// create rotated image ...
			return toolkit.createImage(new MemoryImageSource(finalY, finalX, datam, 0, finalY));
		}

		return (null);
	}

	/**
	 * Replaces "~dNNN" with the character NNN, capped at 255, and needs three characters after the
	 * d. Any other "~x" keeps the tilde, and a tilde as the last character is dropped.
	 */
	private static String expandTildes(String message) {
		int i, length, state;
		int d;
		char c, x;
		String s;
		String expanded = "";
		length = message.length();

		for (i = 0; i < length; i++) {

			c = message.charAt(i);
			state = 1;
			if (c == '~') {
				if (i < length - 1) {
					x = message.charAt(i + 1);
					if ((x == 'd') && (i < length - 4)) {
						s = message.substring(i + 2, i + 5);
						try {
							d = Integer.parseInt(s);
							if (d > 255) {
								d = 255;
							}
							expanded = expanded + ((char) d);
							i = i + 4;
							state = 0;
						} catch (Exception e) {
							System.err.println("Error in Apply Tilde " + e.toString());
						}
					}
					if (state == 1) {
						expanded = expanded + "~";
					}
				}
			} else {
				expanded = expanded + c;
			}
		}
		return expanded;
	}

	// expands packed rows of bits into one int per module
	private void unpackBits(int[][] bitmap, int[] packBits) {
		int i, j;
		int bit = 0;
		int mask = 0;
		int l = 0;
		for (i = 0; i < this.rows; i++) {
			for (j = 0; j < cols; j++) {
				// Each row starts on a fresh byte, most significant bit first, matching the
				// padding in setDarkModule.
				if (j % 8 == 0) {
					bit = packBits[l++];
					mask = 128;
				}
				if (j < cols) {
					if ((bit & mask) != 0) {
						bitmap[i][j] = 1;
					} else {
						bitmap[i][j] = 0;
					}
					mask >>= 1;
				}
			}
		}
	}

	// encodes code into the packed bit matrix of the symbol size that fits
	private int[] encode(int bcode) {
		int i, j;
		int temp;
		int size = 0;
		boolean fits = true;
		boolean retry;
		int ec = ecl;

		String space = " ";
		String appendLetters = "AA";

		for (i = 0; i < extraBuf.length; i++) {
			extraBuf[i] = 0;
		}

		// ecl 300 is rune mode, which needs no path; fits stays true so chooseLayers runs on its
		// fixed sizes.
		if (ecl != 300) {
			codeIndex = 0;
			fits = (shortestPath(20000) != 0);// get size of shortest path
		}
		int bits = dataCount; // bit estimate, for retries

		if (fits) {
			do { // layers
				retry = false;
				size = chooseLayers();
				fits = size != 0;
				if ((fits) && (layers != 0)) { // false if too many bits for largest
					// Aztec rectangle
					appendLetters = "AA";

					for (i = 0; i < extraBuf.length; i++) {
						extraBuf[i] = 0;
					}

					// The header is " codeApp " followed by 'A' and a letter for the symbol count.
					// codeApp plus these four chars must fit the 50-char extraBuf, or arraycopy
					// throws and no bitmap is built.
					if (numOfSym > 1) {
						if (codeApp.length() != 0) {
							for (i = 0; i < extraBuf.length; i++) {
								if (extraBuf[i] == 0) {
									System.arraycopy(space.toCharArray(), 0, extraBuf, i, space.length());
									break;
								}
							}
							for (i = 0; i < extraBuf.length; i++) {
								if (extraBuf[i] == 0) {
									System.arraycopy(codeApp.toCharArray(), 0, extraBuf, i, codeApp.length());
									break;
								}
							}
							for (i = 0; i < extraBuf.length; i++) {
								if (extraBuf[i] == 0) {
									System.arraycopy(space.toCharArray(), 0, extraBuf, i, space.length());
									break;
								}
							}
						}

						// structured append header: 'A' followed by the symbol count letter
						String appendHeader = "" + appendLetters.charAt(0)
								+ ((char) (appendLetters.charAt(1) + (numOfSym - 1)));

						for (i = 0; i < extraBuf.length; i++) {
							if (extraBuf[i] == 0) {
								System.arraycopy(appendHeader.toCharArray(), 0, extraBuf, i, appendHeader.length());
								break;
							}
						}
					}
					// nwords comes in bits from chooseLayers, but buildWordStream needs it in
					// codewords, so it is divided here and restored after the loop.
					temp = nwords;
					if (layers <= 2) { // get EC for 6-bit codewords
						nwords = nwords / 6;
						gfSize = 64;
						gfPoly = 67;
					} else if (layers <= 8) { // get EC for 8-bit codewords
						nwords = nwords / 8;
						gfSize = 256;
						gfPoly = 301;
					} else if (layers <= 22) { // get EC for 10-bit codewords
						nwords = nwords / 10;
						gfSize = 1024;
						gfPoly = 1033;
					} else { // get EC for 12-bit codewords
						nwords = nwords / 12;
						gfSize = 4096;
						gfPoly = 4201;
					}
					do {
						retry = false;
						codeIndex = 0;
						if (numOfSym > 1) {// ----- multiple symbols
							// loop goes n-1 times, from 1 to n-1
							for (i = 1; (i < numOfSym) && (fits); i++) {
								shortestPath(symMax); // get next bits
								buildWordStream();
								// Each chunk must leave at least two check words, or the message
								// does not fit this layer count; the compact mode message counts
								// at most 64 data words, which stuffed bits can pass.
								if ((checkCount < 2) || ((coreMode == 0) && (dataCount > 64))) {
									fits = false; // too many codewords for this message
								}
							}
							if (fits) {
								shortestPath(20000); // get final bits
							}
						}
						if (fits) {
							buildWordStream();
							// check bit space must be more than one codeword
							if ((checkCount < 2) || ((coreMode == 0) && (dataCount > 64))) {
								if ((this.ecl >= 100) && (numOfSym > 1))
								{
									symMax++;
									retry = true;
								} else {
									fits = false;
								}
							} // too long for smallest fitting rect
						}
					} while (retry);
					nwords = temp;
				}

				// When nothing fits, the level is raised (0 jumps to 24, others step by 1) and
				// sizing restarts with a larger symbol, since stuffed bits can exceed the
				// estimate. Retries stop at 99, and ecl is put back before returning.
				if (!(fits) && (this.ecl < 99)) { // raise error correction and retry
					if (this.ecl != 0) {
						this.ecl++;
					} else {
						this.ecl = 24;
					}
					// buildWordStream left dataCount in codewords; sizing takes the bit estimate
					dataCount = bits;

					retry = true;
				} else {
					retry = false;
				}
			} while (retry);
		}

		int packed[] = new int[fits ? size : 0];

		// The header and word sizes are rebuilt for the size settled on above, since the sizing
		// loop left nwords in bits.
		if (fits) {
			if (layers != 0) {
				for (i = 0; i < extraBuf.length; i++) {
					extraBuf[i] = 0;
				}

				appendLetters = "AA";

				if (numOfSym > 1) {
					if (codeApp.length() != 0) {
						for (i = 0; i < extraBuf.length; i++) {
							if (extraBuf[i] == 0) {
								System.arraycopy(space.toCharArray(), 0, extraBuf, i, space.length());
								break;
							}
						}
						for (i = 0; i < extraBuf.length; i++) {
							if (extraBuf[i] == 0) {
								System.arraycopy(codeApp.toCharArray(), 0, extraBuf, i, codeApp.length());
								break;
							}
						}
						for (i = 0; i < extraBuf.length; i++) {
							if (extraBuf[i] == 0) {
								System.arraycopy(space.toCharArray(), 0, extraBuf, i, space.length());
								break;
							}
						}
					}

					// structured append header: 'A' followed by the symbol count letter
					String appendHeader = "" + appendLetters.charAt(0)
							+ ((char) (appendLetters.charAt(1) + (numOfSym - 1)));

					for (i = 0; i < extraBuf.length; i++) {
						if (extraBuf[i] == 0) {
							System.arraycopy(appendHeader.toCharArray(), 0, extraBuf, i, appendHeader.length());
							break;
						}
					}
				}

				if (layers <= 2) { // get EC for 6-bit codewords
					this.nwords = this.nwords / 6;
					this.gfSize = 64;
					this.gfPoly = 67;
				} else if (layers <= 8) { // get EC for 8-bit codewords
					this.nwords = this.nwords / 8;
					this.gfSize = 256;
					this.gfPoly = 301;
				} else if (layers <= 22) { // get EC for 10-bit codewords
					this.nwords = this.nwords / 10;
					this.gfSize = 1024;
					this.gfPoly = 1033;
				} else { // get EC for 12-bit codewords
					this.nwords = this.nwords / 12;
					this.gfSize = 4096;
					this.gfPoly = 4201;
				}
				codeIndex = 0;
				if (numOfSym > 1) {

					for (i = 1; (i < numOfSym); i++) {
						shortestPath(symMax); // get next bits
						buildWordStream();
						computeCheckWords();
						drawPattern(packed);
						// Each further symbol is drawn rows + 1 columns to the right, matching the
						// spacing column counted in cols.
						centerx += (rows + 1); // next center x

						// advance the sequence letter in the append header
						for (j = 0; j < extraBuf.length; j++) {
							if (extraBuf[j] == 0) {
								// Bumps the sequence letter two places before the end of the
								// header: "AC", then "BC", then "CC".
								extraBuf[j - 2]++;
								break;
							}
						}

					}
					shortestPath(20000); // get final bits
				}
				buildWordStream();
				computeCheckWords();
			}
			if (fits) {
				drawPattern(packed);
			}
		}
		// Restores the level so retries do not change the user's setting.
		this.ecl = ec;
		// Nothing fits: the callers' catch reports it and leaves no bitmap.
		if (!fits) {
			throw new IllegalArgumentException("The data does not fit an Aztec symbol");
		}

		return packed;
	}

	// finds the cheapest sequence of mode latches and shifts for the input,
	// following all six mode paths in parallel
	private int shortestPath(int maxLength) {
		int sequence = 0; // next symbol and its hexadecimal code and mode
		int step;
		int cc, ccOld;
		int c, d;

		int initSize = codeIndex;

		// Bit cost of a latch from the row mode to the column mode. LOWER to UPPER is 10 because
		// copyPatternFrom writes it as two 5-bit latches "MU". DIGIT to PUNCT is 14, that is 4 + 5
		// + 5 for "UMP". The BINARY row is all zeros because a binary shift ends by itself.
		int weights[][] = { { 0, 5, 5, 10, 5, 10 }, // from UPPER to...
				{ 10, 0, 5, 10, 5, 10 }, // from LOWER
				{ 5, 5, 0, 5, 10, 10 }, // from MIXED
				{ 5, 10, 10, 0, 10, 15 }, // from PUNCT
				{ 4, 9, 9, 14, 0, 14 }, // from DIGIT
				{ 0, 0, 0, 0, 0, 0 } }; // from BINARY

		int modeBits[] = { 5, 5, 5, 5, 4, 8 }; // bits required for character in each
		// mode
		extraIndex = 0;

		for (c = 0; c < 6; c++) {
			// 30000 marks a mode not yet reachable; it exceeds any maxLength passed (20000 or
			// symMax).
			pathLen[c] = 30000;
			pathStr[c] = "";
			nextPathStr[c] = "";
			pathCount[c] = 0; // initial counts must be 0
		}
		pathLen[0] = 0; // initialize UPPER length and path
		backTo = 1;
		cc = 0; // present mode is UPPER
		// Stops at the end of input or once the cheapest path reaches maxLength. The limit cuts
		// the data into per-symbol chunks when several symbols are requested.
		while ((pathLen[cc] < maxLength) && ((sequence = nextSymbol()) >= 0)) {
			// binary path is shorter: return from it to the mode it shifted from
			if ((pathLen[5] < pathLen[backTo])) {
				copyPatternFrom(5, backTo); // copy path string
				pathLen[backTo] = pathLen[5] + weights[5][backTo];
			}

			// Track paths with shorter lengths
			for (ccOld = 0; ccOld < 5; ccOld++) {
				for (cc = 0; cc < 6; cc++) {
					if (pathLen[cc] > (pathLen[ccOld] + weights[ccOld][cc])) {
						copyPatternFrom(ccOld, cc); // copy path string
						pathLen[cc] = pathLen[ccOld] + weights[ccOld][cc];
						// A binary shift from PUNCT or DIGIT is written as "UB" by
						// copyPatternFrom, so it returns to UPPER.
						if (cc == 5) {
							if (ccOld <= 2) {
								backTo = ccOld;
							} else {
								backTo = 0;
							}
						}
					}
				}
			}

			// set up possible paths from cc
			for (c = 0; c < 6; c++) {
				nextPathLen[c] = 30000;
			}
			step = 0;

			for (c = 0; c < 6; c++) {
				if ((d = symbolValue(sequence, c)) != 0) {
					nextPathStr[c] = pathStr[c];
					nextPathCount[c] = pathCount[c] + 1;
					nextPathLen[c] = pathLen[c] + modeBits[c];
					// The 32nd byte of a binary run switches to the long length form, which costs
					// 11 more bits.
					if ((c == 5) && (nextPathCount[c] == 32)) {
						nextPathLen[c] += 11;
					}

					// next consider Binary, upper, lower, punctuation or mixed
					if (d == 257) { // escape code followed by a digit count
						step = 3;
						nextPathLen[c] += 3;

						// digit count 1-7 follows
						if ((d = nextSymbol()) > '0' && d < '8') {
							while (d > '0') {
								nextPathLen[c] += 4;
								step += 4;
								nextSymbol();
								d--;
							}
						}
					} else if (d > 257) { // two-codeword character
						nextPathLen[c] += modeBits[c];
						nextPathCount[c]++;
						if ((c == 5) && (nextPathCount[c] == 32)) {
							nextPathLen[c] += 11;

						}
					}
				}
			}

			// include shift to UPPER and return path when the symbol is in UPPER
			if (symbolValue(sequence, 0) != 0) {
				// A shift to UPPER costs 5 bits plus the 5-bit character, or 4 plus 5 from DIGIT.
				// The shifted character is written by the shift itself, so the path count restarts
				// at 0.
				if (nextPathLen[1] > pathLen[1] + 10) {
					appendPatternSuffix(1, "u", 10); // L to U
				}
				if (nextPathLen[4] > pathLen[4] + 9) {
					appendPatternSuffix(4, "u", 9); // D to U
				}
			}

			// consider shifted punctuation when the symbol is in PUNCT
			if (symbolValue(sequence, 3) != 0) {
				// shifting -not- altering paths to U, L Mixed
				for (c = 0; c <= 2; c++) {
					// step adds the escape's extra bits when the punctuation symbol is an escape.
					if (nextPathLen[c] > pathLen[c] + 10 + step) {
						appendPatternSuffix(c, "p", 10 + step);
					}
				}
				if (nextPathLen[4] > pathLen[4] + 9 + step) {
					appendPatternSuffix(4, "p", 9 + step);
				}
			}

			cc = 0;
			for (c = 0; c < 6; c++) {
				pathLen[c] = nextPathLen[c];
				if (pathLen[c] < pathLen[cc]) {
					cc = c;
				}
				pathCount[c] = nextPathCount[c];
				pathStr[c] = nextPathStr[c];
				// bitPattern holds 2048 chars, and the trailing count and the terminating zero
				// must still fit.
				if (pathStr[c].length() > 2044) {
					return 0; // input is too long
				}
			}
		}
		// -2 is an illegal escape sequence; -1, the end of input, is the normal exit.
		if (sequence == -2) { // errored out
			return 0;
		}

		// The count of the final run was never flushed by a mode change, so it is appended here.
		if (pathCount[cc] != 0) {
			pathStr[cc] += pathCount[cc];
		}

		char[] p = pathStr[cc].toCharArray();
		for (c = 0; c < bitPattern.length; c++) {
			bitPattern[c] = 0;
		}
		System.arraycopy(p, 0, bitPattern, 0, p.length);
		// dataCount carries the bit estimate to chooseLayers; buildWordStream later reuses it as
		// the codeword index.
		dataCount = pathLen[cc]; // pass minimum bit count to main Aztec encoder
		// Rewinds so buildWordStream re-reads the same characters while following the chosen
		// pattern.
		codeIndex = initSize; // restore initial code position
		return 1;
	}

	// rounds a bit capacity down to a whole number of codewords
	private int roundDownCapacity(int capacity) {
		int i;

		if (capacity <= 382) {
			i = 6;
		} else if (capacity <= 2046) {
			i = 8;
		} else if (capacity <= 10234) {
			i = 10;
		} else {
			i = 12;
		}
		return capacity - (capacity % i);
	}

	// Look for first Aztec rectangle with sufficient storage; returns the size of
	// the packed bit matrix, or 0 if none fits
	private int chooseLayers() {
		int bitSpace;
		int i;

		// nominal length of each of n-1 symbols when multiple symbols demanded
		if (numOfSym > 1) {
			// With several symbols each gets an equal share plus 20 bits, plus 10 and 5 per
			// appended character for the header. For example, 400 bits in 2 symbols give 220, and
			// symMax 210 becomes the chunk limit for shortestPath.
			dataCount = dataCount / numOfSym + 20;
			if (codeApp.length() != 0) {
				dataCount = dataCount + 10 + 5 * codeApp.length(); // adjust length for appendix
			}
			symMax = dataCount - 10; // maximum length for equisized symbols
		}

		nwords = 0;
		layers = 0;
		coreMode = 0;

		if (ecl < 100) { // normal error correction
			if (ecl == 0) { // default error correction
				// At the default level 100 data bits give 118 / 0.77 = 153 bits.
				bitSpace = (int) ((dataCount + 18) / 0.77);
			} else {
				// Check bits are at least ecl percent of the total, rounded up. For example, 100
				// data bits at level 23 give 100 + 2376 / 77 = 130.
				bitSpace = dataCount + (ecl * dataCount + 99 - ecl) / (100 - ecl);
			}

			// Compact layers 1 to 4 hold 104, 240, 408 and 608 bits, hence the 608 limit. 102 is
			// one compact layer rounded to 6-bit words, the only compact size open to reader
			// initialization.
			if ((!readerInit && (dataCount <= 512) && (bitSpace <= 608)) || (bitSpace <= 102)) {
				do // compact
				{
					layers++;
					// Each compact layer adds 32 * (layers + 2) + 8 bits, which is 104 for the
					// first.
					nwords += ((layers + 2) << 5) + 8; // check for Aztec rectangle of sufficient
					// capacity
				} while (roundDownCapacity(nwords) < bitSpace);

			} else {
				do // full
				{
					layers++;
					// Each full layer adds 32 * (layers + 3) bits: 128, then 160, for 288 after
					// two.
					nwords += ((layers + 3) << 5); // check for Aztec rectangle of sufficient
					// capacity
				} while (roundDownCapacity(nwords) < bitSpace);
				if ((readerInit || (layers > 32)) && (layers > 22)) {
					// reader initialization symbols are limited to 22 layers
					nwords = 0;
					return 0;
				}
				coreMode = 1;
			}
			// nwords determines # codewords in symbol, excluding check codewords
		} else { // predetermined error correction
			if ((ecl >= 101) && (ecl <= 104)) { // predetermined compact
				coreMode = 0;
				layers = ecl - 100;
			} else if ((ecl >= 201) && (ecl <= 232)) { // predetermined full
				coreMode = 1;
				layers = ecl - 200;
			} else if (ecl == 300) { // rune mode
				numOfSym = 1;
				// Rune mode has 7 words and no data layers, and is drawn as an 11-row compact
				// core.
				nwords = ((2) * 3) + 1;
			}

			if (readerInit) {
				if (((coreMode == 0) && (layers > 1)) || (layers > 22)) { // symbol too large for reader
					// initialization code
					layers = 0;
				}
			}
			if (layers != 0) {

				for (i = 1; i <= layers; i++) { // calculate character bit length
					if (coreMode != 0) {// full
						nwords += ((i + 3) << 5);
					} // compact
					else {
						nwords += (((i + 2) << 5) + 8);
					}
				}
				if (roundDownCapacity(nwords) < dataCount) { // reset for too long
					nwords = 0;
					return 0;
				}
			}
		} // error correction specified

		if ((nwords != 0) && (coreMode == 0)) { // calculate barcode size for this layer count,
			// compact
			rows = 11 + (layers << 2);
		} else if (nwords != 0) {
			// Full symbols gain 2 rows for reference grid lines: 4 layers give 31 rows, 7 layers
			// give 43 + 2 = 45.
			rows = 15 + (layers << 2);
			rows += 2 * ((rows - 2) / 30);
		}

		if (nwords != 0) {
			// For example, 2 symbols of 15 rows give 31 columns.
			cols = numOfSym * rows + (numOfSym - 1);
			// one spacing column between multiple symbols
			centery = centerx = (rows >> 1);
		}
		// The packed matrix size in bytes, with each row padded to whole bytes: 31 columns by 15
		// rows is 4 * 15 = 60.
		return nwords != 0 ? ((cols + 7) >> 3) * (rows) : 0;
	}

	// appends the low bitSize bits of value, stuffing words that would be all
	// zeros or all ones
	private void appendBits(int bitSize, int value) {
		while (bitSize-- != 0) {
			// Bits are shifted into word[dataCount], which starts at 1 so that leading bit marks
			// how many bits it holds. Reaching gfSize means a full codeword, so the marker is
			// subtracted and the next word starts with a new marker; with gfSize 64, a marker plus
			// six bits is 64 to 127, and 64 is taken off.
			word[dataCount] = (word[dataCount] << 1) + (value >> bitSize) % 2;
			if (word[dataCount] >= gfSize) {
				word[dataCount] -= gfSize;
				word[++dataCount] = 1;
			}
			// When the marker alone sits at gfSize / 2, the first b-1 bits were all zero, so the
			// word is finished with a stuffed 1. With 6-bit words, 32 becomes 000001. No codeword
			// is ever all zeros.
			if (word[dataCount] == gfSize / 2) {
				word[dataCount] = 1;
				word[++dataCount] = 1;
			}
			// Likewise b-1 one bits are finished with a stuffed 0, giving gfSize - 2 (62 = 111110
			// for 6-bit words), so no codeword is all ones. Stuffed bits make the stream longer
			// than the estimate from shortestPath.
			if (word[dataCount] == (gfSize - 1)) {
				word[dataCount] = gfSize - 2;
				word[++dataCount] = 1;
			}
		}
	}

	private int emitToken(int mode) { // add codewords to message stream for source code beginning at codeIndex and
		// leaving new index
		// in codeIndex. Argument mode is current mode when this procedure called. Return
		// value is 1 when the symbol took two codewords, otherwise 0.
		int sequence;
		int d;
		int modeBits[] = { 5, 5, 5, 5, 4, 8 }; // bits needed for symbol in each mode

		if ((d = symbolValue(nextSymbol(), mode)) > 0) {
			// d - 1 is the codeword. For a two-codeword symbol only its low bits are written here,
			// since appendBits keeps the low bitSize bits. Example: mixed CR LF is 3087; 3086 has
			// low five bits 14 (CR), and (3087 >> 8) - 1 = 11 (LF).
			appendBits(modeBits[mode], d - 1); // add symbol at next offset
		}
		if (d == 257) { // escape code followed by a digit count
			sequence = nextSymbol();
			// The digit count after an escape takes 3 bits and each following digit 4 bits,
			// matching the 3 + 4 per digit charged in shortestPath.
			sequence -= '0';
			appendBits(3, sequence);
			if ((sequence > 0) && (sequence < 8)) {
				while (sequence > 0) {
					if ((d = symbolValue(nextSymbol(), 4)) > 0) {
						appendBits(4, d - 1);
					}
					sequence--;
				}
			}
		} else if (d > 257) {
			appendBits(modeBits[mode], (d >> 8) - 1);
			return 1; // two-codeword symbol
		}
		return 0;
	}

	/**
	 * Reads one token of bitPattern. A letter comes back as its char code, a run of digits as the
	 * count plus 256, and the terminating zero as 0. Example: "L12D5" gives 'L', 268, 'D', 261.
	 */
	private int readPatNumber() {
		int c;
		if (((c = bitPattern[patIndex++]) >= '0') && (c <= '9')) {
			c -= '0';
			while (bitPattern[patIndex] >= '0' && bitPattern[patIndex] <= '9') {
				c = c * 10 + bitPattern[patIndex++] - '0';
			}
			c += 256;
		}
		return c;
	}

	// place code character bits or mode codewords from map procedure into
	// array word
	private void buildWordStream() {
		int headnum = 0; // mode letter, or character count + 256
		int currMode = 0;

		int pp;

		extraIndex = 0;
		dataCount = 0;
		patIndex = 0;
		// The marker bit for the first codeword (see appendBits).
		word[0] = 1;

		if (numOfSym > 1) {
			// With several symbols each stream starts with code 29 twice: M/L from UPPER, then U/L
			// from MIXED. This leaves UPPER as the mode for the append header read from extraBuf.
			appendBits(5, 29);
			appendBits(5, 29);
		}

		while (((headnum = readPatNumber()) != 0)) {
			switch (currMode) {
				case 0: // upper
					if (headnum < 256)
					{
						if (headnum == 'p') {
							appendBits(5, 0);
							emitToken(3); // P/S and emit next token (P)
						}
						if (headnum == 'L') {
							appendBits(5, 28);
							currMode = 1; // L/L to LOWER mode
						}
						if (headnum == 'M') {
							appendBits(5, 29);
							currMode = 2; // M/L to MIXED mode
						}
						if (headnum == 'D') {
							appendBits(5, 30);
							currMode = 4; // D/L to DIGIT mode
						}
						if (headnum == 'B') { // BinShift
							appendBits(5, 31);
							currMode = 5; // B/S for next one
						}
					} else {
						// Emits headnum - 256 characters. emitToken returns 1 for a two-codeword
						// symbol, which shortestPath counted twice, so pp advances by two.
						for (pp = 256; pp < headnum; pp++) {
							pp += emitToken(0); // emit token to destination
						}
					}
					break;
				case 1: // lower
					if (headnum < 256)
					{
						if (headnum == 'p') {
							appendBits(5, 0);
							emitToken(3); // P/S and emit next token (P)
						}
						if (headnum == 'u') {
							appendBits(5, 28); // U/S
							emitToken(0); // emit next token (U)
						}
						if (headnum == 'M') {
							appendBits(5, 29); // M/L to MIXED mode
							currMode = 2;
						}
						if (headnum == 'D') { // D/L to DIGIT mode
							appendBits(5, 30);
							currMode = 4;
						}
						if (headnum == 'B') { // B/S
							appendBits(5, 31);
							currMode = 5; // to set up B/S for next one
						}
					} else {
						for (pp = 256; pp < headnum; pp++) {
							pp += emitToken(1); // emit token to destination
						}
					}
					break;
				case 2: // mixed
					if (headnum < 256)
					{
						if (headnum == 'p') {
							appendBits(5, 0);
							emitToken(3); // P/S and emit next token (P)
						}
						if (headnum == 'L') {
							appendBits(5, 28); // L/L to LOWER mode
							currMode = 1;
						}
						if (headnum == 'U') { // U/L to UPPER mode
							appendBits(5, 29);
							currMode = 0;
						}
						if (headnum == 'P') { // P/L to PUNCT mode
							appendBits(5, 30);
							currMode = 3;
						}
						if (headnum == 'B') { // B/S
							appendBits(5, 31);
							currMode = 5; // to set up B/S for next one
						}
					} else {
						for (pp = 256; pp < headnum; pp++) {
							pp += emitToken(2); // emit token to destination
						}
					}
					break;
				case 3: // punct
					if (headnum < 256)
					{
						if (headnum == 'U') { // U/L to UPPER mode
							appendBits(5, 31);
							currMode = 0;
						}
					} else {
						for (pp = 256; pp < headnum; pp++) {
							pp += emitToken(3); // emit token to destination
						}
					}
					break;
				case 4: // digit
					if (headnum < 256)
					{
						if (headnum == 'p') {
							appendBits(4, 0);
							emitToken(3); // P/S and emit next token (P)
						}
						if (headnum == 'U') {
							appendBits(4, 14); // U/L to UPPER mode
							currMode = 0;
						}
						if (headnum == 'u') {
							appendBits(4, 15); // U/S
							emitToken(0); // emit next token (U)
						}
					} else {
						for (pp = 256; pp < headnum; pp++) {
							pp += emitToken(4); // emit token to destination
						}
					}
					break;
				default: // binary -- data in headnum
					if (headnum < 256) {
						// Leaving a binary shift writes no bits; the letter only restores the mode
						// the shift came from.
						if (headnum == 'U') { // back to UPPER
							currMode = 0;
						}
						if (headnum == 'L') { // back to LOWER
							currMode = 1;
						}
						if (headnum == 'M') { // back to MIXED
							currMode = 2;
						}
					} else {
						// Runs below 32 bytes take a 5-bit length. Longer runs write 5 zero bits
						// and then count minus 31 in 11 bits; 40 bytes give 00000 and 9.
						// shortestPath charges these 11 extra bits when its binary count reaches
						// 32.
						headnum -= 256; // byte cnt
						if (headnum < 32) {
							appendBits(5, headnum); // 5-bit value
						} else {
							appendBits(5, 0);
							appendBits(11, headnum - 31); // submit in binary
						}
						for (pp = 0; pp < headnum; pp++) {
							pp += emitToken(5); // byte data
						}
					}
					break;
			}
		}
		// Pads the last codeword with 1 bits until only its marker remains; stuffing still
		// applies, so the padding can end in a stuffed 0.
		while (word[dataCount] > 1) { // add 1's until unbiased field finished
			appendBits(1, 1);
		}
		// nwords is in codewords here, because encode divides it by the word size first. Fewer
		// than two check words is treated by encode as no fit.
		checkCount = nwords - dataCount;
	}

	private int gfMultiply(int c, int d, int gfSize) {
		// multply c by d in GF[gfSize][gfPoly]
		if ((c == 0) || (d == 0)) {
			return 0;
		}
		// Exponents add modulo gfSize - 1, the order of the multiplicative group; for GF(16) that
		// is 15.
		return gfExp[(gfLog[c] + gfLog[d]) % (gfSize - 1)];
	}

	/**
	 * Reed-Solomon. Builds log tables for GF(gfSize) from gfPoly and the generator with roots
	 * gfExp[1..checkCount]. The remainder of the data words is left in word[dataCount] to
	 * word[dataCount + checkCount - 1].
	 */
	private int computeCheckWords() {
		int i, j;
		int genWord[] = new int[checkCount + 1]; // generator word coefficients

		// build the log and antilog tables
		gfLog[0] = 1 - gfSize; // if gfSize=1024, gfLog[0]=-1023
		gfExp[0] = 1;
		for (i = 1; i < gfSize; i++) {
			gfExp[i] = gfExp[i - 1] << 1; // exponentiation
			// gfPoly includes the top bit, so the XOR clears the overflow. With gfSize 16 and
			// gfPoly 19, gfExp[4] = 16 ^ 19 = 3.
			if (gfExp[i] >= gfSize) {
				gfExp[i] ^= gfPoly; // reduced mod gfPoly
			}
			gfLog[gfExp[i]] = i;
		}

		for (i = 1; i <= checkCount; i++) {
			genWord[i] = 0;
		}
		genWord[0] = 1;
		for (i = 1; i <= checkCount; i++) { // multiply generator by (x + gfExp[i])
			genWord[i] = genWord[i - 1];
			for (j = i - 1; j > 0; j--) {
				genWord[j] = genWord[j - 1] ^ gfMultiply(genWord[j], gfExp[i], gfSize);
			}
			genWord[0] = gfMultiply(genWord[0], gfExp[i], gfSize);
		}
		// Includes word[dataCount + checkCount], which stays 0 and is shifted into the last check
		// word each step.
		for (i = dataCount; i <= dataCount + checkCount; i++) {
			word[i] = 0; // initial check codewords are all zeros
		}
		// polynomial division of the data words by the generator
		for (i = 0; i < dataCount; i++) {
			// The leading remainder word combined with the next data word is the factor, and the
			// register then shifts down one place.
			j = word[dataCount] ^ word[i];
			for (int kk = 0; kk < checkCount; kk++) {
				word[dataCount + kk] = word[dataCount + kk + 1]
						^ gfMultiply(j, genWord[checkCount - kk - 1], gfSize);
			}
		}
		return 1;
	}

	private void setDarkModule(int x, int y, int[] packed) {
		// Coordinates are relative to (centerx, centery). Each row is (cols + 7) / 8 bytes, and
		// the leftmost module is bit 7 of its byte, the order unpackBits reads. Setting is by OR,
		// so drawing a module twice is harmless.
		packed[((centerx + x) / 8) + (((7 + cols) / 8) * (centery + y))] |= (1 << (7 - ((centerx + x) % 8)));
	}

	// traversal of rectangular spiral
	private void placeUpBit(int x, int y, int[] packed) {
		// Places mode message bits most significant first in 4-bit words.
		if ((word[wordIndex] & bitMask) != 0) {
			setDarkModule(x, y, packed);
		}
		if (bitMask > 1) {
			bitMask >>= 1;
			return;
		}
		bitMask = 8;
		wordIndex++;
	}

	/**
	 * Places data bits least significant first and moves to the previous word after the top bit
	 * (gfSize / 2). Once word 0 is used up, further positions stay light.
	 */
	private void placeDownBit(int x, int y, int[] packed) {
		if (wordIndex >= 0) {
			if ((word[wordIndex] & bitMask) != 0) {
				setDarkModule(x, y, packed);
			}
			if (bitMask < (gfSize / 2)) {
				bitMask <<= 1;
				return;
			}
			bitMask = 1;
			wordIndex--;
		}
	}

	private void drawPattern(int[] packed) { // add symbol to matrix: (x,y)=(0,0) at center of the symbol
		int i, j, s;
		int a, b, c, k;

		// insert central bullseye which is 7X7 (5X5 for compact rectangle)
		i = (coreMode != 0 ? 7 : 5);
		// Dark rings at radius 0, 2 and 4 (and 6 for full symbols); odd radii stay light.
		for (s = 0; s < i; s += 2) { // concentric squares, 2 dots at a time
			for (j = -s; j <= s; j++) {
				setDarkModule(s, j, packed); // dark on east
				setDarkModule(-s, j, packed); // west
				setDarkModule(j, s, packed); // N
				setDarkModule(j, -s, packed); // S
			}
		}
		// orientation marks
		setDarkModule(-i, -(i - 1), packed);
		setDarkModule(-i, -i, packed);
		setDarkModule(-(i - 1), -i, packed);
		setDarkModule(i, -i, packed);
		setDarkModule(i, -(i - 1), packed);
		setDarkModule(i, (i - 1), packed);

		// reference grid for full symbols
		if (coreMode != 0) {
			// Grid lines every 16 modules through the center. a and b step by one but are doubled,
			// so every other module along a line is dark; 31 rows give a from -7 to 7, covering
			// -14 to 14.
			for (a = -(rows >> 2); a <= (rows >> 2); a++) { // center grid
				for (b = -(rows >> 2); b <= (rows >> 2); b++) {
					if ((a % 8 == 0) || (b % 8 == 0)) {
						setDarkModule(a + a, b + b, packed);
					}
				}
			}
		}

		// place data rectangles starting from inner rectangle
		wordIndex = nwords - 1;
		bitMask = 1;
		for (k = 0; k < layers; k++) {
			// Each layer is two modules wide, at radii a and b; in full symbols a radius on a grid
			// line is skipped.
			a = i + 1; // inner ring of this layer
			if (coreMode != 0) {
				if ((a % 16) == 0) {
					a++; // skip over alignment lines
				}
			}
			b = a + 1; // outer ring of this layer
			if (coreMode != 0) {
				if ((b % 16) == 0) {
					b++;
				}
			}
			for (j = 1 - a; j <= b; j++) { // top
				// Positions on grid lines, multiples of 16, are skipped in full symbols.
				if ((coreMode == 0) || ((j % 16) != 0)) {
					placeDownBit(j, -a, packed);
					placeDownBit(j, -b, packed);
				}
			}

			for (j = 1 - a; j <= b; j++) { // east
				if ((coreMode == 0) || ((j % 16) != 0)) {
					placeDownBit(a, j, packed);
					placeDownBit(b, j, packed);
				}
			}

			for (j = a - 1; j >= -b; j--) { // bottom
				if ((coreMode == 0) || ((j % 16) != 0)) {
					placeDownBit(j, a, packed);
					placeDownBit(j, b, packed);
				}
			}

			for (j = a - 1; j >= -b; j--) { // west
				if ((coreMode == 0) || ((j % 16) != 0)) {
					placeDownBit(-a, j, packed);
					placeDownBit(-b, j, packed);
				}
			}
			// The next layer starts just outside this one.
			i = b;
		}

		// Add mode message bits
		s = gfSize;
		i = gfPoly;

		if (coreMode != 0) {// full
			// Full mode message: layers - 1 in 5 bits and data codewords - 1 in 11 bits across
			// four 4-bit words, plus six check words. That is 40 bits, ten per side.
			word[0] = ((layers - 1) >> 1);
			word[1] = (8 * ((layers - 1) % 2)) + ((dataCount - 1) >> 8);
			word[2] = ((dataCount - 1) >> 4) & 15;
			word[3] = (dataCount - 1) & 15;
			if (readerInit) {
				word[1] |= 4;
			}
			dataCount = 4; // messageBitCount
			checkCount = 6; // generatorBitCount
			gfSize = 16;
			gfPoly = 19;

			computeCheckWords();

			// add mode message codewords around the bullseye
			bitMask = 8;
			wordIndex = 0;
			// k = 0 is skipped on every side, where the center grid line crosses.
			for (k = -5; k < 0; k++) { // top
				placeUpBit(k, -7, packed);
			}

			for (k = 1; k < 6; k++) {
				placeUpBit(k, -7, packed);
			}

			for (k = -5; k < 0; k++) { // right
				placeUpBit(7, k, packed);
			}

			for (k = 1; k < 6; k++) {
				placeUpBit(7, k, packed);
			}

			for (k = 5; k > 0; k--) { // bottom
				placeUpBit(k, 7, packed);
			}

			for (k = -1; k > -6; k--) {
				placeUpBit(k, 7, packed);
			}

			for (k = 5; k > 0; k--) { // left
				placeUpBit(-7, k, packed);
			}

			for (k = -1; k > -6; k--) {
				placeUpBit(-7, k, packed);
			}

		} else { // compact
			if (layers != 0) {
				// Compact mode message: layers - 1 in 2 bits and data codewords - 1 in 6 bits,
				// plus five check words. That is 28 bits, seven per side.
				word[0] = (((layers - 1) << 2) + ((dataCount - 1) >> 4));
				word[1] = ((dataCount - 1) & 15);
				if (readerInit) {
					word[0] |= 2;
				}
			} else { // rune mode, message is a number
				// Rune mode needs a numeric code; Integer.parseInt throws otherwise, and the
				// callers' catch leaves no bitmap. Values wrap modulo 256.
				c = Integer.parseInt(code) % 256;
				// send upper bits first
				word[0] = c / 16;
				word[1] = c % 16;
			}

			dataCount = 2;
			checkCount = 5;
			gfSize = 16;
			gfPoly = 19;
			computeCheckWords();

			if (layers == 0) {
				for (k = 0; k < 7; k++) {
					word[k] ^= 10; // rune mode mask
				}
			}

			// add mode message codewords around the bullseye
			bitMask = 8;
			wordIndex = 0;
			for (k = -3; k <= 3; k++) { // top
				placeUpBit(k, -5, packed);
			}
			for (k = -3; k <= 3; k++) { // right
				placeUpBit(5, k, packed);
			}
			for (k = 3; k >= -3; k--) { // bottom
				placeUpBit(k, 5, packed);
			}
			for (k = 3; k >= -3; k--) { // left
				placeUpBit(-5, k, packed);
			}
		}

		gfSize = s;
		gfPoly = i;
	}

	// When 2-word character, concatenate the two words
	// to a long integer and continue from that point
	private int nextSymbol() { // return next data symbol or mode code from input string code[]
		// Returns the next input character, reading the append header in extraBuf before code.
		// Some pairs become one value: CR LF 256, ". " 257, ", " 258, ": " 259. It returns -1 at
		// the end of input and -2 for a bad escape in code.
		int c;

		c = 0;
		if (extraBuf[extraIndex] != 0) {
			if ((c = extraBuf[extraIndex++]) == 13) {
				if (extraBuf[extraIndex] == 10) {
					c = 256;
					extraIndex++;
				}
			}
			if (c == 46) {
				if (extraBuf[extraIndex] == 32) {
					c = 257;
					extraIndex++;
				}
			}
			if (c == 44) {
				if (extraBuf[extraIndex] == 32) {
					c = 258;
					extraIndex++;
				}
			}
			if (c == 58) {
				if (extraBuf[extraIndex] == 32) {
					c = 259;
					extraIndex++;
				}
			}
			if (escapes == 1) {
				if (c == 27) {
					switch (code.charAt(codeIndex)) {
						case 27:
							codeIndex++;
							break; // Escape char equals escape char
						case '0':
							c = 260;
							break;// Escape indicates null
						case '1', '2', '3', '4', '5', '6': {
							int i;
							for (i = 1; i <= code.charAt(codeIndex) - 48; i++) {
								if ((code.charAt(codeIndex + i) < '0') || (code.charAt(codeIndex + i) > '9')) {
									i = 10;
								}
							}
							if (i < 10) {
								c = 260;
							} else
							{
								c = -1; // illegal ECI
							}
							break;
						}
						default:
							c = -1; // illegal escape sequence char
					}
				}
			}
		} else if (codeIndex < code.length()) {
			c = code.charAt(codeIndex++);
			// A pair is only formed when a second character exists, so a final CR stays single.
			if (codeIndex < code.length()) {
				if (c == 13) {
					if (code.charAt(codeIndex) == 10) {
						c = 256;
						codeIndex++;
					}
				}
				if (c == 46) {
					if (code.charAt(codeIndex) == 32) {
						c = 257;
						codeIndex++;
					}
				}
				if (c == 44) {
					if (code.charAt(codeIndex) == 32) {
						c = 258;
						codeIndex++;
					}
				}
				if (c == 58) {
					if (code.charAt(codeIndex) == 32) {
						c = 259;
						codeIndex++;
					}
				}
				if (escapes != 0) {
					if (c == 27) {
						// process if next character is special
						switch (code.charAt(codeIndex)) {
							case 27:
								codeIndex++;
								break; // Escape char equals escape char
							case '0':
								c = 260;
								break;// Escape indicates null
							case '1', '2', '3', '4', '5', '6': {
								int i;
								for (i = 1; i <= code.charAt(codeIndex) - 48; i++) {
									if ((code.charAt(codeIndex + i) < '0') || (code.charAt(codeIndex + i) > '9')) {
										i = 10;
									}
								}
								if (i < 10) {
									c = 260;
								} else
								{
									c = -2; // illegal ECI
								}
								break;
							}
							default:
								c = -2;
						}
					}
				}
			}
		} else {
			c = -1;
		}
		return (c);
	}

	// mode: 0 Upper, 1 Lower, 2 Mixed, 3 Punctuation, 4 Digit, 5 Binary
	// value=position in mode string + 1 (mode switch) or 1 (zero pad null string)
	private static int symbolValue(int c, int mode) { // return compaction index for input character in contextual mode
		// values above 257 hold two codewords: (high byte) and (low bits)
		// escapes: Carriage Return LF = 256, period with space = 257, Comma with space =
		// 258, colon with space = 259, zero pad null = 260

		switch (mode) {
			case 0: // upper
				if (c == 32) {
					return (2); // Space
				}
				if ((c >= 'A') && (c <= 'Z')) {
					return (c - 'A' + 3); // <space> and 3 intro codes
				}
				break;
			case 1: // lower
				if (c == 32) {
					return (2); // Space
				}
				if ((c >= 'a') && (c <= 'z')) {
					return (c - 'a' + 3); // <space> and 3 intro codes
				}
				break;
			case 2: // mixedTransition
				if (c == 32) {
					return (2); // Space
				}
				if ((c > 0) && (c <= 13)) { // control-A through control-M
					return (c - 1 + 3); // <space> and 3 intro codes
				}
				if ((c >= 27) && (c <= 31)) { // ESC through US
					return (c - 27 + 16);
				}
				if (c == 64) // @
				{
					return (21);
				}
				if (c == 92) {
					return (22);
				}
				if ((c >= 94) && (c <= 96)) {
					return (c - 94 + 23);
				}
				if (c == 124) {
					return (26);
				}
				if (c == 126) {
					return (27);
				}
				if (c == 127) {
					return (28);
				}
				if (c == 256) {
					return (3087); // Carriage Return LF
				}
				break;
			case 3: // punct
				if (c == 260) {
					return (257);
				}
				if (c == 13) {
					return (2); // Carriage Return
				}
				if ((c >= 256) && (c <= 259)) {
					return (c - 256 + 3); // CRLF, dot, comma, colon with space
				}
				if ((c >= 33) && (c <= 47)) {
					return (c - 33 + 7);
				}
				if ((c >= 58) && (c <= 63)) {
					return (c - 58 + 22); // remaining punct.
				}
				if (c == '[') {
					return (28);
				}
				if (c == ']') {
					return (29);
				}
				if (c == '{') {
					return (30);
				}
				if (c == '}') {
					return (31);
				}
				break;
			case 4: // digit
				if (c == 32) {
					return (2); // Space
				}
				if ((c >= '0') && (c <= '9')) {
					return (c - '0' + 3); // decimal values
				}
				if (c == '.') {
					return (14);
				}
				if (c == ',') {
					return (13);
				}
				if (c == 257) {
					return (526); // dot with space
				}
				if (c == 258) {
					return (525); // comma with space
				}
				break;
			case 5: // Binary mode
				if (c < 256) {
					return (c + 1); // byte value
				}
				if (c == 256) {
					return (2830); // Carriage Return LF
				}
				if (c == 257) {
					return (8495); // dot with space
				}
				if (c == 258) {
					return (8493); // comma with space
				}
				if (c == 259) {
					return (8507); // colon with space
				}
				break;
			default:
				break;
		}
		return 0; // character not available in this mode
	}

	/**
	 * Extends the target path with the source path, its pending character count and the latch
	 * letters. The count is flushed before the letters, so each run's length comes before the mode
	 * change that ends it.
	 */
	private void copyPatternFrom(int from, int to) {
		String[][] latches = { { "", "L", "M", "MP", "D", "B" }, // from Upper
				{ "MU", "", "M", "MP", "D", "B" }, // from Lower
				{ "U", "L", "", "P", "UD", "B" }, // from Mixed
				{ "U", "UL", "UM", "", "UD", "UB" }, // from Punc
				{ "U", "UL", "UM", "UMP", "", "UB" }, // from Digit
				{ "U", "L", "M", "P", "D", "" } }; // from B/S

		pathStr[to] = pathStr[from];
		if (pathCount[from] != 0) {
			pathStr[to] += pathCount[from];
		}
		pathStr[to] += latches[from][to];
		pathCount[to] = 0;
	}

	/**
	 * Same for a shift, but writes into nextPathStr because the shifted character belongs to the
	 * step being built.
	 */
	private void appendPatternSuffix(int to, String app, int addToLen) {
		nextPathStr[to] = pathStr[to];

		if (pathCount[to] != 0) {
			nextPathStr[to] += pathCount[to];
		}
		nextPathStr[to] += app;
		nextPathCount[to] = 0;
		nextPathLen[to] = pathLen[to] + addToLen;
	}
}
