/*
 * Logs in through a MaestroConnector, publishes each path in the songs array in order, then
 * registers a JVM shutdown hook that purges this user's online data and logs out. The connector is
 * static so that main and the hook thread share one logged-in session.
 */
package com.dalviria.client;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class TestWrapper {
	
	private static Logger				log = Logger.getLogger(TestWrapper.class);
	private static MaestroConnector 	connector;
	private static String 				songKey;
	/**
	 * Absolute local paths, each handed to publishSong in array order.
	 */
	private static String[]				songs = {
		"/Users/someuser/Music/iTunes/iTunes Music/Natalie Merchant/Ophelia/01 Ophelia.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/3 Doors Down/Now That's What I Call Music!, Vol. 5/17 Kryptonite.mp3",
		"/Users/someuser/Music/iTunes/iTunes Music/Bad Company/10 from 6/06 Bad Company.mp3",
		"/Users/someuser/Music/iTunes/iTunes Music/Bob Seger/Greatest Hits/Against The Wind.mp3",
		"/Users/someuser/Music/iTunes/iTunes Music/Oingo Boingo/Dead Man's Party/01 Just Another Day.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/Evanescence/Fallen/01 Going Under.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/04 Black Horse and the Cherry Tree (Radio Version).m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/01 Other Side of the World.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/02 Another Place to Fall.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/03 Under the Weather.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/05 Miniature Disasters.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/06 Silent Sea.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/07 Universe & U.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/08 False Alarm.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/09 Suddenly I See.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/10 Stoppin' the Love.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/11 Heal Over.m4a",
		"/Users/someuser/Music/iTunes/iTunes Music/KT Tunstall/Eye to the Telescope/12 Through the Dark.m4a"
	};
	private static Document document;

	/**
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		connector = new MaestroConnector ();
		
		log.debug("Logging in");
		connector.loginWithEmail("user@mail.example", "PASSWORD_PLACEHOLDER");
		
		MaestroCredentials credentials = connector.getCredentials();
		
		// Exiting here happens before the shutdown hook is registered, so no purge or logout is
		// attempted on this path.
		if (credentials == null) {
			log.debug("Credentials are null");
			System.exit(1);
		}
		
		// If any publishSong call throws, main ends before the hook below is added, and the songs
		// already published are not purged.
		for (int i = 0; i < songs.length; i++) {
			connector.publishSong(songs[i]);
		}
		
		// Registered last, so the hook runs only at JVM shutdown after every song was published.
		Runtime.getRuntime().addShutdownHook(new Thread () {
			@Override
			public void run () {
				try {
					log.debug("Purging");
					// Purge and logout share one try block, so an exception from purgeOnline skips
					// logout and is only logged.
					connector.purgeOnline(); // This will purge the database for this user
					
					log.debug("Logging out");
					connector.logout();
					
				} catch (Exception error) {
					log.error("Error logging out", error);
				}
			}
		});
	}
}
