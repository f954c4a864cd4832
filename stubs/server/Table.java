/*
 * Part of the stand-in for the game's server (see StandInServer): one table of a room, its seats
 * and its Mahjong round. Bots ("0") draw and discard their drawn tile and never claim.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Table {
    static final String BOT = "0";

    final StandInServer server;
    final int seats;
    final String[] uids;
    final String[] names;
    final User[] users;
    final boolean[] ready;
    final int[] totals;

    boolean playing;
    int dealer;
    int turn;
    int stage;
    /** 0: the turn's seat discards; 1: claims on a discard; 2: wins on an added kong. */
    int phase;
    int from;
    String pending;
    final Set<Integer> waiting = new HashSet<>();
    final List<String> wall = new ArrayList<>();
    final List<String> discards = new ArrayList<>();
    final List<List<String>> hands = new ArrayList<>();
    final List<List<List<String>>> melds = new ArrayList<>();

    Table(StandInServer server, int seats) {
        this.server = server;
        this.seats = seats;
        uids = new String[seats];
        names = new String[seats];
        users = new User[seats];
        ready = new boolean[seats];
        totals = new int[seats];
        for (int i = 0; i < seats; i++) {
            hands.add(new ArrayList<>());
            melds.add(new ArrayList<>());
        }
    }

    void sitBot(int seat) {
        uids[seat] = BOT;
        names[seat] = "电脑" + (seat + 1);
        users[seat] = null;
    }

    boolean hasHuman() {
        for (User u : users) {
            if (u != null) {
                return true;
            }
        }
        return false;
    }

    /** Null when the user may sit there, else why not. */
    String sit(User u, int seat) {
        if (seat < 0 || seat >= seats) {
            return "没有这个座位";
        }
        if (playing) {
            return "本桌正在游戏";
        }
        if (uids[seat] != null && !BOT.equals(uids[seat])) {
            return "此座位已有人";
        }
        uids[seat] = u.uid;
        names[seat] = u.name;
        users[seat] = u;
        ready[seat] = false;
        u.table = this;
        u.seat = seat;
        return null;
    }

    /** The user leaves; during a round a bot plays the seat on. */
    void leave(User u) {
        int seat = u.seat;
        u.table = null;
        u.seat = -1;
        if (seat < 0 || users[seat] != u) {
            return;
        }
        users[seat] = null;
        ready[seat] = false;
        if (!playing) {
            uids[seat] = null;
            names[seat] = null;
            return;
        }
        sitBot(seat);
        if (!hasHuman()) {
            playing = false;
            return;
        }
        if (waiting.remove(seat) && waiting.isEmpty()) {
            afterClaims();
        } else if (phase == 0 && turn == seat) {
            botDiscard(seat);
        }
    }

    /** Start (20) or next round (14): the round begins once every human at the table is ready. */
    void ready(User u) {
        ready[u.seat] = true;
        for (int i = 0; i < seats; i++) {
            if (users[i] != null && !ready[i]) {
                for (int j = 0; j < seats; j++) {
                    if (users[j] != null) {
                        users[j].push(ready[j] ? players(j) : players(j).replaceFirst("^7&", "26&"));
                    }
                }
                return;
            }
        }
        for (int i = 0; i < seats; i++) {
            if (uids[i] == null) {
                sitBot(i);
            }
        }
        startRound();
    }

    /** The seat's total score: its user's own, or the bot's running total. */
    int total(int seat) {
        return users[seat] != null ? users[seat].score : totals[seat];
    }

    String players(int to) {
        StringBuilder b = new StringBuilder("7");
        int present = 0;
        for (int i = 0; i < seats; i++) {
            present += uids[i] == null ? 0 : 1;
        }
        kv(b, "icount", present);
        kv(b, "idx", to);
        for (int i = 0; i < seats; i++) {
            kv(b, "ts" + i, total(i));
            kv(b, "img" + i, uids[i] == null ? -1 : users[i] == null ? 0 : users[i].img);
            kv(b, "start" + i, ready[i] || BOT.equals(uids[i]) ? 1 : 0);
            kv(b, "uname" + i, names[i] == null ? "" : names[i]);
            kv(b, "uid" + i, uids[i] == null ? "" : uids[i]);
        }
        kv(b, "opqfg", 0);
        return b.toString();
    }

    void startRound() {
        stage++;
        playing = true;
        phase = 0;
        turn = dealer;
        waiting.clear();
        discards.clear();
        wall.clear();
        wall.addAll(server.newWall());
        for (int i = 0; i < seats; i++) {
            ready[i] = false;
            hands.get(i).clear();
            melds.get(i).clear();
            for (int k = 0; k < 13 && !wall.isEmpty(); k++) {
                hands.get(i).add(wall.remove(0));
            }
        }
        if (!wall.isEmpty()) {
            hands.get(dealer).add(wall.remove(0));
        }
        for (int i = 0; i < seats; i++) {
            if (users[i] != null) {
                StringBuilder b = new StringBuilder("12");
                kv(b, "ChuPaiMaxDelay", server.turnSeconds);
                kv(b, "zhuang", dealer);
                kv(b, "myTurn", i);
                kv(b, "curstageno", stage);
                kv(b, "card", String.join(";", hands.get(i)));
                kv(b, "can_i_hu", i == dealer && Rules.complete(hands.get(i)) ? 1 : 0);
                users[i].push(players(i));
                users[i].push(b.toString());
            }
        }
        if (users[dealer] == null) {
            botDiscard(dealer);
        }
    }

    /** A game message (513 to 519, 25) from the human at seat. */
    void play(int seat, int cmd, java.util.Map<String, String> m) {
        User u = users[seat];
        if (!playing) {
            return;
        }
        String card = m.get("card");
        List<String> hand = hands.get(seat);
        if (cmd == 25) {
            u.push(state(seat));
        } else if (cmd == 513) {
            if (phase != 0 || turn != seat || !hand.remove(card)) {
                u.push(state(seat));
                return;
            }
            discard(seat, card);
        } else if (cmd == 514) {
            if (waiting.remove(seat) && waiting.isEmpty()) {
                afterClaims();
            }
        } else if (cmd == 519) {
            int pao = StandInServer.toInt(m.get("paosite"), -1);
            List<String> tiles = new ArrayList<>(hand);
            if (pao >= 0 && waiting.contains(seat) && pao == from) {
                tiles.add(pending);
            } else if (pao >= 0 || phase != 0 || turn != seat) {
                return;
            }
            if (Rules.complete(tiles)) {
                win(seat, pao, tiles);
            } else {
                u.push("11&msg=不能胡牌");
                play(seat, 514, m);
            }
        } else if (cmd == 517 && phase == 0 && turn == seat) {
            if ("0".equals(m.get("typeid")) && Collections.frequency(hand, card) == 4) {
                for (int i = 0; i < 4; i++) {
                    hand.remove(card);
                }
                melds.get(seat).add(new ArrayList<>(Collections.nCopies(4, card)));
                replace(seat, "517&idx=" + seat + "&card=" + card + "&typeid=0");
            } else if ("1".equals(m.get("typeid")) && hand.contains(card) && pung(seat, card) != null) {
                hand.remove(card);
                from = seat;
                pending = card;
                phase = 2;
                offer("520&idx=" + seat + "&card=" + card, seat);
            } else {
                u.push(state(seat));
            }
        } else if (phase == 1 && waiting.contains(seat) && (cmd == 515 || cmd == 516 || cmd == 518)) {
            claim(seat, cmd, StandInServer.toInt(m.get("typeidx"), -1));
        }
    }

    private void claim(int seat, int cmd, int typeidx) {
        List<String> hand = hands.get(seat);
        List<String> meld = new ArrayList<>();
        int need = cmd == 518 ? 3 : 2;
        if (cmd == 516) {
            int[][] steps = {{1, 2}, {-1, 1}, {-2, -1}};
            if (seat != (from + 1) % seats || typeidx < 0 || typeidx > 2) {
                return;
            }
            for (int step : steps[typeidx]) {
                meld.add(Rules.step(pending, step));
            }
        } else {
            meld.addAll(Collections.nCopies(need, pending));
        }
        List<String> left = new ArrayList<>(hand);
        for (String t : meld) {
            if (t == null || !left.remove(t)) {
                return;
            }
        }
        hand.clear();
        hand.addAll(left);
        meld.add(pending);
        Collections.sort(meld);
        melds.get(seat).add(meld);
        discards.remove(discards.size() - 1);
        waiting.clear();
        phase = 0;
        turn = seat;
        if (cmd == 518) {
            replace(seat, "518&idx=" + seat + "&card=" + pending);
        } else if (cmd == 515) {
            broadcast("515&idx=" + seat + "&card=" + pending);
        } else {
            broadcast("516&idx=" + seat + "&typeidx=" + typeidx + "&card=" + pending);
        }
    }

    private List<String> pung(int seat, String card) {
        for (List<String> meld : melds.get(seat)) {
            if (meld.size() == 3 && meld.get(0).equals(card) && meld.get(2).equals(card)) {
                return meld;
            }
        }
        return null;
    }

    private void discard(int seat, String card) {
        discards.add(card);
        from = seat;
        pending = card;
        phase = 1;
        offer("513&idx=" + seat + "&card=" + card, seat);
    }

    /** Offers the pending tile to the other humans; with none to ask, play goes on. */
    private void offer(String message, int seat) {
        waiting.clear();
        for (int i = 0; i < seats; i++) {
            if (i != seat && users[i] != null) {
                List<String> tiles = new ArrayList<>(hands.get(i));
                tiles.add(pending);
                users[i].push(message + "&can_i_hu=" + (Rules.complete(tiles) ? 1 : 0));
                waiting.add(i);
            }
        }
        if (waiting.isEmpty()) {
            afterClaims();
        }
    }

    private void afterClaims() {
        if (phase == 2) {
            pung(from, pending).add(pending);
            phase = 0;
            replace(from, "517&idx=" + from + "&card=" + pending + "&typeid=1");
        } else if (phase == 1) {
            draw((from + 1) % seats);
        }
    }

    private void draw(int seat) {
        if (wall.isEmpty()) {
            drawnGame();
            return;
        }
        turn = seat;
        phase = 0;
        List<String> hand = hands.get(seat);
        String card = wall.remove(0);
        int before = hand.size();
        hand.add(card);
        for (int i = 0; i < seats; i++) {
            if (users[i] != null) {
                users[i].push("514&idx=" + seat + (i == seat ? "&new=" + card + "&vcard=" + before
                        + "&can_i_hu=" + (Rules.complete(hand) ? 1 : 0) : ""));
            }
        }
        if (users[seat] == null) {
            botDiscard(seat);
        }
    }

    /** A kong: everyone sees it, and its seat also gets the replacement tile. */
    private void replace(int seat, String message) {
        if (wall.isEmpty()) {
            broadcast(message);
            drawnGame();
            return;
        }
        List<String> hand = hands.get(seat);
        String card = wall.remove(0);
        int before = hand.size();
        hand.add(card);
        turn = seat;
        for (int i = 0; i < seats; i++) {
            if (users[i] != null) {
                users[i].push(message + (i == seat ? "&new=" + card + "&vcard=" + before
                        + "&can_i_hu=" + (Rules.complete(hand) ? 1 : 0) : ""));
            }
        }
        if (users[seat] == null) {
            botDiscard(seat);
        }
    }

    private void botDiscard(int seat) {
        List<String> hand = hands.get(seat);
        discard(seat, hand.remove(hand.size() - 1));
    }

    private void win(int seat, int pao, List<String> tiles) {
        List<String> all = new ArrayList<>(tiles);
        for (List<String> meld : melds.get(seat)) {
            all.addAll(meld);
        }
        List<String> fans = Rules.fans(tiles, melds.get(seat), pao < 0);
        int fan = 0;
        for (String f : fans) {
            fan += Integer.parseInt(f.replaceAll("\\D", ""));
        }
        int[] change = new int[seats];
        for (int i = 0; i < seats; i++) {
            if (i != seat && (pao < 0 || i == pao)) {
                change[i] -= fan;
                change[seat] += fan;
            }
        }
        StringBuilder b = new StringBuilder("519");
        kv(b, "idx", seat);
        kv(b, "cardcount", all.size());
        kv(b, "hucards", String.join(";", all));
        kv(b, "totalfan", fan);
        kv(b, "okfancount", fans.size());
        kv(b, "fanstr", String.join(";", fans));
        dealer = seat;
        end(b, change, "1", names[seat] + "胡牌，" + fan + "番");
    }

    private void drawnGame() {
        end(new StringBuilder("521"), new int[seats], "0", "牌已摸完");
    }

    private void end(StringBuilder first, int[] change, String result, String text) {
        playing = false;
        waiting.clear();
        StringBuilder scores = new StringBuilder();
        for (int i = 0; i < seats; i++) {
            totals[i] += change[i];
            if (users[i] != null) {
                users[i].score += change[i];
            }
            kv(scores, "addsub" + i, change[i]);
            kv(scores, "ts" + i, total(i));
        }
        broadcast(first.append(scores).toString());
        for (User u : users) {
            if (u != null) {
                u.pushLater("13&result=" + result + "&msg=" + text + scores);
            }
        }
    }

    /** The whole round as seat sees it (25). */
    String state(int seat) {
        StringBuilder b = new StringBuilder("25");
        kv(b, "LeaveCardsCount", wall.size());
        kv(b, "ChuPaiMaxDelay", server.turnSeconds);
        kv(b, "curStageNo", stage);
        kv(b, "ZhuangJia_Idx", dealer);
        kv(b, "CurClientState", 102);
        kv(b, "CurwhosTurn", turn);
        kv(b, "CurwhosTurnUseTime", 0);
        kv(b, "myTurn", seat);
        kv(b, "myCardsCount", hands.get(seat).size());
        kv(b, "myCards", String.join(";", hands.get(seat)));
        kv(b, "AllPlayOutCount", discards.size());
        kv(b, "AllPlayOutCardsList", String.join(";", discards));
        for (int i = 0; i < seats; i++) {
            List<String> shown = new ArrayList<>();
            for (List<String> meld : melds.get(i)) {
                shown.add(String.join(";", meld));
            }
            kv(b, "ShowHands" + i + "count", shown.size());
            kv(b, "ShowHands" + i, String.join(",", shown));
        }
        return b.toString();
    }

    private void broadcast(String message) {
        for (User u : users) {
            if (u != null) {
                u.push(message);
            }
        }
    }

    static void kv(StringBuilder b, String key, Object value) {
        b.append('&').append(key).append('=').append(value);
    }
}
