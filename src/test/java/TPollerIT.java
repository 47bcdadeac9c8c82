import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the packaged poller against the metaserver stand-in of stubs/ on port 3521. One poller
 * walks through the listings in turn, so the tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TPollerIT
{

	/** The error log folder, relative to the working directory (target/it). */
	private static final File LOG_FOLDER = new File("C:/Netrek_Errors");

	/** The java command of the JVM that runs the tests. */
	private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java")
			.toString();

	private static Path listing;

	private static Process metaServer;

	/**
	 * Starts the stand-in on a listing with 7 players and a poller with a short delay, which
	 * polls again until the stand-in listens.
	 */
	@BeforeAll
	public static void start() throws Exception
	{
		for (File log : logs())
		{
			log.delete();
		}
		listing = Files.createTempFile("listing", ".txt");
		serve("OPEN: 7 players", "Nobody playing");
		Path stubs = Path.of(System.getProperty("jdk.net.hosts.file")).getParent();
		metaServer = new ProcessBuilder(JAVA, stubs.resolve("MetaServer.java").toString(),
				listing.toString()).inheritIO().start();
		new Thread(() -> new TPoller(200)).start();
	}

	/**
	 * Stops the stand-in and removes the listing.
	 */
	@AfterAll
	public static void stop() throws Exception
	{
		metaServer.destroy();
		Files.delete(listing);
	}

	/**
	 * The polling job: the busiest server has 7 players, so the panel is yellow. A poll that
	 * fails, here because the stand-in has no listing to answer with, waits the delay too.
	 */
	@Test
	@Order(1)
	public void pollsAndShowsTheBusiestServer() throws Exception
	{
		JPanel panel = await("7 players");
		assertEquals("T-Status: 7 Players", ((JLabel) panel.getComponent(0)).getText());
		assertEquals(Color.YELLOW, panel.getBackground());
		int before = errorLog().split("ERROR").length;
		Files.delete(listing);
		int errors = 0;
		for (int i = 0; i < 10; i++)
		{
			Thread.sleep(100);
			errors = Math.max(errors, errorLog().split("ERROR").length - before);
		}
		assertTrue(errors < 10, errors + " failed polls in one second");
	}

	/**
	 * The sounds for 6, 8 and 7 players and for dropping below 8 play without an error.
	 */
	@Test
	@Order(2)
	public void playsTheAlertSounds() throws Exception
	{
		for (String count : new String[] {"6", "8", "7", "2"})
		{
			serve("OPEN: " + count + " players");
			await(count + " players");
		}
		assertFalse(errorLog().contains("AudioClip"), errorLog());
	}

	/**
	 * The rules for green, the wait queue, an unreadable line and a listing with no server.
	 */
	@Test
	@Order(3)
	public void followsTheStatusRules() throws Exception
	{
		serve("OPEN: 8 players");
		assertEquals(Color.GREEN, await("8 players").getBackground());
		serve("OPEN: 1 players", "Wait queue: 3 R B");
		JPanel panel = await("Wait Queue 3 Players");
		assertEquals("Wait Queue: 3 Players", ((JLabel) panel.getComponent(0)).getText());
		assertEquals(Color.GREEN, panel.getBackground());
		serve("OPEN: 1 players", "OPEN: some players");
		assertEquals(Color.ORANGE, await("1 players").getBackground());
		assertTrue(errorLog().contains("0 OPEN: some players"), errorLog());
		serve();
		panel = await("No information");
		assertEquals("Not Connected", ((JLabel) panel.getComponent(0)).getText());
	}

	/**
	 * The two-argument check loads the sound it plays, also from the jar in a folder whose name
	 * is escaped in the jar's URL.
	 */
	@Test
	public void checksTheSampleLine() throws Exception
	{
		TPoller.main(new String[] {"X", "Y"});
		Path jar = Files.createDirectories(Path.of("a#b")).resolve("tpoller.jar");
		Files.copy(Path.of(TPoller.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI()), jar, StandardCopyOption.REPLACE_EXISTING);
		assertEquals(0, new ProcessBuilder(JAVA, "-jar", jar.toString(), "X", "Y").inheritIO()
				.start().waitFor());
	}

	/**
	 * Replaces the listing at once with a header, a server line per status and the end line.
	 */
	private static void serve(String... statuses) throws IOException
	{
		StringBuilder text = new StringBuilder("Server Host Port Ago Status Flags\n");
		for (String status : statuses)
		{
			text.append("-h test.netrek.org -p 2592 0 " + status + "\n");
		}
		Path next = Files.writeString(Files.createTempFile("listing", ".txt"), text + "That's it!\n");
		Files.move(next, listing, StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Waits up to ten seconds for the shown poller's title and returns its panel.
	 */
	private static JPanel await(String title) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			for (Frame frame : Frame.getFrames())
			{
				if (frame.isVisible() && title.equals(frame.getTitle()))
				{
					return (JPanel) ((JFrame) frame).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(100);
		}
		return fail("The title never became " + title);
	}

	private static File[] logs()
	{
		File[] logs = LOG_FOLDER.listFiles();
		return logs == null ? new File[0] : logs;
	}

	private static String errorLog() throws IOException
	{
		StringBuilder text = new StringBuilder();
		for (File log : logs())
		{
			text.append(Files.readString(log.toPath()));
		}
		return text.toString();
	}

}
