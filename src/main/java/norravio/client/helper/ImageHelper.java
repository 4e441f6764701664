/*
 * Classifies image files by extension and leading bytes, and shrinks large JPEGs.
 * detectImageMagick checks the extension, the file type and size, then the first eight bytes.
 * scaleDownJPEG decodes the first image, chooses a target size that keeps the aspect ratio, and
 * shrinks the image through scaleDownIncrementally, which calls scaleDown repeatedly. writeJPEG
 * then encodes the result at fixed quality into a temporary file. Each failure is logged and
 * reported by returning null instead of throwing.
 */
package norravio.client.helper;

import com.google.common.primitives.UnsignedBytes;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.NorravioPath;

import org.apache.log4j.Logger;

public class ImageHelper {
  private static final Logger logger_ = Logger.getLogger(ImageHelper.class);
  /**
   * 20 MiB (20,971,520 bytes); larger files are reported as UNKNOWN without being read.
   */
  private static final long   MAX_SUPPORTED_IMAGE_SIZE        = 1024 * 1024 * 20;
  /**
   * Images wider than 5:1 or taller than 1:5 are not scaled down.
   */
  private static final float  MAX_SCALE_DOWN_ASPECT_RATIO     = 5.f;
  private static final float  JPEG_SCALE_DOWN_QUALITY         = 0.8f;

  public enum EImageMagick {
    PNG,
    JPEG,
    GIF,
    UNKNOWN
  }

  /**
   * Case-insensitive and based on the name alone; a null name gives UNKNOWN.
   */
  public static EImageMagick detectMagicByExt(NorravioPath path) {
    String name = path.getName();
    if (name == null) { return EImageMagick.UNKNOWN; }

    name = name.toLowerCase(Locale.ENGLISH);

    if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
      return EImageMagick.JPEG;
    } else if (name.endsWith(".gif")) {
      return EImageMagick.GIF;
    } else if (name.endsWith(".png")) {
      return EImageMagick.PNG;
    } else {
      return EImageMagick.UNKNOWN;
    }
  }

  /**
   * The extension only has to be recognised; the returned type comes from the bytes. For example,
   * a .png file that starts with 0xff 0xd8 is reported as JPEG.
   */
  public static EImageMagick detectImageMagick(NorravioPath path, File file) {
    if (ImageHelper.detectMagicByExt(path) == EImageMagick.UNKNOWN) { return EImageMagick.UNKNOWN; }
    if (!file.isFile()) { return EImageMagick.UNKNOWN; }
    if (file.length() > MAX_SUPPORTED_IMAGE_SIZE) { return EImageMagick.UNKNOWN; }

    byte[] bytes = new byte[8];
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      // A single read returning fewer than 8 bytes, including any file shorter than 8 bytes, is
      // treated as UNKNOWN.
      if (fis.read(bytes) < bytes.length) { return EImageMagick.UNKNOWN; }
    } catch (IOException e) {
      logger_.info("Can not read the image magick", e);
      return EImageMagick.UNKNOWN;
    } finally {
      IOUtils.closeQuietly(fis);
    }

    // Bytes are widened as unsigned values so that comparisons such as ints[0] == 0xff can match;
    // a signed byte 0xff would compare as -1.
    int[]ints = new int[8];
    int i = 0;
    for (byte b : bytes) {
      ints[i++] = UnsignedBytes.toInt(b);
    }

    // File begin with 0xff 0xd8 is a JPEG file
    if (ints[0] == 0xff && ints[1] == 0xd8) {
      return EImageMagick.JPEG;
    } else
    // File begin with 89 50 4e 47 0d 0a 1a 0a is a PNG file
    if (ints[0] == 0x89 && ints[1] == 0x50 && ints[2] == 0x4e && ints[3] == 0x47 && ints[4] == 0x0d
        && ints[5] == 0x0a && ints[6] == 0x1a && ints[7] == 0x0a) {
      return EImageMagick.PNG;
    } else
    // File begin with 47 49 46 38 is a GIF file
    if (ints[0] == 0x47 && ints[1] == 0x49 && ints[2] == 0x46 && ints[3] == 0x38) {
      return EImageMagick.GIF;
    } else {
      return EImageMagick.UNKNOWN;
    }
  }

  public static File scaleDownJPEG(File srcFile, int dimensionSize) {
    // Turns on the ImageIO disk cache; a null cache directory makes ImageIO use the system
    // temporary directory.
    if (!ImageIO.getUseCache()) {
      ImageIO.setUseCache(true);
      ImageIO.setCacheDirectory(null);
    }

    Iterator<ImageReader>readers = ImageIO.getImageReadersBySuffix("jpg");
    if (!readers.hasNext()) {
      logger_.warn(
          "The jvm does not support jpeg decoder");
      return null;
    }

    ImageReader reader = readers.next();
    ImageInputStream iis = null;
    int srcWidth, srcHeight;
    float aspectRatio;
    BufferedImage src;
    try {
      iis = ImageIO.createImageInputStream(srcFile);
      if (iis == null) {
        logger_.warn(
            "Can not open a stream to read the source file");
        return null;
      }

      // seekForwardOnly is true, which lets the reader discard earlier stream data.
      reader.setInput(iis, true);
      srcWidth = reader.getWidth(0);
      srcHeight = reader.getHeight(0);

      // This only logs a warning and decoding continues; 1 << 28 is 268,435,456 bytes at 4 bytes
      // per pixel.
      if (srcWidth * srcHeight * 4 >= 1 << 28) {
        logger_.warn("The resolution of the source image is too high. It's width is "
            + srcWidth + " while its height is " + srcHeight);
      }

      // The ratio is width divided by height, so values above 1 mean landscape.
      aspectRatio = reader.getAspectRatio(0);

      src = reader.read(0);
    } catch (IOException e) {
      logger_.warn("Can not read or write the image file", e);
      return null;
    } catch (IndexOutOfBoundsException e) {
      logger_.warn("There is no image in the stream", e);
      return null;
    } catch (Throwable e) {
      logger_.error("Unknown exception occurs", e);
      return null;
    } finally {
      // The reader and stream are released here, after src has been fully decoded into memory.
      reader.dispose();
      if (iis != null) {
        try {
          iis.close();
        } catch (IOException e) {
        }
      }
    }

    try {
      // Check the aspect ratio
      // If the image isn't larger than the limit, keep it as it is
      BufferedImage dest;
      // With dimensionSize 1024, a 4000x3000 image (ratio 1.333) targets 1024x768, and a 3000x4000
      // image (ratio 0.75) targets 768x1024. A square image takes the else branch and targets
      // 1024x1024.
      if (aspectRatio > 1) {
        if (srcWidth > dimensionSize && aspectRatio <= MAX_SCALE_DOWN_ASPECT_RATIO) {
          dest = scaleDownIncrementally(src, dimensionSize, (int) (dimensionSize / aspectRatio));
        } else {
          dest = src;
        }
      } else {
        if (srcHeight > dimensionSize && aspectRatio >= 1.f / MAX_SCALE_DOWN_ASPECT_RATIO) {
          dest = scaleDownIncrementally(src, (int) (dimensionSize * aspectRatio), dimensionSize);
        } else {
          dest = src;
        }
      }

      // An image left at its original size is still re-encoded at quality 0.8 into a new temporary
      // file.
      return writeJPEG(dest);
    } catch (Throwable e) {
      logger_.error("Unkown exception occurs", e);
      return null;
    }
  }

  private static File writeJPEG(BufferedImage image) {
    File tmpFile;
    try {
      // The caller owns the returned file in the client's temporary directory and must remove it.
      tmpFile = File.createTempFile("ImageResize", ".tmp", DirectoryUtils.NORRAVIO_TMP_DIR);
    } catch (IOException e) {
      logger_.warn("Cannot create the temporary file");
      image.flush();
      return null;
    }

    ImageOutputStream ios = null;
    ImageWriter writer = null;
    boolean bSucceed = false;
    try {
      ios = ImageIO.createImageOutputStream(tmpFile);
      if (ios == null) {
        logger_.warn("Can not open stream to write to the file");
        return null;
      }

      Iterator<ImageWriter>writers = ImageIO.getImageWritersBySuffix("jpg");
      if (!writers.hasNext()) {
        logger_.warn("The jvm does not support jpeg encoder");
        return null;
      }

      writer = writers.next();
      writer.setOutput(ios);
      ImageWriteParam iwparam = new JPEGImageWriteParam(null);
      iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      iwparam.setCompressionQuality(JPEG_SCALE_DOWN_QUALITY);

      writer.write(null, new IIOImage(image, null, null), iwparam);

      ios.flush();
      bSucceed = true;
      return tmpFile;
    } catch (IOException e) {
      logger_.warn("Can not write the image file", e);
      return null;
    } finally {
      image.flush();
      if (writer != null) {
        writer.dispose();
      }

      if (ios != null) {
        try {
          ios.close();
        } catch (IOException e) {
        }
      }

      // Deletes the temporary file on every path that did not return it, including the early
      // returns.
      if (!bSucceed) {
        tmpFile.delete();
      }
    }
  }

  /**
   * Halves each dimension per pass but never below its target, and scales at least once. For
   * example, 4000x3000 to 1024x768 goes to 2000x1500 and then to 1024x768, because 1000 and 750
   * are raised to the targets. Each intermediate image, including the original src, is flushed
   * once the next one exists.
   */
  private static BufferedImage scaleDownIncrementally(
      BufferedImage src, int targetWidth, int targetHeight) {
    int incrementCount = 0;

    int currentWidth = src.getWidth();
    int currentHeight = src.getHeight();

    do {
      if (currentWidth > targetWidth) {
        currentWidth /= 2;
        if (currentWidth < targetWidth) {
          currentWidth = targetWidth;
        }
      }

      if (currentHeight > targetHeight) {
        currentHeight /= 2;
        if (currentHeight < targetHeight) {
          currentHeight = targetHeight;
        }
      }

      BufferedImage incrementalImage = scaleDown(src, currentWidth, currentHeight);

      src.flush();
      src = incrementalImage;

      ++incrementCount;
      // Break when we hit target size
    } while (currentWidth != targetWidth || currentHeight != targetHeight);

    if (logger_.isTraceEnabled()) {
      logger_.trace(String.format("Scaled Image in %d steps", incrementCount));
    }
    return src;
  }

  private static BufferedImage scaleDown(BufferedImage src, int targetWidth, int targetHeight) {
    // Opaque sources use RGB; anything with transparency keeps an alpha channel through ARGB.
    final int imageType = src.getTransparency() == BufferedImage.OPAQUE
        ? BufferedImage.TYPE_INT_RGB
        : BufferedImage.TYPE_INT_ARGB;
    boolean bSucceed = false;
    BufferedImage result = null;
    Graphics2D resultGraphics = null;
    try {
      result = new BufferedImage(targetWidth, targetHeight, imageType);
      resultGraphics = result.createGraphics();
      resultGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      resultGraphics.drawImage(src, 0, 0, targetWidth, targetHeight, null);
      bSucceed = true;
      return result;
    } finally {
      if (resultGraphics != null) {
        resultGraphics.dispose();
      }
      // The new image is flushed only when drawing failed; on success it is handed to the caller.
      if (!bSucceed && result != null) {
        result.flush();
      }
    }
  }
}
