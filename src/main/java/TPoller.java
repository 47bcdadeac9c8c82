/*
 * Shows, in a small window near the bottom-right of the screen, how busy the servers listed by a
 * netrek meta-server are, recolouring the panel and retitling the window after each poll. The
 * delay constructor builds the window, loads the alert sounds and then calls run on the same
 * thread, so it does not return while polling continues. Each poll gathers the server lines,
 * determineStatus turns them into an alert level while setting the shared maxPlayers and wait
 * fields, and run then updates the label and calls playSounds. Errors are kept in errorLog, and
 * the whole log is rewritten to one file each time.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TPoller extends JFrame implements Runnable
{

	/** A Constant containing the system-dependent file separator */
	public static final String SEPARATOR = System.getProperties().getProperty(
			"file.separator");

	/** Delay (in milliseconds) between each automatic poll. */
	public static final int POLL_DELAY = 60000;

	/** The address of the meta-server to poll. */
	public static final String METASERVER_ADDRESS = "http://metaserver.us.netrek.org:3521";

	public static final String METASERVER_ADDRESS_2 = "http://metaserver.netrek.org:3521/";

	/** Tells the panel to be red because no server has more than 4 players. */
	public static final int RED_ALERT = 1010101;

	/** Tells the panel to be yellow because 4 < players < 8 */
	public static final int YELLOW_ALERT = 2020202;

	/** Tells the panel to be green because a server has 8 or more players or a wait queue. */
	public static final int GREEN_ALERT = 3030303;

	/** Tells the panel to be orange because there was an error. */
	public static final int ORANGE_ALERT = 4040404;

	/** Tells the panel to be blue. */
	public static final int BLUE_ALERT = 5050505;

	/**
	 * Milliseconds to sleep after each poll, successful or not.
	 */
	private int myDelay;

	/**
	 * Highest player count seen in the current poll; -1 means no usable count, and the label then
	 * shows inactiveMessage.
	 */
	private int maxPlayers;

	private boolean run = true;

	/**
	 * Set by determineStatus when a server reports a wait queue, so maxPlayers holds the queue
	 * length; cleared after the sleep that follows the update.
	 */
	private boolean wait = false;

	private JPanel myPanel = new JPanel();

	private JLabel playerCount;

	private boolean debug = false;

	private String inactiveMessage = "Not Connected";

	private AudioClip acTModeStart;

	private AudioClip acTModeEnd;

	private AudioClip acAlert7;
	
	private AudioClip acAlert6;

	private JarFile file;

	public static final int SOUND_OFF = 1000;

	public static final int SOUND_ON = 1001;
	
	/**
	 * True once the eight-player start sound has played; the end sound plays when the count later
	 * drops below eight.
	 */
	private boolean tMode = false;
	
	/**
	 * Each of these flags keeps its alert from repeating while the count stays at seven or six.
	 */
	private boolean played7 = false;
	
	private boolean played6 = false;
	
	private List<String> errorLog = new ArrayList<String>();
	
	private String path = "C:/Netrek_Errors/";
	
	/**
	 * Fixed at construction, so every error in one run goes to the same file.
	 */
	private String filePath = path + "ErrorLog_" + System.currentTimeMillis()
		+ "_.txt";

	/**
	 * Default constructor
	 */
	public TPoller()
	{

	}

	/**
	 * Builds the status window and starts polling every {@code delay} milliseconds.
	 */
	public TPoller(int delay)
	{
		myDelay = delay;
		myPanel.setBackground(Color.BLUE);
		maxPlayers = -1;
		this.add(myPanel);
		playerCount = new JLabel(inactiveMessage);
		myPanel.add(playerCount);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Width is at most 150 and height at most 60, both scaled from the screen width: on a
		// 1920-wide screen 288 and 192 are capped to 150 and 60.
		Dimension mySize = new Dimension(Math.min(150, (int) (screenSize.width *.15)),
				Math.min(60, (int) (screenSize.width * .1)));
		// With a 1920x1080 screen and a 150x60 window this puts it at x 1770, y 990.
		this.setLocation(screenSize.width - Math.max(125, mySize.width),
				screenSize.height - (int) (mySize.height * 1.5));
		this.setSize(mySize);
		this.setVisible(true);
		loadSounds();
		// Called directly, not on a new thread, so the poll loop runs on the caller's thread.
		run();
	}

	/**
	 * Polls the meta-server until stopped, updating the panel colour and title.
	 */
	@Override
	public void run()
	{
		while (run == true)
		{
			try
			{
				// Reset each poll so a reply with no server lines leaves -1 and shows the inactive
				// message.
				maxPlayers = -1;
				URL meta = new URL(METASERVER_ADDRESS);
				HttpURLConnection huc = (HttpURLConnection) meta.openConnection();
				huc.setRequestMethod("GET");
				huc.connect();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						huc.getInputStream()));
				List<String> servers = new ArrayList<String>();
				String data = reader.readLine();
				while (data != null)
				{
					if (data.startsWith("-h"))
					{
						servers.add(data);
					}
					// A line ending in "it!" ends the reply early; otherwise reading stops at end
					// of stream.
					if (data.endsWith("it!"))
					{
						huc.disconnect();
						data = null;
					}
					else
					{
						data = reader.readLine();
					}
				}
				reader.close();
				int alertStatus = determineStatus(servers);
				switch(alertStatus)
				{
				case RED_ALERT: myPanel.setBackground(Color.RED);
					break;
				case YELLOW_ALERT: myPanel.setBackground(Color.YELLOW);
					break;
				case GREEN_ALERT: myPanel.setBackground(Color.GREEN);
					break;
				case ORANGE_ALERT: myPanel.setBackground(Color.ORANGE);
					break;
				case BLUE_ALERT: myPanel.setBackground(Color.BLUE);
					break;
				}
				if (maxPlayers >= 0)
				{
					if (wait == false)
					{
						playerCount.setText("T-Status: " + maxPlayers + " Players");
						this.setTitle(maxPlayers + " players");
					}
					else
					{
						playerCount.setText("Wait Queue: " + maxPlayers + " Players");
						this.setTitle("Wait Queue " + maxPlayers + " Players");
					}
					this.playSounds();
				}
				else
				{
					playerCount.setText(inactiveMessage);
					this.setTitle("No information");
				}
				Thread.sleep(myDelay);
				wait = false;
			}
			catch (Exception e)
			{
				// A server line with fewer than six tokens makes StringTokenizer throw
				// NoSuchElementException, which ends up here along with network errors.
				errorLog.add("ERROR: " + e.getMessage());
				File file = new File(path);
				file.mkdirs();
				try
				{
					// FileWriter without append replaces the file, so rewriting the whole list
					// keeps every error of this run in it.
					PrintWriter pwriter = new PrintWriter(new FileWriter(
							new File(filePath)));
					for(int j = 0; j < errorLog.size(); j++)
					{
						pwriter.println(errorLog.get(j));
					}
					pwriter.close();
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
				}
				e.printStackTrace();
				// A failed poll waits the delay too, so an unreachable server is not polled
				// again at once.
				try
				{
					Thread.sleep(myDelay);
				}
				catch(InterruptedException interrupted)
				{
					interrupted.printStackTrace();
				}
			}
		}
	}

	private int determineStatus(List<String> servers)
	{
		// Stays red unless some server has more than four players; green from any server with
		// eight or more wins over yellow.
		int returnValue = RED_ALERT;
		for (int i = 0; i < servers.size(); i++)
		{
			if (debug)
			{
				System.out.println(servers.get(i));
			}
			StringTokenizer tokenizer = new StringTokenizer(servers.get(i));
			String token = null;
			// Six calls leave the sixth token in token. For "-h continuum.us.netrek.org -p 2592 0
			// OPEN: 7 players R B" that is "OPEN:", and the next token gives 7.
			for (int j = 0; j <= 5; j++)
			{
				token = tokenizer.nextToken().trim();
			}
			if (token.equals("Nobody"))
			{
				token = "0";
			}
			else if (token.equals("*"))
			{
				token = "0";
			}
			else if (token.equals("OPEN:"))
			{
				token = tokenizer.nextToken().trim();
			}
			else if (token.equals("Wait"))
			{
				// Skips one token so the following one is read as the queue length.
				token = tokenizer.nextToken();
				token = tokenizer.nextToken().trim();
				maxPlayers = new Integer(token);
				wait = true;
				returnValue = GREEN_ALERT;
				if(debug)
				{
					System.out.println("");
				}
				return returnValue;
			}
			try
			{
				int numPlayers = new Integer(token);
				if (numPlayers > maxPlayers)
				{
					maxPlayers = numPlayers;
				}
				if (numPlayers >= 8)
				{
					returnValue = GREEN_ALERT;
				}
				else if ((numPlayers > 4) && numPlayers < 8
						&& returnValue == RED_ALERT)
				{
					returnValue = YELLOW_ALERT;
				}
				
			}
			catch(NumberFormatException nfe)
			{
				System.out
						.println("NF Exception on: " + token);
				System.out.println(servers.get(i));
				returnValue = ORANGE_ALERT;
				errorLog.add("NF Exception on: " + token);
				errorLog.add(servers.get(i));
				File file = new File(path);
				file.mkdirs();
				try
				{
					PrintWriter pwriter = new PrintWriter(new FileWriter(
							new File(filePath)));
					for(int j = 0; j < errorLog.size(); j++)
					{
						pwriter.println(errorLog.get(j));
					}
					pwriter.close();
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
				}
			}

		}
		if(debug)
		{
			System.out.println("");
		}
		return returnValue;
	}

	/**
	 * Loads the alert sounds found in this program's jar.
	 */
	private void loadSounds()
	{
		URL name = getClass().getProtectionDomain().getCodeSource().getLocation();
		try
		{
			// Turn the code source URL into a plain file path for JarFile.
			String fileString = new File(name.toURI()).getPath();
			file = new JarFile(fileString);
			Enumeration<JarEntry> entries = file.entries();
			while(entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				String currentElement = entry.toString();
				// Matching is on the entry name's ending, and each clip is then loaded as a
				// resource relative to this class. If the code source is not a jar, JarFile fails,
				// the exception is printed and no clip is set.
				if(currentElement.endsWith("nt_start_tmode.wav"))
				{
					URL url = TPoller.class.getResource("nt_start_tmode.wav");
					acTModeStart = Applet.newAudioClip(url);
				}
				else if(currentElement.endsWith("nt_red_alert.wav"))
				{
					URL url = TPoller.class.getResource("nt_red_alert.wav");
					acAlert7 = Applet.newAudioClip(url);
				}
				else if(currentElement.endsWith("nt_message5.wav"))
				{
					URL url = TPoller.class.getResource("nt_message5.wav");
					acAlert6 = Applet.newAudioClip(url);
				}
				else if(currentElement.endsWith("nt_stop_tmode.wav"))
				{
					URL url = TPoller.class.getResource("nt_stop_tmode.wav");
					acTModeEnd = Applet.newAudioClip(url);
				}
			}
			file.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Plays the sound for the current player count, once per change of state.
	 */
	private void playSounds()
	{
		Integer playCount = new Integer(maxPlayers);
		// Counts above eight are treated as eight, so for example 12 players still selects the
		// start sound.
		if(playCount > 8)
		{
			playCount = 8;
		}
		// On leaving the eight-player state only the end sound plays; marking seven or six as
		// played stops that alert from also sounding on the next poll at the same count.
		if(playCount < 8 && tMode)
		{
			acTModeEnd.play();
			tMode = false;
			if (playCount == 7)
			{
				played7 = true;
			}
			else
			{
				played7 = false;
			}
			if (playCount == 6)
			{
				played6 = true;
			}
			else
			{
				played6 = false;
			}
		} 
		else
		{
			switch (playCount)
			{
			// Five or fewer players resets every flag, so rising again to six, seven or eight
			// plays that sound anew.
			case 0:
			//$FALL-THROUGH$
			case 1:
			//$FALL-THROUGH$
			case 2:
			//$FALL-THROUGH$
			case 3:
			//$FALL-THROUGH$
			case 4:
			//$FALL-THROUGH$
			case 5:
				tMode = false;
				played7 = false;
				played6 = false;
				break;
			case 6:
				if(!played6)
				{
					acAlert6.play();
					tMode = false;
					played7 = false;
					played6 = true;
				}
				break;
			case 7:
				if(!played7)
				{
					acAlert7.play();
					tMode = false;
					played7 = true;
					played6 = false;
				}
				break;
			case 8:
				if(!tMode)
				{
					acTModeStart.play();
					tMode = true;
					played7 = false;
					played6 = false;
				}
				break;
			}
		}
	}
	
	/**
	 * Starts the poller; one argument sets the delay, two run a single test check.
	 */
	public static void main(String[] args)
	{
		// No arguments polls every 60 seconds; one argument is parsed as the delay in
		// milliseconds; three or more do nothing.
		if(args.length == 0)
		{
			new TPoller(POLL_DELAY);
		}
		else if(args.length == 1)
		{
			new TPoller(new Integer(args[0]));
			
		}
		else if(args.length == 2)
		{
			// With two arguments their values are ignored. A fixed sample line is checked and its
			// sound played without opening the window.
			TPoller poll = new TPoller();
			// The no-argument constructor leaves maxPlayers at 0, so the sample's 7 becomes the
			// maximum, gives a yellow status, and playSounds plays the seven-player alert.
			poll.loadSounds();
			List<String> servers = new ArrayList<String>();
			servers.add("-h continuum.us.netrek.org -p 2592 0 OPEN: 7 players R B");
			poll.determineStatus(servers);
			poll.playSounds();
			
		}
	}

}
