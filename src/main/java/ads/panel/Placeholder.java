/*
 * An empty final class with no members, so nothing in it runs.
 */
package ads.panel;

public final class Placeholder {
}
