public interface GameState
{
  public void enter();

  public void exit();

  public void update();

  public void reset();

  public void pause();

  public void keyPressed(int key);

  public void keyReleased(int key);

  public void paint(ImageRenderer g);
}
