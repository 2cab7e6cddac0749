/*
 * Checked exception, with no message, that forms throw when entered values fail validation.
 */
package app.ui;

public class InvalidInputException extends Exception {
}
