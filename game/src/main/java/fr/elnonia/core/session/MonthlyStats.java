/*
 * Tracks cumulative BedWars totals against a base taken when the month label changes, so each
 * monthly figure is the latest total minus the base. update receives the current totals and the
 * month label, and returns whether anything stored changed so the caller knows to save. load and
 * save keep the state as JSON between runs.
 */
package fr.elnonia.core.session;

import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.shaded.gson.Gson;
import fr.elnonia.shaded.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("FieldMayBeFinal")
public final class MonthlyStats {
  private static final Gson GSON = new Gson();

  String month = "";
  int finals, finalDeaths, wins, losses;
  /**
   * These hold the latest totals seen; the four counters above hold the totals at the month's
   * start.
   */
  int nowFinals, nowFinalDeaths, nowWins, nowLosses;

  public static MonthlyStats load(File file) {
    if (file.isFile()) {
      try (Reader reader =
          new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
        MonthlyStats result = GSON.fromJson(reader, MonthlyStats.class);
        // A file that parses to null or lacks a month falls back to a fresh instance, and so do
        // read and parse failures.
        if (result != null && result.month != null) {
          return result;
        }
      } catch (IOException e) {
      } catch (JsonParseException e) {
      }
    }
    return new MonthlyStats();
  }

  /** Stores the new cumulative totals; a month change resets the monthly base. */
  public boolean update(BedwarsStats current, String actualMonth) {
    if (current == null) {
      return false;
    }
    boolean changed = false;
    // actualMonth must be non-null. On a new label the base becomes the current totals, so every
    // monthly figure restarts at zero.
    if (!actualMonth.equals(month)) {
      month = actualMonth;
      finals = current.finalKills;
      finalDeaths = current.finalDeaths;
      wins = current.wins;
      losses = current.losses;
      changed = true;
    }
    if (current.finalKills != nowFinals
        || current.finalDeaths != nowFinalDeaths
        || current.wins != nowWins
        || current.losses != nowLosses) {
      changed = true;
    }
    nowFinals = current.finalKills;
    nowFinalDeaths = current.finalDeaths;
    nowWins = current.wins;
    nowLosses = current.losses;
    return changed;
  }

  public void save(File file) throws IOException {
    File parent = file.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("cannot create " + parent);
    }
    try (Writer writer =
        new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      GSON.toJson(this, writer);
    }
  }

  public boolean hasGames() {
    // With a base of 10 wins and 4 losses and latest totals of 11 and 4, the count is 1, so this
    // is true.
    return !month.isEmpty() && nowWins - wins + (nowLosses - losses) > 0;
  }

  public int finalsThisMonth() {
    return Math.max(0, nowFinals - finals);
  }

  public int finalDeathsThisMonth() {
    return Math.max(0, nowFinalDeaths - finalDeaths);
  }

  public int winsThisMonth() {
    return Math.max(0, nowWins - wins);
  }

  public int lossesThisMonth() {
    return Math.max(0, nowLosses - losses);
  }

  public double fkdr() {
    int kills = nowFinals - finals;
    int deaths = nowFinalDeaths - finalDeaths;
    // With no deaths the raw kill count is returned, so 5 kills and 0 deaths give 5.0, while 6
    // kills and 4 deaths give 1.5.
    return deaths <= 0 ? kills : (double) kills / deaths;
  }

  public double wlr() {
    int wins = nowWins - this.wins;
    int losses = nowLosses - this.losses;
    return losses <= 0 ? wins : (double) wins / losses;
  }
}
