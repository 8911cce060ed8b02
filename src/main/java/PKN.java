/*
 * MIDlet entry point: the constructor loads resources for language code "PL" with images kept,
 * then builds and shows the GameCanvas; destroyApp saves scores through that canvas before
 * releasing it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PKN extends MIDlet
{
  public Display display;
  public GameCanvas canvas;

  public PKN()
  {
    Assets.loadResources(this, "PL", true);
    display = Display.getDisplay(this);
    canvas = new GameCanvas(this);
    display.setCurrent(canvas);
  }

  public void startApp() {}
  
  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional) {
    canvas.saveScores();
    canvas = null;
  }
}
