/*
 * Keeps a player's card-game records in public fields and persists them through CryptoUtil. save
 * joins every field into newline-separated text in one fixed order, encrypts it to uppercase hex
 * and writes it to a private app file; load reads that file back, decrypts it and parses each
 * piece into the field at the same position. describeStats turns the counters into a list of
 * Spanish sentences with totals, rates and averages. reset zeroes the long counters and then calls
 * save. The index used for each field in load must match that field's position in save's
 * concatenation, or values land in the wrong fields without any error.
 */
package app.game2;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pending achievements, the leaderboard values and the play counters, stored as one
 * encrypted file of newline-separated values
 * whose order is shared by load and save.
 */
public class GameStats {
	/**
	 * Stored first, at index 0 of the saved text; isSynced returns it.
	 */
	public boolean synced = true;
	/**
	 * The pending flags sit at indices 12 to 23 of the saved text, after the int values.
	 * parseBoolean turns anything but "true" (any case) into false.
	 */
	public boolean tutePending = false;
	public boolean twoCantesPending = false;
	public boolean twoTenorsPending = false;
	public boolean streak5Pending = false;
	public boolean streak10Pending = false;
	public boolean streak20Pending = false;
	public boolean whitewashMatchWonPending = false;
	public boolean whitewashGameWonPending = false;
	public boolean whitewashMatchLostPending = false;
	public boolean whitewashGameLostPending = false;
	public boolean tiedPointsWinPending = false;
	public boolean points160Pending = false;
	/**
	 * The int values sit at indices 1 to 11 of the saved text, and a 24-line file is enough to
	 * restore them.
	 */
	public int individualMatchWins = 0;
	public int individualMatchLosses = 0;
	public int individualPoints = 0;
	public int onlineMatchWins = 0;
	public int onlineMatchLosses = 0;
	public int playerCantes = 0;
	public int bestGamePoints = 0;
	public int unsentWins = 0;
	public int unsentCantes = 0;
	public int unsentForties = 0;
	public int winStreak = 0;
	/**
	 * The long counters fill indices 24 to 65 and are read only from a 66-line file. reset zeroes
	 * every one of them and none of the fields above.
	 */
	public long individualWinsMode1 = 0;
	public long individualLossesMode1 = 0;
	public long individualAbandonsMode1 = 0;
	public long individualWinsMode2 = 0;
	public long individualLossesMode2 = 0;
	public long individualAbandonsMode2 = 0;
	public long individualWinsMode3 = 0;
	public long individualLossesMode3 = 0;
	public long individualAbandonsMode3 = 0;
	public long individualWinsMode4 = 0;
	public long individualLossesMode4 = 0;
	public long individualAbandonsMode4 = 0;
	public long individualWinsMode5 = 0;
	public long individualLossesMode5 = 0;
	public long individualAbandonsMode5 = 0;
	public long individualWinsMode6 = 0;
	public long individualLossesMode6 = 0;
	public long individualAbandonsMode6 = 0;
	public long individualWinsMode7 = 0;
	public long individualLossesMode7 = 0;
	public long individualAbandonsMode7 = 0;
	public long networkWins = 0;
	public long networkLosses = 0;
	public long networkAbandons = 0;
	public long gameWins = 0;
	public long gameLosses = 0;
	public long doubleGameWins = 0;
	public long doubleGameLosses = 0;
	public long pointsInWonGames = 0;
	public long pointsInLostGames = 0;
	public long opponentPointsInLostGames = 0;
	public long opponentPointsInWonGames = 0;
	public long goodSingsInWonGames = 0;
	public long goodSingsInLostGames = 0;
	public long badSingsInLostGames = 0;
	public long badSingsInWonGames = 0;
	public long goodFortiesInWonGames = 0;
	public long goodFortiesInLostGames = 0;
	public long badFortiesInLostGames = 0;
	public long badFortiesInWonGames = 0;
	public long goodTutes = 0;
	public long badTutes = 0;

	/**
	 * The fields are read in the order save writes them. That order differs from the declaration
	 * order: the int values come before the boolean ones.
	 */
	public void load(Context c) {
		// Fields are assigned one by one, so a parse failure partway through keeps every value
		// already read. For example, a bad value at index 30 leaves indices 0 to 29 loaded and the
		// rest unchanged.
		try {
			// Reads the same private file name that save writes.
			FileInputStream fis = c.openFileInput("examplegames.datos_tute_a_cuatro_gratis");
			StringBuilder s = new StringBuilder();
			// Reads one byte at a time and casts each to a char. This is enough because save
			// writes only hex digits, which are single ASCII bytes.
			for (; ; ) {
				int i = fis.read();
				if (i == -1) break;
				s.append((char) i);
			}
			fis.close();
			// Uses the same password as save, so the derived AES key matches. Text that is not
			// valid hex or ciphertext throws here and is caught by the general handler below.
			String decrypted = CryptoUtil.decrypt("stats-file-key-placeholder", s.toString());
			// split drops trailing empty strings. Since save writes no trailing newline, a
			// complete file splits into exactly 66 pieces.
			String[] ss = decrypted.split("\n");
			// A file with 24 lines holds achievements and leaderboard values only, and one with 66 lines
			// also holds counters.
			// Any other count changes no field.
			if (ss.length != 24 && ss.length != 66) return;
			// parseBoolean never throws, but parseInt and parseLong throw NumberFormatException on
			// malformed text, which ends the load at that field.
			synced = Boolean.parseBoolean(ss[0]);
			individualMatchWins = Integer.parseInt(ss[1]);
			individualMatchLosses = Integer.parseInt(ss[2]);
			individualPoints = Integer.parseInt(ss[3]);
			onlineMatchWins = Integer.parseInt(ss[4]);
			onlineMatchLosses = Integer.parseInt(ss[5]);
			playerCantes = Integer.parseInt(ss[6]);
			bestGamePoints = Integer.parseInt(ss[7]);
			unsentWins = Integer.parseInt(ss[8]);
			unsentCantes = Integer.parseInt(ss[9]);
			unsentForties = Integer.parseInt(ss[10]);
			winStreak = Integer.parseInt(ss[11]);
			tutePending = Boolean.parseBoolean(ss[12]);
			twoCantesPending = Boolean.parseBoolean(ss[13]);
			twoTenorsPending = Boolean.parseBoolean(ss[14]);
			streak5Pending = Boolean.parseBoolean(ss[15]);
			streak10Pending = Boolean.parseBoolean(ss[16]);
			streak20Pending = Boolean.parseBoolean(ss[17]);
			whitewashMatchWonPending = Boolean.parseBoolean(ss[18]);
			whitewashGameWonPending = Boolean.parseBoolean(ss[19]);
			whitewashMatchLostPending = Boolean.parseBoolean(ss[20]);
			whitewashGameLostPending = Boolean.parseBoolean(ss[21]);
			tiedPointsWinPending = Boolean.parseBoolean(ss[22]);
			points160Pending = Boolean.parseBoolean(ss[23]);
			// A 24-line file stops here, so the long counters keep whatever values the object
			// already held.
			if (ss.length != 66) return;
			individualWinsMode1 = Long.parseLong(ss[24]);
			individualLossesMode1 = Long.parseLong(ss[25]);
			individualAbandonsMode1 = Long.parseLong(ss[26]);
			individualWinsMode2 = Long.parseLong(ss[27]);
			individualLossesMode2 = Long.parseLong(ss[28]);
			individualAbandonsMode2 = Long.parseLong(ss[29]);
			individualWinsMode3 = Long.parseLong(ss[30]);
			individualLossesMode3 = Long.parseLong(ss[31]);
			individualAbandonsMode3 = Long.parseLong(ss[32]);
			individualWinsMode4 = Long.parseLong(ss[33]);
			individualLossesMode4 = Long.parseLong(ss[34]);
			individualAbandonsMode4 = Long.parseLong(ss[35]);
			individualWinsMode5 = Long.parseLong(ss[36]);
			individualLossesMode5 = Long.parseLong(ss[37]);
			individualAbandonsMode5 = Long.parseLong(ss[38]);
			individualWinsMode6 = Long.parseLong(ss[39]);
			individualLossesMode6 = Long.parseLong(ss[40]);
			individualAbandonsMode6 = Long.parseLong(ss[41]);
			individualWinsMode7 = Long.parseLong(ss[42]);
			individualLossesMode7 = Long.parseLong(ss[43]);
			individualAbandonsMode7 = Long.parseLong(ss[44]);
			networkWins = Long.parseLong(ss[45]);
			networkLosses = Long.parseLong(ss[46]);
			networkAbandons = Long.parseLong(ss[47]);
			gameWins = Long.parseLong(ss[48]);
			gameLosses = Long.parseLong(ss[49]);
			doubleGameWins = Long.parseLong(ss[50]);
			doubleGameLosses = Long.parseLong(ss[51]);
			pointsInWonGames = Long.parseLong(ss[52]);
			pointsInLostGames = Long.parseLong(ss[53]);
			opponentPointsInLostGames = Long.parseLong(ss[54]);
			opponentPointsInWonGames = Long.parseLong(ss[55]);
			goodSingsInWonGames = Long.parseLong(ss[56]);
			goodSingsInLostGames = Long.parseLong(ss[57]);
			badSingsInLostGames = Long.parseLong(ss[58]);
			badSingsInWonGames = Long.parseLong(ss[59]);
			goodFortiesInWonGames = Long.parseLong(ss[60]);
			goodFortiesInLostGames = Long.parseLong(ss[61]);
			badFortiesInLostGames = Long.parseLong(ss[62]);
			badFortiesInWonGames = Long.parseLong(ss[63]);
			goodTutes = Long.parseLong(ss[64]);
			badTutes = Long.parseLong(ss[65]);
		} catch (FileNotFoundException e) {
			// No saved data yet: keep the defaults.
		} catch (Exception e) {
			// Covers decryption errors, NumberFormatException and read errors. They are only
			// printed, and the caller cannot tell a failed load from a successful one.
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the list of display strings section by section, in a fixed order. Each rate or
	 * average section is entered only when its denominator total is above zero.
	 */
	public List describeStats() {
		// "#.##" gives at most two decimals and drops trailing zeros: 200/3 formats as 66.67 and
		// 50.0 as 50. The decimal separator follows the default locale.
		DecimalFormat df = new DecimalFormat("#.##");
		List list = new ArrayList();
		// All seven modes' wins, losses and abandons together, the denominator for the individual
		// percentages.
		long individualPlayedTotal = individualWinsMode1 + individualWinsMode2 + individualWinsMode3
				+ individualWinsMode4 + individualWinsMode5 + individualWinsMode6 + individualWinsMode7
				+ individualLossesMode1 + individualLossesMode2 + individualLossesMode3
				+ individualLossesMode4 + individualLossesMode5 + individualLossesMode6 + individualLossesMode7
				+ individualAbandonsMode1 + individualAbandonsMode2 + individualAbandonsMode3
				+ individualAbandonsMode4 + individualAbandonsMode5 + individualAbandonsMode6
				+ individualAbandonsMode7;
		// With no individual match recorded, the whole individual section is left out.
		if (individualPlayedTotal > 0) {
			list.add(" • Has ganado " + (individualWinsMode1 + individualWinsMode2 + individualWinsMode3 + individualWinsMode4 + individualWinsMode5 + individualWinsMode6 + individualWinsMode7) + " partidas individuales");
			// Percent of all individual matches. For example, 3 wins out of 4 played gives
			// 3*100.0/4 = 75.
			list.add(" • Has ganado el " + df.format((individualWinsMode1 + individualWinsMode2 + individualWinsMode3 + individualWinsMode4 + individualWinsMode5 + individualWinsMode6 + individualWinsMode7) * 100.0 / individualPlayedTotal) + "% de las partidas individuales jugadas");
			list.add(" • Has perdido " + (individualLossesMode1 + individualLossesMode2 + individualLossesMode3 + individualLossesMode4 + individualLossesMode5 + individualLossesMode6 + individualLossesMode7) + " partidas individuales");
			list.add(" • Has perdido el " + df.format((individualLossesMode1 + individualLossesMode2 + individualLossesMode3 + individualLossesMode4 + individualLossesMode5 + individualLossesMode6 + individualLossesMode7) * 100.0 / individualPlayedTotal) + "% de las partidas individuales jugadas");
			list.add(" • Has abandonado " + (individualAbandonsMode1 + individualAbandonsMode2 + individualAbandonsMode3 + individualAbandonsMode4 + individualAbandonsMode5 + individualAbandonsMode6 + individualAbandonsMode7) + " partidas individuales");
			list.add(" • Has abandonado el " + df.format((individualAbandonsMode1 + individualAbandonsMode2 + individualAbandonsMode3 + individualAbandonsMode4 + individualAbandonsMode5 + individualAbandonsMode6 + individualAbandonsMode7) * 100.0 / individualPlayedTotal) + "% de las partidas individuales jugadas");
		}
		// Unlike the individual section, a zero network total still adds one line, an invitation
		// to try network play.
		long networkPlayedTotal = networkWins + networkLosses + networkAbandons;
		if (networkPlayedTotal == 0)
			list.add(" • Todavía no has probado el juego en red de Tute a Cuatro. ¡No te lo pierdas!");
		else {
			list.add(" • Has ganado " + networkWins + " partidas en red");
			list.add(" • Has ganado el " + df.format(networkWins * 100.0 / networkPlayedTotal) + "% de las partidas en red jugadas");
			list.add(" • Has perdido " + networkLosses + " partidas en red");
			list.add(" • Has perdido el " + df.format(networkLosses * 100.0 / networkPlayedTotal) + "% de las partidas en red jugadas");
			list.add(" • Has abandonado " + networkAbandons + " partidas en red");
			list.add(" • Has abandonado el " + df.format(networkAbandons * 100.0 / networkPlayedTotal) + "% de las partidas en red jugadas");
		}
		// Local copies of the game counters; the rest of the method reads these.
		long gameWins1 = gameWins;
		long gameLosses1 = gameLosses;
		long doubleGameWins1 = doubleGameWins;
		long doubleGameLosses1 = doubleGameLosses;
		long gamesPlayedTotal = gameWins1 + gameLosses1;
		long goodTutes1 = goodTutes;
		long badTutes1 = badTutes;
		// Games decided by a tute are excluded from the point and sing averages. For example, 8
		// wins, 2 losses, 1 good and 1 bad tute give 10 games and 8 without a tute.
		long gamesPlayedNoTute = gamesPlayedTotal - goodTutes1 - badTutes1;
		// Won and lost totals are summed for the overall figures; the won-only and lost-only
		// sections below use the separate fields.
		long pointsTotal = pointsInWonGames + pointsInLostGames;
		long opponentPointsTotal = opponentPointsInLostGames + opponentPointsInWonGames;
		long goodSingsTotal = goodSingsInWonGames + goodSingsInLostGames;
		long badSingsTotal = badSingsInLostGames + badSingsInWonGames;
		long goodFortiesTotal = goodFortiesInWonGames + goodFortiesInLostGames;
		long badFortiesTotal = badFortiesInLostGames + badFortiesInWonGames;
		// Everything up to the matching close brace needs at least one recorded game.
		if (gamesPlayedTotal > 0) {
			list.add(" • Has ganado " + gameWins1 + " juegos");
			list.add(" • Has ganado el " + df.format(gameWins1 * 100.0 / gamesPlayedTotal) + "% de los juegos disputados");
			if (doubleGameWins1 == 0)
				list.add(" • Todavía no has conseguido ningún juego doble");
			else {
				list.add(" • Has conseguido " + doubleGameWins1 + " juegos dobles");
				// Double games are rated against games won, not against all games.
				list.add(" • Has conseguido un juego doble en el " + df.format(doubleGameWins1 * 100.0 / gameWins1) + "% de los juegos ganados");
			}
			list.add(" • Has perdido " + gameLosses1 + " juegos");
			list.add(" • Has perdido el " + df.format(gameLosses1 * 100.0 / gamesPlayedTotal) + "% de los juegos disputados");
			if (doubleGameLosses1 == 0)
				list.add(" • Todavía no te han cascado un juego doble");
			else {
				list.add(" • Los Malos han conseguido " + doubleGameLosses1 + " juegos dobles");
				list.add(" • Los Malos han conseguido un juego doble en el " + df.format(doubleGameLosses1 * 100.0 / gameLosses1) + "% de sus juegos ganados");
			}
			// Averages here divide by games without a tute, so this block is skipped when every
			// game ended in a tute.
			if (gamesPlayedNoTute > 0) {
				list.add(" • Has conseguido " + pointsTotal + " puntos");
				// For example, 500 points over 8 non-tute games formats as 62.5.
				list.add(" • Tu media de puntos por juego es " + df.format(pointsTotal / (double) gamesPlayedNoTute));
				list.add(" • Los Malos han conseguido " + opponentPointsTotal + " puntos");
				list.add(" • La media de puntos de los Malos por juego es " + df.format(opponentPointsTotal / (double) gamesPlayedNoTute));
				if (goodSingsTotal == 0)
					list.add(" • Los Buenos todavía no han cantado ni una vez");
				else {
					list.add(" • Los Buenos han cantado " + goodSingsTotal + " veces");
					list.add(" • Los Buenos cantan de media " + df.format(goodSingsTotal / (double) gamesPlayedNoTute) + " veces por juego");
				}
				if (goodFortiesTotal == 0)
					list.add(" • Los Buenos no han cantado las cuarenta ni una vez");
				else {
					list.add(" • Los Buenos han cantado las cuarenta " + goodFortiesTotal + " veces");
					// Percent of non-tute games, counting each forty as one game.
					list.add(" • Los Buenos cantan las cuarenta en el " + df.format(goodFortiesTotal * 100.0 / gamesPlayedNoTute) + "% de los juegos");
					// The share of the good side's sings that were forties, so its denominator is
					// the sing total, not a game count.
					list.add(" • El " + df.format(goodFortiesTotal * 100.0 / goodSingsTotal) + "% de los cantes de los Buenos son las cuarenta");
				}
				if (badSingsTotal == 0)
					list.add(" • Los Malos todavía no han cantado ni una vez");
				else {
					list.add(" • Los Malos han cantado " + badSingsTotal + " veces");
					list.add(" • Los Malos cantan de media " + df.format(badSingsTotal / (double) gamesPlayedNoTute) + " veces por juego");
				}
				if (badFortiesTotal == 0)
					list.add(" • Los Malos no han cantado las cuarenta ni una vez");
				else {
					list.add(" • Los Malos han cantado las cuarenta " + badFortiesTotal + " veces");
					list.add(" • Los Malos cantan las cuarenta en el " + df.format(badFortiesTotal * 100.0 / gamesPlayedNoTute) + "% de los juegos");
					list.add(" • El " + df.format(badFortiesTotal * 100.0 / badSingsTotal) + "% de los cantes de los Malos son las cuarenta");
				}
			}
			if (goodTutes1 == 0)
				list.add(" • Los Buenos todavía no han cantado ningún tute");
			else {
				list.add(" • Los Buenos han cantado " + goodTutes1 + " tutes");
				// Tute rates use all games, including the tute games themselves, as the
				// denominator.
				list.add(" • Los Buenos han cantado tute en el " + df.format(goodTutes1 * 100.0 / gamesPlayedTotal) + "% de los juegos");
			}
			if (badTutes1 == 0)
				list.add(" • Los Malos todavía no han cantado ningún tute");
			else {
				list.add(" • Los Malos han cantado " + badTutes1 + " tutes");
				list.add(" • Los Malos han cantado tute en el " + df.format(badTutes1 * 100.0 / gamesPlayedTotal) + "% de los juegos");
			}
		}
		// Wins not decided by the player's side's tute, the denominator for the won-game averages.
		// For example, 8 wins and 1 good tute give 7.
		long gamesWonNoTute = gameWins1 - goodTutes1;
		if (gamesWonNoTute > 0) {
			list.add(" • Tu media de puntos en los juegos que ganas es " + df.format(pointsInWonGames / (double) gamesWonNoTute));
			list.add(" • En los juegos que ganas tu media de puntos es " + df.format(pointsInWonGames / (double) gamesWonNoTute) +
					" y la de los Malos es " + df.format(opponentPointsInWonGames / (double) gamesWonNoTute));
			// Average margin in won games. For example, 700 own points and 420 opponent points
			// over 7 games give 40.
			list.add(" • En los juegos que ganas consigues " + df.format((pointsInWonGames - opponentPointsInWonGames) / (double) gamesWonNoTute) + " puntos más que los Malos");
			if (goodSingsInWonGames == 0)
				list.add(" • Los Buenos todavía no han cantado en ningún juego de los que han ganado");
			else {
				list.add(" • Los Buenos cantan de media " + df.format(goodSingsInWonGames / (double) gamesWonNoTute) + " veces por juego ganado");
				list.add(" • En los juegos que ganas los Buenos cantan de media " + df.format(goodSingsInWonGames / (double) gamesWonNoTute) +
						" veces por juego y los Malos " + df.format(badSingsInWonGames / (double) gamesWonNoTute));
			}
			if (goodFortiesInWonGames == 0)
				list.add(" • Los Buenos no han cantado las cuarenta en ninguno de los juegos que han ganado");
			else
				list.add(" • Los Buenos cantan las cuarenta en el " + df.format(goodFortiesInWonGames * 100.0 / gamesWonNoTute) + "% de los juegos ganados");
			if (badSingsInWonGames == 0)
				list.add(" • Los Malos no han cantado en ningún juego de los que han perdido");
			else
				list.add(" • Los Malos cantan de media " + df.format(badSingsInWonGames / (double) gamesWonNoTute) + " veces por juego perdido");
			if (badFortiesInWonGames == 0)
				list.add(" • Los Malos no han cantado las cuarenta en ninguno de los juegos que han perdido");
			else
				list.add(" • Los Malos cantan las cuarenta en el " + df.format(badFortiesInWonGames * 100.0 / gamesWonNoTute) + "% de los juegos que pierden");
		}
		// Losses not decided by the opponents' tute, the denominator for the lost-game averages.
		long gamesLostNoTute = gameLosses1 - badTutes1;
		if (gamesLostNoTute > 0) {
			list.add(" • Tu media de puntos en los juegos que pierdes es " + df.format(pointsInLostGames / (double) gamesLostNoTute));
			list.add(" • En los juegos que pierdes tu media de puntos es " + df.format(pointsInLostGames / (double) gamesLostNoTute) +
					" y la de los Malos es " + df.format(opponentPointsInLostGames / (double) gamesLostNoTute));
			// The margin is taken as opponent minus player, so it is positive when the opponents
			// scored more.
			list.add(" • En los juegos que pierdes los Malos consiguen " + df.format((opponentPointsInLostGames - pointsInLostGames) / (double) gamesLostNoTute) + " puntos más de media");
			if (goodSingsInLostGames == 0)
				list.add(" • Los Buenos todavía no han cantado en ningún juego de los que han perdido");
			else {
				list.add(" • Los Buenos cantan de media " + df.format(goodSingsInLostGames / (double) gamesLostNoTute) + " veces por juego perdido");
				list.add(" • En los juegos que pierdes los Buenos cantan de media " + df.format(goodSingsInLostGames / (double) gamesLostNoTute) +
						" veces por juego y los Malos " + df.format(badSingsInLostGames / (double) gamesLostNoTute));
			}
			if (goodFortiesInLostGames == 0)
				list.add(" • Los Buenos no han cantado las cuarenta en ninguno de los juegos que han perdido");
			else
				list.add(" • Los Buenos cantan las cuarenta en el " + df.format(goodFortiesInLostGames * 100.0 / gamesLostNoTute) + "% de los juegos que pierden");
			if (badSingsInLostGames == 0)
				list.add(" • Los Malos no han cantado en ningún juego de los que han ganado");
			else
				list.add(" • Los Malos cantan de media " + df.format(badSingsInLostGames / (double) gamesLostNoTute) + " veces por juego ganado");
			if (badFortiesInLostGames == 0)
				list.add(" • Los Malos no han cantado las cuarenta en ninguno de los juegos que han ganado");
			else
				list.add(" • Los Malos cantan las cuarenta en el " + df.format(badFortiesInLostGames * 100.0 / gamesLostNoTute) + "% de los juegos que ganan");
		}
		// The comparison lines need both the won and the lost denominators to be above zero.
		if (gamesWonNoTute > 0 && gamesLostNoTute > 0) {
			list.add(" • En los juegos ganados tu media de puntos es " + df.format(pointsInWonGames / (double) gamesWonNoTute) +
					" y en los juegos perdidos es " + df.format(pointsInLostGames / (double) gamesLostNoTute));
			// Sing averages are compared only when the good side has sung in both won and lost
			// games.
			if (goodSingsInWonGames != 0 && goodSingsInLostGames != 0)
				list.add(" • En los juegos ganados tu media de cantes es " + df.format(goodSingsInWonGames / (double) gamesWonNoTute) +
						" y en los juegos perdidos es " + df.format(goodSingsInLostGames / (double) gamesLostNoTute));
		}
		// Holds only String entries. The caller gets a new list on every call.
		return list;
	}
	
	/**
	 * Returns the flag as last set in code or restored by load.
	 */
	public boolean isSynced() {
		return synced;
	}

	/**
	 * Joins 66 values with newlines and no trailing newline: index 0 the sync flag, 1 to 11 the
	 * ints, 12 to 23 the flags, 24 to 65 the longs. load relies on exactly this order and count.
	 */
	public void save(Context c) {
		String s = synced + "\n" + individualMatchWins + "\n" + individualMatchLosses + "\n" + individualPoints + "\n"
			+ onlineMatchWins + "\n" + onlineMatchLosses + "\n" + playerCantes + "\n" + bestGamePoints + "\n"
			+ unsentWins + "\n" + unsentCantes + "\n" + unsentForties + "\n" + winStreak + "\n"
			+ tutePending + "\n" + twoCantesPending + "\n" + twoTenorsPending + "\n" + streak5Pending + "\n"
			+ streak10Pending + "\n" + streak20Pending + "\n" + whitewashMatchWonPending + "\n"
			+ whitewashGameWonPending + "\n" + whitewashMatchLostPending + "\n" + whitewashGameLostPending + "\n"
			+ tiedPointsWinPending + "\n" + points160Pending + "\n"
			+ individualWinsMode1 + "\n" + individualLossesMode1 + "\n" + individualAbandonsMode1
			+ "\n" + individualWinsMode2 + "\n" + individualLossesMode2 + "\n" + individualAbandonsMode2
			+ "\n" + individualWinsMode3 + "\n" + individualLossesMode3 + "\n" + individualAbandonsMode3
			+ "\n" + individualWinsMode4 + "\n" + individualLossesMode4 + "\n" + individualAbandonsMode4
			+ "\n" + individualWinsMode5 + "\n" + individualLossesMode5 + "\n" + individualAbandonsMode5
			+ "\n" + individualWinsMode6 + "\n" + individualLossesMode6 + "\n" + individualAbandonsMode6
			+ "\n" + individualWinsMode7 + "\n" + individualLossesMode7 + "\n" + individualAbandonsMode7
			+ "\n" + networkWins + "\n" + networkLosses + "\n" + networkAbandons + "\n" + gameWins
			+ "\n" + gameLosses + "\n" + doubleGameWins + "\n" + doubleGameLosses + "\n"
			+ pointsInWonGames + "\n" + pointsInLostGames + "\n" + opponentPointsInLostGames + "\n"
			+ opponentPointsInWonGames + "\n" + goodSingsInWonGames + "\n" + goodSingsInLostGames
			+ "\n" + badSingsInLostGames + "\n" + badSingsInWonGames + "\n" + goodFortiesInWonGames
			+ "\n" + goodFortiesInLostGames + "\n" + badFortiesInLostGames + "\n" + badFortiesInWonGames
			+ "\n" + goodTutes + "\n" + badTutes;
		try {
			// Produces uppercase hex, which keeps the file ASCII-only for load's byte-by-byte
			// read.
			String encrypted = CryptoUtil.encrypt("stats-file-key-placeholder", s);
			// MODE_PRIVATE replaces any earlier contents instead of appending, so each save holds
			// one complete record.
			FileOutputStream fos = c.openFileOutput("examplegames.datos_tute_a_cuatro_gratis",
				Context.MODE_PRIVATE);
			// getBytes uses the platform charset, but hex digits encode as one byte each in the
			// usual charsets, matching load's per-byte cast.
			fos.write(encrypted.getBytes());
			fos.close();
		} catch (Exception e) {
			// Failures are only printed; the caller is not told whether the file was written.
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the counters only; achievements and leaderboard values keep theirs. The result is
	 * saved at once, so the
	 * zeroed counters persist.
	 */
	public void reset(Context c) {
		// The zeroed fields are exactly those at indices 24 to 65 of the saved text, so a later
		// load of a 66-line file restores zeros.
		individualWinsMode1 = 0;
		individualLossesMode1 = 0;
		individualAbandonsMode1 = 0;
		individualWinsMode2 = 0;
		individualLossesMode2 = 0;
		individualAbandonsMode2 = 0;
		individualWinsMode3 = 0;
		individualLossesMode3 = 0;
		individualAbandonsMode3 = 0;
		individualWinsMode4 = 0;
		individualLossesMode4 = 0;
		individualAbandonsMode4 = 0;
		individualWinsMode5 = 0;
		individualLossesMode5 = 0;
		individualAbandonsMode5 = 0;
		individualWinsMode6 = 0;
		individualLossesMode6 = 0;
		individualAbandonsMode6 = 0;
		individualWinsMode7 = 0;
		individualLossesMode7 = 0;
		individualAbandonsMode7 = 0;
		networkWins = 0;
		networkLosses = 0;
		networkAbandons = 0;
		gameWins = 0;
		gameLosses = 0;
		doubleGameWins = 0;
		doubleGameLosses = 0;
		pointsInWonGames = 0;
		pointsInLostGames = 0;
		opponentPointsInWonGames = 0;
		opponentPointsInLostGames = 0;
		goodSingsInWonGames = 0;
		goodSingsInLostGames = 0;
		badSingsInLostGames = 0;
		badSingsInWonGames = 0;
		goodFortiesInWonGames = 0;
		goodFortiesInLostGames = 0;
		badFortiesInLostGames = 0;
		badFortiesInWonGames = 0;
		goodTutes = 0;
		badTutes = 0;
		// Writes all fields, including the unchanged pending flags and int values, so those
		// survive alongside the zeroed counters.
		save(c);
	}

}
