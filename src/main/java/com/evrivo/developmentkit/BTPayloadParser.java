/*
 * Splits a byte payload of length-type-value records into BTStructure objects. Each record starts
 * with a length byte that counts the type byte and the data, then the type byte, then the data.
 * The parser walks the records in order and cuts out each data slice. It asks the builders
 * registered for that type to build it, and falls back to a plain BTStructure. The single shared
 * instance comes from getInstance.
 */
package com.evrivo.developmentkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class BTPayloadParser {

    private static final BTPayloadParser adPayloadParser = new BTPayloadParser();
    /**
     * Builders for each record type, tried in list order; the first non-null result wins, and a
     * plain BTStructure is used when none is listed or all return null.
     */
    private final Map<Integer, List<BTStructureBuilder>> builders = new HashMap<>();

    private BTPayloadParser() {
    }

    public static BTPayloadParser getInstance() {
        return adPayloadParser;
    }

    List<BTStructure> parse(byte[] array) {
        if (array != null) {
            return parse(array, 0, array.length);
        } else {
            return null;
        }
    }

    private List<BTStructure> parse(byte[] array, int start, int length) {
        if (array == null) {
            return null;
        }
        List<BTStructure> structureList = new ArrayList<>();
        if (start < 0 || length < 0 || array.length <= start) {
            return structureList;
        }
        byte[] slice;
        int i, n;
        int end = Math.min(start + length, array.length);

        for (i = start; i < end; i += n) {
            n = array[i] & 0xFF;
            // A zero length byte, or one claiming more bytes than remain, ends parsing and returns
            // the records read so far. Example: {2,1,6,3,-1,10,11} gives type 1 with data {6},
            // then type 255 with data {10,11}.
            if (n == 0 || end - i - 1 < n) {
                return structureList;
            }
            slice = Arrays.copyOfRange(array, i + 2, i + n + 1);
            structureList.add(buildStructures(n, array[i + 1] & 0xFF, slice));
            // Step past the length byte as well as the n bytes it counts.
            n++;
        }
        return structureList;
    }

    private BTStructure buildStructures(int length, int dType, byte[] slice) {
        List<BTStructureBuilder> btStructureBuilders = builders.get(dType);
        if (btStructureBuilders == null) {
            return new BTStructure(length, dType, slice);
        }

        for (BTStructureBuilder b : btStructureBuilders) {
            BTStructure btStructure = b.build(length, dType, slice);
            if (btStructure != null) {
                return btStructure;
            }
        }
        return new BTStructure(length, dType, slice);
    }
}
