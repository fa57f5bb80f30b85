/*
 * Declares an empty final class with no fields or methods.
 */
package ad.report;

public final class UnusedHolder {
}
