package oracle.imaging.resources;

/**
 * The English ResourceBundle for Ipm Base English environment.
 */
public class ServerStrings_en extends ServerStrings
{
}
