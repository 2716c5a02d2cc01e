package com.quarevio.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.quarevio.sdk.Events.waitFor;

/** Keeps the frame sets that a camera delivers. */
public class FrameLog implements IFrameCallback {
    private final List<PsFrame[]> sets = new ArrayList<>();

    @Override
    public synchronized void onFrame(PsFrame depth, PsFrame ir, PsFrame rgb) {
        sets.add(new PsFrame[]{depth, ir, rgb});
    }

    public synchronized int size() {
        return sets.size();
    }

    public synchronized void clear() {
        sets.clear();
    }

    /** Waits for the next set in which each of depth, IR and RGB is there or not as given. */
    public PsFrame[] next(boolean depth, boolean ir, boolean rgb) {
        clear();
        return await(set -> (set[0] != null) == depth && (set[1] != null) == ir && (set[2] != null) == rgb);
    }

    /** Waits for a set, kept since the last clear(), that matches. */
    public PsFrame[] await(Predicate<PsFrame[]> match) {
        final PsFrame[][] found = new PsFrame[1][];
        waitFor(() -> {
            synchronized (this) {
                found[0] = sets.stream().filter(match).findFirst().orElse(null);
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The frame sets delivered over half a second. */
    public synchronized List<PsFrame[]> over500ms() throws InterruptedException {
        sets.clear();
        wait(500);
        return new ArrayList<>(sets);
    }
}
