/**
 * Game loop with one state slot and a 100 ms frame delay; setState exits the current state, builds
 * a RaceGame for state 0, then enters the new state.
 */
public class GameScreen extends GameLoop
{
  public static GameScreen instance=null;

  public GameScreen()
  {
    super(MainMIDlet.instance,(short)26,(short)6);

    GameScreen.instance=this;
    this.screens=new GameState[1];
    this.getCanvas().setFrameDelay(100);
    this.setState((byte)0);
  }

  public void setState(final byte screen)
  {
    if (this.screens[this.screenIndex]!=null)
      this.screens[this.screenIndex].exit();

    this.screenIndex=screen;

    switch (screen)
    {
    case 0:
      this.screens[0]=new RaceGame();
    }
    this.screens[screen].enter();
  }
}
