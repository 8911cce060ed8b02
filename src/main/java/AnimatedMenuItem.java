/*
 * A menu item with a frame index that advanceFrame and retreatFrame step through 0..frameMax with
 * wrap-around. Each paint draws sequence 12 when the frame is 0 and sequence 11 otherwise, ending
 * about six pixels past xPos, and then draws the base item over it.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedMenuItem extends MenuItem
{
  public int baseX;
  public int frameMax;
  public int frame;

  public AnimatedMenuItem(int spriteId, int maxFrames)
  {
    super(spriteId);

    this.frameMax = maxFrames;
    this.frame = 0;

    this.baseX = this.xPos;
    this.xPos = (this.baseX + 1);
  }

  public void paint(Graphics g, boolean selected)
  {
    if (!this.active) this.frame = 0;

    if (this.frame == 0)
    {
      this.baseX = this.xPos;
      this.baseX -= Assets.sequenceWidth(12, 0);

      Assets.drawSprite(12, 0, 6 + this.baseX, 0, g, this.highlighted ? 1 : 0);
    }
    else
    {
      this.baseX = this.xPos;
      this.baseX -= Assets.sequenceWidth(11, 0);

      Assets.drawSprite(11, 0, 6 + this.baseX, 0, g, this.highlighted ? 1 : 0);
    }

    super.paint(g, selected);
  }

  public void advanceFrame()
  {
    this.frame += 1;
    // With frameMax 1 the frame toggles 0, 1, 0; an inactive item is forced back to 0 on its next
    // paint.
    if (this.frame > this.frameMax) this.frame = 0;
  }

  public void retreatFrame()
  {
    this.frame -= 1;
    if (this.frame < 0) this.frame = this.frameMax;
  }

  public int getFrame()
  {
    return this.frame;
  }

  public void setFrame(int frame)
  {
    this.frame = frame;
  }
}
