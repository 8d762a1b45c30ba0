package com.evrivo.developmentkit;

/**
 * Builds a typed structure from one record, or returns null to let the next builder or the plain
 * BTStructure take it.
 */
public interface BTStructureBuilder {
    BTStructure build(int length, int type, byte[] data);
}
