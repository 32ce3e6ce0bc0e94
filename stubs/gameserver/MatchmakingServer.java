// Stand-in for the game's server (matchmaking), not part of any library nor of the app: the real app
// never starts or calls its server, which watches the shared database. This one runs in the app's
// process, started by the Firestore stand-in's FirebaseFirestore.getInstance() the first time, on that
// database. The collection, field and value names are the app's own R.string.fs_* strings, read from
// the app's resources by name.
//
// It watches the queue (fs_col_cola), whose entries carry the player's id, nombre and fotoURL. An
// entry without inv waits for a quick game: every four of them, in the order they came, make a match.
// An invitation is the organiser's entry (inv = its own id, organizador = true, mininvs minutes) and
// the entries whose inv is the organiser's id: it makes a match when the organiser and three invited
// are in. When its minutes run out it is completed from the quick-game queue if at least one invited
// came and enough are waiting, else it is cancelled; entries whose organiser is not in the queue are
// cancelled at once.
// A match is a new fs_col_partidas document: jugadores (id, nombre, fotoURL and estado = online, in
// seat order, the organiser at seat 0), master = 0, repini = a random seat, estado = inicializada,
// timestamp, and for an invitation organizador (the organiser's id) and invs (the invited ids in it).
// Each player's fs_col_jugadores document gets idPartida, and the queue entries are removed.
// A cancelled invitation puts invCancelada in the estado of its players' documents and removes their
// queue entries.
package gameserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class MatchmakingServer {
    private final FirebaseFirestore db;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> deadlines = new HashMap<>(); // organiser id -> uptime when the invitation ends
    private final Random random = new Random();
    private List<DocumentSnapshot> queue = new ArrayList<>();

    private MatchmakingServer(FirebaseFirestore db, Context context) { this.db = db; this.context = context; }

    public static void start(FirebaseFirestore db) {
        MatchmakingServer server = new MatchmakingServer(db, FirebaseApp.getInstance().getApplicationContext());
        db.collection(server.s("fs_col_cola")).addSnapshotListener((snapshot, error) -> {
            server.queue = new ArrayList<>(snapshot.getDocuments());
            server.match();
        });
    }

    private String s(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    private void match() {
        List<DocumentSnapshot> quick = new ArrayList<>();
        Map<String, List<DocumentSnapshot>> invitations = new LinkedHashMap<>();
        for (DocumentSnapshot entry : queue) {
            String organiser = (String) entry.get(s("fs_field_inv"));
            if (organiser == null) quick.add(entry);
            else {
                List<DocumentSnapshot> group = invitations.computeIfAbsent(organiser, k -> new ArrayList<>());
                if (Boolean.TRUE.equals(entry.get(s("fs_field_organizador")))) group.add(0, entry);
                else group.add(entry);
            }
        }
        deadlines.keySet().retainAll(invitations.keySet());
        for (Map.Entry<String, List<DocumentSnapshot>> invitation : invitations.entrySet()) {
            List<DocumentSnapshot> group = invitation.getValue();
            Long deadline = deadlines.get(invitation.getKey());
            if (!group.get(0).getId().equals(invitation.getKey())) cancel(group);
            else if (group.size() >= 4) createMatch(group.subList(0, 4), group);
            else if (deadline == null) {
                long millis = (Long) group.get(0).get(s("fs_field_mininvs")) * 60000;
                deadlines.put(invitation.getKey(), SystemClock.uptimeMillis() + millis);
                handler.postDelayed(this::match, millis);
            }
            else if (SystemClock.uptimeMillis() >= deadline) {
                if (group.size() > 1 && group.size() + quick.size() >= 4) {
                    List<DocumentSnapshot> players = new ArrayList<>(group);
                    while (players.size() < 4) players.add(quick.remove(0));
                    createMatch(players, group);
                }
                else cancel(group);
            }
        }
        for (int i = 0; i + 4 <= quick.size(); i += 4) createMatch(quick.subList(i, i + 4), null);
    }

    private void createMatch(List<DocumentSnapshot> players, List<DocumentSnapshot> invitation) {
        DocumentReference matchRef = db.collection(s("fs_col_partidas")).document();
        WriteBatch batch = db.batch();
        List<Map<String, Object>> jugadores = new ArrayList<>();
        List<String> invs = new ArrayList<>();
        for (DocumentSnapshot player : players) {
            Map<String, Object> jugador = new HashMap<>();
            for (String field : new String[] {"fs_field_id", "fs_field_nombre", "fs_field_fotoURL"})
                jugador.put(s(field), player.get(s(field)));
            jugador.put(s("fs_field_estado"), s("fs_value_online"));
            jugadores.add(jugador);
            if (invitation != null && player != players.get(0) && invitation.contains(player)) invs.add(player.getId());
            batch.update(db.collection(s("fs_col_jugadores")).document(player.getId()), s("fs_field_idPartida"), matchRef.getId());
            batch.delete(player.getReference());
        }
        Map<String, Object> partida = new HashMap<>();
        partida.put(s("fs_field_jugadores"), jugadores);
        partida.put(s("fs_field_master"), 0);
        partida.put(s("fs_field_repini"), random.nextInt(4));
        partida.put(s("fs_field_estado"), s("fs_value_inicializada"));
        partida.put(s("fs_field_timestamp"), FieldValue.serverTimestamp());
        if (invitation != null) {
            partida.put(s("fs_field_organizador"), players.get(0).getId());
            partida.put(s("fs_field_invs"), invs);
        }
        batch.set(matchRef, partida).commit();
        queue.removeAll(players);
    }

    private void cancel(List<DocumentSnapshot> group) {
        WriteBatch batch = db.batch();
        for (DocumentSnapshot player : group) {
            batch.update(db.collection(s("fs_col_jugadores")).document(player.getId()), s("fs_field_estado"), s("fs_value_invCancelada"));
            batch.delete(player.getReference());
        }
        batch.commit();
        queue.removeAll(group);
    }
}
