/*
 * Checks that ServiceStreamReader hands a parsed response to showResponse on the event dispatch
 * thread, and that a SwingWorker runs construct off that thread and finished after it. Answers
 * travel through bounded queues that are polled with timeouts, so a missing callback fails the
 * test instead of hanging it.
 */
package tool.thread;

import static org.junit.Assert.*;

import solbelor.plugin.importer.wfs2.ServiceStreamReader;
import solbelor.plugin.importer.wfs2.WFSConnector;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class SwingWorkerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsOffTheEventThreadAndAnswersOnIt() throws Exception {
		File response = folder.newFile("response.xml");
		FileWriter out = new FileWriter(response);
		out.write("<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\"/>");
		out.close();
		// Capacity 2 holds the two values showResponse adds. showException adds only the reason,
		// which the first assert would then reject.
		final ArrayBlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(2);
		WFSConnector connector = new WFSConnector() {
			public void consume(String query, int showAs, File file) {
			}
			public void showResponse(Document doc) {
				answers.add(SwingUtilities.isEventDispatchThread());
				answers.add(doc.getDocumentElement().getLocalName());
			}
			public void showException(String reason, Object stack) {
				answers.add(reason);
			}
		};
		new ServiceStreamReader(connector, response.toURI().toURL()).start();
		assertEquals(Boolean.TRUE, answers.poll(10, TimeUnit.SECONDS));
		assertEquals("FeatureCollection", answers.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void finishesAfterTheWorkIsDone() throws Exception {
		final ArrayBlockingQueue<String> order = new ArrayBlockingQueue<String>(2);
		new SwingWorker() {
			public Object construct() {
				// A distinct text for the event thread lets the first assert tell which thread ran
				// construct.
				order.add(SwingUtilities.isEventDispatchThread() ? "construct on event thread" : "construct");
				return null;
			}
			public void finished() {
				order.add("finished");
			}
		}.start();
		assertEquals("construct", order.poll(10, TimeUnit.SECONDS));
		assertEquals("finished", order.poll(10, TimeUnit.SECONDS));
	}
}
