package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackListTest {
    private static SequenceEvent record(int startDelay) {
        SequenceEvent e = new SequenceEvent();
        e.type = 0;
        e.outline = new RecordTable.Record();
        e.outline.startTime = startDelay;
        return e;
    }

    /** A wait, a repeated recording (loop start, block, loop end) inserted after it, and a wait jumping back to the loop. */
    @Test
    public void itemListFlattensLoopAndJump() {
        ItemList list = new ItemList();
        list.listId = 7;
        Route first = Route.createFlaggedRoute(0L, 500, 0, "wait", true);
        first.index = 0;
        list.add(first);

        PlaybackList recording = new PlaybackList();
        recording.addElement(record(300));
        recording.addElement(record(0));
        FunctionInfo func = new FunctionInfo();
        func.id = 9;
        func.name = "tap";
        func.className = "com.example";
        func.packageName = "com.example.Main";
        func.level = 1;
        func.category = 3;
        assertEquals(3, list.buildLoop(recording, func, 1, RuntimeEnvironment.getApplication().getResources()));

        Route jump = Route.createFlaggedRoute(0L, 1000, 0, "again", true);
        jump.index = 4;
        jump.startCode = 2; // item 1, the loop start
        list.add(jump);

        PlaybackList steps = list.toStepSet(null);
        int[] types = {8, 512, 8, 0, 0, 1024, 8};
        int[] offsets = {0, 0, 0, 0, 6, 3, 2};
        int[] states = {0, 6, 0, 0, 6, 0, 2};
        assertEquals(types.length, steps.size());
        for (int i = 0; i < types.length; i++) {
            SequenceEvent e = steps.elementAt(i);
            assertEquals("type " + i, types[i], e.type);
            assertEquals("offset " + i, offsets[i], e.offset);
            assertEquals("state " + i, states[i], e.state);
            assertEquals(7, e.sourceId);
        }
        assertEquals(3, steps.elementAt(1).variant);
        assertEquals("Loop start", steps.elementAt(1).text);
        // the block's section waits the recording's start delay, which the record then skips
        assertEquals(300, steps.elementAt(2).section.timeout);
        assertTrue(steps.elementAt(3).isBasicFlagged());

        // success path: through the loop twice, out at its end, back from the jump
        assertEquals(0, steps.restart());
        int[] keys = {1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1};
        int[] visited = {1, 2, 3, 4, 5, 2, 3, 4, 5, 6, 1};
        for (int i = 0; i < keys.length; i++)
            assertEquals("step " + i, visited[i], steps.navigate(keys[i]));
        assertEquals(2, steps.elementAt(2).getPassCount());
    }

    /** Nested calls return to the latest caller first; a return with an end offset of -1 stops. */
    @Test
    public void callsReturnInReverseOrder() {
        PlaybackList list = new PlaybackList();
        for (int i = 0; i < 8; i++)
            list.addElement(new SequenceEvent());
        list.elementAt(5).offset = -3;
        list.elementAt(4).offset = -3;
        list.elementAt(6).state = -2;

        assertEquals(0, list.restart());
        assertEquals(3, list.push(3, new Breadcrumb("A", 2, -1)));
        assertEquals(5, list.push(5, new Breadcrumb("B", 5, -1)));
        assertEquals("A - B", list.getKey());
        assertEquals(4, list.navigate(1)); // back from B to element 4
        assertEquals(1, list.navigate(1)); // back from A to element 1
        assertEquals(0, list.stackDepth());

        assertEquals(6, list.push(6, new Breadcrumb("C", 0, -1)));
        assertEquals(-1, list.navigate(2));
        assertTrue(list.isFinished());
    }
}
