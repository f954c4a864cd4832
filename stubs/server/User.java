/*
 * Part of the stand-in for the game's server (see StandInServer): one registered user, where the
 * user is and the pushes waiting for the next request of the user's game session.
 */
package server;

import java.util.ArrayList;
import java.util.List;

final class User {
    final String uid;
    final String name;
    final String pwd;
    int img;
    int score = 1000;
    String token;
    String session;
    boolean online;
    int game;
    int group;
    String roomKey;
    int room = -1;
    Table table;
    int seat = -1;
    final List<String> friends = new ArrayList<>();
    final List<String> blacklist = new ArrayList<>();
    private StringBuilder queue = new StringBuilder();
    private StringBuilder later = new StringBuilder();
    private long laterAt;

    User(String uid, String name, String pwd, int img) {
        this.uid = uid;
        this.name = name;
        this.pwd = pwd;
        this.img = img;
    }

    String level() {
        return score < 1100 ? "新手" : score < 1300 ? "熟手" : "高手";
    }

    /** Queues a push for the user's next request. */
    void push(String message) {
        join(queue, message);
    }

    /** Queues a push for a request some seconds on, so the screen before it can be seen. */
    void pushLater(String message) {
        join(later, message);
        laterAt = System.currentTimeMillis() + 5000;
    }

    /** What is queued now, with the later pushes once their time has come. */
    String take() {
        if (later.length() > 0 && System.currentTimeMillis() >= laterAt) {
            join(queue, later.toString());
            later.setLength(0);
        }
        String pending = queue.toString();
        queue.setLength(0);
        return pending;
    }

    void clear() {
        queue.setLength(0);
        later.setLength(0);
    }

    static void join(StringBuilder to, String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        if (to.length() > 0) {
            to.append('|');
        }
        to.append(message);
    }
}
