/*
 * Connects a desktop client to a remote XML-over-HTTP service and keeps a socket open to a
 * connector server that requests media. The two login methods post XML and, on success, fill
 * `credentials` from the reply; most later requests and the socket handshake read those keys, so a
 * login has to come first. The publish and load methods register SongData objects in
 * `songRepository` under their media key. `run` reads pipe-delimited messages, answers pings and
 * hands media requests for known keys to FileStreamer. A DeadManThread closes the socket when a
 * minute passes with no valid message, and `run` then logs in again automatically and reconnects.
 */
package com.dalviria.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * `run` is the body of the listener thread that `startSocketListener` starts; every public request
 * method runs on the caller's thread instead.
 */
public class MaestroConnector implements Runnable {
    
    /**
     * The logger is keyed by the runtime class name, so a subclass logs under its own name.
     */
    private org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(getClass().getName());
    
    /**
     * Prefixes every user-facing line queued by `addLog`: month/day, two-digit year, then 12-hour
     * time with AM/PM.
     */
    private SimpleDateFormat logDate = new SimpleDateFormat("M/d/yy h:mm a");
    /**
     * Formats the time, to the second, for the `uncache` query parameter that `postXML` appends,
     * so two requests to one endpoint get different URLs unless they fall in the same second.
     */
    private SimpleDateFormat uncacheDate = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
    
    /**
     * Maps the media key to its song. The listener thread reads it in `respondToMediaRequest`
     * while caller threads put and remove entries, which is why the map is synchronized.
     */
    private Map<String,SongData> songRepository = Collections.synchronizedMap(new HashMap<String,SongData>());
    /**
     * FIFO queue of timestamped messages: `addLog` appends at the tail and `popLog` takes from the
     * head.
     */
    private List<String> logStatements = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Null until a login succeeds. It is replaced on every successful login, including the
     * automatic re-login in `run`, and `logout` leaves it in place.
     */
    private MaestroCredentials credentials;
    
    //rules for the email address validator
    private Pattern localPattern = Pattern.compile("^(([-|_]?[0-9a-z])*)(([-|_]?)\\.[-|_]{0,2}[0-9a-z]([-|_]?[0-9a-z])*)*([-|_]?)$");
    /**
     * Checks the part of an address after the @: lowercase letters and digits in dot-separated
     * labels, ending in a dot and 2 to 4 letters. "mail.example.com" matches; "Example.com" fails
     * because matching is case-sensitive.
     */
    private Pattern domainPattern = Pattern.compile("^([0-9a-z]([-]?[0-9a-z])*)(([-]?)\\.[-]{0,2}[0-9a-z]([-]?[0-9a-z])*)*\\.[a-z]{2,4}$");
    /**
     * Shared with DeadManThread, which may close it and set it to null from its own thread. `run`
     * opens a new connection whenever it finds it null.
     */
    private Socket socket;
    /**
     * Controls the listener loop; DeadManThread has a separate field of the same name.
     */
    private boolean running = false;
    /**
     * Set to true at the start of each login attempt and cleared on every failure path, so during
     * a call it reads true before the outcome is known.
     */
    private boolean loggedIn = false;
    private boolean serverConnected = false;
    /**
     * Heartbeat flag. `run` sets it on every message with a parseable type, and DeadManThread
     * clears it after each one-minute check. If it is still false at the next check, the
     * connection is treated as dead.
     */
    private boolean deadManSwitch = false;
    /**
     * One watchdog per socket connection. It is created right after the handshake and stopped by
     * clearing its `running` field before the reference is dropped.
     */
    private DeadManThread deadManThread;
    /**
     * Passed to every FileStreamer. It stays null until `setFFMPEGPath` is called.
     */
    private File ffmpegFile;
    
    
	/**
	 * Watchdog for the listener socket. It is a non-static inner class so it can read and reset
	 * the outer `deadManSwitch` and close the outer `socket`.
	 */
	class DeadManThread extends Thread {

		/**
		 * The listener clears this to stop the watchdog. It is checked only after each sleep, so a
		 * stopped watchdog can live up to a minute longer but never acts on a newer socket after
		 * being stopped.
		 */
		boolean running = true;
		
		@Override
		public void run() {
			log.debug("Entering deadman loop");
			while (running) {
				try {
					// An interrupt only shortens this wait. The flag checks below still run, so an
					// interrupt does not end the thread.
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					log.warn("Deadman interrupted",e);
				}
				
				if (!running) {
					log.info("Running is false, shutting down deadman switch");
					return;
				}
				
				// The switch is reset after every check, so each one-minute window needs at least
				// one valid message. Closing the socket makes the listener's blocked read throw,
				// which sends `run` down its SocketException path, where it stops this thread and
				// logs in again.
				if (! deadManSwitch) {
					log.info("switch is false, server is dead");
					
					try {
		                socket.close();
	                } catch (IOException e) {
	                	log.warn("Error closing dead socket: " + e.getMessage());
	                }
					
					// Nulling the shared field also lets `run` see a dropped connection if it was
					// between reads.
					socket = null;
					
				}
				
				log.info("Switch passed, looping");
				
				// Re-arms the check, so the next window starts with no activity recorded.
				deadManSwitch = false;
			}	
			log.info("Deadman has exited");
		}	
	}
    
    /**
     * Returns null before any login has succeeded.
     */
    public MaestroCredentials getCredentials() {
        return credentials;
    }

    public boolean validateEmailAddress(String address) {
        String[] emailParts = address.split("@");
        if (emailParts == null || emailParts.length != 2) {
            return false;
        }
        if (!localPattern.matcher(emailParts[0]).matches()) {
            return false;
        }
        if (!domainPattern.matcher(emailParts[1]).matches()) {
            return false;
        }
        return true;
    }
    
    /**
     * `startSocketListener` sets this to true before any socket exists; `run` clears it when the
     * connection drops.
     */
    public boolean isServerConnected() {
    	return serverConnected;
    }
    
    /**
     * Returns oldest log entry and removes it from stack.  Returns null
     * if there are no log entries.
     */
	public String popLog() {
		if (logStatements.size() == 0) {
			return null;
		}
		return logStatements.remove(0);
	}

	/**
	 * The timestamp is taken when the message is queued, not when it is popped.
	 */
	public void addLog(String s) {
	    logStatements.add(logDate.format(new Date()) + " " + s);
	}

	/**
	 * Records the path, then rejects it if nothing exists there. Every FileStreamer created
	 * afterwards gets this file.
	 */
	public void setFFMPEGPath(String path) {
		ffmpegFile = new File(path);
		if (!ffmpegFile.exists()) {
			throw new IllegalArgumentException("ffmpeg not at path: " + path);
		}
	}

    /*
     * Login and return a status code: -1 bad input or no response, 0 server unavailable,
     * 1 invalid credentials, 2 success, 3 another client is logged in
     */
    public int loginWithEmail(String email, String password) {
        // Optimistic flag: every non-success return below clears it again.
        loggedIn = true;
        if (email == null || email.length() == 0) {
            loggedIn = false;
            return -1;
        }
        if (password == null || password.length() == 0) {
            loggedIn = false;
            return -1;
        }

        // Email and password are escaped before being placed in element text; for example the
        // password "a<b" is sent as "a&lt;b".
        String loginXML = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><login_action>";
        loginXML += "<user_email>" + escapeXml(email) + "</user_email>";
        loginXML += "<user_password>" + escapeXml(password) + "</user_password>";
        loginXML += "<version>" + CURRENT_VERSION_NUMBER + "</version></login_action>";
        
        Document response = null;
        try {
            // An IOException here means the request failed to connect or read, and is reported as
            // 0. A null result means the reply could not be parsed as XML, and is reported as -1.
            response = postXML(loginXML,LOGIN_URL,true);
        } catch(IOException e) {
          log.info("Failed to connect to Maestro Online: " + e.getMessage());
          loggedIn = false;          
          return 0;
        }
        
        if (response == null) {
            loggedIn = false;
            return -1;
        }
        log.debug("Login response: " + documentToString(response));
        
        Element root = response.getDocumentElement();
        String status = getSubnodeValue(root,"status");
        // A missing status or status "1" means bad credentials, and "3" means another client holds
        // the session. Any other status value is treated as success.
        if (status == null || status.equals("1")) {
            log.info("Error logging in '" + status + "'");
            loggedIn = false;
            return 1;
        }
        
        if (status.equals("3")) {
            log.info("Another client is logged in");
            loggedIn = false;
            return 3;
        }

        
        // A new credentials object is built only on success, so a failed attempt leaves the
        // previous one untouched. `Integer.parseInt` throws if `connector_server_port` is missing
        // or not numeric, and that exception leaves this method.
        credentials = new MaestroCredentials();
        credentials.setClientKey(getSubnodeValue(root,"user_client_key"));
        credentials.setUserID(getSubnodeValue(root,"user_id_key"));
        credentials.setConnectorIP(getSubnodeValue(root, "connector_server_ip"));
        credentials.setConnectorPort(Integer.parseInt(getSubnodeValue(root, "connector_server_port")));
        credentials.setUsername(getSubnodeValue(root, "user_username"));
        credentials.setUserAvatarUrl(getSubnodeValue(root, "user_avatar_url"));

        return 2;
    }

   
    /*
     * Returns a status code: 0 server unavailable, 1 no response or invalid credentials,
     * 2 success, 3 another client is logged in
     */
    public int loginWithCredentials(String userID,String clientKey) {
        // Re-authenticates with stored keys; `run` calls it after every dropped connection. Unlike
        // `loginWithEmail`, an unparseable reply is reported as 1, not -1, and the status codes
        // are otherwise read the same way.
        loggedIn = true;
        String loginXML = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><login_action_auto>";
        loginXML += "<user_id_key>" + userID + "</user_id_key>";
        loginXML += "<user_client_key>" + clientKey + "</user_client_key>";
        loginXML += "<version>" + CURRENT_VERSION_NUMBER + "</version></login_action_auto>";

        Document response = null;
        try {
            response = postXML(loginXML,AUTO_LOGIN_URL,true);
        } catch (IOException e) {
            log.info("Failed to connect to Maestro Online: " + e.getMessage());
            loggedIn = false;
            return 0;
        }
        if (response == null) {
            loggedIn = false;
            return 1;
        }
        log.info("Response to autologin: " + documentToString(response));
        Element root = response.getDocumentElement();
        String status = getSubnodeValue(root,"status");
        if (status == null || status.equals("1")) {
            log.info("Error logging in " + documentToString(response));
            loggedIn = false;
            return 1;
        }
        
        if (status.equals("3")) {
            log.info("Another client is logged in");
            loggedIn = false;
            return 3;
        }
        log.debug("Credentials login successful");
        credentials = new MaestroCredentials();
        credentials.setUserID(getSubnodeValue(root,"user_id_key"));
        credentials.setClientKey(getSubnodeValue(root,"user_client_key"));
        credentials.setConnectorIP(getSubnodeValue(root, "connector_server_ip"));
        credentials.setConnectorPort(Integer.parseInt(getSubnodeValue(root, "connector_server_port")));
        credentials.setUsername(getSubnodeValue(root, "user_username"));
        credentials.setUserAvatarUrl(getSubnodeValue(root, "user_avatar_url"));
        
        return 2;
    }

	/**
	 * Builds song metadata from a local file and returns its storage XML as text. The result is
	 * null if the file is missing or if reading the tags or building the XML throws.
	 */
	public String songDataForPath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		
        try {
	        SongData song = new SongData(file);
	        Document document = song.generateXMLStorageData();
	        return documentToString(document);
        } catch (Exception e) {
        	log.info("Expected error parsing song metadata",e);
    		return null;	
        }	
	}

    /**
     * Rebuilds a song from storage XML made by `songDataForPath`, sends the update to the server
     * and registers it locally. It returns the media key the server assigned, or null on any
     * failure.
     */
    public String publishSongWithData(String xmlData) {
        if (credentials == null) {
            log.warn("Must login prior to loading music");
            return null;
        }
        
        Document response = null;
        SongData song = null;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new StringReader(xmlData)));
            Element root = doc.getDocumentElement();
            song = new SongData(root);
            log.info("Song path: " + song.getFilePath());
            Document publishDocument = song.generateUpdateFileXML(credentials);
            // An unparseable reply gets exactly one retry. An IOException skips the retry and goes
            // straight to the catch.
            response = postXML(publishDocument,UPDATE_FILE_URL,true);
            if (response == null) {
                response = postXML(publishDocument,UPDATE_FILE_URL,true);
            }
        } catch(Exception e) {
            log.error("Failed to parse song data.\n" + xmlData,e);
            return null;
        }
        
        String statusString = response == null ? null : getSubnodeValue(response.getDocumentElement(),"status");
        if (statusString == null) {
            log.warn("Received no status from the server");
            return null;
        }
        // Only "2" counts as success here. A non-numeric status makes `parseInt` throw, and that
        // exception leaves the method because it sits outside the try.
        int status = Integer.parseInt(statusString);
        if (status != 2) {
            log.warn("Received a " +  status + " status code from the server");
            return null;
        }
            
        log.debug("Response: " + status);
        // The key comes from the server reply and overwrites any key held in the parsed data. The
        // repository is indexed by it, so later media requests for this key can be served.
        song.setKey(getSubnodeValue(response.getDocumentElement(),"media_key"));
        songRepository.put(song.getKey(),song);
        return song.getKey();
    }
    
	/**
	 * Publishes a song straight from a file without retrying. On success it returns the song's
	 * storage XML; it returns null when not logged in, the file is missing, or the server does not
	 * answer with status 2.
	 */
	public String publishSong(String filePath){
        if (credentials == null) {
            log.warn("Must login prior to loading music");
            return null;
        }
        
        File file = new File(filePath);
        if (!file.exists()) {
            log.warn("File not found: " + filePath);
            return null;
        }
        
        SongData song = null;
        Document maestroUpdate = null;
        Document response = null;
        
        try {
            song = new SongData(file);
            maestroUpdate = song.generateUpdateFileXML(credentials);
            response = postXML(maestroUpdate,UPDATE_FILE_URL,true);
        } catch (Exception e) {
            log.warn("Failed to read song: " + filePath,e);
            return null;
        }
        
        String statusString = response == null ? null : getSubnodeValue(response.getDocumentElement(),"status");
        if (statusString == null) {
            log.warn("Received no status from the server");
            return null;
        }
        int status = Integer.parseInt(statusString);
        if (status != 2) {
            log.warn("Received a " +  status + " status code from the server");
            return null;
        }
            
        // The song is registered here, before its storage XML is built, so a null return from the
        // catch below still leaves it in `songRepository`.
        song.setKey(getSubnodeValue(response.getDocumentElement(),"media_key"));
        songRepository.put(song.getKey(),song);

        Document songDocument = null;
        String docString = null;
        try {
            songDocument = song.generateXMLStorageData();
            docString = documentToString(songDocument);
        } catch (Exception e) {
			log.warn("Error getting song storage data: " + e.getMessage() );
    		return null;
        }
		return docString;
	}
	
	/**
	 * Registers a song from stored XML without contacting the server; the key comes from the XML
	 * via SongData. Parse errors are logged and swallowed, so the caller gets no signal.
	 */
	public void loadSongData(String xmlData) {
	    if (credentials == null) {
            log.warn("Must login prior to loading music");
            return;
        }
	    
	    try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new StringReader(xmlData)));
            Element root = doc.getDocumentElement();
            SongData newSong = new SongData(root);
            songRepository.put(newSong.getKey(),newSong);
        } catch(Exception e) {
            log.error("Failed to parse song data.\n" + xmlData);
        }
	}
	
	/**
	 * Sends the purge request and ignores the reply. Errors from building or posting the document
	 * leave this method as exceptions.
	 */
	public void purgeOnline() throws Exception {
        if (credentials == null) {
            log.warn("Must login prior to loading music");
            return;
        }

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        
        Document document = docBuilder.newDocument();
        Element root = document.createElement("purge_online");
        document.appendChild(root);
        
        Element userIDKey = document.createElement("user_id_key");
        userIDKey.appendChild(document.createTextNode(credentials.getUserID()));
        root.appendChild(userIDKey);
        Element clientKey = document.createElement("user_client_key");
        clientKey.appendChild(document.createTextNode(credentials.getClientKey()));
        root.appendChild(clientKey);
        postXML(document,PURGE_URL,true);
	}
	
	
	/**
	 * All errors from the request are logged and swallowed, and `loggedIn` is cleared either way.
	 * Credentials are kept, and the socket listener is not stopped here.
	 */
	public void logout() throws Exception{
        if (credentials == null) {
            log.warn("Credentials are null, can't log out");
            return;
        }
        
        String logoutXML = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><logout_action_auto>";
        logoutXML += "<user_id_key>" + credentials.getUserID() + "</user_id_key>";
        logoutXML += "<user_client_key>" + credentials.getClientKey() + "</user_client_key>";
        logoutXML += "</logout_action_auto>";
        
        Document response = null;
        try {
            response = postXML(logoutXML,LOGOUT_URL,true);
            log.debug("Response from logout: " + documentToString(response));
        } catch (Exception e) {
            log.info("Expected Exception: " + e.getMessage());
        }
        loggedIn = false;
	}
	
	
	   /**
	    * Returns true once the request has been posted and any reply read, whatever the reply
	    * says. Calling it before login throws a NullPointerException on `credentials`, which is
	    * caught and reported as false.
	    */
	   public boolean startScan() {
	        try {
	            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	            DocumentBuilder docBuilder;
	            docBuilder = docFactory.newDocumentBuilder();
	            
	            Document document = docBuilder.newDocument();
	            Element scanStart = document.createElement("scan_start");
	            document.appendChild(scanStart);
	            
	            Element child = document.createElement("user_id_key");
	            child.setTextContent(credentials.getUserID());
	            scanStart.appendChild(child);
	            child = document.createElement("user_client_key");
	            child.setTextContent(credentials.getClientKey());
	            scanStart.appendChild(child);
	            
	            log.debug("Calling post: " + documentToString(document));
	            Document response = postXML(document,SCAN_START_URL,true);
	            log.debug("response: " + documentToString(response));
	            
	            return true;
	        } catch (Exception e) {
	            log.error("Failed to start scan request",e);
	            return false;
	        }
	   }
	   
       /**
        * Mirrors `startScan` with a `scan_end` element. It shares the same success rule and the
        * same logged message.
        */
       public boolean stopScan() {
            try {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder;
                docBuilder = docFactory.newDocumentBuilder();
                
                Document document = docBuilder.newDocument();
                Element scanEnd = document.createElement("scan_end");
                document.appendChild(scanEnd);
                
                Element child = document.createElement("user_id_key");
                child.setTextContent(credentials.getUserID());
                scanEnd.appendChild(child);
                child = document.createElement("user_client_key");
                child.setTextContent(credentials.getClientKey());
                scanEnd.appendChild(child);

                log.debug("Calling post: " + documentToString(document));
                Document response = postXML(document,SCAN_END_URL,true);
                log.debug("response: " + documentToString(response));
                
                return true;
            } catch (Exception e) {
                log.error("Failed to start scan request",e);
                return false;
            }
       }
       
	   /**
	    * Asks the server for a playlist's stored date with action "date". A reply that has a
	    * `status` element counts as no date. Otherwise the text of the first `nobr` element is
	    * returned. `syncPlaylist` treats a non-null result as "the playlist already exists".
	    */
	   public String getPlaylistDate(String playlistID, String persistentID) {
	       try {
               DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
               DocumentBuilder docBuilder;
               docBuilder = docFactory.newDocumentBuilder();
               
               Document document = docBuilder.newDocument();
               Element playlist = document.createElement("itunes_playlist");
               document.appendChild(playlist);
               Element child = document.createElement("user_id_key");
               child.setTextContent(credentials.getUserID());
               playlist.appendChild(child);
               child = document.createElement("user_client_key");
               child.setTextContent(credentials.getClientKey());
               playlist.appendChild(child);
               child = document.createElement("playlist_id");
               child.setTextContent(playlistID);
               playlist.appendChild(child);
               child = document.createElement("playlist_persistent_id");
               child.setTextContent(persistentID);
               playlist.appendChild(child);
               child = document.createElement("playlist_action");
               child.setTextContent("date");
               playlist.appendChild(child);
               
               log.debug("Calling post: " + documentToString(document));
               Document response = postXML(document,SYNC_PLAYLIST_URL,true);
               if (response == null) {
            	   return null;
               }
               log.debug("post complete\n" + documentToString(response));
               
               String statusString = getSubnodeValue(response.getDocumentElement(),"status");
               if (statusString != null) {
            	   return null;
               }
               
               statusString = getSubnodeValue(response.getDocumentElement(),"nobr");
               if (statusString == null) {
            	   log.warn("Received no status from the server: " + documentToString(response));
	               return null;
               }
               return statusString;
           } catch (Exception e) {
               log.error("Failed to get date",e);
               return null;
           }
	   }
	   
	   /**
	    * Syncs a playlist with the Maestro server
	    * 
	    * @param name playlist name set to null if you don't want to set the name
	    * @param csv comma separated list of mediaKeys
	    * @param playlistID iTunes playlist id
	    * @param persistentID iTunes persistent id
	    */
	   public boolean syncPlaylist(String name, String csv, String playlistID, String persistentID) {
	       // Makes two HTTP requests per sync: first `getPlaylistDate`, to choose "replace" for a
	       // known playlist or "new" otherwise, then the upload itself.
	       try {
	           log.debug("Entered");
	           String action = getPlaylistDate(playlistID, persistentID) == null ? "new" : "replace";
	           // "a,b,c" gives three `k` elements in the same order. An empty csv still gives one
	           // empty `k` element, because `split` returns a single empty string.
	           String[] values = csv.split(",");
	           DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	           DocumentBuilder docBuilder;
	           docBuilder = docFactory.newDocumentBuilder();
	           
	           Document document = docBuilder.newDocument();
	           Element playlist = document.createElement("itunes_playlist");
	           document.appendChild(playlist);
	           Element child = document.createElement("user_id_key");
	           child.setTextContent(credentials.getUserID());
	           playlist.appendChild(child);
	           child = document.createElement("user_client_key");
	           child.setTextContent(credentials.getClientKey());
	           playlist.appendChild(child);
	           child = document.createElement("playlist_name");
	           child.setTextContent(name);
	           playlist.appendChild(child);
               child = document.createElement("playlist_id");
               child.setTextContent(playlistID);
               playlist.appendChild(child);
               child = document.createElement("playlist_persistent_id");
               child.setTextContent(persistentID);
               playlist.appendChild(child);
               child = document.createElement("playlist_action");
               child.setTextContent(action);
               playlist.appendChild(child);

	           for (int index = 0; index < values.length; index++) {
	               child = document.createElement("k");
	               child.setTextContent(values[index]);
	               playlist.appendChild(child);
	           }
	           log.debug("posting document");
	           Document response = postXML(document,SYNC_PLAYLIST_URL,true);
	           log.debug("post complete");
	           
               // A null response throws a NullPointerException here, which the catch reports as
               // false. Success for this endpoint is status 1, unlike the 2 the publish calls
               // expect.
               String statusString = getSubnodeValue(response.getDocumentElement(),"status");
               if (statusString == null) {
                   log.warn("Received no status from the server");
                   return false;
               }
               int status = Integer.parseInt(statusString);
               if (status != 1) {
                   log.warn("Failed to sync\n" + documentToString(response) + "\n\n" + documentToString(document));
                   return false;
               }
               log.debug("playlist uploaded");
               
	           return true;
	       } catch (Exception e) {
	           log.error("Failed to sync playlist",e);
	           return false;
	       }
	   }
		
	/**
	 * Tells the server to drop a media key. `respondToMediaRequest` also calls it when a requested
	 * key is unknown locally.
	 */
	public void unpublishSong(String key) throws Exception {
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		
		Document document = docBuilder.newDocument();
		
		Element maestro = document.createElement("maestro");
		document.appendChild(maestro);
		
		Element removeFile = document.createElement("remove_file");
		maestro.appendChild(removeFile);
		
		Element userIdKey = document.createElement("i");
		userIdKey.appendChild(document.createTextNode(credentials.getUserID()));
		removeFile.appendChild(userIdKey);
		
		Element clientKey = document.createElement("j");
		clientKey.appendChild(document.createTextNode(credentials.getClientKey()));
		removeFile.appendChild(clientKey);
		
		Element mediaKey = document.createElement("media_key");
		mediaKey.appendChild(document.createTextNode(key));
		removeFile.appendChild(mediaKey);
		
		// The local entry is removed before the request is sent, so it is gone even if the post
		// throws.
		songRepository.remove(key);
		log.info("Remove file XML: " + documentToString(document));
		Document response = postXML(document,REMOVE_FILE_URL,true);
		log.info("Response: " + documentToString(response));
	}

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Only starts the listener thread. The connection itself is opened lazily inside `run`, so
     * `serverConnected` reads true before any socket exists.
     */
    public void startSocketListener() throws IOException, UnknownHostException{
        log.debug("Starting the server connection");
        
        running = true;
        Thread runner = new Thread(this,"Server Listener");
        runner.start();
        serverConnected = true;
    }
    
    /**
     * Closing the socket unblocks the listener's read. Its SocketException path then stops the
     * watchdog, and because `running` is false it skips the re-login and sleep and leaves the
     * loop. With no socket, only the flag is cleared, and the thread exits at its next loop check.
     */
    public void stopSocketListener(){
    	log.debug("Stopping the server connection");
    	if (! running) {
    		return;
    	}
    	if (socket == null) {
    		running = false;
    		return;
    	}
    	log.debug("Stopping the socket listener");
    	running = false;
    	try {
            socket.close();
        } catch (IOException e) {
        	log.info("Failed to close socket");
            e.printStackTrace();
        }
    }
    
    /**
     * Echoes the server's ping code back. A message "2|abc" arrives as units {"2","abc"}, so the
     * reply is "|2|abc|". The reply is encoded with the platform default charset.
     */
    private void respondToServerPing(String code) throws IOException {
        String response = "|2|" + code + "|";
        socket.getOutputStream().write(response.getBytes());
    }
    
    /**
     * Expects at least six units: [1] is the media key, [2] and [3] are passed to FileStreamer
     * with [3] parsed as an int, and [4] and [5] are copied into the reply header. Fewer units
     * throw ArrayIndexOutOfBoundsException, which `run` catches as a Throwable and then drops the
     * connection.
     */
    private void respondToMediaRequest(String[] data) throws Exception {
    	
    	String key = data[1];
    	SongData songData = songRepository.get(key);
    	// An unknown key is removed on the server too, and the user is asked through the UI log to
    	// rescan.
    	if (songData == null) {
    		unpublishSong(key);
    		log.warn("Failed to find song data for " + data[1] + ".  Removing from server.");
    		addLog("Requested media not found, please rescan your media.");
    		return;
    	}
    	
    	String response = "|2|" + credentials.getUserID() + "|" + credentials.getClientKey() +  "|" + data[4] + "|" + data[5] + "|";
    	log.info("Setting up media response: " + response);
    	// The reply header built above is handed to the new FileStreamer along with the song and
    	// ffmpeg file; the instance is not kept here.
    	new FileStreamer(data[2],Integer.parseInt(data[3]), response, songData, ffmpegFile);
    	
    	addLog("Transcoding and streaming " + songData.getSongFile().getAbsolutePath());
    	
    }
    
    /**
     * Listener loop. With no socket it connects and sends the "|0|userID|clientKey|" handshake,
     * then reads one message per iteration and dispatches on its leading type. After a drop it
     * logs in again and retries. It returns early, ending the thread, when no credentials or no
     * connector IP are known.
     */
    public void run() {
        
        while(running) {
        	// Each read of up to 256 bytes is parsed on its own, so one read is assumed to hold
        	// exactly one whole message.
        	byte[] bytesReceived = new byte[256];
            
            try {
                if (socket == null) {
                    if (credentials == null) return;
                    
                    String ip = credentials.getConnectorIP();
                    if (ip == null) return;
                    
                    int port = credentials.getConnectorPort();
                    socket = new Socket(ip,port);
                    String request = "|0|" + credentials.getUserID() + "|" + credentials.getClientKey() + "|";
                    socket.getOutputStream().write(request.getBytes());
                    
					// The deadman thread closes the socket if it doesn't
					// get activity every 60 seconds
					log.debug("Starting deadman thread");
                    addLog(" Maestro Connector is waiting for requests.");
					deadManThread = new DeadManThread();
					deadManThread.start();
					
                    serverConnected = true;
                }
            	
                // Blocks until data arrives or the socket is closed, either by the watchdog or by
                // `stopSocketListener`.
                int bytesRead = socket.getInputStream().read(bytesReceived);
                
				log.info("data received");
				// End of stream is turned into a SocketException so it takes the same reconnect
				// path as a socket error.
				if (bytesRead == -1) {
					log.info("Socket closed");
					throw new SocketException("Socket is closed");
				} else if (bytesRead == 0) {
					continue;
				}
				String data = new String (bytesReceived, 0, bytesRead);
                if (data == null) {
                	log.warn("Failed to build data string from server response, looping");
                    continue;
                }
                
                // "1|key|..." splits into units; `split` drops trailing empty strings.
                String[] units = data.split("\\|");	
                // A message with no pipe is skipped without touching the switch, so it does not
                // count as activity for the watchdog.
                if (units.length <= 1) {
                    log.warn("Data unreadable: '" + data + "'");
                    continue;
                }
                // A non-numeric type throws NumberFormatException, which reaches the Throwable
                // catch and drops the connection.
                int type = Integer.parseInt(units[0]);
                // The heartbeat is set only after the type parses, so only well-formed messages
                // keep the connection alive.
                deadManSwitch = true;
                switch (type) {
                    // Types 1 and 3 are handled the same way. Every `continue` here skips the
                    // re-login and one-second sleep below, so the next read starts at once.
                    case 1:
                    case 3:
                        respondToMediaRequest(units);
                        continue;
                    case 2:
                        respondToServerPing(units[1]);
                        continue;
                    default:
                        log.info("Unknown data type: " + type);
                        continue;
                }	
                
            } catch (SocketException e) {
                // Expected error
            	log.debug("Expected error: " + e.getMessage());
            	// Clearing the socket makes the next iteration reconnect, and the old watchdog is
            	// stopped so it cannot act on the new connection.
            	socket = null;
            	serverConnected = false;
            	if (deadManThread != null) {
            		deadManThread.running = false;
            		deadManThread = null;
            	}
            } catch (Throwable e) {
                log.error("Error reading data stream",e);
            	// Same cleanup as for a socket error, so any other failure also leads to a
            	// reconnect.
            	socket = null;
            	serverConnected = false;
            	if (deadManThread != null) {
            		deadManThread.running = false;
            		deadManThread = null;
            	}
            }
            
            // Reached only after a failure. Logging in again refreshes the credentials, including
            // the connector IP and port, before reconnecting. If another client holds the session
            // (3), the listener shuts down. Any other failure keeps the old credentials, and the
            // loop tries to connect again after the sleep.
            if (running && (socket == null)) {
                int result = loginWithCredentials(credentials.getUserID(),credentials.getClientKey());
                if (result == 3) {
                    running = false;
                    loggedIn = false;
                    if (deadManThread != null) {
                        deadManThread.running = false;
                        deadManThread = null;
                    }
                }
            }
            if (running) {
                try {
    				log.info("Sleeping....");
                    // Spaces reconnect attempts one second apart; successful messages never reach
                    // this sleep.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log.warn("Error while trying to sleep on the server listener",e);
                }
            }
        }
        log.debug("SocketListener exiting");
    }

    
    
	/*
	 * Utility methods
	 */
	private static String escapeXml(String value) {
		// "&" is replaced first so the entities added afterwards are not escaped again: "<&"
		// becomes "&lt;&amp;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Document postXML(Document xml, String urlString, boolean expectResponse) throws IOException {
		// Serializes the DOM with `documentToString` and posts the resulting text.
		return postXML(documentToString(xml),urlString,expectResponse);
	}
	
	/**
	 * Sends `xmlData` as the body, UTF-8 encoded, and parses the reply into a DOM. It returns null
	 * when no reply is wanted or the reply cannot be parsed. Connection and HTTP errors are thrown
	 * as IOException, which callers treat as the server being unreachable. Every call in this
	 * class passes `expectResponse` true.
	 */
	private Document postXML(String xmlData, String urlString, boolean expectResponse) throws IOException {
		

		// The timestamp is URL-encoded because its spaces, slashes and colons cannot appear raw in
		// a query string.
		URL postURL = new URL(urlString+"?uncache=" + URLEncoder.encode(uncacheDate.format(new Date()), "UTF-8"));//post date is for uncaching
		HttpURLConnection con = (HttpURLConnection)postURL.openConnection();
		con.addRequestProperty("Content-Type", "text/xml"); //set the xml request header
		con.setRequestMethod("GET");
		con.setDoOutput(true); //enable writing POST data
		con.getOutputStream().write(xmlData.getBytes("UTF-8")); //write the XML String
		con.getOutputStream().flush();
		
		if (!expectResponse) {
		    return null;	
		}
		// Lines are re-joined with "\n", so the original line endings are normalised before
		// parsing.
		StringBuffer buffer = new StringBuffer();
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			buffer.append(line);
			buffer.append('\n');
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// server responses must not pull in external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(buffer.toString())));
			return document; 
		

		} catch(SAXException e) {
			log.warn("Received: " + buffer.toString() + "\n---------------",e);
			return null;
		} catch (Throwable e) {
			log.warn("Received: " + buffer.toString() + "\n---------------",e);
			return null;
		}

	}
	
	/**
	 * Serializes a DOM to indented text for logging and posting. It returns null if the
	 * transformer cannot be created or the transform fails.
	 */
	private String documentToString(Document document) {
		Transformer transformer = null;
		try {
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			StreamResult result = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(document);
			transformer.transform(source, result);
			return result.getWriter().toString();
		} catch (Exception e) {
			log.error("Unexpected error with XML Parser",e);
			return null;
		} 
	}
	
	/**
	 * Finds the first element with `tag` anywhere below `root`, in document order, and returns the
	 * value of its first child node. `<r><status>2</status></r>` with "status" gives "2". An
	 * absent or empty element gives null, and so does one whose first child is an element, because
	 * element nodes have no node value.
	 */
	public static String getSubnodeValue(Element root,String tag) {
		NodeList list = root.getElementsByTagName(tag);
		if (list.getLength() == 0) {
			return null;
		}
		Node parentNode = list.item(0);
		if (!parentNode.hasChildNodes()) {
		    return null;
		}
		Node childNode = parentNode.getChildNodes().item(0);
		return childNode.getNodeValue();
	}
	
    /**
     * Asks the server to clean up playlists. The reply is only logged, and failures, including
     * calling before login, are logged and swallowed.
     */
    public void cleanupPlaylists() {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;
            docBuilder = docFactory.newDocumentBuilder();
            
            Document document = docBuilder.newDocument();
            Element cleanup = document.createElement("cleanup_playlists");
            document.appendChild(cleanup);
            
            Element child = document.createElement("user_id_key");
            child.setTextContent(credentials.getUserID());
            cleanup.appendChild(child);
            child = document.createElement("user_client_key");
            child.setTextContent(credentials.getClientKey());
            cleanup.appendChild(child);
            
            log.debug("Calling post: " + documentToString(document));
            Document response = postXML(document,CLEANUP_URL,true);
            log.debug("Response: " + documentToString(response));
        } catch (Exception e) {
            log.error("Failed to start scan request",e);
        }
    }
   
	/*
	 * Server settings
	 */
    private boolean DEVELOPMENT = false;
	private String CURRENT_VERSION_NUMBER = "Maestro Connector 3.00mp";
	/**
	 * Instance fields initialise in declaration order, so `DEVELOPMENT` is set before `HOST` reads
	 * it, and `HOST` before the endpoint URLs below. A `maestro.host` system property overrides
	 * the chosen default.
	 */
	private String HOST = System.getProperty("maestro.host", (DEVELOPMENT) ? "http://www.dev-service.example" : "http://www.service.example");
	/**
	 * Each endpoint is fixed when the object is built; changing the system property later does not
	 * affect an existing instance.
	 */
	private String UPDATE_FILE_URL = HOST + "/xml_update_files.php";
	private String REMOVE_FILE_URL = HOST + "/xml_remove_file.php";
	private String LOGIN_URL = HOST + "/xml_login.php";
	private String LOGOUT_URL = HOST + "/xml_logout_auto.php";
	private String QUICK_LOGOUT_URL = HOST + "/quick_logout.php";
	private String AUTO_LOGIN_URL = HOST + "/xml_login_auto.php";
	private String PURGE_URL = HOST + "/xml_purge_online.php";
	private String CLEANUP_URL = HOST + "/xml_cleanup_playlists.php";
	private String SYNC_PLAYLIST_URL = HOST + "/xml_itunes_playlist.php";
	private String SCAN_START_URL = HOST + "/xml_scan_start.php";
    private String SCAN_END_URL = HOST + "/xml_scan_end.php";
	

	static {
	    // Runs once when the class loads and lowers the tag library's `java.util.logging` output
	    // to SEVERE, setting the parent logger and both child loggers explicitly.
	    Logger logger = Logger.getLogger("org.jaudiotagger");
	    logger.setLevel(Level.SEVERE);
	    logger = Logger.getLogger("org.jaudiotagger.audio");
        logger.setLevel(Level.SEVERE);
        logger = Logger.getLogger("org.jaudiotagger.audio.mp4");
        logger.setLevel(Level.SEVERE);
	}

    
}
