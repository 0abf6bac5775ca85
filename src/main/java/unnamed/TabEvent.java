package unnamed;

/**
 * An event sent by a component to its Navigator. An array of them is also a soft-key menu: the
 * chosen entry is itself sent, and its data is the entry's label.
 */
public class TabEvent
{
  private final Component source;
  private final int id;
  private final Object data;
  private final Object extra;

  public TabEvent(Component source, int id, Object data)
  {
    this(source, id, data, null);
  }

  public TabEvent(Component source, int id, Object data, Object extra)
  {
    this.source = source;
    this.id = id;
    this.data = data;
    this.extra = extra;
  }

  public Component getSource()
  {
    return source;
  }

  public int getId()
  {
    return id;
  }

  public Object getData()
  {
    return data;
  }

  public Object getExtra()
  {
    return extra;
  }
}
