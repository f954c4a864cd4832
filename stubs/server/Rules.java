/*
 * Part of the stand-in for the game's server (see StandInServer): the Mahjong hand rules it
 * judges wins by. A tile code is the suit digit and the rank digit.
 */
package server;

import java.util.ArrayList;
import java.util.List;

final class Rules {

    private Rules() {
    }

    static int index(String code) {
        int suit = code.charAt(0) - '0';
        int rank = code.charAt(1) - '0';
        return suit < 3 ? suit * 9 + rank : suit == 3 ? 27 + rank : 31 + rank;
    }

    /** The suited tile step ranks away, or null past the suit's ends and for honours. */
    static String step(String code, int step) {
        int rank = code.charAt(1) - '0' + step;
        return code.charAt(0) > '2' || rank < 0 || rank > 8 ? null : "" + code.charAt(0) + rank;
    }

    /** Four sets (less the exposed melds) and a pair. */
    static boolean complete(List<String> tiles) {
        return decompose(tiles, true);
    }

    static boolean decompose(List<String> tiles, boolean chows) {
        if (tiles.size() % 3 != 2) {
            return false;
        }
        int[] counts = new int[34];
        for (String t : tiles) {
            counts[index(t)]++;
        }
        for (int i = 0; i < 34; i++) {
            if (counts[i] >= 2) {
                counts[i] -= 2;
                boolean ok = sets(counts, chows);
                counts[i] += 2;
                if (ok) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean sets(int[] counts, boolean chows) {
        int i = 0;
        while (i < 34 && counts[i] == 0) {
            i++;
        }
        if (i == 34) {
            return true;
        }
        if (counts[i] >= 3) {
            counts[i] -= 3;
            boolean ok = sets(counts, chows);
            counts[i] += 3;
            if (ok) {
                return true;
            }
        }
        if (chows && i < 27 && i % 9 <= 6 && counts[i + 1] > 0 && counts[i + 2] > 0) {
            counts[i]--;
            counts[i + 1]--;
            counts[i + 2]--;
            boolean ok = sets(counts, true);
            counts[i]++;
            counts[i + 1]++;
            counts[i + 2]++;
            return ok;
        }
        return false;
    }

    /** The fans of a complete hand, each as "name n番". */
    static List<String> fans(List<String> hand, List<List<String>> melds, boolean selfDrawn) {
        List<String> fans = new ArrayList<>();
        fans.add("平胡 1番");
        if (selfDrawn) {
            fans.add("自摸 1番");
        }
        boolean pungs = decompose(hand, false);
        char suit = hand.get(0).charAt(0);
        boolean oneSuit = suit < '3';
        List<String> all = new ArrayList<>(hand);
        for (List<String> meld : melds) {
            pungs &= meld.get(0).equals(meld.get(1));
            all.addAll(meld);
        }
        for (String t : all) {
            oneSuit &= t.charAt(0) == suit;
        }
        if (pungs) {
            fans.add("碰碰胡 2番");
        }
        if (oneSuit) {
            fans.add("清一色 4番");
        }
        return fans;
    }
}
