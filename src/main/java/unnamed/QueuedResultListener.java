/*
 * Turns each MessageHandler call into an Object array that holds an opcode from 0 to 16 and then
 * the call's arguments, and appends it to a vector under that vector's lock, so calls may come
 * from any thread. dispatch later replays the entries in arrival order on a destination handler,
 * on whatever thread calls it. The opcode each enqueueing method uses must match the dispatch case
 * that unpacks it, with the same argument order. Each dispatch delivers only the entries counted
 * when the previous dispatch ended, so a queued call reaches the destination one dispatch later.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A MessageHandler that buffers messages for later dispatch to another MessageHandler -- this a good means of enforcing
 * safe concurrency for a result listener.
 */
public final class QueuedResultListener implements MessageHandler {
  /**
   * Shared by the enqueueing threads and the dispatching thread. Every read and write of it, and
   * of ready, happens inside a block synchronized on this vector.
   */
  private Vector pendingResults = new Vector();
  /** How many of the oldest entries the next dispatch delivers. */
  private int ready;

  public final void sendMessage(int id, int result, String text, int score) {
    // The layout is opcode, id, then the remaining arguments in parameter order. Ints are boxed to
    // fit the Object array and are unboxed again by the matching dispatch case.
    enqueue(new Object[] { new Integer(0), new Integer(id), new Integer(result), text, new Integer(score)});
  }

  public final void setPosition(int id, int value) {
    enqueue(new Object[] { new Integer(1), new Integer(id), new Integer(value)});
  }

  public final void sendMessageTo(int id, ScoreTable st, String levelName, int levelType) {
    enqueue(new Object[] { new Integer(2), new Integer(id), st, levelName, new Integer(levelType)});
  }

  public final void removeItem(int id) {
    enqueue(new Object[] { new Integer(3), new Integer(id)});
  }

  public final void setText(int id, String name) {
    enqueue(new Object[] { new Integer(4), new Integer(id), name});
  }

  public final void setValue(int id, int resultCode) {
    enqueue(new Object[] { new Integer(5), new Integer(id), new Integer(resultCode)});
  }

  public final void setName(int id, String arg) {
    enqueue(new Object[] { new Integer(6), new Integer(id), arg});
  }

  public final void hideItem(int id) {
    enqueue(new Object[] { new Integer(7), new Integer(id)});
  }

  public final void setSize(int id, int value) {
    enqueue(new Object[] { new Integer(8), new Integer(id), new Integer(value)});
  }

  public final void showItem(int id) {
    enqueue(new Object[] { new Integer(9), new Integer(id)});
  }

  public final void setItems(int id, Vector items) {
    enqueue(new Object[] { new Integer(10), new Integer(id), items});
  }

  public final void clearItem(int id) {
    enqueue(new Object[] { new Integer(11), new Integer(id)});
  }

  public final void setLabels(int id, String nick, String pass) {
    enqueue(new Object[] { new Integer(12), new Integer(id), nick, pass});
  }

  public final void setColor(int id, int result) {
    enqueue(new Object[] { new Integer(13), new Integer(id), new Integer(result)});
  }

  public final void setProperties(int id, Hashtable props, boolean overall) {
    enqueue(new Object[] { new Integer(14), new Integer(id), props, new Boolean(overall)});
  }

  public final void setTitle(int id, String message) {
    enqueue(new Object[] { new Integer(15), new Integer(id), message});
  }

  public final void showMessage(String message) {
    // This is the only entry without an id, so the message sits at index 1 instead of 2.
    enqueue(new Object[] { new Integer(16), message});
  }

  private void enqueue(Object value) {
    synchronized (this.pendingResults) {
      this.pendingResults.addElement(value);
    }
  }

  /**
   * Calls methods corresponding to the previously queued commands, using pending arguments
   */
  public final void dispatch(MessageHandler dest) {
    Object[] item = null;
    int op = -1;

    // op starts at -1, so the first pass through the switch hits the default case and goes
    // straight to fetching an entry.
    do {
      // Destination calls run outside the lock, so a handler may queue new entries during dispatch
      // without blocking. Those entries join the batch counted when this call ends.
      switch (op) {
        case 0:
          dest.sendMessage(((Integer) item[1]).intValue(), ((Integer) item[2]).intValue(), (String) item[3],
              ((Integer) item[4]).intValue());
          break;
        case 1:
          dest.setPosition((Integer) item[1], (Integer) item[2]);
          break;
        case 2:
          dest.sendMessageTo(((Integer) item[1]).intValue(), (ScoreTable) item[2], (String) item[3],
              ((Integer) item[4]).intValue());
          break;
        case 3:
          dest.removeItem((Integer) item[1]);
          break;
        case 4:
          dest.setText(((Integer) item[1]).intValue(), (String) item[2]);
          break;
        case 5:
          dest.setValue((Integer) item[1], (Integer) item[2]);
          break;
        case 6:
          dest.setName(((Integer) item[1]).intValue(), (String) item[2]);
          break;
        case 7:
          dest.hideItem((Integer) item[1]);
          break;
        case 8:
          dest.setSize((Integer) item[1], (Integer) item[2]);
          break;
        case 9:
          dest.showItem((Integer) item[1]);
          break;
        case 10:
          dest.setItems(((Integer) item[1]).intValue(), (Vector) item[2]);
          break;
        case 11:
          dest.clearItem((Integer) item[1]);
          break;
        case 12:
          dest.setLabels(((Integer) item[1]).intValue(), (String) item[2], (String) item[3]);
          break;
        case 13:
          dest.setColor((Integer) item[1], (Integer) item[2]);
          break;
        case 14:
          dest.setProperties(((Integer) item[1]).intValue(), (Hashtable) item[2], ((Boolean) item[3]).booleanValue());
          break;
        case 15:
          dest.setTitle((Integer) item[1], (String) item[2]);
          break;
        case 16:
          dest.showMessage((String) item[1]);
          break;
        default:
          break;
      }

      // Get next waiting event
      synchronized (this.pendingResults) {
        // Entries are taken from index 0, so delivery keeps arrival order. For example, if three
        // entries were counted last time and two more were queued since, this call delivers three
        // and then sets ready to two.
        if (this.ready > 0) {
          item = (Object[]) this.pendingResults.elementAt(0);
          this.pendingResults.removeElementAt(0);
          --this.ready;
          op = ((Integer) item[0]).intValue();
        } else {
          // Entries queued since the previous call wait for the next one. GameScreen calls this
          // right after the key that sent a request has asked for the wait screen (1030); a reply
          // dispatched in that same frame would ask for its screen while that one is being built,
          // and such a request is dropped.
          this.ready = this.pendingResults.size();
          op = -1;
        }
      }
    } while (op != -1);
  }
}
