package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A ranked score list: the local high scores GameScreen keeps in the record store (menu 615), and
 * the table the score server sends for getHighScore (menu 610). Row i is positions[i], names[i]
 * (null when the entry has no name) and scores[i]; rank is the player's own place, 0 or less when
 * not ranked.
 */
public final class ScoreTable {
    public int count;
    public int rank;
    public int[] positions;
    public String[] names;
    public int[] scores;

    /**
     * Reads the server's table, the part of the getHighScore reply after the return code: int
     * rank, int count, then count rows of int position, UTF name ("" for no name) and int score.
     * Closes the stream.
     *
     * @return the number of rows, or -1 when the table could not be read (it is then left empty).
     */
    public int readFrom(DataInputStream in) {
        try {
            final int readRank = in.readInt();
            final int readCount = in.readInt();
            if (readCount < 0) {
                throw new IOException();
            }
            final int[] readPositions = new int[readCount];
            final String[] readNames = new String[readCount];
            final int[] readScores = new int[readCount];
            for (int i = 0; i < readCount; ++i) {
                readPositions[i] = in.readInt();
                readNames[i] = in.readUTF();
                if (readNames[i].length() == 0) {
                    readNames[i] = null;
                }
                readScores[i] = in.readInt();
            }
            rank = readRank;
            count = readCount;
            positions = readPositions;
            names = readNames;
            scores = readScores;
            return count;
        } catch (IOException e) {
            count = 0;
            positions = new int[0];
            names = new String[0];
            scores = new int[0];
            return -1;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
