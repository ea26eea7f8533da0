import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.StringTokenizer;

/**
 * Scrolling panel that lays out a scenario briefing into an off-screen image the panel width minus
 * a 16 pixel scroll-bar strip, then blits the visible slice.
 */
final class BriefingPanel extends Panel implements ActionListener, AdjustmentListener
{
	private Scenario s;
	private LaserSquad ls;
	private Image OffScreenImage;
	private Graphics offgraphics;
	private static Font fTitle = new Font("Arial", Font.BOLD, 18);
	private static Font fText = new Font("Arial", Font.PLAIN, 16);
	private static Font fHead = new Font("Arial", Font.BOLD, 16);
	private int imageHeight=0;
	
	private int W=-1, H=-1;	// Previous width/height of this panel (the last time setBounds was called)
	private Button okButton;
	private Scrollbar sb;
	
    public BriefingPanel(Scenario s, LaserSquad ls)
	{
		this.s = s;
		this.ls = ls;
		okButton = new Button("OK");
		okButton.addActionListener(this);
		add(okButton);
		sb = new Scrollbar(Scrollbar.VERTICAL);
		sb.addAdjustmentListener(this);
		add(sb);
    }

	public void setBounds(int X, int Y, int w, int h)
	{
		// Only rebuild the image when the size changes, so repeated setBounds calls with the same
		// size cost nothing.
		if (w!=W || h!=H)
		{
			W = w; H = h;
			OffScreenImage = createImage(w, h);
			offgraphics = OffScreenImage.getGraphics();
			RepaintOffScreenImage();
			repaint();
		}

		super.setBounds(X, Y, w, h);
	}

	/**
	 * Two passes over the same text: the first only measures to find the image height, the second
	 * draws. Any change to wrapping, fonts or spacing must be made in both passes or the text will
	 * be clipped or leave empty space.
	 */
	private void RepaintOffScreenImage()
	{
		int x, y, overallrequiredheight;
		FontMetrics fm;
		
		// We need to check how big a Graphics / image we are going to need first, therefore we need
		// to know what fonts we are doing things with ahead-of-time!
		
		x=5;
		y = 0;
		
		offgraphics.setFont(fTitle);
		fm = offgraphics.getFontMetrics();
		y += fm.getLeading()+fm.getAscent();
		
		// The gap below the title uses the title font's height
		offgraphics.setFont(fHead);
		// fm still holds the title metrics here, so this gap is two title-font lines, matching the
		// drawing pass.
		y += fm.getHeight()+fm.getHeight();

		offgraphics.setFont(fText);
		fm = offgraphics.getFontMetrics();
		y += fm.getHeight();
		int spacewidth = fm.stringWidth(" ");
		
		// Returning delimiters means tokens alternate word, delimiter; each iteration takes one
		// word and peeks at the following delimiter. A delimiter where a word should be (two
		// spaces or newlines in a row) stands as an empty word followed by itself.
		StringTokenizer st = new StringTokenizer(s.Briefing[1], " \n", true);	// Break at words and spaces

		while (st.hasMoreTokens())
		{
			String nexttoken = st.nextToken();
			String nextextratoken = null;
			if (nexttoken.equals(" ") || nexttoken.equals("\n"))
			{
				nextextratoken = nexttoken;
				nexttoken = "";
			}
			else if (st.hasMoreTokens()) nextextratoken = st.nextToken();
			
			// Wrap before the word if it plus one space would pass the scroll-bar edge; a single
			// word wider than the line still overflows on its own line.
			if (x+fm.stringWidth(nexttoken)+spacewidth > W-16)	// Too long for one line (-16 because we'll have a scroll-bar displayed)
			{
				x = 5;
				y += fm.getHeight();
			}
			
			// Measure this word on this line
			x += spacewidth+fm.stringWidth(nexttoken);
			
			if (nextextratoken!=null && nextextratoken.equals("\n"))	// Whether required or not, we've got a newline
			{
				y += fm.getHeight();
				x = 5;
			}
		}

		// Close a partly filled final line so the following gap starts below it.
		if (x!=5) y += fm.getHeight();	// We're not at beginning of line but we're done now

		y += fm.getHeight();

		offgraphics.setFont(fHead);
		offgraphics.setFont(fText);
		fm = offgraphics.getFontMetrics();
		y += fm.getHeight();
		
		int maxteamnamewidth=0;
		// Widest team name sets the indent of the second column, so every team's text lines up
		// after its "Name:" label.
		for(int t=0;t<s.Teams.length;t++)
			if(maxteamnamewidth < fm.stringWidth(s.Teams[t].name))
				maxteamnamewidth = fm.stringWidth(s.Teams[t].name);

		int startsecondcol = maxteamnamewidth+fm.stringWidth(": ")+5;
		
		for(int t=0;t<s.Teams.length;t++)
		{
			x = startsecondcol;
			// Briefing layout: 0 title, 1 introduction, then one deployment entry per team, then
			// one victory entry per team, so Briefing must hold at least 2 + 2 * Teams.length
			// strings.
			st = new StringTokenizer(s.Briefing[2+t], " ");	// Break at words
			while (st.hasMoreTokens())
			{
				String nexttoken = st.nextToken();
				
				if (x+fm.stringWidth(nexttoken)+spacewidth > W-16)	// Too long for one line (-16 because we'll have a scroll-bar displayed)
				{
					x = startsecondcol;
					y += fm.getHeight();
				}
				
				// Measure this word on this line
				x += spacewidth+fm.stringWidth(nexttoken);
			}
			if (x!=startsecondcol) y += fm.getHeight();	// We're not at beginning of line but we're done now
		}

		y += fm.getHeight();

		offgraphics.setFont(fHead);
		offgraphics.setFont(fText);
		fm = offgraphics.getFontMetrics();
		y += fm.getHeight();
		
		for(int t=0;t<s.Teams.length;t++)
		{
			x = startsecondcol;
			st = new StringTokenizer(s.Briefing[2+t+s.Teams.length], " ");	// Break at words
			while (st.hasMoreTokens())
			{
				String nexttoken = st.nextToken();
				
				if (x+fm.stringWidth(nexttoken)+spacewidth > W-16)	// Too long for one line (-16 because we'll have a scroll-bar displayed)
				{
					x = startsecondcol;
					y += fm.getHeight();
				}
				
				// Measure this word on this line
				x += spacewidth+fm.stringWidth(nexttoken);
			}
			if (x!=startsecondcol) y += fm.getHeight();	// We're not at beginning of line but we're done now
		}

		// 30 pixels below the text hold the 25 pixel OK button placed in paint.
		overallrequiredheight = y+30;	// Allow for the "OK" button
		imageHeight=overallrequiredheight;
		// Replaces the panel-sized image from setBounds with one sized to the content, so it can
		// be taller than the panel and scrolled.
		OffScreenImage = createImage(W-16, overallrequiredheight);
		offgraphics = OffScreenImage.getGraphics();
		
		offgraphics.setColor(new Color(240, 240, 240));
		offgraphics.fillRect(0, 0, W-16, overallrequiredheight);
		offgraphics.setColor(Color.BLACK);

		y = 0;

		offgraphics.setFont(fTitle);
		fm = offgraphics.getFontMetrics();
		y += fm.getLeading()+fm.getAscent();
		
		x=5;
		offgraphics.drawString(s.Briefing[0], x, y);	// Title

		// The gap below the title uses the title font's height
		offgraphics.setFont(fHead);
		y += fm.getHeight()+fm.getHeight();

		x=5;
		offgraphics.drawString("INTRODUCTION", x, y);	// 1st heading
		
		offgraphics.setFont(fText);
		fm = offgraphics.getFontMetrics();
		y += fm.getHeight();

		x=5;
		spacewidth = fm.stringWidth(" ");
		
		st = new StringTokenizer(s.Briefing[1], " \n", true);	// Break at words and spaces

		while (st.hasMoreTokens())
		{
			String nexttoken = st.nextToken();
			String nextextratoken = null;
			if (nexttoken.equals(" ") || nexttoken.equals("\n"))
			{
				nextextratoken = nexttoken;
				nexttoken = "";
			}
			else if (st.hasMoreTokens()) nextextratoken = st.nextToken();
			
			if (x+fm.stringWidth(nexttoken)+spacewidth > W-16)	// Too long for one line (-16 because we'll have a scroll-bar displayed)
			{
				x = 5;
				y += fm.getHeight();
			}
			
			// Draw this word on this line
			offgraphics.drawString(nexttoken, x, y);
			x += spacewidth+fm.stringWidth(nexttoken);
			
			if (nextextratoken!=null && nextextratoken.equals("\n"))	// Whether required or not, we've got a newline
			{
				y += fm.getHeight();
				x = 5;
			}
		}

		if (x!=5) y += fm.getHeight();	// We're not at beginning of line but we're done now

		y += fm.getHeight();

		offgraphics.setFont(fHead);
		offgraphics.drawString("DEPLOYMENT", 5, y);	// 2nd heading
		
		offgraphics.setFont(fText);
		fm = offgraphics.getFontMetrics();
		y += fm.getHeight();
		

	    for(int t=0;t<s.Teams.length;t++)
		{
			// The team label is drawn at the first line's y; wrapped lines continue only in the
			// second column.
			offgraphics.drawString(s.Teams[t].name+":", 5, y);
			x = startsecondcol;
			st = new StringTokenizer(s.Briefing[2+t], " ");	// Break at words
			while (st.hasMoreTokens())
			{
				String nexttoken = st.nextToken();
				
				if (x+fm.stringWidth(nexttoken)+spacewidth > W-16)	// Too long for one line (-16 because we'll have a scroll-bar displayed)
				{
					x = startsecondcol;
					y += fm.getHeight();
				}
				
				// Draw this word on this line
				offgraphics.drawString(nexttoken, x, y);
				x += spacewidth+fm.stringWidth(nexttoken);
			}
			if (x!=startsecondcol) y += fm.getHeight();	// We're not at beginning of line but we're done now
		}

		y += fm.getHeight();

		offgraphics.setFont(fHead);
		offgraphics.drawString("VICTORY CONDITIONS", 5, y);	// 3rd heading
		
		offgraphics.setFont(fText);
		fm = offgraphics.getFontMetrics();
		y += fm.getHeight();

	    for(int t=0;t<s.Teams.length;t++)
		{
			offgraphics.drawString(s.Teams[t].name+":", 5, y);
			x = startsecondcol;
			st = new StringTokenizer(s.Briefing[2+t+s.Teams.length], " ");	// Break at words
			while (st.hasMoreTokens())
			{
				String nexttoken = st.nextToken();
				
				if (x+fm.stringWidth(nexttoken)+spacewidth > W-16)	// Too long for one line (-16 because we'll have a scroll-bar displayed)
				{
					x = startsecondcol;
					y += fm.getHeight();
				}
				
				// Draw this word on this line
				offgraphics.drawString(nexttoken, x, y);
				x += spacewidth+fm.stringWidth(nexttoken);
			}
			if (x!=startsecondcol) y += fm.getHeight();	// We're not at beginning of line but we're done now
		}
		
		repaint();
	}

 	/** Override update() as well as paint() in order to avoid the screen being cleared each time. */
 	public void update(Graphics g)
 	{
		paint(g);
	}
	
	/** Override paint to draw the previously-generated OffScreenImage. */
	public void paint(Graphics g)
	{
		int CW = getSize().width;
		int CH = getSize().height;

		g.setColor(new Color(240, 240, 240));
		g.fillRect(0, 0, CW, CH);
		
		sb.setBounds(CW-16, 0, 16, CH);
		// Visible amount is capped at the content height so a short briefing gives a full-length
		// thumb.
		sb.setVisibleAmount(CH > imageHeight ? imageHeight : CH);
		sb.setMaximum(imageHeight);
		
		offgraphics.setColor(new Color(240, 240, 240));
		offgraphics.drawLine(0, 0, 0, 1);

		if (OffScreenImage!=null)
			g.drawImage(OffScreenImage, 0, -sb.getValue(), null);

		// The button scrolls with the content, staying 30 pixels above the image's bottom edge.
		okButton.setBounds((CW-60)/2, imageHeight-30-sb.getValue(), 60, 25);
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == okButton)
		{
			// OK removes this panel from its parent and revalidates so the parent lays out without
			// it.
			ls.remove(this);
			ls.validate();
		}
	}
	
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		repaint();
	}
}
