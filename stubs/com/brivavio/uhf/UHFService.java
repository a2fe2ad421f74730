// Stand-in for the device SDK's UHF RFID reader, which no registry serves. Its RF field is a
// text file, one tag a line "EPC-hex RSSI", named by the system property uhf.field (default
// stubs/field.txt) and read anew on each read, so editing it moves a tag nearer or farther.
package com.brivavio.uhf;

import android.app.Application;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class UHFService {

    private static UHFService sInstance;

    private boolean mOpen;
    private boolean mRunning;
    /** Position of the field's tag that inventoryOnce reads next. */
    private int mNext;
    /** The tags read since the last inventoryStart, with their counts. */
    private ArrayList<EPC> mReads = new ArrayList<>();

    public static synchronized UHFService getInstance(Application application) {
        if (sInstance == null) {
            sInstance = new UHFService();
        }
        return sInstance;
    }

    public synchronized void open() {
        mOpen = true;
    }

    public synchronized void close() {
        mOpen = false;
        mRunning = false;
    }

    /** Reads the field's tags in turn, one a call, into epc; false when closed or no tag is in the field. */
    public synchronized boolean inventoryOnce(EPC epc, int timeout) {
        if (!mOpen) {
            return false;
        }
        List<EPC> field = readField();
        if (field.isEmpty()) {
            return false;
        }
        EPC tag = field.get(mNext++ % field.size());
        epc.id = tag.id;
        epc.rssi = tag.rssi;
        epc.count = 1;
        return true;
    }

    public synchronized boolean inventoryStart() {
        if (!mOpen) {
            return false;
        }
        mReads = new ArrayList<>();
        mRunning = true;
        return true;
    }

    public synchronized boolean inventoryStop() {
        if (!mOpen) {
            return false;
        }
        mRunning = false;
        return true;
    }

    /** The tags read so far; while running, each call is one round: every tag in the field is read once more. */
    public synchronized List<EPC> getTagIDs() {
        if (mRunning) {
            for (EPC tag : readField()) {
                int known = mReads.indexOf(tag);
                if (known >= 0) {
                    tag.count = mReads.get(known).count;
                    mReads.set(known, tag);
                } else {
                    mReads.add(tag);
                }
                tag.count++;
            }
        }
        ArrayList<EPC> copies = new ArrayList<>();
        for (EPC read : mReads) {
            EPC copy = new EPC();
            copy.id = read.id;
            copy.count = read.count;
            copy.rssi = read.rssi;
            copies.add(copy);
        }
        return copies;
    }

    private static List<EPC> readField() {
        ArrayList<EPC> tags = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("uhf.field", "stubs/field.txt")))) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2) {
                    EPC tag = new EPC();
                    tag.id = parts[0];
                    tag.rssi = Integer.parseInt(parts[1]);
                    tags.add(tag);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return tags;
    }
}
