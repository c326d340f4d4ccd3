/**
 * Holds every user-visible string in one place, so text can be changed without touching the canvas
 * or MIDlet logic.
 */
class Strings {
	
	// Menu items:
	public static final String string1 = "Help";
	/**
	 * Main Menu, Exit and the toggle labels below are menu entries; each on/off pair shows the
	 * current state in brackets, so exactly one of the pair is meant to be shown at a time.
	 */
	public static final String string2 = "Main Menu";
	public static final String string3 = "Exit";
	/**
	 * string4 and string5 are the two states of a single vibration toggle; the bracketed word
	 * marks the active setting.
	 */
	public static final String string4 = "Vibration [On]/Off";
	public static final String string5 = "Vibration On/[Off]";
	/**
	 * string6 and string7 form the matching pair for the sound toggle.
	 */
	public static final String string6 = "Sound [On]/Off";
	public static final String string7 = "Sound On/[Off]";
	/**
	 * The three named positions here match the three position names string19 to string21 and the
	 * three card pick prompts.
	 */
	public static final String string8 = "Past, Future & Outcome";
	
	// Tab names:
	public static final String string9 = "Help";
	/**
	 * string9 repeats the text of string1, but as a separate constant a tab name can change
	 * without changing the menu label.
	 */
	public static final String string10 = "Cards";
	public static final String string11 = "Options";
	
	// Prompt for category selection:
	public static final String string12 = "Choose a category you would like a reading in:";
	/**
	 * The four category lines are numbered 1 to 4 in the same order as the romance, work/career,
	 * family and finances meanings stored in each card row, at indices 3 to 6.
	 */
	public static final String string13 = "1. Romance";
	public static final String string14 = "2. Work/Career";
	public static final String string15 = "3. Family";
	public static final String string16 = "4. Finances";
	
	// Prompt for question and thought:
	public static final String string17 = 
		"Ask a question you would like answered, or ask about a situation you would like to gain insight into. Think of it " +
		"for 30 to 60 seconds. When you feel ready, choose the Continue option below.";
	
	// Position names:
	public static final String string19 = "Past";
	/**
	 * Position names follow the deal order: the first card drawn is Past, the second Near Future,
	 * the third Outcome, matching the order described in ruleString.
	 */
	public static final String string20 = "Near Future";
	public static final String string21 = "Outcome";
	
	// Navigation Bar strings:
	public static final String string23 = "Next Page";
	public static final String string24 = "First Page";
	
	// Shuffling prompt:
	public static final String string25 = "SHUFFLING";
	
	// Dealing Prompt:
	public static final String string26 = "Press Continue to";
	/**
	 * Split across two constants so each half fits on its own line of a narrow screen.
	 */
	public static final String string27 = "deal the cards.";
	
	// Card pick prompts:
	public static final String string28 = "Pick a card";
	/**
	 * string28 to string30 hold the same text but are kept apart, one per pick, so each of the
	 * three picks can get its own wording later.
	 */
	public static final String string29 = "Pick a card";
	public static final String string30 = "Pick a card";

	/**
	 * Disclaimer text shown apart from the reading.
	 */
	public static final String string31 = "For entertainment purposes only.";

	
	// Other Strings:
	public static final String ruleString =
		"Ask a question you would like answered, or ask about a situation that you would like to gain insight into. " +
		"Draw three cards. The first pertains to the past or the basis of the matter, the second to the near future, " +
		"and the third to the outcome.~" +
		"Use your imagination to interpret your reading in terms of the question you have asked. All readings are made " +
		"in the present or future tense, so you will have to interpret your Past reading as if it were in the past " +
		"tense; i.e. instead of saying 'You will', you would say 'You were'." ;	
	
	// Each card: name, image, default meaning, then romance, work/career, family and finances meanings.
	public static final String[][] cards = {
		
		{// Major Card 0
			"The Fool",		//Card name
			"/FOOL.png",	//Card image filename
			"Hope, the possibility of a brighter tomorrow, " +
			"and the cosmic play of the Universe in your " +
			"life and affairs are indicated.",	//Default meaning
			
			"Your partner will be pushing you into a " +
			"relationship that you're not ready to " +
			"commit to. Part of you will want to enter the " +
			"relationship with total abandon, while another " +
			"part will want to hold back.", //Romance meaning
			
			"A new venture will bring you into contact with " +
			"the public, and if you have been thinking about " +
			"leaving your current job then you will.", //Work/Career meaning
			
			"You can no longer put off a big decision that " +
			"needs to be made. You'll decide against moving " +
			"house or going on an extended trip.", //Family meaning
			
			"If you have been waiting for money it will " +
			"appear; and decisions about your career and " +
			"finances will be made soon.",//Finances meaning
			
		},
		{// Major Card 1
			"The Magician",	//Card name
			"/MAGICIAN.png",	//Card image filename
			"New beginnings and the future are indicated.",	//Default meaning
			
			"A new love ignites or an old flame is " +
			"rekindled, and a great love affair is imminent.",	//Romance meaning
			
			"A new partnership could be developing as you " +
			"make a fresh start.", //Work/Career meaning
			
			"Your relationship with a family member will " + 
			"take a new or unexpected direction.", //Family meaning
			
			"Financial and business success is assured.",//Finances meaning
			
		},
		{// Major Card 2
			"The High Priestess",	//Card name
			"/PRIESTESS.png",	//Card image filename
			"Positive and negative polarities; learning " +
			"and application; trade, finance, and " +
			"negotiations; and public activities or public " +
			"relations are indicated.",	//Default meaning
			
			"Passion and sentiment are ignored as you seek " +
			"to avoid emotional entanglements.",	//Romance meaning
			
			"After a slow start, business will pick up and " + 
			"you will do very well.",	//Work/Career meaning
			
			"Talking with family members does not " +
			"alleviate feelings of detachment and " +
			"estrangement.",	//Family meaning
			
			"Patience, while you wait for someone or " +
			"something, will eventually be rewarded by " +
			"success.",	//Finances meaning
			
		},
		{// Major Card 3
			"The Empress",	//Card name
			"/EMPRESS.png",	//Card image filename
			"Passive rather than proactive activities; " +
			"feelings, emotions and intuition; short or " +
			"long-distance trips; and 'being' rather than " +
			"'doing' are indicated.",	//Default meaning
			
			"You will crave love and affection and seek to " +
			"express your deep emotions, but anything less " +
			"that true love will not satisfy you.",	//Romance meaning
			
			"You will attempt to postpone work for a while, " +
			"or reschedule business appointments.", //Work/Career meaning
			
			"Expect communication problems with your " +
			"family, particularly where the sale or " +
			"purchase of a home is concerned.",//Family meaning
			
			"Be patient in affairs concerning finances, as " +
			"the money will eventually be forthcoming " +
			"after an initial postponement or delay.",//Finances meaning
			
		},
		{// Major Card 4
			"The Emperor",	//Card name
			"/EMPEROR.png",	//Card image filename
			"Building, development, and solidity, and the " +
			"appearance of someone or something that " +
			"will change the status quo are indicated.",	//Default meaning
			
			"You will be thinking about your loved one " +
			"and will want to be reunited; these feeling " +
			"are reciprocated. The two of you will make " +
			"plans together.",	//Romance meaning
			
			"Negotiations over contractual agreements, " +
			"profit sharing, subsidies, or management " +
			"will take place.", //Work/Career meaning
			
			"Someone may be lying to a family member; " +
			"or a planned trip to visit one family member " +
			"will be put off because of another.",//Family meaning
			
			"Your finances will increase allowing you to " +
			"spend more money on the good things in life.",//Finances meaning
			
		},
		{// Major Card 5
			"The Hierophant",	//Card name
			"/HIEROPHANT.png",	//Card image filename
			"Organisations, groups or structures, or the " +
			"search for truth or understanding will " +
			"dominate your life.",	//Default meaning
			
			"Love will come your way but you will reject " +
			"it, as it is only superficial and you won't settle " +
			"for anything less than the real thing.",	//Romance meaning
			
			"A previous course of action may have " +
			"proved frustrating, but a better opportunity " +
			"lies ahead.", //Work/Career meaning
			
			"You will want to keep the peace with your " +
			"family.",//Family meaning
			
			"You financial position will remain steady " +
			"despite the non-payment of money owed to " +
			"you.",//Finances meaning
			
		},
		{// Major Card 6
			"The Lovers",	//Card name
			"/LOVERS.png",	//Card image filename
			"Sudden and unpredictable change, newness, " +
			"choice, and reorganization are indicated.",	//Default meaning
			
			"Feelings of frustration, anger and alienation " +
			"will result from an estrangement from a loved " +
			"one.",	//Romance meaning
			
			"Current ventures will be greeted with a " + 
			"lukewarm response but your disappointment " + 
			"will be short-lived, as new opportunities " + 
			"appear offering surprising rewards.",	//Work/Career meaning
			
			"Family members are experiencing problems " +
			"concerning their homes or property; or you " +
			"are feeling the burden of too many family " +
			"responsibilities.",	//Family meaning
			
			"Money will come in from a variety of " + 
			"different sources to cover any financial " +
			"needs you may have.",	//Finances meaning
			
		},
		{// Major Card 7
			"The Chariot",	//Card name
			"/CHARIOT.png",	//Card image filename
			"Introspection, re-evaluation; confusing issues " +
			"that make you re-examine your affairs are " +
			"indicated.",	//Default meaning
			
			"You will have shallow relationships with " +
			"strangers; and your deepest feelings will be " +
			"kept to yourself because you cannot find an " +
			"outlet for them or will not risk being " +
			"vulnerable.",	//Romance meaning
			
			"You will be compelled to persist with a plan " + 
			"or a project that does not seem worth it.",	//Work/Career meaning
			
			"Other commitments will get in the way of " +
			"plans that you are trying to make with " +
			"relatives.",	//Family meaning
			
			"Confrontation over money issues lies ahead, " +
			"but you will come out of it with what you want.",	//Finances meaning
			
		},
		{// Major Card 8
			"Strength",	//Card name
			"/STRENGTH.png",	//Card image filename
			"Challenging situations, results, or reward for " +
			"persistence and effort, and things that stem " +
			"from the past will dominate your life.",	//Default meaning
			
			"An emotional attachment to the past stops " +
			"you from committing totally to a new " +
			"relationship.",	//Romance meaning
			
			"You will work hard to get the job done, and " + 
			"receive accolades for doing so, despite slow results.",	//Work/Career meaning
			
			"Pent-up anger or an imagined snub will lead " +
			"to arguments.",	//Family meaning
			
			"Your financial difficulties will be resolved, " +
			"or money that was owed will be paid.",	//Finances meaning
			
		},
		{// Major Card 9
			"The Hermit",	//Card name
			"/HERMIT.png",	//Card image filename
			"Problem solving, the pinnacle of experience " +
			"in one phase of your life, and/or people from " +
			"the past who re-enter your life are indicated.",	//Default meaning
			
			"A person from your past re-enters your life, " +
			"but you may still be strangers.",	//Romance meaning
			
			"Output and efficiency will increase, and this " + 
			"will not go unnoticed by people who will seek " +
			"you out for your expertise.",	//Work/Career meaning
			
			"You will make up with a loved one you have " +
			"fallen out with, and spend time with a friend " +
			"or relative who comes to visit from overseas.",	//Family meaning
			
			"You will receive a bonus for a job well done, " +
			"and have enough to spend on the finer things " +
			"in life.",	//Finances meaning
			
		},
		{// Major Card 10
			"The Wheel of Fortune",	//Card name
			"/FORTUNE.png",	//Card image filename
			"Conflicts of interest and unexpected or " +
			"unforeseen developments that change your " +
			"plans are indicated.",	//Default meaning
			
			"A person from your past re-enters your life " +
			"but you will be unsure about how the " +
			"relationship will pan out.",	//Romance meaning
			
			"Income will keep coming in despite your " +
			"work being unacceptable. New elements will " +
			"make it necessary to effect changes or make " +
			"new arrangements.", //Work/Career meaning
			
			"A family member will be a great burden to " +
			"you and you will want to be rid of him/her.",	//Family meaning
			
			"Significant news will shed new light on " +
			"worries about diminishing resources or low " +
			"profits.",	//Finances meaning
			
		},
		{// Major Card 11
			"Justice",	//Card name
			"/JUSTICE.png",	//Card image filename
			"Reaching your goals, investments of time, " +
			"cause and effect, and trying to understand " +
			"the workings of destiny in your life or affairs " +
			"are indicated.",	//Default meaning
			
			"You will gain some perspective on your " +
			"relationships, and realise that quality is more " +
			"important than quantity.",	//Romance meaning
			
			"Someone will undermine your confidence in " + 
			"your abilities.",	//Work/Career meaning
			
			"A family member will experience relationship " +
			"problems that may lead to separation or " +
			"divorce.",	//Family meaning
			
			"Money will be in short supply, and " +
			"unforeseen expenses will take what little you " +
			"have away, but good news is on the way.",//Finances meaning
			
		},
		{// Major Card 12
			"The Hanged Man",	//Card name
			"/HANGED.png",	//Card image filename
			"Your values and ways of thinking no longer " +
			"seem valid as your life is turned upside down, " +
			"leaving you feeling helpless.",	//Default meaning
			
			"You will be waiting on a love, or this could " +
			"suggest a temporary absence from home.",	//Romance meaning
			
			"Steady performance will not allay worries " +
			"over the value and profitability of your work. " +
			"You will be waiting for something to happen.", //Work/Career meaning
			
			"A new venture or plan can be successfully " +
			"accomplished with the help of a friend or " +
			"loved one. You just need to ask for their help.",//Family meaning
			
			"A partner or associate will cause you " +
			"financial problems as they burden you with " +
			"their costs, or take more than their share. " +
			"You will have enough to get by, though.",//Finances meaning
			
		},
		{// Major Card 13
			"Death",	//Card name
			"/DEATH.png",	//Card image filename
			"It is a time of endings and new beginnings in " +
			"all aspects of your life.",	//Default meaning
			
			"A relationship has ended, or is going to end, " +
			"but your love for that person will not " +
			"diminish.",	//Romance meaning
			
			"Your plans are not developing in the way " +
			"you had hoped, so you will have to confront " +
			"many unforseen obstacles.",	//Work/Career meaning
			
			"Happiness and love abound as friends and " +
			"family meet up.",	//Family meaning
			
			"A sudden loss of income will lead to " +
			"financial worries.",	//Finances meaning
			
		},
		{// Major Card 14
			"Temperance",	//Card name
			"/TEMPERANCE.png",	//Card image filename
			"Things that you thought were in the past " +
			"will resurface to test you.",	//Default meaning
			
			"An old flame will return to play out the last " +
			"chapter of your romance.",	//Romance meaning
			
			"You force change to occur, as you can no " +
			"longer tolerate the frustration and " +
			"dissatisfaction of your current situation.",	//Work/Career meaning
			
			"Your family will be there to support you in " +
			"word and deed.",	//Family meaning
			
			"Money will be slow to arrive at first, " + 
			"but once it starts coming it will continue to " +
			"flow at a reasonable rate.",	//Finances meaning
			
		},
		{// Major Card 15
			"The Devil",	//Card name
			"/DEVIL.png",	//Card image filename
			"A series of difficult events trouble you, " +
			"clouding your perception and obscuring the " +
			"big picture.",	//Default meaning
			
			"A lost love lingers in your heart, but you " +
			"harbour hopes that you can get back what " +
			"you once had.",	//Romance meaning
			
			"Hard work will not be rewarded with fortune. " +
			"No matter how hard you work your situation " +
			"will not improve.",	//Work/Career meaning
			
			"Relatives will dump their emotional baggage " +
			"on you, stifling your own ideas and needs.",	//Family meaning
			
			"Your short-term finances will be disastrous, " +
			"due to financial problems caused either by " +
			"your mistakes or by plain old bad luck, but " +
			"new opportunities are on the horizon.",	//Finances meaning
			
		},
		{// Major Card 16
			"The Tower",	//Card name
			"/TOWER.png",	//Card image filename
			"Unexpected events in all aspects of your life " +
			"lead to a loss of faith.",	//Default meaning
			
			"Your love for your partner will be " +
			"extinguished by an unforeseen event.",	//Romance meaning
			
			"You'll feel that you may have made some wrong " +
			"decisions, since things aren't as good as you " +
			"hoped, but you'll stay positive and wait to " +
			"see how things pan out.",	//Work/Career meaning
			
			"Your family are concerned about the outcome " +
			"of an imminent action.",	//Family meaning
			
			"Your financial situation looks gloomy due " +
			"possibly to bills or unforeseen expenses. These " +
			"may have been due to a company going bankrupt.",	//Finances meaning
			
		},
		{// Major Card 17
			"The Star",	//Card name
			"/STAR.png",	//Card image filename
			"Faith, the future, and what could be, are all " +
			"indicated.",	//Default meaning
			
			"You wish to meet someone special to bring " +
			"love into your life. An event will occur that " +
			"will motivate you to fulfil that wish.",	//Romance meaning
			
			"You will seek to increase the status of your " +
			"work, as you are unhappy with its current level.", //Work/Career meaning
			
			"Bookings, confirmation, or legal documents " +
			"will cause trouble for a family member.",	//Family meaning
			
			"Current financial difficulties can be ignored " +
			"as your prospects for the future look very good.",	//Finances meaning
			
		},
		{// Major Card 18
			"The Moon",	//Card name
			"/MOON.png",	//Card image filename
			"Internal conflicts rage, possibly caused by " +
			"puzzling or misleading circumstances that arise.",	//Default meaning
			
			"The relationship that seemed like 'The One' " +
			"is going to fail, leaving you disillusioned.",	//Romance meaning
			
			"You will find an inner strength to deal with " +
			"conflicts at work.", //Work/Career meaning
			
			"Confusion reigns as distressing circumstances " +
			"develop. You feel the burden of too many " +
			"emotions placed on your shoulders.",	//Family meaning
			
			"Payment of money owed to you will still leave " +
			"you feeling resentful or short-changed.",	//Finances meaning
			
		},
		{// Major Card 19
			"The Sun",	//Card name
			"/SUN.png",	//Card image filename
			"People, the public, self-image and " +
			"appearance, achievement, accomplishment, " +
			"unions or mergers will dominate your life.",	//Default meaning
			
			"You will be estranged from the one you " +
			"love, but others will compete to take his or " +
			"her position.",	//Romance meaning
			
			"Things will seem slow and you will feel " +
			"uninspired, but a new factor will enter your " +
			"life to increase your motivation.",	//Work/Career meaning
			
			"Communication with a family member will " +
			"leave you feeling that they are not really on " +
			"your side.",	//Family meaning
			
			"The future looks promising as a contract or " +
			"funding that you have been waiting for is " +
			"finally forthcoming.",	//Finances meaning
			
		},
		{// Major Card 20
			"Judgement",	//Card name
			"/JUDGEMENT.png",	//Card image filename
			"New relationships, new ventures or " +
			"partnerships, and a complete change in " +
			"habit, consciousness, or purpose dominate " +
			"your life.",	//Default meaning
			
			"The behaviour of your partner will make you " +
			"think again about continuing your relationship.",	//Romance meaning
			
			"The resolution of conflicts will bring about " +
			"a new positive attitude towards your work.",	//Work/Career meaning
			
			"You are going to get some good news from, " +
			"or concerning, a relative.",	//Family meaning
			
			"Your finances will improve due to a " +
			"successful investment or profit sharing.",	//Finances meaning
			
		},
		{// Major Card 21
			"The World",	//Card name
			"/WORLD.png",	//Card image filename
			"World-shaking events, change, risks, and new " +
			"opportunities; but also restrictions, walls " +
			"or blocks are indicated.",	//Default meaning
			
			"The past must be put behind you so that you " +
			"can make a new start.",	//Romance meaning
			
			"Progress seems slow or even non-existent, but " +
			"things will improve in time and you will " +
			"have more work than you can cope with.",	//Work/Career meaning
			
			"There will be sadness caused by a separation " +
			"in the family; or you won't want to deal with " +
			"the burden your in-laws place on you.",	//Family meaning
			
			"Money will come in from different sources than usual.",	//Finances meaning
			
		}
	};

	// Remove a leading "The " from a String (if present)
	public static final String stripThe(String s) {
		// substring(4) skips exactly the length of "The "; an input of just "The " yields an empty
		// string.
		if (s.startsWith("The ")) s = s.substring(4);
		return s;
	}
}
