/*
 * A vertical menu of MenuItems with a selected index, wrap-around navigation and a per-item
 * vertical slide animation. addItem tracks the widest edge and total height. layoutItems must
 * follow once all items are in, because it sets every cellWidth and highlights the selection, so
 * the list cannot be empty. paint draws items relative to GameCanvas.menuX/menuY and moves
 * animFrame one step per call. reset, which the constructor runs, counts animFrame down from
 * animLimit, while open counts it up from 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuList
{
  private int animLimit;
  public Vector items;
  public int selected;
  public int animFrame;
  public int maxWidth;
  public int totalHeight;
  public int depth;
  public int column;
  public MenuList parent;
  public boolean opening;
  public boolean animating;
  public GameCanvas canvas;
  private int offset;
  public int prevSelected;
  
  public MenuList(int depth, int column, GameCanvas canvas)
  {
    this.animLimit = 6;
    this.items = new Vector();
    this.selected = 0;
    this.animFrame = 0;
    this.maxWidth = 0;
    this.totalHeight = 0;
    this.offset = 0;
    this.canvas = canvas;
    this.depth = depth + 1;
    this.column = column;


    reset();
  }

  /**
   * Sets the frame to the new limit too, so a list that is not opening starts its countdown from
   * there.
   */
  public void setAnimLimit(int limit)
  {
      animFrame = limit;
      animLimit = limit;
  }

  public void addItem(MenuItem item)
  {
    maxWidth = Math.max(item.getEdge(), maxWidth); // zwraca wiekszy element z dwoch podanych
    totalHeight += item.getFrameHeight();
    items.addElement(item);
    // Runs on every add because maxWidth may grow; e.g. edges 40 then 55 leave every animated item
    // with xPos 52.
    for (int i = 0; i < items.size(); i++)
      if (items.elementAt(i) instanceof AnimatedMenuItem)
        ((AnimatedMenuItem)items.elementAt(i)).setXPos(maxWidth); // funkcja ustawia pozycje x przedmiotu w menu na podstawie szerokosci menu
  }

  public void layoutItems(int parentWidth)
  {
    for (int i = 0; i < items.size(); i++)
      ((MenuItem)items.elementAt(i)).cellWidth = (maxWidth + parentWidth); // ustawia szerokosc komorki dla wszystkich przedmiotow w menu
    getSelected().stopBlink();
  }

  public void paint(Graphics g)
  {
    int currentY = 0; // zmienna przechowuje aktualna pozycje y
    int margin = 10;
    for (int i = 0; i < items.size(); i++)
    {
      MenuItem item = (MenuItem)items.elementAt(i);
      int translateY = offset;

      g.translate(GameCanvas.menuX, GameCanvas.menuY);

      if (animating)
      {
        if (opening)
        {
          // The shift grows with both the frame and the item's position: frame 3 on the third item
          // gives 90 minus offset.
          translateY = (animFrame * 10 * (i + 1)) - offset;
        }
        else
        {
          translateY = (animFrame * 10 * (i + 1)) + offset;
        }
      }
      g.translate(0, currentY + translateY);
      // Items that land below menuHeight minus the margin, or above the offset, are skipped but
      // still advance currentY.
      if ((currentY + translateY - offset >= 0) && (currentY + translateY < GameCanvas.menuHeight - margin))
      {
        item.paint(g, selected == i);
      }
      g.translate(0, -currentY - translateY);
      g.translate(-GameCanvas.menuX, -GameCanvas.menuY);
      currentY += item.getFrameHeight();
    }

    if (opening)
    {
      if (animFrame < animLimit)
      {
        animFrame++;
      }
      else
      {
        animating = false;
      }
    }
    else if (animFrame > 0)
    {
      animFrame--;
    }
    else
    {
      animating = false;
    }
  }

  public void navigate(int key)
  {
    prevSelected = selected;
    if (key == 6) // dol
    {
      // With 3 items, down from 2 wraps to 0 and up from 0 wraps to 2.
      selected++;
      if (selected > items.size() - 1)
      {
        selected = 0;
      }
    }
    else if (key == 1) // gora
    {
      selected--;
      if (selected < 0)
      {
        selected = items.size() - 1;
      }
    }
    else if (key == 2) // lewo
    {
        if (getSelected() instanceof AnimatedMenuItem)
        {
            ((AnimatedMenuItem) getSelected()).retreatFrame();
        }
    }
    else if (key == 5 || key == 8 || key == -6) // prawo
    {
        if (getSelected() instanceof AnimatedMenuItem)
        {
            ((AnimatedMenuItem) getSelected()).advanceFrame();
            // Toggling the sound item (soundItem) plays sound 1 on frame 1 and stops sound otherwise.
            if (getSelected() == GameCanvas.soundItem)
            {
                if (GameCanvas.soundItem.frame == 1) 
                    canvas.playSound(1);
                else 
                    canvas.stopSound();
            }
        }
    }

    // Only a real move swaps states: the new item stops blinking and is highlighted, and the old
    // one starts blinking with its highlight cleared.
    if (selected != prevSelected)
    {
      ((MenuItem)items.elementAt(selected)).stopBlink();
      ((MenuItem)items.elementAt(prevSelected)).startBlink();
    }
  }

  public MenuItem getSelected()
  {
    return (MenuItem)items.elementAt(selected);
  }

  /**
   * Clears every highlight, then highlights only the item at index, which must be in range.
   */
  public void select(int index)
  {
    for (int i = 0; i < items.size(); i++)
      ((MenuItem)items.elementAt(i)).highlighted = false;
    selected = index;

    ((MenuItem)items.elementAt(selected)).stopBlink();
  }

  public void reset()
  {
    opening = false;
    animating = true;

    animFrame = animLimit;
  }

  public void open()
  {
    animating = true;
    animFrame = 0;
    opening = true;
  }

  public void setOffset(int offset)
  {
    this.offset = offset;
  }

}
