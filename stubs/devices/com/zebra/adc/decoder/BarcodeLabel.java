/*
 * Stand-in for what the imager is pointed at: a printed barcode label. show() prints one with
 * zxing's writers into a PNG file and names that file to the BarCodeReader stand-in through the
 * system property barcode.imager.frame.
 */
package com.zebra.adc.decoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public final class BarcodeLabel {
  public static final int WIDTH = 300;
  
  public static final int HEIGHT = 150;
  
  private BarcodeLabel() {}
  
  public static void show(BarcodeFormat format, String text) throws Exception {
    BitMatrix matrix = new MultiFormatWriter().encode(text, format, WIDTH, HEIGHT);
    BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < matrix.getHeight(); y++) {
      for (int x = 0; x < matrix.getWidth(); x++)
        image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF); 
    } 
    File file = File.createTempFile("label", ".png");
    file.deleteOnExit();
    ImageIO.write(image, "png", file);
    System.setProperty("barcode.imager.frame", file.getPath());
  }
}
