package org.dalbevo.database;

/**
 * Names shared by the connectors: the exchanges a symbol can be listed on, and the marker that
 * tells a source to skip a symbol.
 */
public class DatabaseDefinitions {

    public enum Exchange {
        VTX, SWX, HKG, SES, FRA, AEX, LSE, PAR, SHH, STO
    }

    public enum SourceSelection {
        IGNORE
    }
}
