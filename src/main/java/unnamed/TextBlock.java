package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text from per-character sprites. Lowercase a-z is folded to uppercase while bit 1 of
 * props[4] is set, and text is word-wrapped only while bit 0x100 is set.
 */
public final class TextBlock extends Font
{
    /**
     * Mapping from Character to the Sprite used to draw it
     */
    public Hashtable glyphs;
    public String text;

    /**
     * Constructs a new empty TextBlock
     */
    public TextBlock()
    {
	glyphs = new Hashtable();
	text = "";
    }

    /**
     * Render this text block
     *
     * @param x x coordinate for the text block
     * @param y y coordinate for the text block
     * @param g graphics object to render into
     * @param align alignment for positioning
     */
    public final void paint(int x, int y, Graphics g, int align)
    {
	int yPos = 0;
	int xPos = 0;		
	Sprite img;
	char c;
	String line;

	// Perform alignment stuff
	if ((align & Graphics.BOTTOM) > 0) y -= getLineHeight();
	else if ((align & Graphics.VCENTER) > 0) y -= getLineHeight() >> 1;
	if ((align & Graphics.RIGHT) > 0) x -= getWidth();
	else if ((align & Graphics.HCENTER) > 0) x -= getWidth() >> 1;
	g.translate(x, y);

	String[] lines;
	int beginLine = 0;		
	int endLine;

	// set paging if needed
	if ((props[4] & 0x100) > 0) 
	{
	    lines = getLines(props[8]);

	    // save the number of total lines
	    props[11] = lines.length;
	    if (props[9] > 0) 
	    {
		beginLine = props[10];
		// With props[9] = 50 and a line height of 12, 50 / 12 = 4 lines are drawn starting at line
		// props[10], and a partial line is dropped.
		endLine = beginLine + props[9] / getLineHeight();
	    } 
	    else 
	    {
		endLine = lines.length;
	    }
	} 
	else 
	{
	    // Without the wrap bit the whole text is one line, so an embedded '\n' does not break it.
	    lines = new String[1];
	    lines[0] = text;
	    endLine = lines.length;
	}

	// do not go past the last available line
	if (endLine > lines.length) 
	{
	    endLine = lines.length;
	}
	
	for (int i = beginLine; i < endLine; i++) 
	{
	    xPos = 0;
	    line = lines[i];
	    for (int c1 = 0; c1 < line.length(); c1++) 
	    {
		c = line.charAt(c1);

		// Same fold as in the width methods: 'a' (97) - 32 = 'A' (65). Changing one place alone
		// makes measured and drawn widths differ.
		if ((props[4] & 1) > 0 && c >= 'a' && c <= 'z')
		{
			    c = (char)(c - 32);
		}
		if (c == ' ')
		    xPos += props[5];
		else 
		{   
		    img = (Sprite) glyphs.get(new Character(c));
		    if (img != null) 
		    {
			// Sprite props[2] and props[3] offset the glyph and props[7] is its advance.
			img.paint(xPos+img.props[2], yPos+img.props[3], g, 0);
			xPos += img.props[7];
		    }
		    xPos += props[6];
		}
	    }	    
	    yPos += getLineHeight();
	}

	g.translate(-x, -y);
	// Keeps only the uppercase bit, so the 0x100 wrap bit lasts for one paint and must be set
	// again before the next.
	props[4] = props[4] & 1; // turn this off
    }

    public final int getWidth()
    {
	Sprite img = null;
	int width;
	char c;
	width = 0;

	// Takes the widest wrapped line. Because paint clears the wrap bit, a call after paint
	// measures the text as one unwrapped line.
	if ((props[4] & 0x100) > 0) 
	{
	    String[] lines = getLines(props[8]);
	    String lstr;
	    for (int i = 0; i < lines.length; i++) 
	    {
		lstr = lines[i];
		width = Math.max(width, getLineWidth(lstr));
	    }
	} 
	else 
	{
	    for (int c1 = 0; c1 < text.length(); c1++) 
	    {
		c = text.charAt(c1);
		
		if ((props[4] & 1) > 0 && c >= 'a' && c <= 'z')
		{
			    c = (char)(c - 32);
		}

		// A space adds props[5] only. A known glyph adds its advance plus props[6], and an unknown
		// character adds nothing.
		if (c == ' ')
		{
		    width += props[5];
		}
		else 
		{   
		    img = (Sprite) glyphs.get(new Character(c));
		    if (img != null)
		    {
			width += img.props[7] + props[6];
		    }
		}
	    }
	}
	return width;
    }

    public final int getLineWidth(String l)
    {
	Sprite img = null;
	int width = 0;
	char c;

	for (int c1 = 0; c1 < l.length(); c1++) 
	{
	    c = l.charAt(c1);
		
	    if ((props[4] & 1) > 0 && c >= 'a' && c <= 'z')
	    {
			c = (char)(c - 32);
	    }
	    
	    if (c == ' ')
	    {
		width += props[5];
	    }
	    else 
	    {   
		img = (Sprite) glyphs.get(new Character(c));
		if (img != null)
		{
		    width += img.props[7] + props[6];
		}
	    }
	}
	return width;
    }

    private int measureChars(char[] chars, int start, int length)
    {
	Sprite img = null;
	int width = 0;
	char c;

	for (int c1 = start, end = start + length; c1 < end; c1++) 
	{
	    c = chars[c1];
		
	    if ((props[4] & 1) > 0 && c >= 'a' && c <= 'z')
	    {
			c = (char)(c - 32);
	    }
	    
	    if (c == ' ')
	    {
		width += props[5];
	    }
	    else 
	    {   
		img = (Sprite) glyphs.get(new Character(c));
		if (img != null)
		{
		    width += img.props[7] + props[6];
		}
	    }
	}
	return width;
    }
    
    
    /** finds width of entire text block
	@param text1 string to process
	@param width1 width of text block
	@return new width
    */
    public final int layoutWidth(String text1, int width1)
    {
	// Replaces the stored text as a side effect.
	text = text1;

	int w = 0;

	String[] lines = getLines(width1);
	
	for (int i = 0; i < lines.length; i++) 
	{
	    w = Math.max(w, getLineWidth(lines[i]));
	}
	
	return w;
    }

    /** A helper function to get Line Height
     */
    public final int getLineHeight()
    {
	// Line height comes from the '0' glyph, or from any glyph when that one is missing.
	Sprite img = (Sprite)glyphs.get(new Character('0'));
	if(img == null && !glyphs.isEmpty()) img = (Sprite)glyphs.elements().nextElement();
	int lh = 0;
	if(img != null) lh = props[7] + img.props[8];
	return lh;
    }

    /** finds height of entire text block
	@param text1 string to process
	@param width1 width of text block
	@return new height
    */
    public final int layoutHeight(String text1, int width1)
    {
	// Also replaces the stored text. For example, 3 lines at height 12 give 36.
	text = text1;
	int h;

	String[] lines = getLines(width1);
	
	h = getLineHeight();
	
	return h * lines.length;
    }
    
    /** Readies the glyphs for measuring, as the input box does before it measures its text up
	to the cursor: a glyph without an image gets the one its props[4] names from the renderer,
	and a width or height that is not positive is filled from that image, as paint would do on
	the glyph's first draw. getLineWidth then gives the widths paint draws.
    */
    public final void prepare()
    {
	Sprite img;
	for (Enumeration e = glyphs.elements(); e.hasMoreElements();)
	{
	    img = (Sprite) e.nextElement();
	    if (img.source == null)
	    {
		img.source = GameScreen.renderer.getTextureRef(img.props[4]);
	    }
	    if (img.source != null)
	    {
		if (img.props[7] <= 0) img.props[7] = img.source.getWidth();
		if (img.props[8] <= 0) img.props[8] = img.source.getHeight();
	    }
	}
    }

    public final void release()
    {
	// Later paint or measure calls throw NullPointerException.
	glyphs = null;
	text = null;
	super.release();
    }
    
    /** Splits the current text into an array of lines 
      * 
      */
    private String[] getLines(int layoutWidth)
    {
	char[][] l1;
	l1 = splitWords(text.toCharArray(), layoutWidth);

	String[] s;
	s = new String[l1.length];
	for (int i = 0; i < l1.length; i++)
	{
	    s[i] = new String(l1[i]);
	}
	return s;
    }


    public final String[] splitLines(int w, String str)
    {
	char[][] l1;
	l1 = splitWords(str.toCharArray(), w);

	String[] s;
	s = new String[l1.length];
	for (int i = 0; i < l1.length; i++)
	{
	    s[i] = new String(l1[i]);
	}
	return s;
    }

    public final int countLines(String str, int w)
    {
	char[][] l1;
	l1 = splitWords(str.toCharArray(), w);

	String[] s;
	s = new String[l1.length];
	for (int i = 0; i < l1.length; i++)
	{
	    s[i] = new String(l1[i]);
	}
	return s.length;
    }


    private char[][] splitWords(char[] str, int layoutWidth) 
    {
	int size = str.length;
	Vector v = new Vector(10);
	boolean chop;
	char c;
	// Empty input still yields one empty line, so countLines("") returns 1.
	if (str.length == 0)
	{
	    v.addElement(str);
	}
	else
	{	    
	    StringBuffer s;
	    int begin, spot, i = 0;

	    s = new StringBuffer();
	    begin = 0;
	    spot = -1;
	    for (i = 0; i < size; i++) 
	    {
		c = str[i];
		// A newline always ends the line and is not kept in it.
		chop = c == '\n';
		if (!chop)
		{
		    s.append(c);
		}
		// Breaks are tested only at a space, a newline or the last character, measuring from begin
		// through i inclusive.
		if (c == ' ' || i == size - 1 || c == '\n') 
		{
		    // A line whose width equals layoutWidth also counts as too wide.
		    if (measureChars(str, begin, i + 1 - begin) >= layoutWidth) 
		    {
			if (spot != -1) 
			{
			    // Backs up to the last space that fitted: the text from that space on is dropped
			    // and scanning resumes after it.
			    s.delete(spot - begin, i - begin + 1);
			    i = spot;
			} 
			else 
			{
			    // With no space to back up to, the word is cut after the shortest prefix whose
			    // width reaches layoutWidth, and at least one character is kept.
			    for (int j = 1; j < i - begin; j++) 
			    {
				if (measureChars(str, begin, j) >= layoutWidth) 
				{
				    s.delete(j, i - begin + 1);
				    i = begin + j - 1;
				}
			    }
			}
			chop = true;
		    } 
		    else if (i == size - 1 || c == '\n') 
		    {
			chop = true;
		    } 
		    else 
		    {
			// Remembers the last space at which the line still fits.
			spot = i;
		    }
		}
		
		if (chop) 
		{
		    char[] sc;
		    sc = new char[s.length()];
		    s.getChars(0, sc.length, sc, 0);
		    s = new StringBuffer();
		    v.addElement(sc);
		    spot = -1;
		    begin = i + 1;
		}
	    }
	}

	char[][] r2 = new char[v.size()][];
	for (int i = 0; i < v.size(); i++)
	{
	    r2[i] = (char[])v.elementAt(i);
	}
	return r2;
    }
}
