/* Stand-in for the actor runtime's exception, written from the calls Purge and Status make. */
package salsa.language.exceptions;

/** Thrown by a handler whose result goes to another continuation. */
public class CurrentContinuationException extends RuntimeException {
}
