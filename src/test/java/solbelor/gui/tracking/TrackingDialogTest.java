/*
 * Checks TrackingDialog as a poller of a Watchable: once its timer is started, it copies the
 * length and position into the progress bar, shows an unknown length as indeterminate, and stops
 * when its button is clicked. A second test checks that loading an image through
 * ExtendedImageCatalogue leaves a hidden tracking dialog owned by the catalogue's frame.
 */
package solbelor.gui.tracking;

import static org.junit.Assert.*;
import static solbelor.plugin.importer.WebServiceImporterTest.find;

import solbelor.logging.Watchable;

import igg.solbelor.registry.image.ExtendedImageCatalogue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import ogc.gml.citygml.ImageUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs a display (xvfb).
 */
public class TrackingDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The fields are volatile because the test thread writes them while the dialog's timer reads
	 * them on another thread.
	 */
	static class Process implements Watchable {
		volatile int current, length = 10;
		volatile boolean cancelled;
		public int getCurrent() { return current; }
		public int getLengthOfTask() { return length; }
		public String getTitle() { return "process"; }
		public String getDescription() { return "description"; }
		public String getMessage() { return "at " + current; }
		public void cancle() { cancelled = true; }
	}

	private static void onEventThread(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	@Test
	public void pollsTheProcessUntilCancelled() throws Exception {
		final Process process = new Process();
		final TrackingDialog dialog = new TrackingDialog(new Frame());
		// find is the search helper of WebServiceImporterTest; the first progress bar in the
		// dialog is the one the timer updates.
		final JProgressBar bar = find(dialog.getContentPane(), JProgressBar.class, null);
		onEventThread(new Runnable() {
			public void run() {
				dialog.applyProcess(process);
				dialog.startTimer();
				dialog.setVisible(true);
			}
		});
		assertEquals("process", dialog.getTitle());
		process.current = 7;
		// The sleep gives the timer time to poll before the bar is read.
		Thread.sleep(800);
		assertEquals(10, bar.getMaximum());
		assertEquals(7, bar.getValue());
		assertFalse(bar.isIndeterminate());

		// A negative length is expected to switch the bar to indeterminate.
		process.length = -1;
		Thread.sleep(800);
		assertTrue(bar.isIndeterminate());

		onEventThread(new Runnable() {
			public void run() {
				find(dialog.getContentPane(), JButton.class, null).doClick();
			}
		});
		assertTrue(process.cancelled);
		assertFalse(dialog.isVisible());
		// After cancelling, the bar must stay indeterminate although the length is valid again,
		// which holds only if polling stopped.
		process.length = 10;
		Thread.sleep(800);
		assertTrue("polling stopped", bar.isIndeterminate());
	}

	@Test
	public void tracksTheLoadingOfImages() throws Exception {
		File file = folder.newFile("texture.png");
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", file);
		Frame owner = new Frame();
		ExtendedImageCatalogue catalogue = new ExtendedImageCatalogue(owner);
		final ArrayBlockingQueue<BufferedImage> delivered = new ArrayBlockingQueue<BufferedImage>(1);
		catalogue.bind(file.toURI(), new ImageUser() {
			public void deliverImage(BufferedImage image) {
				delivered.add(image);
			}
		});
		BufferedImage image = delivered.poll(10, TimeUnit.SECONDS);
		assertEquals(64, image.getWidth());
		// The empty invokeAndWait returns only after the events queued before it, such as hiding
		// the dialog, have run.
		Thread.sleep(300);
		onEventThread(new Runnable() {
			public void run() {
			}
		});
		TrackingDialog dialog = null;
		for (Window window : owner.getOwnedWindows())
			if (window instanceof TrackingDialog)
				dialog = (TrackingDialog) window;
		assertEquals("loading image files", dialog.getTitle());
		assertFalse(dialog.isVisible());
	}
}
