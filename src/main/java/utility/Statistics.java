package utility;

/**
 * Statistics kept with a verification object; nothing is recorded yet.
 */
public class Statistics {
}
