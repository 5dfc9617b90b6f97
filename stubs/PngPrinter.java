/*
 * Plays a javax.print service that draws Printable or Pageable data into PNG files instead of
 * printing, and leaves out the parts of the PrintService contract noted below.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Stand-in for a printer, since these machines have none: a javax.print PrintService named
 * "PNG Printer" that takes Printable jobs and renders each page at 96 dpi, clipped to the printable
 * area, into a PNG file in the folder that the system property printer.dir names (the temporary
 * folder's "printer" by default): &lt;job name&gt;-&lt;job number&gt;-&lt;page&gt;.png. It is found through
 * PrintServiceLookup, registered in src/test/resources/META-INF/services.
 */
public class PngPrinter implements PrintService
{
	public static final String NAME = "PNG Printer";
	static final PngPrinter INSTANCE = new PngPrinter();
	private static int jobs;

	/** The lookup that ServiceLoader creates: it knows the one printer. */
	public static class Lookup extends PrintServiceLookup
	{
		public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes)
		{
			return flavor == null || INSTANCE.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
		}

		public PrintService[] getPrintServices()
		{
			return new PrintService[] { INSTANCE };
		}

		public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes)
		{
			return new MultiDocPrintService[0];
		}

		public PrintService getDefaultPrintService()
		{
			return INSTANCE;
		}
	}

	/** The folder that the pages go to. */
	public static File folder()
	{
		return new File(System.getProperty("printer.dir", new File(System.getProperty("java.io.tmpdir"), "printer").getPath()));
	}

	public String getName()
	{
		return NAME;
	}

	public DocPrintJob createPrintJob()
	{
		return new Job();
	}

	class Job implements DocPrintJob
	{
		private List listeners = new ArrayList();

		public PrintService getPrintService()
		{
			return PngPrinter.this;
		}

		public PrintJobAttributeSet getAttributes()
		{
			// The DocPrintJob contract gives the job's attribute set here, but this job always
			// gives null.
			return null;
		}

		public void addPrintJobListener(PrintJobListener listener)
		{
			listeners.add(listener);
		}

		public void removePrintJobListener(PrintJobListener listener)
		{
			listeners.remove(listener);
		}

		/**
		 * Empty, so attribute listeners are accepted but are never told of anything.
		 */
		public void addPrintJobAttributeListener(javax.print.event.PrintJobAttributeListener listener, PrintJobAttributeSet attributes)
		{
		}

		public void removePrintJobAttributeListener(javax.print.event.PrintJobAttributeListener listener)
		{
		}

		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException
		{
			if (!isDocFlavorSupported(doc.getDocFlavor()))
				throw new PrintException("unsupported flavor " + doc.getDocFlavor());
			try
			{
				// a PrinterJob hands on its pages as a Pageable, a DocPrintJob's caller one Printable
				java.awt.print.Pageable pages = doc.getPrintData() instanceof java.awt.print.Pageable ? (java.awt.print.Pageable)doc.getPrintData() : null;
				Printable printable = pages == null ? (Printable)doc.getPrintData() : null;
				PageFormat format = pageFormat(attributes);
				JobName name = attributes == null ? null : (JobName)attributes.get(JobName.class);
				String prefix = (name != null ? name.getValue() : "job") + "-" + nextJob() + "-";
				File dir = folder();
				dir.mkdirs();
				double dpi = 96d / 72;
				for (int page = 0;; page++)
				{
					if (pages != null)
					{
						int count = pages.getNumberOfPages();
						if (count != java.awt.print.Pageable.UNKNOWN_NUMBER_OF_PAGES && page >= count)
							break;
						printable = pages.getPrintable(page);
						format = pages.getPageFormat(page);
					}
					BufferedImage image = new BufferedImage((int)Math.ceil(format.getWidth() * dpi), (int)Math.ceil(format.getHeight() * dpi),
							BufferedImage.TYPE_INT_RGB);
					Graphics2D g = image.createGraphics();
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, image.getWidth(), image.getHeight());
					g.scale(dpi, dpi);
					g.clipRect((int)format.getImageableX(), (int)format.getImageableY(), (int)Math.ceil(format.getImageableWidth()),
							(int)Math.ceil(format.getImageableHeight()));
					int result = printable.print(g, format, page);
					g.dispose();
					if (result == Printable.NO_SUCH_PAGE)
						break;
					ImageIO.write(image, "png", new File(dir, prefix + (page + 1) + ".png"));
				}
				// Only printJobCompleted is sent, after all pages. A failure reaches no listener
				// and shows up only as the PrintException.
				for (int i = 0; i < listeners.size(); i++)
					((PrintJobListener)listeners.get(i)).printJobCompleted(new PrintJobEvent(this, PrintJobEvent.JOB_COMPLETE));
			}
			catch (Exception e)
			{
				throw new PrintException(e);
			}
		}
	}

	private static synchronized int nextJob()
	{
		return ++jobs;
	}

	/** The paper of the request's media (A4 without one), its printable area and orientation, in points. */
	static PageFormat pageFormat(PrintRequestAttributeSet attributes)
	{
		MediaSize size = MediaSize.ISO.A4;
		MediaPrintableArea area = null;
		boolean landscape = false;
		if (attributes != null)
		{
			Attribute media = attributes.get(javax.print.attribute.standard.Media.class);
			if (media instanceof MediaSizeName && MediaSize.getMediaSizeForName((MediaSizeName)media) != null)
				size = MediaSize.getMediaSizeForName((MediaSizeName)media);
			area = (MediaPrintableArea)attributes.get(MediaPrintableArea.class);
			landscape = OrientationRequested.LANDSCAPE.equals(attributes.get(OrientationRequested.class));
		}
		Paper paper = new Paper();
		double w = size.getX(MediaSize.INCH) * 72, h = size.getY(MediaSize.INCH) * 72;
		paper.setSize(w, h);
		if (area != null)
			paper.setImageableArea(area.getX(MediaPrintableArea.INCH) * 72, area.getY(MediaPrintableArea.INCH) * 72,
					area.getWidth(MediaPrintableArea.INCH) * 72, area.getHeight(MediaPrintableArea.INCH) * 72);
		else
			paper.setImageableArea(0, 0, w, h);
		PageFormat format = new PageFormat();
		format.setPaper(paper);
		format.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return format;
	}

	/**
	 * Empty, so service attribute listeners never hear of changes.
	 */
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener)
	{
	}

	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener)
	{
	}

	public PrintServiceAttributeSet getAttributes()
	{
		PrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
		set.add(new PrinterName(NAME, null));
		return set;
	}

	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category)
	{
		return category.cast(getAttributes().get(category));
	}

	public DocFlavor[] getSupportedDocFlavors()
	{
		return new DocFlavor[] { DocFlavor.SERVICE_FORMATTED.PRINTABLE, DocFlavor.SERVICE_FORMATTED.PAGEABLE };
	}

	public boolean isDocFlavorSupported(DocFlavor flavor)
	{
		return DocFlavor.SERVICE_FORMATTED.PRINTABLE.equals(flavor) || DocFlavor.SERVICE_FORMATTED.PAGEABLE.equals(flavor);
	}

	public Class<?>[] getSupportedAttributeCategories()
	{
		return new Class<?>[] { JobName.class, javax.print.attribute.standard.Media.class, MediaPrintableArea.class, OrientationRequested.class };
	}

	public boolean isAttributeCategorySupported(Class<? extends Attribute> category)
	{
		for (Class<?> c : getSupportedAttributeCategories())
			if (c.equals(category))
				return true;
		return false;
	}

	public Object getDefaultAttributeValue(Class<? extends Attribute> category)
	{
		return category.equals(javax.print.attribute.standard.Media.class) ? MediaSizeName.ISO_A4 : null;
	}

	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes)
	{
		// Gives null for every category, even the four it lists as supported, where a PrintService
		// gives the values it supports.
		return null;
	}

	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes)
	{
		// Checks only the attribute's category, so any value of a listed category, such as any
		// media size, counts as supported.
		return isAttributeCategorySupported(attrval.getCategory());
	}

	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes)
	{
		HashAttributeSet unsupported = new HashAttributeSet();
		if (attributes != null)
			for (Attribute a : attributes.toArray())
				if (!isAttributeCategorySupported(a.getCategory()))
					unsupported.add(a);
		return unsupported.isEmpty() ? null : unsupported;
	}

	public ServiceUIFactory getServiceUIFactory()
	{
		return null;
	}
}
