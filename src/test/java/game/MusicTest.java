/*
 * Checks the music through the engine's midiPlayer, currentTrack and requestedTrack fields. Each
 * screen requests the track listed at its id in listData, and the player loops it endlessly. Sound
 * off releases the player and sound on starts it again. Hiding the canvas moves to screen 26
 * without music, and FIRE brings back play and its track.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** J18 hide and return, J19 music. */
public class MusicTest {
    private static Player player(Phone p) {
        return (Player) Phone.get(p.engine, "midiPlayer");
    }

    private static int track(Phone p) {
        return (Integer) Phone.get(p.engine, "currentTrack");
    }

    @Test
    public void screensRequestTheirTrackWhichLoopsAndSoundOffStopsIt() {
        Phone p = Phone.atMenu();
        byte[] tracks = (byte[]) Phone.get(p.engine, "listData");
        // The menu is screen 8, so it requests the track at listData[8].
        assertEquals((int) tracks[8], Phone.get(p.engine, "requestedTrack"));
        p.waitFor("music", () -> player(p) != null && player(p).getState() == Player.STARTED);
        assertEquals(tracks[8], track(p));
        // A loop count of -1 means the track repeats indefinitely.
        assertEquals(-1, Phone.get(player(p), "iLoopCount"));
        for (int i = 0; i < 3; i++) p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        p.press(Phone.LEFT);
        // Sound off (LEFT on the sound page) drops the player at once, and the 300 ms wait checks
        // that nothing restarts it.
        assertNull("sound off stops it", player(p));
        Phone.sleep(300);
        assertNull(player(p));
        p.press(Phone.RIGHT);
        p.waitFor("sound on starts it", () -> player(p) != null && player(p).getState() == Player.STARTED);
        // Back at the menu on card 3, three LEFTs reach card 0, and FIRE starts play, which
        // requests track 1.
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.LEFT);
        p.press(Phone.LEFT);
        p.press(Phone.LEFT);
        p.press(Phone.FIRE);
        p.waitFor("play", () -> p.engine.screenId == 12);
        assertEquals(1, Phone.get(p.engine, "requestedTrack"));
        p.stop();
    }

    @Test
    public void hidingPausesTheGameAndItsMusicAndFireBringsThemBack() {
        Phone p = Phone.playing();
        p.waitFor("music", () -> player(p) != null);
        int track = track(p);
        p.view.hideNotify();
        assertEquals(26, p.engine.screenId);
        assertNull(player(p));
        // The player is released, but currentTrack keeps its value for the return.
        assertEquals(track, track(p));
        Phone.sleep(300);
        assertNull(player(p));
        p.press(Phone.FIRE);
        // endingShown is true during the return and false again once play (screen 12) resumes.
        assertTrue("returning", p.engine.endingShown);
        p.waitFor("back in play", () -> p.engine.screenId == 12 && !p.engine.endingShown);
        p.waitFor("music again", () -> player(p) != null && player(p).getState() == Player.STARTED);
        p.stop();
    }
}
