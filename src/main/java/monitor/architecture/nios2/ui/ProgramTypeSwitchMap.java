/*
 * Maps each `ProgramType` ordinal to a case number from 1 to 5. Any constant not listed keeps the
 * default 0.
 */
package monitor.architecture.nios2.ui;

import monitor.architecture.nios2.config.ProgramType;

/**
 * Ordinal lookup table used when switching on ProgramType.
 */
class ProgramTypeSwitchMap {
    /**
     * Sized from the constant count; a `NoSuchFieldError` leaves that slot at zero.
     */
    static final int[] CASE_NUMBERS = new int[ProgramType.values().length];

    static {
        try {
            CASE_NUMBERS[ProgramType.ASSEMBLY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[ProgramType.C.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[ProgramType.CPP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[ProgramType.ELF.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[ProgramType.SREC.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
