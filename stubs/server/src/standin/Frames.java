/*
 * Part of the stand-in for the video server (see VideoServerStandIn): JPEG frames for it. It makes
 * plain solid-colour frames for the generated sources, writes the EXIF that the viewer reads
 * (ImageDescription "sessionId,frameId", DateTime, GPS) with Sanselan, makes thumbnails, and reads
 * a position out of a $GPGGA sentence.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

final class Frames
{
	static
	{
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
	}

	private Frames()
	{
	}

	/** A frame of one colour with a darker bar whose place moves with the frame number. */
	static byte[] solid(int width, int height, int rgb, int frameNumber)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color colour = new Color(rgb);
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
		g.setColor(colour.darker().darker());
		int bar = width / 10;
		g.fillRect((frameNumber * bar) % width, 0, bar, height);
		g.dispose();
		return jpeg(image);
	}

	private static byte[] jpeg(BufferedImage image)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(image, "jpg", out))
				throw new IOException("no JPEG writer");
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The frame scaled to the given width, or null when it is not an image that ImageIO reads. */
	static byte[] thumbnail(byte[] frame, int width)
	{
		try
		{
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(frame));
			if (image == null)
				return null;
			int height = Math.max(1, image.getHeight() * width / Math.max(1, image.getWidth()));
			BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, width, height, null);
			g.dispose();
			return jpeg(small);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The frame with an EXIF block: ImageDescription and DateTime (UTC, as the viewer reads it) in
	 * IFD0, and GPS when a position is given. A frame that is not a JPEG comes back unchanged.
	 */
	static byte[] withExif(byte[] jpeg, String description, long timeMillis, double[] latLon)
	{
		try
		{
			TiffOutputSet set = new TiffOutputSet();
			TiffOutputDirectory root = set.getOrCreateRootDirectory();
			root.add(ascii(ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION, set.byteOrder, description));
			root.add(ascii(ExifTagConstants.EXIF_TAG_MODIFY_DATE, set.byteOrder, exifTime(timeMillis)));
			if (latLon != null)
				set.setGPSInDegrees(latLon[1], latLon[0]);
			ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + 1024);
			new ExifRewriter().updateExifMetadataLossy(jpeg, out, set);
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return jpeg;
		}
	}

	/** Sanselan 0.97's TiffOutputField.create refuses these two ASCII tags, so the field is built here. */
	private static TiffOutputField ascii(TagInfo tag, int byteOrder, String value) throws ImageWriteException
	{
		byte[] bytes = TiffFieldTypeConstants.FIELD_TYPE_ASCII.writeData(value, byteOrder);
		return new TiffOutputField(tag.tag, tag, TiffFieldTypeConstants.FIELD_TYPE_ASCII, bytes.length, bytes);
	}

	static String exifTime(long timeMillis)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(timeMillis));
	}

	/**
	 * Latitude and longitude in degrees from "$GPGGA,time,ddmm.mmmm,N|S,dddmm.mmmm,E|W,...", or null
	 * when the sentence holds no readable position.
	 */
	static double[] parseGpgga(String sentence)
	{
		if (sentence == null)
			return null;
		String[] f = sentence.trim().split(",");
		if (f.length < 6 || !f[0].endsWith("GPGGA"))
			return null;
		try
		{
			double lat = degrees(Double.parseDouble(f[2]));
			double lon = degrees(Double.parseDouble(f[4]));
			if (f[3].equalsIgnoreCase("S"))
				lat = -lat;
			if (f[5].equalsIgnoreCase("W"))
				lon = -lon;
			return new double[] { lat, lon };
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static double degrees(double degreesMinutes)
	{
		double degrees = Math.floor(degreesMinutes / 100);
		return degrees + (degreesMinutes - degrees * 100) / 60;
	}
}
