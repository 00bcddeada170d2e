/*
 * Marker interface with no members.
 */
package plugin

interface ResultHandler
