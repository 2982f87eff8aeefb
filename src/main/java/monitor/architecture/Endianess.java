/*
 * Byte order choices, little or big, reported by an architecture.
 */
package monitor.architecture;

public enum Endianess {
    LITTLE,
    BIG
}
