package com.fenrevik.aztec;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * IDAImageCreator makes the off-screen image that the Aztec component draws a
 * rotated symbol into before it turns it. It works headless too.
 */
public class IDAImageCreator {

	private BufferedImage image;

	/**
	 * This method makes a new off-screen image.
	 *
	 * @param width
	 *            the width of the image in pixels
	 * @param height
	 *            the height of the image in pixels
	 * @return the new Image
	 */
	public Image getImage(int width, int height) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		return image;
	}

	/**
	 * This method returns a Graphics that draws into the image last made by
	 * getImage.
	 *
	 * @return the Graphics of the image
	 */
	public Graphics getGraphics() {
		return image.getGraphics();
	}
}
