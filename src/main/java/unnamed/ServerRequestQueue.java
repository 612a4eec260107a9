/*
 * Runs one worker thread, started by the constructor, that performs server requests one at a time
 * in submission order and reports each outcome to the MessageHandler given with the request. The
 * public methods are synchronized on the instance; each appends one entry to each of four parallel
 * vectors, takes an id from a static counter and wakes the worker with notify. Arguments travel as
 * one string joined with '|' and are split again in run, before the matching helper opens an HTTP
 * exchange through ConnectionHelper or ScoreService. Listener methods are called on the worker
 * thread with the request's id, and not at all once stopped is true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Manages outbound server requests (via separate worker thread), such as high-score tables and nickname lookups. Queues
 * operations and results, and notifies the result listener on completion (or failure) of requests submitted.
 */
public final class ServerRequestQueue implements Runnable {
  // Operation types for pending requests
  private static final Integer OP_FETCH_SCORES = new Integer(-1);
  private static final Integer OP_FETCH_NICKNAME = new Integer(-2);
  private static final Integer OP_SET_NICKNAME = new Integer(-3);
  private static final Integer OP_RATE_GAME = new Integer(-4);
  private static final Integer OP_RECOMMEND_GAME = new Integer(-5);
  private static final Integer OP_REGISTER = new Integer(-6);
  private static final Integer OP_USER_STATS = new Integer(-7);
  private static final Integer OP_SUBMIT_SCORE = new Integer(-8);

  // Pending request queues
  private Vector pendingOps = new Vector();
  /**
   * The vectors are parallel: the same index in each holds the opcode, listener, argument string
   * (or null) and id of one request.
   */
  private Vector pendingListeners = new Vector();
  private Vector pendingArgs = new Vector();
  private Vector pendingIds = new Vector();

  /**
   * Volatile because it is read on the worker thread. When true, results are no longer delivered,
   * and the worker returns the next time it wakes or reaches the top of its loop.
   */
  private volatile boolean stopped = false;
  /**
   * Shared by all instances and pre-incremented, so the first request gets id 1.
   */
  private static int requestCounter = 0;

  public ServerRequestQueue(MIDlet midlet) {
    ConnectionHelper.setMidlet(midlet);
    // The worker starts at once and blocks in wait until the first request is queued.
    Thread worker = new Thread(this);
    worker.start();
  }

  /**
   * Submit a score for inclusion in the appropriate high score table
   */
  public final synchronized int submitScore(int score, String playerName, String levelName, MessageHandler listener) {
  	this.pendingOps.addElement(OP_SUBMIT_SCORE);
  	this.pendingListeners.addElement(listener);
  	String arg = "";
  	if (playerName != null) {
  		arg = playerName;
  	}
  	// For example, score 120, player "p" and level "L2" give "120|p|L2". A null player gives
  	// "120|", and a null level leaves out the third field.
  	arg = String.valueOf(score) + "|" + arg;
  	
  	if (levelName != null) {
  		arg = arg + "|" + levelName;
  	}
  	this.pendingArgs.addElement(arg);
  	this.pendingIds.addElement(new Integer(++requestCounter));
  	notify();
  	
  	// The id is read while still holding the lock, so it is the one just assigned to this request.
  	return requestCounter;
  }
  
  /**
   * Fetch a high-score table from the server
   */
  public final synchronized void requestScores(String levelName, int levelType, MessageHandler listener) {
    pendingOps.addElement(OP_FETCH_SCORES);
    pendingListeners.addElement(listener);
    String arg = "";
    if (levelName != null) {
    	arg = levelName;
    }
    // A null level name gives an empty first field, e.g. "|3", which run splits at the first '|'.
    arg = arg + "|" + String.valueOf(levelType);
    pendingArgs.addElement(arg);
    pendingIds.addElement(new Integer(++requestCounter));
    notify();
  }

  /**
   * Request the stored nickname
   */
  public final synchronized void requestNickname(MessageHandler listener) {
    pendingOps.addElement(OP_FETCH_NICKNAME);
    pendingListeners.addElement(listener);
    // The null argument keeps the four vectors the same length even though this request needs no
    // data.
    pendingArgs.addElement(null);
    pendingIds.addElement(new Integer(++requestCounter));
    notify();
  }

  /**
   * Send registration information to the server
   */
  public final synchronized void requestRegister(String nick, String pass, MessageHandler listener) {
    pendingOps.addElement(OP_REGISTER);
    pendingListeners.addElement(listener);
    String arg = nick;
    if (pass != null) {
    	// With a password the string is "nick|pass"; without one it is just the nick. run splits
    	// it at the last '|'.
    	arg = arg + "|" + pass;
    }
    pendingArgs.addElement(arg);
    pendingIds.addElement(new Integer(++requestCounter));
    notify();
  }

  /**
   * Queue a rating for the specified game on the server.
   * @param rating The rating to send
   * @param username Optional user name sent with the rating
   * @param listener Listener for the result
   */
  public final synchronized void queueRateGame(int rating, String username, MessageHandler listener) {
    pendingOps.addElement(OP_RATE_GAME);
    pendingListeners.addElement(listener);
    // For example, rating 4 with user "p" becomes "4|p", and with no user just "4".
    String arg = Integer.toString(rating);
    if (username != null) {
      arg = arg + "|" + username;
    }
    pendingArgs.addElement(arg);
    pendingIds.addElement(new Integer(++requestCounter));
    notify();
  }

  /**
   * Request a recommendation of some other game(s) on the server
   */
  public final synchronized void requestRecommendations(MessageHandler listener) {
    pendingOps.addElement(OP_RECOMMEND_GAME);
    pendingListeners.addElement(listener);
    pendingArgs.addElement(null);
    pendingIds.addElement(new Integer(++requestCounter));
    notify();
  }

  /**
   * Worker thread, always running. Services the request queues and thread is notified when a new request is queued.
   */
  public final void run() {
    MessageHandler listener;
    Integer op;
    String arg;
    int id;

    // Service queued requests 
    while (!this.stopped) {
      // Retrieve a pending request; wait if there is none pending.
      synchronized (this) {
        // Wait while nothing is pending
        while (this.pendingOps.size() == 0) {
          // wait releases this instance's lock until a submitting method calls notify. The loop
          // tests the size again because waking does not guarantee that an entry is present.
          try {
            this.wait();
          } catch (InterruptedException ie) {
            // Ignore (continue waiting)
          }
          // Checked after every wake-up, so the worker can end while nothing is queued.
          if (this.stopped) {
            return;
          }
        }

        // Take the oldest request off the queues
        op = (Integer) this.pendingOps.elementAt(0);
        // Reading and removing index 0 of all four vectors in one locked block keeps them aligned
        // and serves the oldest request first. The network work below runs outside the lock, so
        // callers can keep queueing.
        listener = (MessageHandler) this.pendingListeners.elementAt(0);
        arg = (String) this.pendingArgs.elementAt(0);
        id = ((Integer) this.pendingIds.elementAt(0)).intValue();
        this.pendingOps.removeElementAt(0);
        this.pendingListeners.removeElementAt(0);
        this.pendingArgs.removeElementAt(0);
        this.pendingIds.removeElementAt(0);
      }

      // Opcodes are compared by reference. This matches only because the submitting methods queue
      // these same constant instances; a new Integer of equal value would match no branch.
      if (op == OP_FETCH_SCORES) { // FETCH SCORES
      	int div = arg.indexOf("|");
      	// For example, "L2|3" gives div 2, level "L2" and type 3.
      	String levelName = arg.substring(0, div);
      	int levelType = Integer.parseInt(arg.substring(div + 1));
      	DataInputStream result = ScoreService.fetchHighScore(levelType, 10, levelName);
        if (result != null) {
          ScoreTable highScore = new ScoreTable();
          // A readFrom result of -1 or less counts as a failed read and is reported through
          // removeItem, the same way as a null stream.
          if (highScore.readFrom(result) > -1 && !this.stopped) {
            listener.sendMessageTo(id, highScore, levelName, levelType);
          } else if (!this.stopped) {
            listener.removeItem(id);
          }
        } else if (!this.stopped) {
          listener.removeItem(id);
        }
      } else if (op == OP_FETCH_NICKNAME) { // REQUEST NICKNAME
        StringBuffer buff = new StringBuffer();
        // A positive result means the nickname was written into buff. Zero or a negative code is
        // passed on through setValue.
        int result = ScoreService.lookupUserProp("nickname", buff);
        if (!this.stopped) {
          if (result > 0) {
            listener.setText(id, buff.toString());
          } else {
            listener.setValue(id, result);
          }
        }
      } else if (op == OP_SET_NICKNAME) { // SET NICKNAME
        int result = ScoreService.setUserProp("nickname", arg);
        if (!this.stopped) {
          if (result > 0) {
            listener.setName(id, arg);
          } else {
            listener.hideItem(id);
          }
        }
      } else if (op == OP_RATE_GAME) { // SEND RATING
      	// With a '|', the part before it is the rating and the rest is the user name. Without one,
      	// the whole string is the rating. On success the listener gets the rating back through
      	// setSize.
      	int div = arg.indexOf("|");
      	int rating;
      	String name = null;
      	if (div != -1) {
	      	rating = Integer.parseInt(arg.substring(0, div));
	      	name = arg.substring(div + 1);
      	} else {
      		rating = Integer.parseInt(arg);
      	}
      	int result = sendRating(rating, name);
      	if (!this.stopped) {
      		if (result > 0) {
      			listener.setSize(id, rating);
      		} else {
      			listener.showItem(id);
      		}
      	}
      } else if (op == OP_RECOMMEND_GAME) { // REQUEST RECOMMENDATION
        Vector recommendations = fetchRecommendations();
        if (!this.stopped) {
          if (recommendations != null) {
            listener.setItems(id, recommendations);
          } else {
            listener.clearItem(id);
          }
        }
      } else if (op == OP_REGISTER) { // REGISTER PLAYER
      	// "n|pw" gives nick "n" and password "pw". With no '|', the whole string is the nick and
      	// pass stays null. A result of 0 or more counts as success.
      	int div = arg.lastIndexOf('|');
      	String nick = arg;
      	String pass = null;
      	if (div > -1) {
	      	nick = arg.substring(0, div);
	      	pass = arg.substring(div + 1);
      	}
      	int result = registerUser(nick, pass);
      	if (!this.stopped) {
      		if (result >= 0) {
      			listener.setLabels(id, nick, pass);
      		} else {
      			listener.setColor(id, result);
      		}
      	}
      	
      } else if (op == OP_USER_STATS) { // RETRIEVE USER STATS
      	// props is null when the exchange failed or the status was not positive, and empty when
      	// the server sent zero pairs. The boolean tells the listener whether arg was the empty or
      	// "GLOBAL_VIEW" id.
      	Hashtable props = fetchUserStats(arg);
      	if (!this.stopped) {
      		if (props != null) {
      			if (props.size() != 0) {
      				listener.setProperties(id, props, arg.equals("") || arg.equals("GLOBAL_VIEW"));
      			} else {
      				listener.setTitle(id, "Statistics are not available.");
      			}
      		} else {
      			listener.setTitle(id, "Sorry, unable to retrieve user statistics.");
      		}
      	}
      } else if (op == OP_SUBMIT_SCORE) { // SUBMIT SCORE
      	StringBuffer response = new StringBuffer();
      	
      	// For "120|p|L2", div is 3 and div2 is 5, giving score 120, player "p" and level "L2". For
      	// "120|", div2 is -1, so the player is "" and the level stays null.
      	int div = arg.indexOf("|");
      	int div2 = arg.indexOf("|", div + 1);
      	int score = Integer.parseInt(arg.substring(0, div));
      	String levelName = null;
      	String playerName;
      	if (div2 != -1) {
      		playerName = arg.substring(div + 1, div2);
      		levelName = arg.substring(div2 + 1);
      	} else {
      		playerName = arg.substring(div + 1);
      	}
      	
      	// The server's reply text is written into response. A result of 0 or more goes to
      	// sendMessage with that text; a negative result goes to setPosition with the score that
      	// was sent.
      	int result = ScoreService.addHighScore(score, playerName, levelName, response);
      	if (!this.stopped) {
          if (result >= 0) {
            listener.sendMessage(id, result, response.toString(), score);
          } else {
            listener.setPosition(id, score);
          }
        }
      }
    }
  }

  /**
   * Sends the command name and the stats id, then reads an int status. A positive status is
   * followed by a count and that many UTF key/value pairs. Any exception, including a negative
   * count, makes the result null.
   */
  private static Hashtable fetchUserStats(String statsID) {
  	HttpConnection connection = null;
  	DataInputStream inStream = null;
  	DataOutputStream outStream = null;
  	
  	Hashtable result = null;
  	
  	try {
  		connection = ConnectionHelper.openConnection();
  		outStream = ConnectionHelper.openOutput(connection, 1);
  		outStream.writeUTF("M7GetUserStats");
  		outStream.writeUTF(statsID);
  		inStream = ConnectionHelper.openInput(connection);
  		int presult = inStream.readInt();
  		// A status of zero or less leaves result null, the same as a failure.
  		if (presult > 0) {
  			int count = inStream.readInt();
  			if (count < 0) {
  				throw new IOException();
  			}
  			result = new Hashtable();
  			for (int i = 0; i < count; i++) {
  				String key = inStream.readUTF();
  				String value = inStream.readUTF();
  				result.put(key, value);
  			}
  		}
  	}	catch (Exception e) {
  		result = null;
		} finally {
			// Streams are closed before the connection, and each close ignores its own IOException
			// so the later closes still run.
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {}
			}
			
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {}
			}
			
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {}
			}
		}
		
		return result;
	}

  /**
   * Send a rating to the server
   */
  private static int sendRating(int rating, String username) {
  	// Returns the server's int reply, or 0 if anything throws before it is read; run treats only a
  	// positive value as success.
  	HttpConnection connection = null;
  	DataInputStream inStream = null;
  	DataOutputStream outStream = null;
  	
  	int result = 0;
  	
  	try {
  		connection = ConnectionHelper.openConnection();
  		outStream = ConnectionHelper.openOutput(connection, 1);
  		outStream.writeUTF("M7RateGame");
  		outStream.writeInt(rating);
  		// The user name field is written only when present, so the request body has either one or
  		// two fields after the command.
  		if (username != null) {
  			outStream.writeUTF(username);
  		}
  		inStream = ConnectionHelper.openInput(connection);
  		result = inStream.readInt();
  	} catch (Exception e) {
  	} finally {
  		if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {}
			}
			
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {}
			}
			
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {}
			}
  	}
  	return result;
  }

  /**
   * Fetch (possible empty) recommendations from the server
   */
  private static Vector fetchRecommendations() {
  	// Returns a possibly empty vector of names, or null on any exception, a negative count, or a
  	// status that is not positive.
  	HttpConnection connection = null;
  	DataInputStream inStream = null;
  	DataOutputStream outStream = null;
  	
  	Vector result = null;
  	
  	try {
  		connection = ConnectionHelper.openConnection();
  		outStream = ConnectionHelper.openOutput(connection, 1);
  		outStream.writeUTF("M7RecommendGame");
  		inStream = ConnectionHelper.openInput(connection);
  		int presult = inStream.readInt();
  		if (presult > 0) {
  			int count = inStream.readInt();
  			if (count < 0) {
  				throw new IOException();
  			}
  			result = new Vector();
  			for (int i = 0; i < count; i++) {
  				String name = inStream.readUTF();
  				result.addElement(name);
  			}
  		}
  	}	catch (Exception e) {
  		result = null;
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {}
			}
			
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {}
			}
			
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {}
			}
		}
		
		return result;
  }
  
  /**
   * Returns the server's int reply, or -1 if anything throws first; run treats 0 or more as
   * success and passes negatives to setColor.
   */
  private static int registerUser(String nick, String pass) {
  	HttpConnection connection = null;
  	DataInputStream inStream = null;
  	DataOutputStream outStream = null;
  	
  	int result = -1;
  	
  	try {
  		connection = ConnectionHelper.openConnection();
  		outStream = ConnectionHelper.openOutput(connection, 1);
  		outStream.writeUTF("M7Register");
  		outStream.writeUTF(nick);
  		// The password field is written only when present, as in the rating request.
  		if (pass != null) {
  			outStream.writeUTF(pass);
  		}
  		inStream = ConnectionHelper.openInput(connection);
  		result = inStream.readInt();
  	} catch (Exception e) {
  	} finally {
  		if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {}
			}
			
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {}
			}
			
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {}
			}
  	}
  	return result;
  }
}
