package monitor.architecture.nios2;

/** An exception from attempting to (de)serialize a configuration. */
public class ConfigurationSerializeException extends Exception
{
	//-- Constructors -----------------------------------------------------------

	/** Constructor. Constructs the exception with the specified message. */
	public ConfigurationSerializeException(String message)
	{
		// Only a message is kept; there is no constructor that takes a cause.
		super(message);
	}
}
