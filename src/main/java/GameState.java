/**
 * Lifecycle, per-frame update, key and paint callbacks that each game state implements.
 */
public interface GameState
{
  public void enter();

  public void exit();

  public void pause();

  public void resume();

  public void update();

  public void keyReleased(int key);

  public void keyPressed(int key);

  public void paint(ImageRenderer g);
}
