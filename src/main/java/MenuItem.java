/*
 * A menu row that draws glyph sequence spriteId centered within cellWidth, plus a marker image
 * when it is highlighted and blinkCounter is above 0. Blink and pulse are countdowns advanced once
 * per paint call. The constructor reads Assets tables, so resources must be loaded first, and
 * MenuList sets cellWidth before the row is painted.
 */
import javax.microedition.lcdui.Graphics;

public class MenuItem
{
  public int spriteId; // indeks sekwencji w pliku resources.bin
  public int xPos;
  public int frameHeight;
  public int cellWidth;
  public boolean active;
  public boolean highlighted; // znaczy ze komorka jest podswitlona, znacznik ze ta komorka ostatnio byla lub jest wybrana
  public int blinkCounter;
  public int blinkPeriod;
  public int pulseTimer;
  public boolean blinking;
  public boolean pulsing;
  public boolean locked;

  public MenuItem(int spriteId)
  {
    this.active = true;
    this.blinking = false;
    this.locked = false;
    this.pulsing = false;

    this.spriteId = spriteId;
    this.xPos = Assets.sequenceWidth(this.spriteId, 0);
    this.frameHeight = Assets.frameHeights[0];
    this.highlighted = false;
    this.blinkCounter = 0;
    this.blinkPeriod = 10;
    this.pulseTimer = 0;
  }

  public int getEdge()
  {
    return xPos + 1;
  }

  public void setXPos(int maxX)
  {
      xPos = maxX - 3;
  }

  public int getFrameHeight()
  {
    return this.frameHeight;
  }

  public void tickBlink()
  {
    this.blinkCounter -= 1;
    // With blinkPeriod 10, startBlink sets 10; the eleventh tick goes below 0, clamps to 0 and
    // ends blinking.
    if (this.blinkCounter < 0)
    {
      this.blinkCounter = 0;
      this.blinking = false;
    }
  }

  public void tickPulse()
  {
    // startPulse sets the timer to 2: the first tick leaves it at 1 with blinkCounter 9, the
    // second at 0 with blinkCounter 10, and later ticks change nothing while pulsing stays set.
    if (this.pulseTimer > 0)
    {
      this.pulseTimer -= 1;
      if (this.pulseTimer == 1) 
          this.blinkCounter = (this.blinkPeriod - 1); 
      else {
        this.blinkCounter = this.blinkPeriod;
      }
    }
  }

  public void startBlink()
  {
    this.blinking = true;
    this.highlighted = false;
    this.blinkCounter = this.blinkPeriod;
  }

  public void stopBlink()
  {
    this.blinking = false;
    this.highlighted = true;
    this.blinkCounter = this.blinkPeriod;
  }

  public void startPulse()
  {
    this.pulsing = true;
    this.pulseTimer = 2;
    this.blinkCounter = (this.blinkPeriod - 1);
  }

  public void paint(Graphics g, boolean selected)
  {
    if (this.blinking) {
      tickBlink(); }
    if (this.pulsing) {
      tickPulse();
    }
    
    int offset = 3;

    g.setClip(-1, -1, this.cellWidth + 10, this.frameHeight + 3);

    if ((this.blinkCounter > 0) && this.highlighted)
    {
      if (GameCanvas.markerImages[0] != null)
      {
          g.drawImage(GameCanvas.markerImages[0], offset, -1, Graphics.TOP | Graphics.LEFT);
      }
    }

    // Centers the content: cellWidth 100 and xPos 60 shift it by 20, and the translate is undone
    // after drawing.
    g.translate((this.cellWidth - this.xPos) / 2, 0);
    Assets.drawSprite(this.spriteId, 0, 0, 0, g, this.highlighted ? 1 : 0); // rysuje sekwencje grafik (podswietlona komorka z grafiki 1)
    g.translate(-((this.cellWidth - this.xPos) / 2), 0);
  }
}
