package unnamed;

/**
 * Listener an Account keeps (Account.setListener).
 */
public interface AccountListener
{
}
