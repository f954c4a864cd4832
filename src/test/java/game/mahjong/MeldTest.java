/*
 * Unit checks of Meld and Tile on hands built through insertSorted: counting pairs, triples and
 * quads, runs kept within one suit's ranks, telling the kinds of meld apart, and finding the tile
 * that grows an exposed pung.
 */
package game.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MeldTest {

    /**
     * Builds each hand through insertSorted, so the tests see tiles in the order Meld keeps.
     */
    static Vector hand(String codes) {
        Vector v = new Vector();
        for (String code : codes.split(" ")) {
            Meld.insertSorted(v, new Tile(code));
        }
        return v;
    }

    @Test
    public void pairsTriplesAndQuadsCountEqualTiles() {
        Vector h = hand("05 31 05 22 31 31");
        assertTrue(Meld.hasPair(h, 0, new Tile("05")));
        assertFalse(Meld.hasPair(h, 0, new Tile("22")));
        assertFalse(Meld.hasTriple(h, 0, new Tile("05")));
        assertTrue(Meld.hasTriple(h, 0, new Tile("31")));
        assertNull(Meld.findQuad(h));
        h.addElement(new Tile("31"));
        Meld.insertSorted(h, (Tile) h.remove(h.size() - 1));
        assertEquals("31", Meld.findQuad(h).getCode());
    }

    @Test
    public void sequencesStopAtASuitsEndsAndNeverUseHonours() {
        Vector h = hand("00 01 07 08 30 31 32");
        // The last argument is where the offered tile sits in the run. 02 at 2 uses 00 01 from the
        // hand, 02 at 0 would need 03 04, and 06 at 0 uses 07 08.
        assertTrue(Meld.hasSequence(h, new Tile("02"), 2));
        assertFalse(Meld.hasSequence(h, new Tile("02"), 0));
        assertTrue(Meld.hasSequence(h, new Tile("06"), 0));
        assertFalse(Meld.hasSequence(h, new Tile("08"), 1));
        assertFalse(Meld.hasSequence(h, new Tile("31"), 1));
        assertNull(new Tile("08").next());
        assertNull(new Tile("40").previous());
        assertTrue(new Tile("41").isHonor());
        assertEquals("发财", new Tile("41").description());
    }

    @Test
    public void meldKindsAndTheTileThatExtendsAPung() {
        Meld chow = new Meld(hand("13 11 12"));
        assertTrue(chow.isChow());
        assertFalse(chow.isPung());
        assertFalse(new Meld(hand("31 32 33")).isChow());
        Meld pung = new Meld(hand("22 22 22"));
        assertTrue(pung.isPung());
        assertFalse(pung.isQuad());
        Vector melds = new Vector();
        melds.addElement(chow);
        melds.addElement(pung);
        assertTrue(Meld.findTriplet(melds, new Tile("22")) == pung);
        assertNull(Meld.findTriplet(melds, new Tile("11")));
        // A 22 finds the exposed pung of 22 among the melds, while 05 has no pung of its own to
        // grow and gives null.
        assertEquals("22", Meld.findWaitingTile(hand("05 22"), melds, null, new Tile("22")).getCode());
        assertNull(Meld.findWaitingTile(hand("05 22"), melds, null, new Tile("05")));
        pung.addTile(new Tile("22"));
        assertTrue(pung.isQuad() && pung.isPung());
    }
}
