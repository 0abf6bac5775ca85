package unnamed;

/**
 * Receives the events of the components it was given to.
 */
public interface Navigator
{
  void handleEvent(TabEvent e);
}
