package com.prirelia.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The server's in-memory records. All access happens under ChatServer's lock. Times are epoch seconds. */
final class Data {
    private Data() {}

    static long now() { return System.currentTimeMillis() / 1000; }

    static final class User {
        long id, createdAt, lastSeen;
        String username, salt, pwHash, nickname, avatar = "", bio = "", invite;
        boolean official, multiDevice = true, adsOff;
        final Set<Long> friends = new LinkedHashSet<>();
        final Set<Long> blocks = new LinkedHashSet<>();
        final Map<Long, String> remarks = new HashMap<>();
        /** {ip, seen_at} pairs, oldest first. */
        final List<Object[]> ips = new ArrayList<>();

        Map<String, Object> brief() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id); m.put("username", username); m.put("nickname", nickname);
            m.put("avatar", avatar); m.put("official", official);
            return m;
        }

        Map<String, Object> self() {
            Map<String, Object> m = brief();
            m.put("bio", bio); m.put("multi_device", multiDevice);
            return m;
        }
    }

    static final class Msg {
        long id, convId, senderId, createdAt;
        String type, content, clientId;
        Object meta;
        boolean revoked;
        /** Members who blocked the sender when it was sent: they never see it. */
        final Set<Long> hiddenFor = new HashSet<>();
    }

    static final class Conv {
        long id, ownerId, createdAt;
        String type, name = "";
        final LinkedHashSet<Long> members = new LinkedHashSet<>();
        final List<Msg> msgs = new ArrayList<>();
        /** user id -> last message id that user has read. */
        final Map<Long, Long> read = new HashMap<>();
        /** user id -> messages up to this id are cleared (or predate joining) for that user. */
        final Map<Long, Long> clearedTo = new HashMap<>();

        boolean visible(Msg m, long uid) {
            return m.id > clearedTo.getOrDefault(uid, 0L) && !m.hiddenFor.contains(uid);
        }

        long peerOf(long uid) {
            for (long m : members) if (m != uid) return m;
            return uid;
        }
    }

    static final class Moment {
        long id, userId, createdAt;
        String text, video;
        List<String> images = new ArrayList<>();
        final LinkedHashSet<Long> likes = new LinkedHashSet<>();
        final List<Object[]> comments = new ArrayList<>(); // {id, user_id, text, created_at}
    }

    static final class FriendRequest {
        long id, from, to, createdAt;
        String message;
        boolean pending = true;
    }

    /** One login: renewed and changed tokens keep the session id. */
    static final class Tok {
        final long uid, sid;
        Tok(long uid, long sid) { this.uid = uid; this.sid = sid; }
    }
}
