/*
 * Lazily created, process-wide holder for a list of ChapterTable records and a current index, with
 * no synchronization. getRecords swaps a null list for an empty one, and recordIndex is never
 * bounds-checked here.
 */
package com.alvonor.alvonor.utils;

import com.alvonor.alvonor.database.ChapterTable;

import java.util.ArrayList;
import java.util.List;

public final class RecordState {
    private static RecordState instance;
    public List<ChapterTable> records;
    public int recordIndex = 0;

    public static RecordState getInstance() {
        if (instance == null) {
            instance = new RecordState();
        }
        return instance;
    }

    public List<ChapterTable> getRecords() {
        if (records == null) {
            records = new ArrayList<>();
        }
        return records;
    }
}
