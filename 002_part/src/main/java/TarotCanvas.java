/*
 * Runs a three-card tarot reading app on a MIDP Canvas as a state machine keyed by the status
 * field. keyPressed moves between states on digit keys, soft keys and game actions. go() schedules
 * a one-shot Animator after a delay, and updateAnims advances the timed states: the intro
 * sequence, the shuffle animation and the card pictures that give way to text. Most state changes
 * call SetMenuScreenType, which rebuilds menuStringArray, menuLength, menuGraphicHeight and
 * menuLines; paint reads these through PrintMenuStrings and PaintMenuScrollBar to draw a
 * scrollable text window. The showRules and showOptions overlays are tested before status in both
 * paint and keyPressed, so they cover whatever state is underneath.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TarotCanvas extends Canvas {
	/**
	 * Captured once in the constructor. The background fill in paint uses these, while most other
	 * layout calls getWidth()/getHeight() each time.
	 */
	private int width;
	private int height;
	private Font font;
	private Tarot tarot;
	private int fontheight;
	private static final short pagemargin=2;
	/**
	 * Holds one of the status_* constants, or 0 after stop(), which matches no branch in paint,
	 * keyPressed or updateAnims.
	 */
	private short status;
	private String titleText;
	private String[] text;
	private Image buttonimg;
	private Image logoImage;	
	private short menuItem;	//currently selected menu item
	private short menuLines;	//how many lines will be displayed
	private short menuGraphicHeight;	//how many pixels from the top the listed Strings will be displayed
	private short menuLength;	//number of lines in menuStringArray
	private short headerheight;
	private String[] menuStringArray;
	/**
	 * Sprite sheet with two card backs side by side; the constructor splits it into cardback (left
	 * half) and cardbackdown (right half).
	 */
	private Image image = null;
	private boolean showOptions=false;
	private boolean showRules=false;
	private boolean game_vibrate = true;
	private boolean game_sound = true;
	private Image arrowImageUpBlack;
	private Image arrowImageUpGrey;
	private Image arrowImageDownBlack;
	private Image arrowImageDownGrey;
	private Image cardback;
	private Image cardbackdown;
	private Image headers;
	private Timer timer=null;
	/**
	 * 0 means no category chosen yet; 1 to 4 pick the category, and the result text is read from
	 * column 2+quest of Strings.cards, i.e. columns 3 to 6.
	 */
	private short quest;	//selected question
	/**
	 * In the reading flow this starts at 22 and drops by one per pick, so 21, 20 and 19 mark the
	 * first, second and third results; in the card browser it is the index into Strings.cards.
	 */
	private short cardnum;	//tracks number of cards and which card to view
	/**
	 * Reused by state: page number in the card list, frame 0 to 3 while shuffling, highlighted
	 * slot on the pick screen, then the picked card's index on the display and result screens.
	 */
	private short counter;	//general counter e.g. for flipping through cards
	/**
	 * A permutation of 0 to 21 built when shuffling. Each pick removes its entry and shifts the
	 * rest left, so only the first cardnum slots are live.
	 */
	private short[] shuffledcards = new short[22];	//track random card order
	/**
	 * Pick-screen grid layout, recomputed whenever cardnum changes; yspacing is the vertical gap
	 * left over between card rows.
	 */
	private int noofrows;
	private int noofcols;
	private int cardheight;
	private int yspacing;
	//game states
	private static final short status_menu = 10;
	private static final short status_cat = 20;
	private static final short status_think = 30;
	private static final short status_shuffle = 40;
	private static final short status_pick = 50;
	private static final short status_disp = 60;
	private static final short status_res = 70;	
	private static final short status_cards = 80;
	private static final short status_cardpic = 85;
	private static final short status_carddetails = 90;
	private static final short status_intro =100;
	private static final short status_intro_2 =110;
	private static final short status_intro_3 =120;
	private static final short buttonheight=9;
	/**
	 * Vertical offsets into buttons.png, each a multiple of buttonheight (9). Offset k*9 shows the
	 * (k+1)th strip counting up from the bottom: Continue 0 is the lowest, then Close 9, Option
	 * 18, Select 27 and Next 36.
	 */
	private static final short command_Next = 36;
	private static final short command_Select = 27;
	private static final short command_Option = 18;
	private static final short command_Close = 9;
	private static final short command_Continue = 0;
	private static final short header_help = 0;
	/**
	 * Offsets into headers.png. Drawing the sheet at y equal to the offset under a clip
	 * headerheight tall shows the part that starts that many pixels down; header_near, for
	 * example, shows rows 40 onward.
	 */
	private static final short header_card = -20;
	private static final short header_near = -40;
	private static final short header_outcome = -60;
	private static final short header_past = -80;
	/**
	 * keyPressed rewrites any key whose name is SOFT1 or SOFT2 to these values, so the rest of the
	 * code can compare against one fixed code per soft key.
	 */
	private static final short LEFT_SOFTKEY= -20;
	private static final short RIGHT_SOFTKEY= -21;
	/**
	 * Start index of each line of the rules text plus one final end marker. Line k runs from
	 * ruleBreaks[k-1] to ruleBreaks[k]-1, which leaves out the space or '~' at which the break was
	 * made.
	 */
	private short[] ruleBreaks;

	
	/*Constructor*/
	TarotCanvas(Tarot tarot) {
		height = getHeight();
		width = getWidth();

		 
		this.tarot = tarot;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontheight = font.getHeight();
		
		logoImage = getImage("/Tarot.png");
				
		image=getImage("/cards.png");
		// Both card backs share the sheet's full height; each is half its width.
		cardheight = image.getHeight();
		int cardwidth = image.getWidth()/2;
		cardback = Image.createImage(cardwidth,cardheight);
		cardback.getGraphics().drawImage(image,0,0,Graphics.LEFT|Graphics.TOP);
		cardbackdown = Image.createImage(cardwidth,cardheight);
		// Drawing the sheet shifted left by one card width puts its right half into the new image.
		cardbackdown.getGraphics().drawImage(image,-cardwidth,0,Graphics.LEFT|Graphics.TOP);
		
	
		buttonimg = getImage("/buttons.png");
		
		headers = getImage("/headers.png");
		// headers.png is split into five equal strips, and this is the height of one strip.
		headerheight=(short)(headers.getHeight()/5);
		
		//find line breaks for rules screen
		Vector breaks=new Vector();
		int i=0;
		int j=0;
		int w;
		int l;
		// Greedy line breaking for the rules screen. Each pass records the start of a line, then
		// adds up character widths until the line reaches width-10 pixels, the text ends, or a '~'
		// forces a break.
		int rulesLength="Ask a question you would like answered, or ask about a situation that you would like to gain insight into. Draw three cards. The first pertains to the past or the basis of the matter, the second to the near future, and the third to the outcome.~Use your imagination to interpret your reading in terms of the question you have asked. All readings are made in the present or future tense, so you will have to interpret your Past reading as if it were in the past tense; i.e. instead of saying 'You will', you would say 'You were'.".length();
		while (i < rulesLength) {
			breaks.addElement(new Integer(i));
			j=i;
			//find a linebreak after j, '~' forces a break
			w=0;
			// On a 100-pixel screen this stops as soon as the accumulated width reaches 90.
			while (w < width-10
					&& i < rulesLength
					&& ("Ask a question you would like answered, or ask about a situation that you would like to gain insight into. Draw three cards. The first pertains to the past or the basis of the matter, the second to the near future, and the third to the outcome.~Use your imagination to interpret your reading in terms of the question you have asked. All readings are made in the present or future tense, so you will have to interpret your Past reading as if it were in the past tense; i.e. instead of saying 'You will', you would say 'You were'.").charAt(i) != '~') {
				w+=font.charWidth(("Ask a question you would like answered, or ask about a situation that you would like to gain insight into. Draw three cards. The first pertains to the past or the basis of the matter, the second to the near future, and the third to the outcome.~Use your imagination to interpret your reading in terms of the question you have asked. All readings are made in the present or future tense, so you will have to interpret your Past reading as if it were in the past tense; i.e. instead of saying 'You will', you would say 'You were'.").charAt(i));
				i++;
			}
			// The line overflowed. The code steps back one character and looks backward for a
			// space after the line start, so words are not split when a space exists.
			if (w >= width-10) {
				//break on space back one character
				i--;
				l=i;
				while (l>j && ("Ask a question you would like answered, or ask about a situation that you would like to gain insight into. Draw three cards. The first pertains to the past or the basis of the matter, the second to the near future, and the third to the outcome.~Use your imagination to interpret your reading in terms of the question you have asked. All readings are made in the present or future tense, so you will have to interpret your Past reading as if it were in the past tense; i.e. instead of saying 'You will', you would say 'You were'.").charAt(l) != ' ')
					l--;
				// The next line starts just after the space. If no space is found, i stays at the
				// overflow point and the word is cut there.
				if (l>j)
					i=l+1;	//can break on ' '
			} else
				i++;
		}
		// The loop always leaves i one past the last character, because the final pass adds 1
		// after reaching the end. The end marker therefore lets the last substring run to the end
		// of the text.
		breaks.addElement(new Integer(i));
		ruleBreaks=new short[breaks.size()];
		for (i=breaks.size()-1;i>=0;i--) ruleBreaks[i]=(short)((Integer)(breaks.elementAt(i))).intValue();
		
		// The rules screen is the first scroll geometry set up, so it needs one menu row per rule
		// line.
		menuLength = (short)(ruleBreaks.length-1);
		menuItem=1;
		menuGraphicHeight=(short)(4+fontheight);
		// Rows that fit below the title area with 8 pixels spare, capped at the number of lines.
		menuLines=(short)java.lang.Math.min((height-menuGraphicHeight-8)/fontheight,menuLength);

		// 7x4 arrows drawn white on black. For the up arrow, row i spans x 3-i to 3+i, giving a
		// one-pixel tip at the top; the down arrow mirrors this, widest in its top row.
		arrowImageUpBlack=Image.createImage(7,4);
		Graphics g=arrowImageUpBlack.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0,0,7,4);
		g.setColor(0xFFFFFF);
		for (i=0;i<4;i++) g.drawLine(3-i,i,3+i,i);
		
		arrowImageDownBlack=Image.createImage(7,4);
		g=arrowImageDownBlack.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0,0,7,4);
		g.setColor(0xFFFFFF);
		for (i=0;i<4;i++) g.drawLine(i,i,6-i,i);
		
		// The grey versions copy the black arrows and draw black diagonals across the white
		// triangle to hatch it. The scroll bar shows them when no further scrolling is possible
		// that way.
		arrowImageUpGrey=Image.createImage(7,4);
		g=arrowImageUpGrey.getGraphics();
		g.drawImage(arrowImageUpBlack,0,0,Graphics.LEFT|Graphics.TOP);
		g.setColor(0x000000);
		for (i=0;i<3;i++) g.drawLine(i*2+1,3,4+i,i);
		
		arrowImageDownGrey=Image.createImage(7,4);
		g=arrowImageDownGrey.getGraphics();
		g.drawImage(arrowImageDownBlack,0,0,Graphics.LEFT|Graphics.TOP);
		g.setColor(0x000000);
		for (i=0;i<3;i++) g.drawLine(i*2+1,0,4+i,3-i);
		
		
		
	}

	/**
	 * Starts the timed chain handled in updateAnims: intro, then intro_2 after 2000 ms, intro_3
	 * after 4000 more, and the main menu after 3000 more.
	 */
	public void genIntroSequence() {
		status=status_intro;
		go(2000);
	}
	
	/**
	 * paint calls this on every frame for card pictures and intro images, so those resources are
	 * reloaded on each repaint. The 1x1 fallback keeps callers free of null checks.
	 */
	public Image getImage(String path) {
		//Return a 1x1 image if file can't be found
		Image temp=null;
		
		try {
			temp = Image.createImage(path);
		} catch (IOException e) {
			System.out.println("can't find " + path);
			temp = Image.createImage(1,1);
		}
		return temp;
	}

	/**
	 * Any pending timer is cancelled first, so only one delayed Animator is scheduled at a time.
	 * The delay is in milliseconds.
	 */
	public void go(int delay) {
		if(timer != null) timer.cancel();
		timer = null;
		System.gc();
		timer = new Timer();
		timer.schedule(new Animator(this), delay);
		repaint();
	}
	
	public void stop() {
		status=0;	//no animation re-arms the timer
		if(timer != null) timer.cancel();
	}

	/**
	 * Word-wraps txt into lines narrower than width-8 pixels, measured with the canvas font. Words
	 * stay whole unless a single word is wider than a line, in which case it is cut by character.
	 * The caller owns the returned array.
	 */
	public String[] setText(String txt, int width) {
		String[] stringArray = new String[0];
		
		// The trailing space makes the last word end at a space, so the indexOf loop finds it too.
		txt=txt+" ";
		Vector tempstringArray= new Vector();
		int spIndex = 0;
		int newspIndex = 0;
		//adjust for scrollbar
		width=width-8;
		// spIndex marks the end of the longest prefix known to fit. Each pass tries to extend it
		// to the next space; when that no longer fits, the line up to spIndex is emitted and txt
		// is cut after that space.
		while ((newspIndex = txt.indexOf(" ", spIndex + 1)) > 0) {
			if (font.substringWidth(txt, 0, newspIndex) < width) {
				spIndex =newspIndex;
				} else {
					if (spIndex==0) {	//word is too long for the screen. Break on character.
					int temp=0;
					while(temp<width) {
						temp+=font.charWidth(txt.charAt(spIndex));
						spIndex++;
					}
					tempstringArray.addElement(txt.substring(0,spIndex));
					// Stepping back one lets substring(spIndex+1) below resume at the first
					// character not yet emitted.
					spIndex--;
					} else
					tempstringArray.addElement(txt.substring(0, spIndex));
					txt=txt.substring(spIndex+1);
					spIndex=0;
					newspIndex=0;
				}
			}
	
			// Whatever is left after the loop is the last line, unless it is only the padding
			// space.
			if (txt.length()>0 && txt.equals(" ")==false) tempstringArray.addElement(txt);
			stringArray=new String[tempstringArray.size()];
			for(int i=stringArray.length-1;i>=0;i--) stringArray[i]=(String)tempstringArray.elementAt(i);
			tempstringArray=null;
			return stringArray;	
	}

	/**
	 * Sets up the scroll window for the current overlay or state. Menus are built in
	 * tempmenuStringArray and then have "The" stripped when too wide, are numbered and are
	 * word-wrapped; other screens fill menuStringArray directly with wrapped text. menuItem is
	 * reset to 1 every time.
	 */
	private void SetMenuScreenType() {
		String[] tempmenuStringArray = null;
		int i;
		short j;
		// Pixels kept at the bottom for the soft-key buttons; screens that draw no buttons set
		// this to 0.
		byte BUTTON_AREA=buttonheight;
		
		// The rules text itself lives in ruleBreaks, so only the geometry changes here.
		if (showRules==true) {
			menuGraphicHeight=headerheight;
			menuLength=(short)(ruleBreaks.length-1);
		} else if (showOptions==true) {
			// Store options as temporary array
			if (status==status_menu) tempmenuStringArray =new String[2];
			else
			tempmenuStringArray=new String[] {"Help","Main Menu","Exit"};
			menuGraphicHeight=(short)(1+fontheight);
		}  else if (status==status_cards) {
			// Pages of eight names; counter is the page. With 22 entries, page 2 would list
			// 22-16=6 names.
			menuLength=(short)Strings.cards.length;
			menuLength-=counter*8;
			if (menuLength>8) {
				menuLength=8;
				tempmenuStringArray = new String[8];
			} else tempmenuStringArray = new String[menuLength];
		for (i=0;i<menuLength;i++) tempmenuStringArray[i]=Strings.cards[i+counter*8][0];
			menuGraphicHeight=headerheight;
			} else if (status == status_carddetails) {
			menuStringArray = setText(Strings.cards[cardnum][2], getWidth()-4);
			menuLength =(short) menuStringArray.length;
			menuGraphicHeight=(short)(2+fontheight);
			} else if (status==status_menu) {
			tempmenuStringArray=new String[] {"Past, Future & Outcome","Help","Cards","Exit"};
			BUTTON_AREA=0;
			menuGraphicHeight=(short)logoImage.getHeight();
			} else if (status==status_cat) {
			menuStringArray = setText("Choose a category you would like a reading in:", getWidth()-4);
			// The wrapped prompt is followed by four extra rows for the categories, which arrive
			// already numbered and so skip the numbering step below.
			menuLength =(short) (menuStringArray.length+4);
			String[] temparray=new String[menuLength];
			for (i=menuStringArray.length-1;i>=0;i--) temparray[i]=menuStringArray[i];
			menuStringArray=temparray;
			tempmenuStringArray = new String[] {"1. Romance","2. Work/Career","3. Family","4. Finances"};
			// Fills the last four slots: i=1 puts "4. Finances" in the final row and i=4 puts "1.
			// Romance" four rows from the end.
			for (i=1;i<5;i++) menuStringArray[menuLength-i] = tempmenuStringArray[5-1-i];
			tempmenuStringArray=null;
			menuGraphicHeight=2;
			} else if (status==status_think) {
			menuStringArray = setText("Ask a question you would like answered, or ask about a situation you would like to gain insight into. Think of it for 30 to 60 seconds. When you feel ready, choose the Continue option below.", getWidth()-4);
			menuLength =(short) menuStringArray.length;
			menuGraphicHeight=2;
			} else if (status==status_res) {
			// counter holds the picked card here, and quest selects which category's text to show.
			menuStringArray = setText(Strings.cards[counter][2+quest], getWidth()-4);
			menuLength =(short) menuStringArray.length;
			menuGraphicHeight=(short)(headerheight+fontheight);
			} else if (status==status_intro_3) {
			menuStringArray = setText("For entertainment purposes only.", getWidth()-4);
			menuLength =(short) (menuStringArray.length);
			// Centres the lines vertically, clamped to 0 when they are taller than the screen.
			menuGraphicHeight=(short)((getHeight()-(menuLength*fontheight))/2);
			if (menuGraphicHeight<0) menuGraphicHeight=0;
			BUTTON_AREA=0;
			} else {
			menuLength=0;
			menuStringArray=null;
			menuGraphicHeight=0;
			BUTTON_AREA=0;
		}
	
		
	//Menu Items Break when associated with a menu
		if (tempmenuStringArray!=null) {
			menuLength = (short) tempmenuStringArray.length;
			for (j=0;j<menuLength;j++) {
				// The width test includes a placeholder "X. " prefix to allow for the number added
				// below.
				if (font.stringWidth("X. "+tempmenuStringArray[j]) > getWidth() - 8 ) tempmenuStringArray[j]=Strings.stripThe(tempmenuStringArray[j]);
			}					
			menuStringArray = new String[menuLength];
		
		//Add numbering to the options
		for (j=0;j<menuLength;j++) {
			menuStringArray[j] = (j + 1) + ". " + tempmenuStringArray[j];
		}
		tempmenuStringArray= null;
		
		//word wrap																					
		String[] tempstringArray=null;								
		// An item still too wide after stripping is wrapped, and its extra lines are spliced in
		// after it. For four items where item 2 wraps to three lines, the array grows to six rows
		// and the later items move down two.
		for (j=0;j<menuLength;j++) {
			if (font.stringWidth(menuStringArray[j]) > getWidth()-8) {
					tempstringArray=setText(menuStringArray[j],getWidth()-4);
					int newTextLength=tempstringArray.length;
					String[] temparray=new String[menuLength+newTextLength-1];
					for (i=0;i<j;i++) temparray[i]=menuStringArray[i];
					for (i=0;i<newTextLength;i++) temparray[i+j]=tempstringArray[i];
					newTextLength--;								
		
					for (i=j+1;i<menuLength;i++)
					temparray[i+newTextLength]=menuStringArray[i];
					menuLength=(short)(menuLength+newTextLength);
					// Skips the inserted continuation lines so they are not tested again; the
					// loop's j++ then lands on the next original item.
					j=(short)(j+newTextLength);
					menuStringArray=new String[menuLength];
					for (short l=0;l<menuLength;l++) menuStringArray[l]=temparray[l];
				
			}
		}
		}
		//define variable that show only part of the text, interpreted as a menu
		menuItem=1;
		// Visible rows are those between the top text offset and the button area, never more than
		// there is text.
		menuLines=(short)java.lang.Math.min((getHeight()-menuGraphicHeight-BUTTON_AREA)/fontheight,menuLength);
	}

	/**
	 * menuItem is the 1-based first visible row, so this draws rows menuItem-1 to
	 * menuItem+menuLines-2 of the array. The callers keep menuItem+menuLines-1 at or below
	 * menuLength.
	 */
	private void PrintMenuStrings(Graphics g) {
		for (int j=0;j<menuLines;j++) {
			g.drawString(menuStringArray[menuItem+j-1], 2, menuGraphicHeight+1+j*fontheight, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * The bar is drawn only when something is scrolled off: either the top row is hidden or rows
	 * remain below the window.
	 */
	private void PaintMenuScrollBar(Graphics g) {
		if (menuItem>1 || (menuItem+menuLines)<= (menuLength) ) {
			int tempheight=menuLines*fontheight;
			g.drawRect(getWidth()-7,menuGraphicHeight+5,6,tempheight-11);
			// The thumb's offset and length are proportional to menuItem-1 and menuLines over
			// menuLength, along a track tempheight-14 long. With fontheight 12, 5 visible rows and
			// 20 in all, the track is 46 pixels, and at menuItem 11 the thumb starts 23 pixels
			// down and is 11 long.
			g.fillRect(getWidth()-5,menuGraphicHeight+((menuItem-1)*(tempheight-14))/menuLength+7,3,(menuLines*(tempheight-14))/menuLength);
			if (menuItem==1) g.drawImage(arrowImageUpGrey,getWidth(),menuGraphicHeight,Graphics.RIGHT|Graphics.TOP);
			else g.drawImage(arrowImageUpBlack,getWidth(),menuGraphicHeight,Graphics.RIGHT|Graphics.TOP);
			if ((menuItem+menuLines)> (menuLength) ) 
				g.drawImage(arrowImageDownGrey,getWidth(),menuGraphicHeight+tempheight,Graphics.RIGHT|Graphics.BOTTOM);
			else g.drawImage(arrowImageDownBlack,getWidth(),menuGraphicHeight+tempheight,Graphics.RIGHT|Graphics.BOTTOM);
		}
	}

	/**
	 * Only a 46x9 area centred on REF_X at the bottom edge is shown. The image bottom is drawn
	 * command pixels below the screen, so a larger offset brings a higher strip into view. An
	 * offset of 0 shows the lowest strip.
	 */
	private void drawButton(Graphics g,int REF_X, short command) {
		g.setClip(REF_X-23,getHeight()-buttonheight,46,buttonheight);
		g.drawImage(buttonimg,REF_X,getHeight()+command,Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	/** 
	* Called when the game should render itself.
	* 
	* @param g Graphics object from the platform.
	*/
	public void paint(Graphics g)
	{                        
		//'Blank' the canvas first
		g.setColor(0,0,0);
		// Later branches only draw on top of this, so anything from the previous state is cleared
		// first.
		g.fillRect(0,0,width,height);
		g.setColor(255, 255, 255);
		g.setFont(font);
		
		// Rules take priority over every state because the overlay is checked before status.
		if (showRules==true) {
			g.setClip(0,0,getWidth(),headerheight);
			g.drawImage(headers,getWidth()/2,header_help,Graphics.HCENTER|Graphics.TOP);
			g.setClip(0,0,getWidth(),getHeight());			
			for(int j=0;j<menuLines;j++) { 
			// Each visible row is cut from the rules text at the precomputed break points,
			// starting at the scroll position.
			g.drawString("Ask a question you would like answered, or ask about a situation that you would like to gain insight into. Draw three cards. The first pertains to the past or the basis of the matter, the second to the near future, and the third to the outcome.~Use your imagination to interpret your reading in terms of the question you have asked. All readings are made in the present or future tense, so you will have to interpret your Past reading as if it were in the past tense; i.e. instead of saying 'You will', you would say 'You were'.".substring(ruleBreaks[menuItem+j-1],ruleBreaks[menuItem+j]-1),0, menuGraphicHeight+j*fontheight ,Graphics.LEFT | Graphics.TOP);
			}
			PaintMenuScrollBar(g);
			drawButton(g,3*getWidth()/4, command_Close);
		} else if ( (showOptions==true) || (status==status_cards) || (status==status_carddetails)) {
			if (showOptions==true) g.drawString("Options".toUpperCase(),getWidth()/2,0,Graphics.HCENTER | Graphics.TOP);
			else
				if (status==status_carddetails) {
					String temp=Strings.cards[cardnum][0];
					if (font.stringWidth(temp) > getWidth()) temp=Strings.stripThe(temp);
					g.drawString(temp,getWidth()/2,0,Graphics.HCENTER | Graphics.TOP);
				} else if (status==status_cards) {
					g.setClip(0,0,getWidth(),headerheight);
					g.drawImage(headers,getWidth()/2,header_card,Graphics.HCENTER|Graphics.TOP);
					g.setClip(0,0,getWidth(),getHeight());
				}		
			PrintMenuStrings(g);
			PaintMenuScrollBar(g);
			drawButton(g,3*getWidth()/4,command_Close);
			if (status==status_cards) drawButton(g,getWidth()/4, command_Next);
		} else if (status==status_cardpic) {
				//Card image
				g.drawImage(getImage(Strings.cards[cardnum][1]),getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
		} else if (status==status_menu) {
			g.drawImage(logoImage,getWidth()/2,0,Graphics.HCENTER | Graphics.TOP);
		 	PrintMenuStrings(g);
			PaintMenuScrollBar(g);
		} else if (status==status_cat || status==status_think) {
			PrintMenuStrings(g);
			PaintMenuScrollBar(g);
			drawButton(g,3*getWidth()/4, command_Option);
			if (status==status_think) drawButton(g, getWidth()/4, command_Continue);
		} else if (status==status_shuffle) {
			g.drawString("SHUFFLING", getWidth()/2, 0, Graphics.HCENTER | Graphics.TOP);
			//	draw into two card spaces. Need to calculate position:
			int x=0;
			int j=cardback.getWidth();
			// The four frame offsets, cycled by updateAnims every 250 ms, move the two backs apart
			// and together around the centre. At frame 2 the centres are one card width either
			// side of the middle.
			if (counter==0) x=2;	//offset of the two cards changes each frame
			else if (counter==1) x=j/4;
			else if (counter==2) x=j;
			else if (counter==3) x=-j/4;
			// Vertical centre of the area above the button strip and one text line.
			j=(getHeight()-buttonheight-fontheight)/2;
			g.drawImage(cardback,getWidth()/2-x,j,Graphics.HCENTER|Graphics.VCENTER);
			g.drawImage(cardback,getWidth()/2+x,j,Graphics.HCENTER|Graphics.VCENTER);
			x=getHeight()-buttonheight-2;
			g.drawString("Press Continue to",getWidth()/2,x-fontheight,Graphics.HCENTER|Graphics.BOTTOM);
			g.drawString("deal the cards.",getWidth()/2,x,Graphics.HCENTER|Graphics.BOTTOM);
			drawButton(g,3*getWidth()/4,command_Option);
			drawButton(g,getWidth()/4,command_Continue);
		} else if (status==status_pick) {
			g.drawString( (cardnum==22?"Pick a card":(cardnum==21?"Pick a card":"Pick a card") ),getWidth()/2, 0, Graphics.HCENTER |Graphics.TOP);
			int y=yspacing+fontheight;
			// Spreads the columns so the first card touches the left edge and the right edge of
			// the last column touches the screen edge.
			int tempspacing=(getWidth()-cardback.getWidth())/(noofcols-1);
			for (int j=0;j<noofrows;j++) {
				for (int k=0;k<noofcols;k++) {
					int l=j*noofcols+k;
					// Only the first cardnum slots hold cards, so the last grid row may be partly
					// empty. The highlighted slot shows the other card back.
					if (l<cardnum) {
						if (l==counter) g.drawImage(cardbackdown,tempspacing*k,y,Graphics.LEFT | Graphics.TOP);
						else g.drawImage(cardback,tempspacing*k,y,Graphics.LEFT | Graphics.TOP);
					}
				}
				y+=cardheight+yspacing;
			}
			drawButton(g,3*getWidth()/4, command_Option);
			drawButton(g,getWidth()/4, command_Select);
		} else if (status==status_disp) {	
			g.drawImage(getImage(Strings.cards[counter][1]),getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
		} else if (status==status_res) {
			int header;
			// cardnum has already been lowered by the pick: 21 shows the Past header, 20 Near
			// Future, and 19 Outcome.
			if (cardnum==21) header=header_past;
			else if (cardnum==20) header=header_near;
			else header = header_outcome;
			g.setClip(0,0,getWidth(),headerheight);
			g.drawImage(headers,getWidth()/2,header,Graphics.HCENTER|Graphics.TOP);
			g.setClip(0,0,getWidth(),getHeight());
			String temp=Strings.cards[counter][0];
			//temp is card name
			if (font.stringWidth(temp)> getWidth() ) temp=Strings.stripThe(temp);
			g.drawString(temp.toUpperCase(),getWidth()/2,headerheight,Graphics.HCENTER | Graphics.TOP);
			PrintMenuStrings(g);
			PaintMenuScrollBar(g);
			drawButton(g,3*getWidth()/4, command_Option);
			// Continue is offered while picks remain; after the third card, when cardnum is 19,
			// the button shows Close instead.
			if (cardnum>19) drawButton(g, getWidth()/4, command_Continue);
			else drawButton(g, getWidth()/4, command_Close);
		} else if (status==status_intro) { 
			// Both intro images are loaded from resources on every repaint.
			g.drawImage(getImage("/nGame.png"), getWidth() / 2, getHeight() / 2,Graphics.VCENTER | Graphics.HCENTER);
		} else if (status==status_intro_2) {
			g.drawImage(getImage("/TITLE.png"), getWidth() / 2, getHeight() / 2,Graphics.VCENTER | Graphics.HCENTER);

		} else if (status==status_intro_3) {
			for(int j=0;j<menuLength;j++) { 
				g.drawString(menuStringArray[j],getWidth()/2, menuGraphicHeight+j*fontheight ,Graphics.HCENTER | Graphics.TOP);
			}
		}  
	}

	/**
	 * Called when a key is pressed.
	 */
	protected void keyPressed(int keyCode)
	{
		//map soft key names to the soft key codes
		if (getKeyName(keyCode).equals("SOFT1")) keyCode=LEFT_SOFTKEY;
			else if (getKeyName(keyCode).equals("SOFT2")) keyCode=RIGHT_SOFTKEY;
		// Scrolling is checked before any state, so UP and DOWN go to the text window whenever it
		// can scroll that way.
		if (getGameAction(keyCode) == UP && menuItem > 1) {
			menuItem--;
			repaint();
		} else if (getGameAction(keyCode) == DOWN && menuItem + menuLines <= menuLength) {
			menuItem++;
			repaint();
		} else if (showRules==true) {
			if (keyCode==RIGHT_SOFTKEY) {
					showRules=false;
					SetMenuScreenType();
					repaint();
			}
		} else if (status==status_cards) {
				if (keyCode==RIGHT_SOFTKEY) {
						status=status_menu;
						SetMenuScreenType();
						repaint();
				} else if (keyCode==LEFT_SOFTKEY) {
					counter++;
					// Moves to the next page of eight and wraps to page 0 once counter*8 passes
					// the number of cards.
					if (counter*8>Strings.cards.length) counter=0;
					SetMenuScreenType();
					repaint();
				} else if ((keyCode>='0')&&(keyCode<='9')) {
							// Digits 1 to menuLength select a name on the current page. The
							// picture screen then moves to the details on its own after 3500 ms,
							// or sooner on any key.
							int digit=Integer.parseInt(String.valueOf((char)keyCode));
					if (digit>0 && digit<=menuLength) {
						status=status_cardpic;
						cardnum=(short)(counter*8+digit-1);
						repaint();
						go(3500);
					}
				}
		} else if (status==status_cardpic) {
				// Any key skips the rest of the picture timer.
				status=status_carddetails;
				SetMenuScreenType();
				repaint();
		} else if (status==status_carddetails) {
				if (keyCode==RIGHT_SOFTKEY) {
					status=status_cards;
					SetMenuScreenType();
					repaint();
				}	
		} else if (showOptions==true) {
			// Options are numbered Help, Main Menu, Exit. Keys 2 and 3 are ignored while status is
			// status_menu.
			if (keyCode=='1') {
					showRules=true;
					SetMenuScreenType();
					repaint();
			} else if ((keyCode=='2') && (status!=status_menu)) {
					showOptions=false;
					status=status_menu;
					SetMenuScreenType();
					repaint();
			} else if ((keyCode=='3') && (status != status_menu)) {
				tarot.midletExit();
			} else if (keyCode==RIGHT_SOFTKEY) {
					showOptions=false;
					SetMenuScreenType();
					repaint();
			}
		} else if (status==status_menu) {
		switch(keyCode) {
			case'1':
				status=status_cat;
				// Resetting quest makes the quest>0 test in the category state wait for a fresh
				// choice.
				quest=0;
				SetMenuScreenType();
				repaint();
				break;
			case'2':
		  		showRules=true;
				SetMenuScreenType();
				repaint();
				break;
				case'3':
					status=status_cards;
					counter=0;
					SetMenuScreenType();
					repaint();
					break;
			case'4':
				tarot.midletExit();
				break;
			}
		} else if (status==status_cat) {
		switch (keyCode) {
			case'1':
				quest=1;
				break;
			case'2':
				quest=2;
				break;
			case'3':
				quest=3;
				break;
			case'4':
				quest=4;
				break;
			case RIGHT_SOFTKEY:
				showOptions=true;
				SetMenuScreenType();
				repaint();
				break;
		}
			// Only a digit 1 to 4 sets quest, so the soft key that opens options stays on this
			// screen.
			if (quest>0) {
				status=status_think;
				SetMenuScreenType();
				repaint();
			}	
		} else if (status==status_think) {	
			if (keyCode==LEFT_SOFTKEY) {
				// Lays out the 22 cards: rows that fit in the free height, columns rounded up,
				// then the leftover height split into rows+1 gaps. With 150 pixels and 40-pixel
				// cards that gives 3 rows, 8 columns and gaps of (150-120)/4=7.
				cardnum=22;
				yspacing=getHeight()-buttonheight-fontheight;
				noofrows=yspacing/cardheight;
				noofcols=cardnum/noofrows;
				if (noofrows*noofcols < cardnum) noofcols++;
	    		yspacing-=cardheight*noofrows;
				yspacing/=noofrows+1;
				
				Random rndno = new Random();
		    	// Fisher-Yates shuffle: each slot from 21 down swaps with a random slot at or
		    	// below it.
		    	for(short i=0;i<22;i++) shuffledcards[i]=i;
		    	for(int i=21,j;i>=0;i--) {	//shuffle cards
			    		j=Math.abs(rndno.nextInt()) % (i+1);
						if (j!=i) {
							short temp=shuffledcards[i];
							shuffledcards[i]=shuffledcards[j];
							shuffledcards[j]=temp;
						}
		    	}

				status=status_shuffle;
				counter=0;
				// Zeroing menuItem and menuLength makes the scroll tests at the top of keyPressed
				// fail, as long as menuLines is positive, so UP and DOWN reach the card grid
				// navigation.
				menuItem=0;
				menuLength=0;
				repaint();
				go(250);
			}
			if (keyCode==RIGHT_SOFTKEY) {
				showOptions=true;
				SetMenuScreenType();
	    			repaint();
			}
		} else if (status==status_shuffle) {
			if (keyCode==LEFT_SOFTKEY) {
					// Leaving the shuffle state also stops the animation, because the pending
					// timer's updateAnims call finds no matching branch.
					status=status_pick;
	    			counter=0;
	    			repaint();
			}
			if (keyCode==RIGHT_SOFTKEY) {
				showOptions=true;
					SetMenuScreenType();
					repaint();
			}
		}
		else if (status==status_pick) {
			  if(keyCode==LEFT_SOFTKEY) { 
				  // The highlighted slot's entry in shuffledcards is the card drawn. The grid is
				  // recomputed for one card fewer, the entry is removed, and counter then holds
				  // the card index for the display and result screens.
				  short temp=shuffledcards[counter];
				  cardnum--;
				  yspacing=getHeight()-buttonheight-fontheight;
					noofrows=yspacing/cardheight;
					noofcols=cardnum/noofrows;
					if (noofrows*noofcols < cardnum) noofcols++;
		    		yspacing-=cardheight*noofrows;
					yspacing/=noofrows+1;
				
				  for(int i=counter;i<cardnum;i++) shuffledcards[i]=shuffledcards[i+1];
		        counter=temp;
		        status=status_disp;
		        go(3500);
		        repaint();
		} else if (getGameAction(keyCode)==LEFT) { //navigate through pick a card screen
			// Left and right wrap around the whole set of cards; up and down below move a full row
			// and clamp at the first or last card.
			counter--;
			if (counter<0) counter=(short)(cardnum-1);
				repaint();
			}  else if (getGameAction(keyCode)==RIGHT) {
				counter++;
				if (counter==cardnum) counter=0;
					repaint();
			}  else if (getGameAction(keyCode)==UP) {	//up and down are one row of cards apart
				counter-=noofcols;
				if (counter<0) counter=0;
					repaint();
			}  else if (getGameAction(keyCode)==DOWN) {	//up and down are one row of cards apart
				counter+=noofcols;
				if (counter>=cardnum) counter=(short)(cardnum-1);
					repaint();
		}
		  	if (keyCode==RIGHT_SOFTKEY) {
		  		showOptions=true;
				SetMenuScreenType();
		  		repaint();
		  	}
		}	else if (status==status_disp)	 {
	  			status=status_res;
	  			SetMenuScreenType();
	    		repaint();
	    } else if (status==status_res) {
	    	if (keyCode==LEFT_SOFTKEY) {
	        			// Below 20 means three cards have been drawn (22 to 19), so the reading
	        			// ends at the main menu; otherwise the next pick starts.
	        			if (cardnum<20) {
								status=status_menu;
			        			SetMenuScreenType();
	        			} else {
							status=status_pick;
		    				counter=0;
		    				// Zeroed for the same reason as when the pick screen is first entered,
		    				// so the arrow keys move through the grid rather than scrolling.
		    				menuItem=0;
		    				menuLength=0;
	        			}
	    				repaint();
		    }
		  	if (keyCode==RIGHT_SOFTKEY) {
				showOptions=true;
				SetMenuScreenType();
				repaint();
		  	}
		} // end of status_res
	} //end of keyPressed method

	/**
	 * Each branch handles the end of one timed state. The intro steps and the shuffle call go()
	 * again to schedule the next step; the others just change state.
	 */
	public void updateAnims() {
		if (status==status_intro) {
			status=status_intro_2;
			go(4000);
			repaint();
		} else if (status==status_intro_2) {
			status=status_intro_3;
			SetMenuScreenType();
			go(3000);
			repaint();
		} else if (status==status_intro_3) {
			status=status_menu;
			SetMenuScreenType();
			repaint();
		} else if (status==status_shuffle) {
			// Cycles the shuffle frame 0, 1, 2, 3, 0 and re-arms the 250 ms timer for as long as
			// the state stays status_shuffle.
			counter++;
			if (counter>=4) counter=(short)(counter%4);
			repaint();
			go(250);
		} else if (status==status_disp) {
			status=status_res;
			SetMenuScreenType();
			repaint();
		} else if (status==status_cardpic) {
			status=status_carddetails;
			SetMenuScreenType();
			repaint();
		}
	}
}
