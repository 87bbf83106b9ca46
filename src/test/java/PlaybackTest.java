/*
 * Builds scenes that hold only steps, saves each as folder "s", loads it and starts the applet as
 * a page would. The test thread then watches the scene's clock and the host's records. Each step
 * is written as type, from, to and delay, followed by fields of its own. The tests expect type 0
 * to move time along a route, type 1 to jump at random, type 2 to play audio, type 3 to send
 * messages and type 4 to run commands. Timing checks rely on waitFor's 5 ms polling being finer
 * than the step delays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaybackTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    static final String[] NONE = {};
    AppletHost host;

    @After
    public void close() {
        host.close();
    }

    /** A scene of steps alone, started as the page starts the applet */
    Scene play(String[] sounds, int steps) throws Exception {
        // Zero layers, then the step count. The steps' own bytes are left for the caller to
        // append.
        return play(new SceneFile(0, NONE, sounds, 20).u16(0).u16(steps));
    }

    Scene play(SceneFile scene) throws Exception {
        scene.write(new File(dir.getRoot(), "s"));
        host = new AppletHost(dir.getRoot(), "DIR", "s");
        host.init();
        Scene stage = host.loaded();
        // start is called only after loading, so stepping begins against a loaded stage.
        host.applet.start();
        return stage;
    }

    @Test
    public void aRouteStepMovesTheTimeOneStepAtATimeAndStopsAtItsEnd() throws Exception {
        // A route step from time 2 to time 5 with a 40 ms delay, followed by one byte of value 1.
        Scene scene = play(new SceneFile(0, NONE, NONE, 20).u16(0).u16(1).step(0, 2, 5, 40).b(1));
        Vector<Integer> seen = new Vector<>();
        // Records each distinct time in the order seen. The 5 ms polling is much finer than the 40
        // ms step, so each value is caught.
        AppletHost.waitFor(() -> {
            if (!seen.contains(scene.currentTime)) {
                seen.add(scene.currentTime);
            }
            return scene.currentTime == 5;
        });
        // The 150 ms wait covers several step delays past the end, which shows that time stays at
        // 5 and the step has been cleared.
        Thread.sleep(150);
        assertEquals(Arrays.asList(2, 3, 4, 5), seen);
        assertEquals(5, scene.currentTime);
        assertNull(scene.activeActions[0]);
    }

    @Test
    public void aRandomJumpLandsOnOneOfItsTargets() throws Exception {
        SceneFile file = new SceneFile(0, NONE, NONE, 20).u16(0).u16(2).step(0, 0, 3, 20).b(1);
        // The jump fires at time 3. It carries a target count of 2 and then the int targets 7 and
        // 9.
        Scene scene = play(file.step(1, 3, 3, 0).u16(2).i32(7).i32(9));
        AppletHost.waitFor(() -> scene.currentTime > 3);
        assertTrue("at " + scene.currentTime, scene.currentTime == 7 || scene.currentTime == 9);
    }

    @Test
    public void audioStepsPlayOrLoopTheirClipAndStopALoopOnLeavingItsRange() throws Exception {
        SceneFile file = new SceneFile(0, NONE, new String[] {"beep.wav"}, 20).u16(0).u16(3).step(0, 0, 4, 100).b(1);
        // A step over times 0..1 written with byte 1 and clip 0 is expected to loop, then stop on
        // leaving its range. The step at time 3, written with byte 0, should play once, so the
        // calls read loop, stop, play.
        Scene scene = play(file.step(2, 0, 1, 0).b(1).u16(0).step(2, 3, 3, 0).b(0).u16(0));
        AppletHost.waitFor(() -> scene.currentTime == 4);
        assertEquals(Arrays.asList("loop", "stop", "play"), host.calls);
    }

    @Test
    public void messageStepsRunScriptsLoadScenesAndShowDocuments() throws Exception {
        new SceneFile(0, NONE, NONE, 20).u16(0).u16(0).write(new File(dir.getRoot(), "other"));
        SceneFile file = new SceneFile(0, NONE, NONE, 20).u16(0).u16(5).step(0, 0, 3, 100).b(1);
        // Each message step fires at its own time and carries a one-byte-length target and a
        // two-byte-length text.
        file.step(3, 0, 0, 0).str("javascript").text("hello()");
        file.step(3, 1, 1, 0).str("_blank").text("page.html");
        file.step(3, 2, 2, 0).str("").text("next.html");
        // The step at time 3 switches the stage to "other", and that switch is what the wait below
        // watches for.
        play(file.step(3, 3, 3, 0).str("load").text("other"));
        AppletHost.waitFor(() -> host.applet.stage.basePath.equals("other/"));
        assertTrue(host.page.toString().contains("hello()"));
        String base = dir.getRoot().toURI().toURL().toString();
        // The host records targets unchanged, so "page" for the empty target comes from the
        // applet, and URLs are resolved against the scene folder.
        assertEquals(Arrays.asList("_blank " + base + "page.html", "page " + base + "next.html"), host.calls);
    }

    @Test
    public void aCommandStepSetsPlaySpeedAndDirection() throws Exception {
        SceneFile file = new SceneFile(0, NONE, NONE, 20).u16(0).u16(2).step(0, 0, 9, 100).b(1);
        // At time 5, the command doubles the speed to 200 and reverses the direction.
        Scene scene = play(file.step(4, 5, 5, 0).text("$play_speed=200;$play_dir=-1"));
        RouteStep route = (RouteStep) scene.actions[0];
        AppletHost.waitFor(() -> scene.currentTime == 5);
        // After the reversal, time runs back from 5 to 3.
        AppletHost.waitFor(() -> scene.currentTime == 3);
        // the next step is due in 100 ms at the speed of 100, in 50 at 200
        assertTrue(route.fireTime - System.currentTimeMillis() <= 50);
        assertEquals(200, scene.playSpeed);
        assertEquals(-1, scene.playDir);
        AppletHost.waitFor(() -> scene.currentTime == 0);
    }

    @Test
    public void aZeroSpeedHoldsTheRouteStepUntilACommandRestoresIt() throws Exception {
        SceneFile file = new SceneFile(0, NONE, NONE, 20).u16(0).u16(3).step(0, 0, 9, 40).b(1);
        // The speed drops to 0 at time 3. The command at time 6 restores it to 100.
        file.step(4, 3, 3, 0).text("$play_speed=0");
        Scene scene = play(file.step(4, 6, 6, 0).text("$play_speed=100"));
        AppletHost.waitFor(() -> scene.currentTime == 3);
        // 200 ms is five step delays of 40 ms, so the time must still be 3.
        Thread.sleep(200);
        assertEquals(3, scene.currentTime);
        // Seeking to 6 fires the command there that restores speed, after which the route runs on
        // to 9.
        host.applet.seek(6);
        AppletHost.waitFor(() -> scene.currentTime == 9);
    }
}
