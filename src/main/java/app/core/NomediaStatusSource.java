/*
 * Supplies a status code that NomediaManager saves, reports and returns.
 */
package app.core;

public interface NomediaStatusSource {
    int getStatus();
}
