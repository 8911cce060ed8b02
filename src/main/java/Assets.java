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

  public static final Random random;
  public static String[][] strings;
  public static int[][][] sequences;
  private static char[][] charMaps;
  private static int[][] glyphOffsets;
  public static Image[] images;
  public static int[] frameHeights;
  private static int[] spriteIndex;
  private static int[] spacings;

  /**
   * Track 1 keeps a menu tune that is already playing; track 3 always cuts other music; any other
   * track is skipped while any player is running.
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
        // Media time -1 is passed after stopping each player so a later start does not resume
        // mid-tune.
        menuPlayer.setMediaTime((long)-1);
      }
      if (spinPlayer != null)
      {
        spinPlayer.stop();
        spinPlayer.setMediaTime((long)-1);
      }
      if (congratsPlayer != null)
      {
        congratsPlayer.stop();
        congratsPlayer.setMediaTime((long)-1);
      }
      if (losePlayer != null)
      {
        losePlayer.stop();
        losePlayer.setMediaTime((long)-1);
      }
      if (winPlayer != null)
      {
        winPlayer.stop();
        winPlayer.setMediaTime((long)-1);
      }
      if (drawPlayer != null)
      {
        drawPlayer.stop();
        drawPlayer.setMediaTime((long)-1);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Any failure here is swallowed, leaving some players null; playTrack then throws and logs,
   * while stopMusic skips nulls.
   */
  public static void loadMusic(PKN midlet)
  {
      try
      {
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

  static
  {
    random = new Random(System.currentTimeMillis());

    strings = null;
    sequences = null;
    charMaps = null;
    glyphOffsets = null;
    images = null;

    frameHeights = null;

    spriteIndex = null;
    spacings = null;
  }

  public static final int nextRandom(int maxValue)
  {
    int i = random.nextInt();
    // Two's-complement negation; Integer.MIN_VALUE stays negative, so the remainder is taken
    // without its sign as well.
    if (i < 0) i = ~i + 1;
    // maxValue of zero throws ArithmeticException.
    return Math.abs(i % maxValue);
  }

  public static final void saveRecord(byte[] data, String storeName)
  {
    if ((data == null) || (storeName == null)) {
      throw new NullPointerException("byte = " + data + "name = " + storeName);
    }

    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(storeName, true);

      // Only one record is kept: the newest one is deleted before the new data is added.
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
        // Reads the record with the highest id, matching the single record saveRecord keeps;
        // errors give null.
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
    int imgSize = 0;
    int imgSizeCharMaps = 0;
    DataInputStream dataInput = null;
    try
    {
      // POPRAWIC dodac komentarze i dac jasne bledy

      dataInput = new DataInputStream(game.getClass().getResourceAsStream("resources.bin"));

      // File order: image count and image bytes, then per image a frame height, glyph offsets and
      // character map, then language blocks.
      imgSize = dataInput.readInt();
      images = new Image[imgSize];

      byte[] arrayImage;
      for (int index = 0; index < imgSize; index++)
      {
        arrayImage = new byte[dataInput.readInt()];
        dataInput.readFully(arrayImage);
        image = Image.createImage(arrayImage, 0, arrayImage.length);
        if (saveImages) 
        {
            images[index] = image;
        }
      }

      // With a null language only images are read and the text tables stay unset.
      if (language == null) return;

      frameHeights = new int[imgSize];
      charMaps = new char[imgSize][];
      glyphOffsets = new int[imgSize][];

      for (int index = 0; index < imgSize; index++)
      {
        frameHeights[index] = dataInput.readInt();

        imgSizeCharMaps = dataInput.readInt();
        glyphOffsets[index] = new int[imgSizeCharMaps];
        for (int index2 = 0; index2 < imgSizeCharMaps; index2++)
        {
          glyphOffsets[index][index2] = dataInput.readInt();
        }

        imgSizeCharMaps = dataInput.readInt();
        charMaps[index] = new char[imgSizeCharMaps];
        for (int index2 = 0; index2 < imgSizeCharMaps; index2++)
          charMaps[index][index2] = ((char)(dataInput.readChar() ^ index2)); // POPRAWIC ^ funkcja xor
      }

      imgSize = dataInput.readInt();

      boolean foundLang = false;
      String readedLang;
      for (int index = 0; index < imgSize; index++)
      {
        readedLang = dataInput.readUTF();
        imgSizeCharMaps = dataInput.readInt();

        // The tables are rebuilt for every language block, so after the loop they hold the
        // matching language, or the last one if none matched.
        strings = new String[imgSizeCharMaps][];

        spriteIndex = new int[imgSizeCharMaps];
        spacings = new int[imgSizeCharMaps];
        sequences = new int[imgSizeCharMaps][][];
        for (int indexChar = 0; indexChar < imgSizeCharMaps; indexChar++)
        {
          int imgSizeFrames = dataInput.readInt();
          // A type of 0 or 1 marks a block of strings; a larger type marks a sprite sequence whose
          // image index is type minus 2.
          if ((imgSizeFrames == 0) || imgSizeFrames == 1)
          {
            int imgSizeChars = dataInput.readInt();
            strings[indexChar] = new String[imgSizeChars];
            for (int indexChar2 = 0; indexChar2 < imgSizeChars; indexChar2++)
            {
              strings[indexChar][indexChar2] = new String(xorChars(dataInput.readUTF()));
            }
          }
          else
          {
            spriteIndex[indexChar] = (imgSizeFrames - 2);
            spacings[indexChar] = dataInput.readInt();

            imgSizeFrames = dataInput.readInt();
            sequences[indexChar] = new int[imgSizeFrames][];
            for (int indexFrames = 0; indexFrames < imgSizeFrames; indexFrames++)
            {
              int imgSizeSequences = dataInput.readInt();
              sequences[indexChar][indexFrames] = new int[imgSizeSequences];
              for (int indexSequences = 0; indexSequences < imgSizeSequences; indexSequences++)
              {
                sequences[indexChar][indexFrames][indexSequences] = dataInput.readInt();
              }
            }
          }
        }
        if (readedLang.equals(language))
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
      try { dataInput.close(); } catch (Exception closeError) { }
    }
    System.gc();
  }

  // kazdy znak jest XOR-owany ze swoja pozycja w tekscie
  private static char[] xorChars(String string)
  {
    char[] charArray = new char[string.length()];
    for (char ch = 0; ch < string.length(); ch = (char)(ch + 1)) {
      charArray[ch] = ((char)(string.charAt(ch) ^ ch));
    }
    return charArray;
  }

  public static void drawSprite(int spriteIndexNew, int spriteIndexNew2, int xPos, int yPos, Graphics graphics, int sprite)
  {
    int tmpClipX = graphics.getClipX();
    int tmpClipY = graphics.getClipY();
    int tmpClipHeight = graphics.getClipHeight();
    int tmpClipWidth = graphics.getClipWidth();

    try
    {
      // sprite -1 uses the image bound to the sequence; any other value picks that image directly.
      int[] tmp = sequences[spriteIndexNew][spriteIndexNew2];
      int img = 0;
      if (sprite == -1) img = spriteIndex[spriteIndexNew]; else {
        img = sprite;
      }
      int wImg = images[img].getWidth();
      for (int index = 0; index < tmp.length; index++)
      {
        // Glyph offsets are linear pixel positions across image rows; with width 100, offset 250
        // is row 2, x 50.
        int i = glyphOffsets[img][tmp[index]];
        int w = glyphOffsets[img][(tmp[index] + 1)] - i;
        int pY = i / wImg;
        int pX = i - pY * wImg;
        // Each glyph is drawn one pixel further left per index, the same overlap textWidth
        // subtracts per character.
        graphics.setClip(xPos - index, yPos, w, frameHeights[img]);
        graphics.drawImage(images[img], xPos - index - pX, yPos - pY * frameHeights[img], 20);
        xPos += w + spacings[spriteIndexNew];
      }
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
    // The caller's clip is restored, since each glyph narrows it.
    graphics.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);
  }

  public static void drawText(String strins, int xPos, int yPos, int idx, int spacing, Graphics graphics)
  {
    int tmpClipX = graphics.getClipX();
    int tmpClipY = graphics.getClipY();
    int tmpClipHeight = graphics.getClipHeight();
    int tmpClipWidth = graphics.getClipWidth();

    int wImg = images[idx].getWidth();
    for (int indexChar = 0; indexChar < strins.length(); indexChar++)
    {
      int index = 0;
      char ch = strins.charAt(indexChar);
      // A character absent from the map falls through to the last index, which reads one past the
      // offset table and throws.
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
    // The caller's clip is restored, since each glyph narrows it.
    graphics.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);
  }

  public static int textWidth(String strins, int idx, int spacing)
  {
    int textW = 0;
    for (int indexChar = 0; indexChar < strins.length(); indexChar++)
    {
      int index = 0;
      char ch = strins.charAt(indexChar);
      for (index = 0; (index < charMaps[idx].length) && (charMaps[idx][index] != ch); )
      {
        index++;
      }
      // Each character adds its glyph width plus spacing minus one; the final spacing is removed
      // after the loop.
      textW += glyphOffsets[idx][(index + 1)] - glyphOffsets[idx][index] + spacing - 1;
    }
    return textW - spacing;
  }

  public static int sequenceWidth(int spriteIndexNew, int spriteIndexNew2)
  {
    int sequenceW = 0;
    int img = spriteIndex[spriteIndexNew];
    int[] sequence = sequences[spriteIndexNew][spriteIndexNew2];
    for (int indexChar = 0; indexChar < sequence.length; indexChar++)
    {
      // Same width rule as textWidth, using the sequence's own image and spacing.
      sequenceW += glyphOffsets[img][(sequence[indexChar] + 1)] - glyphOffsets[img][sequence[indexChar]] + spacings[spriteIndexNew] - 1;
    }
    return sequenceW - spacings[spriteIndexNew];
  }
}
