/*
 * Declares the callbacks through which results reach a handler: updates to an item's items, name,
 * size, position, labels, value, text, title, colour or property table, showing, hiding, removing
 * or clearing it, and passing score entries on. The interface holds no state and fixes no call
 * order.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Callbacks addressed by an integer event code, the id of the request they answer. showMessage is
 * the only one without it.
 */
public interface MessageHandler {

    public void setItems(int eventCode,Vector props);
    public void setName(int eventCode,String value);

    public void setSize(int eventCode,int value);
    public void setPosition(int eventCode,int value);
    public void setLabels(int eventCode,String text1,String text2);
    public void setValue(int eventCode,int value);
    public void setText(int eventCode,String value);

    public void setTitle(int eventCode,String value);
    public void setColor(int eventCode,int value);

    public void setProperties(int eventCode,Hashtable props,boolean add);
    public void showItem(int eventCode);
    public void hideItem(int eventCode);

    public void sendMessageTo(int eventCode,ScoreTable source,String EventName,int view);
    /**
     * Carries one ranked score entry, given as its rank, nick and score.
     */
    public void sendMessage(int eventCode,int rank,String nick,int score);

    public void removeItem(int eventCode);
    public void clearItem(int eventCode);

    public void showMessage(String text);

}
