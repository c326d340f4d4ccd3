/*
 * Fills a set of static UI labels in one of five languages, chosen from a forced locale, the
 * device locale, or English by default. loadLocalizedStrings must run before any label is read,
 * since every field stays null until then. Each branch assigns all thirty-two labels, so calling
 * it again replaces every value.
 */
import javax.microedition.midlet.MIDlet;

public class Strings {
	/**
	 * All labels are public static fields that loadLocalizedStrings overwrites together on each
	 * call.
	 */
	public static String eraseRecordsPrompt;
	public static String eraseRecordsLabel;
	public static String yesLabel;
	public static String noLabel;
	public static String offLabel;
	public static String onLabel;
	public static String recordsLabel;
	public static String playLabel;
	public static String helpLabel;
	public static String optionsLabel;
	public static String loadingLabel;
	public static String ghostLabel;
	public static String soundLabel;
	public static String pausedLabel;
	public static String pauseLabel;
	public static String resumeLabel;
	public static String exitLabel;
	public static String newRecordLabel;
	public static String gameOverLabel;
	public static String scoreLabel;
	public static String levelLabel;
	public static String linesLabel;
	public static String efficiencyLabel;
	public static String powerLabel;
	public static String pressAnyKeyLabel;
	public static String levelShortLabel;
	public static String goalLabel;
	public static String nextLabel;
	public static String doneLabel;
	public static String endGameLabel;
	public static String holdLabel;
	public static String levelPrefixLabel;
	/**
	 * Two-letter language code chosen by the last load; null until loadLocalizedStrings runs.
	 */
	public static String locale = null;

	public static void loadLocalizedStrings(MIDlet midlet) {
		// A Forced-Locale attribute is used as given, without trimming, so it must be exactly a
		// code such as de or fr to select that language.
		locale = midlet.getAppProperty("Forced-Locale");
		if (locale == null) {
			// microedition.locale is the MIDP property naming the device locale, such as en-US;
			// only its first two characters are kept.
			locale = System.getProperty("microedition.locale");
			if (locale == null) {
				// Without either source the language becomes en, which the final else branch
				// handles.
				locale = "en";
			} else {
				// Assumes the platform value has at least two characters; substring throws on
				// shorter text.
				locale = locale.substring(0, 2);
			}
		}

		// Matching is exact and case-sensitive, so any other code, including DE, falls through to
		// English.
		if (locale.equals("de")) {
			// Non-ASCII letters are written as Unicode escapes so the source stays plain ASCII.
			eraseRecordsPrompt = "REKORDE L\u00d6SCHEN?";
			eraseRecordsLabel = "REKORDE L\u00d6SCHEN";
			yesLabel = "JA";
			noLabel = "NEIN";
			offLabel = "AUS";
			onLabel = "AN";
			recordsLabel = "REKORDE";
			playLabel = "SPIELEN";
			helpLabel = "HILFE";
			optionsLabel = "OPTIONEN";
			loadingLabel = "LADE...";
			ghostLabel = "GEIST";
			soundLabel = "TON";
			pausedLabel = "ANGEHALTEN";
			pauseLabel = "ANHALTEN";
			resumeLabel = "WEITER";
			exitLabel = "VERLASSEN";
			newRecordLabel = "NEUER REKORD!";
			gameOverLabel = "SPIELENDE";
			scoreLabel = "PKTE";
			levelLabel = "LEVEL";
			linesLabel = "REIHEN";
			efficiencyLabel = "GENAUIGK.";
			powerLabel = "LEISTUNG";
			pressAnyKeyLabel = "BELIEB. TASTE DR.";
			levelShortLabel = "LVL";
			goalLabel = "ZIEL";
			nextLabel = "N\u00c4";
			doneLabel = "FERTIG";
			endGameLabel = "SPIEL BEENDEN";
			holdLabel = "HALT";
			levelPrefixLabel = "LEVEL: ";
		} else if (locale.equals("fr")) {
			eraseRecordsPrompt = "EFFACER LES RECORDS ?";
			eraseRecordsLabel = "EFFACER LES RECORDS";
			yesLabel = "OUI";
			noLabel = "NON";
			// In the French, Italian and Spanish branches offLabel and onLabel reuse the words for
			// no and yes.
			offLabel = "NON";
			onLabel = "OUI";
			recordsLabel = "RECORDS";
			playLabel = "JOUER";
			helpLabel = "AIDE";
			optionsLabel = "OPTIONS";
			loadingLabel = "CHARGEMENT";
			ghostLabel = "FANT\u00d4ME";
			soundLabel = "SON";
			pausedLabel = "EN PAUSE";
			pauseLabel = "PAUSE";
			resumeLabel = "REPRENDRE";
			exitLabel = "SORTIR";
			newRecordLabel = "NOUVEAU RECORD !";
			gameOverLabel = "PERDU";
			scoreLabel = "SCORE";
			levelLabel = "NIVEAU";
			linesLabel = "LIGNES";
			efficiencyLabel = "EFFICACITE";
			powerLabel = "PUISSANCE";
			pressAnyKeyLabel = "APP. SUR 1 TCH";
			levelShortLabel = "NIV";
			goalLabel = "OBJ";
			nextLabel = "SUIV";
			doneLabel = "EFFECTU\u00c9";
			endGameLabel = "FIN DU JEU";
			holdLabel = "CONS";
			levelPrefixLabel = "NIV : ";
		} else if (locale.equals("it")) {
			eraseRecordsPrompt = "ELIMINA RECORD?";
			eraseRecordsLabel = "ELIMINA RECORD";
			yesLabel = "S\u00cc";
			noLabel = "NO";
			offLabel = "NO";
			onLabel = "S\u00cc";
			recordsLabel = "RECORD";
			playLabel = "INIZIO";
			helpLabel = "INFO";
			optionsLabel = "OPZIONI";
			loadingLabel = "CARICAMENTO...";
			ghostLabel = "FANTASMA";
			soundLabel = "AUDIO";
			// pausedLabel and pauseLabel share one word here and in the Spanish branch.
			pausedLabel = "PAUSA";
			pauseLabel = "PAUSA";
			resumeLabel = "RIPR.";
			exitLabel = "ESCI";
			newRecordLabel = "NUOVO RECORD!";
			gameOverLabel = "FINE PARTITA";
			scoreLabel = "PUNTI";
			levelLabel = "LIVELLO";
			linesLabel = "LINEE";
			efficiencyLabel = "EFFICIENZA";
			powerLabel = "POTENZA";
			pressAnyKeyLabel = "PREMI TASTO";
			levelShortLabel = "LIV";
			goalLabel = "TRAG";
			nextLabel = "SUCC";
			doneLabel = "FATTO";
			endGameLabel = "FINISCI";
			holdLabel = "MAN";
			levelPrefixLabel = "LIVELLO: ";
		} else if (locale.equals("es")) {
			eraseRecordsPrompt = "\u00bfBORRAR R\u00c9CORDS?";
			eraseRecordsLabel = "BORRAR R\u00c9CORDS";
			yesLabel = "S\u00cd";
			noLabel = "NO";
			offLabel = "NO";
			onLabel = "S\u00cd";
			recordsLabel = "R\u00c9CORDS";
			playLabel = "JUGAR";
			helpLabel = "AYUDA";
			optionsLabel = "OPCIONES";
			loadingLabel = "CARGANDO...";
			ghostLabel = "FANTASMA";
			soundLabel = "SONIDO";
			pausedLabel = "PAUSA";
			pauseLabel = "PAUSA";
			resumeLabel = "SEGUIR";
			exitLabel = "SALIR";
			newRecordLabel = "NUEVO R\u00c9CORD";
			gameOverLabel = "PARTIDA TERMINADA";
			scoreLabel = "PTOS";
			levelLabel = "NIVEL";
			linesLabel = "L\u00cdNEAS";
			efficiencyLabel = "ACIERTO";
			powerLabel = "POTENCIA";
			pressAnyKeyLabel = "PULSA 1 TECLA";
			levelShortLabel = "NIV";
			goalLabel = "OBJ";
			nextLabel = "SIG";
			doneLabel = "HECHO";
			endGameLabel = "TERMINAR";
			holdLabel = "MAN";
			levelPrefixLabel = "NIVEL: ";
		} else {
			eraseRecordsPrompt = "ERASE RECORDS?";
			eraseRecordsLabel = "ERASE RECORDS";
			yesLabel = "YES";
			noLabel = "NO";
			offLabel = "OFF";
			onLabel = "ON";
			recordsLabel = "RECORDS";
			playLabel = "PLAY";
			helpLabel = "HELP";
			optionsLabel = "OPTIONS";
			loadingLabel = "LOADING";
			ghostLabel = "GHOST";
			soundLabel = "SOUND";
			pausedLabel = "PAUSED";
			pauseLabel = "PAUSE";
			resumeLabel = "RESUME";
			exitLabel = "EXIT";
			newRecordLabel = "NEW RECORD!";
			gameOverLabel = "GAME OVER";
			scoreLabel = "SCORE";
			levelLabel = "LEVEL";
			linesLabel = "LINES";
			efficiencyLabel = "EFFICIENCY";
			powerLabel = "POWER";
			pressAnyKeyLabel = "PRESS ANY KEY";
			levelShortLabel = "LVL";
			goalLabel = "GOAL";
			nextLabel = "NEXT";
			doneLabel = "DONE";
			endGameLabel = "END GAME";
			holdLabel = "HOLD";
			// Each levelPrefixLabel ends in a space, so text appended to it stays separated.
			levelPrefixLabel = "LEVEL: ";
		}

	}
}
