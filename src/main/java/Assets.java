/*
 * Holds the game's shared static state: option flags, six MIDI players, and the images, glyph
 * tables, strings and glyph sequences unpacked from resources.bin. loadResources has to run before
 * any drawing or measuring call, because drawSprite, drawText, textWidth and sequenceWidth only
 * index into arrays it fills. Each glyph is a span in a glyphOffsets table, counted linearly
 * across an image cut into rows of frameHeights pixels, and is drawn by clipping to that cell.
 * Apart from the null-argument checks in saveRecord and loadRecord, the music and record-store
 * helpers catch their exceptions instead of passing them on.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Assets
{
  public static boolean musicOn = true;
  public static boolean sfxOn = true;
  public static boolean hintsOn = true;
  public static boolean touchOn = true;
  public static Player congratsPlayer;
  public static Player spinPlayer;
  public static Player losePlayer;
  public static Player winPlayer;
  public static Player drawPlayer;
  public static Player menuPlayer;

  /**
   * Seeded from the clock, so each run gets a different sequence; nextRandom draws from it.
   */
  public static final Random random = new Random(System.currentTimeMillis());
  public static String[][] strings;
  /**
   * Indexed [entry][line][glyph]; each value is a glyph number in the glyphOffsets table of that
   * entry's image.
   */
  public static int[][][] sequences;
  private static char[][] charMaps;
  /**
   * Per image, glyph g spans glyphOffsets[img][g] up to glyphOffsets[img][g+1], so each table
   * needs one more entry than the glyphs it describes.
   */
  private static int[][] glyphOffsets;
  public static Image[] images;
  public static int[] frameHeights;
  /**
   * Image index for each sequence entry, stored as the entry's type minus 2.
   */
  private static int[] sequenceImage;
  private static int[] spacings;

  /**
   * Track 1 returns early if it is already playing and otherwise stops everything; track 3 always
   * stops everything first; tracks 2, 4, 5 and 6 are skipped while any player is started, so they
   * never cut into other music. The chosen player then starts with a loop count of 1.
   */
  public static void playTrack(PKN midlet, int track)
  {
    try
    {
      if (track == 1) // menu
      {
        if (menuPlayer.getState() == Player.STARTED)
        {
          return;
        }
        stopMusic();
      }
      else if (track == 3)
      {
        stopMusic();
      }
      else if ((menuPlayer.getState() == Player.STARTED) || (spinPlayer.getState() == Player.STARTED) || (congratsPlayer.getState() == Player.STARTED) || (losePlayer.getState() == Player.STARTED) || (winPlayer.getState() == Player.STARTED) || (drawPlayer.getState() == Player.STARTED))
      {
        return;
      }
      if (track == 1)
      {
        menuPlayer.setLoopCount(1);
        menuPlayer.start();
      }
      else if (track == 2)
      {
          spinPlayer.setLoopCount(1);
          spinPlayer.start();
      }
      else if (track == 3)
      {
          congratsPlayer.setLoopCount(1);
          congratsPlayer.start();
      }
      else if (track == 4)
      {
          losePlayer.setLoopCount(1);
          losePlayer.start();
      }
      else if (track == 5)
      {
          winPlayer.setLoopCount(1);
          winPlayer.start();
      }
      else if (track == 6)
      {
          drawPlayer.setLoopCount(1);
          drawPlayer.start();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void stopMusic()
  {
    try
    {
      if (menuPlayer != null)
      {
        menuPlayer.stop();
        menuPlayer.setMediaTime(-1);
      }
      if (spinPlayer != null)
      {
        spinPlayer.stop();
        spinPlayer.setMediaTime(-1);
      }
      if (congratsPlayer != null)
      {
        congratsPlayer.stop();
        congratsPlayer.setMediaTime(-1);
      }
      if (losePlayer != null)
      {
        losePlayer.stop();
        losePlayer.setMediaTime(-1);
      }
      if (winPlayer != null)
      {
        winPlayer.stop();
        winPlayer.setMediaTime(-1);
      }
      if (drawPlayer != null)
      {
        drawPlayer.stop();
        drawPlayer.setMediaTime(-1);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static void loadMusic(PKN midlet)
  {
      try
      {
          // Each player is realized and prefetched up front so later start calls have their
          // resources ready; an exception leaves every player not yet created at its previous
          // value, null on a first call.
          menuPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/menu.mid"), "audio/midi");
          menuPlayer.realize();
          menuPlayer.prefetch();
          spinPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/obracanie.mid"), "audio/midi");
          spinPlayer.realize();
          spinPlayer.prefetch();
          congratsPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/gratulacje.mid"), "audio/midi");
          congratsPlayer.realize();
          congratsPlayer.prefetch();
          losePlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/porazka.mid"), "audio/midi");
          losePlayer.realize();
          losePlayer.prefetch();
          winPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/wygranie.mid"), "audio/midi");
          winPlayer.realize();
          winPlayer.prefetch();
          drawPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/remis.mid"), "audio/midi");
          drawPlayer.realize();
          drawPlayer.prefetch();
      }
      catch (Exception ex)
      {
      }
    
  }

  /**
   * Returns 0 to maxValue - 1 for a positive maxValue; e.g. nextInt -7 with maxValue 3 becomes 7
   * and yields 1. A maxValue of 0 throws ArithmeticException from the remainder.
   */
  public static final int nextRandom(int maxValue)
  {
    int i = random.nextInt();
    // Two's-complement negation; Integer.MIN_VALUE stays negative, so the remainder is taken
    // without its sign as well.
    if (i < 0) i = ~i + 1;
    return Math.abs(i % maxValue);
  }

  /**
   * Keeps one record per store: the record with ID getNextRecordID() - 1, the last one added, is
   * deleted before the new data is appended. E.g. a store whose only record has ID 1 loses it and
   * the data is stored as ID 2. If opening fails, recordStore is still null and the inner try
   * absorbs the failed close.
   */
  public static final void saveRecord(byte[] data, String storeName)
  {
    if ((data == null) || (storeName == null)) {
      throw new NullPointerException("byte = " + data + "name = " + storeName);
    }

    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(storeName, true);

      if (recordStore.getNumRecords() != 0) {
        recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
      }
      recordStore.addRecord(data, 0, data.length);
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      try { recordStore.closeRecordStore(); } catch (Exception closeError) { }
    }
  }

  /**
   * Opens or creates the store and returns the record with ID getNextRecordID() - 1, which is the
   * one saveRecord writes; it returns null for an empty store or on any RecordStore error.
   */
  public static final byte[] loadRecord(String storeName)
  {
    if (storeName == null) {
      throw new NullPointerException("name = " + storeName);
    }

    byte[] bytes = null;

    try
    {
      RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
      if (recordStore.getNumRecords() != 0) {
        bytes = recordStore.getRecord(recordStore.getNextRecordID() - 1);
      }
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      bytes = null;
    }
    return bytes;
  }

  /**
   * Wczytuje dane z pliku resources.bin
   * (grafiki, mapy znakow, sekwencje grafik i teksty dla podanego jezyka).
   * @param game midlet, z ktorego zasobow czytany jest plik
   * @param language kod jezyka; przy null wczytywane sa tylko grafiki
   * @param saveImages czy zachowac wczytane grafiki
   */
  public static void loadResources(MIDlet game, String language, boolean saveImages)
  {
    Image image = null;
    int count = 0;
    int length = 0;
    DataInputStream dataInput = null;
    try
    {
      dataInput = new DataInputStream(game.getClass().getResourceAsStream("resources.bin"));

      // The stream starts with the image count, then each image's byte length and encoded bytes;
      // every image is decoded even when saveImages is false, which leaves images filled with
      // null.
      count = dataInput.readInt();
      images = new Image[count];

      byte[] arrayImage;
      for (int index = 0; index < count; index++)
      {
        arrayImage = new byte[dataInput.readInt()];
        dataInput.readFully(arrayImage);
        image = Image.createImage(arrayImage, 0, arrayImage.length);
        if (saveImages) 
        {
            images[index] = image;
        }
      }

      // Without a language the method stops here, leaving the glyph and string tables as they
      // were.
      if (language == null) return;

      frameHeights = new int[count];
      charMaps = new char[count][];
      glyphOffsets = new int[count][];

      // Second block, one record per image in the same order: frame height, glyph offset count and
      // values, then character map count and characters, each char XORed with its index in the
      // map.
      for (int index = 0; index < count; index++)
      {
        frameHeights[index] = dataInput.readInt();

        length = dataInput.readInt();
        glyphOffsets[index] = new int[length];
        for (int index2 = 0; index2 < length; index2++)
        {
          glyphOffsets[index][index2] = dataInput.readInt();
        }

        length = dataInput.readInt();
        charMaps[index] = new char[length];
        for (int index2 = 0; index2 < length; index2++)
          charMaps[index][index2] = ((char)(dataInput.readChar() ^ index2));
      }

      // Language blocks follow; the arrays are reallocated for every block, so after the loop they
      // hold the block whose code equals language, or the last block read if none matched.
      count = dataInput.readInt();

      boolean foundLang = false;
      String languageCode;
      for (int index = 0; index < count; index++)
      {
        languageCode = dataInput.readUTF();
        length = dataInput.readInt();

        strings = new String[length][];

        sequenceImage = new int[length];
        spacings = new int[length];
        sequences = new int[length][][];
        for (int entry = 0; entry < length; entry++)
        {
          // Types 0 and 1 are string lists decoded by xorChars; any other type is a glyph sequence
          // whose image index is type - 2, e.g. type 3 uses image 1. Each entry fills only one of
          // strings or sequences and leaves the other slot null.
          int type = dataInput.readInt();
          if ((type == 0) || type == 1)
          {
            int stringCount = dataInput.readInt();
            strings[entry] = new String[stringCount];
            for (int i = 0; i < stringCount; i++)
            {
              strings[entry][i] = new String(xorChars(dataInput.readUTF()));
            }
          }
          else
          {
            sequenceImage[entry] = (type - 2);
            spacings[entry] = dataInput.readInt();

            int lineCount = dataInput.readInt();
            sequences[entry] = new int[lineCount][];
            for (int line = 0; line < lineCount; line++)
            {
              int glyphCount = dataInput.readInt();
              sequences[entry][line] = new int[glyphCount];
              for (int glyph = 0; glyph < glyphCount; glyph++)
              {
                sequences[entry][line][glyph] = dataInput.readInt();
              }
            }
          }
        }
        if (languageCode.equals(language))
        {
          foundLang = true;
          break;
        }
      }
      dataInput.close();
    }
    catch (Exception e)
    {
    }
    finally
    {
      // The finally block also closes the stream after the early return for a null language.
      try { dataInput.close(); } catch (Exception closeError) { }
    }
    System.gc();
  }

  // kazdy znak jest XOR-owany ze swoja pozycja w tekscie
  private static char[] xorChars(String string)
  {
    // XOR with the position is its own inverse, so the same routine encodes and decodes; e.g. 'B'
    // at position 1 becomes 'C' and back.
    char[] charArray = new char[string.length()];
    for (char ch = 0; ch < string.length(); ch = (char)(ch + 1)) {
      charArray[ch] = ((char)(string.charAt(ch) ^ ch));
    }
    return charArray;
  }

  /**
   * Draws one line of a sequence glyph by glyph, and restores the caller's clip even when a lookup
   * throws.
   */
  public static void drawSprite(int sequenceId, int line, int xPos, int yPos, Graphics graphics, int image)
  {
    int tmpClipX = graphics.getClipX();
    int tmpClipY = graphics.getClipY();
    int tmpClipHeight = graphics.getClipHeight();
    int tmpClipWidth = graphics.getClipWidth();

    try
    {
      // image -1 uses the image bound to the sequence; any other value picks that image directly.
      int[] glyphs = sequences[sequenceId][line];
      int img = 0;
      if (image == -1) img = sequenceImage[sequenceId]; else {
        img = image;
      }
      int wImg = images[img].getWidth();
      for (int index = 0; index < glyphs.length; index++)
      {
        // Worked case: image width 32, frame height 10, offsets 40 and 48 give w 8, pY 1 and pX 8,
        // so the image is drawn at x - 8, y - 10 and the 8x10 clip shows only that cell. Each
        // glyph sits one pixel further left than the one before, and anchor 20 is TOP | LEFT.
        int i = glyphOffsets[img][glyphs[index]];
        int w = glyphOffsets[img][(glyphs[index] + 1)] - i;
        int pY = i / wImg;
        int pX = i - pY * wImg;
        graphics.setClip(xPos - index, yPos, w, frameHeights[img]);
        graphics.drawImage(images[img], xPos - index - pX, yPos - pY * frameHeights[img], 20);
        xPos += w + spacings[sequenceId];
      }
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
    graphics.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);
  }

  /**
   * Uses the same cell drawing as drawSprite, but finds each character by a linear search of the
   * image's character map and takes spacing from the caller.
   */
  public static void drawText(String text, int xPos, int yPos, int idx, int spacing, Graphics graphics)
  {
    int tmpClipX = graphics.getClipX();
    int tmpClipY = graphics.getClipY();
    int tmpClipHeight = graphics.getClipHeight();
    int tmpClipWidth = graphics.getClipWidth();

    int wImg = images[idx].getWidth();
    for (int indexChar = 0; indexChar < text.length(); indexChar++)
    {
      int index = 0;
      char ch = text.charAt(indexChar);
      // A character absent from the map leaves index equal to the map length, so the glyph read is
      // the table entry just past the map.
      for (index = 0; (index < charMaps[idx].length) && (charMaps[idx][index] != ch); )
      {
        index++;
      }
      int i = glyphOffsets[idx][index];
      int w = glyphOffsets[idx][(index + 1)] - i;
      int pY = i / wImg;
      int pX = i - pY * wImg;
      graphics.setClip(xPos - indexChar, yPos, w, frameHeights[idx]);
      graphics.drawImage(images[idx], xPos - pX - indexChar, yPos - pY * frameHeights[idx], 20);
      xPos += w + spacing;
    }
    graphics.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);
  }

  /**
   * Adds w + spacing - 1 per character and then drops one trailing spacing; e.g. widths 8 and 6
   * with spacing 2 give 9 + 7 - 2 = 14, and an empty string returns -spacing.
   */
  public static int textWidth(String text, int idx, int spacing)
  {
    int textW = 0;
    for (int indexChar = 0; indexChar < text.length(); indexChar++)
    {
      int index = 0;
      char ch = text.charAt(indexChar);
      for (index = 0; (index < charMaps[idx].length) && (charMaps[idx][index] != ch); )
      {
        index++;
      }
      textW += glyphOffsets[idx][(index + 1)] - glyphOffsets[idx][index] + spacing - 1;
    }
    return textW - spacing;
  }

  public static int sequenceWidth(int sequenceId, int line)
  {
    int sequenceW = 0;
    int img = sequenceImage[sequenceId];
    int[] sequence = sequences[sequenceId][line];
    for (int indexChar = 0; indexChar < sequence.length; indexChar++)
    {
      sequenceW += glyphOffsets[img][(sequence[indexChar] + 1)] - glyphOffsets[img][sequence[indexChar]] + spacings[sequenceId] - 1;
    }
    return sequenceW - spacings[sequenceId];
  }
}
