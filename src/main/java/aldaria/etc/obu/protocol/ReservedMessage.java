/*
 * Declares an empty class with no fields or methods.
 */
package aldaria.etc.obu.protocol;

public class ReservedMessage {
}
